package com.melritec.kuende;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melritec.host.Host;
import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.controllers.NativeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): boots KuendeApplication, then KuendeActivity from the launcher intent, as
 * Android does; a deep link given with -Ddeeplink=... becomes the intent's data. Prints what the
 * host received. Not a test: surefire's default patterns leave it out; run it with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class KuendeLauncher {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String deeplink = System.getProperty("deeplink", "");
        if (!TextUtils.isEmpty(deeplink)) {
            launcher.setData(Uri.parse(deeplink));
        }
        System.out.println("launching " + launcher);
        KuendeActivity activity = Robolectric.buildActivity(KuendeActivity.class, launcher).setup().get();
        System.out.println("application: " + KuendeApplication.getInstance());
        System.out.println("activity: " + activity + ", status bar shown: " + activity.isStatusBarShown());
        System.out.println("deeplink waiting for the host's getDeeplink(): " + NativeController.deeplink);
        System.out.println("the host received " + Host.calls().size() + " native calls: " + Host.calls());
    }
}
