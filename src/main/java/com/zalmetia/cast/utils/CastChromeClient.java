/*
 * Connects a WebView's page events to the browser UI. Loading progress drives an optional progress
 * bar, the latest page title is kept in the public title field, and each received favicon is
 * stored on the activity as a Base64 PNG string. It also supplies the poster bitmap and the
 * loading view used for video elements.
 */
package com.zalmetia.cast.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zalmetia.cast.MainActivity;
import com.zalmetia.cast.R;

public class CastChromeClient extends WebChromeClient {
    public String title = "";
    private MainActivity activity;
    private Context context;
    private ProgressBar progressBar;
    public CastChromeClient(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Optional; until a bar is set, progress updates only reach the superclass.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        return BitmapFactory.decodeResource(context.getResources(), android.R.drawable.spinner_background);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return LayoutInflater.from(context).inflate(R.layout.loading, null);
    }

    /**
     * Both custom view overloads are empty and skip super, so nothing is shown and the callback is
     * not called.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {

    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // The bar stays visible below 100 and is hidden at completion, so it appears again
            // when the next load reports lower progress.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        // Replaces any earlier icon; if encoding fails, pageIcon becomes an empty string.
        activity.pageIcon = AppUtils.bitmapToBase64(icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        this.title = title;
        super.onReceivedTitle(view, title);
    }
}
