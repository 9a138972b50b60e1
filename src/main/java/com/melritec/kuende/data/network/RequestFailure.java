/*
 * Mirrors ResponseObject's fields except the body, so a failed request and an answered one carry
 * the same id, status, duration and both header maps; it is filled only through setters and has no
 * getters of its own.
 */
package com.melritec.kuende.data.network;

import android.util.ArrayMap;

/**
 * What the host gets for a failed request; status 0 when no HTTP answer came.
 */
public class RequestFailure {

    private String requestId;
    private int status;
    private long duration;
    private ArrayMap<String, String> headers;
    private ArrayMap<String, String> requestHeaders;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHeaders(ArrayMap<String, String> headers) {
        this.headers = headers;
    }

    public void setRequestHeaders(ArrayMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
