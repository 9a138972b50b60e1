package com.melritec.kuende.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melritec.kuende.components.GsonComponent;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One preferences file for app data; a list is kept as a JSON array string under its key.
 */
public class SharedPrefUtil {

    private static final String PREFERENCES_NAME = "kuende_preferences";

    private SharedPreferences preferences;

    public SharedPrefUtil(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing list reads as empty.
     */
    public ArrayList<String> getList(String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return GsonComponent.getInstance().getGson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
