package com.melritec.kuende.controllers;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.melritec.kuende.data.MediaIDStore;
import com.melritec.kuende.services.PhotoFetchService;

/**
 * Watches the images collection. A change reloads the album the host is showing from its start,
 * as many items as the host holds and at least as many as its first page asked for, so the host
 * gets the refreshed page through fetchedMediaForAlbum.
 */
public class PhotosObserver extends ContentObserver {

    private static final PhotoFetchService photoFetchService = new PhotoFetchService();

    public PhotosObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        reloadAlbum();
    }

    /**
     * Nothing happens while no album page has been loaded.
     */
    static void reloadAlbum() {
        MediaIDStore store = MediaIDStore.getInstance();
        if (store.getAlbumIdentifier() == null) {
            return;
        }
        int count = (int) Math.max(store.getPictureIds().size() + store.getVideosIds().size(), store.getFirstPageLimit());
        photoFetchService.getMediaForAlbum(String.valueOf(store.getAlbumIdentifier()), 0, count);
    }
}
