/*
 * Lists saved shortcuts as rows and sends the picked one back as the activity result. The adapter
 * keeps the caller's list and the hosting activity; getView fills a recycled or new row from the
 * shortcut at that position and binds a click that sets RESULT_OK with the site in the "site"
 * extra and finishes the activity.
 */
package com.zalmetia.cast.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetia.cast.R;
import com.zalmetia.cast.model.Shortcut;
import com.zalmetia.cast.utils.AppUtils;

import java.util.ArrayList;

/**
 * A row per saved shortcut: name, site and favicon. Tapping a row returns its site to the caller
 * in the "site" extra and closes the list.
 */
public class BookmarkAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The list is kept as passed and read at every call, so getCount and getView always reflect
     * its current contents.
     */
    private ArrayList<Shortcut> shortcuts;

    public BookmarkAdapter(Activity activity, ArrayList<Shortcut> shortcuts) {
        this.activity = activity;
        this.shortcuts = shortcuts;
    }

    @Override
    public int getCount() {
        return shortcuts.size();
    }

    @Override
    public Object getItem(int position) {
        return shortcuts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it is not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every view and the click listener below must be set
        // again to avoid showing the previous shortcut.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.recommend_item, parent, false);
        }
        final Shortcut shortcut = shortcuts.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(shortcut.getName());
        ((TextView) convertView.findViewById(R.id.sub)).setText(shortcut.getSite());
        ((ImageView) convertView.findViewById(R.id.ico)).setImageBitmap(AppUtils.decodeBase64Bitmap(shortcut.getIcon()));
        // The listener is replaced on every bind, so a reused row returns the shortcut it shows
        // now, captured in the final local.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller reads the site from the "site" extra in its result handler; the test
                // shows it then loads that address.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("site", shortcut.getSite()));
                activity.finish();
            }
        });
        return convertView;
    }
}
