/*
 * Shows one call history record: a header with direction, result icon, time and duration, and a
 * list of actions below it. The actions are call back, view or create a contact, and play the
 * recording when recording is enabled and a file name exists. onCreate loads the record from the
 * id extra and builds the fixed rows, and bindRecord fills the header and call row once.
 * bindContact runs on every resume to resolve the quick-dial entry or address-book contact again,
 * along with the photo and the contact row. Removal is only reported to the caller as
 * RESULT_REMOVED, while a recording is deleted here.
 */
package cz.dorvezo.module.history.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class HistoryDetailActivity extends BackToCallListActivity implements SettingsObserver
{
    /**
     * Dialog ids for showDialog; both dialogs are built in onCreateDialog.
     */
    public static final int DIALOG_REMOVE_HISTORY = 6001;
    public static final int DIALOG_DELETE_RECORDING = 6002;
    /**
     * The remove dialog only returns this code and finishes; the removal itself is left to the
     * caller.
     */
    public static final int RESULT_REMOVED = RESULT_FIRST_USER;
    
    /**
     * Extra carrying the history record id; a missing or zero id closes the screen at once.
     */
    public static final String INTENT_EXTRA_ID = "id";
    /**
     * A detail row whose intent extras hold INTENT_EXTRA_TYPE equal to INTENT_EXTRA_TYPE_QD is
     * started for a result with a quick-dial slot, instead of being started plainly.
     */
    public static final String INTENT_EXTRA_TYPE = "HistoryDetailActivity_intent_type";
    public static final String INTENT_EXTRA_TYPE_QD = "qd";

    // General
    
    private Call.History.Record mRecord;
    private ContentResolver mContentResolver;
    
    protected ImageView mPhotoView;
    
    /**
     * Row order is fixed: 0 is the call row, 1 is the contact row unless it was removed, and the
     * recording row, when present, comes last.
     */
    private ArrayAdapter<HistoryDetailItem> mAdapter;
    /**
     * Kept outside the adapter, so bindContact can tell whether the contact row is still listed.
     */
    private HistoryDetailItem mContactItem;
    
    // Dialog

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Call-error dialogs are tried first for every id; this screen's own ids are handled only
        // when Util.createCallErrorDialog returns null.
        Dialog d = Util.createCallErrorDialog(id, this);
        if (d != null)
        {
            return d;
        }

        switch (id)
        {
            case DIALOG_REMOVE_HISTORY:

                d = Util.createAlertDialog(this, R.string.remove, R.string.remove_history, R.string.cancel, null, R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        setResult(RESULT_REMOVED);
                        finish();
                    }
                });
                
                break;
                
                
            case DIALOG_DELETE_RECORDING:
                
                d = Util.createAlertDialog(this, R.string.delete, R.string.delete_recording, R.string.cancel, null, R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The recording row is expected to be last and is recognised by its icon,
                        // so no other row is removed when there is no recording row.
                        HistoryDetailItem last = mAdapter.getItem(mAdapter.getCount() - 1);
                        if (last.icon == R.drawable.recording)
                        {
                            mAdapter.remove(last);
                        }
                        // The adapter does not notify on change (see onCreate), so the removal
                        // needs this explicit refresh.
                        mAdapter.notifyDataSetChanged();
                        Call.History.deleteRecord(mRecord.id, true);
                        // Clearing the name hides the delete menu item the next time
                        // onPrepareOptionsMenu runs.
                        mRecord.recording = "";
                    }
                });
                
                break;
                
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }
    
    // Activity
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SoftphoneApplication.start(this);
        // Registered before the early returns; onDestroy removes it on every path, including when
        // onCreate finishes early.
        SoftphoneApplication.addSettingsObserver(this);

        long recordId = getIntent().getLongExtra(INTENT_EXTRA_ID, 0L);
        // Zero is the default for a missing extra and means no record. Calling finish() inside
        // onCreate goes straight to onDestroy, so onResume and bindContact never run with a null
        // record.
        if (recordId == 0L)
        {
            finish();
            return;
        }
        
        mRecord = Call.History.getRecord(recordId);
        if (mRecord == null)
        {
            finish();
            return;
        }
        // From here on, mRecord is the record returned by createFromCallee; deletion, the header
        // and the contact code all read this one.
        mRecord = QuickdialCallEntry.createFromCallee(mRecord.callee, mRecord);
                
        setContentView(R.layout.history_detail);
        mPhotoView = (ImageView)findViewById(R.id.photo);
        Util.setBackToCallButtonDrawable(this);

        mContentResolver = getContentResolver();
        mAdapter = new HistoryDetailAdapter(this, R.layout.history_detail_item, R.id.action);
        // Notification is off so the adds below do not each trigger a refresh;
        // notifyDataSetChanged runs once after them, and every later change must call it as well.
        mAdapter.setNotifyOnChange(false);

        // Call row: bindRecord fills its text and callee, the call key dials that callee, and
        // clicks at position 0 are ignored.
        mAdapter.add(new HistoryDetailItem(android.R.drawable.sym_action_call));
        mContactItem = new HistoryDetailItem();
        mAdapter.add(mContactItem); // action changed in bindContact

        // The recording row needs recording enabled and a non-empty file name. The name becomes
        // "recordings/<name>.wav", which is resolved by JNI.makeSharedRWPath and handed to
        // RecordingActivity as EXTRA_WAV_FILE.
        if (Settings.useRecord && mRecord.recording != null && mRecord.recording.length() > 0)
        {
            String fullPath = JNI.makeSharedRWPath(
                "recordings/" + mRecord.recording + ".wav");
            HistoryDetailItem item = new HistoryDetailItem();
            item.icon = R.drawable.recording;
            item.action = getString(R.string.menu_play_recording);
            item.intent = new Intent(this, RecordingActivity.class)
                .putExtra("EXTRA_WAV_FILE", fullPath);
            
            mAdapter.add(item);
        }
        
        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);
        
        // bindContact is left to onResume, which runs after onCreate and on every return, so
        // contact or quick-dial changes made elsewhere show up.
        bindRecord();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SoftphoneApplication.removeSettingsObserver(this);
    }

    // Menu
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shown only while the record has a recording name; the delete dialog clears that name.
        menu.findItem(R.id.menu_delete_recording)
            .setVisible(!TextUtils.isEmpty(mRecord.recording));
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int res = item.getItemId();

        if (res == R.id.menu_remove_history)
        {
            showDialog(DIALOG_REMOVE_HISTORY);
        }
        else if (res == R.id.menu_delete_recording)
        {
            showDialog(DIALOG_DELETE_RECORDING);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    // List
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        HistoryDetailItem item = mAdapter.getItem(position);
        
        // A click at position 0 (the call row) never starts an intent, and rows without an intent
        // do nothing.
        if (position != 0 && item.intent != null)
        {
            String intentType = null;
            if(item.intent.getExtras() != null)
            {
                intentType = (String)item.intent.getExtras().get(INTENT_EXTRA_TYPE);
            }
            
            if(intentType != null && intentType.equals(INTENT_EXTRA_TYPE_QD))
            {
                // The first free quick dial slot is passed as the request code
                try
                {
                    // The free slot travels as the request code, and onActivityResult passes the
                    // outcome to QuickDialUtil.
                    int firstFreeSlot = QuickDialUtil.getFirstFreeSlot(QuickDialUtil.load(this));
                    startActivityForResult(item.intent, firstFreeSlot);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                try
                {
                    startActivity(item.intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, R.string.start_activity_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to QuickDialUtil; within this class, the quick-dial intent is the only
        // one started for a result.
        QuickDialUtil.saveInOnActivityResult(resultCode, data);
    }

    // Keys
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The back press is consumed and tracked here, so the back action happens on key
                // release rather than on key down.
                event.startTracking();
                return true;
                
            case KeyEvent.KEYCODE_CALL:
                // The call key dials the callee that bindRecord stored on row 0, using the
                // single-tap action set.
                SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromCallee(mAdapter.getItem(0).callee), DialActionSet.dialActionSetForSingleTap());
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    // Interface
    
    protected void setPhoto(Bitmap photo)
    {
        if (photo != null)
        {
            mPhotoView.setImageBitmap(photo);
        }
        else
        {
            // Without a photo, the theme's silhouette is shown.
            mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
        }
    }
    
    @SuppressWarnings("deprecation")
    private void bindContact()
    {
        HistoryDetailItem call = mAdapter.getItem(0);
        HistoryDetailItem contact;
        
        // The contact row may have been removed on an earlier resume; in that case contact stays
        // null and the row is not rebuilt.
        if (mAdapter.getPosition(mContactItem) >= 0)
        {
            contact = mContactItem;
        }
        else
        {
            contact = null;
        }
        
        if (Settings.removeNativeContacts)
        {
            mAdapter.remove(contact);
        }
        
        Bitmap photo = null;
        
        long nativeContactId = -1;
        Cursor c;
        
        boolean nativeContact = false;
        boolean nativecontactDeleted = false;
        
        QuickDialItem quickdialItem = null;
        
        // The quick-dial id is stored as text in the record attributes and must be a decimal
        // integer, since Integer.valueOf throws otherwise.
        String qdId = mRecord.attributes.get("KEY_QUICKDIAL_ID");
        if (qdId != null)
        {
            quickdialItem = QuickDialUtil.queryById(Integer.valueOf(qdId));
            
        }
        
        // Sources are tried in order: first the quick-dial entry, which supplies the photo and
        // call record, then the address-book contact when native contacts are allowed and
        // contactId is positive.
        if (quickdialItem != null)
        {
            photo = QuickDialUtil.loadPhoto(
                this, quickdialItem.getId());
            
            call.record = QuickdialCallEntry.createFromQuickDialItem(quickdialItem);
        }
        else
        {
            if (!Settings.removeNativeContacts && mRecord.contactId > 0)
            {
                nativeContact = true;
                
                // Query raw contact
                
                String[] projection = {ContactsContract.RawContacts.CONTACT_ID};
                // contactId is a raw contact _ID; the query maps it to its aggregate CONTACT_ID
                // and skips raw contacts flagged deleted. A null cursor or an empty result counts
                // as a deleted contact.
                String selection = ContactsContract.RawContacts._ID + " = ? AND " + ContactsContract.RawContacts.DELETED + " = 0";
                String selectionArgs[] = {String.valueOf(mRecord.contactId)};
                
                c = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
                
                if (c == null)
                {
                    nativecontactDeleted = true;
                }
                else
                {
                    if (c.moveToFirst())
                    {
                        nativeContactId = c.getLong(0);
                    }
                    else
                    {
                        nativecontactDeleted = true;
                    }
                    
                    c.close();
                    
                    // Load photo
                    
                    if (nativeContactId >= 0)
                    {
                        photo = Contact.Utils.getPhoto(mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, nativeContactId));
                    }
                    
                    // Set whenever the cursor was non-null, even when no live raw contact was
                    // found.
                    call.record = Call.History.Record.createFromAddressBook(mRecord);
                }
            }
        }
        
        // When no source gave a record with a canonical callee, one is built from the history
        // number instead; for example, a record with contactId 0 and no quick-dial id ends up
        // here.
        if (call.record == null ||
            call.record.callee == null ||
            call.record.callee.canonical() == null)
        {
            call.record = QuickdialCallEntry.createFromNumber(mRecord.callee.canonical());
        }
        
        // When there is no linked contact, or it was deleted, the number itself is looked up. A
        // hit takes column 0 as the contact id and produces the view-contact row, but no photo is
        // loaded for it, so the silhouette is shown.
        if (!nativeContact || nativecontactDeleted)
        {
            c = Contact.Phone.Lookup.query(mContentResolver, mRecord.callee.canonical());
            if (c != null)
            {
                if (c.moveToFirst())
                {
                    nativeContact = true;
                    nativecontactDeleted = false;
                    nativeContactId = c.getLong(0);
                }
                
                c.close();
            }
        }
        
        setPhoto(photo);
        
        if (contact != null)
        {
            // Example: no quick-dial entry, contactId 0 and no lookup hit give a create-contact
            // row, which is ACTION_INSERT on the contacts URI with the canonical number in the
            // "phone" extra.
            if (!nativeContact || nativecontactDeleted)
            {
                contact.icon = R.drawable.sym_action_add;
                contact.action = getString(R.string.menu_create_contact);
                contact.intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI)
                    .putExtra("phone", mRecord.callee.canonical());
            }
            else
            {
                contact.icon = R.drawable.sym_action_view_contact;
                contact.action = getString(R.string.menu_view_contact);
                // A found contact opens Settings.contactDetailActivity on the contact URI built
                // from nativeContactId.
                contact.intent = new Intent(this, Settings.contactDetailActivity)
                    .setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, nativeContactId));
            }
        }
        
        // Whichever source built the record, its callee is reset to the history record's callee.
        call.record.callee = mRecord.callee;
        mAdapter.notifyDataSetChanged();
    }
    
    private void bindRecord()
    {
        TextView typeText = (TextView)findViewById(R.id.type);
        TextView dateText = (TextView)findViewById(R.id.time);
        TextView durationText = (TextView)findViewById(R.id.duration);
        
        // TextUtil supplies the sizes in pixels, hence COMPLEX_UNIT_PX.
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        
        int imageResourceId = 0;
        // Results that connected show the duration, and the others show the result label. Error
        // picks its icon by direction: incoming gets the missed icon and any other direction the
        // failed icon. A result not listed leaves the id at 0, which sets no icon, and the
        // duration text keeps its layout value.
        switch (mRecord.result)
        {
            case Accepted:
                imageResourceId = R.drawable.ic_call_incoming;
                durationText.setText(mRecord.getDurationLabel());
                break;
                
            case Answered:
            case Initiated:
                imageResourceId = R.drawable.ic_call_outgoing;
                durationText.setText(mRecord.getDurationLabel());
                break;
                
            case Forwarded:
                imageResourceId = R.drawable.ic_call_forward;
                durationText.setText(mRecord.getDurationLabel());
                break;
                
            case Missed:
            case Rejected:
                imageResourceId = R.drawable.ic_call_missed;
                durationText.setText(mRecord.getResultLabel());
                break;
                
            case Busy:
            case Canceled:
            case Unanswered:
                imageResourceId = R.drawable.ic_call_failed;
                durationText.setText(mRecord.getResultLabel());
                break;
                
            case Error:
                imageResourceId = mRecord.direction == Call.History.Direction.Incoming
                    ? R.drawable.ic_call_missed : R.drawable.ic_call_failed;
                durationText.setText(mRecord.getResultLabel());
                break;
        }
        
        typeText.setCompoundDrawablesWithIntrinsicBounds(imageResourceId, 0, 0, 0);
        // Only Incoming gets the incoming text; every other direction reads as outgoing.
        typeText.setText(mRecord.direction == Call.History.Direction.Incoming ? R.string.incoming_call : R.string.outgoing_call);
        
        dateText.setText(mRecord.getTimeLabel(this));
        
        HistoryDetailItem call = mAdapter.getItem(0);
        // The call row text is the call_number format filled with the record title; the label and
        // callee are copied for display and for dialing.
        call.action = String.format(getString(R.string.call_number), mRecord.title);
        call.label = mRecord.label;
        call.callee = mRecord.callee;
    }
    
    // Settings Observer
    
    public void onSettingsChanged()
    {
        // Redraws the visible rows so they pick up the new settings, without reloading any data.
        getListView().invalidateViews();
    }
    
    // Report
    
    @Override
    public String getName()
    {
        return "HistoryDetail";
    }
    
    @Override
	protected void onResume()
    {
		super.onResume();
		// Rebinding on each resume keeps the contact row and photo current after edits made in
		// other screens.
		bindContact();
	}
}
