/*
 * Launches ShareActivity with the intents another app sends when sharing text, files, images or
 * videos, backed by a local ChatServer and by a content provider that serves files from the cache
 * directory. The tests check each refusal with its toast, the history list and paged search, login
 * and error handling, the storage permission request, and what each send or post leaves on the
 * server or in the deep link that gets started. setUp starts a new server and points the app's
 * requests at it. tearDown waits for HTTP calls in flight, unregisters every launched activity
 * from the bus, then stops the server. All waiting goes through await, which idles the main looper
 * and polls a condition for up to ten seconds.
 */
package com.melritec.kuende.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melritec.chatserver.ChatServer;
import com.melritec.kuende.R;
import com.melritec.kuende.components.BusComponent;
import com.melritec.kuende.components.OkHttpComponent;
import com.melritec.kuende.controllers.NativeController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Another app shares into ShareActivity, which talks to the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareActivityTest.TextToast.class)
public class ShareActivityTest {
    /** A device at the app's targetSdk 28: a text toast has its default view with the message TextView. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        /**
         * Built on the first request and then reused, so repeated getView calls return the same
         * TextView.
         */
        private View view;

        @Implementation
        @Override
        protected View getView() {
            // A view set on the toast takes precedence; only toasts without one get the built
            // TextView.
            if (super.getView() != null) return super.getView();
            if (view == null) {
                view = new TextView(RuntimeEnvironment.getApplication());
                // With the id android.R.id.message, a lookup of the toast's message TextView finds
                // this view.
                view.setId(android.R.id.message);
            }
            return view;
        }
    }

    /**
     * The authority used by every shared URI in these tests; setUp registers SharedFiles under it.
     */
    private static final String AUTHORITY = "com.example.notes.files";

    /** The sharing app's files, served by content URI as its FileProvider would. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // The type depends only on the extension: .png and .pdf map to their MIME types and
            // any other extension becomes video/ plus that extension, so clip.webm gives
            // video/webm.
            String name = uri.getLastPathSegment();
            return name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                    : "video/" + name.substring(name.lastIndexOf('.') + 1);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache-directory file of the same name read-only, which is where file and
            // png write it; a deleted file, as in the last video case, makes this throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private ChatServer server;
    /**
     * Every activity started through launch, kept so that tearDown can unregister each one from
     * the bus.
     */
    private final List<ShareActivity> launched = new ArrayList<>();

    @Before
    public void setUp() {
        // Static and never reset by the app: an earlier test's error would swallow this test's.
        ShareActivity.errorShown = false;
        app = RuntimeEnvironment.getApplication();
        // A new server for each test, so uploads, messages and the request log all start empty.
        server = ChatServer.start();
        // Sends the app's HTTP requests to this server with its session headers;
        // withoutSessionAsksToLogIn clears the session again.
        NativeController.setRequestHeader(server.requestHeadersJson(), server.baseUrl());
        Robolectric.setupContentProvider(SharedFiles.class, AUTHORITY);
    }

    @After
    public void tearDown() {
        // A call failing after this test (server stopped) would set the static errorShown in the next one.
        await("calls done", () -> OkHttpComponent.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        // The app never unregisters ShareActivity from the process-wide bus; keep later tests clean.
        for (ShareActivity a : launched) BusComponent.INSTANCE.getBus().unregister(a);
        // Stopped last, once the running calls have finished.
        server.stop();
    }

    @Test
    public void refusesTooLongTextTooManyItemsAndWebmVideo() throws Exception {
        // new String(new char[n]).replace builds a string of n x characters.
        assertFalse(launch(text(new String(new char[2500]).replace('\0', 'x'))).isFinishing());
        assertFalse(launch(share("video/mp4", null, file("noduration.mp4", new byte[64]))).isFinishing());

        assertRefused(launch(text(new String(new char[2501]).replace('\0', 'x'))),
                app.getString(R.string.text_constraint_2500_toast));

        ArrayList<Uri> eleven = new ArrayList<>();
        for (int i = 0; i < 11; i++) eleven.add(png("p" + i + ".png"));
        assertRefused(launch(multiple(eleven)), "You can share 10 items at most: remove 1 item.");

        Uri webm = file("clip.webm", new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(webm.toString(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/webm");
        assertRefused(launch(share("video/webm", null, webm)), "The video type webm is not supported at the moment!");

        // 300001 ms is one millisecond over 5 x 60 x 1000 = 300000.
        Uri longVideo = video("long.mp4", "300001");
        assertRefused(launch(share("video/mp4", null, longVideo)), "Videos can be 5 minutes long at most.");

        ArrayList<Uri> pdf = new ArrayList<>();
        pdf.add(png("a.png"));
        pdf.add(file("doc.pdf", new byte[8]));
        assertRefused(launch(multiple(pdf)), app.getString(R.string.media_type_restriction_text));
    }

    @Test
    public void listsHistoryThenSearchResultsPageByPage() {
        ShareActivity a = launch(text("Hello"));
        RecyclerView rv = awaitRows(a);
        assertEquals(5, rv.getAdapter().getItemCount());
        View conference = rv.getChildAt(2);
        assertEquals("Weekend Hike", text(conference, R.id.model_name_tv));
        assertEquals("3 members", text(conference, R.id.model_username_tv));

        EditText query = a.findViewById(R.id.search_bar_edit_text);
        query.setText("a");
        assertEquals(app.getString(R.string.search_results), text(a.getWindow().getDecorView(), R.id.share_activity_message_tv));
        await("first page", () -> rv.getAdapter().getItemCount() == 20);
        // Scrolling far past the end is what triggers the request for the next page.
        rv.scrollBy(0, 100000);
        // 23 accounts match "a": page two holds the last three.
        await("second page", () -> rv.getAdapter().getItemCount() == 23);
        assertTrue(server.requestLog().contains("GET /api/v1/chat/search?query=a&per_page=20&offset=20 200"));

        query.setText("zzz");
        TextView placeholder = a.findViewById(R.id.empty_placeholder_tv);
        await("empty search", () -> placeholder.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.search_empty_placeholder_text), placeholder.getText().toString());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void withoutSessionAsksToLogIn() {
        NativeController.clearSessionCache();
        ShareActivity a = launch(text("Hello"));
        await("dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_logged_in_text), text(d.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(KuendeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(server.requestLog().isEmpty());
    }

    @Test
    public void serverDownShowsErrorAndCloses() {
        // The server is stopped before launch, so the history request fails, the unexpected-error
        // toast appears and the screen closes.
        server.stop();
        ShareActivity a = launch(text("Hello"));
        await("close", a::isFinishing);
        assertEquals(app.getString(R.string.unexpected_error_toast_text), ShadowToast.getTextOfLatestToast());
    }

    // Images wait for storage access before anything loads
    @Test
    public void imageShareAsksForStorageAccessFirst() throws Exception {
        // The permission result is delivered by hand with request code 103: a grant lets the
        // history load, and a denial finishes with the permissions toast.
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        ShareActivity a = launch(share("image/png", null, png("view.png")));
        assertEquals(permission[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        a.onRequestPermissionsResult(103, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitRows(a);

        // Denied before the second launch, so the result passed in below reports denial.
        shadowOf(app).denyPermissions(permission);
        a = launch(share("image/png", null, png("view.png")));
        a.onRequestPermissionsResult(103, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertRefused(a, "You have to grant permissions to share this!");
    }

    @Test
    public void sendsTextToConversationAndAccount() {
        ShareActivity a = launch(text("See you at eight"));
        RecyclerView rv = awaitRows(a);
        tapSendAndAwaitSent(rv, 0); // one of its people has no id
        assertText(server.conversationMessages("conv-01"), "See you at eight");
        rv.getAdapter().notifyDataSetChanged();
        rv.getChildAt(1).findViewById(R.id.model_send_icon_tv).performClick(); // before the rows are redrawn: dropped
        idle();
        // The send icon still showing proves the ignored click started nothing.
        assertTrue(shows(rv.getChildAt(1), R.id.model_send_icon_tv));

        ((EditText) a.findViewById(R.id.search_bar_edit_text)).setText("jonas");
        // Both the adapter count and the laid-out children must drop to one, since old history
        // rows can stay attached for a while.
        await("account row", () -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1
                && "Jonas Becker".equals(text(rv.getChildAt(0), R.id.model_name_tv)));
        tapSendAndAwaitSent(rv, 0);
        assertText(server.accountMessages("acc-02"), "See you at eight");
        assertTrue(server.conversationMessages("conv-02").isEmpty());
    }

    @Test
    public void sharedLinkIsLookedUpAndPostedAsLink() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/trail", ex -> {
            byte[] html = ("<html><head><title>Trail map</title><meta name=\"description\" content=\"Ridge loop\">"
                    + "<meta property=\"og:image\" content=\"/map.jpg\"></head></html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        page.start();
        try {
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/trail";
            RecyclerView rv = awaitRows(launch(text(url)));
            tapSendAndAwaitSent(rv, 0);
            List<JsonObject> sent = server.conversationMessages("conv-01");
            assertEquals(1, sent.size());
            assertEquals("media", sent.get(0).get("type").getAsString());
            JsonObject link = sent.get(0).getAsJsonArray("media").get(0).getAsJsonObject();
            assertEquals("link", link.get("type").getAsString());
            assertEquals(url, link.get("url").getAsString());
            assertEquals("Trail map", link.get("title").getAsString());
            assertEquals("Ridge loop", link.get("description").getAsString());
            assertEquals(url.replace("/trail", "/map.jpg"), link.get("imageUrl").getAsString());
        } finally {
            // Runs even when an assertion fails; 0 means no delay.
            page.stop(0);
        }
    }

    @Test
    public void twoImagesAreUploadedOnceAndSentToEachRecipient() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ArrayList<Uri> images = new ArrayList<>();
        images.add(png("one.png"));
        images.add(png("two.png"));
        RecyclerView rv = awaitRows(launch(multiple(images)));
        rv.getChildAt(0).findViewById(R.id.model_send_icon_tv).performClick();
        rv.getChildAt(1).findViewById(R.id.model_send_icon_tv).performClick();
        await("both sent", () -> shows(rv.getChildAt(0), R.id.model_sent_tv) && shows(rv.getChildAt(1), R.id.model_sent_tv));

        Map<String, ChatServer.Upload> uploads = server.uploads();
        assertEquals(2, uploads.size());
        List<String> ids = new ArrayList<>(uploads.keySet());
        for (String conversation : new String[]{"conv-01", "conv-02"}) {
            List<JsonObject> sent = server.conversationMessages(conversation);
            assertEquals(1, sent.size());
            JsonArray media = sent.get(0).getAsJsonArray("media");
            assertEquals(2, media.size());
            for (int i = 0; i < 2; i++) {
                assertEquals("photo", media.get(i).getAsJsonObject().get("type").getAsString());
                assertEquals(ids.get(i), media.get(i).getAsJsonObject().get("imageId").getAsString());
            }
        }
    }

    @Test
    public void videoIsTranscodedUploadedAndPosted() throws Exception {
        byte[] clip = "short clip bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(app.getCacheDir(), "clip.mp4").toPath(), clip);
        ShareActivity a = launch(share("video/mp4", null, video("clip.mp4", "4000")));
        RecyclerView rv = awaitRows(a);
        rv.getChildAt(0).findViewById(R.id.model_send_icon_tv).performClick();

        // The copy's name is random: register its size before the main looper hands it to the transcoder.
        File cache = new File(a.getExternalFilesDir(null), "temp/app_cache");
        // This loop does not idle the main looper, so nothing else runs before the copy's metadata
        // is registered.
        long end = System.currentTimeMillis() + 10000;
        while ((cache.list() == null || cache.list().length == 0) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(1, cache.list().length);
        String copy = cache.listFiles()[0].getAbsolutePath();
        assertTrue(copy.endsWith(".mp4"));
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        await("sent", () -> shows(rv.getChildAt(0), R.id.model_sent_tv));

        ChatServer.Upload upload = server.uploads().values().iterator().next();
        assertEquals(1, server.uploads().size());
        assertEquals("video", upload.kind());
        assertEquals("video/mp4", upload.contentType());
        // Identical to the bytes written above, so the upload carries the shared content
        // unchanged.
        assertEquals(new String(clip, StandardCharsets.UTF_8), new String(upload.bytes(), StandardCharsets.UTF_8));
        List<JsonObject> sent = server.conversationMessages("conv-01");
        assertEquals(1, sent.size());
        JsonObject media = sent.get(0).getAsJsonArray("media").get(0).getAsJsonObject();
        assertEquals("video", media.get("type").getAsString());
        assertEquals(upload.id(), media.get("videoId").getAsString());

        // The same video in a multiple share, posted to my activity, keeps its type in the copy's name.
        ArrayList<Uri> one = new ArrayList<>();
        one.add(video("clip.mp4", "4000"));
        a = launch(multiple(one));
        awaitRows(a);
        a.findViewById(R.id.postto_my_activity).performClick();
        await("post screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        String local = startedKuendeLink().getQueryParameter("videos");
        assertTrue(local, local.startsWith("untranscoded-local-video/") && local.endsWith(".mp4"));

        // The shared file is gone before it is copied: the error, and the screen closes.
        a = launch(multiple(one));
        awaitRows(a);
        new File(app.getCacheDir(), "clip.mp4").delete();
        a.findViewById(R.id.postto_my_activity).performClick();
        await("error", a::isFinishing);
        assertEquals(app.getString(R.string.unexpected_error_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postsToActivityThroughNewPostDeepLink() throws Exception {
        ShareActivity a = launch(text("Sunny trail today"));
        awaitRows(a);
        a.findViewById(R.id.postto_friend_activity).performClick();
        Uri link = startedKuendeLink();
        assertEquals("kuende://new_post/social", link.buildUpon().clearQuery().build().toString());
        assertEquals("Sunny trail today", link.getQueryParameter("text"));
        assertTrue(a.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a = launch(share("image/png", null, png("view.png")));
        awaitRows(a);
        a.findViewById(R.id.postto_my_activity).performClick();
        await("post screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        link = startedKuendeLink();
        assertEquals("kuende://new_post/activity", link.buildUpon().clearQuery().build().toString());
        String photo = link.getQueryParameter("photos");
        assertTrue(photo, photo.startsWith("local-image/" + a.getExternalFilesDir(null)));
        assertTrue(new File(photo.substring("local-image/".length())).length() > 0);

        ArrayList<Uri> two = new ArrayList<>();
        two.add(png("one.png"));
        two.add(png("two.png"));
        a = launch(multiple(two));
        a.findViewById(R.id.postto_discovery).performClick();
        assertEquals(app.getString(R.string.media_constraint_1_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void closeFinishes() {
        ShareActivity a = launch(text("Hello"));
        // The close control is reached by position, as the first child of the layout's root view,
        // and its label must be the close string.
        View close = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.close), ((TextView) close).getText().toString());
        close.performClick();
        assertTrue(a.isFinishing());
    }

    private ShareActivity launch(Intent intent) {
        // Runs the activity through setup and records it for the bus cleanup in tearDown.
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        launched.add(a);
        return a;
    }

    private static Intent share(String type, String text, Uri stream) {
        // A single-item ACTION_SEND of the given type; a null text or stream leaves that extra
        // out.
        Intent i = new Intent(Intent.ACTION_SEND).setType(type);
        if (text != null) i.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null) i.putExtra(Intent.EXTRA_STREAM, stream);
        return i;
    }

    private static Intent text(String text) {
        return share("text/plain", text, null);
    }

    private static Intent multiple(ArrayList<Uri> uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        // Writes the bytes into the cache directory, where SharedFiles serves them, and returns
        // the content URI for that name.
        Files.write(new File(app.getCacheDir(), name).toPath(), bytes);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private Uri png(String name) throws Exception {
        // A valid 40x30 PNG with a single red pixel, so the image has real data to decode.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ImageIO.write(image, "png", new File(app.getCacheDir(), name));
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private Uri video(String name, String durationMillis) throws Exception {
        // The retriever shadow is given this URI's MIME type and duration, and the duration
        // decides whether the share is accepted.
        Uri uri = file(name, "short clip bytes".getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis);
        return uri;
    }

    private static void assertRefused(ShareActivity a, String toast) {
        // A refusal must both finish the activity and leave the given text as the latest toast.
        assertTrue(a.isFinishing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void assertText(List<JsonObject> sent, String body) {
        // Exactly one message, of type text, with that body.
        assertEquals(1, sent.size());
        assertEquals("text", sent.get(0).get("type").getAsString());
        assertEquals(body, sent.get(0).get("body").getAsString());
    }

    private Uri startedKuendeLink() {
        // Takes the next started activity off the queue, checks that it is KuendeActivity and
        // returns the deep link in its data.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KuendeActivity.class.getName(), started.getComponent().getClassName());
        return started.getData();
    }

    /** Waits until the history is shown with the current user loaded (one-to-one rows name the other person). */
    private static RecyclerView awaitRows(ShareActivity a) {
        RecyclerView rv = a.findViewById(R.id.share_activity_rv);
        await("history rows", () -> rv.getChildCount() > 0 && "Anna Weber".equals(text(rv.getChildAt(0), R.id.model_name_tv)));
        return rv;
    }

    private static void tapSendAndAwaitSent(RecyclerView rv, int position) {
        // A tap must swap the send icon for a progress bar at once. The wait then looks the row up
        // again, since it can be rebound, until it shows sent with no progress bar.
        View row = rv.getChildAt(position);
        row.findViewById(R.id.model_send_icon_tv).performClick();
        assertTrue(shows(row, R.id.model_progress_bar));
        assertFalse(shows(row, R.id.model_send_icon_tv));
        await("sent", () -> shows(rv.getChildAt(position), R.id.model_sent_tv)
                && !shows(rv.getChildAt(position), R.id.model_progress_bar));
    }

    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, BooleanSupplier condition) {
        // Idles before every check so that posted work runs first, and polls every 10 ms. It fails
        // with the given name after ten seconds, and an interrupt becomes an assertion error.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
