package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks; written from AddContactActivity's calls. Raw contacts and data rows live in an in-memory
 * SQLite database; each raw contact is its own contact (contact_id = _id). Answers:
 * insert into raw_contacts and data (ContentProvider's own applyBatch resolves back references),
 * query of raw_contacts and data, and phone_lookup/NUMBER, which matches the number text exactly.
 * Register it as the device would: Robolectric.setupContentProvider(host.ContactsProvider.class, ContactsContract.AUTHORITY)
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = mDb.insertOrThrow(table, null, values);
        if (table.equals("raw_contacts")) {
            mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPathSegments().get(0).equals("phone_lookup")) {
            return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // 電話番号の行を持つ連絡先（番号の文字列が一致するもの）
        String cols = projection == null ? "*" : String.join(", ", projection);
        return mDb.rawQuery("SELECT " + cols + " FROM (SELECT r.contact_id AS _id, d.data1 AS number,"
                + " (SELECT trim(n.data3 || ' ' || n.data2) FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = ?) AS display_name"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d.mimetype = ? AND d.data1 = ? ORDER BY r._id)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
    }

    private static String table(Uri uri) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            return "raw_contacts";
        }
        if (uri.equals(Data.CONTENT_URI)) {
            return "data";
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
