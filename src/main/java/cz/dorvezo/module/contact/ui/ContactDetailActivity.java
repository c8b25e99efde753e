/*
 * Shows one contact's name, photo, custom ringtone and phone numbers, reading the numbers from the
 * contacts provider by the last path segment of the lookup Uri taken from the launching intent.
 * onStart builds a cursor of phone rows, registers a ContentObserver on it, binds the header views
 * and hands the cursor to ContactDetailAdapter, and onStop closes that cursor again. When the data
 * changes, the observer repeats the same reload, bind and refresh steps. Rows, the context menu
 * and the call key dial through SoftphoneApplication, and the options menu edits or deletes the
 * contact. A RateCache is handed over to the next instance on configuration changes.
 */
package cz.dorvezo.module.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * List activity listing phone numbers associated with one contact.
 * Contact has to be referenced by a lookup Uri as defined in ContactsContract.Contacts
 */
public class ContactDetailActivity
extends BackToCallListActivity{

  /**
   * Positions in PROJECTION below, so both lists must change together; ContactDetailAdapter reads
   * rows through these same indexes, and index 1 ("lookup") has no constant.
   */
  static final int ID_COLUMN_INDEX = 0;
  static final int NAME_COLUMN_INDEX = 2;
  static final int TYPE_COLUMN_INDEX = 3;
  static final int LABEL_COLUMN_INDEX = 4;
  static final int NUMBER_COLUMN_INDEX = 5;
  static final int PRIMARY_COLUMN_INDEX = 6;
  static final int RINGTONE_COLUMN_INDEX = 7;

  private static final String[] PROJECTION =
        new String[]
           { "_id",
            "lookup",
            "display_name",
            "data2",
            "data3",
            "data1",
            "is_super_primary",
            "custom_ringtone"};

  /**
   * Sorts rows by data1, which is the number column read at NUMBER_COLUMN_INDEX.
   */
  private static final String ORDER = "data1 ASC";

  private static final int DIALOG_DELETE_CONTACT = 1;

  private static final int MENU_CALL_NUMBER = 1;
  private static final int MENU_DEFAULT_NUMBER = 2;

  /**
   * Package-private because the adapter reads it. It is replaced by onActivityResult and
   * updateCursor, and a null value means the contact could not be resolved.
   */
  Uri mLookupUri;
  /**
   * Set in onDestroy and read by RingtoneTask, which then drops late results.
   */
  private boolean mDestroyed;
  private ContentResolver mContentResolver;
  private ContactDetailAdapter mAdapter;
  /**
   * Open only between onStart and onStop and kept on its first row, so bindContact can read header
   * columns directly; null when there are no phone rows.
   */
  private Cursor mCursor;
  private ContentObserver mContentObserver;

  private ImageView mPhotoView;
  TextView mNameView;
  private TextView mRingtoneView;
  private PhoneItem mSelectedItem;
  /**
   * Parallel lists filled by ContactDetailAdapter.changeCursor: the entry at index i of mCategory
   * is the phone type of the number at index i of mNumbers.
   */
  public ArrayList<String> mNumbers = new ArrayList<String>();
  public ArrayList<Integer> mCategory = new ArrayList<Integer>();
  RateCache mRate;  // Retained across configuration changes.


  /**
   * After returning from the edit activity we want to update the
   * lookup to point to the new contact.
   */
  @Override
  protected void onActivityResult(
      int requestCode, int resultCode, Intent data) {
    // Any OK result with data replaces the Uri whatever the request code; the only request started
    // here uses 0. The new Uri is used at the next onStart, which builds a fresh cursor.
    if(resultCode == RESULT_OK && data != null) {
      mLookupUri = data.getData();
      if(mLookupUri == null) {
        // No lookup - finish the detail activity too.
        finish();
      }
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // The next instance gets this back through getLastNonConfigurationInstance in onCreate.
    return mRate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retrieve lookup Uri from intent.
    mLookupUri = getIntent().getData();
    if (mLookupUri == null) {
      // Something went wrong, finish the activity
      finish();
    }
    else {
      View main = getLayoutInflater().inflate(R.layout.contact_detail, null);
      TextUtil.applyTextSize(main, TEXT_SMALL_SIZE);
      setContentView(main);
      // Long-pressing a row then reaches onCreateContextMenu.
      getListView().setOnCreateContextMenuListener(this);

      mPhotoView = (ImageView)findViewById(R.id.photo);
      mNameView = (TextView)findViewById(R.id.name);
      mRingtoneView = (TextView)findViewById(R.id.ringtone);
      Util.setBackToCallButtonDrawable(this);

      // Runs on the main thread through this Handler. It first tries to requery in place. If that
      // fails, reloadCursor has already closed the cursor, so the lookup Uri is re-resolved and a
      // new cursor is registered with this same observer. The header is rebound even when no
      // cursor remains, unless the lookup no longer resolves, which finishes the activity.
      mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
          if (!reloadCursor(mCursor)) {
            mCursor = updateCursor();
            if (mLookupUri == null) {
              finish();
              return;
            }
            if (mCursor != null) {
              mCursor.registerContentObserver(mContentObserver);
            }
          }
          bindContact();
          if (mCursor != null) {
            mAdapter.changeCursor(mCursor);
          }
        }
      };

      mContentResolver = this.getContentResolver();
      mAdapter = new ContactDetailAdapter(this,  R.layout.contact_detail_item, R.id.action);
      setListAdapter(mAdapter);

      // Null on first launch gives a new cache, a RateCache from the previous instance is reused,
      // and any other type is treated as an error and thrown.
      Object retained = getLastNonConfigurationInstance();
      if(retained == null)
        mRate = new RateCache();
      else if(retained instanceof RateCache)
        mRate = (RateCache)retained;
      else
        throw new ClassCastException("Invalid retained type");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The first attempt uses the current Uri. If it returns no rows, updateCursor re-resolves the
    // lookup key and tries again, and a null resolution finishes the activity. If the contact
    // resolves but still has no phone rows, only the header is bound and the list is left as it
    // was.
    mCursor = createCursor();
    if (mCursor == null) {
      // First attempt to create a cursor was unsuccessful. If we have lookup uri
      // available, try again with (possible) different lookup key.
      mCursor = updateCursor();
      if(mLookupUri == null) {
        finish();
        return;
      }
    }
    if(mCursor != null) {
      // Register cursor observer and close subscription on stop.
      mCursor.registerContentObserver(mContentObserver);
    }
    bindContact();
    if(mCursor != null) {
      mAdapter.changeCursor(mCursor);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if(mCursor != null) {
      // Closing here means each visible period registers the observer on its own new cursor in
      // onStart.
      mCursor.close();
      mCursor = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDestroyed = true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The shared call-error dialogs are tried first for every id, and this activity's own ids are
    // handled only when that returns null.
    Dialog dialog = Util.createCallErrorDialog(id, this);
    if(dialog == null) {
      switch(id) {
      case DIALOG_DELETE_CONTACT:
        AlertDialog alertDialog = Util.createAlertDialog(this, R.string.delete, R.string.alert_delete_contact, R.string.cancel, null, R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                if(mCursor != null) {
                  // Unregistered before the delete so that the change notification does not reload
                  // and rebind a contact that is being removed.
                  mCursor.unregisterContentObserver(mContentObserver);
                }
                mContentResolver.delete(mLookupUri, null, null);
                finish();
              }
            });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog = alertDialog;
        break;
      default:
        dialog = super.onCreateDialog(id); 
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.contact_detail, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int res = item.getItemId();
    if(res == R.id.menu_edit_contact) {
      try {
        // The edited contact's Uri comes back through onActivityResult with request code 0.
        // Without an editor, a toast is shown instead.
        startActivityForResult(new Intent(Intent.ACTION_EDIT, mLookupUri), 0);
      } catch (ActivityNotFoundException e) {
          Toast.makeText(this, R.string.cannot_edit_native_contact, Toast.LENGTH_LONG).show();
      }
    }
    else if(res == R.id.menu_delete_contact) {
      showDialog(DIALOG_DELETE_CONTACT);
    }
    else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    // Kept for onContextItemSelected, which is not given the row position. "Make default" is
    // offered only for numbers that are not already primary.
    mSelectedItem = mAdapter.getItem(info.position);
    menu.setHeaderTitle(mSelectedItem.number);
    menu.add(0, MENU_CALL_NUMBER, 0, R.string.menu_call_contact);
    if(mSelectedItem.primary == false)
      menu.add(0, MENU_DEFAULT_NUMBER, 0, R.string.menu_make_default_number);
  }

  /**
   * Builds a history record from the number, the displayed name as title, the type label and the
   * PhoneItem id (the phone row's _id), then dials with the single-tap action set. A plain row tap
   * instead uses the raw id derived in ContactDetailAdapter.bindView.
   */
  protected void call(PhoneItem item) {
    Call.History.Record record = new Call.History.Record();
	record.callee = new Callee(item.number);
    record.title = mNameView.getText().toString();
    record.label = Contact.Utils.getPhoneTypeLabel(this, item.type);
    record.contactId = item.id;
    SoftphoneApplication.sInstance.dial(this, record, DialActionSet.dialActionSetForSingleTap());
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
    case MENU_CALL_NUMBER:
      call(mSelectedItem);
      break;
    case MENU_DEFAULT_NUMBER:
      // Uses the selected row's phone data id.
      Contact.Phone.makeDefault(mContentResolver, mSelectedItem.id);
      break;
    default:
      ret = super.onContextItemSelected(item);
      break;
    }
    return ret;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    switch (keyCode){
    // Looks the contact up by the Uri's last segment and passes the cursor to createCallDialog.
    // The cursor is closed here only when no dialog is returned; otherwise it is left open.
    case KeyEvent.KEYCODE_CALL:{
            String[] contactId = new String[1];
            contactId[0] = mLookupUri.getLastPathSegment();
            Cursor cursor = Contact.queryContactByArguments(getContentResolver(), contactId);
            if (cursor != null){
                if (SoftphoneApplication.sInstance.createCallDialog(this, cursor) == null){
                    cursor.close();
                } else {
                    handled = true;
                } 
            }
        }
            break;
    case KeyEvent.KEYCODE_BACK:{
            // Consumed on key down and tracked, so the release arrives at onKeyUp as a tracked
            // event.
            event.startTracking();
            handled = true;
        }
        break;
    default:
            handled = super.onKeyDown(keyCode, event);
        break;
    }
    return handled;
  }

  /**
   * Reads the header columns from the cursor's current row, which createCursor and reloadCursor
   * both leave on the first row, so the name comes from the first phone row. An empty ringtone
   * column hides the ringtone view; otherwise the view is filled by RingtoneTask. Without a
   * cursor, the name is queried separately. The photo is always loaded synchronously, with the
   * theme silhouette used when there is none.
   */
  private void bindContact() {
    if(mCursor != null) {
      String ringtone = mCursor.getString(RINGTONE_COLUMN_INDEX);
      if(TextUtils.isEmpty(ringtone)) {
        mRingtoneView.setVisibility(View.GONE);
      }
      else {
        // Every bind starts a new task, and their results are applied in the order they finish.
        new RingtoneTask(this).execute(Uri.parse(ringtone));
      }
      mNameView.setText(mCursor.getString(NAME_COLUMN_INDEX));
    }
    else {
      mNameView.setText(getContactName());
    }
    Bitmap photo = Contact.Utils.getPhoto(mContentResolver, Contact.Utils.getContactUri(mLookupUri));
    if(photo != null) {
      mPhotoView.setImageBitmap(photo);
    }
    else {
      mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
    }
  }

  /**
   * Stores the re-resolved Uri even when it is null, because onStart checks mLookupUri to decide
   * whether to finish.
   */
  private Cursor updateCursor() {
    mLookupUri = Contact.Utils.getLookupUri(mContentResolver, mLookupUri);
    return mLookupUri == null ? null : createCursor();
  }

  /**
   * Matches Contacts._ID against the Uri's last path segment. It returns an empty string when the
   * Uri is null, no row matches, or the query throws, since every exception is swallowed.
   */
  public String getContactName() {
	  String name = "";
	  if(mLookupUri != null)
	  {
		  String[] DISPLAY_NAME = { Contacts.DISPLAY_NAME, Contacts._ID };
		  String[] selectionArgs = { mLookupUri.getLastPathSegment() };
		  String CONTACT_ID_SELECTION = Contacts._ID + "=?";
		  try {
			  Cursor cursor = mContentResolver.query(
					  Contact.CONTENT_URI,
					  DISPLAY_NAME,
					  CONTACT_ID_SELECTION,
					  selectionArgs,
					  null);
		  
			  if (cursor != null) {
				  if (cursor.moveToFirst()) {
					  name = cursor.getString(0);
				  }
				  cursor.close();
			  }
		  }
		  catch (Exception e){};
	  }
	  return name;
  }

  /**
   * Needs a non-null mLookupUri. It returns null for a failed query or zero rows; otherwise the
   * cursor sits on its first row, which bindContact and changeCursor both rely on.
   */
  private Cursor createCursor() {
    Cursor cursor = null;
    String[] selectionArgs = new String[] { mLookupUri.getLastPathSegment() };

    String selection = Contact.Phone.Lookup.getSelection();

    cursor = mContentResolver.query(Contact.Phone.CONTENT_URI, PROJECTION, selection, selectionArgs, ORDER);
    if(cursor == null) {
      cursor = null;
    }
    else if(!cursor.moveToFirst()) {
      cursor.close();
      cursor = null;
    }
    return cursor;
  }

  /**
   * Requeries and moves back to the first row. On either failure it closes the cursor and returns
   * false, so the caller must replace mCursor. The cursor passed in must not be null.
   */
  private boolean reloadCursor(Cursor cursor) {
    boolean success = true;
    if(!cursor.requery()) {
      cursor.close();
      success = false;
    }
    else if(!cursor.moveToFirst()) {
      cursor.close();
      success = false;
    }
    return success;
  }

  @Override
  public String getName() {
    return "ContactDetail";
  }

  // Load ringtone asynchronously.
  private static final class RingtoneTask extends AsyncTask<Uri, Void, Ringtone> {

    /**
     * A weak reference, so a pending load does not keep a finished activity alive.
     */
    private final WeakReference<ContactDetailActivity> mActivityReference;

    public RingtoneTask(ContactDetailActivity activity) {
      mActivityReference = new WeakReference<ContactDetailActivity>(activity);
    }

    @Override
    protected Ringtone doInBackground(Uri... params) {
      Ringtone ringtone = null;
      Uri uri = null;
      if(params.length == 1 && (uri = params[0]) != null) {
        ContactDetailActivity activity = mActivityReference.get();
        // The ringtone is resolved only while the activity is alive. onPostExecute checks again,
        // because the activity may finish while this runs.
        if(activity != null && !activity.mDestroyed && !activity.isFinishing()) {
          ringtone = RingtoneManager.getRingtone(activity, uri);
        }
      }
      return ringtone;
    }

    @Override
    protected void onPostExecute(Ringtone ringtone) {
      ContactDetailActivity activity = mActivityReference.get();
      if(activity != null && !activity.mDestroyed && !activity.isFinishing()) {
        if(ringtone != null) {
          // A null ringtone, from an unresolvable Uri or a gone activity at load time, hides the
          // view instead.
          activity.mRingtoneView.setText(ringtone.getTitle(activity));
          activity.mRingtoneView.setVisibility(View.VISIBLE);
        }
        else {
          activity.mRingtoneView.setVisibility(View.GONE);
        }
      }
    }
  }
}
