/*
 * Marks the advertising-id service action as unbindable on the application shadow, so bindService
 * for that action returns false in every test using this application.
 */
package com.zalmetia.cast;

import android.app.Application;

import static org.robolectric.Shadows.shadowOf;

/**
 * Like a device without Play services, the host refuses Audience Network's bind to the
 * advertising-id service (Robolectric would bind it with a null binder).
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }
}
