package com.melritec.kuende.components;

import com.google.gson.Gson;

public class GsonComponent {

    private Gson gson;
    private static GsonComponent instance;

    private GsonComponent() {
        gson = new Gson();
    }

    /**
     * Lazily builds one shared Gson. The method is synchronized so two concurrent first calls
     * cannot each build one.
     */
    public static synchronized GsonComponent getInstance() {
        if (instance == null) {
            instance = new GsonComponent();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

}
