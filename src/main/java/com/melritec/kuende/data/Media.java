/*
 * Plain data holder for one album item, filled field by field through setters; MediaIDStore keeps
 * these in its picture and video arrays, whose combined size PhotosObserver uses to choose how
 * many items to reload.
 */
package com.melritec.kuende.data;

/**
 * One image or video of an album page; a video has a videoPath and a duration, an image an
 * imagePath.
 */
public class Media {

    private long mediaId;
    private String imagePath;
    private String videoPath;
    private long bucketId;
    private int dateCreated;
    private int width;
    private int height;
    private int albumIndex;
    private String mimeType;
    private int duration;

    /**
     * Only the id, the video path and the creation time have getters; every other field is set
     * here and read back only through the fields themselves.
     */
    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    /**
     * Seconds since the epoch.
     */
    public int getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(int dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAlbumIndex(int albumIndex) {
        this.albumIndex = albumIndex;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
