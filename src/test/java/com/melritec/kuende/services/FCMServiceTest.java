/*
 * Feeds pushes through FCMProxyService into FCMService under Robolectric and checks what results:
 * the parsed JSON handed to the host, rows in the "logs" table of kuende.db, the last badge
 * broadcast, the shown notifications, and the ack queue or the receipts at a ChatServer. push
 * turns alternating key/value strings into a Firebase messaging intent, runs the proxy, and passes
 * the intent the proxy started to run. run starts FCMService and waits until it stops itself, so
 * every check after a push sees finished work. queue exposes FCMService's private static ack list
 * by reflection, and setUp and tearDown empty it because static state survives between tests.
 */
package com.melritec.kuende.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import com.melritec.chatserver.ChatServer;
import com.melritec.host.Host;
import com.melritec.kuende.controllers.NativeController;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's NotificationManager, shared by the tests to look up shown notifications
     * by tag and id.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Only tests that need an ack endpoint start a server; tearDown stops it when one was set.
     */
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        // FCMService's static ack queue outlives a test: each test starts with it empty.
        queue().clear();
        // A launcher that takes badge broadcasts, as on a device.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    @After
    public void tearDown() throws Exception {
        // Emptied again after the test so no id queued here is retried by whatever test runs next
        // in the same JVM.
        queue().clear();
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> queue() throws Exception {
        // The field is looked up by name, so renaming it in FCMService makes this throw
        // NoSuchFieldException and fail every test in the class.
        Field f = FCMService.class.getDeclaredField("receivedConversationList");
        f.setAccessible(true);
        // get(null) works only because the field is static.
        return (List<String>) f.get(null);
    }

    /** A push as Firebase delivers it to FCMProxyService, then the FCMService start it makes. */
    private void push(String... keyValues) throws Exception {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Keys sit at even and values at odd positions; an odd count makes keyValues[i + 1] throw.
        // Every extra goes in as a String, for example "badge" as "3".
        for (int i = 0; i < keyValues.length; i += 2) {
            push.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(FCMProxyService.class, push).create().startCommand(0, 1);
        // The proxy does not handle the push itself; the intent it started is taken from the app
        // shadow and run through FCMService.
        run(shadowOf(app).getNextStartedService());
    }

    private void run(Intent intent) throws Exception {
        // get() returns the created service instance so its shadow can be watched for stopSelf.
        FCMService service = Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 5000;
        // FCMService finishes off the calling thread, so this polls every 10 ms for at most 5 s;
        // the assertion below then fails if the service never stopped itself.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opens the app's database file read-only; ORDER BY _id returns rows in insertion order.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("kuende.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT category, action, data FROM logs ORDER BY _id", null)) {
            while (c.moveToNext()) {
                // Each row becomes "category action data" joined by single spaces, for example
                // "android_push push_received {"badge":3}".
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        return rows;
    }

    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts; -1 means it had no "badge_count" extra, and with no
        // broadcast at all get(-1) throws.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void pushIsParsedLoggedBadgedShownAndAcked() throws Exception {
        server = ChatServer.start();
        // Points the native request header and base URL at the local server so the delayed ack
        // reaches it.
        NativeController.setRequestHeader(server.requestHeadersJson(), server.baseUrl());
        push("title", "Anna Weber", "body", "a\nb\nc", "id", "conv-01", "deeplink", "kuende://chat/conv-01",
                "badge", "3", "send_received", "true");

        // Both sides are compared as parsed JSON trees, so key order does not matter; the pushed
        // strings "3" and "true" must reach the host as the number 3 and the boolean true.
        assertEquals(new JsonParser().parse("{\"title\":\"Anna Weber\",\"body\":\"a\\nb\\nc\",\"id\":\"conv-01\","
                + "\"deeplink\":\"kuende://chat/conv-01\",\"badge\":3,\"send_received\":true}"),
                new JsonParser().parse((String) Host.calls("notificationStringFromJNI").get(0).arg(0)));
        // The logged data keeps only the badge out of all the push fields.
        assertEquals(Arrays.asList("android_push push_received {\"badge\":3}"), rows());
        assertEquals(3, badge());
        // The notification is tagged with the push "id" and always posted under id -1000.
        Notification n = notifications.getNotification("conv-01", -1000);
        assertEquals("Anna Weber", n.extras.getString(Notification.EXTRA_TITLE));
        // The body "a\nb\nc" shows its first line "a" as text, while the expanded big text lists
        // the lines newest first as "c\nb\na".
        assertEquals("a", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("c\nb\na", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The summary is built from the badge: 3 gives "3 new messages".
        assertEquals("3 new messages", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("kuende://chat/conv-01", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("deeplink"));

        // At 999 ms of main-looper time the ack has not been sent; one more millisecond reaches
        // 1000 ms and releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(server.requestLog().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        long end = System.currentTimeMillis() + 5000;
        // The ack's HTTP call completes off the main looper, so receipts are polled for up to 5 s.
        while (server.receipts().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("conv-01"), server.receipts());
    }

    @Test
    public void badgeUpdateCancelsAndNoShowHides() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Three tagged notifications are shown first, so the badge update has something to cancel
        // and something to keep.
        for (String tag : new String[] {"conv-01", "conv-02", "conv-03"}) {
            manager.notify(tag, -1000, new Notification());
        }
        // A badge_update lists the conversation ids to cancel as a JSON array string; its "id" and
        // "send_received" must not queue an ack.
        push("notification_type", "badge_update", "ids", "[\"conv-01\",\"conv-02\"]", "badge", "1", "send_received", "true", "id", "conv-05");
        // conv-01 and conv-02 are cancelled, leaving only conv-03.
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification("conv-03", -1000));
        assertEquals(1, badge());
        assertTrue(queue().isEmpty());

        // A no_show push shows nothing, so the count stays at 1.
        push("title", "Anna Weber", "body", "hi", "id", "conv-04", "no_show", "true", "send_received", "true");
        assertEquals(1, notifications.size());
        // This push has no "badge" key, and the broadcast carries a count of 0.
        assertEquals(0, badge());
        // Even a hidden push queues its id for an ack; no server runs in this test, and the id is
        // still in the queue at this point.
        assertEquals(Arrays.asList("conv-04"), queue());
        // Each push logs one row, keeping only the badge, notification_type and no_show fields;
        // title, body, id and send_received are dropped.
        assertEquals(Arrays.asList("android_push push_received {\"badge\":1,\"notification_type\":\"badge_update\"}",
                "android_push push_received {\"no_show\":true}"), rows());
    }

    @Test
    public void hostAnswerThatIsNoObjectIsLoggedAsParseError() throws Exception {
        // No push through FCMProxyService can do this (it always forwards an object, which the
        // host stand-in echoes), so FCMService gets the intent the real host would answer so.
        run(new Intent(app, FCMService.class).putExtra("fcmNotification", "[\"conv-01\"]"));
        // The parser's message is logged as the row data under android_error / push_parse_error.
        assertEquals(Arrays.asList("android_error push_parse_error Not a JSON Object: [\"conv-01\"]"), rows());
        assertEquals(0, notifications.size());
        // A push that fails to parse sends no badge broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /**
     * Native graphics mode gives a bitmap with real drawn pixels, so pixel values can be read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void kiconPushGetsRoundIconDrawnWithTheFont() throws Exception {
        push("title", "Badge", "body", "You earned a badge", "id", "a1", "kicon", "&#9733;");
        // The "kicon" extra turns into the notification's large icon bitmap.
        Bitmap icon = notifications.getNotification("a1", -1000).getLargeIcon().getBitmap();
        // The icon must be square.
        assertEquals(icon.getWidth(), icon.getHeight());
        // The top-left corner pixel is 0, fully transparent, as it lies outside the round shape.
        assertEquals(0, icon.getPixel(0, 0));
        // Just inside the top edge at the horizontal centre, the circle's opaque fill colour is
        // expected.
        assertEquals(0xFFF4F5F6, icon.getPixel(icon.getWidth() / 2, 1));
        int glyph = 0;
        // Counts the pixels that exactly match the glyph colour; more than 100 of them means the
        // glyph was drawn onto the circle.
        for (int y = 0; y < icon.getHeight(); y++) {
            for (int x = 0; x < icon.getWidth(); x++) {
                glyph += icon.getPixel(x, y) == 0xFF899295 ? 1 : 0;
            }
        }
        assertTrue(glyph > 100);
    }
}
