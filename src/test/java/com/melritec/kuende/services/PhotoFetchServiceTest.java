/*
 * Tests PhotoFetchService against a ContentProvider registered under authority "media", backed by
 * an in-memory SQLite database with "images" and "video" tables. The service's answers come back
 * as host calls posted to the main looper, so await, which the other service tests reuse, polls
 * Host.calls while idling the looper. add inserts rows with a bucket, id and time taken, and ids
 * pulls the media ids out of a page's JSON so the order of pages and items can be checked
 * compactly. The tests cover album listing, paging by limit and timestamp with queued requests,
 * and copying a photo into the Kuende album.
 */
package com.melritec.kuende.services;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.melritec.host.Host;
import com.melritec.kuende.KuendeApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoFetchServiceTest {

    /** The device's provider (media store, contacts): a table per collection (the URI's second
     * path segment), honouring selection, args and the sort order with its "LIMIT n". */
    public static class Db extends ContentProvider {
        public SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) makes an in-memory database that lives only as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            return true;
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(1), columns, selection, args, null, null, order);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Waits (bounded) for n host calls of that name, running the main looper meanwhile. */
    public static List<Host.Call> await(String name, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (Host.calls(name).size() < n && System.currentTimeMillis() < end) {
            // Host callbacks are posted to the main looper, so each round runs the pending ones
            // before counting again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything posted right at the deadline; the full list is returned even
        // if fewer than n calls came, so callers check the size.
        shadowOf(Looper.getMainLooper()).idle();
        return Host.calls(name);
    }

    private SQLiteDatabase media;

    @Before
    public void setUp() {
        // Registers Db under authority "media" and keeps its database so tests can insert rows
        // directly.
        media = Robolectric.setupContentProvider(Db.class, "media").db;
        for (String table : new String[]{"images", "video"}) {
            // The width, height and duration defaults fill every row add inserts, giving 40x30 and
            // 7000 unless the test changes them.
            media.execSQL("create table " + table + " (bucket_id integer, bucket_display_name, _id integer, _data, title,"
                    + " width default 40, height default 30, datetaken integer, date_added, mime_type, _size, orientation,"
                    + " duration default 7000)");
        }
    }

    private void add(String table, long bucket, long id, long seconds) {
        // Bucket 11 is named "Camera" and any other "Downloads"; the path is "/sdcard/" plus the
        // id, and datetaken is in milliseconds, so add("images", 11, 1, 100) stores 100000.
        media.execSQL("insert into " + table + " (bucket_id, bucket_display_name, _id, _data, datetaken) values (?, ?, ?, ?, ?)",
                new Object[]{bucket, bucket == 11 ? "Camera" : "Downloads", id, "/sdcard/" + id, seconds * 1000});
    }

    private static String ids(Host.Call page) {
        // Each "mediaId":n match is replaced by its digits and every other character by nothing,
        // so a page with ids 1 then 5 gives "15".
        return ((String) page.arg(0)).replaceAll("\"mediaId\":(\\d+)|.", "$1");
    }

    @Test
    public void albumsListAllPhotosThenEachBucketOnce() throws Exception {
        add("images", 11, 1, 100);
        add("images", 22, 2, 200);
        add("images", 11, 3, 300);

        PhotoFetchService service = new PhotoFetchService();
        service.getAlbums();

        // The first entry is "allphotos" with bucket -1; after it each bucket appears once, though
        // bucket 11 holds two photos.
        assertEquals("[{\"tag\":\"allphotos\",\"bucketId\":-1},{\"name\":\"Camera\",\"bucketId\":11},"
                + "{\"name\":\"Downloads\",\"bucketId\":22}]", await("photosSuccessResponse", 1).get(0).arg(0));
        // The second scan must answer too, giving two responses in all.
        service.getAlbums(); // a finished scan lets the next call scan again
        assertEquals(2, await("photosSuccessResponse", 2).size());
    }

    @Test
    public void albumPagesByLimitAndTimestampWithQueuedRequests() throws Exception {
        add("images", 11, 1, 1000);
        add("images", 11, 2, 900);
        add("images", 11, 3, 800);
        add("images", 22, 4, 1100);
        add("video", 11, 5, 950);
        add("video", 11, 6, 990); // no metadata in the file: left out
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/5", METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/5", METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/5", METADATA_KEY_VIDEO_ROTATION, "90");

        PhotoFetchService service = new PhotoFetchService();
        // Timestamp 0 starts at the newest item: bucket 11 holds images 1 (1000), 2 (900), 3 (800)
        // and videos 5 (950), 6 (990); 6 is dropped, so a page of 2 gives 1 and 5.
        service.getMediaForAlbum("11", 0, 2);
        // From timestamp 950 the page holds the next older items, 2 and 3, without repeating 5.
        service.getMediaForAlbum("11", 950, 2); // queued while the first page loads
        // The all-bucket page of 1 gives 4, the newest item at 1100.
        service.getMediaForAlbum("all", 0, 1); // not a bucket id: every bucket
        add("images", 33, 7, 500);
        add("images", 33, 8, 500);
        service.getMediaForAlbum("33", 0, 1);
        // Items 7 and 8 share second 500: the first page gives 7 and the page from 500 gives 8, so
        // neither is skipped nor repeated ("78").
        service.getMediaForAlbum("33", 500, 1); // the same second as the page before

        List<Host.Call> pages = await("fetchedMediaForAlbum", 5);
        assertEquals(5, pages.size());
        // Pages come back in the order they were requested, so indexes 0 to 4 match the five calls
        // above.
        assertEquals("78", ids(pages.get(3)) + ids(pages.get(4)));
        assertEquals("15", ids(pages.get(0)));
        // Video 5's 1920x1080 metadata with rotation 90 is reported as width 1080 and height 1920;
        // dateCreated is in seconds and duration comes from the column default.
        assertTrue(pages.get(0).toString().endsWith("{\"mediaId\":5,\"videoPath\":\"/sdcard/5\",\"bucketId\":11,"
                + "\"dateCreated\":950,\"width\":1080,\"height\":1920,\"albumIndex\":-1,\"duration\":7000}]]"));
        assertEquals("23", ids(pages.get(1)));
        assertEquals("4", ids(pages.get(2)));
    }

    @Test
    public void fetchPhotoFromPathCopiesIntoTheKuendeAlbumOrFails() throws Exception {
        File source = File.createTempFile("photo", ".jpeg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(source.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});

        // The results are read right after the calls without await, so both outcomes are reported
        // before these calls return.
        PhotoFetchService.fetchPhotoFromPath(source.getPath());
        PhotoFetchService.fetchPhotoFromPath("");

        File copy = new File((String) Host.calls("fetchPhotoSuccessResponse").get(0).arg(0));
        // The copy goes into a folder named "Kuende" and gets a ".jpg" name even though the source
        // ends in ".jpeg".
        assertEquals("Kuende", copy.getParentFile().getName());
        assertTrue(copy.getName().endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        // Copying broadcasts a media-scanner intent whose data is the copy's file URI.
        Intent scan = shadowOf(KuendeApplication.getInstance()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
        // An empty path gives exactly one failure call with the message "Empty photo path".
        assertEquals("[fetchPhotoFailResponse[Empty photo path]]", Host.calls("fetchPhotoFailResponse").toString());
    }
}
