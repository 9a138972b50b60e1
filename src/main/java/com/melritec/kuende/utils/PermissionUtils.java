/*
 * Requests runtime permissions only when they are not yet granted, and remembers when the last
 * request was sent. isNeverShowAgain compares that time with now, so it must be called right after
 * the permission result arrives.
 */
package com.melritec.kuende.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * Return codes of the request methods: GRANTED means nothing was asked, and ASKED means a
     * system request was sent.
     */
    public static class Responses {
        public static final int GRANTED = 0;
        public static final int ASKED = 1;
    }

    /**
     * Shared by both request methods and set just before each system request.
     */
    private static long mLastRequestTimestamp;
    private static final long ISSUED_BY_SYSTEM_TIME_LIMIT = 500;

    private static boolean arePermissionsGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty array counts as all granted, so requestPermissions returns GRANTED without
        // asking.
        return true;
    }

    public static int requestPermissions(Activity activity, String[] permissions, int id) {
        if (!arePermissionsGranted(activity, permissions)) {
            mLastRequestTimestamp = System.currentTimeMillis();
            ActivityCompat.requestPermissions(activity, permissions, id);
            return Responses.ASKED;
        } else {
            return Responses.GRANTED;
        }
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int requestPermission(Activity activity, String permission, int id) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            mLastRequestTimestamp = System.currentTimeMillis();
            ActivityCompat.requestPermissions(activity, new String[]{permission}, id);
            return Responses.ASKED;
        } else {
            return Responses.GRANTED;
        }
    }

    /**
     * Should be used after a onRequestPermissionsResult() has been received.
     *
     * @return The user has checked the Never show again option, so revoking this permission to him won't ask it again.
     */
    public static boolean isNeverShowAgain() {
        // A result that arrives within 500 ms of the request is taken as answered without user
        // input. A request at 1000 ms checked at 1300 ms gives 300 < 500, so the method returns
        // true.
        return System.currentTimeMillis() - mLastRequestTimestamp < ISSUED_BY_SYSTEM_TIME_LIMIT;
    }

}
