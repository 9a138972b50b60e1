/*
 * Tests MediaController's gallery listing and its voice recorder. The gallery test fills an images
 * table through PhotoFetchServiceTest.Db and decodes the JSON that getGalleryImages returns. The
 * recorder tests follow one controller through startRecord and stopRecord, reading the state of
 * Robolectric's recorder shadow. FailingRecorder replaces that shadow in a single test, controlled
 * by the static micBusy flag.
 */
package com.melritec.kuende.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;

import com.google.gson.Gson;
import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.services.PhotoFetchServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {

    @Test
    public void galleryImagesGroupedByFolderNewestFirst() {
        // The test provider is registered under the "media" authority, and its database receives
        // the images table.
        SQLiteDatabase db = Robolectric.setupContentProvider(PhotoFetchServiceTest.Db.class, "media").db;
        db.execSQL("create table images (_data, bucket_display_name, datetaken integer)");
        // Camera has two images, taken at times 1 and 3, and Downloads has one image, taken at
        // time 2.
        db.execSQL("insert into images values ('/c/old.jpg', 'Camera', 1), ('/d/x.png', 'Downloads', 2),"
                + " ('/c/new.jpg', 'Camera', 3)");
        Robolectric.buildActivity(KuendeActivity.class).setup();

        // Gson decodes the JSON to a Map, and the lists compare by order. Camera therefore must
        // list new.jpg (time 3) before old.jpg (time 1).
        assertEquals(Map.of("Camera", List.of("/c/new.jpg", "/c/old.jpg"), "Downloads", List.of("/d/x.png")),
                new Gson().fromJson(MediaController.getGalleryImages(), Map.class));
    }

    @Test
    public void voiceRecordingStartsAndStops() {
        MediaController controller = new MediaController();
        // Before any recording, the amplitude is 0 and stopRecord returns null.
        assertEquals(0, controller.getAmplitude());
        assertNull(controller.stopRecord());

        assertEquals("started", controller.startRecord("/rec"));
        ShadowMediaRecorder recorder = shadowOf(controller.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String path = recorder.getOutputPath();
        // The file name is one to five digits followed by "recordNative.mp4", inside the directory
        // passed to startRecord.
        assertTrue(path, path.matches("/rec/\\d{1,5}recordNative\\.mp4"));
        assertEquals(0, controller.getAmplitude());

        // stopRecord returns the output path, releases the recorder and clears the controller's
        // recorder field.
        assertEquals(path, controller.stopRecord());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(controller.recorder);
    }

    /** A device's recorder: prepare fails while the microphone is busy, stop fails before any audio came in. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * The flag is static, so it keeps its value from one call to the next until the test
         * resets it.
         */
        static boolean micBusy;

        @Implementation
        @Override
        protected void prepare() {
            // prepare throws before calling super, so the recorder is never prepared.
            if (micBusy) throw new IllegalStateException("microphone busy");
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // stop always throws, so this test shows that stopRecord still returns the path and
            // releases the recorder after a failed stop.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void failedRecordingsFreeTheRecorder() {
        MediaController controller = new MediaController();
        FailingRecorder.micBusy = true;
        // When prepare fails, startRecord answers "failed" and leaves no recorder behind.
        assertEquals("failed", controller.startRecord("/rec"));
        assertNull(controller.recorder);

        // The flag is cleared so that prepare succeeds and a recording can start.
        FailingRecorder.micBusy = false;
        controller.startRecord("/rec");
        ShadowMediaRecorder recorder = shadowOf(controller.recorder);
        assertEquals(recorder.getOutputPath(), controller.stopRecord()); // at once, before any audio
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(controller.recorder);
    }
}
