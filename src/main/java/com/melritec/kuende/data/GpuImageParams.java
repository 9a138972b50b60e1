package com.melritec.kuende.data;

/**
 * The edit the host made to an image: flips, the rotation applied after the crop, and the crop
 * rect as fractions of the image size.
 */
public class GpuImageParams {

    private boolean horizontalFlip;
    private boolean verticalFlip;
    private int postCropRotation;
    private float rectX;
    private float rectY;
    private float rectWidth;
    private float rectHeight;

    public boolean isHorizontalFlip() {
        return horizontalFlip;
    }

    public boolean isVerticalFlip() {
        return verticalFlip;
    }

    public int getPostCropRotation() {
        return postCropRotation;
    }

    public float getRectX() {
        return rectX;
    }

    public float getRectY() {
        return rectY;
    }

    public float getRectWidth() {
        return rectWidth;
    }

    public float getRectHeight() {
        return rectHeight;
    }
}
