/*
 * Reads phone numbers from the Android contacts provider on an AsyncTask and groups the rows into
 * one Contact per contact id. It serialises the list to JSON with Gson and hands it to native code
 * through contactsResponse, or calls contactsFailResponse on error. The loader field allows only
 * one load at a time: getContacts starts one only when the field is null, and the field is cleared
 * when the task finishes or is cancelled.
 */
package com.melritec.kuende.services;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.melritec.kuende.KuendeApplication;
import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.data.Contact;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PhoneContactService {
    public static final String TAG = "PhoneContactService";

    private ContactsLoader loader;

    /**
     * Returns a status message, not contacts; the contacts arrive later through the native
     * callback.
     */
    public String getContacts() {
        if (loader == null) {
            loader = new ContactsLoader();
            loader.execute();

            return "Started fetching Contacts";
        }

        return "Already Fetching Contacts";
    }

    public static native void contactsResponse(String contactsJson);
    public static native void contactsFailResponse(String message);

    public void cancelContactsLoader() {
        if (loader != null) {
            // After cancel, AsyncTask skips onPostExecute, so neither native callback fires for a
            // cancelled load.
            loader.cancel(true);

            loader = null;
        }
    }

    class ContactsLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            // The TypeToken preserves the generic List<Contact> type so that Gson serialises each
            // element as a Contact.
            Type resultList = new TypeToken<List<Contact>>() {}.getType();

            ArrayList<Contact> results = new ArrayList<>();
            LongSparseArray<Contact> resultMap = new LongSparseArray<>();

            long start = System.currentTimeMillis();


            final String[] projection = new String[] {
                    Contactables.MIMETYPE,
                    Contactables.CONTACT_ID,
                    Contactables.PHOTO_URI,
                    Contactables.DISPLAY_NAME,
                    Contactables.HAS_PHONE_NUMBER,
                    Contactables.DATA,
                    Contactables.TYPE,
            };

            final String[] mimeTypes = new String[] {Phone.CONTENT_ITEM_TYPE};

            final String selection = Contactables.MIMETYPE + " in  (?, ?)";

            final Uri uri = Contactables.CONTENT_URI;
            // Rows come back ordered by the primary sort key, and contacts are added to results in
            // first-seen order, so the JSON follows that order.
            final String sort = Contactables.SORT_KEY_PRIMARY;


            try {
                Cursor c = KuendeApplication.getInstance().getContentResolver().query(uri, projection, selection, mimeTypes, sort);
                if (c != null) {
                    final int mimeTypeIdx = c.getColumnIndex(Contactables.MIMETYPE);
                    final int idIdx = c.getColumnIndex(Contactables.CONTACT_ID);
                    final int hasPhoneIdx = c.getColumnIndex(Contactables.HAS_PHONE_NUMBER);
                    final int photoUriIdx = c.getColumnIndex(Contactables.PHOTO_URI);
                    final int nameIdx = c.getColumnIndex(Contactables.DISPLAY_NAME);
                    final int dataIdx = c.getColumnIndex(Contactables.DATA);

                    while (c.moveToNext()) {

                        // Rows whose contact has no phone number are skipped before a Contact is
                        // created.
                        if (c.getInt(hasPhoneIdx) == 0) {
                            continue;
                        }

                        long id = c.getLong(idIdx);
                        Contact contact = resultMap.get(id);

                        // One Contact per contact id, collecting all of its phone numbers
                        if (contact == null) {
                            // Name and photo are taken from the first row seen for the id; later
                            // rows for that id add only numbers.
                            contact = new Contact(c.getString(nameIdx), c.getString(photoUriIdx));

                            resultMap.put(id, contact);
                            results.add(contact);
                        }

                        String data = c.getString(dataIdx);

                        // Only rows of the phone MIME type add a number to the contact.
                        if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(mimeTypeIdx))) {
                            contact.addPhoneNumber(data);
                        }
                    }
                    c.close();
                }

            } catch (Exception e) {
                e.printStackTrace();

                // Returning null leads onPostExecute to send the failure callback. An empty
                // contact list still serialises to "[]" and is reported as a success.
                return null;
            }

            return GsonComponent.getInstance().getGson().toJson(results, resultList);
        }

        @Override
        protected void onPostExecute(String contacts) {
            super.onPostExecute(contacts);

            if (TextUtils.isEmpty(contacts)) {
                contactsFailResponse("Failed");
            } else {
                contactsResponse(contacts);
            }

            // Clearing the field lets the next getContacts call start a new load.
            loader = null;
        }
    }
}
