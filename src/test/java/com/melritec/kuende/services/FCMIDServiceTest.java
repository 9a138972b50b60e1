/*
 * Checks, under Robolectric, the FCM token life cycle as the app drives it: starting FCMIDService
 * with the instance-ID event must hand the current token to the host in a "tokenRefreshed" call,
 * and KuendeActivity.deleteFirebaseInstance must clear shown notifications, broadcast a zero badge
 * count and leave a different token behind. The token is read before the service starts so the
 * host call can be matched against it. The launcher and the notifications are set up before
 * deletion, so that the badge broadcast has a receiver and the clearing has something to remove.
 */
package com.melritec.kuende.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.melritec.host.Host;
import com.melritec.kuende.activities.KuendeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMIDServiceTest {

    @Test
    public void tokenIsRefreshedToTheHostAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        String token = KuendeActivity.getFCMToken();
        assertNotNull(token);
        // Flags 0 and start id 1 deliver the intent once; the next line reads the host call right
        // away, so the refresh must be recorded before startCommand returns.
        Robolectric.buildService(FCMIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The first recorded "tokenRefreshed" call must carry, as its first argument, exactly the
        // token read before the start.
        assertEquals(token, Host.calls("tokenRefreshed").get(0).arg(0));

        // A launcher that takes badge broadcasts, and two shown notifications, as on a device.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // One tagged notification (tag "conv-01", id -1000) and one untagged (id 7), so the
        // clearing is checked for both ways of posting.
        manager.notify("conv-01", -1000, new Notification());
        manager.notify(7, new Notification());

        KuendeActivity.deleteFirebaseInstance();
        assertEquals(0, shadowOf(manager).size());
        List<Intent> badges = shadowOf(app).getBroadcastIntents();
        // Nothing was broadcast earlier in this test, so exactly one intent means deletion sends
        // the badge update once.
        assertEquals(1, badges.size());
        // The default -1 tells a missing "badge_count" extra apart from the expected reset to 0.
        assertEquals(0, badges.get(0).getIntExtra("badge_count", -1));
        // After deletion the token must differ from the one reported above.
        assertNotEquals(token, KuendeActivity.getFCMToken());
    }
}
