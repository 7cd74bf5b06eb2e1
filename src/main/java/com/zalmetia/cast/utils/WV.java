package com.zalmetia.cast.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that keeps url set to the last non-null value of getUrl().
 */
public class WV extends WebView {
    public String url;
    Handler handler = new Handler();
    UrlPoller poller = new UrlPoller();

    public WV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor starts its own poller thread.
        poller.start();
    }

    public WV(Context context, AttributeSet attrs) {
        super(context, attrs);
        poller.start();
    }

    public WV(Context context) {
        super(context);
        poller.start();
    }

    /**
     * Also ends the poller thread, so the discarded view is no longer polled or held.
     */
    @Override
    public void destroy() {
        poller.interrupt();
        super.destroy();
    }

    // Polls the current URL every 500 ms on the UI thread until the view is destroyed
    class UrlPoller extends Thread {
        @Override
        public void run() {

            while (!isInterrupted()) {
                if (handler != null) {
                    // The Handler is bound to the looper of the thread that built the view, so
                    // getUrl() runs there and not on the poller thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String tempUrl = getUrl();
                            // A null URL leaves the previous value in place.
                            if (tempUrl != null) url = tempUrl;
                        }
                    });
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Sleeping clears the interrupt flag, so it is set again to end the loop.
                    interrupt();
                }
            }
        }
    }
}
