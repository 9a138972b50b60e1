package com.melritec.kuende.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;

public final class Utils {

    private static Utils instance;

    private Utils() {
    }

    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    /**
     * The Kuende folder in the public Pictures folder, created if missing. Empty when it can't be
     * created.
     */
    public String getKuendeAlbumPath() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Constants.APP_FOLDER_NAME);
        if (!album.isDirectory() && !album.mkdirs()) {
            return "";
        }
        return album.getAbsolutePath();
    }

    /**
     * A file name made from the time, e.g. "KUENDE_20240131_235959_123".
     */
    public String getFileNameForTimeStamp(long millis) {
        return "KUENDE_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(millis));
    }

    /**
     * Returns true when all bytes of src were written to dst.
     */
    public static boolean copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                long copied = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    copied += read;
                }
                return copied == src.length();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The media type for the file's extension; application/octet-stream when it is unknown.
     */
    public static MediaType getMediaTypeForFile(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");
    }

    /**
     * Cancels the notification posted under each tag with that id.
     */
    public static void cancelNotifications(Context context, List<String> tags, int id) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String tag : tags) {
            notificationManager.cancel(tag, id);
        }
    }
}
