/*
 * Wraps the Android contacts provider. Constants alias its URIs and columns, Phone.Lookup finds
 * contacts by number synchronously or through an AsyncQueryHandler, and Phone.getDefault picks one
 * number from a contact's rows, asking with a dialog when several distinct numbers exist. The
 * stateless instance helpers build URIs, sort keys and labels and load photos, reached through the
 * shared Utils instance.
 */
package cz.dorvezo.data.provider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import cz.dorvezo.gui.softphone.R;

import java.io.IOException;
import java.io.InputStream;

public class Contact implements BaseColumns {
	public static final Uri CONTENT_URI   = android.provider.ContactsContract.Contacts.CONTENT_URI;
	public static final Uri CONTENT_FILTER_URI = android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI;

	public static final String KEY        = Contacts.LOOKUP_KEY;
	public static final String NAME       = Contacts.DISPLAY_NAME;

	public static final class Search {
		public static final String ACTION_CREATE = "android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED";
		public static final String ACTION_VIEW = "android.provider.Contacts.SEARCH_SUGGESTION_CLICKED";
		public static final String ACTION_DIAL = "android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED";
	}

	public static final class Insert {
		public static final String ACTION = "android.intent.action.INSERT";
		public static final String PHONE = "phone";
	}

	public static final class Phone implements BaseColumns {
		public static final Uri CONTENT_URI   = ContactsContract.Data.CONTENT_URI;

		public static final String CONTACT_ID = Data.CONTACT_ID;
		public static final String KEY        = Data.LOOKUP_KEY;
		public static final String NAME       = Data.DISPLAY_NAME;
		public static final String PRIMARY     = Data.IS_SUPER_PRIMARY;
		public static final String NUMBER     = ContactsContract.CommonDataKinds.Phone.NUMBER;
		public static final String TYPE       = ContactsContract.CommonDataKinds.Phone.TYPE;
		public static final String LABEL      = CommonDataKinds.Phone.LABEL;
		public static final String RINGTONE   = CommonDataKinds.Phone.CUSTOM_RINGTONE;
		public static final String PHONE_MIMETYPE = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

		/** Phone type order used when determining defaults */
		public static final int TYPE_PRECEDENCE[] = {
			CommonDataKinds.Phone.TYPE_CUSTOM,
			CommonDataKinds.Phone.TYPE_MOBILE,
			CommonDataKinds.Phone.TYPE_HOME,
			CommonDataKinds.Phone.TYPE_WORK,
			CommonDataKinds.Phone.TYPE_OTHER,
			CommonDataKinds.Phone.TYPE_FAX_HOME,
			CommonDataKinds.Phone.TYPE_FAX_WORK,
			CommonDataKinds.Phone.TYPE_PAGER,
		};

		/**
		 * Ranks a phone type by its index in TYPE_PRECEDENCE, lower meaning preferred: TYPE_MOBILE
		 * gives 1, and any type not listed gives 8, after all listed ones.
		 */
		public static int getTypePrecedence(int type) {
			for (int i = 0; i < TYPE_PRECEDENCE.length; i++) {
				if (type == TYPE_PRECEDENCE[i])
					return i;
			}
			return TYPE_PRECEDENCE.length;
		}

		public static final class Lookup {
			protected static final Uri    CONTENT_FILTER_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
			/**
			 * The parenthesis this string opens is closed only by getSelection, which appends the
			 * SIP address alternative; used alone, the string is not complete SQL.
			 */
			public static String SELECTION = CONTACT_ID+"=? AND (" + Data.MIMETYPE + "='"+ PHONE_MIMETYPE +"'";

			/**
			 * The order of these columns fixes the *_COLUMN_INDEX constants below, so changing one
			 * requires changing the other.
			 */
			private static final String[] LOOKUP_PROJECTION = {
				PhoneLookup._ID,
				PhoneLookup.LOOKUP_KEY,
				PhoneLookup.DISPLAY_NAME,
				PhoneLookup.TYPE,
				PhoneLookup.LABEL,
				PhoneLookup.NUMBER,
				PhoneLookup.CUSTOM_RINGTONE,
			};

			public static final int ID_COLUMN_INDEX = 0;
			public static final int KEY_COLUMN_INDEX = 1;
			public static final int NAME_COLUMN_INDEX = 2;
			public static final int TYPE_COLUMN_INDEX = 3;
			public static final int LABEL_COLUMN_INDEX = 4;
			public static final int NUMBER_COLUMN_INDEX = 5;
			public static final int RINGTONE_COLUMN_INDEX = 6;

			private static final class QueryData {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] arguments;
				public String order;
				public QueryData(Uri _uri, String[] _projection, String _selection, String[] _arguments, String _order) {
					uri = _uri;
					projection = _projection;
					selection = _selection;
					arguments = _arguments;
					order = _order;
				}
			}

			/**
			 * An empty key yields null; otherwise the key is URL-encoded and appended to the
			 * phone-lookup filter URI, which does the matching itself, so no selection, arguments
			 * or order are set. A null key throws.
			 */
			private static QueryData getQueryData(final String key) {
				if(!key.isEmpty()) {
					final Uri itemURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
					return new QueryData(itemURI, LOOKUP_PROJECTION, null/*selection*/, null/*arguments[]*/, null /*orderby*/);
				}
				else {
					return null;
				}
			}

			public static String getSelection() {
				return SELECTION + " OR " + Data.MIMETYPE + "='" + SipAddress.CONTENT_ITEM_TYPE + "')";
			}

			public static Cursor query(final ContentResolver resolver, final String key) {
				final QueryData query = getQueryData(key);
				if (query == null)
					return null;
				return resolver.query(query.uri, query.projection, query.selection, query.arguments, query.order);
			}

			public static void startQuery(
				final AsyncQueryHandler asyncQueryHandler,
				final int token, 
				final Object cookie,
				final String key)
			{
				final QueryData query = getQueryData(key);
				// No query starts for an empty key or while settings remove native contacts, so
				// the handler then gets no completion for this token.
				if (query != null && !cz.dorvezo.softphone.settings.Settings.removeNativeContacts)
					asyncQueryHandler.startQuery(token,
							cookie,
							query.uri,
							query.projection,
							query.selection,
							query.arguments,
							query.order);
			}

		}

		public static void makeDefault(final ContentResolver resolver, final long id) {
			final Uri primaryUri = ContentUris.withAppendedId(CONTENT_URI, id);
			final ContentValues values = new ContentValues(1);
			values.put(PRIMARY, 1);
			resolver.update(primaryUri, values, null, null);
		}

		/** Interface for call-back */
		public interface OnPickListener {
			void onPick(int which);
		}

		/**
		 * With one row the listener is called at once with position 0 and null is returned. With
		 * no rows, null is returned and the listener is never called. With more rows a dialog is
		 * built. The cursor must have _ID and the phone NUMBER column, or getColumnIndexOrThrow
		 * throws.
		 */
		public static AlertDialog getDefault(final Context context, final Cursor cur, OnPickListener listener) {

			if(cur.getCount() == 1){
				cur.moveToFirst();
				listener.onPick(cur.getPosition());
			}else if(cur.getCount() > 1){
				final int ID_COLUMN_INDEX = cur.getColumnIndexOrThrow(_ID);
				final int NUMBER_COLUMN_INDEX = cur.getColumnIndexOrThrow(NUMBER);
				final OnPickListener onPickListener = listener;
				final class CallDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
				{
					private final ArrayAdapter<PhoneItem> mAdapter;
					private final CheckBox mMakeDefaultNumberView;

					/**
					 * If duplicate numbers collapsed the list to one entry, that entry is picked
					 * without showing anything and null is returned.
					 */
					public AlertDialog show()
					{
						if (mAdapter.getCount() == 1)
						{
							onClick(null, 0);
							return null;
						}
						return super.show();
					}

					final class PhoneItem {

						public long id;
						public String number;

						public PhoneItem(final long id, final String number){
							this.id = id; 
							this.number = number;
						}
						public String toString() {
							return number;
						}
					}

					public CallDialog() {
						super(context);
						final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						mMakeDefaultNumberView = (CheckBox)inflater.inflate(R.layout.remember, null);

						mAdapter = new ArrayAdapter<PhoneItem>(context, android.R.layout.select_dialog_item);

						cur.moveToFirst();
						while(true){
							final long id = cur.getLong(ID_COLUMN_INDEX);
							final String number = cur.getString(NUMBER_COLUMN_INDEX);
							// Skips a number that PhoneNumberUtils.compare finds equal to one
							// already listed, so only the first row with each number is kept and
							// its id stands for the rest.
							int i = 0;
							for (; i < mAdapter.getCount(); i++) {
								if (PhoneNumberUtils.compare(number, mAdapter.getItem(i).number))
									break;
							}
							if (i == mAdapter.getCount())
								mAdapter.add(new PhoneItem(id, number));

							// Loops until the last row. The first row is read unchecked because
							// getDefault only gets here with more than one row.
							if(!cur.moveToNext()) break;
						}

						setAdapter(mAdapter, this);
						setTitle(R.string.call_using);
						setView(mMakeDefaultNumberView);
					}

					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						final PhoneItem item = mAdapter.getItem(which);
						final long chosenPhoneId = item.id;

						final boolean shouldRemember = mMakeDefaultNumberView.isChecked();
		
						if (shouldRemember)
							makeDefault(context.getContentResolver(), chosenPhoneId);
						// Adapter positions differ from cursor positions once duplicates are
						// dropped, so the cursor is scanned for the chosen id. Rows A, B, C with B
						// equal to A give adapter A, C, and picking index 1 reports cursor
						// position 2, leaving the cursor on that row.
						cur.moveToPosition(-1);
						while (cur.moveToNext()) {
							if (cur.getLong(ID_COLUMN_INDEX) == chosenPhoneId)
								break;
						}
						onPickListener.onPick(cur.getPosition());
					}
				}

				return new CallDialog().show();

			}
			return null;
		}
		
	}
	
	/**
	 * Fetches id, number and primary flag for rows whose contact id is arguments[0], sorted by
	 * number, which supplies the columns getDefault requires.
	 */
	public static Cursor queryContactByArguments(ContentResolver cr, String[] arguments) {
		return cr.query(Phone.CONTENT_URI,
			new String[]{
				Phone._ID,
				Phone.NUMBER,
				Phone.PRIMARY,
			},
			Phone.CONTACT_ID + "=?",
			arguments,
			Phone.NUMBER + " ASC");
	}
	
	/**
	 * Takes the numeric id at the end of the lookup URI and appends it to the contacts content
	 * URI.
	 */
	public Uri getContactUri(Uri lookupUri) {
		return ContentUris.withAppendedId(Contacts.CONTENT_URI,  ContentUris.parseId(lookupUri));
	}
	
	public Uri getLookupUri(long contactId, String contactLookupKey) {
		return ContactsContract.Contacts.getLookupUri(contactId, contactLookupKey);
	}
	
	public Uri getLookupUri(ContentResolver cr, Uri contactUri) {
		return ContactsContract.Contacts.getLookupUri(cr, contactUri);
	}
	
	/**
	 * Selects the lowest contact id for each first character of the sort key, giving one contact
	 * per index letter. For example, Adam (3), Anna (7) and Bob (9) give ids 3 and 9.
	 */
	public String getAddressBookIndexSelection(ContentResolver cr) {
		return Contacts._ID + " IN (" +
				"SELECT MIN(" + Contacts._ID + ")" +
				" FROM " + "view_contacts_restricted" +
				" GROUP BY " + "SUBSTR(" + getOrderKey(cr) + ", 1, 1)" + ")";
	}

	@SuppressLint("InlinedApi")
	public String getOrderKey(ContentResolver cr) {
		// On SDK 11 and up, the system sort-order setting picks the key: 2 selects the alternative
		// sort key and any other value the primary one. A missing setting or an older SDK falls
		// back to DISPLAY_NAME.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				if ((Settings.System.getInt(cr, "android.contacts.SORT_ORDER")) == 2)
					return Contacts.SORT_KEY_ALTERNATIVE;
				return Contacts.SORT_KEY_PRIMARY;
			} catch (Settings.SettingNotFoundException e) {
			}
		}
		return Contacts.DISPLAY_NAME;
	}
	
	/**
	 * Returns null for a null stream. The stream is closed after decoding, and an IOException on
	 * close is ignored, with the decoded bitmap still returned.
	 */
	protected Bitmap getPhoto(java.io.InputStream contactPhotoStream) {
		Bitmap bitmap = null;
		if (contactPhotoStream != null) {
			try {
				bitmap = BitmapFactory.decodeStream(contactPhotoStream);
				contactPhotoStream.close();
			} catch (IOException ignore) {
			}
		}
		return bitmap;
	}

	public Bitmap getPhoto(ContentResolver cr, Uri contactUri) {
		return getPhoto(Contacts.openContactPhotoInputStream(cr, contactUri));
	}

	/**
	 * Presents phone type constants as a label
	 */
	public CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
		return CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
	}
	
	/** Returns the type label string */
	public String getPhoneTypeLabel(Context context, int type) {
		return context.getResources().getString(CommonDataKinds.Phone.getTypeLabelResource(type));
	}

	public static final Contact Utils = new Contact();

}
