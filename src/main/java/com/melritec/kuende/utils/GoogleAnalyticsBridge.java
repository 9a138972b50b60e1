/*
 * Wraps a Google Analytics tracker to send event, timing and screen-view hits and to set the user
 * id. setTrackerId creates the tracker and must run before any other method, since all of them use
 * sTracker.
 */
package com.melritec.kuende.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melritec.kuende.KuendeApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsBridge {

    public static final String TAG = "GoogleAnalyticsBridge";

    private GoogleAnalytics sAnalytics;
    private Tracker sTracker;

    public void setTrackerId(@NonNull String id) {
        sAnalytics = GoogleAnalytics.getInstance(KuendeApplication.getInstance());
        sTracker = sAnalytics.newTracker(id);
    }

    /**
     * Empty strings leave their field unset, and a value of Integer.MAX_VALUE means no value is
     * attached.
     */
    public void logEvent(@NonNull String category,
                         @NonNull String action,
                         @NonNull String label,
                         int value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if (!TextUtils.isEmpty(category)) {
            builder.setCategory(category);
        }
        if (!TextUtils.isEmpty(action)) {
            builder.setAction(action);
        }
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        if (!(Integer.MAX_VALUE == value)) {
            builder.setValue(value);
        }
        sTracker.send(builder.build());
    }

    public void logTimedEvent(@NonNull String category,
                              long value,
                              @NonNull String variable,
                              @NonNull String label) {
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();
        if (!TextUtils.isEmpty(category)) {
            builder.setCategory(category);
        }
        // The long value is compared with Integer.MAX_VALUE, the same no-value marker that
        // logEvent uses.
        if (!(Integer.MAX_VALUE == value)) {
            builder.setValue(value);
        }
        if (!TextUtils.isEmpty(variable)) {
            builder.setVariable(variable);
        }
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }


        sTracker.send(builder.build());
    }

    public void setUserId(@NonNull String id) {
        // &uid is the Measurement Protocol user id field, so later hits from this tracker carry
        // it; removeUserId blanks it with an empty string.
        sTracker.set("&uid", id);
    }

    public void removeUserId() {
        sTracker.set("&uid", "");
    }

    public void setActiveScreen(@NonNull String name) {
        // The screen name stays set on the tracker, so later hits report it too, not just this
        // screen view.
        sTracker.setScreenName(name);
        sTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
