/*
 * Stands in for the system contacts provider under ContactsContract.AUTHORITY. Each install call
 * registers a new instance and fills it from id, name and number triples. query answers in two
 * ways. Uris under the phone content uri get phone rows, filtered by the contact id in the first
 * selection argument, or all rows when there are no arguments. Any other uri is read as a contact
 * lookup by its last path segment. Writes are accepted and ignored.
 */
package net.obtalor.callblock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * Plays the phone's contacts provider for the tests: a contact by its uri, and the phone rows,
 * all of them or one contact's.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Columns are read by position in query: 0 is the id, 1 the name and 2 the number.
     */
    private final MatrixCursor rows = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});

    /** Puts the contacts, each as id, name and number, where the phone's contacts would be. */
    public static void install(String... contacts) {
        final PhoneContacts provider = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Entries are taken in threes, so an argument count that is not a multiple of 3 runs past
        // the array and throws.
        for (int i = 0; i < contacts.length; i += 3) {
            provider.rows.addRow(new Object[]{contacts[i], contacts[i + 1], contacts[i + 2]});
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A plain prefix test on the uri's text is what separates phone queries from contact
        // lookups.
        final boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
        // For example, the picker's …/contacts/7 gives id "7", and a phone query with no selection
        // arguments gives null.
        final String id = phones ? (selectionArgs == null ? null : selectionArgs[0]) : uri.getLastPathSegment();
        final MatrixCursor result = phones ? new MatrixCursor(rows.getColumnNames())
                : new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            // A null id keeps every row; otherwise only rows whose stored id is equal to it are
            // kept.
            if (id != null && !id.equals(rows.getString(0))) continue;
            result.addRow(phones ? new Object[]{rows.getString(0), rows.getString(1), rows.getString(2)}
                    : new Object[]{rows.getString(0), "1", rows.getString(1)});
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts, deletes and updates change nothing and report no uri or zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
