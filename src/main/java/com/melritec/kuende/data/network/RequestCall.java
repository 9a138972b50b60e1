package com.melritec.kuende.data.network;

import okhttp3.Call;

/**
 * A live call and when it was created.
 */
public class RequestCall {

    private Call call;
    private long startedAt;

    public RequestCall(Call call) {
        this.call = call;
        this.startedAt = System.currentTimeMillis();
    }

    public Call getCall() {
        return call;
    }

    public long getStartedAt() {
        return startedAt;
    }
}
