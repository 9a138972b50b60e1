package com.melritec.kuende.controllers;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the videos collection; a change reloads the host's album as PhotosObserver does.
 */
public class VideosObserver extends ContentObserver {

    public VideosObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        PhotosObserver.reloadAlbum();
    }
}
