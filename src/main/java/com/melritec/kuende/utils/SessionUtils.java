/*
 * Stores small values in two private SharedPreferences files: permission statuses in the session
 * file, and request headers plus plain integers in the request file. Overloads without a Context
 * use the application instance. Overloads that take a Context open the same file by name, so both
 * kinds read and write the same data. Writes use apply, which updates memory at once and saves to
 * disk in the background.
 */
package com.melritec.kuende.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.melritec.kuende.KuendeApplication;

public class SessionUtils {

    /**
     * String forms of the numeric permission request codes in Constants.
     */
    public static final String PERMISSIONS_REQUEST_ACCESS_CAMERA = "101";
    public static final String PERMISSIONS_REQUEST_ACCESS_PHONEBOOK = "102";
    public static final String PERMISSIONS_REQUEST_ACCESS_GALLERY = "103";
    public static final String PERMISSIONS_REQUEST_ACCESS_MICROPHONE = "104";
    public static final String PERMISSIONS_REQUEST_ACCESS_LOCATION = "105";
    public static final String PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = "106";

    public static final String REQUEST_ABSOLUTE_URL = "absolute_url";
    public static final String REQUEST_HEADERS = "request_headers";

    private static final String SESSION_PREFERENCES = "session_preferences";
    private static final String REQUEST_PREFERENCES = "request_preferences";


    public static SharedPreferences getSessionPreferences() {
        return KuendeApplication.getInstance().getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getRequestPreferences() {
        return KuendeApplication.getInstance().getSharedPreferences(REQUEST_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getRequestPreferences(Context context) {
        return context.getSharedPreferences(REQUEST_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value under the given key in the session file; getPermissionStatus returns 0 for
     * a key that was never set.
     */
    public static void setPermissionStatus(String key, int value) {
        SharedPreferences sharedPreferences = getSessionPreferences();
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        preferenceEditor.putInt(key, value).apply();
    }

    public static void setPermissionStatus(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SESSION_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        preferenceEditor.putInt(key, value).apply();
    }

    public static int getPermissionStatus(String key) {
        SharedPreferences sharedPreferences = getSessionPreferences();
        return sharedPreferences.getInt(key, 0);
    }

    public static int getPermissionStatus(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SESSION_PREFERENCES,
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * Headers live in the request file, and getRequestHeader returns an empty string for an
     * unknown key.
     */
    public static void setRequestHeader(String key, String value) {
        SharedPreferences.Editor preferenceEditor = getRequestPreferences().edit();
        preferenceEditor.putString(key, value).apply();
    }

    @NonNull
    public static String getRequestHeader(String key) {
        SharedPreferences sharedPreferences = getRequestPreferences();
        return sharedPreferences.getString(key, "");
    }

    public static String getRequestHeader(Context context, String key) {
        SharedPreferences sharedPreferences = getRequestPreferences(context);
        return sharedPreferences.getString(key, "");
    }

    /**
     * -1 marks a notch height that has not been stored yet, when passed as getInteger's default.
     */
    public static final String NOTCH_HEIGHT_KEY = "notch_height";
    public static final int NOTCH_HEIGHT_DEFAULT = -1;

    /**
     * Integers share the request file with the headers, so a key stored here as an int and then
     * read with getRequestHeader throws ClassCastException.
     */
    public static void setInteger(String key, int value) {
        SharedPreferences.Editor preferenceEditor = getRequestPreferences().edit();
        preferenceEditor.putInt(key, value).apply();
    }

    public static int getInteger(String key, int defaultValue) {
        SharedPreferences sharedPreferences = getRequestPreferences();
        return sharedPreferences.getInt(key, defaultValue);
    }

}
