package com.melritec.kuende.services;

import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.melritec.kuende.exceptions.CrashlyticsErrorException;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Converts each FCM data message into one JSON object and hands it to FCMService as the string
 * extra "fcmNotification".
 */
public class FCMProxyService extends FirebaseMessagingService {

    public static final String TAG = "FCMProxyService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null) {
            return;
        }

        if (remoteMessage.getData() == null) {
            return;
        }

        Log.d(TAG, "Got FCM notification: " + remoteMessage.getData().toString());

        JsonObject data = new JsonObject();



        JsonParser parser=new JsonParser();

        // Values that parse as JSON are kept as JSON, the rest as plain strings
        for (String key : remoteMessage.getData().keySet()) {
            String value = remoteMessage.getData().get(key);

            try {
                // A value like "5" is added as a number and "{\"a\":1}" as an object. A value the
                // parser rejects, or a blank one that it reads as JSON null, is added as its raw
                // string.
                JsonElement parsed=value.trim().isEmpty() ? new JsonPrimitive(value) : parser.parse(value);

                data.add(key, parsed);
            } catch (Exception e){
                data.addProperty(key, value);
            }
        }

        Intent fcmIntent = new Intent(this, FCMService.class);

        fcmIntent.putExtra("fcmNotification", data.toString());

        // If startService throws, the push is not processed. The error goes to Crashlytics
        // together with whether notifications are enabled.
        try {
            startService(fcmIntent);
        } catch (Throwable e) {
            JsonObject errorDetails = new JsonObject();
            errorDetails.addProperty("actualException", e.getMessage());
            errorDetails.addProperty("areNotificationsEnabled", NotificationManagerCompat.from(this).areNotificationsEnabled());

            Crashlytics.logException(new CrashlyticsErrorException(errorDetails.toString()));
            e.printStackTrace();
        }
    }


}
