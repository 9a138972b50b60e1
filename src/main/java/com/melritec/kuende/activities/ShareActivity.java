/*
 * Takes content shared from other apps (text, one image, one video, or several media items),
 * checks it, and lets the user either send it as chat messages or hand it to a new post in
 * KuendeActivity through a deep link. Chat sending is a chain of callbacks. Taps queue recipients
 * in sendTo. continueSending takes the head of the queue, and attemptSendMessage starts one
 * pending step (transcode, upload, embed lookup or post) and returns. Each step's callback calls
 * continueSending again until doneSendMessage removes the recipient. History and search results
 * arrive through Otto subscribers that fill the adapter on the main thread. Social sharing copies
 * media into an app cache folder in background tasks, adds the paths as query parameters, then
 * starts KuendeActivity.
 */
package com.melritec.kuende.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melritec.kuende.R;
import com.melritec.kuende.adapters.ShareActivityAdapter;
import com.melritec.kuende.components.BusComponent;
import com.melritec.kuende.components.OkHttpComponent;
import com.melritec.kuende.controllers.NativeController;
import com.melritec.kuende.controllers.NativeController.NativePermissionResponses;
import com.melritec.kuende.data.AccountModel;
import com.melritec.kuende.data.ConversationModel;
import com.melritec.kuende.data.EmbedModel;
import com.melritec.kuende.data.MediaModel;
import com.melritec.kuende.data.MessageModel;
import com.melritec.kuende.data.SearchChatModel;
import com.melritec.kuende.data.ShareImageModel;
import com.melritec.kuende.data.ShareVideoModel;
import com.melritec.kuende.data.UserModel;
import com.melritec.kuende.messages.success.FetchHistoryMessageSuccess;
import com.melritec.kuende.messages.success.FetchUserMessageSuccess;
import com.melritec.kuende.messages.success.SearchChatMessageSuccess;
import com.melritec.kuende.services.ProcessVideoService;
import com.melritec.kuende.services.ShareService;
import com.melritec.kuende.services.impl.ShareServiceImpl;
import com.melritec.kuende.utils.AsyncCallback;
import com.melritec.kuende.utils.Constants;
import com.melritec.kuende.utils.ImageUtils;
import com.melritec.kuende.utils.PermissionUtils;
import com.melritec.kuende.utils.SessionUtils;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The adapter is built with this activity as its listener, and its item callbacks land in onClick,
 * which queues the given object as a message recipient.
 */
public class ShareActivity extends BaseActivity implements ShareActivityAdapter.ShareAdapterOnClickListener {
    public final static String TAG = "ShareActivity";

    /**
     * Prefixes are matched with startsWith against MIME types from the intent or the content
     * resolver, so image/jpeg counts as an image and video/mp4 as a video.
     */
    public final static String TEXT_PARTIAL_MIME_TYPE = "text/";
    public final static String IMAGE_PARTIAL_MIME_TYPE = "image/";
    public final static String VIDEO_PARTIAL_MIME_TYPE = "video/";

    /**
     * Largest number of streams accepted from a multiple share. With 13 streams the toast reports
     * the 3 over the limit and the screen closes without adding any of them.
     */
    public final static int MAX_ALLOWED_MEDIA_COUNT = 10;
    /**
     * 300000 ms is five minutes, the figure handleVideoTooLong passes to its message. A video is
     * rejected only when its duration is strictly greater.
     */
    public final static int VIDEO_DURATION_MAX_MILIS = 300000;
    public final static int VIDEO_DURATION_MAX_SEC = 300;

    /**
     * Starts as an empty string rather than null, so setPostToClickListeners can call length()
     * when no text was shared.
     */
    public String textToSend = "";

    private ShareActivityAdapter mAdapter;
    RecyclerView recyclerView;

    RelativeLayout myActivityLayout, friendActivityLayout, discoveryLayout;
    /**
     * isLoading blocks page requests from the scroll listener while a request is out. isLastPage
     * is set once a search page returns fewer than PER_PAGE items, which stops further paging.
     */
    private boolean isLoading, isLastPage;
    /**
     * Zero-based search page. Page 0 replaces the adapter data and may show the empty placeholder;
     * later pages append.
     */
    private int searchPage;
    TextView mPlaceholder;

    /**
     * Set by the user fetch subscriber. While it is null, shareSocial ignores every post-to tap.
     */
    private UserModel mCurrentUser;
    private Bitmap mCurrentUserImage;

    private EditText mSearchEditText;
    private TextView mSearchSearchIcon, mSearchCancelButton;

    View searchBar;
    TextView chatSectionHeaderText;

    /**
     * Recipients waiting for the shared content. The head is always the one being sent to, and it
     * leaves the list only when its message is done.
     */
    private List<Object> sendTo;
    public List<ShareImageModel> imagesToSend;
    public List<ShareVideoModel>videosToSend;

    /**
     * Per-recipient working copy of videosToSend, which sendOneVideo drains one video per posted
     * message.
     */
    private List<ShareVideoModel> videoQueue = new ArrayList<>();

    /**
     * Recipients whose separate video messages have already been started. The later pass through
     * attemptSendMessage for the same recipient then goes on to the text, image or link message
     * instead of sending the videos again.
     */
    private List<Object> videosSentTo = new ArrayList<>();

    /**
     * True while a send chain runs. onClick starts a chain only when it is false, shareSocial
     * refuses to start while it is true, and only doneSendMessage sets it back to false.
     */
    private AtomicBoolean sending;

    /**
     * Set by handleSendText only when the whole shared text parses as a URL.
     */
    public String urlToSend;

    /**
     * Null until the embed lookup answers. Once set, later recipients reuse it and no second
     * lookup is made.
     */
    public EmbedModel embedModel;

    /**
     * Marks that the background pass over the shared images has run, so
     * processMediaForSocialSharing moves on to the videos when it calls itself again.
     */
    private boolean imagesProcessed = false;

    /**
     * One dialog shared by the image and video preparation steps of social sharing. It is shown or
     * reused before each step and cancelled before KuendeActivity starts.
     */
    private ProgressDialog processingProgressDialog;
    /**
     * Set once the first post-to tap passes all checks, so later taps cannot start a second
     * preparation on the same URI builder.
     */
    private boolean socialSharingStarted = false;

    ProgressBar progressBar;

    public static boolean errorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        // The media and recipient lists are synchronized wrappers because appendPhotosToUri walks
        // imagesToSend from a background task, while other callers use the lists from callbacks.
        sendTo = Collections.synchronizedList(new ArrayList<Object>());
        imagesToSend = Collections.synchronizedList(new ArrayList<ShareImageModel>());
        videosToSend = Collections.synchronizedList(new ArrayList<ShareVideoModel>());
        sending = new AtomicBoolean(false);
        // Registers the subscriber methods below, which receive the user, history and search
        // results.
        BusComponent.INSTANCE.getBus().register(this);

        // Runs before the views and listeners are set up. It fills textToSend, urlToSend and the
        // media lists, which setPostToClickListeners and the permission check read, and it may
        // already call finish() for rejected content.
        handleIntent(getIntent());

        // set up views
        recyclerView = findViewById(R.id.share_activity_rv);
        myActivityLayout = findViewById(R.id.postto_my_activity);
        friendActivityLayout = findViewById(R.id.postto_friend_activity);
        discoveryLayout = findViewById(R.id.postto_discovery);
        searchBar = findViewById(R.id.share_activity_search_bar);
        chatSectionHeaderText = findViewById(R.id.share_activity_message_tv);
        progressBar = findViewById(R.id.share_activity_progress_bar);
        mPlaceholder = findViewById(R.id.empty_placeholder_tv);
        ((TextView) myActivityLayout.findViewById(R.id.activity_type_tv)).setText(getString(R.string.share_my_activity_title));
        ((TextView) friendActivityLayout.findViewById(R.id.activity_type_tv)).setText(getString(R.string.share_friend_activity_title));
        ((TextView) discoveryLayout.findViewById(R.id.activity_type_tv)).setText(getString(R.string.share_discovery_title));
        ((ImageView)discoveryLayout.findViewById(R.id.activity_type_iv)).setImageResource(R.drawable.new_post_discovery_dark);
        // Tints the loading spinner red.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red), android.graphics.PorterDuff.Mode.MULTIPLY);

        mSearchEditText = searchBar.findViewById(R.id.search_bar_edit_text);
        mSearchCancelButton = searchBar.findViewById(R.id.search_bar_cancel_button);
        mSearchSearchIcon = searchBar.findViewById(R.id.search_bar_icon);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change to non-empty text restarts the search from page 0. Results for older
                // text are dropped on arrival because their query no longer matches the box.
                if (charSequence.length() != 0) {
                    chatSectionHeaderText.setText(getString(R.string.search_results));
                    mSearchCancelButton.setVisibility(View.VISIBLE);
                    isLoading = true;
                    isLastPage = false;
                    searchPage = 0;
                    ShareServiceImpl.getmInstance().searchChat(ShareActivity.this, charSequence.toString(), searchPage);
                } else {
                    // Clearing the box goes back to the recent history. isLoading is reset only by
                    // a matching search response, and scroll paging also needs non-empty text, so
                    // history is never paged.
                    chatSectionHeaderText.setText(getString(R.string.as_message_to));
                    mSearchCancelButton.setVisibility(View.INVISIBLE);
                    ShareServiceImpl.getmInstance().getHistory(ShareActivity.this);
                    isLoading = true;
                    isLastPage = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gotFocus) {
                // The search icon is red while the box has focus and light gray otherwise.
                if (gotFocus)
                    mSearchSearchIcon.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.red));
                else
                    mSearchSearchIcon.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.lightestGray));
            }
        });

        mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which hides this button and reloads the
                // history.
                mSearchEditText.setText("");
            }
        });

        // construct adapter
        mAdapter = new ShareActivityAdapter(this, this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size tells the RecyclerView that changes to its items do not change the size of
        // the list view itself.
        recyclerView.setHasFixedSize(true);

        // load the next search page when scrolled to the end
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Asks for the next page once the last item is on screen. With 5 children visible
                // from position 15 and 20 items in total, 5 + 15 >= 20 requests page 1. The list
                // must already hold at least PER_PAGE items, so a short first page never pages.
                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= ShareServiceImpl.PER_PAGE
                            && mSearchEditText.getText().length() > 0) {
                        isLoading = true;
                        isLastPage = false;
                        searchPage = searchPage + 1;

                        ShareServiceImpl.getmInstance().searchChat(ShareActivity.this, mSearchEditText.getText().toString(), searchPage);
                    }
                }
            }
        };

        recyclerView.addOnScrollListener(onScrollListener);

        // Must follow handleIntent, because it captures textToSend in the post URI once.
        setPostToClickListeners();

        // Sharing images needs storage read permission. When it is missing, the user and history
        // loads wait for the grant in onRequestPermissionsResult; text and video shares load at
        // once.
        if (imagesToSend != null && imagesToSend.size() > 0) {
            if (isAccessGalleryGranted() != NativePermissionResponses.AUTHORIZED)
                requestAccessGallery();
            else {
                ShareServiceImpl.getmInstance().getCurrentUser(this);
                ShareServiceImpl.getmInstance().getHistory(this);
            }
        } else {
            ShareServiceImpl.getmInstance().getCurrentUser(this);
            ShareServiceImpl.getmInstance().getHistory(this);
        }

    }

    /**
     * Tints the spinner of a shown ProgressDialog. When the dialog has no standard progress view,
     * findViewById gives null and the tint is skipped.
     */
    private void styleProgressDialog(ProgressDialog pd) {
        ProgressBar progress = pd.findViewById(android.R.id.progress);
        if (progress != null)
            progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The answer arrives in onRequestPermissionsResult. A GRANTED return here is only logged, so
     * data loading does not start from this path.
     */
    private void requestAccessGallery() {
        if (PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Constants.PERMISSIONS_REQUEST_ACCESS_GALLERY) == PermissionUtils.Responses.GRANTED) {
            Log.d(TAG, "requestAccessGallery: Granted");
        }
    }

    /**
     * Reports one of three states. AUTHORIZED is returned when the system grant exists, and it is
     * also saved to the session; otherwise the saved status tells DENIED apart from
     * NOT_DETERMINED.
     */
    private int isAccessGalleryGranted() {
        if (PermissionUtils.isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            SessionUtils.setPermissionStatus(this, SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.AUTHORIZED); //update status
            return NativePermissionResponses.AUTHORIZED;
        } else {
            if (SessionUtils.getPermissionStatus(this, SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY) == NativePermissionResponses.DENIED)
                return NativePermissionResponses.DENIED;
            else
                return NativePermissionResponses.NOT_DETERMINED;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancelAll on the shared client's dispatcher stops every queued and running call made
        // through that client, not only those started by this screen.
        OkHttpComponent.getInstance().getOkHttpClient().dispatcher().cancelAll();
    }

    /**
     * Copies all shared videos into the queue for this recipient and posts the first one. It is
     * only called when videosToSend holds at least one item, which sendOneVideo requires.
     */
    private void sendVideos(Object recipient)
    {
        for (ShareVideoModel model : videosToSend)
            videoQueue.add(model);

        sendOneVideo(recipient);
    }

    /**
     * Precondition: videoQueue is not empty. The head is taken off before posting, so the callback
     * can tell from the remaining size whether to post the next video or resume the main sequence.
     */
    private void sendOneVideo(final Object recipient) {

        ShareVideoModel video = videoQueue.get(0);
        videoQueue.remove(0);

        MessageModel videoMessage = new MessageModel();
        List<MediaModel> videoList = new ArrayList<>();

        // Each video becomes its own media message that carries only the server id set by the
        // earlier upload step.
        MediaModel videoModel = new MediaModel();
        videoModel.setType("video");
        videoModel.setVideoId(video.getServerId());
        videoList.add(videoModel);

        videoMessage.setType("media");
        videoMessage.setMedia(videoList);

        ShareServiceImpl.getmInstance().postMessage(this, videoMessage, recipient, new ShareService.MessageSentInterface() {
            @Override
            public void onMessageSent(Object obj) {
                // After the last video, continueSending re-enters attemptSendMessage for the same
                // head recipient. That recipient is now in videosSentTo, so the remaining message
                // is built.
                if (videoQueue.size() > 0)
                    sendOneVideo(recipient);
                else
                    continueSending();
            }
        });

    }

    /**
     * Ends one recipient: marks it sent in the adapter, removes it from the queue, then either
     * starts the next recipient or clears the sending flag.
     */
    private void doneSendMessage(Object recipient)
    {
        mAdapter.notifyMessageSent(recipient);
        sendTo.remove(recipient);

        if (sendTo.size() > 0)
            continueSending();
        else
            sending.set(false);
    }

    /**
     * Posts the final message. The callback removes the object it is given, not the captured
     * recipient, from the queue.
     */
    private void sendMessage(Object recipient, MessageModel messageModel) {
        ShareServiceImpl.getmInstance().postMessage(this, messageModel, recipient, new ShareService.MessageSentInterface() {
            @Override
            public void onMessageSent(Object obj) {
                Log.d(TAG, "message sent");

                doneSendMessage(obj);
            }
        });
    }

    /**
     * After the upload, the server id is stored on the model, so the next pass of
     * attemptSendMessage skips this image and uploads the next one without an id.
     */
    private void uploadImage(final ShareImageModel image) {
        ShareServiceImpl.getmInstance().uploadImage(this, image, new ShareService.UploadFinishedInterface() {
            @Override
            public void onUploadFinished(String fileId) {
                Log.d(TAG, "photo uploaded: " + fileId);

                image.setServerId(fileId);
                continueSending();
            }
        });

    }

    /**
     * Starts at most one asynchronous step per call and returns; that step's callback calls
     * continueSending, which calls this again for the same head recipient. Order: transcode each
     * video, upload each video, upload each image, look up the link embed, send the videos, then
     * send the combined message. Transcode paths, server ids and the embed stay on the shared
     * models, so a second recipient skips straight to posting.
     */
    private void attemptSendMessage(final Object recipient) {
        Log.d(TAG, "attempt send message");

        if (videosToSend != null && videosToSend.size() > 0) {
            for (final ShareVideoModel video : videosToSend) {
                // With two untranscoded videos, the first call transcodes video one and returns,
                // the next call transcodes video two, and the third call reaches the upload loop.
                if (video.getTranscodePath() == null || video.getTranscodePath().isEmpty()) {
                    transcodeVideoToSend(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            continueSending();
                            return false;
                        }
                    }, video);
                    return;
                }
            }

            for (final ShareVideoModel video : videosToSend) {
                // Uploads read the transcoded file, so every video is transcoded before any is
                // uploaded.
                if (video.getServerId() == null || video.getServerId().isEmpty()) {
                    ShareServiceImpl.getmInstance().uploadVideo(this, video.getTranscodePath(), new ShareService.UploadFinishedInterface() {
                        @Override
                        public void onUploadFinished(String fileId) {
                            Log.d(TAG, "Video uploaded: " + fileId);
                            video.setServerId(fileId);
                            continueSending();
                        }
                    });
                    return;
                }
            }
        }

        if (imagesToSend != null && imagesToSend.size() > 0) {
            for (ShareImageModel image : imagesToSend) {
                if (image.getServerId() == null || image.getServerId().length() == 0) {
                    uploadImage(image);
                    return;
                }

            }
        }

        // The lookup runs only for a URL share, and only until embedModel is set.
        if (urlToSend != null && !urlToSend.isEmpty() && embedModel == null) {
            ShareServiceImpl.getmInstance().embedLookup(this, urlToSend, new ShareService.EmbedLookupInterface() {
                @Override
                public void onLookupDone(EmbedModel model) {

                    Log.d(TAG, "got embed: " + model.toString());
                    embedModel = model;
                    continueSending();
                }
            });
            return;

        }

        final MessageModel messageModel = new MessageModel();

        // The text body stays on the message even when the image or link branches below change its
        // type to media.
        if (textToSend != null && textToSend.length() > 0) {
            messageModel.setType("text");
            messageModel.setBody(textToSend);
        }

        // send videos first
        if (videosToSend != null && videosToSend.size() > 0 && !videosSentTo.contains(recipient)) {

            videosSentTo.add(recipient);
            sendVideos(recipient);
            return;
        }

        // send images
        if (imagesToSend != null && imagesToSend.size() > 0) {
            // All images go in one media message: one photo entry per image, in the order they
            // were shared, each pointing at its uploaded server id.
            List<MediaModel> media = new ArrayList<>();

            for (ShareImageModel image : imagesToSend) {
                MediaModel photo = new MediaModel();
                photo.setType("photo");
                photo.setImageId(image.getServerId());
                media.add(photo);
            }

            messageModel.setType("media");
            messageModel.setMedia(media);

        }

        // send link
        if (embedModel != null) {

            // A link embed replaces the media list with a single link entry carrying its URL,
            // title and description. Its image is the first thumbnail when there is one, and the
            // image index is always 0.
            List<MediaModel> media = new ArrayList<>();

            MediaModel link = new MediaModel();
            link.setType("link");
            link.setUrl(embedModel.getUrl());
            link.setTitle(embedModel.getTitle());
            link.setDescription(embedModel.getDescription());

            if (embedModel.getThumbnails() != null && embedModel.getThumbnails().size() > 0) {
                link.setImageUrl(embedModel.getThumbnails().get(0).getUrl());
            }

            link.setImageIndex(0);

            media.add(link);

            messageModel.setType("media");
            messageModel.setMedia(media);
        }

        // With no body and no media, as with an empty text share, the recipient is finished
        // without a request and the chain moves on to the next one.
        if ((messageModel.getBody() == null || messageModel.getBody().isEmpty()) && (messageModel.getMedia() == null || messageModel.getMedia().size() == 0))
        {
            doneSendMessage(recipient);
            return;
        }

        sendMessage(recipient, messageModel); //will be continued in response
    }

    /**
     * Always works on the head of the queue. On an empty queue it does nothing and leaves the flag
     * unchanged.
     */
    private void continueSending() {
        if (sendTo.size() > 0) {
            sending.set(true);
            attemptSendMessage(sendTo.get(0));
        }
    }

    /**
     * A tap while a chain runs only appends to the queue. doneSendMessage reaches the new
     * recipient once the earlier ones finish.
     */
    @Override
    public void onClick(Object obj) {
        Log.d(TAG, "Object clicked.");
        sendTo.add(obj);
        if (!sending.get())
            continueSending();


    }

    /**
     * The suffix fills the dialog text. Yes opens KuendeActivity with a profile deep link, built
     * from the app scheme and passed in the deeplink extra, then closes this screen; no only
     * dismisses the dialog.
     */
    private void handleNoSocialProfile(final String suffix) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.no_social_profile_text, suffix))
                .setPositiveButton(getString(R.string.no_social_profile_answer_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = new Uri.Builder()
                                .scheme(getString(R.string.deeplink_schema))
                                .authority("profile")
                                .build();

                        Intent intent = new Intent(ShareActivity.this, KuendeActivity.class);
                        intent.putExtra("deeplink", uri.toString());
                        startActivity(intent);
                        ShareActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.no_social_profile_answer_negative), null)
                .show();
    }

    /**
     * Runs on a background thread. Each image that has a content Uri but no local path is decoded
     * at a reduced sample size, scaled against the 1920 limit, rotated to its EXIF orientation and
     * written as a quality-100 JPEG under the app cache. Every image that ends up with a path is
     * added as a photos parameter. An image that fails any step is left out, and the others go on.
     */
    private void appendPhotosToUri(Uri.Builder builder) {

        if (imagesToSend != null && imagesToSend.size() > 0) {
            for (ShareImageModel model : imagesToSend) {

                if (model.getPath() == null && model.getUri() != null) {

                    File localCache = new File(getExternalFilesDir(null) + File.separator + "temp/app_cache");

                    // If the cache folder is missing and cannot be made, this image is skipped.
                    if (!localCache.exists() && !localCache.mkdirs())
                        continue;

                    final String localPath = localCache.getAbsolutePath() + "/" + UUID.randomUUID() + ".jpg";

                    Log.d(TAG, "Writing url to file: " + localPath);

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(localPath);
                        InputStream inputStream = getContentResolver().openInputStream(model.getUri());

                        // First decode with inJustDecodeBounds=true to check dimensions
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // In bounds-only mode, decodeStream returns no bitmap and only fills the
                        // size fields, which the sample size is then computed from.
                        options.inJustDecodeBounds = true;

                        if (inputStream == null)
                            continue;

                        Bitmap yourSelectedImage = BitmapFactory.decodeStream(inputStream, null, options);

                        options.inSampleSize = ImageUtils.calculateInSampleSize(options, 1920);
                        options.inJustDecodeBounds = false;
                        inputStream.close();

                        // Reading consumed the stream, so the Uri is opened again for each of the
                        // three reads: bounds, pixels and EXIF.
                        inputStream = getContentResolver().openInputStream(model.getUri());

                        if (inputStream == null) {
                            continue;
                        }

                        // Decode bitmap with inSampleSize set
                        yourSelectedImage = BitmapFactory.decodeStream(inputStream, null, options);

                        if (yourSelectedImage == null)
                            continue;

                        // Target width and height come from ImageUtils, using the decoded size and
                        // the 1920 limit.
                        final Integer width = ImageUtils.calculateWidth(yourSelectedImage.getWidth(), yourSelectedImage.getHeight(), 1920);
                        final Integer height = ImageUtils.calculateHeight(yourSelectedImage.getWidth(), yourSelectedImage.getHeight(), 1920);

                        yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, width, height, true);

                        inputStream.close();

                        inputStream = getContentResolver().openInputStream(model.getUri());

                        if (inputStream == null)
                            continue;

                        final ExifInterface exif = new ExifInterface(inputStream);
                        // Orientation 1 is the default when the tag is missing, and it goes
                        // through exifToDegrees like any other value.
                        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                        yourSelectedImage = ImageUtils.rotateImage(yourSelectedImage, ImageUtils.exifToDegrees(orientation));

                        fileOutputStream.close();
                        fileOutputStream = new FileOutputStream(localPath);
                        yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        // The path is set only after the JPEG is written and closed. An exception
                        // anywhere above leaves it null and keeps the image out of the URI.
                        model.setPath(localPath);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

                // Each image adds one repeated photos parameter: local-image/ followed by its
                // absolute file path.
                if (model.getPath() != null && !model.getPath().isEmpty())
                    builder.appendQueryParameter("photos", "local-image/" + model.getPath());
            }
        }
    }

    /**
     * Centers the toast text when the toast view has the standard message TextView.
     */
    private void handleMessageAlreadySendingError() {
        final Toast toast = Toast.makeText(this, getString(R.string.wait_to_send_message_toast_text), Toast.LENGTH_SHORT);
        TextView tv = toast.getView().findViewById(android.R.id.message);

        if (tv != null)
            tv.setGravity(Gravity.CENTER);

        toast.show();
    }

    /**
     * Calls itself until all media is ready. First it runs the image pass on a background task,
     * once. Then it copies each video that has no local copy, one at a time, calling back in here
     * after each copy. Last, it appends the video parameters and starts KuendeActivity.
     */
    private void processMediaForSocialSharing(final Uri.Builder uriBuilder) {

        // imagesProcessed is set in onPostExecute on the main thread before the recursive call, so
        // that call falls through to the videos.
        if (imagesToSend.size() > 0 && !imagesProcessed) {

            if (processingProgressDialog == null) {
                processingProgressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_photos_dialog_text));
                styleProgressDialog(processingProgressDialog);
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    appendPhotosToUri(uriBuilder);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    imagesProcessed = true;

                    processMediaForSocialSharing(uriBuilder);
                }
            }.execute();


            return;
        }

        // Closes the photo dialog so the video step can show its own text.
        if (processingProgressDialog != null && processingProgressDialog.isShowing())
            processingProgressDialog.cancel();

        for (final ShareVideoModel model : videosToSend) {
            if (model.getLocalPath() == null || model.getLocalPath().isEmpty()) {
                if (processingProgressDialog == null || !processingProgressDialog.isShowing()) {
                    processingProgressDialog = ProgressDialog.show(this, null, getString(R.string.processing_video_dialog_text));
                    styleProgressDialog(processingProgressDialog);
                }
                copyVideoToCache(model, new AsyncCallback<String>() {
                    @Override
                    public void onResult(String path) {

                        // A failed copy ends the sharing with the error, rather than copying again.
                        if (path == null) {
                            processingProgressDialog.cancel();
                            ShareServiceImpl.getmInstance().handleUnexpectedError(ShareActivity.this);
                            return;
                        }
                        // Storing the path lets this video pass the loop on the next call.
                        model.setLocalPath(path);

                        processMediaForSocialSharing(uriBuilder);

                    }
                });

                return;
            }
        }

        // Videos are passed as untranscoded-local-video/ paths to the copied originals; only the
        // chat send path transcodes.
        for (ShareVideoModel model : videosToSend) {
            uriBuilder.appendQueryParameter("videos", "untranscoded-local-video/" + model.getLocalPath());
        }

        if (processingProgressDialog != null && processingProgressDialog.isShowing()) {
            processingProgressDialog.cancel();
        }

        startKuendeActivity(uriBuilder.build());
    }

    /**
     * Checks run in this order: user loaded, no chat send running, profile exists, not already
     * started. With no media, the URI holding only the text and path is used at once.
     */
    private void shareSocial(final Uri.Builder uriBuilder) {

        if (mCurrentUser == null)
            return;

        if (sending.get()) {
            handleMessageAlreadySendingError();
            return;
        }

        // if current user has not created profile, ask them to
        if (mCurrentUser.getProfile() == null) {
            handleNoSocialProfile(getString(R.string.social));
            return;
        }

        // make sure we don't accidentally duplicate-call this
        if (socialSharingStarted)
            return;

        socialSharingStarted = true;

        if (imagesToSend.size() <= 0 && videosToSend.size() <= 0) {
            startKuendeActivity(uriBuilder.build());
            return;
        }

        processMediaForSocialSharing(uriBuilder);
    }

    private void startKuendeActivity(Uri uri) {
        final Intent newPostIntent = new Intent(ShareActivity.this, KuendeActivity.class);
        newPostIntent.setData(uri);
        startActivity(newPostIntent);
        ShareActivity.this.finish();
    }

    /**
     * All three buttons share one builder. Each tap sets its path, replacing the previous one; the
     * text parameter is added once here, and media parameters are added during preparation.
     * socialSharingStarted lets only one tap reach preparation.
     */
    private void setPostToClickListeners() {
        final Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(getString(R.string.deeplink_schema))
                .authority("new_post");

        if (textToSend.length() > 0)
            uriBuilder.appendQueryParameter("text", textToSend);

        myActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // path() replaces the whole path, so if an earlier tap on another button stopped
                // at a guard, this tap's path still wins.
                uriBuilder.path("activity");
                shareSocial(uriBuilder);
            }
        });

        friendActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uriBuilder.path("social");
                shareSocial(uriBuilder);
            }
        });

        discoveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Discovery checks for a profile first. A null user passes this check and is then
                // ignored by shareSocial.
                if (mCurrentUser != null && mCurrentUser.getProfile() == null) {

                    handleNoSocialProfile(getString(R.string.discovery));
                    return;
                }

                // Discovery takes at most one media item in total: one image plus one video gives
                // 2 and shows the toast.
                if (imagesToSend.size() + videosToSend.size() > 1) {
                    Toast.makeText(ShareActivity.this, getString(R.string.media_constraint_1_toast), Toast.LENGTH_LONG).show();
                    return;
                }

                uriBuilder.path("discovery");
                shareSocial(uriBuilder);
            }
        });
    }

    /**
     * Closes the screen. Any send chain already running is not waited for.
     */
    public void closeActivity(View view) {
        finish();
    }

    /**
     * Shows the type in bold italics through HTML, then closes the screen and drops the share.
     */
    private void handleUnsuportedVideoType(String type) {
        Toast toast = Toast.makeText(this, Html.fromHtml("The video type <b><i>" + type + "</i></b> is not supported at the moment!"), Toast.LENGTH_SHORT);
        TextView tv = toast.getView().findViewById(android.R.id.message);

        if (tv != null)
            tv.setGravity(Gravity.CENTER);

        toast.show();
        finish();
    }

    private void handleUnsuportedAttachment() {
        Toast toast = Toast.makeText(this, getString(R.string.media_type_restriction_text), Toast.LENGTH_SHORT);
        TextView tv = toast.getView().findViewById(android.R.id.message);

        if (tv != null)
            tv.setGravity(Gravity.CENTER);

        toast.show();
        finish();
    }

    /**
     * 5 matches the five minutes of VIDEO_DURATION_MAX_MILIS.
     */
    private void handleVideoTooLong() {
        Toast toast = Toast.makeText(this, getString(R.string.video_duration_limit_text, 5), Toast.LENGTH_SHORT);
        TextView tv = toast.getView().findViewById(android.R.id.message);

        if (tv != null)
            tv.setGravity(Gravity.CENTER);

        toast.show();
        finish();
    }

    /**
     * A missing MIME type goes to the shared error handling. A single send is routed by MIME
     * prefix, a multiple send by each stream's own type, and any other action leaves all lists
     * empty.
     */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (type == null) {
            ShareServiceImpl.getmInstance().handleUnexpectedError(this);
            return;
        }

        switch (action) {
            case Intent.ACTION_SEND:

                if (type.startsWith(TEXT_PARTIAL_MIME_TYPE)) {
                    handleSendText(intent);
                } else if (type.startsWith(IMAGE_PARTIAL_MIME_TYPE)) {
                    handleSendImage(intent);

                } else if (type.startsWith(VIDEO_PARTIAL_MIME_TYPE)) {

                    handleSendVideo(intent);

                } else
                    handleUnsuportedAttachment();
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                handleSendMultipleMedia(intent);
                break;
            default:

                break;
        }

    }

    /**
     * Text longer than 2500 characters closes the screen. Text containing :// is kept as text and
     * also becomes urlToSend when the whole string parses as a URL. Text with words before the
     * link does not parse, because URL needs the string to start with a scheme, so only the text
     * is sent.
     */
    void handleSendText(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (text != null) {

            if (text.length() > 2500) {

                Toast toast = Toast.makeText(this, getString(R.string.text_constraint_2500_toast), Toast.LENGTH_SHORT);
                TextView tv = toast.getView().findViewById(android.R.id.message);

                if (tv != null)
                    tv.setGravity(Gravity.CENTER);

                toast.show();
                finish();
                return;
            }

            textToSend = text;

            if (text.contains("://")) {

                try {
                    URL url = new URL(text);
                    urlToSend = text;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Only the Uri is stored here. The local path and server id are filled in later by social or
     * chat sending.
     */
    void handleSendImage(Intent intent) {
        Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (image != null) {

            ShareImageModel imageModel = new ShareImageModel();
            imageModel.setUri(image);
            imagesToSend.add(imageModel);
        }
    }

    /**
     * Reads the container's duration in milliseconds. The catch covers the IOException that
     * release may declare.
     */
    private long getVideoDurationMilis(Uri videoUri) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, videoUri);
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A video whose provider gives no duration counts as 0 ms long.
        long videoDurationMilis = duration != null ? Long.parseLong(duration) : 0;
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return videoDurationMilis;
    }

    /**
     * Takes the MIME type from the video's own metadata. It can be null, which the webm check in
     * handleSendVideo lets through.
     */
    private void setVideoMymeType(ShareVideoModel video) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, video.getUri());
        String mymeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        video.setMimeType(mymeType);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single video is rejected when its metadata MIME type contains webm or when it runs longer
     * than five minutes. Both cases close the screen; otherwise the video is queued.
     */
    void handleSendVideo(Intent intent) {
        Uri video = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (video != null) {
            Log.d(TAG, "Sharing video: " + video);

            ShareVideoModel videoModel = new ShareVideoModel();
            videoModel.setUri(video);
            setVideoMymeType(videoModel);

            if (videoModel.getMimeType() != null && videoModel.getMimeType().contains("webm")) {
                handleUnsuportedVideoType("webm");
                return;
            }

            long videoDurationMilis = getVideoDurationMilis(video);
            Log.d(TAG, "Video duration: " + String.valueOf(videoDurationMilis));
            if (videoDurationMilis > VIDEO_DURATION_MAX_MILIS) {
                handleVideoTooLong();
                return;
            }
            videosToSend.add(videoModel);
        }
    }

    /**
     * The whole share is rejected when it holds more than ten streams, or any stream whose MIME
     * type is outside text, image and video. Streams with a null type, and text streams, are
     * skipped without error.
     */
    void handleSendMultipleMedia(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (imageUris != null) {

            if (imageUris.size() > MAX_ALLOWED_MEDIA_COUNT) {
                Toast toast = Toast.makeText(this,
                        getResources().getQuantityString(R.plurals.media_constraint_10_toast, imageUris.size() - MAX_ALLOWED_MEDIA_COUNT, imageUris.size() - MAX_ALLOWED_MEDIA_COUNT),
                        Toast.LENGTH_LONG);
                TextView tv = toast.getView().findViewById(android.R.id.message);

                if (tv != null)
                    tv.setGravity(Gravity.CENTER);

                toast.show();
                finish();
                return;
            }

            // A rejected item later in the list ends the screen even though earlier items were
            // already added.
            for (Uri uri : imageUris) {

                String mimeType = getContentResolver().getType(uri);
                ShareImageModel imageModel;
                ShareVideoModel videoModel;

                if (mimeType != null && !mimeType.startsWith(TEXT_PARTIAL_MIME_TYPE)
                        && !mimeType.startsWith(IMAGE_PARTIAL_MIME_TYPE)
                        && !mimeType.startsWith(VIDEO_PARTIAL_MIME_TYPE)) {

                    handleUnsuportedAttachment();
                    return;
                }

                if (mimeType != null && mimeType.startsWith(IMAGE_PARTIAL_MIME_TYPE)) {

                    imageModel = new ShareImageModel();
                    imageModel.setUri(uri);
                    imagesToSend.add(imageModel);
                } else if (mimeType != null && mimeType.startsWith(VIDEO_PARTIAL_MIME_TYPE)) {

                    // Here the webm check uses the content resolver's type. The metadata type is
                    // set only after the checks pass.
                    if (mimeType.contains("webm")) {
                        handleUnsuportedVideoType("webm");
                        return;
                    }

                    long videoDurationMilis = getVideoDurationMilis(uri);
                    if (videoDurationMilis > VIDEO_DURATION_MAX_MILIS) {
                        handleVideoTooLong();
                        return;
                    }
                    videoModel = new ShareVideoModel();
                    videoModel.setUri(uri);
                    setVideoMymeType(videoModel);
                    videosToSend.add(videoModel);
                }
            }
        }

    }

    /**
     * Loads the avatar at 256 by 256, center-cropped and then rounded. get() blocks until the
     * bitmap is ready, so the view update is posted to the main thread. Any failure is logged and
     * leaves the icon as it was.
     */
    private void setCurrentUserImage(String url) {
        if (!TextUtils.isEmpty(url)) {

            try {
                mCurrentUserImage = Glide.with(getApplicationContext())
                        .load(url)
                        .asBitmap()
                        .centerCrop()
                        .override(256, 256)
                        .into(256, 256)
                        .get();

                mCurrentUserImage = ImageUtils.getRoundedBitmap(mCurrentUserImage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrentUserImage != null)
                            ((ImageView) myActivityLayout.findViewById(R.id.activity_type_iv)).setImageBitmap(mCurrentUserImage);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Copies the video's content into the app cache in a background task, naming the file with a
     * random UUID and the extension for its MIME type. The callback gets the new path, or null
     * when the source cannot be opened, the file cannot be created or the copy fails.
     */
    private void copyVideoToCache(final ShareVideoModel video, final AsyncCallback<String> cb) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                File localCache = new File(getExternalFilesDir(null) + File.separator + "temp/app_cache");
                String localPath = localCache.getAbsolutePath() + "/" + UUID.randomUUID() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(video.getMimeType());
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(video.getUri());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return null;
                }

                BufferedOutputStream bos;
                try {

                    //noinspection ResultOfMethodCallIgnored
                    localCache.mkdirs();
                    //noinspection ResultOfMethodCallIgnored
                    new File(localPath).createNewFile();

                    // The results of mkdirs and createNewFile are ignored. Opening the output
                    // stream is what fails when the path cannot be written.
                    bos = new BufferedOutputStream(new FileOutputStream(localPath));
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return null;
                }

                int len = 0;
                // Copies in 32 KB chunks until read reports no more bytes.
                byte[] buffer = new byte[1024 * 32]; // 32KB chunks

                try {

                    while ((len = is.read(buffer)) > 0)
                        bos.write(buffer, 0, len);

                    is.close();
                    bos.close();
                } catch (Throwable be) {
                    be.printStackTrace();
                    Crashlytics.logException(be);
                    return null;
                }

                return localPath;
            }

            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                // onPostExecute runs on the main thread, so callers may update views in the
                // callback.
                cb.onResult(path);
            }
        }.execute();

    }

    /**
     * Shows a progress dialog, copies the video to the cache, then converts the copy into a new
     * mp4 file in the same folder. On success the transcode path is stored and the completion
     * handler is called with null. On failure the dialog closes and the shared error handling runs
     * without calling the completion handler, so the send chain does not continue.
     */
    public void transcodeVideoToSend(@NonNull final Handler.Callback completionHandler, final ShareVideoModel video) {

        final File localCache = new File(getExternalFilesDir(null) + File.separator + "temp/app_cache");

        final String outPath = localCache.getAbsolutePath() + "/" + UUID.randomUUID() + ".mp4";

        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.processing_video_dialog_text));

        final ProgressBar progress = pd.findViewById(android.R.id.progress);
        if (progress != null)
            progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red), android.graphics.PorterDuff.Mode.MULTIPLY);

        pd.show();

        final ProcessVideoService.Listener l = new ProcessVideoService.Listener() {
            @Override
            public void onConvertProgress(double progress) {

            }

            @Override
            public void onConvertCompleted(String path, int width, int height) {
                pd.cancel();
                video.setTranscodePath(path);
                Log.d(TAG, "Transcoded video to path: " + path);
                completionHandler.handleMessage(null);
            }

            @Override
            public void onConvertFailed() {
                pd.cancel();
                ShareServiceImpl.getmInstance().handleUnexpectedError(ShareActivity.this);
            }
        };

        copyVideoToCache(video, new AsyncCallback<String>() {
            @Override
            public void onResult(String path) {
                Log.d(TAG, "Wrote video to path: " + path);
                // The copied original is the input, and outPath, the mp4 name chosen above, is the
                // output.
                ProcessVideoService.getInstance().startVideoConversion(path, outPath, 720, 0, 0, l);
            }
        });
    }

    /**
     * Stores the user, which enables the post-to buttons, and hands it to the adapter. The avatar
     * is loaded from the profile image when a profile exists, otherwise from the account image
     * URL.
     */
    @Subscribe
    public void onFetchUserMessageSuccessful(FetchUserMessageSuccess message) {
        Log.d(TAG, message.toString());
        if (message != null && message.getPayload() != null) {

            mCurrentUser = message.getPayload();
            mAdapter.setCurrentUser(mCurrentUser);
            if (mCurrentUser.getProfile() != null) {
                setCurrentUserImage(mCurrentUser.getProfile().getImage().getUrl());
            } else {
                setCurrentUserImage(mCurrentUser.getImageUrl());
            }
        }
    }

    /**
     * History replaces the adapter data. The empty placeholder shows only when both the new list
     * and the adapter are empty.
     */
    @Subscribe
    public void onFetchHistoryMessageSuccessful(FetchHistoryMessageSuccess message) {
        Log.d(TAG, message.toString());

        if (message != null && message.getPayload() != null) {
            final List<Object> conversations = new ArrayList<>();
            for (ConversationModel conv : message.getPayload())
                conversations.add(conv);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    mPlaceholder.setVisibility(View.INVISIBLE);
                    if (conversations.size() == 0 && mAdapter.getItemCount() == 0) {

                        mPlaceholder.setText(getString(R.string.history_empty_placeholder_text));
                        mPlaceholder.setVisibility(View.VISIBLE);
                    }
                    mAdapter.setData(conversations);
                }
            });
        }
    }

    /**
     * Accounts are listed before conversations. A response counts only when its query equals the
     * current box text. It then clears isLoading and replaces the data on page 0 or appends on
     * later pages; a page shorter than PER_PAGE ends paging.
     */
    @Subscribe
    public void onSearchChatMessageSuccessful(final SearchChatMessageSuccess message) {
        Log.d(TAG, message.toString());

        if (message != null && message.getPayload() != null) {
            final List<Object> accList = new ArrayList<>();
            for (AccountModel acc : message.getPayload().getAccounts())
                accList.add(acc);

            for (ConversationModel conv : message.getPayload().getConversations())
                accList.add(conv);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message.getPayload().getQuery().equals(mSearchEditText.getText().toString())) { //check if the query is the same as the current text - for edge case when user types search fast
                        isLoading = false;
                        if (accList.size() == 0 && searchPage == 0) {
                            mPlaceholder.setText(getString(R.string.search_empty_placeholder_text));
                            mPlaceholder.setVisibility(View.VISIBLE);
                        } else
                            mPlaceholder.setVisibility(View.INVISIBLE);
                        if (accList.size() < ShareServiceImpl.PER_PAGE)
                            isLastPage = true;
                        if (searchPage == 0)
                            mAdapter.setData(accList);
                        else
                            mAdapter.addData(accList);
                    }
                }
            });
        }
    }

    /**
     * A grant saves AUTHORIZED and starts the loads held back in onCreate. A denial with
     * never-show-again saves DENIED, opens the app's settings screen and closes. Any other denial
     * saves NOT_DETERMINED and closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == Constants.PERMISSIONS_REQUEST_ACCESS_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SessionUtils.setPermissionStatus(ShareActivity.this, SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.AUTHORIZED); //update status
                ShareServiceImpl.getmInstance().getCurrentUser(this);
                ShareServiceImpl.getmInstance().getHistory(this);
            } else if (PermissionUtils.isNeverShowAgain()) {
                SessionUtils.setPermissionStatus(ShareActivity.this, SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.DENIED); //update status
                Toast toast = Toast.makeText(this, "You have to grant permissions to share this!", Toast.LENGTH_SHORT);
                TextView tv = toast.getView().findViewById(android.R.id.message);

                if (tv != null)
                    tv.setGravity(Gravity.CENTER);

                toast.show();
                NativeController.startInstalledAppDetailsActivity(ShareActivity.this);
                finish();
            } else {
                Toast toast = Toast.makeText(this, "You have to grant permissions to share this!", Toast.LENGTH_SHORT);
                TextView tv = toast.getView().findViewById(android.R.id.message);

                if (tv != null)
                    tv.setGravity(Gravity.CENTER);

                toast.show();
                SessionUtils.setPermissionStatus(ShareActivity.this, SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.NOT_DETERMINED); //update status
                finish();
            }
        }
    }
}
