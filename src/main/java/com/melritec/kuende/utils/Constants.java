package com.melritec.kuende.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

public final class Constants {

    private Constants() {
    }

    private static Constants instance;

    /**
     * Lazily creates the single instance on first call.
     */
    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }

    private SharedPrefUtil sharedPrefUtil;

    /**
     * Only the first call creates the instance, and the contexts of later calls are ignored. The
     * application context is stored so the cached object does not hold on to an Activity.
     */
    public SharedPrefUtil getSharedPrefUtil(Context context) {
        if (sharedPrefUtil == null) {
            sharedPrefUtil = new SharedPrefUtil(context.getApplicationContext());
        }
        return sharedPrefUtil;
    }

    public static final String ICOMOON_FONT = "icomoon";
    public static final String APP_FOLDER_NAME = "Kuende";
    public static final String APP_TEMPORARY_CACHE_DIR = "temp/app_cache";

    public static final String FCM_NOTIFICATION = "fcmNotification";
    public static final String DEEPLINK = "deeplink";
    public static final String BADGE_UPDATE = "badge_update";

    public static final String KEY_KICON = "kicon";
    public static final String KEY_NO_SHOW = "no_show";
    public static final String KEY_ID = "id";
    public static final String KEY_IDS = "ids";
    public static final String KEY_SEND_RECEIVED = "send_received";
    public static final String KEY_CONVERSATION_TAG_ID = "KEY_";

    public static final String KEY_TITLE = "title";
    public static final String KEY_NOTIFICATION_TYPE = "notification_type";
    public static final String KEY_BODY = "body";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_BADGE = "badge";

    public static final String KEY_SOCIAL_NOTICFICATION_IDS = "socialNotificationIdList";

    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";
    public static final String REQUEST_PUT = "PUT";
    public static final String REQUEST_PATCH = "PATCH";
    public static final String REQUEST_DELETE = "DELETE";

    /**
     * These request codes match the string keys in SessionUtils, "101" through "106". Change both
     * together.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_CAMERA = 101;
    public static final int PERMISSIONS_REQUEST_ACCESS_PHONEBOOK = 102;
    public static final int PERMISSIONS_REQUEST_ACCESS_GALLERY = 103;
    public static final int PERMISSIONS_REQUEST_ACCESS_MICROPHONE = 104;
    public static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 105;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 106;


    public static final String LOG_CATEGORY_PUSH = "android_push";
    public static final String LOG_CATEGORY_ERROR = "android_error";
    public static final String LOG_ACTION_PUSH = "push_received";
    public static final String LOG_ACTION_PUSH_PARSE_ERROR = "push_parse_error";

    public static final int REQUEST_MINIMUM_SPACE = 1000;

    // Photo Picker
    public static final int FILE_TYPE_PHOTO = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int TYPE_STACK = -1000;

    /**
     * Newest photos first, ordered by the date the picture was taken.
     */
    public static final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

    public static final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/* Short description of each parameter

    Bucket ID = There are different Buckets of photos like Camera, Facebook, Download, Instagram etc.
                Bucket ID is the id of that folder(Bucket).

    Bucket Name = This is the name of the Bucket or the folder.

    ID = ID of every photo. This is also the ID to be used for getting a particular image.

    Data = Column contains the actual path to the file on disk.

    Title = Column is most commonly the image's file path without leading path and extension.

    Width = Column indicates the width of the image in pixels.

    Height = Column indicates the height of the image in pixels.

    Date Taken = Column holds the date and time when the picture was taken. It is encoded as
                 Unix time (the number of milliseconds since January 1, 1970 UTC).

    Date Added = Column holds date and time when the file was first added to the Images.Media content provider.
                 It is encoded as Unix time (the number of milliseconds since January 1, 1970 UTC).

    Image MIME Type = Column contains the MIME type of the photo. This is useful for determining if
                      the media will be able to be played on the device.

    Image Size = Size of the photo in bytes.

    Image Orientation = The clockwise rotation in degrees,
                        relative to the orientation of the screen, that the photo is displayed when
                        viewed oriented such that the main screen content is also upright.
     */


    public static final String[] projection = {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    /**
     * Newest videos first. The column name comes from the Images constants and is used with the
     * video URI.
     */
    public static final String videoSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

    public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * As with projection, the array order sets the cursor column indexes. DURATION replaces the
     * image ORIENTATION column.
     */
    public static final String[] videoProjection = {
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DATE_ADDED,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.WIDTH,
            MediaStore.Video.VideoColumns.HEIGHT,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION
    };
}
