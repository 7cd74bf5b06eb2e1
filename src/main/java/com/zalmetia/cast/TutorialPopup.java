/*
 * Fills a caller-supplied dialog with the tutorial layout and wires its "Got it" button to store
 * gotItKey as true and close the dialog.
 */
package com.zalmetia.cast;

import android.app.Dialog;
import android.view.View;

import com.zalmetia.cast.utils.AppUtils;

/**
 * The welcome tutorial: how to find and cast a video. "Got it" stores gotItKey, so it is shown
 * no more.
 */
public class TutorialPopup {

    /**
     * The dialog is only set up here, not shown, so the caller calls show. Only the button writes
     * the preference, so a dialog closed any other way leaves it unset.
     */
    public void showTutorial(final MainActivity activity, final Dialog dialog) {
        dialog.setTitle(R.string.app_name);
        dialog.setContentView(R.layout.tutorial);
        dialog.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setBooleanPref(activity, AppUtils.gotItKey, true);
                dialog.dismiss();
            }
        });
    }
}
