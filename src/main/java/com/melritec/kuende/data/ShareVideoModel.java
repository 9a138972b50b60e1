package com.melritec.kuende.data;

import android.net.Uri;

/**
 * A shared video: its content URI and MIME type, then its local copy, its transcoded file and its
 * server id as the share goes on.
 */
public class ShareVideoModel {
    private transient Uri uri;
    private String mimeType;
    private String localPath;
    private String transcodePath;
    private String serverId;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTranscodePath() {
        return transcodePath;
    }

    public void setTranscodePath(String transcodePath) {
        this.transcodePath = transcodePath;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
