/*
 * Tests BitmapUtils' synchronous and asynchronous image loading on a 400x300 PNG written to the
 * app's cache directory, comparing each result as a "WIDTHxHEIGHT" string. Failures and async
 * answers are read back from the calls recorded by Host, either all at once through Host.calls()
 * or by waiting on a named call with await. A bitmap returned directly is checked at once; one
 * handed to the host arrives later as the argument of a gotBitmap call.
 */
package com.melritec.kuende.utils;

import static com.melritec.kuende.services.PhotoFetchServiceTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.melritec.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    /** Loads on another thread, as the host does, while the main looper delivers Glide's result. */
    private static String load(int width, int height, boolean keepRatio, String path) throws Exception {
        // A FutureTask lets the loop below poll isDone and lets get return the bitmap or rethrow
        // what the load threw.
        FutureTask<Bitmap> load = new FutureTask<>(() -> BitmapUtils.getBitmapFromFileSync(width, height, keepRatio, path));
        new Thread(load).start();
        // Gives the load at most ten seconds. Each pass runs whatever has been posted to the main
        // looper so far, which lets a load that waits on a main-thread callback finish. If the
        // time runs out, get below throws a TimeoutException after one more second.
        for (long end = System.currentTimeMillis() + 10000; !load.isDone() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An exception thrown by the load comes back wrapped in an ExecutionException, which fails
        // the test.
        Bitmap bitmap = load.get(1, TimeUnit.SECONDS);
        // A null bitmap is returned as null rather than passed to size, so a failed load shows up
        // in the assertion message.
        return bitmap == null ? null : size(bitmap);
    }

    @Test
    public void bitmapFromFileSyncAndVideoThumbnail() throws Exception {
        File png = File.createTempFile("image", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With keepRatio false, the 400x300 picture keeps its 4:3 shape inside 200x200 and gives
        // 200x150. With keepRatio true, it is cut to exactly 100x100.
        assertEquals("200x150", load(200, 200, false, png.getPath()));
        assertEquals("100x100", load(100, 100, true, png.getPath()));

        // The file does not exist, and the failure is already recorded when the call returns,
        // because Host.calls() is checked without waiting.
        BitmapUtils.getThumbnailForVideoAsync("/nowhere/video.mp4", "/nowhere/thumb.jpg");
        assertEquals("[videoThumbnailFail[/nowhere/video.mp4, Video file does not exist.]]", Host.calls().toString());
        // A missing file with zero dimensions still gives a 1x1 bitmap, not null.
        assertEquals("1x1", size(BitmapUtils.getBitmapWithDimens(0, 0, "/nowhere/image.png")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, which fails on bytes that are no picture
    public void asyncLoadsAnswerTheHostAtTheAskedSizeOrFail() throws Exception {
        File png = File.createTempFile("image", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File broken = File.createTempFile("broken", ".mp4", RuntimeEnvironment.getApplication().getCacheDir());
        // The .mp4 file holds plain text, so both the photo decode and the video decode below fail
        // on it.
        Files.write(broken.toPath(), "not a picture".getBytes());

        // The method answers "Fetching Bitmap" at once. The bitmap then arrives as the argument of
        // the first gotBitmap call, scaled to 200x150 as in the synchronous case.
        assertEquals("Fetching Bitmap", BitmapUtils.getFullHdBitmapAtMaxAsync(png.getPath(), 200, 200));
        assertEquals("200x150", size((Bitmap) await("gotBitmap", 1).get(0).arg(0)));
        BitmapUtils.getBitmapFromFileAsync(200, 200, broken.getPath());
        // await counts every gotBitmap call, including the one above, so the failed decode is the
        // second call, and it passes null.
        assertEquals("gotBitmap[null]", await("gotBitmap", 2).get(1).toString());
        BitmapUtils.getThumbnailForVideoAsync(broken.getPath(), broken.getPath() + ".jpg");
        // A video file that exists but cannot be read gives a different message from the
        // missing-file case in the first test.
        assertEquals("videoThumbnailFail[" + broken + ", Failed to load the video.]", await("videoThumbnailFail", 1).get(0).toString());
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
