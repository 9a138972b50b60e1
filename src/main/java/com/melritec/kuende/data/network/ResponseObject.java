/*
 * Holds an answered request's id, HTTP status, duration and the response and request header maps,
 * with the raw body kept beside them; it has RequestFailure's fields plus the body.
 */
package com.melritec.kuende.data.network;

import android.util.ArrayMap;

/**
 * What the host gets for an answered request; the body goes beside it as bytes.
 */
public class ResponseObject {

    private String requestId;
    private int status;
    private long duration;
    private ArrayMap<String, String> headers;
    private ArrayMap<String, String> requestHeaders;
    /**
     * transient keeps the body out of Gson's JSON for this object, so the bytes must be read with
     * getResponse and passed on separately.
     */
    private transient byte[] response;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in this object.
     */
    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayMap<String, String> headers) {
        this.headers = headers;
    }

    public void setRequestHeaders(ArrayMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }
}
