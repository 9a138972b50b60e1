/*
 * Sends a conversation "received" acknowledgement as an empty-form POST through the shared OkHttp
 * client, using a base URL and a JSON map of request headers read from SessionUtils. The call is
 * asynchronous. A non-2xx reply is logged and the conversation id is passed to
 * FCMService.addFailedSendingResponse, while a transport failure is only logged.
 */
package com.melritec.kuende.services.impl;

import android.content.Context;
import android.util.Log;

import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.components.OkHttpComponent;
import com.melritec.kuende.services.FCMService;
import com.melritec.kuende.services.NotificationService;
import com.melritec.kuende.utils.SessionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * NotificationService -- service util that interacts with Notifications.
 */
public class NotificationServiceImpl implements NotificationService {

    /**
     * Tag.
     */
    private static final String TAG = NotificationServiceImpl.class.getSimpleName();

    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to get
     * one.
     */
    private static NotificationServiceImpl instance = null;

    private static final String DEVICE_TYPE = "android";

    /**
     * Filled with the base URL, then the conversation id; base B and id 42 give
     * B/v1/chat/conversations/42/received.
     */
    private static final String REQUEST_CONVERSATION_RECEIVED = "%s/v1/chat/conversations/%s/received";

    private static final int MY_TIMEOUT_MS = 60000;


    /**
     * Instantiates a new Notification service impl.
     */
    private NotificationServiceImpl() {
    }

    /**
     * Get instance notification service.
     *
     * @return the notification service
     */
    public static NotificationServiceImpl getInstance() {
        if (instance == null) {
            instance = new NotificationServiceImpl();
        }

        return instance;
    }


    /**
     * Returns without sending for a null or empty id. Any exception while reading session values,
     * parsing the headers JSON or building the request is caught and printed, so the caller never
     * sees it and addFailedSendingResponse is not called.
     */
    @Override
    public void sendReceivedForConversationId(final String conversationId, Context context) {

        if(conversationId == null || conversationId.isEmpty()) {
            return;
        }

        try {
            String absoluteUrl = SessionUtils.getRequestHeader("absolute_url");

            String requestHeaders = SessionUtils.getRequestHeader("request_headers");
            Type typeMap = new TypeToken<Map<String, String>>() {
            }.getType();
            // request_headers must hold a JSON object of string values; Gson turns it into the map
            // from which the OkHttp Headers are built.
            Headers mHeaders = Headers.of((Map<String, String>) GsonComponent.getInstance().getGson().fromJson(requestHeaders, typeMap));

            Request.Builder sendReceiveRq = new Request.Builder();
            sendReceiveRq.url(String.format(REQUEST_CONVERSATION_RECEIVED,
                    absoluteUrl, conversationId));
            sendReceiveRq.post(new FormBody.Builder().build());
            // headers() replaces any header set earlier on the builder with the session headers.
            sendReceiveRq.headers(mHeaders);

            Request request = sendReceiveRq.build();
            // Only header names are logged; values may carry session credentials
            Log.d(TAG, mHeaders.names().toString());
            Log.d(TAG, String.format(REQUEST_CONVERSATION_RECEIVED,
                    absoluteUrl, conversationId));
            OkHttpComponent.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Send failure! " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only a non-2xx status records the conversation through FCMService; the
                    // onFailure path above does not.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Send received error ! " +
                                response.code() + " - " + response.body().string() + " " +
                                response.headers().toString());
                        FCMService.addFailedSendingResponse(conversationId);
                    } else {
                        Log.d(TAG, "Send received success with response: " + response.body().string());
                    }
                    response.close();

                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }




}
