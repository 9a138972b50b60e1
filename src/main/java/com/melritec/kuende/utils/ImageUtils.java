package com.melritec.kuende.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.media.ExifInterface;

/**
 * Bitmap helpers: sampling, scaling to a longest side, rotation and round avatars.
 */
public class ImageUtils {

    /**
     * The largest power of two that keeps the longest decoded side at or above longestSide, read
     * from the bounds in options (outWidth, outHeight).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int longestSide) {
        int longest = Math.max(options.outWidth, options.outHeight);
        int inSampleSize = 1;
        while (longestSide > 0 && longest / (inSampleSize * 2) >= longestSide) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The width after fitting the longest side within longestSide, keeping the ratio (at least 1);
     * a smaller image keeps its size.
     */
    public static int calculateWidth(int width, int height, int longestSide) {
        if (Math.max(width, height) <= longestSide) {
            return width;
        }
        if (width >= height) {
            return longestSide;
        }
        return Math.max(1, Math.round((float) width * longestSide / height));
    }

    /**
     * The height after fitting the longest side within longestSide, keeping the ratio (at least 1);
     * a smaller image keeps its size.
     */
    public static int calculateHeight(int width, int height, int longestSide) {
        if (Math.max(width, height) <= longestSide) {
            return height;
        }
        if (height >= width) {
            return longestSide;
        }
        return Math.max(1, Math.round((float) height * longestSide / width));
    }

    /**
     * Returns a copy turned clockwise by degrees; 0 returns the bitmap itself.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Maps an EXIF orientation to the clockwise rotation that makes the image upright.
     */
    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * A circle cut from the centre square of the bitmap, transparent outside; null gives null.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
