/*
 * Shows the device contacts in a pinned-header list with a live search box, and also dispatches
 * search-framework intents that dial a number, open a contact or create one without ever showing
 * the list. onCreate picks a mode from the intent action. The suggestion actions are handled and
 * onCreate returns before any view or adapter exists, which is why several lifecycle methods check
 * for MODE_DIALOG or a null adapter. Listing goes through startSearch, which builds a contact-type
 * selection and a sort order and hands the query to QueryHandler. Results arrive asynchronously
 * and are swapped into ContactListAdapter. Typing is debounced through a Handler into one of two
 * filter queries, and a Japanese locale queries structured-name data rows sorted by phonetic names
 * instead of aggregated contacts.
 */
package cz.dorvezo.module.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Implements the contact list UI
 */
@SuppressWarnings("deprecation")
public final class ContactListActivity extends SoftphoneListActivity implements SettingsObserver {
	/**
	 * Column positions within PROJECTION and PROJECTION_JAPANESE. Both arrays keep the id, lookup
	 * key and name at the same slots, so onCreateContextMenu and onListItemClick can use the same
	 * indices for either query.
	 */
	static final int ID_COLUMN_INDEX = 0;
	static final int KEY_COLUMN_INDEX = 1;
	static final int NAME_COLUMN_INDEX = 2;
	/**
	 * Slot 6 of both projections is filled in onCreate with the platform's order key column; slots
	 * 7 and 8 exist only in the Japanese projection.
	 */
	static final int ORDER_KEY_COLUMN_INDEX = 6;
	static final int ORDER_KEY_COLUMN_INDEX_JAPANESE = 7;
	static final int ORDER_KEY_COLUMN_INDEX_JAPANESE_SECONDARY = 8;
	/**
	 * Sort order shared by all queries. onCreate sets it to the order key with localized
	 * collation, and the Japanese paths overwrite it with a phonetic CASE-based order before
	 * querying.
	 */
	static String ORDER;
	/**
	 * A flag passed by the intent that starts this activity for call. 
	 */
	private static final String CALL = "call";
	
	/**
	 * The key under which the list view state is saved. 
	 */
	private static final String LIST_STATE_KEY = "list"; 
	 
	/**
	 * Context menu item ids; onCreateContextMenu adds edit, delete and view.
	 */
	private static final int MENU_CALL_CONTACT = 1;
	private static final int MENU_EDIT_CONTACT = 2;
	private static final int MENU_DELETE_CONTACT = 3;
	private static final int MENU_VIEW_CONTACT = 4;
	
	/**
	 * The dialog id for confirming contact deletion. 
	 */
	private static final int DIALOG_DELETE_CONTACT = 1;

	/**
	 * The contact types that can be shown. 
	 */
	private static final int CONTACT_TYPE_PHONE = 1;
	private static final int CONTACT_TYPE_SIM = 2;

	/**
	 * The activity modes. 
	 */
	static final int MODE_NORMAL = 1;
	static final int MODE_SEARCH = 2;
	/**
	 * MODE_DIALOG marks an instance that only hosts a call dialog. onCreate returned before the
	 * layout and adapter were set up, so the lifecycle methods skip all list work in this mode.
	 */
	static final int MODE_DIALOG = 3;
	static final int MODE_PICK = 4;

	/**
	 * Set during onCreate, directly or through initSearch and initView, from the launching intent.
	 */
	int mMode = MODE_NORMAL;
	/**
	 * Only one token is used; onQueryComplete ignores it.
	 */
	static final int QUERY_TOKEN = 1;
	
	final static String SELECTION_ALL = "";
	final static String SELECTION_HAS_PHONE_NUMBER = Contacts.HAS_PHONE_NUMBER + "=1";
	
	/**
	 * Shared-preferences key holding the index chosen in the contacts type dialog. The default 0
	 * selects all contacts in createFilterSelection.
	 */
	static final String CONTACT_TYPE = "contact_type";
	
	/**
	 * The contact list view  
	 */
	private PinnedHeaderListView mListView;
	private ContactListAdapter mAdapter;
	
	ContentResolver mContentResolver; 
	QueryHandler mQueryHandler;
	/**
	 * Contacts URI used by the non-Japanese queries; initSearch replaces it with a filter URI
	 * carrying the encoded search text.
	 */
	private Uri mCursorUri = Contact.CONTENT_URI;

	/**
	 * Holds the contact clicked in a search suggestion while the parent
	 * activity was in pick mode.
	 */
	static Uri sLastSearchResult = null;

	/**
	 * Slots 3 to 5 repeat the id, or hold the photo URI on API 11 and later, so the order key
	 * stays at index 6. The array is static, and slot 6 is rewritten on each onCreate.
	 */
	final static String[] PROJECTION = {
			Contacts._ID,
			Contacts.LOOKUP_KEY,
			Contacts.DISPLAY_NAME,
			Build.VERSION.SDK_INT >= 11 ? Contacts.PHOTO_URI : Contacts._ID,
			Contacts._ID,
			Contacts._ID,
			// the order key column, set in onCreate to the one
			// supported by the platform.
			null, };
	/**
	 * The row id here is the raw contact id because the query runs on the data table. Click and
	 * menu handlers convert it with japaneseRawId2Id.
	 */
	static final String[] PROJECTION_JAPANESE = { 
			Data.RAW_CONTACT_ID,
			Contacts.LOOKUP_KEY, 
			Contacts.DISPLAY_NAME,
			Data.RAW_CONTACT_ID, 
			Data.RAW_CONTACT_ID,
			Data.RAW_CONTACT_ID,
			// the order key column, set in onCreate to the one
			// supported by the platform.
			null,
			// Japanese contacts are sorted by the phonetic family and
			// given names, so these columns are added to the projection.
			StructuredName.PHONETIC_FAMILY_NAME, StructuredName.PHONETIC_GIVEN_NAME, };

	/**
	 * Mode of the list that opened the search UI, recorded in onSearchRequested. It is static
	 * because the suggestion click arrives in a new instance of this activity, which reads it in
	 * initView.
	 */
	private static int sLastParentMode = MODE_NORMAL;

	/**
	 * Set tru when this activity should be refreshed
	 */
	public static boolean sRefreshNeeded = false;

	private Uri mSelectedLookupUri; // the lookup URI of the contact selected in the context menu

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save list state in the bundle so we can restore it after the adapter
		// is reset.
		if (mMode != MODE_DIALOG) {
			// A dialog-mode instance never inflated the list, so mListView is null there and
			// nothing is saved.
			outState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (mMode != MODE_DIALOG) {
			// Kept until the first query completes, because the adapter has no cursor yet and the
			// list cannot restore its scroll position before then.
			mListState = state.getParcelable(LIST_STATE_KEY);
		}
	}

	/**
	 * Holds the list state (see onRestoreInstanceState and
	 * {@link QueryHandler#onQueryComplete(int, Object, Cursor)} where the state
	 * is applied).
	 */
	private Parcelable mListState;

	/**
	 * Initializes the activity for search
	 */
	private void initSearch(Intent intent) {
		// With action_msg set to "call", the search text is dialed as a number and the activity
		// closes without building a list.
		String query = intent.getStringExtra(SearchManager.QUERY);
		if (CALL.equals(intent.getStringExtra("action_msg"))) {
			callByNumber(query);
			finish();
		} else {
			mMode = MODE_SEARCH;
			// Uri.encode keeps the query as one path segment; for example, "jan novak" is appended
			// as "jan%20novak".
			mCursorUri = Uri.withAppendedPath(Contact.CONTENT_FILTER_URI, Uri.encode(query));
		}
	}

	/**
	 * Initializes the activity for view
	 */
	private void initView(Intent intent) {
		// Call path: the contact named by the last segment of the data URI is looked up and a call
		// dialog is built from its cursor. Only when a dialog exists does the activity enter
		// MODE_DIALOG and stay open; the dismiss listener then finishes it.
		if (CALL.equals(intent.getStringExtra("action_msg"))) {

			String[] arguments = { intent.getData().getLastPathSegment() };
			Cursor c = Contact.queryContactByArguments(getContentResolver(), arguments);
			if (c != null) {
				AlertDialog alertDialog =
				SoftphoneApplication.sInstance.createCallDialog(this, c);
				if (alertDialog != null) {
					c.close();
					alertDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Close the activity only after the dialog
							// is dismissed.
							c.close();
							new OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							}.onDismiss(dialog);
						}
					});
					// Prevents the finish() at the end of the method so the dialog stays on
					// screen.
					mMode = MODE_DIALOG;
				} else {
					c.close();
				}
			}
		} else {
			// View path: a numeric last segment is taken as a contact id and the URI is used as
			// is. Any other segment is treated as a lookup key and resolved to a full lookup URI
			// through Contact.Utils.
			Uri lookupUri = intent.getData();
			String key = lookupUri.getLastPathSegment();
			try {
				Long.parseLong(key);
			}
			catch (NumberFormatException ex) {
				lookupUri = Contact.Utils.getLookupUri(getContentResolver(), Contact.Utils.getLookupUri(0L, key));
			}
			// When the search was opened from a list in pick mode, the chosen contact is parked in
			// sLastSearchResult and this instance closes instead of opening the detail screen.
			if (intent.getAction().equals("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED")
					&& sLastParentMode == MODE_PICK) {
				// The search was started while picking a contact, so keep
				// the result for the picking caller.
				sLastSearchResult = lookupUri;
				finish();
				return;
			}
			startActivity(new Intent(this, Settings.contactDetailActivity)
					.setData(lookupUri));
		}
		// Both the view path and a call without a dialog end here, since this instance has no list
		// to show.
		if (mMode != MODE_DIALOG) {
			finish();
		}
	}

	/**
	 * Initializes the activity for create
	 */
	private void initCreate(Intent intent) {
		// Opens the platform insert screen prefilled with the number from the suggestion. With no
		// number nothing is started, and the activity finishes either way.
		String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
		if (number != null) {
			startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra(
					ContactsContract.Intents.Insert.PHONE, number));
		}
		finish();
	}

	/**
	 * return true if the locale is Japanese and the activity was not started for search.
	 */
	public boolean isJapaneseQuery() {
		// Search intents always use the regular path, so a Japanese locale switches to the
		// phonetic data-table query only for the plain list and pick modes.
		Intent intent = getIntent();
		String action = intent.getAction();
		boolean isSearch = Intent.ACTION_SEARCH.equals(action);
		return !isSearch && Locale.getDefault().getLanguage().equals("ja");
	}

	/**
	 * @return selection filtering contacts by the given contact type.
	 * Default: (1 = 1)
	 */
	private String createFilterSelection(int contactType) {
		// Select the raw contacts by their account type. 
		String configSelection;
		// Turns the stored type into an SQL fragment over contact ids. Phone excludes the listed
		// SIM account types, SIM keeps only them, and any other value, including the default 0,
		// returns an always-true clause.
		switch (contactType) {
		case CONTACT_TYPE_PHONE:
			configSelection = RawContacts.ACCOUNT_TYPE + " <> 'com.android.contacts.sim'"
					+ " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.anddroid.contacts.sim'"
					+ " AND " + RawContacts.ACCOUNT_TYPE + " <> 'vnd.sec.contact.sim'";
			break;
		case CONTACT_TYPE_SIM:
			configSelection = RawContacts.ACCOUNT_TYPE + " = 'com.android.contacts.sim'"
					+ " OR " + RawContacts.ACCOUNT_TYPE + " = 'com.anddroid.contacts.sim'"
					+ " OR " + RawContacts.ACCOUNT_TYPE + " = 'vnd.sec.contact.sim'";
			break;
		default:
			return "(1 = 1)"; // default selection

		}
		// Queries the raw contacts table synchronously for the contact ids of the matching raw
		// contacts.
		Cursor rawIds = mContentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
				configSelection, null, null);

		// The Japanese query runs on the data table, so its id column is the data row's contact id
		// rather than the contact _id.
		String idColumn = isJapaneseQuery() ? Data.CONTACT_ID : Contacts._ID;
		String selection;
		// For example, raw contacts belonging to contacts 3, 3 and 7 give "(_id IN (3,3,7))", and
		// the repeated id does not change the match. No matching raw contacts gives "(1 = 2)", so
		// the list comes back empty instead of showing everyone.
		if (rawIds != null && rawIds.moveToFirst()) {
			StringBuilder ids = new StringBuilder();
			ids.append(rawIds.getLong(0));
			while (rawIds.moveToNext()) {
				ids.append(',').append(rawIds.getLong(0));
			}
			selection = "(" + idColumn + " IN (" + ids + "))";
		} else {
			selection = "(1 = 2)";
		}
		if (rawIds != null) {
			rawIds.close();
		}
		return selection;
	}

	/*
	* Searches the structured names matching the search text, sorted by the phonetic names.
	*/
	public void getConstraintSearchQueryJapanese() {
		// Prefix match: typing "ta" gives "ta%".
		String filter = searchText.getText().toString() + "%";
		// AND binds tighter than OR, so this reads as two structured-name alternatives. Either the
		// display name matches, or the given, family or display name matches; both use the same
		// mimetype argument.
		final String japaneneseselection = "mimetype = ?"
				+ " AND "
				+ StructuredName.DISPLAY_NAME
				+ " LIKE ?"
				+ " OR "
				+ "mimetype = ?"
				+ " AND ("
				+ StructuredName.GIVEN_NAME
				+ " LIKE ?"
				+ " OR "
				+ StructuredName.FAMILY_NAME
				+ " LIKE ? "
				+ " OR "
				+ StructuredName.DISPLAY_NAME
				+ " LIKE ? )";

		// The arguments line up with the six placeholders in order: mimetype, display name,
		// mimetype, given, family, display.
		final String[] searchfilter = new String[] { StructuredName.CONTENT_ITEM_TYPE, filter,
				StructuredName.CONTENT_ITEM_TYPE, filter, filter, filter };
		// Sort keys in order: rows lacking both phonetic names go last, then rows sort by the
		// first character of the phonetic family name, or of the given name when the family name
		// is empty. Next, empty family names come after filled ones, then the family name itself,
		// the same pair for the given name, and finally the display name.
		ORDER = "CASE WHEN " + "IFNULL(" + StructuredName.PHONETIC_FAMILY_NAME + ", ''" + ")" + " = ''"
				+ " AND "
				+ "IFNULL(" + StructuredName.PHONETIC_GIVEN_NAME + ", ''" + ")" + " = ''"
				+ " THEN 1" + " ELSE 0" + " END" // data without phonetic names sorted at end
				+ ","
				+ "IFNULL("
				+ "substr(CASE WHEN "
				+ StructuredName.PHONETIC_FAMILY_NAME
				+ " = ''"
				+ " THEN null ELSE "
				+ StructuredName.PHONETIC_FAMILY_NAME
				+ " END, 1, 1),"
				+ " substr(CASE WHEN "
				+ StructuredName.PHONETIC_GIVEN_NAME
				+ " = ''"
				+ " THEN null ELSE "
				+ StructuredName.PHONETIC_GIVEN_NAME
				+ " END, 1, 1)"
				+ ")"
				+ ","
				+ "CASE WHEN "
				+ "IFNULL("
				+ StructuredName.PHONETIC_FAMILY_NAME
				+ ", ''"
				+ ")"
				+ " = ''"
				+ " THEN 1" // data with empty phonetic family name sorted next
				+ " ELSE 0"
				+ " END"
				+ ","
				+ StructuredName.PHONETIC_FAMILY_NAME
				+ ","
				+ "CASE WHEN "
				+ "IFNULL("
				+ StructuredName.PHONETIC_GIVEN_NAME
				+ ", ''"
				+ ")"
				+ " = ''"
				+ " THEN 1" // data with empty phonetic given name sorted next
				+ " ELSE 0"
				+ " END"
				+ ","
				+ StructuredName.PHONETIC_GIVEN_NAME
				+ ","
				+ "CASE WHEN "
				+ "IFNULL("
				+ StructuredName.DISPLAY_NAME + ", ''" + ")" + " = ''"
				+ " THEN 1" // data with empty display name sorted next
				+ " ELSE 0"
				+ " END" + "," + StructuredName.DISPLAY_NAME;
		// Runs asynchronously; onQueryComplete wraps the result in JapaneseCursorWrapper.
		mQueryHandler.startQuery(QUERY_TOKEN, null, Data.CONTENT_URI, PROJECTION_JAPANESE, japaneneseselection,
				searchfilter, ORDER);
	}

	/*
	* Gets all contact ids matching the search text and queries the contacts
	* with the selection "_id IN (id1,id2,id3,...)".
	*/
	public void getConstraintSearchQueryCommon() {
		// Names are prefix-matched ("ann%") while numbers are matched anywhere ("%ann%"); for
		// example, typing "604" finds "+420604123456".
		String filter = searchText.getText().toString() + "%";
		String filter2 = "%" + filter;
		final String commonselection;
		final String[] commonSearchfilter;
		// API 16 and later also match the normalized number column; older platforms use
		// PHONE_NUMBERS_EQUAL on the raw data column instead.
		if (Build.VERSION.SDK_INT >= 16) {
			commonselection = (Data.MIMETYPE + " = ? AND (" + CommonDataKinds.Phone.NUMBER
					 + " LIKE ? OR " + CommonDataKinds.Phone.NORMALIZED_NUMBER +
					" LIKE ? ) OR " + Data.MIMETYPE + " = ?  AND ("
					+ StructuredName.GIVEN_NAME + " LIKE ?" + " OR "
					+ StructuredName.FAMILY_NAME + " LIKE ? "
					+ " OR " + StructuredName.DISPLAY_NAME + " LIKE ? )");
			commonSearchfilter = new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
					filter2, filter2, StructuredName.CONTENT_ITEM_TYPE, filter, filter, filter };
		} else {
			commonselection = Data.MIMETYPE + " = ?"
					+ " AND " + "PHONE_NUMBERS_EQUAL(" + Data.DATA1 + ",?)" + "OR " + Data.MIMETYPE
					+ " = ?" + " AND " + "("
					+ StructuredName.GIVEN_NAME + " LIKE ?" + " OR "
					+ StructuredName.FAMILY_NAME + " LIKE ? "
					+ " OR " + StructuredName.DISPLAY_NAME + " LIKE ? )";
			commonSearchfilter = new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE, filter2,
					StructuredName.CONTENT_ITEM_TYPE, filter, filter, filter };
		}
		// This first pass runs synchronously on the thread handling the debounce message and only
		// collects contact ids. The asynchronous second query then turns those ids into list rows
		// with the usual projection and order.
		Cursor FilterResult = getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				commonselection, commonSearchfilter, null);

		StringBuffer argument = new StringBuffer();
		if (FilterResult != null) {
			String contact_ID;
			while (FilterResult.moveToNext()) {
				contact_ID = FilterResult.getString(FilterResult.getColumnIndex(Data.CONTACT_ID));
				argument.append(contact_ID);
				argument.append(",");
			}
			FilterResult.close();
			// Drops the trailing comma, so ids 4 and 9 become "4,9". Unlike startSearch, no
			// contact-type or phone-number condition is added.
			if (argument.length() > 1) {
				argument.replace(argument.length() - 1, argument.length(), "");
			}
		}
		final String selectionargument = PROJECTION[0] + " IN (" + argument.toString() + ")";
		mQueryHandler.startQuery(QUERY_TOKEN, null, mCursorUri, PROJECTION, selectionargument, null, ORDER);
	}

	/**
	 * Reloads the unfiltered list. The contact type from preferences becomes a selection, which
	 * either queries the data table with the phonetic order (Japanese) or the contacts URI with
	 * the order set in onCreate.
	 */
	public void startSearch() {
		final int contactType = PreferenceManager.getDefaultSharedPreferences(this).getInt(
							CONTACT_TYPE, 0);
		String selection = createFilterSelection(contactType);
		if (isJapaneseQuery()) {
			ORDER = "CASE WHEN " + "IFNULL(" + StructuredName.PHONETIC_FAMILY_NAME + ", ''" + ")" + " = ''"
					+ " AND "
					+ "IFNULL(" + StructuredName.PHONETIC_GIVEN_NAME + ", ''" + ")" + " = ''"
					+ " THEN 1" + " ELSE 0" + " END" // data without phonetic names sorted at end
					+ "," + "IFNULL("
					+ "substr(CASE WHEN " + StructuredName.PHONETIC_FAMILY_NAME + " = ''"
					+ " THEN null ELSE " + StructuredName.PHONETIC_FAMILY_NAME
					+ " END, 1, 1)," + " substr(CASE WHEN "
					+ StructuredName.PHONETIC_GIVEN_NAME + " = ''"
					+ " THEN null ELSE " + StructuredName.PHONETIC_GIVEN_NAME
					+ " END, 1, 1)" + ")" + "," + "CASE WHEN "
					+ "IFNULL(" + StructuredName.PHONETIC_FAMILY_NAME + ", ''" + ")"
					+ " = ''"
					+ " THEN 1" // data with empty phonetic family name sorted next
					+ " ELSE 0" + " END"
					+ "," + StructuredName.PHONETIC_FAMILY_NAME + "," + "CASE WHEN "
					+ "IFNULL(" + StructuredName.PHONETIC_GIVEN_NAME + ", ''" + ")"
					+ " = ''"
					+ " THEN 1" // data with empty phonetic given name sorted next
					+ " ELSE 0" + " END"
					+ "," + StructuredName.PHONETIC_GIVEN_NAME
					+ "," + "CASE WHEN "
					+ "IFNULL(" + StructuredName.DISPLAY_NAME + ", ''" + ")"
					+ " = ''"
					+ " THEN 1" // data with empty display name sorted next
					+ " ELSE 0" + " END"
					+ "," + StructuredName.DISPLAY_NAME;
			// Only structured-name rows are listed, with the type selection ANDed after the
			// mimetype test.
			mQueryHandler.startQuery(QUERY_TOKEN, null, Data.CONTENT_URI, PROJECTION_JAPANESE, "mimetype = ? AND "
					+ selection,
					new String[] { StructuredName.CONTENT_ITEM_TYPE }, ORDER);
		} else {
			// SELECTION_ALL is empty, so when contacts without numbers are shown, the type
			// selection is passed alone. Otherwise the has_phone_number condition is prefixed; for
			// example, type 0 gives "has_phone_number=1 AND (1 = 1)".
			mQueryHandler.startQuery(QUERY_TOKEN, null, mCursorUri, PROJECTION,
					SoftphoneApplication.sAppContext.showContactsWithoutNumber.get().booleanValue()
							? SELECTION_ALL.isEmpty() ? selection : " AND " + selection
							: "has_phone_number=1 AND " + selection, null, ORDER);
		}
	}

	private ImageView imgClearSearch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so onSettingsChanged can redraw rows; onDestroy removes it again.
		SoftphoneApplication.addSettingsObserver(this);

		// Handle special Intent actions first
		final Intent intent = getIntent();
		final String action = intent.getAction();

		// The three suggestion actions are finished once their helper runs and return before the
		// layout is set, so mListView, mAdapter and searchText stay null in those instances.
		if (Intent.ACTION_PICK.equals(action)) {
			mMode = MODE_PICK;
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			initSearch(intent);
		} else if ("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(action)) {
			initView(intent);
			return;
		} else if ("android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED".equals(action)) {
			initCreate(intent);
			return;
		} else if ("android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED".equals(action)) {
			String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
			callByNumber(number);
			finish();
			return;
		} else {
			// A plain launch lets typed keys start a local search.
			this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		}

		setContentView(R.layout.contact_list);
		
		mListView = (PinnedHeaderListView) getListView();
		mListView.setPinnedHeaderView(R.layout.list_section);
		// Pick mode has no context menu; a tap returns the contact instead.
		if (mMode != MODE_PICK) {
			mListView.setOnCreateContextMenuListener(this);
		}

		if (mMode == MODE_SEARCH) {
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText(R.string.no_matching_contacts);
		}

		// Cache the ContentResolver
		mContentResolver = getContentResolver();

		// Create the query handler and the list adapter
		mQueryHandler = new QueryHandler(this);
		
		// The adapter is told whether its rows come from the Japanese projection.
		mAdapter = new ContactListAdapter(this, R.layout.contact_item, isJapaneseQuery());

		mListView.setTextFilterEnabled(true);

		setListAdapter(mAdapter);

		// The order key column must be in place before startSearch, since both the projections and
		// ORDER read it. mContentResolver and mQueryHandler above must also exist by then.
		PROJECTION[ORDER_KEY_COLUMN_INDEX] = Contact.Utils.getOrderKey(mContentResolver);
		PROJECTION_JAPANESE[ORDER_KEY_COLUMN_INDEX] = Contact.Utils.getOrderKey(mContentResolver);
		// Default order: localized ascending on the order key column. The Japanese query replaces
		// it.
		ORDER = PROJECTION[ORDER_KEY_COLUMN_INDEX] + " COLLATE LOCALIZED ASC";

		startSearch();

		imgClearSearch = ((ImageView) findViewById(R.id.imgClearSearch));
		imgClearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which reloads the full list.
				searchText.setText("");
			}
		});

		searchText = (EditText) findViewById(R.id.edtSearch);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Debounce: each keystroke cancels the pending search and schedules a new one a
				// second later, so typing "anna" quickly issues a single filter query. Emptying
				// the box cancels any pending search and reloads the full list at once.
				if (s.length() > 0) {
					handler.removeMessages(TRIGGER_SEARCH);
					handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_DELAY_IN_MS);
					imgClearSearch.setVisibility(View.VISIBLE);
				} else {
					handler.removeMessages(TRIGGER_SEARCH);
					imgClearSearch.setVisibility(View.GONE);
					startSearch();
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A dialog-mode instance has no adapter.
		if (mMode != MODE_DIALOG) {
			mAdapter.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMode != MODE_DIALOG) {
			hideKeyboard();
			 mAdapter.onPause();
			hideKeyboard();
		}
	}

	private void hideKeyboard(){
		// Needs searchText, which exists only when onCreate ran to the end.
		InputMethodManager imm  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the system search UI if this instance was opened from a search.
		if (mMode == MODE_SEARCH) {
			SearchManager sm = (SearchManager) getSystemService(SEARCH_SERVICE);
			sm.stopSearch();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove contacts loading. we can afford to loose
		// the message as the activity is left
		if (mAdapter != null) {
			// mAdapter is null when onCreate returned early. Otherwise the loading indicator is
			// cleared, because onQueryComplete no longer applies a result to a finishing activity.
			mAdapter.setLoading(this, false);
		}

		SoftphoneApplication.removeSettingsObserver(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DELETE_CONTACT:
			// showDialog creates this dialog once and reuses it, but the OK listener reads
			// mSelectedLookupUri at click time. It therefore deletes whichever contact the latest
			// context menu selected.
			dialog = Util.createAlertDialog(this, R.string.delete, R.string.alert_delete_contact, R.string.cancel, null,
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mContentResolver.delete(mSelectedLookupUri, null, null);
						}
					});
			((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pick mode gets no list menu.
		if (mMode == MODE_PICK) {
			return super.onCreateOptionsMenu(menu);
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				Settings.useContactFilter ? R.menu.contact_list_with_filter
						: R.menu.contact_list, menu);
		final PackageManager manager = getPackageManager();
		final Intent importSimContatcts = new Intent(Intent.ACTION_VIEW);
		importSimContatcts.setType("vnd.android.cursor.item/sim-contact");
		importSimContatcts.setClassName("com.android.phone",
				"com.android.phone.SimContacts");
		// The import item stays visible only when the setting allows it and some activity resolves
		// the explicit SIM contacts intent; the item then launches that intent directly.
		if (Settings.showImportContactsMenu == false
				|| manager.queryIntentActivities(importSimContatcts,
						PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			menu.findItem(R.id.menu_import_contacts).setVisible(false);
		} else {
			menu.findItem(R.id.menu_import_contacts).setIntent(
					importSimContatcts);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Handle all of the possible menu actions.
		int itemId = item.getItemId();
		
		if (itemId == R.id.menu_show_contacts_type) {  
			final SharedPreferences sharedPreferences = 
					PreferenceManager.getDefaultSharedPreferences(ContactListActivity.this); 
				// The stored value is the selected position in R.array.contact_type and is read
				// back by startSearch. Position 1 filters to phone contacts, 2 to SIM contacts,
				// and anything else shows all.
				int value = sharedPreferences.getInt(CONTACT_TYPE, 0);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_show_contacts_type);
				builder.setSingleChoiceItems(R.array.contact_type, value, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes the value synchronously before the adapter is notified.
						sharedPreferences.edit().putInt(CONTACT_TYPE, which).commit();
						ContactListActivity.this.mAdapter.onContentChanged();
						dialog.dismiss();
					}
				});
				builder.show();
		}
		// If no app handles the insert intent, a toast is shown instead of an exception escaping.
		if (itemId == R.id.menu_new_contact) {
			try {
				startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI));
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row cursor supplies the lookup key and name. The list id is mapped through
		// japaneseRawId2Id because Japanese rows carry raw contact ids, and the resulting lookup
		// URI is kept for the edit, delete and view actions chosen later.
		Cursor c = (Cursor) mAdapter.getItem(acmi.position);
		String lookupKey;
		if (c != null) {
			lookupKey = c.getString(KEY_COLUMN_INDEX);
			mSelectedLookupUri = Contact.Utils.getLookupUri(japaneseRawId2Id(acmi.id), lookupKey);
			menu.setHeaderTitle(c.getString(NAME_COLUMN_INDEX));
			menu.add(0, MENU_EDIT_CONTACT, 0, R.string.menu_edit_contact);
			menu.add(0, MENU_DELETE_CONTACT, 0, R.string.menu_delete_contact);
			menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact);
		
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// Edit, delete and view act on mSelectedLookupUri from onCreateContextMenu.
		switch (item.getItemId()) {
		case MENU_CALL_CONTACT:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			long id = mAdapter.getId(info.position);
			callById(id);
			break;
		case MENU_EDIT_CONTACT:
			startActivity(new Intent(Intent.ACTION_EDIT, mSelectedLookupUri));
			break;
		case MENU_DELETE_CONTACT:
			showDialog(DIALOG_DELETE_CONTACT);
			break;
		case MENU_VIEW_CONTACT:
			startActivity(new Intent(this, Settings.contactDetailActivity)
			.setData(mSelectedLookupUri));
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Define whether the raw Id can be converted to id directly.
	 * in Japanese platforms,we should use Util.rawId2Id() to
	 * get the id.
	 * @param rawId
	 * @return if in Japanese paltforms,return the id,otherwise,return the rawid.
	 */
	public long japaneseRawId2Id(long rawId) {
		// In the Japanese query the list ids are raw contact ids, which Util.rawId2Id maps to
		// contact ids; elsewhere the id already is a contact id.
		if (isJapaneseQuery()) {
			return Util.rawId2Id(rawId, this);
		}
		return rawId;		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long rawiId) {
		// In pick mode, a tap returns RESULT_OK with the contact's lookup URI as data and closes
		// the activity. Otherwise the detail activity configured in Settings opens.
		long id = japaneseRawId2Id(rawiId);
		Cursor c = (Cursor) mAdapter.getItem(position);
		String lookupKey;
		if (c != null) {
			lookupKey = c.getString(KEY_COLUMN_INDEX);
			Uri lookupUri = Contact.Utils.getLookupUri(id, lookupKey);
			if (mMode == MODE_PICK) {
				setResult(RESULT_OK, new Intent().setData(lookupUri));
				finish();
			} else {
				 startActivity(new Intent(this, Settings.contactDetailActivity)
				 .setData(lookupUri));
			}
		}
	}

	@Override
	protected boolean onBackLongPressed() {
		// A long back press outside pick mode may exit the whole app; in pick mode it falls back
		// to default handling.
		if (mMode != MODE_PICK) {
			maybeExitApp();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
	    // Inside the tab host, back switches to the home tab instead of finishing, but only when
	    // the parent is the configured main tab activity; otherwise the press does nothing.
	    if (mMode == MODE_PICK || getParent() == null) {
	        super.onBackPressed();
	    } else {
	        if (getParent().getClass().equals(Settings.getMainTabActivity())) {
	        	((MainTabActivity)getParent()).setTabHome(); 
	        }
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// The call key dials the focused row's contact. Without a focused selection it falls
		// through to back-key tracking, so the key is consumed either way.
		case KeyEvent.KEYCODE_CALL: {
			View view = mListView.getSelectedView();
			if (mListView.hasFocus() && view != null) {
				int position = mListView.getSelectedItemPosition();
				long id = mAdapter.getId(position);
				callById(id);
				break;
			}
			// Not selected, fall-through
		}
		case KeyEvent.KEYCODE_BACK: {
			// Track the key so that a long press can be detected.
			event.startTracking();
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean onSearchRequested() {
		sLastParentMode = mMode;
		return super.onSearchRequested();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker result from a child activity is passed straight through to this activity's
		// caller.
		if (mMode == MODE_PICK && resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Initiates a call to the given number.
	 */
	private void callByNumber(String number) {
		// Wraps the number as a quick-dial entry and dials it with the single-tap action set.
		SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(number),
				DialActionSet.dialActionSetForSingleTap());
	}

	/**
	 * Initiates a call to the contact with the given id.
	 */
	private void callById(long id) {
		// No call is placed when no history record can be built for the id.
		Call.History.Record record = Call.History.Record.createFromAddressBook(id);
		if (record != null) {
			SoftphoneApplication.sInstance.dial(this, record,
					DialActionSet.dialActionSetForSingleTap());
		}
	}

	/**
	 * This class is responsible for querying the contact list.
	 */
	final class QueryHandler extends AsyncQueryHandler {
		/**
		 * The weak reference lets the activity be collected while a query is in flight; each
		 * callback checks that it is still alive and not finishing.
		 */
		private final WeakReference<ContactListActivity> mActivityReference;

		public QueryHandler(ContactListActivity activity) {
			super(activity.mContentResolver);
			mActivityReference = new WeakReference<ContactListActivity>(activity);
		}

		@Override
		public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String orderBy) {
			final ContactListActivity activity = mActivityReference.get();
			// Queries are skipped for a dead or finishing activity. Otherwise the adapter shows
			// its loading state until onQueryComplete.
			if (activity != null && activity.isAlive() && !activity.isFinishing()) {
				activity.mAdapter.setLoading(activity, true);
				super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final ContactListActivity activity = mActivityReference.get();
			// token disregarded, there's always only one query going on
			activity.mAdapter.setLoading(activity, false);

			// A null cursor means the query failed, and a toast reports it.
			if (cursor == null) {
				// Show that loading contacts failed
				Toast.makeText(activity.getApplicationContext(), R.string.loading_error_title, Toast.LENGTH_LONG)
						.show();
			} else if (activity != null && activity.isAlive() && !activity.isFinishing()) {
				// Japanese results are wrapped before reaching the adapter.
				if (isJapaneseQuery()) {
					cursor = new JapaneseCursorWrapper(cursor);
				}
				
				// The saved list position is applied on the first result only and is then cleared.
				activity.mAdapter.changeCursor(cursor);
				if (activity.mListState != null) {
					activity.mListView.onRestoreInstanceState(activity.mListState);
					activity.mListState = null;
				}
			} else if (cursor != null) {
				// A cursor that arrives after the activity is gone is closed here, since no
				// adapter takes it.
				cursor.close();
			}
		}
	}

	/**
	 * @see cz.dorvezo.softphone.SettingsObserver#onSettingsChanged()
	 */
	@Override
	public void onSettingsChanged() {
		/**
		 * Redraw the list so that changed settings are applied.
		 */
		this.getListView().invalidateViews();
	}

	@Override
	@SuppressWarnings("javadoc")
	public String getName() {
		return "ContactList";
	}
	
	private EditText searchText;
	 /**
	  * Message codes for the handler below: TRIGGER_SEARCH runs a filter query on the current
	  * text, and TRIGGER_NATIVE_SEARCH reloads the unfiltered list.
	  */
	 private final int TRIGGER_SEARCH = 1;
	 private final long SEARCH_DELAY_IN_MS=1000;
	 private final int TRIGGER_NATIVE_SEARCH =2;
     
     /**
      * Created on the thread that constructs the activity, so the searches it starts run there
      * too. The Japanese check chooses between the two filter queries.
      */
     private Handler handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
        	 if (msg.what == TRIGGER_SEARCH) {
        		 if(isJapaneseQuery()){
        			 getConstraintSearchQueryJapanese();
        		 }else{
        			getConstraintSearchQueryCommon();
        		 }
        	 }else if(msg.what == TRIGGER_NATIVE_SEARCH){
        		 startSearch();
        	 }
        	 
         }
         
     };

}
