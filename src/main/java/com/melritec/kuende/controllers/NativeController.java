/*
 * Static bridge that exposes device features as plain strings and ints: permission checks and
 * requests, contacts, sharing, SMS, email, dialer, maps and store intents, status bar control,
 * haptics, badges and Crashlytics logging. Init stores the current KuendeActivity in a weak
 * reference. The methods that need that activity return early, return a default or read saved
 * state when it is unset or collected. UI changes are posted with runOnUiThread, while intents
 * started from the application context add FLAG_ACTIVITY_NEW_TASK. Permission checks save a
 * granted result through SessionUtils under the request code and fall back to the saved value when
 * not granted.
 */
package com.melritec.kuende.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.melritec.kuende.KuendeApplication;
import com.melritec.kuende.R;
import com.melritec.kuende.activities.KuendeActivity;
import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.data.Contact;
import com.melritec.kuende.exceptions.CrashlyticsErrorException;
import com.melritec.kuende.utils.PermissionUtils;
import com.melritec.kuende.utils.SessionUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NativeController {

    public static final String TAG = NativeController.class.getSimpleName();
    /**
     * Request codes 101 to 106 are passed to PermissionUtils. As strings they are also the
     * SessionUtils keys for each saved permission status, e.g. camera uses "101".
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_CAMERA = 101;
    private static final int PERMISSIONS_REQUEST_ACCESS_PHONEBOOK = 102;
    private static final int PERMISSIONS_REQUEST_ACCESS_GALLERY = 103;
    private static final int PERMISSIONS_REQUEST_ACCESS_MICROPHONE = 104;
    private static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 105;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 106;
    /**
     * Vibration length in milliseconds used by emitHapticFeedback.
     */
    private static final int HAPTIC_FEEDBACK_DURATION_MILIS = 25;
    /**
     * Null until Init runs; the weak reference does not keep a destroyed activity alive, so get()
     * may return null and callers check it.
     */
    public static WeakReference<KuendeActivity> instanceActivity;
    static boolean mIsKeyboardOpened;
    /**
     * "none" is the no-pending-link marker that getDeeplink resets to.
     */
    public static String deeplink = "none";

    /**
     * Read-once: returns the pending link and resets it, so two calls in a row give the link and
     * then "none".
     */
    final static String getDeeplink() {
        String returnDeeplink = deeplink;
        deeplink = "none";

        return returnDeeplink;
    }

    public static void emitHapticFeedback(Context context) {
        // get vibrators
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Only API levels above 26 with amplitude control get a one-shot VibrationEffect at
            // default amplitude. Level 26 and below, and devices without amplitude control, use
            // the duration-only call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createOneShot(HAPTIC_FEEDBACK_DURATION_MILIS, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // This method was deprecated in API level 26
                vibrator.vibrate(HAPTIC_FEEDBACK_DURATION_MILIS);
            }
        }
    }

    /**
     * Status codes the isAccess methods return: 1 granted, -1 denied, 0 not yet decided.
     */
    static public class NativePermissionResponses {
        public static final int AUTHORIZED = 1;
        public static final int DENIED = -1;
        public static final int NOT_DETERMINED = 0;
    }

    /**
     * Deletes the files directly inside temp/app_cache under the app's external files dir.
     * File.delete fails on a non-empty subfolder, so nested content stays.
     */
    public static void clearMediaCache(Context context) {
        // delete temp files
        File videosDirectory = new File(context.getExternalFilesDir(null) + File.separator + "temp/app_cache");

        if (videosDirectory.exists()) {
            for (File file : videosDirectory.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * ShortcutBadger sets the launcher icon count; any exception it throws is printed and reported
     * to Crashlytics instead of reaching the caller.
     */
    static void setBadge(final Context context, final int count) {
        try {
            ShortcutBadger.applyCount(context, count);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private static View getRootView(Activity context) {
        return ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Both values are saved through SessionUtils. RetrofitComponent reads absolute_url only when
     * first built, so a new URL does not change an instance already created.
     */
    public static void setRequestHeader(String headers, String serverURL) {
        // save in shared preferences for future app session
        SessionUtils.setRequestHeader("request_headers", headers);
        SessionUtils.setRequestHeader("absolute_url", serverURL);
    }

    /**
     * Removes every entry from the request preferences; commit writes them out before returning.
     */
    public static void clearSessionCache() {
        // clear cache
        SessionUtils.getRequestPreferences().edit().clear().commit();
    }

    /**
     * View work must run on the main thread, so the dialog call is posted with runOnUiThread;
     * nothing happens without a registered activity.
     */
    public static void showDialog(final String title, final String message) {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        instanceActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                instanceActivity.get().showDialog(title, message);
            }
        });

    }

    /**
     * Thin wrappers over Crashlytics that attach a user id, a custom key-value pair or a log line
     * to later reports.
     */
    public static void setFabricUserIdentifier(String userId) {
        Crashlytics.setUserIdentifier(userId);
    }

    public static void setFabricKey(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void logToFabric(String message) {
        Crashlytics.log(message);
    }

    /**
     * Records a non-fatal CrashlyticsErrorException built from the given class name, so it is
     * reported without crashing the app.
     */
    public static void logCrashlyticsError(String className) {
        Crashlytics.logException(new CrashlyticsErrorException(className));
    }

    /**
     * Returns 1 when the activity reports a visible status bar and 0 when it is hidden, and also 0
     * when no activity is registered.
     */
    public static int getStatusBar() {
        if (instanceActivity != null && instanceActivity.get() != null) {
            if (instanceActivity.get().isStatusBarShown()) {
                return 1;
            } else {
                return 0;
            }
        }

        return 0;// error
    }

    /**
     * Posted to the UI thread because it changes window state; no-op without an activity.
     */
    public static void showStatusBar() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        instanceActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                instanceActivity.get().showStatusBar();
            }
        });
    }

    public static void hideStatusBar() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        instanceActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                instanceActivity.get().hideStatusBar();
            }
        });
    }

    /**
     * Any value other than 3, such as 0 or 2, marks the app as not in the foreground in the shared
     * KuendeActivity flag.
     */
    public static void appDidChangeState(int state) {
        // 3: The app is in the foreground

        if (state == 3) {
            KuendeActivity.appIsInForeground = true;
        } else {
            KuendeActivity.appIsInForeground = false;
        }
    }

    /**
     * moveTaskToBack(true) sends the whole task back even when this activity is not the task root.
     */
    public static void moveAppToBackgroud() {
        // minimize app
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }
        instanceActivity.get().moveTaskToBack(true);
    }

    /**
     * Must run before the activity-dependent methods; a later call replaces the earlier activity.
     */
    public static void Init(@NonNull final KuendeActivity activity) {
        instanceActivity = new WeakReference<>(activity);
    }

    /**
     * Builds a JSON array of contacts that have phone numbers by reading the Contactables table
     * sorted by the primary sort key. Rows sharing a contact id merge into one Contact, so a
     * contact with two phone rows yields one entry with two numbers, in first-seen order. A null
     * cursor or no matching rows gives an empty array. Reading contacts requires the READ_CONTACTS
     * grant.
     */
    static String getContacts() {
        // The TypeToken keeps the List<Contact> element type for Gson serialization.
        Type type = new TypeToken<List<Contact>>() {
        }.getType();


        final ArrayList<Contact> deviceContacts = new ArrayList<>();

        // Maps contact id to the Contact already created, so later rows of that contact add to it
        // instead of creating a duplicate.
        final LongSparseArray<Contact> contactMap = new LongSparseArray<Contact>();

        String[] projection = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.CONTACT_ID, // This is weird, but is actually the contact id
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };
        String[] selectionArgs = {Phone.CONTENT_ITEM_TYPE};
        String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;
        String selection = ContactsContract.Data.MIMETYPE + " in  (?, ?)";
        Uri uri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;

        // grab cursor with all contacts and details
        Cursor cursor = KuendeApplication.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            // Column indices
            int mimeTypeIdx = cursor.getColumnIndex(Data.MIMETYPE);
            int idIdx = cursor.getColumnIndex(Data.CONTACT_ID);
            int hasPhoneIdx = cursor.getColumnIndex(Data.HAS_PHONE_NUMBER);
            int photoUriIdx = cursor.getColumnIndex(Contacts.Photo.PHOTO_URI);
            int displayNameIdx = cursor.getColumnIndex(Data.DISPLAY_NAME_PRIMARY);
            int numberIdx = cursor.getColumnIndex(Phone.NUMBER);

            // Use known column indices instead of slower content provider columns
            while (cursor.moveToNext()) {
                // Rows of contacts without any phone number are skipped before a Contact is
                // created.
                if (cursor.getInt(hasPhoneIdx) == 0)
                    continue;
                long id = cursor.getLong(idIdx);

                Contact contact = contactMap.get(id);
                if (contact == null) {
                    contact = new Contact(cursor.getString(displayNameIdx), cursor.getString(photoUriIdx));
                    contactMap.put(id, contact);
                    deviceContacts.add(contact);
                }
                String mimeType = cursor.getString(mimeTypeIdx);
                String number = cursor.getString(numberIdx);

                // Only rows of the phone data kind contribute a number.
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.addPhoneNumber(number);
                }
            }
            cursor.close();
        }

        return GsonComponent.getInstance().getGson().toJson(deviceContacts, type);
    }

    /**
     * Opens the SMS app with the number in an smsto URI and the text in the sms_body extra.
     * Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. A failure such as no
     * matching app is printed and swallowed.
     */
    public static void sendSms(final String phoneNumber, final String message) {

        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse(
                        new StringBuilder()
                                .append("smsto:")
                                .append(phoneNumber).toString()
                )
        );
        smsIntent.putExtra("sms_body", message);
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            KuendeApplication.getInstance().startActivity(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void shareText(final String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        // Null or empty text is sent as an empty string.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? "" : text);

        try {
            // The chooser lets the user pick the target app; NEW_TASK goes on the chooser because
            // it is started from the application context.
            Intent actionIntent = Intent.createChooser(sharingIntent, "Share via");
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KuendeApplication.getInstance().startActivity(actionIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendSupportEmail(final String emailTo, final String subject, final String title) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + emailTo)
        );
        // The subject gets a platform prefix, e.g. "Login" becomes "[Android] Login"; title is the
        // chooser heading.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Android] " + subject);

        try {
            Intent actionIntent = Intent.createChooser(emailIntent, title);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KuendeApplication.getInstance().startActivity(actionIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same mailto chooser as sendSupportEmail but with no subject extra.
     */
    public static void sendEmailTo(final String emailTo, final String title) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + emailTo)
        );

        try {
            Intent actionIntent = Intent.createChooser(emailIntent, title);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KuendeApplication.getInstance().startActivity(actionIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * userCountry is the default region for numbers written without an international prefix.
     * isPossibleNumber checks the length for that region, not whether the number is assigned.
     * Input that cannot parse, such as text with no digits, returns false.
     */
    public static boolean isValidPhoneNumber(String number, String userCountry) {
        try {
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, userCountry);
            return PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Returns only AUTHORIZED or DENIED, never NOT_DETERMINED, and saves nothing, unlike the other
     * isAccess methods.
     */
    public static int isAccessPush() {
        return NotificationManagerCompat.from(KuendeApplication.getInstance()).areNotificationsEnabled()
                ? NativePermissionResponses.AUTHORIZED : NativePermissionResponses.DENIED;
    }

    /**
     * ACTION_DIAL fills the number into the dialer without calling. No NEW_TASK flag is added, so
     * the context should be an activity.
     */
    public static void dialNumber(Context context, String phoneNumber) {
        Uri number = Uri.parse("tel:" + phoneNumber);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        context.startActivity(callIntent);
    }

    /**
     * ActivityNotFoundException is not caught here, so a link no installed app can open reaches
     * the caller.
     */
    public static void openLinkInBrowser(Context context, String link) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(browserIntent);
    }

    public static void listenKeyboardHeight() {
    }

    /**
     * Native method: its body comes from a JNI library, and calling it before that library is
     * loaded throws UnsatisfiedLinkError.
     */
    public static native void notifiedKeyboardRectangle(int x, int y, int width, int height);


    /**
     * If READ_EXTERNAL_STORAGE is granted, AUTHORIZED is returned and saved under "103". Otherwise
     * the saved value decides: a saved DENIED stays DENIED. Anything else gives NOT_DETERMINED,
     * including a saved AUTHORIZED whose grant has since been revoked. With no activity registered
     * the granted check is false, so only the saved value counts.
     */
    public static int isAccessGalleryGranted() {
        int iGalleryReadReturnValue = NativePermissionResponses.DENIED;
        boolean result = instanceActivity != null &&instanceActivity.get() != null && PermissionUtils.isPermissionGranted(instanceActivity.get(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result) {
            iGalleryReadReturnValue = NativePermissionResponses.AUTHORIZED;
            SessionUtils.setPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_GALLERY), iGalleryReadReturnValue);
        } else {
            // Read saved preferences permissions, values can be: NativePermissionResponses.NOT_DETERMINED, NativePermissionResponses.DENIED, NativePermissionResponses.AUTHORIZED
            // If it was saved as denied return denied, else return not determined
            iGalleryReadReturnValue = SessionUtils.getPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_GALLERY)) == NativePermissionResponses.DENIED ? NativePermissionResponses.DENIED : NativePermissionResponses.NOT_DETERMINED;
        }

        return iGalleryReadReturnValue;
    }

    /**
     * Same pattern as isAccessGalleryGranted for RECORD_AUDIO, keyed "104".
     */
    public static int isAccessMicrophoneGranted() {
        int iMicrophoneReadReturnValue = NativePermissionResponses.DENIED;
        boolean result = instanceActivity != null && instanceActivity.get() != null && PermissionUtils.isPermissionGranted(instanceActivity.get(), Manifest.permission.RECORD_AUDIO);
        if (result) {
            iMicrophoneReadReturnValue = NativePermissionResponses.AUTHORIZED;
            SessionUtils.setPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_MICROPHONE), iMicrophoneReadReturnValue);
        } else {
            // Read saved preferences permissions, values can be: NativePermissionResponses.NOT_DETERMINED, NativePermissionResponses.DENIED, NativePermissionResponses.AUTHORIZED
            // If it was saved as denied return denied, else return not determined
            iMicrophoneReadReturnValue = SessionUtils.getPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_MICROPHONE)) == NativePermissionResponses.DENIED ? NativePermissionResponses.DENIED : NativePermissionResponses.NOT_DETERMINED;
        }

        return iMicrophoneReadReturnValue;
    }

    /**
     * Same pattern for WRITE_EXTERNAL_STORAGE, keyed "106"; requestAccessMicrophone also asks for
     * this permission, but under code 104.
     */
    public static int isWriteExternalStorageActivated() {
        int iWriteExternalReturnValue = NativePermissionResponses.DENIED;
        boolean result = instanceActivity != null && instanceActivity.get() != null && PermissionUtils.isPermissionGranted(instanceActivity.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result) {
            iWriteExternalReturnValue = NativePermissionResponses.AUTHORIZED;
            SessionUtils.setPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE), iWriteExternalReturnValue);
        } else {
            // Read saved preferences permissions, values can be: NativePermissionResponses.NOT_DETERMINED, NativePermissionResponses.DENIED, NativePermissionResponses.AUTHORIZED
            // If it was saved as denied return denied, else return not determined
            iWriteExternalReturnValue = SessionUtils.getPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)) == NativePermissionResponses.DENIED ? NativePermissionResponses.DENIED : NativePermissionResponses.NOT_DETERMINED;
        }

        return iWriteExternalReturnValue;
    }

    /**
     * Same pattern for CAMERA, keyed "101".
     */
    public static int isAccessCameraGranted() {
        int iCameraReadReturnValue = NativePermissionResponses.DENIED;
        boolean result = instanceActivity != null && instanceActivity.get() != null && PermissionUtils.isPermissionGranted(instanceActivity.get(), Manifest.permission.CAMERA);
        if (result) {
            iCameraReadReturnValue = NativePermissionResponses.AUTHORIZED;
            SessionUtils.setPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_CAMERA), iCameraReadReturnValue);
        } else {
            // Read saved preferences permissions, values can be: NativePermissionResponses.NOT_DETERMINED, NativePermissionResponses.DENIED, NativePermissionResponses.AUTHORIZED
            // If it was saved as denied return denied, else return not determined
            iCameraReadReturnValue = SessionUtils.getPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_CAMERA)) == NativePermissionResponses.DENIED ? NativePermissionResponses.DENIED : NativePermissionResponses.NOT_DETERMINED;
        }
        return iCameraReadReturnValue;
    }

    /**
     * Same pattern for READ_CONTACTS, keyed "102"; getContacts depends on this grant.
     */
    public static int isAccessPhonebookGranted() {
        int iPhoneBookReadReturnValue = NativePermissionResponses.DENIED;
        boolean result = instanceActivity != null && instanceActivity.get() != null && PermissionUtils.isPermissionGranted(instanceActivity.get(), Manifest.permission.READ_CONTACTS);
        if (result) {
            iPhoneBookReadReturnValue = NativePermissionResponses.AUTHORIZED;
            SessionUtils.setPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_PHONEBOOK), iPhoneBookReadReturnValue);
        } else {
            // Read saved preferences permissions, values can be: NativePermissionResponses.NOT_DETERMINED, NativePermissionResponses.DENIED, NativePermissionResponses.AUTHORIZED
            // If it was saved as denied return denied, else return not determined
            iPhoneBookReadReturnValue = SessionUtils.getPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_PHONEBOOK)) == NativePermissionResponses.DENIED ? NativePermissionResponses.DENIED : NativePermissionResponses.NOT_DETERMINED;
        }

        return iPhoneBookReadReturnValue;
    }

    /**
     * Same pattern for ACCESS_FINE_LOCATION, keyed "105"; a coarse-only grant counts as not
     * granted.
     */
    public static int isAccessLocationGranted() {
        int locationStatus = NativePermissionResponses.DENIED;
        boolean result = instanceActivity != null && instanceActivity.get() != null && PermissionUtils.isPermissionGranted(instanceActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (result) {
            locationStatus = NativePermissionResponses.AUTHORIZED;
            SessionUtils.setPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_LOCATION), locationStatus);
        } else {
            // Read saved preferences permissions, values can be: NativePermissionResponses.NOT_DETERMINED, NativePermissionResponses.DENIED, NativePermissionResponses.AUTHORIZED
            // If it was saved as denied return denied, else return not determined
            locationStatus = SessionUtils.getPermissionStatus(String.valueOf(PERMISSIONS_REQUEST_ACCESS_LOCATION)) == NativePermissionResponses.DENIED ? NativePermissionResponses.DENIED : NativePermissionResponses.NOT_DETERMINED;
        }

        return locationStatus;
    }

    public static void requestAccessPush() {
    }

    /**
     * The PermissionUtils result is only logged and nothing is returned, so the status has to be
     * read afterwards with isAccessCameraGranted.
     */
    public static void requestAccessCamera() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        boolean result = PermissionUtils.requestPermission(instanceActivity.get(), Manifest.permission.CAMERA, PERMISSIONS_REQUEST_ACCESS_CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (result) {
            Log.d(TAG, "requestAccessCamera: Granted");
        }
    }

    public static void requestAccessPhonebook() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        boolean result = PermissionUtils.requestPermission(instanceActivity.get(), Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_ACCESS_PHONEBOOK) == PackageManager.PERMISSION_GRANTED;
        if (result) {
            Log.d(TAG, "requestAccessPhoneBook: Granted");
        }
    }

    public static void requestAccessGallery() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        boolean result = PermissionUtils.requestPermission(instanceActivity.get(), Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_ACCESS_GALLERY) == PackageManager.PERMISSION_GRANTED;
        if (result) {
            Log.d(TAG, "requestAccessGallery: Granted");
        }
    }

    public static void requestAccessMicrophone() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        // RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are requested together under code 104; the
        // result is only logged.
        boolean result = PermissionUtils.requestPermissions(instanceActivity.get(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_ACCESS_MICROPHONE) == PackageManager.PERMISSION_GRANTED;
        if (result) {
            Log.d(TAG, "requestAccessMicrophone: Granted");
        }
    }

    /**
     * Unlike its siblings this is an instance method, so calling it needs a NativeController
     * object.
     */
    public void requestWriteExternalStorage() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        boolean result = PermissionUtils.requestPermission(instanceActivity.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (result) {
            Log.d(TAG, "requestWriteExternalStorage: Granted");
        }
    }

    public static void requestAccessLocation() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        boolean result = PermissionUtils.requestPermission(instanceActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_ACCESS_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (result) {
            Log.d(TAG, "requestAccessLocation: Granted");
        }
    }

    /**
     * setClassName aims the intent straight at the Google Maps activity, so no chooser appears. If
     * that app is missing, ActivityNotFoundException is not caught.
     */
    public static void openGoogleMapsUrl(String url) {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        instanceActivity.get().startActivity(navigation);
    }

    /**
     * Open GoogleMaps application and begin Google Maps navigation.
     *
     * @param sourceLatitude       latitude of source position
     * @param sourceLongitude      longitude of source position
     * @param destinationLatitude  latitude of destination position
     * @param destinationLongitude longitude of destination position
     */
    public static void redirectGetDirections(double sourceLatitude,
                                             double sourceLongitude,
                                             double destinationLatitude,
                                             double destinationLongitude) {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        // Locale.ENGLISH keeps a dot as the decimal separator, so commas only split latitude from
        // longitude. %f prints six decimals, e.g. 52.5 becomes 52.500000.
        String uriString = String.format(Locale.ENGLISH,
                "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                sourceLatitude,
                sourceLongitude,
                destinationLatitude,
                destinationLongitude);
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        instanceActivity.get().startActivity(navigation);
    }

    /**
     * Opens this app's system settings page. NEW_TASK allows a non-activity context, and
     * NO_HISTORY with EXCLUDE_FROM_RECENTS keep that screen out of the back stack and recents.
     */
    public static void startInstalledAppDetailsActivity(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Returns null in every case; its only effect is opening the settings page when an activity is
     * registered.
     */
    @Nullable
    public static String startInstalledAppDetailsActivity() {
        if (instanceActivity == null || instanceActivity.get() == null)
            return null;

        startInstalledAppDetailsActivity(instanceActivity.get());

        return null;
    }

    public static void sendDebugEmail(Context context, String logFilesPaths) {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_files_email_subject));


        // Paths are separated by semicolons, e.g. "a.log;b.log" attaches two file URIs through
        // EXTRA_STREAM.
        String[] files = logFilesPaths.split(";");
        ArrayList<Uri> uris = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            Uri u = Uri.fromFile(file);
            uris.add(u);
        }
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            // the user can choose the email client
            context.startActivity(Intent.createChooser(email, "Send email..."));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAppInPlayStore() {
        if (instanceActivity == null || instanceActivity.get() == null) {
            return;
        }

        // A package name ending in .staging1 loses that suffix before the store link is built.
        final String appPackageName = instanceActivity.get().getPackageName().replace(".staging1", "");
        // The store app's market scheme is tried first; if no app handles it, the
        // ActivityNotFoundException leads to the web listing opened in a browser instead.
        try {
            instanceActivity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            instanceActivity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }
}
