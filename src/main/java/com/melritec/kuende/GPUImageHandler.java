/*
 * Crops and optionally mirrors a bitmap according to JSON parameters, optionally runs a
 * caller-supplied fragment shader over it through GPUImage, writes the result as a quality-100
 * JPEG and returns a JSON object holding the path, width and height. applyShader drives the flow:
 * it parses the parameters, turns fractional rectangle values into pixel bounds, crops through
 * cropBitmap, then saves either directly or after filtering through saveBitmapToFile. A parse or
 * crop failure falls back to the uncropped bitmap rather than aborting, while a null bitmap makes
 * the whole call return null.
 */
package com.melritec.kuende;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.data.GpuImageParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageHandler {

    public static final String TAG = "GPUImageHandler";

    /**
     * Format codes selecting the compression used by saveBitmapToFile; applyShader only ever
     * passes FORMAT_JPEG.
     */
    public static final int FORMAT_PNG = 1;
    public static final int FORMAT_JPEG = 2;
    public static final int FORMAT_WEBP = 3;

    /**
     * @param inputBitmap     Input bitmap.
     * @param x               Start at this horizontal pixel.
     * @param y               Start at this vertical pixel.
     * @param cropWidth       Crop width.
     * @param cropHeight      Crop height.
     * @param transformMatrix Optional matrix applied to the cropped pixels, may be null.
     * @return The cropped bitmap if successful, null if otherwise.
     */
    public static Bitmap cropBitmap(Bitmap inputBitmap, int x, int y, int cropWidth, int cropHeight, Matrix transformMatrix) {
        // Stays null when createBitmap throws, for example on a rectangle outside the source, so
        // callers must check for null.
        Bitmap croppedBitmap = null;
        try {
            if (transformMatrix != null) {
                // The matrix is applied to the cropped region, and the true argument turns on
                // bitmap filtering while it is transformed.
                croppedBitmap = Bitmap.createBitmap(inputBitmap, x, y, cropWidth, cropHeight, transformMatrix, true);
            } else {
                croppedBitmap = Bitmap.createBitmap(inputBitmap, x, y, cropWidth, cropHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return croppedBitmap;
    }

    /**
     * Saves a bitmap to a file.
     *
     * @param outFilePath Path to save.
     * @param bitmap      Bitmap to save.
     * @param outFormat   One of FORMAT_PNG, FORMAT_JPEG or FORMAT_WEBP.
     * @return Path of saved file.
     */
    public static String saveBitmapToFile(String outFilePath, Bitmap bitmap, int outFormat) {
        File file = new File(outFilePath);
        FileOutputStream fileStream = null;

        try {
            fileStream = new FileOutputStream(file);
            // An unrecognised format writes nothing, leaving an empty file at the path.
            switch (outFormat) {
                case FORMAT_PNG:
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                    break;
                case FORMAT_JPEG:
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                    break;
                case FORMAT_WEBP:
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileStream);
                    break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned as given whether or not the write succeeded, since exceptions above
        // are only printed.
        return outFilePath;
    }

    /**
     * Applies a GPUImage shader and store the result.
     */
    @Nullable
    public static String applyShader(Bitmap bitmap, String shader, String outputFilePath, String params) {
        if (bitmap == null) {
            Log.d(TAG, "applyShaderAndSave: Received null bitmap. Applying shader failed!");
            return null;
        }

        Bitmap transformedBitmap = null;
        if (params != null) {
            try {
                // Any parse failure or exception in this block lands in the catch below, so
                // processing continues with the original bitmap.
                GpuImageParams imageParams = GsonComponent.getInstance().getGson().fromJson(params, GpuImageParams.class);
                Matrix flipMatrix = null;
                if (imageParams.isHorizontalFlip() || imageParams.isVerticalFlip()) {
                    int flipHorizontally = imageParams.isHorizontalFlip() ? -1 : 1;
                    int flipVertically = imageParams.isVerticalFlip() ? -1 : 1;
                    flipMatrix = new Matrix();
                    // A scale of -1 mirrors that axis, so a horizontal-only flip becomes
                    // postScale(-1, 1).
                    flipMatrix.postScale(flipHorizontally, flipVertically);
                }
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                int x;
                int y;
                int cropX;
                int cropY;
                // Rect values are fractions of the image size. Unrotated example: a 1000x800 image
                // with rect (0.1, 0.25, 0.5, 0.5) gives x=100, y=200, cropX=500 and cropY=400.
                // Rotations such as 90 or -90 leave a non-zero remainder and take the rotated
                // branch instead.
                if (imageParams.getPostCropRotation() % 180 == 0) {
                    x = Math.max((int) (imageParams.getRectX() * imageWidth), 0);
                    y = Math.max((int) (imageParams.getRectY() * imageHeight), 0);
                    cropX = Math.min((int) (imageParams.getRectWidth() * imageWidth), imageWidth);
                    cropY = Math.min((int) (imageParams.getRectHeight() * imageHeight), imageHeight);
                } else { // If rotated
                    // Width and height swap roles and the origin is measured from the far edges.
                    // With a 1000x800 image and rect (0.1, 0.2, 0.5, 0.3), x = 1000-(300+200) =
                    // 500, y = 800-(400+80) = 320, cropX=300 and cropY=400.
                    x = Math.max(imageWidth - ((int) (imageParams.getRectHeight() * imageWidth) + (int) (imageParams.getRectY() * imageWidth)), 0);
                    y = Math.max(imageHeight - ((int) (imageParams.getRectWidth() * imageHeight) + (int) (imageParams.getRectX() * imageHeight)), 0);
                    cropX = (int) (imageParams.getRectHeight() * imageWidth);
                    cropY = (int) (imageParams.getRectWidth() * imageHeight);
                }
                // check image boundaries: (x + cropX) <= imageWidth and (y + cropY) <= imageHeight
                if ((x + cropX <= imageWidth) && (y + cropY <= imageHeight)) {
                    transformedBitmap = cropBitmap(bitmap, x, y, cropX, cropY, flipMatrix);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (transformedBitmap != null) {
            bitmap = transformedBitmap;
        }

        // TextUtils.isEmpty also covers null, and the short-circuit keeps toLowerCase from running
        // on a null shader.
        if (TextUtils.isEmpty(shader) || "none".equals(shader.toLowerCase())) {
            String path = saveBitmapToFile(outputFilePath, bitmap, GPUImageHandler.FORMAT_JPEG);
            Map<String, String> returnObject = new HashMap<>();
            returnObject.put("path", path);
            returnObject.put("width", String.valueOf(bitmap.getWidth()));
            returnObject.put("height", String.valueOf(bitmap.getHeight()));
            return GsonComponent.getInstance().getGson().toJson(returnObject);
        }

        // GPUImage needs an Android context, taken from the application singleton.
        GPUImage gpuImage = new GPUImage(KuendeApplication.getInstance().getApplicationContext());
        // The vertex shader passes position and texture coordinate through unchanged, so only the
        // supplied fragment shader alters pixels.
        gpuImage.setFilter(new GPUImageFilter("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", shader));
        gpuImage.setImage(bitmap);
        String path = saveBitmapToFile(outputFilePath, gpuImage.getBitmapWithFilterApplied(), GPUImageHandler.FORMAT_JPEG);
        Map<String, String> returnObject = new HashMap<>();
        returnObject.put("path", path);
        // Dimensions come from the cropped or flipped input to the filter, not from the filtered
        // bitmap.
        returnObject.put("width", String.valueOf(bitmap.getWidth()));
        returnObject.put("height", String.valueOf(bitmap.getHeight()));
        return GsonComponent.getInstance().getGson().toJson(returnObject);
    }

}
