/*
 * Checks that NativeController.isAccessPush answers DENIED or AUTHORIZED to match the notification
 * setting on the app's NotificationManager.
 */
package com.melritec.kuende.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.melritec.kuende.controllers.NativeController.NativePermissionResponses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeControllerPushAccessTest {

    @Test
    public void isAccessPushFollowsTheAppsNotificationSetting() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The shadow's setting is switched off and then on, and each state is checked with a fresh
        // call.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(NativePermissionResponses.DENIED, NativeController.isAccessPush());
        shadowOf(manager).setNotificationsEnabled(true);
        assertEquals(NativePermissionResponses.AUTHORIZED, NativeController.isAccessPush());
    }
}
