/*
 * Drives KuendeActivity under Robolectric and checks what it reports to the host through
 * Host.calls(): launch housekeeping for notifications, the status bar and the notch, deep links
 * arriving by new intents, connectivity broadcasts, keyboard heights, gallery-change reloads of
 * the host's album page, permission results and a few one-off actions. setUp clears the static
 * state that would otherwise carry over from one test to the next, and most tests start from a
 * fresh launch. MediaProvider answers the image queries for the gallery tests, which register it
 * under the "media" authority. Those tests then poll the host's calls from the test thread while
 * idling the main looper.
 */
package com.melritec.kuende.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.*;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.*;
import android.os.Looper;
import android.provider.MediaStore;

import com.melritec.host.Host;
import com.melritec.kuende.*;
import com.melritec.kuende.controllers.NativeController;
import com.melritec.kuende.data.MediaIDStore;
import com.melritec.kuende.services.PhotoFetchService;
import com.melritec.kuende.utils.*;
import com.melritec.kuende.utils.keyboard.KeyboardHeightProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class KuendeActivityTest {

    /**
     * The current test's Robolectric application, refreshed in setUp and used for system services,
     * preferences and the content resolver.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state survives between tests: the pending deeplink, the last keyboard height,
        // Constants' SharedPrefUtil (bound to the first test's application) and the album store.
        NativeController.deeplink = "none";
        KuendeActivity.lastHeight = 0;
        ReflectionHelpers.setStaticField(Constants.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaIDStore.class, "instance", null);
        // The images list of MediaProvider is static too, so clearing it keeps one gallery test's
        // images out of another's query results.
        MediaProvider.images.clear();
    }

    /**
     * Starts the activity from the same launcher intent Android would use and runs it through
     * create, start and resume (setup) before returning it.
     */
    private KuendeActivity launch() {
        return Robolectric.buildActivity(KuendeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper now, so posted work and broadcast deliveries
        // happen before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences appPrefs() {
        // The preferences file where the activity keeps its notification bookkeeping; the tests
        // seed and inspect it directly.
        return app.getSharedPreferences("kuende_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void launchCancelsSocialNotificationsAndHidesStatusBar() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(app, "social").setSmallIcon(R.drawable.icon).build();
        for (String tag : new String[]{"like_1", "comment_2", "chat_3"}) {
            manager.notify(tag, -1000, notification);
        }
        // commit writes synchronously, so the list is in place before launch reads it.
        appPrefs().edit().putString("socialNotificationIdList", "[\"like_1\",\"comment_2\"]").commit();

        KuendeActivity activity = launch();
        assertEquals(app, KuendeApplication.getInstance());
        assertNull(shadowOf(manager).getNotification("like_1", -1000));
        assertNull(shadowOf(manager).getNotification("comment_2", -1000));
        assertNotNull(shadowOf(manager).getNotification("chat_3", -1000));
        assertFalse(appPrefs().contains("socialNotificationIdList"));
        assertFalse(activity.isStatusBarShown());
        // Display 470 px high, content bottom 470: no notch; the measurement is saved.
        assertEquals(0, activity.getNotchHeight());
        assertEquals(0, SessionUtils.getInteger("notch_height", -1));
    }

    @Test
    public void savedNotchKeepsStatusBar() {
        SessionUtils.setInteger("notch_height", 40);
        KuendeActivity activity = launch();
        assertEquals(40, activity.getNotchHeight());
        activity.hideStatusBar();
        assertTrue(activity.isStatusBarShown());
    }

    @Test
    public void deeplinkOnNewIntent() {
        // Only created, not started or resumed, so the first new intent arrives before the
        // activity is in the foreground.
        ActivityController<KuendeActivity> controller = Robolectric.buildActivity(KuendeActivity.class).create();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kuende://early")));
        assertEquals("kuende://early", NativeController.deeplink);
        controller.start().resume();
        controller.newIntent(new Intent().putExtra("deeplink", "kuende://chat/9"));
        controller.newIntent(new Intent());
        assertEquals("[gotDeeplink[kuende://chat/9]]", Host.calls().toString());
    }

    private void broadcastNetwork(boolean connected, int type) {
        // Clears the host's call log, makes the shadow ConnectivityManager report an active
        // network of the given type as either connected or still connecting, then sends the
        // connectivity broadcast and idles so registered receivers handle it.
        Host.reset();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.CONNECTING, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void connectivityBroadcastNotifiesHost() {
        ActivityController<KuendeActivity> controller = Robolectric.buildActivity(KuendeActivity.class).setup();
        broadcastNetwork(true, ConnectivityManager.TYPE_WIFI);
        assertEquals("[notifyNetworkConnectivityChanged[true], notifyNetworkConnecting[true], notifyTypeWifiConnected[true],"
                + " notifyTypeMobileConnected[false], notifyTypeBluetoothConnected[false], notifyTypeEthernetConnected[false],"
                + " notifyTypeWimaxConnected[false]]", Host.calls().toString());
        broadcastNetwork(false, ConnectivityManager.TYPE_MOBILE);
        List<Object> states = new ArrayList<>();
        for (Host.Call call : Host.calls()) {
            states.add(call.arg(0));
        }
        assertEquals("[false, true, false, false, false, false, false]", states.toString());
        controller.pause().stop().destroy();
        broadcastNetwork(true, ConnectivityManager.TYPE_WIFI);
        assertTrue(Host.calls().isEmpty());
    }

    @Test
    public void keyboardHeightsReachHostWithoutRepeatedZeros() {
        KuendeActivity activity = launch();
        idle();
        // Read by reflection to get the very provider instance the activity created.
        KeyboardHeightProvider provider = ReflectionHelpers.getField(activity, "keyboardHeightProvider");
        assertTrue(provider.isShowing());
        // Robolectric gives the popup the whole display: the provider measures 0 (dropped).
        provider.getContentView().requestLayout();
        idle();
        assertTrue(Host.calls().isEmpty());

        // A 200 px keyboard on the 320x470 display, then closed, as the provider reports them.
        activity.onKeyboardHeightChanged(200, Configuration.ORIENTATION_PORTRAIT, new Rect(0, 270, 320, 470));
        activity.onKeyboardHeightChanged(0, Configuration.ORIENTATION_PORTRAIT, new Rect(0, 470, 320, 470));
        provider.getContentView().requestLayout();
        idle();
        assertEquals("[notifiedKeyboardRectangle[160, 370, 320, 200], notifiedKeyboardRectangle[160, 470, 320, 0]]",
                Host.calls().toString());
    }

    // The device's media provider: images (id, time taken[, album]); no videos.
    public static class MediaProvider extends ContentProvider {
        /**
         * Each entry is {id, time taken} or {id, time taken, album bucket id}. The list is static
         * so tests can fill it before the resolver creates the provider.
         */
        static final List<long[]> images = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return cursor;
            }
            List<long[]> newest = new ArrayList<>(images);
            if (selection.startsWith("bucket_id=?")) {
                // Entries without a third element never match an album query.
                newest.removeIf(image -> image.length < 3 || image[2] != Long.parseLong(args[0]));
            }
            newest.sort((a, b) -> Long.compare(b[1], a[1]));
            // Expects LIMIT followed by a number in the sort order; "... LIMIT 2" gives 2.
            int limit = Integer.parseInt(sortOrder.substring(sortOrder.indexOf("LIMIT ") + 6).trim());
            for (long[] image : newest.subList(0, Math.min(limit, newest.size()))) {
                // Every row is reported as image/jpeg; MatrixCursor's row builder ignores columns
                // that are not in the projection.
                cursor.newRow().add("_id", image[0]).add("datetaken", image[1]).add("mime_type", "image/jpeg");
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String awaitAlbumPage(int count, int millis) throws InterruptedException {
        // Polls the host's fetchedMediaForAlbum calls, idling and sleeping 20 ms per round for up
        // to millis, until at least count pages have arrived. It returns the first argument of the
        // latest page, or null if fewer came. The count is cumulative over the test, so each wait
        // asks for one more page than the one before.
        List<Host.Call> pages = Host.calls("fetchedMediaForAlbum");
        for (int i = 0; i < millis / 20 && pages.size() < count; i++, pages = Host.calls("fetchedMediaForAlbum")) {
            idle();
            Thread.sleep(20);
        }
        return pages.size() < count ? null : String.valueOf(pages.get(pages.size() - 1).arg(0));
    }

    private static String ids(String page) {
        // Reduces a page's JSON array to its media ids, each followed by a comma, so a page with
        // ids 3 and 2 becomes 3,2, and an empty array becomes an empty string.
        return page.replaceAll("\\{\"mediaId\":(\\d+)[^}]*},?", "$1,").replaceAll("[\\[\\]]", "");
    }

    @Test
    public void galleryChangeReloadsHostsAlbumPage() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (long id = 1; id <= 3; id++) {
            MediaProvider.images.add(new long[]{id, id * 1000000});
        }
        // Storage access is granted before launch, so the observers are in place from the start;
        // the next test covers a grant that arrives later.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        // No page loaded yet: a change sends nothing.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertNull(awaitAlbumPage(1, 1000));

        new PhotoFetchService().getMediaForAlbum("-1", 0, 2);
        assertEquals("3,2,", ids(awaitAlbumPage(1, 5000)));

        MediaProvider.images.add(new long[]{4, 4000000});
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals("4,3,", ids(awaitAlbumPage(2, 5000)));
        // The provider has no videos, yet a video change still triggers a reload, and the page is
        // unchanged.
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals("4,3,", ids(awaitAlbumPage(3, 5000)));

        // An album still empty: the reload asks for as many items as the host's first page did.
        new PhotoFetchService().getMediaForAlbum("7003", 0, 30);
        assertEquals("", ids(awaitAlbumPage(4, 5000)));
        MediaProvider.images.add(new long[]{41, 5000000, 7003});
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals("41,", ids(awaitAlbumPage(5, 5000)));
    }

    @Test
    public void storageGrantRegistersGalleryObservers() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.images.add(new long[]{1, 1000000});
        KuendeActivity activity = launch();
        new PhotoFetchService().getMediaForAlbum("-1", 0, 5);
        assertEquals("1,", ids(awaitAlbumPage(1, 5000)));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertNull(awaitAlbumPage(2, 1000));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(106, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, SessionUtils.getPermissionStatus("106"));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals("1,", ids(awaitAlbumPage(2, 5000)));
        assertEquals("permissionRequestResult[106, 1]", Host.calls("permissionRequestResult").get(0).toString());
    }

    @Test
    public void facebookLoginWithoutAccountReportsError() {
        KuendeActivity activity = launch();
        assertFalse(activity.isFacebookloggedIn());
        activity.facebookLogin();
        assertEquals("[facebookLoginError[com.facebook.FacebookException: No Facebook account on this device]]",
                Host.calls().toString());
        activity.facebookLogout();
        idle();
        assertFalse(activity.isFacebookloggedIn());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(1).msg.contains("Facebook disconnect error! "));
    }

    @Test
    public void playRawSoundPlaysAsset() {
        KuendeActivity activity = launch();
        List<MediaPlayer> players = new ArrayList<>();
        // Giving the shadow player a 1000 ms length lets playback finish within the two seconds of
        // looper time below; the 40 passed in ends up as a left volume of 0.4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity.playRawSound(5, "notification", 40);
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(0.4f, shadow.getLeftVolume(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState()); // played out, then released
    }

    @Test
    public void clearNotificationForKeyDropsEntries() {
        KuendeActivity activity = launch();
        appPrefs().edit().putLong("KEY_conv9", 2147483650L).putString("3", "[\"m1\"]").putString("4", "x").commit();
        activity.clearNotificationForKey("conv9");
        assertFalse(appPrefs().contains("KEY_conv9"));
        assertFalse(appPrefs().contains("3"));
        assertTrue(appPrefs().contains("4"));
    }
}
