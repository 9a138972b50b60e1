/*
 * An IntentService that takes the push payload string stored under the "fcmNotification" extra and
 * passes it, with a cache directory, to native code that builds the notification JSON. It then
 * logs the receipt, sets the launcher badge, and acts on the result: it cancels notifications for
 * a badge update, queues a "received" acknowledgement, or posts a system notification, or both of
 * the last two. All instances share a static, synchronized list of conversation ids and a static
 * handler. The handler's runnable takes one queued id per second and passes it to
 * NotificationServiceImpl. On Android O and later, the constructor creates the notification
 * channel before any notification can be posted.
 */
package com.melritec.kuende.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.melritec.kuende.KuendeApplication;
import com.melritec.kuende.R;
import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.data.sqlite.LoggingDbUtils;
import com.melritec.kuende.services.impl.NotificationServiceImpl;
import com.melritec.kuende.utils.IconUtils;
import com.melritec.kuende.utils.ImageUtils;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FCMService extends IntentService {
    // Loads the 'native-lib' library when this class is initialised.
    static {
        // The static block runs when the class is initialised, so the library is loaded before
        // notificationStringFromJNI can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * The same id is used when the channel is created and when sendNotification attaches
     * notifications to it on O and later.
     */
    public static final String DEFAULT_NOTIFICAITONS_CHANNEL_ID = "default_channel_id";

    /**
     * Turns the forwarded payload into the notification JSON string; onHandleIntent treats null,
     * empty, the text "null", or JSON null as nothing to process.
     */
    public native String notificationStringFromJNI(String fcmString, String cacheDir);

    public static String TAG = "FCMService";

    /**
     * First-in, first-out queue of conversation ids waiting for a received call. It is written by
     * onHandleIntent on the worker thread and by addFailedSendingResponse, and read by
     * delayRunnable.
     */
    private static List<String> receivedConversationList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The no-argument constructor binds this handler to the looper of whichever thread first
     * initialises the class, so delayRunnable runs on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Each run sends a received call for one id and, if it found one, reschedules itself one
     * second later; it stops when it finds the list empty. For example, with three ids queued, the
     * calls go out about one, two and three seconds after the first post, oldest first.
     */
    private static Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {

            if (!receivedConversationList.isEmpty()) {

                String conversationId = receivedConversationList.get(0);
                receivedConversationList.remove(0);

                // Uses the application context because this static runnable has no service
                // instance of its own.
                NotificationServiceImpl.getInstance().sendReceivedForConversationId(conversationId, KuendeApplication.getInstance().getApplicationContext());

                handler.postDelayed(this, 1000);

            }

        }
    };

    /**
     * The no-argument constructor lets the system create the service; IntentService uses
     * "fcm-proxy" as the name of its worker thread.
     */
    public FCMService() {
        super("fcm-proxy");
        initializeNotificationChannel();

    }

    public FCMService(String name) {
        super(name);

        initializeNotificationChannel();
    }

    protected NotificationManager mNotificationManager;

    /**
     * On O and later, creates the default channel only if the manager does not already have one
     * with that id. The channel gets the app name, default importance and the bundled raw sound
     * with notification usage; on earlier versions nothing is created here.
     */
    private void initializeNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = getNotificationManagerService().getNotificationChannel(DEFAULT_NOTIFICAITONS_CHANNEL_ID);

            if (mChannel == null) {

                // Builds an android.resource URI from the package name and the numeric id of the
                // raw sound resource.
                final Uri collectionSound = Uri.parse("android.resource://" + KuendeApplication.getInstance().getPackageName() + File.separator + R.raw.notification_sound);

                AudioAttributes audioA = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                mChannel = new NotificationChannel(DEFAULT_NOTIFICAITONS_CHANNEL_ID, KuendeApplication.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

                mChannel.setSound(collectionSound, audioA);

                getNotificationManagerService().createNotificationChannel(mChannel);
            }

        }
    }

    /**
     * Queues a conversation id again for the delayed received call. Unlike onHandleIntent, it does
     * not check for duplicates. Removing pending callbacks before posting restarts the one-second
     * delay and keeps a single chain of delayRunnable scheduled.
     */
    public static void addFailedSendingResponse(String conversationId) {

        receivedConversationList.add(conversationId);

        handler.removeCallbacks(delayRunnable);
        handler.postDelayed(delayRunnable, 1000);


    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Captured once, so every log entry written for this push carries the same timestamp.
        long currentTime = Calendar.getInstance().getTime().getTime();
        String cacheDir;
        try {
            // The cache directory is the external files directory plus "/Documents". If that
            // directory is null, the NullPointerException causes a return without logging; any
            // other exception is logged as push_parse_error.
            cacheDir = KuendeApplication.getInstance().getExternalFilesDir(null).toString() + "/Documents";
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            LoggingDbUtils.log(KuendeApplication.getInstance(), currentTime, "android_error", "push_parse_error", e.getMessage(), "");
            return;
        }

        JsonParser parser = new JsonParser();
        String notification;

        try {
            // A null intent or missing extras raise a NullPointerException here, which ends
            // processing without a log entry.
            Log.d(TAG, "In the FCM process: " + intent.getExtras().getString("fcmNotification"));
            notification = notificationStringFromJNI(intent.getExtras().getString("fcmNotification"), cacheDir);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            LoggingDbUtils.log(KuendeApplication.getInstance(), currentTime, "android_error", "push_parse_error", e.getMessage(), "");
            return;
        }

        if (notification == null || notification.isEmpty() || notification.equals("null")) {
            Log.d(TAG, "Warning: Synthesised notification is null!");
            return;
        }

        try {
            // The first parse rejects JSON null and malformed output. The second parse, below,
            // requires an object: an array such as "[1]" passes here but then throws at
            // getAsJsonObject and is logged.
            if (parser.parse(notification).isJsonNull()) {
                Log.d(TAG, "Warning: Synthesised notification is null!");
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LoggingDbUtils.log(KuendeApplication.getInstance(), currentTime, "android_error", "push_parse_error", e.getMessage(), "");
            return;
        }

        Log.d(TAG, "Notification received: ");
        Log.d(TAG, notification);

        JsonObject notificationJSON = null;

        try {
            notificationJSON = parser.parse(notification).getAsJsonObject();
        } catch (Throwable e) {
            e.printStackTrace();
            LoggingDbUtils.log(KuendeApplication.getInstance(), currentTime, "android_error", "push_parse_error", e.getMessage(), "");
            return;
        }

        // Only no_show, badge and notification_type are copied into the summary, and only when
        // present; the full notification text is passed as the last log argument.
        JsonObject logData = new JsonObject();
        if (notificationJSON.has("no_show")) {
            logData.add("no_show", notificationJSON.get("no_show"));
        }

        if (notificationJSON.has("badge")) {
            logData.add("badge", notificationJSON.get("badge"));
        }

        if (notificationJSON.has("notification_type")) {
            logData.add("notification_type", notificationJSON.get("notification_type"));
        }

        LoggingDbUtils.log(KuendeApplication.getInstance(), currentTime, "android_push", "push_received", logData.toString(), notification);

        boolean noShow = false;

        // A missing badge means 0, which clears the launcher badge. A non-numeric badge throws, is
        // only printed, and processing continues.
        try {
            int badgeNum = 0;
            if (notificationJSON.has("badge")) {
                badgeNum = notificationJSON.get("badge").getAsInt();
            }
            ShortcutBadger.applyCount(getApplicationContext(), badgeNum);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A badge_update cancels each notification tagged with a listed id under the fixed id
        // -1000 that sendNotification uses. It then returns before send_received or display are
        // considered.
        if (notificationJSON.has("notification_type") && notificationJSON.get("notification_type").getAsString().equals("badge_update")) {
            // Cancel all IDs, and don't display notification as it's not a real notification.
            JsonArray ids = notificationJSON.get("ids").getAsJsonArray();
            for (JsonElement id : ids) {
                String idString = id.getAsString();
                getNotificationManagerService().cancel(idString, -1000);
            }
            return;
        }

        boolean sendReceived = false;

        // Defaults to false, so no acknowledgement is queued unless the payload asks for one.
        if (notificationJSON.has("send_received")) {
            sendReceived = notificationJSON.get("send_received").getAsBoolean();
        }

        if (sendReceived) {
            // Falls back to an empty string when the payload has no "id", so that empty id is
            // queued as it is.
            String conversationId = "";
            if (notificationJSON.has("id")) {
                conversationId = notificationJSON.get("id").getAsString();
            }

            // Cancelling first, adding the id only if it is absent, and posting again means pushes
            // arriving within a second of each other push back the first send. Two pushes for the
            // same conversation in that window produce one received call.
            handler.removeCallbacks(delayRunnable);

            if (!receivedConversationList.contains(conversationId)) {
                receivedConversationList.add(conversationId);
            }

            handler.postDelayed(delayRunnable, 1000);

        }

        // When no_show is true, only display is skipped; the badge, the log entry and any received
        // acknowledgement have already been handled.
        if (notificationJSON.has("no_show")) {
            noShow = notificationJSON.get("no_show").getAsBoolean();
        }

        if (!noShow) {
            sendNotification(notificationJSON);
        }
    }

    /**
     * Reads each optional string field with an empty default and posts one notification under tag
     * = payload id and the fixed id -1000. A later push with the same id replaces the visible
     * notification.
     */
    void sendNotification(JsonObject payloadJSON) {
        String title = "";
        if (payloadJSON.has("title")) {
            title = payloadJSON.get("title").getAsString();
        }

        String body = "";
        if (payloadJSON.has("body")) {
            body = payloadJSON.get("body").getAsString();
        }

        String deeplink = "";
        if (payloadJSON.has("deeplink")) {
            deeplink = payloadJSON.get("deeplink").getAsString();
        }

        String tag = "";
        if (payloadJSON.has("id")) {
            tag = payloadJSON.get("id").getAsString();
        }

        String imageURL = "";
        if (payloadJSON.has("image")) {
            imageURL = payloadJSON.get("image").getAsString();
        }

        String sound = "";
        if (payloadJSON.has("sound")) {
            sound = payloadJSON.get("sound").getAsString();
        }

        String icon = "";
        if (payloadJSON.has("kicon")) {
            icon = payloadJSON.get("kicon").getAsString();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        Intent activityIntent = new Intent(this, KuendeActivity.class);
        activityIntent.putExtra("deeplink", deeplink);
        // The cast binds before the division, so the millisecond time is narrowed to int first and
        // then divided by 1000. This gives a request code that changes over time, so successive
        // one-shot intents with different deeplinks are kept apart.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() / 1000, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        // Any non-empty sound value selects the bundled sound; the value itself is never read. On
        // O and later, the channel's sound applies instead.
        if (sound.length() > 0) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + File.separator + R.raw.notification_sound));
        }

        // The kicon text is HTML-decoded before being drawn as a glyph. Passing null as the
        // secondary image leaves the "image" URL as the only picture source.
        notificationBuilder = addImageToNotificationBuilder(imageURL, null, Html.fromHtml(icon).toString(), notificationBuilder);

        // Grouping by the payload id keeps notifications for one conversation together; the accent
        // colour is fixed.
        notificationBuilder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.icon)
                .setGroup(tag)
                .setAutoCancel(true)
                .setColor(0xFFED4357)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(DEFAULT_NOTIFICAITONS_CHANNEL_ID);
        }

        // Bodies with a line break or longer than 20 characters get the expandable big-text style;
        // shorter single-line bodies show only the content text.
        if (body.contains("\n") || body.length() > 20) {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

            if (body.contains("\n")) {

                String truncatedText = "";

                final String[] split = body.split("\n");

                // The list is prefixed with "..." only when more than six lines exist.
                if (split.length > 6) {
                    truncatedText += "...\n";
                }

                int amountToIndex = 6;

                if (amountToIndex > split.length) {
                    amountToIndex = split.length;
                }

                // At most six lines, in reverse order
                for (int i = 0; i < amountToIndex; i++) {
                    // With eight lines "a" to "h", amountToIndex is 6 and the loop takes split[5]
                    // down to split[0]. The result is "...\nf\ne\nd\nc\nb\na": the first six lines
                    // in reverse, with "g" and "h" dropped. With two lines "x\ny", the result is
                    // "y\nx".
                    truncatedText += split[amountToIndex-i-1] + (i < amountToIndex - 1 ? "\n" : "");
                }

                body = truncatedText;

                // The collapsed view shows only the first line, while the summary counts every
                // line, for example "8 new messages".
                notificationBuilder.setContentText(split[0]);

                bigText.setSummaryText(String.format(Locale.getDefault(), "%d new messages", split.length));

            }

            bigText.bigText(body);

            notificationBuilder = notificationBuilder.setStyle(bigText);

        }

        // The fixed id -1000 must match the cancel call in the badge_update branch, or those
        // cancels would miss these notifications.
        getNotificationManagerService().notify(tag, -1000, notificationBuilder.build());
    }

    /**
     * Measures the text at full size to size the bitmap: width is the text width and height is
     * ascent plus descent, each rounded by adding 0.5. It then draws the text at 70% size, centred
     * horizontally using the smaller width, onto the achievement background scaled to that box.
     * The font comes from the assets file fonts/icomoon.ttf.
     */
    public static Bitmap textAsBitmap(Context context, String text, float textSize, int textColor) {

        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", "icomoon"));

        Paint textPaint = new Paint();
        Paint drawPaint = new Paint();

        drawPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(fontFace);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);

        float baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int)(textPaint.measureText(text) + 0.5f); // round
        int height = (int)(baseline + textPaint.descent() + 0.5f);

        textPaint.setTextSize(textSize * 0.7f);

        // The baseline becomes the average of the reduced ascent and the full-size baseline. If
        // the full baseline were 100 and the reduced ascent 70, the text would sit at 85, lowering
        // the smaller glyph within the box.
        baseline = ((-textPaint.ascent() + baseline) * 0.5f);

        int smallWidth = (int)(textPaint.measureText(text) + 0.5f); // round

        Bitmap bitmap = BitmapFactory.decodeResource(KuendeApplication.getResourcesFromApp(), R.drawable.achievement_bg);

        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);

        Canvas canvas = new Canvas(resized);
        canvas.drawBitmap(resized, 0, 0, drawPaint);
        canvas.drawText(text, (width - smallWidth)*0.5f + 0.5f, baseline, textPaint);

        return resized;
    }

    /**
     * Parses the payload with org.json and maps its kicon value through IconUtils.getIcon. It
     * returns null when the payload is null, has no kicon, or fails to parse.
     */
    private String getIconString(String payloadData) {
        String icon = null;
        if (payloadData != null) {
            try {
                JSONObject json = new JSONObject(payloadData);
                if (json.has("kicon")) {
                    icon = json.getString("kicon");
                    icon = IconUtils.getIcon(icon);
                }
            } catch (Exception e) {
                Log.d(FCMService.TAG, e.getMessage());
            }
        }
        return icon;
    }

    /**
     * A non-empty icon string takes priority: it is rendered at 128 in grey and used as the
     * wearable background and, rounded, as the large icon. Otherwise a non-empty secondary image
     * overrides the image URL. The picture is fetched through Glide at 128 by 128 pixels with a
     * blocking get, which runs here on the IntentService worker thread. With no URL, a null bitmap
     * is passed on, and a failed load leaves the builder without a large icon.
     */
    @NonNull
    private  NotificationCompat.Builder addImageToNotificationBuilder(@Nullable String image, @Nullable String secondaryImage, @Nullable String iconString, @NonNull  NotificationCompat.Builder notificationBuilder) {
        if (iconString != null && iconString.length() > 0) {
            Bitmap iconBitmap = textAsBitmap(this, iconString, 128f, Color.parseColor("#899295"));

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setBackground(iconBitmap);

            notificationBuilder.setLargeIcon(ImageUtils.getRoundedBitmap(iconBitmap));

            notificationBuilder.extend(wearableExtender);
        } else {
            try {
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(secondaryImage)) {
                    image = secondaryImage;
                }
                if (!TextUtils.isEmpty(image)) {
                    bitmap = Glide.with(getApplicationContext())
                            .load(image)
                            .asBitmap()
                            .override(128, 128)
                            .into(128, 128)
                            .get();
                }
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .setBackground(bitmap);

                notificationBuilder.setLargeIcon(ImageUtils.getRoundedBitmap(bitmap));

                notificationBuilder.extend(wearableExtender);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        return notificationBuilder;
    }

    /**
     * Created lazily from the application instance instead of this service. The constructor calls
     * it through initializeNotificationChannel before the service's own context is attached.
     */
    protected NotificationManager getNotificationManagerService() {

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) KuendeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;
    }
}
