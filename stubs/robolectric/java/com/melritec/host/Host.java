// Stand-in for the Qt host's native side: every `native` method of the app is answered here, as
// Robolectric shadows (robolectric.properties lists them). Each call and its arguments are
// recorded, where runs and tests read them, and printed. notificationStringFromJNI returns the
// push JSON that it is given.
package com.melritec.host;

import android.graphics.Bitmap;

import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.controllers.NativeController;
import com.melritec.kuende.services.FCMIDService;
import com.melritec.kuende.services.FCMService;
import com.melritec.kuende.services.FileDownloadService;
import com.melritec.kuende.services.PhoneContactService;
import com.melritec.kuende.services.PhotoFetchService;
import com.melritec.kuende.services.impl.NetworkingService;
import com.melritec.kuende.utils.BitmapUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each shadowed method hands its name and arguments to record, which appends a Call to one static
 * list while holding that list's lock. calls() returns a copy taken under the same lock, and
 * calls(name) filters that copy, so readers never hold the lock while they iterate. The list lasts
 * for the whole JVM and is emptied only by reset, which the plugin runs before each test.
 */
public final class Host {

    /**
     * One native call as the host received it.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            List<String> shown = new ArrayList<>();
            for (Object arg : args) {
                shown.add(arg instanceof byte[] ? new String((byte[]) arg) : String.valueOf(arg));
            }
            return name + shown;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private Host() {
    }

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("host <- " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * The calls of that name, in the order they came.
     */
    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /**
     * Clears the list before each test (a Robolectric plugin, registered in META-INF/services;
     * @Resetter methods run only for shadows of a generated ShadowProvider, which these are not).
     */
    public static final class ResetBeforeEachTest implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            reset();
        }
    }

    @Implements(value = KuendeActivity.class, isInAndroidSdk = false)
    public static class KuendeActivityNatives extends ShadowActivity {
        @Implementation
        protected static void facebookLoginSuccess(String userID, boolean hasEmail) {
            record("facebookLoginSuccess", userID, hasEmail);
        }

        @Implementation
        protected static void facebookLoginCancel() {
            record("facebookLoginCancel");
        }

        @Implementation
        protected static void facebookLoginError(String error) {
            record("facebookLoginError", error);
        }

        @Implementation
        protected static void googleLoginSuccess(String idToken) {
            record("googleLoginSuccess", idToken);
        }

        @Implementation
        protected static void googleLoginCancel() {
            record("googleLoginCancel");
        }

        @Implementation
        protected static void googleLoginError(String error) {
            record("googleLoginError", error);
        }

        @Implementation
        protected static void permissionRequestResult(int requestCode, int status) {
            record("permissionRequestResult", requestCode, status);
        }

        @Implementation
        protected static void gotDeeplink(String deeplink) {
            record("gotDeeplink", deeplink);
        }

        @Implementation
        protected static void notifyNetworkConnectivityChanged(boolean state) {
            record("notifyNetworkConnectivityChanged", state);
        }

        @Implementation
        protected static void notifyNetworkConnecting(boolean state) {
            record("notifyNetworkConnecting", state);
        }

        @Implementation
        protected static void notifyTypeWifiConnected(boolean state) {
            record("notifyTypeWifiConnected", state);
        }

        @Implementation
        protected static void notifyTypeMobileConnected(boolean state) {
            record("notifyTypeMobileConnected", state);
        }

        @Implementation
        protected static void notifyTypeBluetoothConnected(boolean state) {
            record("notifyTypeBluetoothConnected", state);
        }

        @Implementation
        protected static void notifyTypeEthernetConnected(boolean state) {
            record("notifyTypeEthernetConnected", state);
        }

        @Implementation
        protected static void notifyTypeWimaxConnected(boolean state) {
            record("notifyTypeWimaxConnected", state);
        }
    }

    @Implements(value = NativeController.class, isInAndroidSdk = false)
    public static class NativeControllerNatives {
        @Implementation
        protected static void notifiedKeyboardRectangle(int x, int y, int width, int height) {
            record("notifiedKeyboardRectangle", x, y, width, height);
        }
    }

    @Implements(value = PhotoFetchService.class, isInAndroidSdk = false)
    public static class PhotoFetchServiceNatives {
        @Implementation
        protected static void photosSuccessResponse(String photos) {
            record("photosSuccessResponse", photos);
        }

        @Implementation
        protected static void photosFailResponse(String error) {
            record("photosFailResponse", error);
        }

        @Implementation
        protected static void fetchPhotoSuccessResponse(String path) {
            record("fetchPhotoSuccessResponse", path);
        }

        @Implementation
        protected static void fetchPhotoFailResponse(String error) {
            record("fetchPhotoFailResponse", error);
        }

        @Implementation
        protected static void fetchVideoSuccessResponse(String path) {
            record("fetchVideoSuccessResponse", path);
        }

        @Implementation
        protected static void fetchVideoFailResponse(String error) {
            record("fetchVideoFailResponse", error);
        }

        @Implementation
        protected static void fetchedMediaForAlbum(String json) {
            record("fetchedMediaForAlbum", json);
        }
    }

    @Implements(value = BitmapUtils.class, isInAndroidSdk = false)
    public static class BitmapUtilsNatives {
        @Implementation
        protected static void gotBitmap(Bitmap bitmap) {
            record("gotBitmap", bitmap);
        }

        @Implementation
        protected static void videoThumbnailSuccess(String videoPath, String thumbnailPath) {
            record("videoThumbnailSuccess", videoPath, thumbnailPath);
        }

        @Implementation
        protected static void videoThumbnailFail(String videoPath, String error) {
            record("videoThumbnailFail", videoPath, error);
        }
    }

    @Implements(value = FileDownloadService.class, isInAndroidSdk = false)
    public static class FileDownloadServiceNatives {
        @Implementation
        protected static void fileDownloadedSuccess(String url, int cacheDuration, int downloadType, String fileName) {
            record("fileDownloadedSuccess", url, cacheDuration, downloadType, fileName);
        }

        @Implementation
        protected static void fileDownloadedFail(String url, int cacheDuration, int downloadType, String fileName) {
            record("fileDownloadedFail", url, cacheDuration, downloadType, fileName);
        }

        @Implementation
        protected static void fileDownloadedProgress(String url, int downloadType, double progress) {
            record("fileDownloadedProgress", url, downloadType, progress);
        }
    }

    @Implements(value = PhoneContactService.class, isInAndroidSdk = false)
    public static class PhoneContactServiceNatives {
        @Implementation
        protected static void contactsResponse(String contactsJson) {
            record("contactsResponse", contactsJson);
        }

        @Implementation
        protected static void contactsFailResponse(String message) {
            record("contactsFailResponse", message);
        }
    }

    @Implements(value = NetworkingService.class, isInAndroidSdk = false)
    public static class NetworkingServiceNatives {
        @Implementation
        protected static void gotRequestResponse(String jsonObject, byte[] data) {
            record("gotRequestResponse", jsonObject, data);
        }

        @Implementation
        protected static void gotRequestProgressCallback(String uploadId, double percent) {
            record("gotRequestProgressCallback", uploadId, percent);
        }

        @Implementation
        protected static void gotRequestErrorResponse(String errorJsonObject, byte[] data) {
            record("gotRequestErrorResponse", errorJsonObject, data);
        }
    }

    @Implements(value = FCMService.class, isInAndroidSdk = false)
    public static class FCMServiceNatives extends ShadowIntentService {
        @Implementation
        protected String notificationStringFromJNI(String fcmString, String cacheDir) {
            record("notificationStringFromJNI", fcmString, cacheDir);
            return fcmString;
        }
    }

    @Implements(value = FCMIDService.class, isInAndroidSdk = false)
    public static class FCMIDServiceNatives extends ShadowService {
        @Implementation
        protected void tokenRefreshed(String token) {
            record("tokenRefreshed", token);
        }
    }
}
