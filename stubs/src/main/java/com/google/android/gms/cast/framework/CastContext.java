// Stand-in for the Google Cast SDK (not served): one per application process, holding the
// session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class CastContext {
    private static CastContext sharedInstance;
    private final Context application;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context application) {
        this.application = application;
    }

    public static CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        // A new application context replaces the instance; the real method keeps the first one it
        // built.
        if (sharedInstance == null || sharedInstance.application != application) {
            sharedInstance = new CastContext(application);
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Only devices older than Ice Cream Sandwich need the activity's life-cycle; nothing to do.
     */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity, Bundle savedInstanceState) {
    }
}
