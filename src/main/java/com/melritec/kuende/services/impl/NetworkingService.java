package com.melritec.kuende.services.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melritec.kuende.data.network.RequestData;

/**
 * NetworkingService -- service impl that interacts with the networks.
 */
public class NetworkingService {

    /**
     * Tag.
     */
    public static final String TAG = NetworkingService.class.getSimpleName();

    /**
     * The constant CALLED_REQUEST.
     */
    public static final String CALLED_REQUEST = "CALLED REQUEST";

    /**
     * The constant CALLED_CANCEL_REQUEST.
     */
    public static final String CALLED_CANCEL_REQUEST = "CALLED CANCEL REQUEST";


    /**
     * Call request.
     *
     * @param requestData the request data
     */
    @NonNull
    public static void callRequest(@Nullable RequestData requestData) {

        // Returns at once; the work is done on NetworkServiceImpl's thread pool.
        NetworkServiceImpl.getInstance().fetchDataFromNetwork(requestData);
    }


    /**
     * Cancel a call request cancel request.
     *
     * @param requestId the request id
     */
    @NonNull
    public static void cancelRequest(@Nullable String requestId) {

        NetworkServiceImpl.getInstance().cancelCalls(requestId);

    }


    /**
     * These are declared native and called from the network pool and OkHttp callback threads, not
     * the main thread. Success delivers JSON metadata plus the raw body bytes.
     */
    public native static void gotRequestResponse(String jsonObject, byte[] data);

    public native static void gotRequestProgressCallback(String upload_id, double percent);

    public native static void gotRequestErrorResponse(String errorJsonObject, byte[] data);
}
