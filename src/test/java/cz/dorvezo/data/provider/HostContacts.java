/*
 * Stands in for the device's contacts provider inside Robolectric by keeping raw contacts,
 * contacts and data rows in an in-memory SQLite database. install registers the class under the
 * ContactsContract authority, and it must run before add or any app query. add writes through the
 * content resolver, so its rows pass through insert. insert gives every raw contact a contact with
 * the same id, and data rows then fill in that contact's name or phone flag. query maps URI path
 * segments onto a table or the joined view, and every insert notifies the authority URI that each
 * returned cursor watches.
 */
package cz.dorvezo.data.provider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * The host's contacts provider (a phone has the real one; Robolectric has none): raw contacts, their data rows
 * and the contacts they make, in SQLite, answering the app's queries.
 */
public class HostContacts extends ContentProvider {
	/**
	 * In-memory database made in onCreate, so each installed provider starts empty.
	 */
	private SQLiteDatabase mDb;

	public static void install() {
		Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
	}

	/** Saves a contact as a phone's contacts app does: a raw contact, its name and its mobile numbers. Returns its id. */
	public static long add(String name, String... numbers) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The empty values insert because insert passes account_type as the null-column hack.
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		// The values are reused, so the raw contact id carries over. Phone.NUMBER and the display
		// name share the data1 column, so each number replaces the name in these values.
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		for (String number : numbers) {
			v.put(Phone.NUMBER, number);
			cr.insert(Data.CONTENT_URI, v);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that goes away with the provider.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT)");
		mDb.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, sort_key TEXT, photo_uri TEXT, has_phone_number INTEGER, custom_ringtone TEXT)");
		mDb.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
		// The inner joins put contact_id, lookup, display_name and custom_ringtone on every data
		// row. A data row whose raw contact or contact is missing drops out of every data query.
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, lookup, display_name, custom_ringtone FROM data"
				+ " JOIN raw_contacts r ON raw_contact_id = r._id JOIN contacts c ON contact_id = c._id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The key is the first segment plus the segment count, for example contacts/7 gives
		// "contacts2". Cases fall through, so "contacts2" adds its _id filter and then picks its
		// table.
		switch (path.get(0) + path.size()) {
		case "contacts2":
			qb.appendWhere("_id = " + Long.parseLong(path.get(1)));
		case "contacts1":
		case "raw_contacts1":
			qb.setTables(path.get(0));
			break;
		// The normalized number goes into the filter, matching data4 as insert fills it. The case
		// then falls into the mimetype filter and the view, so " AND " joins the two conditions.
		case "data4": // data/phones/filter/<number>
			qb.appendWhere("data4 = ");
			qb.appendWhereEscapeString(PhoneNumberUtils.normalizeNumber(path.get(3)) + "");
			qb.appendWhere(" AND ");
		case "data2": // data/phones
			qb.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		case "data1":
			qb.setTables("view_data");
			break;
		// Any other path shape yields no cursor.
		default:
			return null;
		}
		Cursor c = qb.query(mDb, projection, selection, args, null, null, order);
		// Every cursor watches the whole authority, so a notifyChange from any insert reaches it.
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (uri.equals(RawContacts.CONTENT_URI)) {
			// account_type is the null-column hack, so a raw contact with no values still gets a
			// row.
			id = mDb.insert("raw_contacts", "account_type", values);
			// Each raw contact becomes its own contact with the same id and lookup "key" plus id;
			// for example raw contact 3 gives contact 3 with lookup key3.
			mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
			mDb.execSQL("INSERT INTO contacts(_id, lookup, has_phone_number) VALUES(?, ?, 0)", new Object[] { id, "key" + id });
		} else {
			// The raw contact id can stand for the contact id because insert makes the two equal.
			Object contact = values.get(Data.RAW_CONTACT_ID);
			if (Phone.CONTENT_ITEM_TYPE.equals(values.get(Data.MIMETYPE))) {
				// The normalized number is stored in data4 so the phones filter path can match it.
				// The owning contact is then flagged as having a number.
				values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
				mDb.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { contact });
			} else
				mDb.execSQL("UPDATE contacts SET display_name = ?, sort_key = ? WHERE _id = ?", new Object[] {
						values.get(StructuredName.DISPLAY_NAME), values.get(StructuredName.DISPLAY_NAME), contact });
			// Any data row that is not a phone is taken as the name, with display_name and
			// sort_key both set to the display name.
			id = mDb.insert("data", null, values);
		}
		// Raw contacts and data rows both notify the whole authority.
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Updates and deletes change nothing and report zero rows, and getType reports no type.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
