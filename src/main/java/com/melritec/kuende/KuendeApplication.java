package com.melritec.kuende;

import android.app.Application;
import android.content.res.Resources;
import android.os.StrictMode;

/**
 * The application object. It is kept in a static field on creation so that static helpers can
 * reach a context.
 */
public class KuendeApplication extends Application {

    private static KuendeApplication instance;

    /**
     * Null until the application has been created.
     */
    public static KuendeApplication getInstance() {
        return instance;
    }

    public static Resources getResourcesFromApp() {
        return instance.getResources();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // NativeController.sendDebugEmail attaches file:// URIs, which a target of 24 or more forbids.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
