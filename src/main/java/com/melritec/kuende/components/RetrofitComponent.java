/*
 * Builds one Retrofit instance on the first getInstance call, taking its base URL from the
 * "absolute_url" value that NativeController.setRequestHeader saves through SessionUtils. The URL
 * is read only once, so a value saved later does not change the instance already built.
 */
package com.melritec.kuende.components;

import android.text.TextUtils;

import com.melritec.kuende.utils.SessionUtils;

import retrofit2.Retrofit;

public class RetrofitComponent {

    private static RetrofitComponent ourInstance;
    private Retrofit retrofit;

    public static RetrofitComponent getInstance() {
        if (ourInstance == null) {
            ourInstance = new RetrofitComponent();
        }

        return ourInstance;
    }

    private RetrofitComponent() {
        String baseUrl = SessionUtils.getRequestHeader("absolute_url");

        // Null or empty means no URL was saved yet, so the built-in default base is used.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://staging1.api.example/api/";
        } else if (!baseUrl.endsWith("/")) {
            // Append slash to base url because Retrofit enforces that the url must end in slash to work
            baseUrl = baseUrl + "/";
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }


}
