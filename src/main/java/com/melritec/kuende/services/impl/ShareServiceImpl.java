/*
 * Talks to the chat backend for the share screen, using one shared instance. Each request method
 * reads the stored server root and JSON-encoded headers, builds an OkHttp request from one of the
 * URL templates below and enqueues it, so results arrive later on an OkHttp worker thread.
 * History, user and search results are posted to the shared event bus, while message sends,
 * uploads and link lookups report through the caller's callback interface. Failures go to three
 * handlers that post to the main looper, show a toast or dialog and finish the calling Activity,
 * with ShareActivity.errorShown shared between them. Image uploads first decode, rotate, shrink
 * and JPEG-encode the picture inside an AsyncTask before the request is built.
 */
package com.melritec.kuende.services.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.melritec.kuende.R;
import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.activities.ShareActivity;
import com.melritec.kuende.components.BusComponent;
import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.components.OkHttpComponent;
import com.melritec.kuende.data.AccountModel;
import com.melritec.kuende.data.ConversationModel;
import com.melritec.kuende.data.EmbedModel;
import com.melritec.kuende.data.MessageModel;
import com.melritec.kuende.data.SearchChatModel;
import com.melritec.kuende.data.ShareImageModel;
import com.melritec.kuende.data.UserModel;
import com.melritec.kuende.messages.success.FetchHistoryMessageSuccess;
import com.melritec.kuende.messages.success.FetchUserMessageSuccess;
import com.melritec.kuende.messages.success.SearchChatMessageSuccess;
import com.melritec.kuende.services.ShareService;
import com.melritec.kuende.utils.ImageUtils;
import com.melritec.kuende.utils.SessionUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implementation of Share Service
 */
public class ShareServiceImpl implements ShareService {
    /**
     * Page size shared by the history URL, where it is joined into the template when the class
     * loads, and by searchChat, where it is both the per_page value and the step between offsets.
     */
    public static final int PER_PAGE = 20;

    public static final String TAG = "ShareServiceImpl";

    /**
     * Built eagerly; together with the private constructor, getmInstance is the only way to reach
     * the service.
     */
    private static final ShareServiceImpl mInstance = new ShareServiceImpl();

    /**
     * Every template starts with %s for the root read from the session under "absolute_url", and
     * the path is appended directly, so a root ending in a slash would give a double slash in the
     * request path.
     */
    public static final String REQUEST_USER_URL = "%s/v1/user";
    /**
     * PER_PAGE is joined at compile time, so root R yields
     * R/v1/chat/history?active_only=true&per_page=20 and the history call always asks for at most
     * 20 active conversations.
     */
    public static final String REQUEST_CHAT_HISTORY_URL = "%s/v1/chat/history?active_only=true&per_page="
            + PER_PAGE;
    /**
     * Filled by searchChat with the root, the URL-encoded query, PER_PAGE and an offset of page
     * times PER_PAGE.
     */
    public static final String REQUEST_SEARCH_CHAT =
            "%s/v1/chat/search?query=%s&per_page=%d&offset=%d";
    /**
     * The second %s is the conversation's ref id, used when the target is a ConversationModel.
     */
    public static final String REQUEST_POST_MESSAGE = "%s/v1/chat/conversations/%s/messages";
    /**
     * Used for an AccountModel target, where the account id travels in the JSON body instead of
     * the path.
     */
    public static final String REQUEST_POST_MESSAGE_TO_ACCOUNT = "%s/v1/chat/messages";
    /**
     * Receives uploadImage's re-encoded JPEG as multipart form data.
     */
    public static final String REQUEST_UPLOAD_MEDIA = "%s/v1/media/upload";
    /**
     * embedLookup posts a JSON object with a single url field here.
     */
    public static final String REQUEST_MEDIA_LOOKUP = "%s/v1/media/lookup";
    /**
     * uploadVideo sends the file itself here as multipart form data.
     */
    public static final String REQUEST_UPLOAD_MEDIA_VIDEO = "%s/v1/media/video-upload";

    public static ShareServiceImpl getmInstance() {
        return mInstance;
    }

    private ShareServiceImpl() {

    }

    /**
     * Shows the no-internet toast and closes the screen only while ShareActivity.errorShown is
     * false; the flag is set before posting, so a second failing callback arriving before the
     * Runnable runs is still suppressed. The work is posted to the main looper because callers run
     * on OkHttp or AsyncTask threads, which cannot show a toast. The context must be an Activity,
     * since the Runnable casts it in order to finish it.
     */
    private void handleNoInternet(final Context context) {
        if (!ShareActivity.errorShown) {
            ShareActivity.errorShown = true;

            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(
                            context,
                            context.getString(R.string.no_internet_toast_text),
                            Toast.LENGTH_SHORT
                    );
                    // Extract the TextView
                    TextView textView = toast.getView()
                            .findViewById(android.R.id.message);
                    // The message view is looked up by the platform id; when it is not found the
                    // toast is simply shown with its default alignment.
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                    // The toast is queued before the Activity is finished, so the message is still
                    // displayed after the share screen closes.
                    toast.show();

                    ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Unlike the other two handlers, this one never checks ShareActivity.errorShown: it always
     * sets the flag, which silences later no-internet and unexpected-error reports, and always
     * posts the dialog. The positive button opens KuendeActivity and the negative one only closes;
     * both finish the calling Activity, so context must be an Activity.
     */
    private void handleNotLoggedIn(final Context context) {
        ShareActivity.errorShown = true;

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.not_logged_in_text))
                        .setPositiveButton(
                                context.getString(R.string.not_logged_in_answer_positive),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The new Activity is started before this one finishes, so
                                        // the intent is launched from a still-live context.
                                        Intent intent = new Intent(context, KuendeActivity.class);
                                        context.startActivity(intent);

                                        ((Activity) context).finish();
                                    }
                                }
                        )
                        .setNegativeButton(
                                context.getString(R.string.not_logged_in_answer_negative),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Activity) context).finish();
                                    }
                                }
                        )
                        .show();
            }
        });
    }

    /**
     * Same flow and once-only guard as handleNoInternet but with the generic error text; it is the
     * fallback for every failure that is neither a missing login nor an unknown host, including
     * non-2xx replies and exceptions while building requests.
     */
    public void handleUnexpectedError(final Context context) {
        if (!ShareActivity.errorShown) {
            ShareActivity.errorShown = true;

            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(
                            context,
                            context.getString(R.string.unexpected_error_toast_text),
                            Toast.LENGTH_SHORT
                    );
                    // Extract the TextView
                    TextView textView = toast.getView()
                            .findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                    toast.show();

                    ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Requests the first page of active conversations and posts the decoded list to the bus as a
     * FetchHistoryMessageSuccess; nothing is returned, and the post happens on the OkHttp callback
     * thread.
     */
    @Override
    public void getHistory(@NonNull final Context context) {
        try {
            // Both values come from the stored session: "absolute_url" is the server root and
            // "request_headers" a JSON object mapping header names to values.
            String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            // An absent or empty header string counts as logged out; a non-empty but malformed
            // string is not caught here and instead fails in the parsing below, ending in the
            // catch block as an unexpected error.
            if (headersString == null || headersString.isEmpty()) {
                handleNotLoggedIn(context);
                return;
            }

            // The anonymous TypeToken subclass keeps the Map<String, String> type at runtime so
            // Gson builds a typed map; Headers.of then turns each entry into one header, e.g.
            // {"Accept":"text/plain"} becomes a single Accept header.
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            Request request = new Request.Builder()
                    .url(String.format(
                            REQUEST_CHAT_HISTORY_URL,
                            rootUrl
                    ))
                    .get()
                    .headers(headers)
                    .build();

            // enqueue returns at once; the callbacks below run later on an OkHttp dispatcher
            // thread, which is why every UI reaction goes through the handlers' main-looper
            // Handler.
            OkHttpComponent.getInstance().getOkHttpClient()
                    .newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();

                            // An UnknownHostException, which is what a failed lookup of the server
                            // name raises when there is no network, gets the no-internet toast;
                            // every other I/O failure is sent to Crashlytics and shown as an
                            // unexpected error.
                            if (e instanceof UnknownHostException) {
                                handleNoInternet(context);
                            } else {
                                // Handle unexpected exception
                                Crashlytics.logException(e);

                                handleUnexpectedError(context);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                Type dataType
                                        = new TypeToken<Collection<ConversationModel>>() {
                                }.getType();

                                // string() reads the whole body into memory and closes it, so only
                                // the error branch needs an explicit close.
                                String responseStr = response.body().string();
                                Log.d(TAG, responseStr);

                                // The body must be a JSON array of conversations; a literal JSON
                                // null decodes to a null list, which is still posted as the
                                // payload.
                                List<ConversationModel> data
                                        = GsonComponent.getInstance().getGson()
                                        .fromJson(responseStr,
                                                dataType
                                        );

                                FetchHistoryMessageSuccess successMessage
                                        = new FetchHistoryMessageSuccess();
                                successMessage.setPayload(data);

                                BusComponent.INSTANCE.getBus()
                                        .post(successMessage);
                            } else {
                                // The body of a failed reply is never read, so the response is
                                // closed here to release its connection.
                                response.close();
                                handleUnexpectedError(context);
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches anything thrown while reading the session, parsing headers or building the
            // request, such as an invalid URL from a bad stored root; exceptions inside the
            // callbacks occur on another thread and never reach this block.
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }

    /**
     * Same request flow as getHistory against the user endpoint; the single UserModel decoded from
     * the body is posted as a FetchUserMessageSuccess.
     */
    @Override
    public void getCurrentUser(@NonNull final Context context) {
        try {
            String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            if (headersString == null || headersString.isEmpty()) {
                handleNotLoggedIn(context);
                return;
            }

            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            Request request = new Request.Builder()
                    .url(String.format(
                            REQUEST_USER_URL,
                            rootUrl
                    ))
                    .get()
                    .headers(headers)
                    .build();

            OkHttpComponent.getInstance().getOkHttpClient()
                    .newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();

                            if (e instanceof UnknownHostException) {
                                handleNoInternet(context);
                            } else {
                                // Handle unexpected exception
                                Crashlytics.logException(e);

                                handleUnexpectedError(context);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                Type dataType
                                        = new TypeToken<UserModel>() {
                                }.getType();

                                String responseStr = response.body().string();
                                Log.d(TAG, responseStr);

                                UserModel data
                                        = GsonComponent.getInstance().getGson()
                                        .fromJson(responseStr,
                                                dataType
                                        );

                                FetchUserMessageSuccess successMessage= new FetchUserMessageSuccess();
                                successMessage.setPayload(data);

                                BusComponent.INSTANCE.getBus()
                                        .post(successMessage);
                            } else {
                                // As in getHistory, the unread body of a failed reply is closed
                                // before the error is shown.
                                response.close();
                                handleUnexpectedError(context);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }

    /**
     * Sends one message, picking the endpoint from the runtime type of postTo: a ConversationModel
     * posts into that conversation by ref id, an AccountModel posts to the generic endpoint after
     * writing the account id into the caller's MessageModel. Any other postTo, including null,
     * returns silently with no callback and no error message. On a 2xx reply the callback receives
     * the same postTo object, so the caller can tell which target finished.
     */
    @Override
    public void postMessage(
            @NonNull final Context context,
            final MessageModel message,
            final Object postTo,
            final MessageSentInterface callback
    ) {
        try {
            String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            // These headers are used without the empty check of getHistory, so a logged-out user
            // never sees the login dialog from this method.
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            String url;
            if (postTo instanceof ConversationModel) {
                url = String.format(
                        REQUEST_POST_MESSAGE,
                        rootUrl,
                        ((ConversationModel)postTo).getRefId()
                );
            } else if (postTo instanceof AccountModel) {
                url = String.format(
                        REQUEST_POST_MESSAGE_TO_ACCOUNT,
                        rootUrl
                );
                // setAccountId changes the passed-in message before it is serialized, so the id
                // becomes part of the JSON body built below.
                message.setAccountId(((AccountModel) postTo).getId());
            } else {
                return;
            }

            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            // The whole MessageModel is serialized with the shared Gson, so its serialized field
            // names define the request JSON.
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    GsonComponent.getInstance().getGson().toJson(message)
            );

            Log.d(TAG, GsonComponent.getInstance().getGson().toJson(message));

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .headers(headers)
                    .build();

            OkHttpComponent.getInstance().getOkHttpClient()
                    .newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Send failures are only printed and routed to the error handlers;
                            // unlike the other requests, no Crashlytics report is made here.
                            Log.d(TAG, "message send failed");

                            e.printStackTrace();

                            if (e instanceof UnknownHostException) {
                                handleNoInternet(context);
                            } else {
                                handleUnexpectedError(context);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                Log.d(TAG, "message sent");
                                // onMessageSent is invoked on the OkHttp callback thread, not on
                                // the main thread.
                                callback.onMessageSent(postTo);
                            } else {
                                handleUnexpectedError(context);
                            }
                            // Neither branch reads the body, so the response is closed after both
                            // of them.
                            response.close();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }

    /**
     * Fetches one page of search results with pages counted from zero: offset = page * PER_PAGE,
     * so page 0 asks for items from offset 0 and page 2 starts at offset 40. The decoded
     * SearchChatModel is tagged with the raw query and posted as a SearchChatMessageSuccess; here
     * too there is no empty-header check.
     */
    @Override
    public void searchChat(@NonNull final Context context, final String query, final int page) {
        try {
            String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            Log.d(TAG, "Search query: "+query+", page: " + String.valueOf(page));

            // Encode the query so characters like '&' or '#' stay part of it
            String encodedQuery = query == null ? null : URLEncoder.encode(query, "UTF-8");

            // URLEncoder turns spaces into '+' and escapes reserved characters, e.g. "a b&c"
            // becomes a+b%26c; a null query stays null, which String.format writes as the text
            // "null".
            Request request = new Request.Builder()
                    .url(String.format(
                            REQUEST_SEARCH_CHAT,
                            rootUrl,
                            encodedQuery,
                            PER_PAGE,
                            page * PER_PAGE
                    ))
                    .get()
                    .headers(headers)
                    .build();

            OkHttpComponent.getInstance().getOkHttpClient()
                    .newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    if (e instanceof UnknownHostException) {
                        handleNoInternet(context);
                    } else {
                        // Handle unexpected exception
                        Crashlytics.logException(e);

                        handleUnexpectedError(context);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Type dataType
                                = new TypeToken<SearchChatModel>() {
                        }.getType();

                        String responseStr = response.body().string();
                        Log.d(TAG, responseStr);

                        SearchChatModel data
                                = GsonComponent.getInstance().getGson()
                                .fromJson(responseStr,
                                        dataType
                                );
                        // The unencoded query is stored on the result because replies to
                        // overlapping searches can arrive in any order, and subscribers can
                        // compare it with the search they issued.
                        data.setQuery(query);

                        SearchChatMessageSuccess successMessage
                                = new SearchChatMessageSuccess();
                        successMessage.setPayload(data);

                        BusComponent.INSTANCE.getBus()
                                .post(successMessage);
                    } else {
                        response.close();
                        handleUnexpectedError(context);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }

    /**
     * Uploads a video from a filesystem path as a single "file" form part and hands the
     * server-assigned id from the JSON reply to callback.onUploadFinished; unlike uploadImage
     * there is no decoding, resizing or background task.
     */
    @Override
    public void uploadVideo(
            @NonNull final Context context,
            final String path,
            final UploadFinishedInterface callback
    ) {
        try {
            String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            // Creating the File does not touch the disk; a file that cannot be read is only
            // noticed when OkHttp writes the body, and then surfaces through onFailure.
            File file = new File(path);
            // The MIME type is guessed only from the extension in the path, else it is
            // application/octet-stream, and the part name is the file's own name. The file is
            // streamed from disk rather than loaded into memory.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
            // For a path ending in clip.mp4 the extension is mp4, which the platform's MIME map
            // resolves to video/mp4.
            String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension
            );

            Log.d(TAG, "Trying to upload file with name: " + file.getName());

            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            builder.addFormDataPart(
                    "file",
                    file.getName(),
                    RequestBody.create(
                            MediaType.parse(fileMimeType != null ? fileMimeType : "application/octet-stream"),
                            file
                    )
            );

            RequestBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(String.format(
                            REQUEST_UPLOAD_MEDIA_VIDEO,
                            rootUrl
                    ))
                    .post(requestBody)
                    .headers(headers)
                    .build();

            OkHttpComponent.getInstance().getOkHttpClient()
                    .newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    if (e instanceof UnknownHostException) {
                        handleNoInternet(context);
                    } else {
                        // Handle unexpected exception
                        Crashlytics.logException(e);

                        handleUnexpectedError(context);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The reply is read as a flat string map and only its "id" entry is passed
                        // on; a reply without that key hands null to the callback.
                        String responseStr = response.body().string();

                        Type dataType =
                                new TypeToken<Map<String, String>>() {
                                }.getType();
                        Map<String, String> data
                                = GsonComponent.getInstance().getGson()
                                .fromJson(responseStr, dataType);

                        callback.onUploadFinished(data.get("id"));
                    } else {
                        response.close();
                        handleUnexpectedError(context);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }

    /**
     * Prepares and uploads an image inside an AsyncTask: it decodes the picture from the model's
     * path, or else from its content Uri, with a sample size ImageUtils computes for a 1920 limit,
     * then rotates it by the EXIF orientation, scales it when the model's size exceeds 1920,
     * re-encodes it as JPEG and posts it as multipart form data. The server's id reaches
     * callback.onUploadFinished on the OkHttp thread.
     */
    @Override
    public void uploadImage(
            @NonNull final Context context,
            final ShareImageModel image,
            final UploadFinishedInterface callback
    ) {
        try {
            // rootUrl and headers are final because the anonymous AsyncTask reads them later on
            // its worker thread.
            final String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            Type type = new TypeToken<Map<String, String>>(){}.getType();
            final Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            // Decoding and compression run in doInBackground, off the calling thread; only header
            // parsing and starting the task are covered by this method's catch.
            @SuppressWarnings("RedundantCast")
            AsyncTask<Void, Void, Void> asyncTask =
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void ... voids) {
                            Log.d(TAG, "Trying to upload image: " + image.getPath());

                            // Get the raw image file, qualify it and resize it
                            Bitmap bitmap = null;
                            ExifInterface exif = null;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // ARGB_8888 asks for four bytes per pixel, the full-quality bitmap
                            // config.
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                            // With inJustDecodeBounds set, the first decode only fills outWidth
                            // and outHeight and returns no bitmap, so the sample size is chosen
                            // before any pixel memory is allocated.
                            options.inJustDecodeBounds = true;
                            // A file path takes priority and the Uri is used only when the path is
                            // null; with neither set nothing is decoded and the null-bitmap check
                            // below ends the task.
                            if (image.getPath() != null) {
                                BitmapFactory.decodeFile(
                                        image.getPath(),
                                        options
                                );

                                // BitmapFactory treats the computed sample size as a power of two,
                                // rounding other values down, and shrinks each side by that factor
                                // in the real decode.
                                options.inSampleSize = ImageUtils.calculateInSampleSize(
                                        options,
                                        1920
                                );
                            } else if (image.getUri() != null){
                                InputStream ins = null;
                                try {
                                    // A content stream is read forward once, so the Uri is opened
                                    // three times: for the bounds, for EXIF and for the real
                                    // decode.
                                    ins = context.getContentResolver().openInputStream(
                                            image.getUri()
                                    );
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();

                                    // Handle unexpected exception
                                    Crashlytics.logException(e);

                                    // Returning null ends the background task; the error handler
                                    // has already posted its toast to the main looper.
                                    handleUnexpectedError(context);

                                    return null;
                                }
                                BitmapFactory.decodeStream(
                                        ins,
                                        null,
                                        options
                                );
                                try {
                                    // The bounds stream is closed and EXIF is read from its own
                                    // fresh stream, so that read does not move the position of the
                                    // stream used for the final decode.
                                    ins.close();

                                    InputStream ins2 = context.getContentResolver().openInputStream(
                                            image.getUri()
                                    );

                                    exif = new ExifInterface(ins2);

                                    ins2.close();

                                    // This third stream is the one decoded into pixels below and
                                    // is closed right after that decode.
                                    ins = context.getContentResolver().openInputStream(
                                            image.getUri()
                                    );

                                } catch (Throwable e) {
                                    // Throwable is caught here, so even errors raised while
                                    // reopening the Uri or parsing its EXIF end as an
                                    // unexpected-error message instead of escaping the task.
                                    e.printStackTrace();

                                    // Handle unexpected exception
                                    Crashlytics.logException(e);

                                    handleUnexpectedError(context);

                                    return null;
                                }

                                options.inSampleSize = ImageUtils.calculateInSampleSize(
                                        options,
                                        1920
                                );

                                // Bounds mode is switched off so the same options, now carrying
                                // inSampleSize, make decodeStream return a downsampled bitmap.
                                options.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeStream(
                                        ins,
                                        null,
                                        options
                                );
                                try {
                                    ins.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // For the Uri branch this only repeats the step above; for the path
                            // branch it is what turns the second decodeFile into a real decode.
                            options.inJustDecodeBounds = false;
                            if (image.getPath() != null) {
                                // The path is decoded first and EXIF read second, the reverse of
                                // the Uri branch, but in both branches exif is set whenever bitmap
                                // can be non-null, which the orientation lookup below relies on.
                                bitmap = BitmapFactory.decodeFile(image.getPath(), options);
                                try {
                                    exif = new ExifInterface(image.getPath());
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    // Handle unexpected exception
                                    Crashlytics.logException(e);

                                    handleUnexpectedError(context);

                                    return null;
                                }
                            }

                            // A null bitmap means no source was given or the data could not be
                            // decoded as an image; the task ends after the error message.
                            if (bitmap == null) {
                                Log.d(TAG, "Bitmap is null!!!!!!!!");
                                handleUnexpectedError(context);
                                return null;
                            }

                            // An image without an orientation tag falls back to
                            // ORIENTATION_NORMAL; ImageUtils turns the tag into degrees and
                            // rotateImage returns the bitmap that replaces the decoded one.
                            bitmap = ImageUtils.rotateImage(
                                    bitmap,
                                    ImageUtils.exifToDegrees(exif.getAttributeInt(
                                            ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL
                                    ))
                            );

                            MultipartBody.Builder builder = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM);

                            // The size test uses the width and height stored in the
                            // ShareImageModel, not the decoded bitmap's, so a 4000x3000 model is
                            // scaled to the size ImageUtils computes for a 1920 limit while a
                            // 1920x1080 model keeps the bitmap as decoded and rotated.
                            if (Math.max(image.getWidth(), image.getHeight()) > 1920) {
                                bitmap = Bitmap.createScaledBitmap(
                                        bitmap,
                                        ImageUtils.calculateWidth(
                                                image.getWidth(),
                                                image.getHeight(),
                                                1920
                                        ),
                                        ImageUtils.calculateHeight(
                                                image.getWidth(),
                                                image.getHeight(),
                                                1920
                                        ),
                                        true
                                );
                            }

                            // Quality 100 keeps the most detail JPEG allows; the whole encoded
                            // image is held in memory as a byte array before upload.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            // The part always carries the name image.jpeg and type image/jpeg,
                            // whatever the source format was, because the bitmap has just been
                            // re-encoded as JPEG.
                            builder.addFormDataPart(
                                    "file",
                                    "image.jpeg",
                                    RequestBody.create(
                                            MediaType.parse("image/jpeg"),
                                            byteArray
                                    )
                            );

                            RequestBody requestBody = builder.build();

                            Request request = new Request.Builder()
                                    .url(String.format(
                                            REQUEST_UPLOAD_MEDIA,
                                            rootUrl
                                    ))
                                    .post(requestBody)
                                    .headers(headers)
                                    .build();

                            // The request is enqueued from the AsyncTask thread, so doInBackground
                            // returns right away and the upload completes later on an OkHttp
                            // thread.
                            OkHttpComponent.getInstance().getOkHttpClient()
                                    .newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();

                                    if (e instanceof UnknownHostException) {
                                        handleNoInternet(context);
                                    } else {
                                        // Handle unexpected exception
                                        Crashlytics.logException(e);

                                        handleUnexpectedError(context);
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        String responseStr = response.body().string();

                                        Type dataType =
                                                new TypeToken<Map<String, String>>() {
                                                }.getType();
                                        Map<String, String> data
                                                = GsonComponent.getInstance().getGson()
                                                .fromJson(responseStr, dataType);

                                        // Only the reply's "id" reaches the caller, null when the
                                        // key is absent.
                                        callback.onUploadFinished(data.get("id"));
                                    } else {
                                        response.close();
                                        handleUnexpectedError(context);
                                    }
                                }
                            });

                            return null;
                        }
                    };
            // execute() uses the platform's default serial executor, so a second image upload
            // waits until this task's decoding and enqueueing are done.
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }

    /**
     * Asks the server to resolve a link: posts a JSON object with the url to the media lookup
     * endpoint and hands the decoded EmbedModel to callback.onLookupDone on the OkHttp thread.
     */
    @Override
    public void embedLookup(
            @NonNull final Context context,
            final String url,
            final EmbedLookupInterface callback
    ) {
        try {
            String rootUrl = SessionUtils.getRequestHeader(
                    context,
                    "absolute_url"
            );
            String headersString = SessionUtils.getRequestHeader(
                    context,
                    "request_headers"
            );

            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Headers headers = Headers.of(GsonComponent.getInstance().getGson()
                    .<Map<String, String>>fromJson(headersString, type));

            // Building a JsonObject lets Gson handle quoting and escaping, so a URL containing
            // quotes or backslashes still produces valid JSON.
            JsonObject urlObject = new JsonObject();
            urlObject.addProperty("url", url);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    GsonComponent.getInstance().getGson().toJson(urlObject)
            );

            Request request = new Request.Builder()
                    .url(String.format(
                            REQUEST_MEDIA_LOOKUP,
                            rootUrl
                    ))
                    .post(body)
                    .headers(headers)
                    .build();

            OkHttpComponent.getInstance().getOkHttpClient()
                    .newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    if (e instanceof UnknownHostException) {
                        handleNoInternet(context);
                    } else {
                        // Handle unexpected exception
                        Crashlytics.logException(e);

                        handleUnexpectedError(context);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String responseStr = response.body().string();

                        Type dataType =
                                new TypeToken<EmbedModel>() {
                                }.getType();
                        EmbedModel data
                                = GsonComponent.getInstance().getGson()
                                .fromJson(responseStr, dataType);

                        // A literal JSON null reply decodes to null, which is passed to
                        // onLookupDone unchanged.
                        callback.onLookupDone(data);
                    } else {
                        response.close();
                        handleUnexpectedError(context);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // Handle unexpected exception
            Crashlytics.logException(e);

            handleUnexpectedError(context);
        }
    }
}
