package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Stand-in for a device's contacts provider (authority com.android.contacts), which Robolectric
 * does not supply. The host registers it (Robolectric.setupContentProvider). It keeps contacts,
 * raw contacts and their data rows in an in-memory SQLite database and answers from those tables,
 * with only what the app and its host use: queries on contacts, one contact, raw contacts, a raw
 * contact's entity directory and phone numbers; inserts of raw contacts and data rows as a
 * contacts app puts them in; updates of data rows. As on a device, raw contacts whose names are
 * the same are joined into one contact, and a contact's name and has_phone_number follow its data.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, RAW_CONTACT_ENTITY = 4, DATA = 5, PHONES = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1, data2, data3, data15 BLOB)");
		db.execSQL("CREATE VIEW contact_data AS SELECT data.*, raw_contacts.contact_id FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		db.execSQL("CREATE VIEW contacts_view AS SELECT _id,"
				+ " (SELECT data1 FROM contact_data WHERE contact_id = contacts._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1) AS display_name,"
				+ " EXISTS (SELECT 1 FROM contact_data WHERE contact_id = contacts._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM contacts");
		db.execSQL("CREATE VIEW phones AS SELECT * FROM contact_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT:
			return db.query("contacts_view", projection, and(selection, "_id"), with(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case RAW_CONTACT_ENTITY:
			return db.query("data", projection, and(selection, "raw_contact_id"), with(selectionArgs, uri.getPathSegments().get(1)), null, null, sortOrder);
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			return null;
		}
	}

	/**
	 * A new raw contact starts a contact of its own; a name row joins it to a contact of the same
	 * name, if there is one.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			ContentValues raw = new ContentValues(values);
			raw.put("contact_id", db.insert("contacts", "_id", new ContentValues()));
			return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, raw));
		case DATA:
			long id = db.insert("data", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				JoinByName(values.getAsString("raw_contact_id"), values.getAsString(StructuredName.DISPLAY_NAME));
			}
			return ContentUris.withAppendedId(uri, id);
		default:
			return null;
		}
	}

	private void JoinByName(String rawContactId, String name) {
		Cursor cur = db.rawQuery("SELECT _id FROM contacts_view WHERE display_name = ?"
				+ " AND _id <> (SELECT contact_id FROM raw_contacts WHERE _id = ?) ORDER BY _id LIMIT 1", new String[] { name, rawContactId });
		if (cur.moveToFirst()) {
			ContentValues join = new ContentValues();
			join.put("contact_id", cur.getLong(0));
			db.update("raw_contacts", join, "_id = ?", new String[] { rawContactId });
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
		}
		cur.close();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return MATCHER.match(uri) == DATA ? db.update("data", values, selection, selectionArgs) : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String and(String selection, String column) {
		return (selection == null ? "" : "(" + selection + ") AND ") + column + " = ?";
	}

	private static String[] with(String[] selectionArgs, String value) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
		args[n] = value;
		return args;
	}
}
