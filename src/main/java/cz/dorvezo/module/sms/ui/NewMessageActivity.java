/*
 * Builds and sends a new SMS: recipients are typed or picked into a bar of bubbles, a contact list
 * filters as the user types, and the message text is entered below. Each recipient is kept twice
 * in step, as a bubble view in the address bar and as an address string in mListRecipients, so
 * removing a bubble must remove the matching list entry. Sending picks one messaging-ready
 * account, directly or through a context menu, and hands recipients, text and account id to
 * ListMessageActivity. Leaving with pending input offers to save or delete a single draft, which
 * is restored the next time the screen opens without a recipient extra.
 */
package cz.dorvezo.module.sms.ui;

import static android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
import static android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
import static android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;
import static cz.dorvezo.util.SMSUtil.PHONE_PROJECTION;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.XML;
import cz.dorvezo.components.SoftKeyEditText;
import cz.dorvezo.components.SoftKeyEditText.OnSoftKeyListener;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewMessageActivity extends SoftphoneActivity {
    /**
     * Intent extra holding text to prefill into the message field.
     */
    public static final String INTENT_EXTRA_NEW_MESSAGE_TEXT = "INTENT_EXTRA_NEW_MESSAGE_TEXT";

    /**
     * Single draft slot: every instance of this screen saves to, restores from and clears the same
     * key.
     */
    private static final String DRAFT_KEY = "DRAFT";
    /**
     * Draft menu ids are negative so they never collide with account menu ids, which are indices
     * starting at 0 into mEnabledMessageAccountIds.
     */
    private static final int MENU_OPTION_DELETE_DRAFT = -1;
    private static final int MENU_OPTION_SAVE_DRAFT = -2;

    /**
     * Filled once in onCreate; its positions double as the item ids of the account-choice menu.
     */
    private List<String> mEnabledMessageAccountIds = null;
    private EditText mTextField;
    private Button mAddContact;
    private Button mSendButton;
    private ViewGroup mAddressBarContainer;
    private SoftKeyEditText mAddressInput;
    private ListView mListContacts;
    private TextView mRecipientsInText;

    /**
     * Parallel to the bubble views in mAddressBarContainer: entry i belongs to the child at index
     * i + 2.
     */
    private List<String> mListRecipients = new ArrayList<String>();
    private ContactAdapter mContactAdapter;

    /**
     * Counts DEL presses on an empty address input; the first highlights the last bubble, the next
     * moves focus to it.
     */
    private int mDelCount;

    protected void initAddressInput() {
        mAddressInput = (SoftKeyEditText)findViewById(R.id.address_input);

        mAddressInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, any typed text is committed, with ", " splitting it into
                // several recipients, so input is not lost when the user moves to the message
                // field.
                if (!hasFocus) {
                    String address = getInputAddress();
                    if (!TextUtils.isEmpty(address)) {
                        String[] recipients = address.split(", ");
                        for (int i = 0; i < recipients.length; i++) {
                            addNumberToListRecipients(recipients[i]);
                        }
                        mAddressInput.setText("");
                    }
                } else {
                    // Posted so the keyboard request runs on a later pass of the UI queue, after
                    // the focus change itself has been handled.
                    mAddressInput.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });
        mAddressInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mAddressInput.setOnSoftKeyListener(new OnSoftKeyListener() {
            @Override
            public void onKeyPressed(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        // The last child of the address bar is the most recently added bubble once
                        // more than two children exist.
                        View v = mAddressBarContainer.getChildAt(mAddressBarContainer
                                .getChildCount() - 1);
                        // Only acts when the input is empty and at least one bubble exists; with
                        // text present, DEL edits the text as usual.
                        if (TextUtils.isEmpty(getInputAddress())
                                && mAddressBarContainer.getChildCount() > 2) {
                            // First press (count 0) only paints the bubble as selected; second
                            // press (count 1) gives it focus, so the bubble's own key listener
                            // deletes it on the third press.
                            if (mDelCount == 1 || v.hasFocus()) {
                                v.requestFocus();
                            } else {
                                Util.setBackgroundDrawable(v, getResources().getDrawable(
                                        R.drawable.contact_bubble_sel));
                                ((TextView)v).setTextColor(Color.WHITE);
                            }
                            mDelCount++;
                        }
                    }
                }

            }
        });
        mAddressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing a separator commits a recipient: "555, " gives index 3, so "555" is added
                // and the field is cleared.
                int index = s.toString().lastIndexOf(", ");
                if (index == -1) {
                    // Without a separator the text drives the contact list filter; clearing the
                    // field calls this again with empty text, which empties the list.
                    mContactAdapter.getFilter().filter(s);
                } else {
                    // Everything before the last separator is passed on as one entry.
                    String number = s.toString().substring(0, index);
                    if (!TextUtils.isEmpty(number)) {
                        addNumberToListRecipients(number);
                    }
                    mAddressInput.setText("");
                }
            }
        });

    }

    protected void initTextField() {
        mTextField = (EditText)findViewById(R.id.sms_text_field);
        Bundle extras = getIntent().getExtras();
        // Extras may be absent when the screen is opened without any.
        if (extras != null) {
            String text = extras.getString(INTENT_EXTRA_NEW_MESSAGE_TEXT);
            if (text != null) {
                mTextField.setText(text);
            }
        }
        mTextField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the message field collapses the bubbles into a single text line of
                // recipients.
                if (v.isFocused()) {
                    showRecipientsInText();
                }
            }
        });
        mTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView numCharsView = (TextView)findViewById(R.id.sms_num_chars);
                // Shows the character count followed by a space, and hides the counter when the
                // field is empty.
                numCharsView.setText(s.length() + " ");
                numCharsView.setVisibility(s.length() > 0? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated by hand so the whole tree can be passed to applyTextSize after setContentView.
        View contentView = getLayoutInflater().inflate(R.layout.new_message, null);

        setContentView(contentView);
        TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

        mAddressBarContainer = findViewById(R.id.addressBar_container);
        mAddContact = (Button)findViewById(R.id.add_contact);
        mSendButton = (Button)findViewById(R.id.send_sms);
        mListContacts = (ListView)findViewById(R.id.list_contacts);
        mRecipientsInText = (TextView)findViewById(R.id.address_text);

        // Created with no cursor; the filter supplies cursors as the user types, so it must exist
        // before initAddressInput attaches the text watcher that filters it.
        mContactAdapter = new ContactAdapter(this, null);
        // Read once here; accounts that become ready later are not offered until the screen is
        // recreated.
        mEnabledMessageAccountIds = getEnabledMessageAccountIds();

        initAddressInput();
        initTextField();

        mRecipientsInText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the collapsed recipient text switches back to editable bubbles.
                showRecipientsInBubble();
            }
        });
        mListContacts.setAdapter(mContactAdapter);
        mListContacts.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row's number view holds the value bound from the cursor's number
                // column.
                TextView number = (TextView)v.findViewById(R.id.number);

                addNumberToListRecipients(number.getText().toString());

                mAddressInput.setText("");
                mAddressInput.requestFocus();
            }
        });
        mAddContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text in the input the button commits it; with an empty input it launches
                // the system contact picker, whose result arrives in onActivityResult.
                String address = getInputAddress();
                if (!TextUtils.isEmpty(address)) {
                    addNumberToListRecipients(address);
                    mAddressInput.setText("");
                } else {
                    Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    startActivityForResult(i, 1);
                }
            }
        });
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = getInputAddress();
                // Checks run in order: no recipient at all, then an empty or whitespace-only
                // message, then the account count.
                if (mListRecipients.isEmpty() && TextUtils.isEmpty(address)) {
                    Toast.makeText(getApplicationContext(), R.string.no_recipient, Toast.LENGTH_SHORT)
                            .show();
                } else if (TextUtils.isEmpty(getInputMessage())) {
                    Toast.makeText(getApplicationContext(), R.string.empty_message,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Text still in the address input counts as a recipient and is committed
                    // before sending.
                    if (!TextUtils.isEmpty(address)) {
                        addNumberToListRecipients(address);
                        mAddressInput.setText("");
                    }

                    if (mEnabledMessageAccountIds.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.no_message_acc,
                                Toast.LENGTH_SHORT).show();
                    } else if (mEnabledMessageAccountIds.size() > 1) {
                        // A false tag tells onCreateContextMenu to build the account choice rather
                        // than the draft menu.
                        view.setTag(false);
                        openMenuContext(view);
                    } else {
                        sendMessage(mEnabledMessageAccountIds.get(0));
                    }
                }
            }
        });
        // A "recipient" extra skips the draft; otherwise a saved draft restores its text and
        // recipients, replacing any text set from INTENT_EXTRA_NEW_MESSAGE_TEXT in initTextField.
        String recipient = getIntent().getStringExtra("recipient");
        if (TextUtils.isEmpty(recipient)) {
            SMS.Message message = Instance.Messaging.loadDraftMessage(DRAFT_KEY);
            if (message != null) {
                mTextField.setText(message.getText());
                for (int i = 0; i < message.getRecipientCount(); i++) {
                    addNumberToListRecipients(message.getRecipient(i).address);
                }
            }
            // Cleared right after restoring so a draft is offered only once; leaving again asks
            // whether to save it anew.
            Instance.Messaging.clearDraftMessage(DRAFT_KEY);
        } else {
            addNumberToListRecipients(recipient);
        }

    }

    /**
     * Registers only for the duration of the call, so the menu appears when opened from code and
     * not on a long press of the view.
     */
    private void openMenuContext(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Keeps the ids of enabled accounts that report ready for messaging, skipping indices whose id
     * lookup returns null.
     */
    private List<String> getEnabledMessageAccountIds() {
        List<String> enabledList = new ArrayList<String>();
        int[] accountIndices = Instance.Registration.getEnabledAccounts();
        for (int i = 0; i < accountIndices.length; i++) {
            String accountId = Instance.Registration.getAccountId(accountIndices[i]);
            if (accountId != null && Instance.Registration.accountReadyForMessaging(accountId)) {
                enabledList.add(accountId);
            }
        }
        return enabledList;
    }

    /**
     * Builds the recipient set through SMSUtil.createMessage, starts ListMessageActivity with
     * "recipient", "content" and "sender_id" extras, discards the draft and closes this screen so
     * Back does not return to it.
     */
    public void sendMessage(String idSender) {
        Intent intent = new Intent(this, ListMessageActivity.class);
        String messageContent = getInputMessage();
        intent.putExtra("recipient", SMSUtil.createMessage(messageContent, mListRecipients)
                .getRecipients());
        intent.putExtra("content", messageContent);
        intent.putExtra("sender_id", idSender);
        startActivity(intent);
        Instance.Messaging.clearDraftMessage(DRAFT_KEY);
        finish();
    }

    private String getInputMessage() {
        // Trimmed, so a whitespace-only message counts as empty for the send checks.
        return mTextField.getText().toString().trim();
    }

    private String getInputAddress() {
        return mAddressInput.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor last handed to the adapter by filtering.
        mContactAdapter.onDestroy();
        super.onDestroy();
    }

    /**
     * Lists phone rows matching the address input; its filter calls runQueryOnBackgroundThread off
     * the UI thread and swaps the returned cursor in.
     */
    private final class ContactAdapter extends CursorAdapter implements Filterable {
        private ContentResolver mContentResolver;

        public ContactAdapter(Context context, Cursor c) {
            // The third argument turns on automatic requery when the data changes.
            super(context, c, true);

            mContentResolver = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Child views are looked up once here and cached in a ViewHolder tag so bindView
            // avoids repeated lookups.
            final View view = getLayoutInflater().inflate(R.layout.autocomplete_contact_item, null);

            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView)view.findViewById(R.id.name);
            holder.number = (TextView)view.findViewById(R.id.number);
            holder.photo = (ImageView)view.findViewById(R.id.photo);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder)view.getTag();

            // Column 2 is the display name, 3 the contact id and 5 the number, the same order
            // runQueryOnBackgroundThread uses when it builds rows.
            holder.name.setText(cursor.getString(2));

            Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(3));
            // The photo is loaded on the UI thread for every bind; contacts without one get the
            // theme's silhouette.
            final Bitmap photo = Contact.Utils.getPhoto(mContentResolver,
                    Contact.Utils.getContactUri(contactPhotoUri));

            holder.name.setTextColor(ThemeManager.theme.colors.mainTextColor);

            if (photo != null) {
                holder.photo.setImageBitmap(photo);
            } else {
                holder.photo.setImageDrawable(ThemeManager.getSilhouettePhoto());
            }
            holder.number.setText(cursor.getString(5));
        }

        public void onDestroy() {
            if (getCursor() != null)
                getCursor().close();
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // An empty constraint becomes null so both the provider and the fallback below see one
            // "no filter" value.
            if (TextUtils.isEmpty(constraint)) {
                constraint = null;
            }

            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            } else {
                if (constraint == null) {
                    // No filter text yields an empty cursor rather than every phone row.
                    return new MatrixCursor(PHONE_PROJECTION);
                }
                CharSequence c = constraint;
                String cStr = c.toString();
                String language = Locale.getDefault().getLanguage();

                // SQLite's LIKE ignores case only for ASCII letters; for these two languages the
                // query is widened to the first letter in both cases and the whole constraint is
                // then compared upper-cased here.
                if (language.equalsIgnoreCase("fr") || language.equalsIgnoreCase("ru")) {

                    // Query loosely by the first letter in both cases, then match the
                    // whole constraint case-insensitively here.
                    CharSequence firstLetter = c.subSequence(0, 1);
                    // For constraint "Ab" the patterns are "%a%", "%A%" and "%Ab%", so any name
                    // holding an a in either case is fetched and narrowed in the loop.
                    Cursor mContactForSearch = mContentResolver.query(Phone.CONTENT_URI,
                            PHONE_PROJECTION, DISPLAY_NAME + " like ? or " + DISPLAY_NAME
                                    + " like ? or " + NUMBER + " like ?", new String[] {
                                "%" + firstLetter.toString().toLowerCase() + "%",
                                "%" + firstLetter.toString().toUpperCase() + "%",
                                "%" + constraint + "%"
                            }, null);

                    MatrixCursor mc = new MatrixCursor(PHONE_PROJECTION);

                    if (mContactForSearch.moveToFirst()) {

                        while (!mContactForSearch.isAfterLast()) {

                            String string = mContactForSearch.getString(2);

                            // String.valueOf turns a null number into the text "null" instead of
                            // throwing.
                            if (string.toUpperCase().contains(cStr.toUpperCase())
                                    || String.valueOf(mContactForSearch.getString(5)).contains(cStr)) {

                                // Values are read by column name and written in the projection
                                // order that bindView reads by index.
                                mc.addRow(new String[] {
                                    mContactForSearch.getString(mContactForSearch
                                            .getColumnIndex(Contacts._ID)),
                                    mContactForSearch.getString(mContactForSearch
                                            .getColumnIndex(Contacts.LOOKUP_KEY)),
                                    mContactForSearch.getString(mContactForSearch
                                            .getColumnIndex(DISPLAY_NAME)),
                                    mContactForSearch.getString(mContactForSearch
                                            .getColumnIndex(CONTACT_ID)),
                                    mContactForSearch.getString(mContactForSearch
                                            .getColumnIndex("data3")),
                                    mContactForSearch.getString(mContactForSearch
                                            .getColumnIndex(NUMBER))
                                });
                            }
                            mContactForSearch.moveToNext();
                        }
                    }
                    mContactForSearch.close();

                    return mc;
                } else {
                    // Other languages rely on LIKE alone, matching the constraint anywhere in the
                    // name or the number.
                    return mContentResolver.query(Phone.CONTENT_URI, PHONE_PROJECTION,
                            DISPLAY_NAME + " like ? or " + NUMBER + " like ?", new String[] {
                                "%" + constraint + "%", "%" + constraint + "%"
                            }, null);
                }
            }
        }

        private final class ViewHolder {
            TextView name;
            TextView number;
            ImageView photo;
        }
    }

    /**
     * The bubble shows the contact name, or the raw input when no contact matches, while
     * mListRecipients holds the address.
     */
    private View createRecipientsBubble(String address) {
        TextView bubbleAddress = (TextView)getLayoutInflater().inflate(R.layout.contact_bubble,
                null);
        bubbleAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        bubbleAddress.setText(address);
        bubbleAddress.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keycode, KeyEvent event) {
                boolean consumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keycode) {
                        // DEL is consumed even when the bubble is not focused, so it never reaches
                        // other handlers.
                        case KeyEvent.KEYCODE_DEL:
                            if (view.isFocused()) {
                                // Bubbles follow the first two children of the address bar.
                                mListRecipients.remove(mAddressBarContainer.indexOfChild(view) - 2);
                                // The list entry is removed first because its index is computed
                                // from the bubble's current position.
                                mAddressBarContainer.removeView(view);
                                // Resets the DEL sequence so the next DEL on the empty input only
                                // highlights again.
                                mDelCount = 0;
                            }
                            consumed = true;
                            break;
                    }
                }
                return consumed;
            }
        });
        bubbleAddress.setClickable(true);
        return bubbleAddress;
    }

    /**
     * Skips empty and already-listed input; duplicates are checked against the trimmed text before
     * any number cleanup.
     */
    private void addNumberToListRecipients(String address) {
        address = address.trim();
        if (!TextUtils.isEmpty(address) && !mListRecipients.contains(address)) {
            // Input matching a contact's number is stored as typed and shown by name.
            String name = SMSUtil.getContactName(this, address);
            if (TextUtils.isEmpty(name)) {
                // Otherwise the input is treated as a name: its contact number is used if found,
                // else the input itself, and the result is cleaned by stripNumber; "123-456" is
                // stored as "123456" and shown as "123-456", while "abc" yields null and nothing
                // is added.
                name = address;
                address = SMSUtil.getContactNumber(this, name);
                if (TextUtils.isEmpty(address)) {
                    address = name;
                }
                address = stripNumber(address);
                if (address == null) {
                    return;
                }
            }
            // Bubble and list entry are added together to keep the index + 2 pairing used when
            // deleting.
            mAddressBarContainer.addView(createRecipientsBubble(name));
            mListRecipients.add(address);
        }
    }

    private void showRecipientsInText() {
        mAddressBarContainer.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        mAddContact.setVisibility(View.INVISIBLE);
        SMSUtil.loadAddressesAsText(this, mRecipientsInText, mListRecipients);
        mRecipientsInText.setVisibility(View.VISIBLE);
    }

    private void showRecipientsInBubble() {
        mAddressBarContainer.setVisibility(View.VISIBLE);
        mAddContact.setVisibility(View.VISIBLE);
        mAddressInput.requestFocus();
        mRecipientsInText.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Runs only for a successful pick; the request code is not checked.
            Cursor cursor = managedQuery(data.getData(), SMSUtil.CONTACT_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {

                String contactId = null;
                // Walks to the last row, so with several rows the final one's column 0 is used as
                // the contact id.
                do {
                    contactId = cursor.getString(0);
                } while (cursor.moveToNext());

                final Cursor phones = managedQuery(Phone.CONTENT_URI, PHONE_PROJECTION,
                        CONTACT_ID + " = " + contactId, null, null);

                // One number is added directly; several open a chooser; none adds nothing.
                if (phones.getCount() == 1) {
                    if (phones.moveToFirst()) {
                        addNumberToListRecipients(phones.getString(5));
                    }
                } else if (phones.getCount() > 1) {

                    final String[] numbers = new String[phones.getCount()];

                    // The cursor starts before the first row, so moveToNext fills numbers from
                    // index 0 to count - 1.
                    for (int i = 0; phones.moveToNext(); i++) {
                        numbers[i] = phones.getString(5);
                    }

                    new AlertDialog.Builder(this).setCustomTitle(
                            Util.createDialogTitle(this, getString(R.string.recipient_many_numbers)))
                            .setItems(numbers, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addNumberToListRecipients(numbers[which]);
                                }
                            }).show();
                }
            }
            // Runs for any successful pick, whether or not a number was added.
            mAddressInput.setText("");
            mAddressInput.requestFocus();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        String address = getInputAddress();
        // Pending address or message text leads to the save/delete draft menu; with no text and no
        // recipients Back behaves normally; recipients alone also lead to the menu.
        if (!TextUtils.isEmpty(address) || !TextUtils.isEmpty(getInputMessage())) {
            // An empty address is passed but rejected inside addNumberToListRecipients.
            addNumberToListRecipients(address);
            mAddressInput.setText("");
        } else if (mListRecipients.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // A true tag selects the draft menu in onCreateContextMenu.
        mSendButton.setTag(true);
        openMenuContext(mSendButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        menu.clearHeader();
        menu.clear();

        Object object = view.getTag();
        // Views without a Boolean tag get an empty menu.
        if (object != null && object instanceof Boolean) {
            boolean isSaveDraft = (Boolean)object;

            if (isSaveDraft) {
                menu.setHeaderTitle(R.string.menu_leave_message);
                menu.add(0, MENU_OPTION_DELETE_DRAFT, 0, R.string.menu_delete_draft);
                menu.add(0, MENU_OPTION_SAVE_DRAFT, 0, R.string.menu_save_draft);
            } else {
                menu.setHeaderTitle(R.string.pick_an_account);
                // Item ids are list indices so onContextItemSelected can map them back; accounts
                // that findAccount cannot find are left out, and a missing title shows as empty
                // text.
                for (int indexMenu = 0; indexMenu < mEnabledMessageAccountIds.size(); indexMenu++) {
                    XML account = Instance.Registration.findAccount(mEnabledMessageAccountIds
                            .get(indexMenu));
                    if (account != null) {
                        String title = account.getChildValue("title");
                        if (TextUtils.isEmpty(title)) {
                            title = "";
                        }
                        menu.add(0, indexMenu, 0, title);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        // Non-negative ids in range are account choices; the draft ids are negative by
        // construction.
        if (id >= 0 && id < mEnabledMessageAccountIds.size()) {
            sendMessage(mEnabledMessageAccountIds.get(id));
            handled = true;
        } else if (id == MENU_OPTION_DELETE_DRAFT || id == MENU_OPTION_SAVE_DRAFT) {

            if (id == MENU_OPTION_DELETE_DRAFT) {
                Instance.Messaging.clearDraftMessage(DRAFT_KEY);
            } else {
                // Saves the current trimmed text and recipients under the single draft key before
                // closing.
                SMS.Message message = SMSUtil.createMessage(getInputMessage(), mListRecipients);
                Instance.Messaging.saveDraftMessage(DRAFT_KEY, message);
            }
            finish();
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Keeps '+' and digits, drops whitespace and the characters ( ) - . and returns null for
     * anything else; "+420 (123) 456-789" gives "+420123456789", "12a" gives null.
     */
    public static String stripNumber(String number)
    {
        StringBuffer sb = new StringBuffer(number.length());

        for (int i = 0; i < number.length(); ++i)
        {
            char c = number.charAt(i);
            if (c == '+' || (c >= '0' && c <= '9'))
            {
                sb.append(c);
            }
            else
            {
                // One unexpected character rejects the whole input instead of being skipped.
                if (!Character.isWhitespace(c) && c != '(' && c != ')' && c != '-' && c != '.')
                    return null;
            }
        }

        return sb.toString();
    }

    @Override
    public String getName() {
        // Returns a fixed identifier for this screen.
        return "SMSNewMessage";
    }

}
