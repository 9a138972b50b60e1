package com.melritec.kuende.data;

import android.net.Uri;

/**
 * A shared image: its content URI, a local file path once written, and the server id once
 * uploaded.
 */
public class ShareImageModel {
    private transient Uri uri;
    private String path;
    private String serverId;
    private int width;
    private int height;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
