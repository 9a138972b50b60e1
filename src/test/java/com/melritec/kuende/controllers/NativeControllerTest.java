/*
 * Tests NativeController, the static bridge to the device. It covers deeplinks, permission checks
 * and requests, dialogs, the status bar and app state, session headers, intent hand-offs, phone
 * number checks, haptics, badges, cache clearing and Crashlytics logging. Because NativeController
 * and RetrofitComponent keep static state, setUp resets it before each test. Permission answers
 * are checked both in SessionUtils and in the calls that Host records.
 */
package com.melritec.kuende.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;

import com.melritec.host.Host;
import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.components.RetrofitComponent;
import com.melritec.kuende.utils.SessionUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NativeControllerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state survives between tests: the pending deeplink, the activity registered by
        // Init, the Retrofit singleton that reads its base URL once.
        NativeController.deeplink = "none";
        NativeController.instanceActivity = null;
        // With the singleton cleared, the next getInstance builds a Retrofit that uses the base
        // URL set in that test.
        ReflectionHelpers.setStaticField(RetrofitComponent.class, "ourInstance", null);
    }

    private KuendeActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(KuendeActivity.class, intent).setup().get();
    }

    @Test
    public void launchKeepsDeeplinkForOneRead() {
        // This intent carries both a deeplink extra and data. The data URI is the one expected to
        // win.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("deeplink", "kuende://chat/1").setData(Uri.parse("kuende://profile/7"));
        launch(intent);
        assertEquals("kuende://profile/7", NativeController.getDeeplink());
        // Reading the deeplink consumes it, so a second read gives "none".
        assertEquals("none", NativeController.getDeeplink());

        // Without data, the deeplink extra is used.
        launch(new Intent(app, KuendeActivity.class).putExtra("deeplink", "kuende://chat/1"));
        assertEquals("kuende://chat/1", NativeController.getDeeplink());
        assertEquals("none", NativeController.getDeeplink());
    }

    // Answers the pending camera request as the system's permission dialog does.
    private static void answer(KuendeActivity activity, int result) {
        // The camera permission request uses request code 101.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The permission results are delivered through the extras that the platform's permission
        // dialog returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void cameraRequestAnsweredGrantThenDeny() {
        KuendeActivity activity = launch(null);
        assertEquals(0, NativeController.isAccessCameraGranted());

        NativeController.requestAccessCamera();
        // The permission is granted before the answer arrives, so the check after it reports 1.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, NativeController.isAccessCameraGranted());

        // The user revokes it; asked again, the user thinks a while and denies.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        NativeController.requestAccessCamera();
        // Two seconds pass before the denial, as if a dialog had been shown. The denial is stored
        // as 0, not -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(0, SessionUtils.getPermissionStatus("101"));
        assertEquals(0, NativeController.isAccessCameraGranted());

        // Denied at once, without a dialog: "never show again".
        NativeController.requestAccessCamera();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(-1, SessionUtils.getPermissionStatus("101"));
        assertEquals(-1, NativeController.isAccessCameraGranted());

        // Host records each answer in order with code 101: granted 1, denied 0, then never ask
        // again -1.
        assertEquals("[permissionRequestResult[101, 1], permissionRequestResult[101, 0], permissionRequestResult[101, -1]]",
                Host.calls().toString());
    }

    @Test
    public void eachAccessCheckReadsItsOwnPermission() throws Exception {
        launch(null);
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The arrays match by index: each permission goes with its code and its check.
        String[] codes = {"102", "103", "104", "105", "106"};
        Callable<?>[] checks = {NativeController::isAccessPhonebookGranted, NativeController::isAccessGalleryGranted,
                NativeController::isAccessMicrophoneGranted, NativeController::isAccessLocationGranted,
                NativeController::isWriteExternalStorageActivated};
        for (int i = 0; i < permissions.length; i++) {
            shadowOf(app).grantPermissions(permissions[i]);
            // The code is the failure message, so a failure names the check that broke.
            assertEquals(codes[i], 1, checks[i].call());
            // Each check also stores its result in SessionUtils under its own code.
            assertEquals(codes[i], 1, SessionUtils.getPermissionStatus(codes[i]));
        }
    }

    @Test
    public void showDialogShowsAlert() {
        launch(null);
        NativeController.showDialog("Title", "Message");
        // The dialog appears only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void statusBarAppStateAndBackground() {
        // Before any activity exists, the status bar reads 0.
        assertEquals(0, NativeController.getStatusBar());
        KuendeActivity activity = launch(null);
        NativeController.showStatusBar();
        assertEquals(1, NativeController.getStatusBar());
        NativeController.hideStatusBar();
        assertEquals(0, NativeController.getStatusBar());
        // State 2 marks the app as in the background, and state 3 as in the foreground.
        NativeController.appDidChangeState(2);
        assertFalse(KuendeActivity.appIsInForeground);
        NativeController.appDidChangeState(3);
        assertTrue(KuendeActivity.appIsInForeground);
        NativeController.moveAppToBackgroud();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void sessionHeadersGiveRetrofitBaseUrl() {
        // The base URL has no trailing slash; Retrofit's base URL is expected to end with one.
        NativeController.setRequestHeader("{\"Authorization\":\"Bearer t\"}", "http://127.0.0.1:8080/api");
        assertEquals("{\"Authorization\":\"Bearer t\"}", SessionUtils.getRequestHeader("request_headers"));
        // This works only because setUp cleared the singleton, so it is built with this URL.
        assertEquals("http://127.0.0.1:8080/api/", RetrofitComponent.getInstance().getRetrofit().baseUrl().toString());
        NativeController.clearSessionCache();
        // After clearing, both keys read as empty strings.
        assertEquals("", SessionUtils.getRequestHeader("request_headers"));
        assertEquals("", SessionUtils.getRequestHeader("absolute_url"));
    }

    // The next started intent (the one inside a chooser), with that action and data.
    private Intent next(String action, String data) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Some hand-offs wrap their intent in a chooser, so the inner EXTRA_INTENT is the one
        // checked.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        return intent;
    }

    @Test
    public void handOffsStartTheirIntents() {
        // This call starts nothing, so the first intent read back below is the SMS.
        NativeController.openGoogleMapsUrl("http://maps.google.com/maps?q=1,2"); // no activity yet: dropped
        KuendeActivity activity = launch(null);
        NativeController.sendSms("+4917012345", "hi");
        Intent i = next(Intent.ACTION_SENDTO, "smsto:+4917012345");
        assertEquals("hi", i.getStringExtra("sms_body"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        NativeController.shareText(null);
        // Null text is sent as an empty string.
        assertEquals("", next(Intent.ACTION_SEND, null).getStringExtra(Intent.EXTRA_TEXT));
        NativeController.sendSupportEmail("help@example.com", "Bug", "Pick mail");
        // The subject gets the prefix "[Android] ".
        assertEquals("[Android] Bug", next(Intent.ACTION_SENDTO, "mailto:help@example.com").getStringExtra(Intent.EXTRA_SUBJECT));
        NativeController.sendEmailTo("a@example.com", "Mail");
        next(Intent.ACTION_SENDTO, "mailto:a@example.com");
        // Android forbids file:// URIs leaving an app that targets 24 or more; the app lifts that.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // onCreate runs again after strict mode is turned on, so the app's own relaxation takes
        // effect.
        app.onCreate();
        NativeController.sendDebugEmail(activity, "/tmp/a.log;/tmp/b.log");
        // prepareToLeaveProcess applies the file URI check to the intent without removing it from
        // the queue.
        ReflectionHelpers.callInstanceMethod(shadowOf(app).peekNextStartedActivity(), "prepareToLeaveProcess",
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        i = next(Intent.ACTION_SEND_MULTIPLE, null);
        assertEquals("Kuende log files", i.getStringExtra(Intent.EXTRA_SUBJECT));
        // The semicolon-separated paths become file URIs in the same order.
        assertEquals(Arrays.asList(Uri.parse("file:///tmp/a.log"), Uri.parse("file:///tmp/b.log")),
                i.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        NativeController.dialNumber(activity, "030123");
        next(Intent.ACTION_DIAL, "tel:030123");
        NativeController.openLinkInBrowser(activity, "http://127.0.0.1/x");
        next(Intent.ACTION_VIEW, "http://127.0.0.1/x");
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        NativeController.openGoogleMapsUrl("http://maps.google.com/maps?q=1,2");
        assertEquals(maps, next(Intent.ACTION_VIEW, "http://maps.google.com/maps?q=1,2").getComponent());
        NativeController.redirectGetDirections(48.137154, 11.576124, 52.5, 13.4);
        // Coordinates are written with six decimals, so 52.5 becomes 52.500000.
        assertEquals(maps, next(Intent.ACTION_VIEW,
                "http://maps.google.com/maps?saddr=48.137154,11.576124&daddr=52.500000,13.400000").getComponent());
        assertNull(NativeController.startInstalledAppDetailsActivity());
        i = next(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.melritec.kuende");
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // The mask checks that all three flags are set and ignores any others.
        assertEquals(flags, i.getFlags() & flags);
        NativeController.openAppInPlayStore();
        next(Intent.ACTION_VIEW, "market://details?id=com.melritec.kuende");
        // No intents are left, so every hand-off above started exactly one intent.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void phoneNumberValidity() {
        // A German national number is valid for DE, and a +1 number is valid even with the DE
        // region.
        assertTrue(NativeController.isValidPhoneNumber("030 1234567", "DE"));
        assertTrue(NativeController.isValidPhoneNumber("+1 650 253 0000", "DE"));
        assertFalse(NativeController.isValidPhoneNumber("12", "US"));
        assertFalse(NativeController.isValidPhoneNumber("not a number", "DE"));
    }

    @Test
    public void hapticBadgeAndMediaCache() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        NativeController.emitHapticFeedback(app);
        // Haptic feedback is a 25 ms vibration.
        assertEquals(25, shadowOf(vibrator).getMilliseconds());

        // A launcher that takes badge counts, as a device has.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        NativeController.setBadge(app, 5);
        // The badge count is sent as a broadcast, which is read from the first recorded broadcast.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(5, badge.getIntExtra("badge_count", -1));
        assertEquals("com.melritec.kuende", badge.getStringExtra("badge_count_package_name"));

        // The media cache is temp/app_cache under the app's external files directory.
        File cache = new File(app.getExternalFilesDir(null), "temp/app_cache");
        assertTrue(new File(cache, "sub").mkdirs());
        assertTrue(new File(cache, "a.mp4").createNewFile());
        assertTrue(new File(cache, "sub/b.jpg").createNewFile());
        NativeController.clearMediaCache(app);
        // Only the sub directory remains at the top level, so a.mp4 has been deleted.
        assertEquals(Arrays.asList("sub"), Arrays.asList(cache.list()));
    }

    @Test
    public void crashReportCallsReachCrashlytics() {
        NativeController.setFabricUserIdentifier("user-7");
        NativeController.setFabricKey("screen", "chat");
        NativeController.logToFabric("opened chat");
        NativeController.logCrashlyticsError("ChatView");
        StringBuilder logged = new StringBuilder();
        // Each entry is logged under the Crashlytics tag and collected as its priority and
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            logged.append(item.type).append(' ').append(item.msg).append('\n');
        }
        // Priority 4 is Log.INFO and 5 is Log.WARN. The non-fatal entry wraps the given name in
        // CrashlyticsErrorException.
        assertEquals("4 user: user-7\n4 key: screen=chat\n4 log: opened chat\n"
                + "5 non-fatal: com.melritec.kuende.exceptions.CrashlyticsErrorException: ChatView\n", logged.toString());
    }
}
