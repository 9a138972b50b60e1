/*
 * Hosts the Qt-based UI as an Android activity and connects platform events to native code through
 * static native methods. It forwards deep links, Facebook login results, runtime permission
 * results, keyboard height changes and connectivity changes. Lifecycle callbacks set up and tear
 * down shared listeners: the keyboard height provider is created in onCreate, media content
 * observers and the connectivity receiver in onStart, and all of them are released in onDestroy. A
 * deep link that arrives before the first onResume is stored in the static
 * NativeController.deeplink field; later ones are pushed directly through gotDeeplink.
 */
package com.melritec.kuende.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melritec.kuende.KuendeApplication;
import com.melritec.kuende.controllers.NativeController;
import com.melritec.kuende.controllers.NativeController.NativePermissionResponses;
import com.melritec.kuende.controllers.PhotosObserver;
import com.melritec.kuende.controllers.VideosObserver;
import com.melritec.kuende.utils.Constants;
import com.melritec.kuende.utils.PermissionUtils;
import com.melritec.kuende.utils.SessionUtils;
import com.melritec.kuende.utils.Utils;
import com.melritec.kuende.utils.keyboard.KeyboardHeightObserver;
import com.melritec.kuende.utils.keyboard.KeyboardHeightProvider;
import com.melritec.kuende.utils.network.NetworkChangeReceiver;
import com.melritec.kuende.utils.network.NetworkStateObserver;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Implements both observer interfaces so the keyboard provider and the connectivity receiver can
 * call back into this activity, which then relays each event to native code.
 */
public class KuendeActivity extends QtActivity implements KeyboardHeightObserver, NetworkStateObserver {

    public static final String TAG = "KuendeActivity";

    /**
     * Public and static so other code can read it without an activity reference; it is set to true
     * at the very start of onCreate.
     */
    public static boolean appIsInForeground = false;
    /**
     * True from onCreate until the first onResume; onNewIntent reads it to choose between storing
     * a deep link and delivering it to native code right away.
     */
    private static boolean justCreated = false;

    /**
     * A negative value means "not measured yet" and makes getNotchHeight measure it. showStatusBar
     * and hideStatusBar only act while this is zero or below.
     */
    private int notchHeight = SessionUtils.NOTCH_HEIGHT_DEFAULT;

    private View contentView;

    private CallbackManager callbackManager;

    private Handler handler;

    private PhotosObserver photosObserver;
    private VideosObserver videosObserver;

    private NetworkChangeReceiver networkChangeReceiver;
    private KeyboardHeightProvider keyboardHeightProvider;

    /**
     * Last keyboard height passed to onKeyboardHeightChanged; it starts at 0 and is used to drop
     * repeated zero heights.
     */
    public static long lastHeight;

    /**
     * Hands this instance to NativeController during construction, which is before onCreate runs
     * and before any view exists.
     */
    public KuendeActivity() {
        NativeController.Init(KuendeActivity.this);
    }

    /**
     * The data URI is checked after the "deeplink" extra, so it overwrites it. For example, an
     * intent with extra "a" and data "b" yields "b". With neither present the result is the empty
     * string. getString can yield null when the key maps to null, which is why every caller checks
     * for null as well as for empty.
     */
    private String extractDeeplink(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        Uri uri = intent.getData();

        String deeplinkString = "";
        if (bundle != null && bundle.containsKey("deeplink"))
            deeplinkString = bundle.getString("deeplink");

        if (uri != null)
            deeplinkString = intent.getDataString();

        return deeplinkString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appIsInForeground = true;
        super.onCreate(savedInstanceState);
        justCreated = true;
        callbackManager = CallbackManager.Factory.create();
        contentView = findViewById(android.R.id.content);
        // Only a fresh start reads the launch intent; a recreated activity (non-null saved state)
        // skips it, so the same deep link is not stored again.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                String deeplinkString = extractDeeplink(getIntent());
                if (deeplinkString != null && !deeplinkString.isEmpty())
                    NativeController.deeplink = deeplinkString;
            }
        }
        // The provider is created and started here, but its observer is only attached in onResume
        // and detached in onPause.
        registerKeyboardProvider();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Loads any persisted measurement; if none is stored, the default is kept and
        // getNotchHeight will measure on first use.
        notchHeight = SessionUtils.getInteger("notch_height", SessionUtils.NOTCH_HEIGHT_DEFAULT);
    }

    /**
     * When notchHeight is negative, the inset is measured as the display height minus the bottom
     * of the content view's drawing rect, then cached in the field and in session storage, so
     * later calls return the stored value. Example: a display height of 2280 and a content bottom
     * of 2200 give 80. This relies on contentView, which is assigned in onCreate.
     */
    public int getNotchHeight() {
        if (notchHeight < 0) {
            Rect contentRect = new Rect();
            contentView.getDrawingRect(contentRect);
            Point displayPoint = new Point();
            getWindowManager().getDefaultDisplay().getSize(displayPoint);
            // This local shadows the field until it is copied back on the assignment below.
            int notchHeight = displayPoint.y - contentRect.bottom;
            // A negative difference cannot be a valid inset, so it is logged with its inputs and
            // clamped to 0. Storing 0 also stops it from being measured again.
            if (notchHeight < 0) {
                NativeController.logCrashlyticsError("Notch height is "
                        .concat(String.valueOf(notchHeight)).concat(", because displayPoint.y is ")
                        .concat(String.valueOf(displayPoint.y)).concat(", and contentRect.bottom is ")
                        .concat(String.valueOf(contentRect.bottom)));
                notchHeight = 0;
            }
            this.notchHeight = notchHeight;
            SessionUtils.setInteger("notch_height", notchHeight);
        }
        return notchHeight;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps repeated onStart calls from registering a second pair of observers.
        // checkAndRegisterMediaObservers also leaves the field null when storage permission is
        // missing, so the check runs again on every start until permission is granted.
        if (photosObserver == null)
            checkAndRegisterMediaObservers();
        // onDestroy resets the receiver field to null, so a later onStart registers a fresh
        // receiver and never registers a duplicate.
        if (networkChangeReceiver == null)
            registerNetworkConnectivityListener();
        // Runs on every start, so stored social notifications are cleared each time the activity
        // becomes visible; the window is then switched to full screen unless a notch height above
        // zero is known.
        removeSocialNotifications();
        hideStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (keyboardHeightProvider != null) {
            // Attaching the observer only while resumed means keyboard changes reach
            // onKeyboardHeightChanged only when the activity is in the foreground.
            keyboardHeightProvider.setKeyboardHeightObserver(this);
        }
        // From here on, onNewIntent delivers deep links directly to native code instead of storing
        // them.
        justCreated = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Each observer is unregistered through the application context's resolver, the same
        // resolver used to register it. Each attempt has its own try block, so a failure on photos
        // still lets videos and the receiver be released.
        super.onDestroy();
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.close();
        }
        if (photosObserver != null) {
            try {
                KuendeApplication.getInstance().getApplicationContext().getContentResolver().unregisterContentObserver(photosObserver);
                Log.d(TAG, "unregistered photos content observer");
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
                Log.e(TAG, "Error while unregistering  photo observer");
            }
        }
        if (videosObserver != null) {
            try {
                KuendeApplication.getInstance().getApplicationContext().getContentResolver().unregisterContentObserver(videosObserver);
                Log.d(TAG, "unregistered videos content observer");
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
                Log.e(TAG, "Error while unregistering video observer");
            }
        }

        if (networkChangeReceiver != null) {
            // The observer is detached before unregistering, and the field is nulled so onStart
            // will register again.
            networkChangeReceiver.setNetworkStateObserver(null);
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch intent.
        setIntent(intent);
        String deeplinkString = extractDeeplink(intent);
        if (deeplinkString != null && !deeplinkString.isEmpty()) {
            // Before the first onResume, the link is only stored in NativeController.deeplink and
            // native code is not called.
            if (justCreated)
                NativeController.deeplink = deeplinkString;
            else {
                try {
                    // An UnsatisfiedLinkError is caught when no native implementation is bound;
                    // the link is then only printed and dropped.
                    gotDeeplink(deeplinkString);
                } catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Native callbacks for the Facebook flow; they are invoked from the callback registered in
     * facebookLogin.
     */
    public native static void facebookLoginSuccess(final String userID, boolean hasEmail);

    public native static void facebookLoginCancel();

    public native static void facebookLoginError(final String error);

    /**
     * Logs out first so each call starts a new login. The callback is registered on
     * callbackManager, and onActivityResult feeds results into that manager, so the callback only
     * fires once that forwarding happens. Email and public profile read permissions are requested.
     */
    public void facebookLogin() {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The first argument is the access token string, and the second is whether "email"
                // is among the granted permissions.
                facebookLoginSuccess(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getPermissions().contains("email"));
            }

            @Override
            public void onCancel() {
                facebookLoginCancel();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, exception.toString());
                NativeController.logCrashlyticsError("Facebook login error: ".concat(exception.toString()));
                facebookLoginError(exception.toString());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Sends an asynchronous Graph API DELETE on /me/permissions using the current token, then logs
     * out locally at once without waiting for the response. The request already holds the token,
     * so the local logout does not affect it. Errors are only logged and reported.
     */
    public void facebookLogout() {

        GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Facebook disconnect error! " + error.toString());
                            NativeController.logCrashlyticsError("Facebook disconnect error! ".concat(error.toString()));
                        } else {
                            Log.d(TAG, "Facebook account successfully disconnected!");
                        }
                    }
                }).executeAsync();
        LoginManager.getInstance().logOut();
    }

    public native static void googleLoginSuccess(final String idToken);

    public native static void googleLoginCancel();

    public native static void googleLoginError(final String error);

    public void googleLogin() {

    }

    /**
     * True only when a token exists and has not expired; a null token gives false.
     */
    public boolean isFacebookloggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null && !accessToken.isExpired());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwarded first so the Facebook SDK can deliver a login result to the callback
        // registered in facebookLogin; callbackManager is created in onCreate, so this assumes
        // onCreate has run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode,resultCode,data);
    }

    // Permissions; status reported as 1 = granted, 0 = denied, -1 = never show again
    public native static void permissionRequestResult(int requestCode, int status);

    /**
     * Every case follows the same rule. If the first grant result is granted, the status is
     * AUTHORIZED. Otherwise it is DENIED when PermissionUtils.isNeverShowAgain() is true, and
     * NOT_DETERMINED when it is false. Each status is sent to native code and persisted in session
     * storage. An empty results array counts as not granted. Request codes not listed here are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_ACCESS_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_CAMERA, NativePermissionResponses.AUTHORIZED);
                    SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_CAMERA, NativePermissionResponses.AUTHORIZED);
                } else {
                    if (PermissionUtils.isNeverShowAgain()) {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_CAMERA, NativePermissionResponses.DENIED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_CAMERA, NativePermissionResponses.DENIED);
                    } else {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_CAMERA, NativePermissionResponses.NOT_DETERMINED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_CAMERA, NativePermissionResponses.NOT_DETERMINED);
                    }
                }
                break;
            case Constants.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK, NativePermissionResponses.AUTHORIZED);
                    SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK, NativePermissionResponses.AUTHORIZED);
                } else {
                    if (PermissionUtils.isNeverShowAgain()) {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK, NativePermissionResponses.DENIED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK, NativePermissionResponses.DENIED);
                    } else {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK, NativePermissionResponses.NOT_DETERMINED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_PHONEBOOK, NativePermissionResponses.NOT_DETERMINED);
                    }
                }
                break;
            case Constants.PERMISSIONS_REQUEST_ACCESS_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.AUTHORIZED);
                    SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.AUTHORIZED);
                    // A gallery grant can make storage access available, so the media observers
                    // are registered now instead of waiting for the next onStart.
                    checkAndRegisterMediaObservers();
                } else {
                    if (PermissionUtils.isNeverShowAgain()) {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.DENIED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.DENIED);
                    } else {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.NOT_DETERMINED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_GALLERY, NativePermissionResponses.NOT_DETERMINED);
                    }
                }
                break;
            case Constants.PERMISSIONS_REQUEST_ACCESS_MICROPHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_MICROPHONE, NativePermissionResponses.AUTHORIZED);
                    SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_MICROPHONE, NativePermissionResponses.AUTHORIZED);
                } else {
                    if (PermissionUtils.isNeverShowAgain()) {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_MICROPHONE, NativePermissionResponses.DENIED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_MICROPHONE, NativePermissionResponses.DENIED);
                    } else {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_MICROPHONE, NativePermissionResponses.NOT_DETERMINED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_MICROPHONE, NativePermissionResponses.NOT_DETERMINED);
                    }
                }
                break;
            case Constants.PERMISSIONS_REQUEST_ACCESS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_LOCATION, NativePermissionResponses.AUTHORIZED);
                    SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_LOCATION, NativePermissionResponses.AUTHORIZED);
                } else {
                    if (PermissionUtils.isNeverShowAgain()) {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_LOCATION, NativePermissionResponses.DENIED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_LOCATION, NativePermissionResponses.DENIED);
                    } else {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_ACCESS_LOCATION, NativePermissionResponses.NOT_DETERMINED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_ACCESS_LOCATION, NativePermissionResponses.NOT_DETERMINED);
                    }
                }
                break;
            case Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    permissionRequestResult(Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, NativePermissionResponses.AUTHORIZED);
                    SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, NativePermissionResponses.AUTHORIZED);
                    // Same as the gallery case; checkAndRegisterMediaObservers checks
                    // WRITE_EXTERNAL_STORAGE itself and does nothing if the observers already
                    // exist.
                    checkAndRegisterMediaObservers();
                } else {
                    if (PermissionUtils.isNeverShowAgain()) {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, NativePermissionResponses.DENIED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, NativePermissionResponses.DENIED);
                    } else {
                        permissionRequestResult(Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, NativePermissionResponses.NOT_DETERMINED);
                        SessionUtils.setPermissionStatus(SessionUtils.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, NativePermissionResponses.NOT_DETERMINED);
                    }
                }
                break;
        }
    }

    public native static void gotDeeplink(final String deeplink);

    /**
     * Returns the token exactly as FirebaseInstanceId reports it, which can be null before one has
     * been generated.
     */
    public static String getFCMToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Three independent clean-up steps, each in its own try block so that a failure in one does
     * not skip the others: delete the Firebase instance ID, reset the launcher badge count to 0,
     * and cancel all posted notifications.
     */
    public static void deleteFirebaseInstance() {

        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception ex) {
            Log.e(TAG, "*******************************************");
            Log.e(TAG, "KuendeActivity::deleteFirebaseInstance FAILED");
            Log.e(TAG, ex.getMessage());
            Log.e(TAG, "*******************************************");
        }

        try {
            ShortcutBadger.applyCount(KuendeApplication.getInstance(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            NotificationManager notificationManager = (NotificationManager) KuendeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            //Cancel all notifications in notification center.
            notificationManager.cancelAll();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * The URL and the background color are passed as string extras under fixed keys, which the
     * target activity must read under the same names.
     */
    public void openWebView(@NonNull final String targetURL, @NonNull final String color) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("UrlKeyPassedToLoad", targetURL);
        intent.putExtra("BackgroundColorKeyPassed", color);
        this.startActivity(intent);
    }

    /**
     * Plays assets/sounds/<soundName>.mp3 once. soundLevel is read as a percentage, so 50 gives a
     * volume of 0.5 on both channels. Any exception, such as a missing asset, is printed and
     * nothing plays.
     */
    public void playRawSound(final int usage, final String soundName, int soundLevel) {
        try {
            AssetFileDescriptor afd = getAssets().openFd("sounds/"+soundName+".mp3");
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once the data source is set; the player does not need it
            // afterwards.
            afd.close();
            float volume = soundLevel / 100f;
            player.setVolume(volume, volume);
            // Audio attributes exist only from Lollipop on, and only the notification usage gets
            // explicit attributes; any other usage value keeps the player's default.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (usage == AudioAttributes.USAGE_NOTIFICATION) {
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                }
            }
            // prepare is synchronous, so the sound is loaded before start is called.
            player.prepare();
            // The player is freed once the sound has played.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            player.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog(final String title, final String message) {
        // No dialog is built for an activity that is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            // The handler is created lazily and bound to the looper of the thread that first calls
            // this method; each dialog is posted to it.
            if (handler == null) {
                handler = new Handler();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(KuendeActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }
    }

    public void showStatusBar() {
        // Full screen is only toggled while no positive notch height is known; with a notch the
        // flag is left unchanged.
        if (notchHeight <= 0)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideStatusBar() {
        if (notchHeight <= 0)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public boolean isStatusBarShown() {
        // Reads the live window flags, so the result reflects the last change made through either
        // path.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    public void checkAndRegisterMediaObservers() {
        // Without WRITE_EXTERNAL_STORAGE nothing is registered and both fields stay null. Once
        // registered, a later grant registers nothing more.
        if (photosObserver == null && PermissionUtils.isPermissionGranted(KuendeActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            photosObserver = new PhotosObserver();
            videosObserver = new VideosObserver();

            // Each registration is in its own try block, so a failure on images still lets videos
            // be registered; failures are reported to Crashlytics.
            try {
                KuendeApplication.getInstance().getApplicationContext().
                        getContentResolver().
                        registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                false, photosObserver);
                Log.d(TAG, "Registered photos content observer");
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
            try {
                KuendeApplication.getInstance().getApplicationContext().
                        getContentResolver().
                        registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                false, videosObserver);
                Log.d(TAG, "Registered videos content observer");
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Cancels every notification id stored under "socialNotificationIdList" and then removes that
     * list, so the next onStart does not try to cancel the same ids again.
     */
    void removeSocialNotifications() {
        ArrayList<String> socialNotificationIds = Constants.getInstance().
                getSharedPrefUtil(KuendeApplication.getInstance().getApplicationContext())
                .getList("socialNotificationIdList");

        Utils.cancelNotifications(KuendeApplication.getInstance().getApplicationContext(),
                socialNotificationIds, -1000);
        // The list is removed even if cancelling failed, so those ids are not retried.
        Constants.getInstance().getSharedPrefUtil(KuendeApplication.getInstance().getApplicationContext()).remove("socialNotificationIdList");
    }

    /**
     * The provider is started through a post on the content view's first child, so it starts when
     * that view runs its queued work rather than during onCreate. If the root or child view is
     * missing, the provider is created but never started; onResume, onPause and onDestroy still
     * use it because they only check it for null.
     */
    void registerKeyboardProvider() {
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        ViewGroup rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            View containerView = rootView.getChildAt(0);
            if (containerView != null) {
                containerView.post(new Runnable() {
                    @Override
                    public void run() {
                        keyboardHeightProvider.start();
                    }
                });
            }
        }
    }

    void registerNetworkConnectivityListener() {

        // Listens for the connectivity broadcast; the receiver reports through the
        // NetworkStateObserver callbacks on this activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.setNetworkStateObserver(this);
        // Registered on the activity context, matching the unregisterReceiver call in onDestroy.
        this.registerReceiver(networkChangeReceiver, intentFilter);
    }

    /**
     * Reads a long stored under "KEY_" plus buttonKey (0 when absent) and reduces it modulo
     * Integer.MAX_VALUE so it fits an int; for example, 2147483650 becomes 3. The key entry is
     * always removed. The entry named by that id is removed only when the id is non-zero.
     */
    void clearNotificationForKey(@NonNull String buttonKey) {
        int notificationId = (int) (Constants.getInstance().getSharedPrefUtil(getApplicationContext())
                .getLong("KEY_".concat(buttonKey), 0) % Integer.MAX_VALUE);
        Constants.getInstance().getSharedPrefUtil(getApplicationContext()).remove("KEY_".concat(buttonKey));
        if (notificationId != 0) {
            Constants.getInstance().getSharedPrefUtil(getApplicationContext()).remove(String.valueOf(notificationId));
        }
    }

    //KeyboardHeightObserver
    @Override
    public void onKeyboardHeightChanged(int height, int orientation, Rect rect) {
        final String DISPLAY_ORIENTATION_PORT = "portrait";
        final String DISPLAY_ORIENTATION_LAND = "landscape";

        // The orientation label is only used in the debug log below.
        String orientationString = orientation == Configuration.ORIENTATION_PORTRAIT ? DISPLAY_ORIENTATION_PORT : DISPLAY_ORIENTATION_LAND;
        Log.d(TAG, "onKeyboardHeightChanged: " + height + " " + orientationString);

        // A zero height is dropped when the last height was also zero or below, which includes the
        // initial 0. For example, heights 0, 300, 0, 0 forward only 300 and the first 0 that
        // follows it.
        if (height == 0 && lastHeight <= 0) {
            lastHeight = height;
            return;
        }

        // Sends the center and width of the reported rectangle, but the height argument passed in,
        // not the rectangle's height.
        NativeController.notifiedKeyboardRectangle(rect.centerX(), rect.centerY(), rect.width(), height);
        lastHeight = height;
    }

    //NetworkStateObserver
    public native static void notifyNetworkConnectivityChanged(boolean state);

    public native static void notifyNetworkConnecting(boolean state);

    public native static void notifyTypeWifiConnected(boolean state);

    public native static void notifyTypeMobileConnected(boolean state);

    public native static void notifyTypeBluetoothConnected(boolean state);

    public native static void notifyTypeEthernetConnected(boolean state);

    public native static void notifyTypeWimaxConnected(boolean state);

    /**
     * Each NetworkStateObserver callback below passes its state to the matching native method. It
     * catches UnsatisfiedLinkError so that a missing native binding only prints a stack trace
     * instead of crashing the broadcast handling.
     */
    @Override
    public void onNetworkConnectivityChanged(boolean state) {
        try {
            notifyNetworkConnectivityChanged(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNetworkConnecting(boolean state) {
        try {
            notifyNetworkConnecting(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTypeWifiConnected(boolean state) {
        try {
            // Same pattern as above, for Wi-Fi.
            notifyTypeWifiConnected(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTypeMobileConnected(boolean state) {
        try {
            // Same pattern as above, for mobile data.
            notifyTypeMobileConnected(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTypeBluetoothConnected(boolean state) {
        try {
            // Same pattern as above, for Bluetooth.
            notifyTypeBluetoothConnected(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTypeEthernetConnected(boolean state) {
        try {
            // Same pattern as above, for Ethernet.
            notifyTypeEthernetConnected(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTypeWimaxConnected(boolean state) {
        try {
            // Same pattern as above, for WiMAX.
            notifyTypeWimaxConnected(state);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }
}
