package com.melritec.kuende.data;

import android.util.LongSparseArray;

/**
 * What the host holds of the album it shows: the media of the pages loaded so far by id, the
 * album's id, the limit its first page asked for and the oldest timestamp loaded.
 */
public class MediaIDStore {

    private static MediaIDStore instance;

    private final LongSparseArray<Media> pictureIds = new LongSparseArray<>();
    private final LongSparseArray<Media> videosIds = new LongSparseArray<>();
    /**
     * Null until a first page has been loaded.
     */
    private Long albumIdentifier;
    private long firstPageLimit;
    private int oldestTimestamp;

    private MediaIDStore() {
    }

    public static synchronized MediaIDStore getInstance() {
        if (instance == null) {
            instance = new MediaIDStore();
        }
        return instance;
    }

    public LongSparseArray<Media> getPictureIds() {
        return pictureIds;
    }

    public LongSparseArray<Media> getVideosIds() {
        return videosIds;
    }

    public Long getAlbumIdentifier() {
        return albumIdentifier;
    }

    public void setAlbumIdentifier(long albumIdentifier) {
        this.albumIdentifier = albumIdentifier;
    }

    public long getFirstPageLimit() {
        return firstPageLimit;
    }

    public void setFirstPageLimit(long firstPageLimit) {
        this.firstPageLimit = firstPageLimit;
    }

    public void setOldestTimestamp(int oldestTimestamp) {
        this.oldestTimestamp = oldestTimestamp;
    }
}
