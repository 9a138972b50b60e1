/*
 * Lazily creates one OkHttpClient with default builder settings and hands that same client to
 * every caller through a synchronized singleton accessor.
 */
package com.melritec.kuende.components;

import okhttp3.OkHttpClient;

public class OkHttpComponent {

    private OkHttpClient okHttpClient;
    private static OkHttpComponent instance;

    private OkHttpComponent() {
        okHttpClient = new OkHttpClient.Builder()
                .build();
    }

    public static synchronized OkHttpComponent getInstance() {
        if (instance == null) {
            instance = new OkHttpComponent();
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

}
