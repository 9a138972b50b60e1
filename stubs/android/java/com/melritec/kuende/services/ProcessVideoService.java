// Stand-in for the app's video transcoder (transcoding needs the device's codecs): the output is a
// copy of the input, reported with the source's size scaled to fit the requested longest side.
package com.melritec.kuende.services;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melritec.kuende.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts videos off the main thread and reports back on the main looper.
 */
public class ProcessVideoService {
    private static final String TAG = "ProcessVideoService";

    private static final ProcessVideoService instance = new ProcessVideoService();

    public interface Listener {
        void onConvertProgress(double progress);

        void onConvertCompleted(String path, int width, int height);

        void onConvertFailed();
    }

    public static ProcessVideoService getInstance() {
        return instance;
    }

    private ProcessVideoService() {
    }

    /**
     * Writes inputPath to outputPath and reports the video's size fitted to size on its longest
     * side (never upscaled). bitrate and frameRate (0 for the source's) are not used here.
     */
    public void startVideoConversion(final String inputPath, final String outputPath, final int size,
                                     int bitrate, int frameRate, final Listener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] dimensions = convert(inputPath, outputPath, size);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dimensions == null) {
                            listener.onConvertFailed();
                        } else {
                            listener.onConvertProgress(1.0);
                            listener.onConvertCompleted(outputPath, dimensions[0], dimensions[1]);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Returns the output width and height, or null when the copy or the size read fails.
     */
    private static int[] convert(String inputPath, String outputPath, int size) {
        if (inputPath == null || outputPath == null || !new File(inputPath).isFile()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File output = new File(outputPath);
            if (output.getParentFile() != null) {
                //noinspection ResultOfMethodCallIgnored
                output.getParentFile().mkdirs();
            }
            InputStream in = new FileInputStream(inputPath);
            OutputStream out = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[32 * 1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }

            retriever.setDataSource(inputPath);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("no video size");
            }
            return new int[]{ImageUtils.calculateWidth(width, height, size),
                    ImageUtils.calculateHeight(width, height, size)};
        } catch (Exception e) {
            Log.e(TAG, "Conversion failed: " + inputPath, e);
            //noinspection ResultOfMethodCallIgnored
            new File(outputPath).delete();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }
}
