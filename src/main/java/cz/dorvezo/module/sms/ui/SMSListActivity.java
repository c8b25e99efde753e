/*
 * Shows one row per conversation, each row built from that conversation's top message, and opens
 * the thread when a row is tapped. onStart registers this activity as the message state listener
 * and calls refreshAdapter. refreshAdapter refetches all conversations into mFetchResult and
 * rebuilds the adapter from it in the same order, so list positions used by the click and
 * context-menu handlers index straight into mFetchResult. The options menu offers a new message
 * and delete all, and each row's context menu offers thread, call, contact and delete actions.
 * Deletes are confirmed in a dialog and then refresh the list and the unread count.
 */
package cz.dorvezo.module.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SMSListActivity extends SoftphoneListActivity implements Softphone.MessageStateListener
{
    /**
     * Ids for the options menu, handled in onOptionsItemSelected.
     */
    private static final int MENU_OPTION_NEW_MESSAGE = 0;
    private static final int MENU_OPTION_DELETE_ALL_CONVERSATIONS = 1;

    /**
     * Ids for the per-row context menu, handled in onContextItemSelected apart from the option
     * ids.
     */
    private static final int MENU_CALL_NUMBER = Menu.FIRST;
    private static final int MENU_VIEW_THREAD = Menu.FIRST + 1;
    private static final int MENU_VIEW_CONTACT = Menu.FIRST + 2;
    private static final int MENU_CREATE_CONTACT = Menu.FIRST + 3;
    private static final int MENU_REMOVE_CONVERSATION = Menu.FIRST + 4;

    /**
     * Set only when Settings.useAddSmsMenu is false, the case where the in-list add row replaces
     * the menu entry.
     */
    private View mViewAddItemForList;
    /**
     * Result of the latest fetch; null until the first onStart, which is why onPrepareOptionsMenu
     * checks it.
     */
    private SMS.FetchResult mFetchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_list);

        final ListView listView = getListView();
        // Routes long presses on rows to onCreateContextMenu below.
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                // The adapter holds the fetched messages in fetch order, so the row position is
                // also the fetch index.
                SMS.Message message = mFetchResult.getMessage(position);
                Intent intent = new Intent(SMSListActivity.this, ListMessageActivity.class);
                // The thread is identified by the recipients string, the same extra the context
                // menu's view-thread item sends.
                intent.putExtra("recipient", message.getRecipients());
                startActivity(intent);
            }
        });

        // Without the add item in the options menu, a visible add row sized to the list row height
        // opens NewMessageActivity instead.
        if (!Settings.useAddSmsMenu) {
            mViewAddItemForList = findViewById(R.id.layout_add);
            mViewAddItemForList.setVisibility(View.VISIBLE);
            mViewAddItemForList.getLayoutParams().height = Util.getRowHeight();

            mViewAddItemForList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SMSListActivity.this, NewMessageActivity.class));
                }
            });

            ((ImageView) findViewById(R.id.add)).setImageDrawable(Assets.Images.generalAdd.asDrawable());
            ((TextView)findViewById(R.id.text_add)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start so that message state changes trigger onMessageStateChanged
        // and a refetch.
        Softphone.setMessageStateListener(this);

        refreshAdapter();
    }

    private void refreshAdapter() {
        // Fetches from index 0 with a count equal to the total number of conversations, so every
        // conversation is loaded.
        mFetchResult = Instance.Messaging.fetchTopConversations(0, Instance.Messaging.getConversationCount());
        List<SMS.Message> mItems = new ArrayList<SMS.Message>();
        // With no conversations, SMS disabled and a MainTabActivity host, it switches to the home
        // tab and hides the SMS tab.
        if (mFetchResult.getFetchedCount() == 0 && !SMSUtil.isEnabled() && getParent() instanceof MainTabActivity) {
            MainTabActivity parent = (MainTabActivity) getParent();
            parent.setTabHome();
            parent.getTabView(MainTabActivity.sTabIndexSms).setVisibility(View.GONE);
        }

        // Copies in fetch order so that adapter position i matches fetch index i.
        for(int i = 0; i < mFetchResult.getFetchedCount(); i++)
            mItems.add(mFetchResult.getMessage(i));

        // A new adapter is set on each refresh instead of updating the old one.
        setListAdapter(new SMSListAdapter(this, mItems));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each preparation so that it follows the current setting and
        // whether any conversations exist.
        menu.clear();
        if (Settings.useAddSmsMenu) {
            menu.add(0, MENU_OPTION_NEW_MESSAGE, 0, R.string.menu_new_message);
        }
        // Delete all is offered only when at least one conversation was fetched.
        if (mFetchResult != null && mFetchResult.getFetchedCount() > 0) {
            menu.add(0, MENU_OPTION_DELETE_ALL_CONVERSATIONS, 0, R.string.delete_all);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled ids and passes any other id to the superclass.
        if (item.getItemId() == MENU_OPTION_NEW_MESSAGE) {
            startActivity(new Intent(this, NewMessageActivity.class));
        } else if (item.getItemId() == MENU_OPTION_DELETE_ALL_CONVERSATIONS) {
            alertDialogDeleteAll();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The message id is not used; the whole list is refetched and the unread count is recomputed.
     */
    @Override
    public void onMessageStateChanged(long messageId) {
        refreshAdapter();
        SMSUtil.updateNumberSMSUnread();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The long-pressed position indexes into mFetchResult; no items are added if the message
        // is null.
        SMS.Message item = mFetchResult.getMessage(info.position);

        if (item != null) {
            // The header shows the recipients as contact names or numbers, joined by getAddresses.
            menu.setHeaderTitle(getAddresses(item.getRecipientTitles()));
            menu.add(0, MENU_VIEW_THREAD, 0, R.string.menu_view_thread);
            // Call and contact items appear only for conversations with exactly one recipient.
            if (item.getRecipientCount() == 1) {
                menu.add(0, MENU_CALL_NUMBER, 0, String.format(getString(R.string.call_number), item.getRecipient(0).address));
            }
            if (item.getRecipientCount() == 1) {
                String address = item.getRecipient(0).address;
                String contactName = SMSUtil.getContactName(this, address);
                // If the address has no contact name, the item opens contact creation with the
                // number passed as "phone". Otherwise it opens the contact detail through a lookup
                // URI built from the contact id and key. Neither item has a case in
                // onContextItemSelected, so both rely on the intent attached to them.
                if (contactName == null) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra("phone", address);
                    menu.add(0, MENU_CREATE_CONTACT, 0, R.string.menu_create_contact).setIntent(intent);
                } else {
                    Intent intent = new Intent(this, Settings.contactDetailActivity).setData(Contact.Utils.getLookupUri(
                            SMSUtil.getContactId(this, address), SMSUtil.getContactKey(this, address)));
                    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact).setIntent(intent);
                }
            }

            menu.add(0, MENU_REMOVE_CONVERSATION, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Resolves the message by position the same way onCreateContextMenu did.
        SMS.Message message = mFetchResult.getMessage(info.position);

        switch (item.getItemId()) {
            case MENU_VIEW_THREAD:
                Intent intent1 = new Intent(this, ListMessageActivity.class);
                intent1.putExtra("recipient", message.getRecipients());
                startActivity(intent1);
                return true;
            case MENU_CALL_NUMBER:
                // Dials the sole recipient's address with the single-tap action set; this item
                // exists only for one-recipient conversations.
                SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(message.getRecipient(0).address), DialActionSet.dialActionSetForSingleTap());
                return true;
            case MENU_REMOVE_CONVERSATION:
                // Asks for confirmation before deleting.
                alertDialogDeleteConversation(message.getRecipients());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Returns the "ReadableName" of the activity.
     *
     * @return Readable name of activity
     */
    @Override
    public String getName() {
        return "SMSList";
    }

    /**
     * Splits comma-separated recipients, replaces each non-empty number with its contact name
     * where one exists, and joins the results with ", ". Example: "123,,456" with 123 saved as Ann
     * gives "Ann, 456". Null or empty input gives "". The adapter also uses this for row names.
     */
    public String getAddresses(String recipients) {
        String addresses = "";
        if (!TextUtils.isEmpty(recipients)) {
            String[] numbers = recipients.split(",");
            for (int indexNum = 0; indexNum < numbers.length; indexNum++) {
                String number = numbers[indexNum];
                if (!TextUtils.isEmpty(number)) {
                    String name = SMSUtil.getContactName(this, number);
                    if (TextUtils.isEmpty(name)) {
                        name = number;
                    }
                    addresses += (TextUtils.isEmpty(addresses) ? "" : ", ") + name;
                }
            }
        }
        return addresses;
    }

    @Override
    public void onBackPressed() {
        // When hosted in the configured main tab activity, Back returns to the home tab instead of
        // leaving.
        if (getParent().getClass().equals(Settings.getMainTabActivity())) {
            ((MainTabActivity)getParent()).setTabHome();
        } else {
            super.onBackPressed();
        }
    }

    private void alertDialogDeleteAll() {
        // On confirmation it deletes every conversation, then refetches the list and recomputes
        // the unread count.
        AlertDialog dialog = Util.createAlertDialog(this, R.string.delete, R.string.delete_all_message, R.string.cancel, null, R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Instance.Messaging.deleteAll();
                refreshAdapter();
                SMSUtil.updateNumberSMSUnread();
            }
        });
        dialog.show();
        TextUtil.updateTextSizeButton(dialog);
    }

    private void alertDialogDeleteConversation(final String recipients) {
        // Empty recipients show no dialog. Unlike delete all, confirming here also updates the SMS
        // notification.
        if (!TextUtils.isEmpty(recipients)) {
            AlertDialog dialog = Util.createAlertDialog(this, R.string.delete, R.string.delete_conversation, R.string.cancel, null, R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Instance.Messaging.deleteConversation(recipients);
                    refreshAdapter();
                    SMSUtil.updateNumberSMSUnread();
                    SoftphoneApplication.sInstance.updateSMSNotification();
                }
            });
            dialog.show();
            TextUtil.updateTextSizeButton(dialog);
        }
    }
}
