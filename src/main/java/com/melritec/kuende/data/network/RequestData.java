package com.melritec.kuende.data.network;

import android.util.ArrayMap;

/**
 * A request the host asks for: url, headers, method, its id, a JSON payload and an optional file
 * to upload.
 */
public class RequestData {

    private String url;
    private ArrayMap<String, String> headers = new ArrayMap<>();
    private String httpMethods;
    private String id;
    private String payload;
    private String uploadPath;

    public String getUrl() {
        return url;
    }

    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

    public String getHttpMethods() {
        return httpMethods;
    }

    public String getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }

    public String getUploadPath() {
        return uploadPath;
    }
}
