package com.melritec.kuende;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GPUImageHandlerTest {

    /** Edits a 400x300 image; checks the JSON and that a JPEG of that size was written. */
    private static void assertSaved(String shader, String params, int width, int height) throws Exception {
        File out = File.createTempFile("edited", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());

        String json = GPUImageHandler.applyShader(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), shader,
                out.getPath(), params);

        assertEquals(Map.of("path", out.getPath(), "width", "" + width, "height", "" + height),
                new Gson().fromJson(json, Map.class));
        assertEquals((byte) 0xD8, Files.readAllBytes(out.toPath())[1]); // JPEG's FF D8
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    @Test
    public void cropThenSaveWithoutAndWithAShader() throws Exception {
        assertSaved("none", "{\"rectX\":0.25,\"rectY\":0.5,\"rectWidth\":0.5,\"rectHeight\":0.5}", 200, 150);
        assertSaved("varying highp vec2 textureCoordinate; uniform sampler2D inputImageTexture; void main()"
                        + " { gl_FragColor = texture2D(inputImageTexture, textureCoordinate); }",
                "{\"rectX\":0.1,\"rectY\":0.1,\"rectWidth\":0.5,\"rectHeight\":0.2,\"horizontalFlip\":true}", 200, 60);
    }

    @Test
    public void cropRulesForRotationAndBounds() throws Exception {
        // a quarter turn swaps the rect's axes: 0.5 of 400 wide, 0.25 of 300 high
        assertSaved(null, "{\"rectY\":0.25,\"rectWidth\":0.25,\"rectHeight\":0.5,\"postCropRotation\":90}", 200, 75);
        // a rect running past the image keeps the whole image
        assertSaved("NONE", "{\"rectX\":0.75,\"rectWidth\":0.5,\"rectHeight\":1}", 400, 300);
    }
}
