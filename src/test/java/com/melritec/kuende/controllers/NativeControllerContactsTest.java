/*
 * Tests reading the device's contacts. Rows go into a contactables table behind the
 * ContactsContract authority through PhotoFetchServiceTest.Db, and NativeController.getContacts
 * must return them as a JSON array. PhoneContactService must allow only one load at a time and
 * deliver its result asynchronously as a single contactsResponse call, which await collects.
 */
package com.melritec.kuende.controllers;

import static com.melritec.kuende.services.PhotoFetchServiceTest.await;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.melritec.kuende.services.PhoneContactService;
import com.melritec.kuende.services.PhotoFetchServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeControllerContactsTest {

    @Test
    public void contactsWithTheirNumbersOneLoadAtATime() throws Exception {
        // The device's contacts: Ana with two numbers, Bob with one and an e-mail, Cid with no number.
        SQLiteDatabase db = Robolectric.setupContentProvider(PhotoFetchServiceTest.Db.class, ContactsContract.AUTHORITY).db;
        // The table has only the columns that the rows below fill.
        db.execSQL("create table contactables (mimetype, contact_id integer, photo_uri, display_name,"
                + " has_phone_number integer, data1, data2, sort_key)");
        String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        for (Object[] row : new Object[][]{
                {phone, 2, null, "Bob", 1, "+221", 2, "bob"},
                {email, 2, null, "Bob", 1, "bob@example.com", 1, "bob"},
                {phone, 1, "content://photo/1", "Ana", 1, "+111", 2, "ana"},
                {email, 3, null, "Cid", 0, "cid@example.com", 1, "cid"},
                {phone, 1, "content://photo/1", "Ana", 1, "+112", 1, "ana"}}) {
            // Each row's values are bound in order to the eight placeholders.
            db.execSQL("insert into contactables values (?, ?, ?, ?, ?, ?, ?, ?)", row);
        }
        // Ana's two numbers are merged into one entry. Bob's e-mail row is left out, and so is
        // Cid, who has no number. Ana comes first even though she was inserted after Bob. Bob,
        // whose photo_uri is null, has no photoUri key.
        String expected = "[{\"name\":\"Ana\",\"photoUri\":\"content://photo/1\",\"phoneNumbers\":[\"+111\",\"+112\"]},"
                + "{\"name\":\"Bob\",\"phoneNumbers\":[\"+221\"]}]";

        assertEquals(expected, NativeController.getContacts());

        PhoneContactService service = new PhoneContactService();
        assertEquals("Started fetching Contacts", service.getContacts());
        // A second call made while the first load is still running is refused.
        assertEquals("Already Fetching Contacts", service.getContacts());
        assertEquals("[contactsResponse[" + expected + "]]", await("contactsResponse", 1).toString());
        // Once the response has arrived, a new load can start.
        assertEquals("Started fetching Contacts", service.getContacts());
    }
}
