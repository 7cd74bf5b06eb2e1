// Stand-in for the Google Cast SDK (not served): the route category of a receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CastMediaControlIntent.class.getName() + ".CATEGORY_CAST/" + applicationId;
    }
}
