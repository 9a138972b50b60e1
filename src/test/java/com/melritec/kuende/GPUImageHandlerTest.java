package com.melritec.kuende;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPUImageHandlerTest {

    /** Edits a 400x300 image, red on its left half, blue on its right, or that image turned upright. */
    private static Bitmap assertSaved(String shader, String params, int width, int height) throws Exception {
        return assertSaved(false, shader, params, width, height);
    }

    /** Checks the JSON and that a JPEG of that size was written, and gives back what was written. */
    private static Bitmap assertSaved(boolean portrait, String shader, String params, int width, int height) throws Exception {
        File out = File.createTempFile("edited", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap image = Bitmap.createBitmap(portrait ? 300 : 400, portrait ? 400 : 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int x = 0; x < image.getWidth() / 2; x++) for (int y = 0; y < image.getHeight(); y++) image.setPixel(x, y, Color.RED);

        String json = GPUImageHandler.applyShader(image, shader, out.getPath(), params);

        assertEquals(Map.of("path", out.getPath(), "width", "" + width, "height", "" + height),
                new Gson().fromJson(json, Map.class));
        assertEquals((byte) 0xD8, Files.readAllBytes(out.toPath())[1]); // JPEG's FF D8
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
        return BitmapFactory.decodeFile(out.getPath());
    }

    @Test
    public void cropThenSaveWithoutAndWithAShader() throws Exception {
        assertSaved("none", "{\"rectX\":0.25,\"rectY\":0.5,\"rectWidth\":0.5,\"rectHeight\":0.5}", 200, 150);
        Bitmap flipped = assertSaved("varying highp vec2 textureCoordinate; uniform sampler2D inputImageTexture; void main()"
                        + " { gl_FragColor = texture2D(inputImageTexture, textureCoordinate); }",
                "{\"rectX\":0.25,\"rectY\":0.1,\"rectWidth\":0.5,\"rectHeight\":0.2,\"horizontalFlip\":true}", 200, 60);
        // mirrored left to right: the crop's red half is now on the right
        assertTrue(Color.blue(flipped.getPixel(10, 30)) > 200 && Color.red(flipped.getPixel(190, 30)) > 200);
    }

    @Test
    public void cropRulesForRotationAndBounds() throws Exception {
        // a quarter turn swaps the rect's axes: 0.5 of 400 wide, 0.25 of 300 high
        assertSaved(null, "{\"rectY\":0.25,\"rectWidth\":0.25,\"rectHeight\":0.5,\"postCropRotation\":90}", 200, 75);
        // on a portrait image: 0.5 of 300 wide, 0.25 of 400 high
        assertSaved(true, null, "{\"rectY\":0.25,\"rectWidth\":0.25,\"rectHeight\":0.5,\"postCropRotation\":90}", 150, 100);
        // a rect running past the image keeps the whole image
        assertSaved("NONE", "{\"rectX\":0.75,\"rectWidth\":0.5,\"rectHeight\":1}", 400, 300);
    }
}
