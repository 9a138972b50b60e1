// Stand-in for Crashlytics (a crash-report service): the static calls the app makes, written to
// android.util.Log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal: " + throwable);
    }

    public static void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user: " + identifier);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key: " + key + "=" + value);
    }
}
