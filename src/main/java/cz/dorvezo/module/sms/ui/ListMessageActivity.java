package cz.dorvezo.module.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.XML;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Main class for sending and viewing messages sent from and to local numbers
 */
public class ListMessageActivity extends SoftphoneActivity implements ListMessageAdapter.EarlierMessages, ListMessageAdapter.OnFailMessage {
	private static final int DIALOG_DELETE_MESSAGE_FAIL = 1;
	private static final int DIALOG_SENDING = 2;

	private static final int MENU_ID_DELETE = Menu.NONE;
	private static final int MENU_ID_COPY = Menu.FIRST;
	private static final int MENU_ID_PASTE = Menu.FIRST +1;

	private EditText mTextField = null;
	private Button mButtonSend = null;
	private TextView mListRecipientsText =null;
	private ViewGroup mListRecipientsButtons =null;
	private ListView mListViewMessage = null;
	private List <String> mNumbers = new Vector<String>();
	private String mRecipients = null;
	private List <MessageItem> mMessagesList=new ArrayList<MessageItem>();
	private int mCountFetchedMessages = 0;
	private List <ListData> mEnabledMessageAccounts = null;
	private Boolean mMenuMultiAccounts = false;
	private SMS.Message mMessage=null;
	private SMS.Message mResendOriginal = null;
	public boolean mIsMessageSent = true;

	/**
	 * Initialize text field
	 */
	protected void initTextField() {
		mTextField = (EditText)findViewById(R.id.sms_text_field);
		mTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});

		//initialize context menu "paste"
		mTextField.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, MENU_ID_PASTE, 0, R.string.paste);
			}
		});

		mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.hasFocus()) {
					scrollListToEnd(true);
				}
			}
		});
		mTextField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				if (keycode == KeyEvent.KEYCODE_BACK) {
					mTextField.clearFocus();
				}
				return false;
			}
		});

		 mTextField.addTextChangedListener (new TextWatcher() {
				public void onTextChanged (CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				}
			 	/*
			 	 * Display the number of active characters
			 	 */
				public void afterTextChanged (Editable s) {
					TextView numCharsView = (TextView)findViewById(R.id.sms_num_chars);
					numCharsView.setText (s.length () + "/160");
					numCharsView.setVisibility(mTextField.getLineCount ()>1?View.VISIBLE:View.GONE);
				}
			});
	}

	/**
	 * Move the list of messages to the bottom (only during sending and retrieving messages)
	 * @param isEnd whether the list should keep scrolling to the end
	 */
	protected void scrollListToEnd(boolean isEnd) {
			mListViewMessage.setTranscriptMode(isEnd?ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL:ListView.TRANSCRIPT_MODE_DISABLED);
	}
	/**
	 * Initialize button for sending messages
	 */
	protected void initSendButton() {
		mButtonSend = (Button)findViewById(R.id.send_sms);
		mButtonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = getInputMessage();
				if (TextUtils.isEmpty(message)) {
					Toast.makeText(getApplicationContext(), R.string.empty_message, Toast.LENGTH_SHORT).show();
				} else if(!mIsMessageSent) {
					/*
					 *	A previous message is still being sent
					 */
					showDialog(DIALOG_SENDING);
				} else {
					//start sending message from account
					mMessage = SMSUtil.createMessage(message, mNumbers);
					prepareSendMessage();
				}
			}
		});
	}
	/**
	 * Initialize button that display details of recipients
	 */
	protected void initDetailsButton() {
		findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button button=(Button)v;
				if (button.getText().toString().equals(getString(R.string.details))) {
					showRecipientsButton();
					button.setText(getString(R.string.hide));
				} else {
					showRecipientsText();
					button.setText(getString(R.string.details));
				}
			}
		});
	}

	/**
	 * Initialize list of messages and context menu
	 */
	protected void initListViewMessage() {
		//create adapter for list of messages
		final ListMessageAdapter listAdapter = new ListMessageAdapter(this, mMessagesList);

		mListViewMessage = (ListView)findViewById(R.id.list_message);
		mListViewMessage.setAdapter(listAdapter);
		mListViewMessage.setTextFilterEnabled(true);
		mListViewMessage.setSelection(mMessagesList.size() - 1);

		mListViewMessage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				View timeLineView = info.targetView.findViewById(R.id.text_time);
				View loadEalierView = info.targetView.findViewById(R.id.load_earlier);
				if (timeLineView == null && loadEalierView == null) {
					menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
					menu.add(0, MENU_ID_COPY, 0, R.string.copy);
				}
			}
		});
	}

	/**
	 * Initialize buttons that are shown when there is one recipient
	 * at creating a new message
	 */
	protected void initViewsForOnlyOneRecipient() {
		boolean isAvailableContact = false;
		final String number = mNumbers.get(0);
		String contactName = SMSUtil.getContactName(this, number);
		if (!TextUtils.isEmpty(contactName)) {
			isAvailableContact = true;
		}

		Button callContactButton = (Button)findViewById(R.id.call_contact);
		callContactButton.setOnTouchListener(new DialOnTouchListener(this, QuickdialCallEntry.createFromNumber(number)));
		int idResourceViewText = (isAvailableContact)?R.string.menu_view_contact:R.string.menu_create_contact;
		Button addContactButton = (Button)findViewById(R.id.add_contact);
		addContactButton.setText(idResourceViewText);

		final boolean isContactAvailable = isAvailableContact;
		addContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isContactAvailable) {
					SMSUtil.viewContact(ListMessageActivity.this, number);
				} else {
					SMSUtil.addToContact(ListMessageActivity.this, number);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoftphoneApplication.start(this);
		if (SoftphoneApplication.sAppContext.proximitySensor.get()) {
			if (!Util.isProximitySensor()) {
				SoftphoneApplication.sAppContext.proximitySensor.set(false);
			}
		}
		View contentView=getLayoutInflater().inflate(R.layout.message_list, null);
		setContentView(contentView);
		TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

		mListRecipientsText = (TextView)findViewById(R.id.list_recipients_text);
		mListRecipientsButtons = findViewById(R.id.list_recipient_buttons);

		mRecipients = getIntent().getStringExtra("recipient");

		if (!TextUtils.isEmpty(mRecipients)) {
			Instance.Messaging.markConversationRead(mRecipients);
		}
		SoftphoneApplication.sInstance.updateSMSNotification();
		mEnabledMessageAccounts = getEnabledMessageAccounts();
		String[] recipientNumbers = mRecipients.split("[&]");
		for (int indexNum = 0; indexNum < recipientNumbers.length; indexNum++) {
			String number = recipientNumbers[indexNum];
			try {
				number = URLDecoder.decode(number,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mNumbers.add(number);
		}

		if (recipientNumbers.length == 1) {
			findViewById(R.id.list_recipients_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_contact_buttons).setVisibility(View.GONE);
			loadRecipientsToView();
			showRecipientsText();
		}
		initDetailsButton();
		initTextField();
		initSendButton();
		initTopbar();
		loadMessage(25,0);
		initListViewMessage();
		//if message is sending from other application
		String firstMessageContent = getIntent().getStringExtra("content");
		if (!TextUtils.isEmpty(firstMessageContent)) {
			mMessage = SMSUtil.createMessage(firstMessageContent, mNumbers);
			String senderId = getIntent().getStringExtra("sender_id");
			sendMessage(senderId);
		}
		// load text from draft message
		SMS.Message message = Instance.Messaging.loadDraftMessage(mRecipients);
		String textMessage = "";
		if (message != null) {
			textMessage = message.getText();
			textMessage = (textMessage != null)?textMessage:"";
		}
		mTextField.setText(textMessage);
		//clear draft message
		Instance.Messaging.clearDraftMessage(mRecipients);
	}

	/**
	 * Initialize top bar with the contact names
	 */
	private void initTopbar() {
        TextView textViewRecipients = (TextView)findViewById(R.id.message_contact_name);
		textViewRecipients.setText(SMSUtil.getContactString (this, mNumbers));
		int textBarSize = TEXT_MEDIUM_SIZE;
		textViewRecipients.setTextSize(TypedValue.COMPLEX_UNIT_PX, textBarSize);
        textViewRecipients.getLayoutParams().height = textBarSize * 2;
	}

	/**
	 * Get only active accounts for sending messages
	 * @return enabled accounts
	 */
	private List<ListData> getEnabledMessageAccounts() {
		List <ListData> enabledList = new ArrayList <ListData>();
		int[] accountIndices = Instance.Registration.getEnabledAccounts();
		for(int i = 0; i < accountIndices.length; i++){
			String accountId = Instance.Registration.getAccountId(accountIndices[i]);
			if(accountId != null && Instance.Registration.accountReadyForMessaging(accountId)){
				XML accountTree =  Instance.Registration.findAccount(accountId);
				enabledList.add(Util.getData(accountTree));
			}
		}
		return enabledList;
	}

	/**
	 * Get input message from text field
	 * @return message from text field
	 */
	protected String getInputMessage() {
		return mTextField.getText().toString ().trim ();
	}

	@Override
	protected void onPause() {
		// save message like draft if necessary
		String message = getInputMessage();
		if (!TextUtils.isEmpty(message)) {
			SMS.Message mess = SMSUtil.createMessage(message, mNumbers);
			Instance.Messaging.saveDraftMessage(mRecipients, mess);
		}
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		mMenuMultiAccounts = true;
		menu.setHeaderTitle(R.string.pick_an_account);
		for (int indexAccount = 0; indexAccount < mEnabledMessageAccounts.size(); indexAccount++){
			menu.add(0, indexAccount, 0, mEnabledMessageAccounts.get(indexAccount).mTitle);
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		mMenuMultiAccounts = false;
		mResendOriginal = null;
		super.onContextMenuClosed(menu);
	}

	/**
	 * Send message with a set sender
	 * @param accountId sender account ID
	 */
	private void sendMessage(String accountId){
		boolean isMessageSent = Instance.Messaging.sendMessage(accountId, mMessage);
		if (!isMessageSent){
			showDialog(DIALOG_SENDING);
		}else{
			if (mResendOriginal != null) {
				Instance.Messaging.deleteMessage(mResendOriginal.getMessageId());
			}
			addMessageToList(mMessage);
			SMSUtil.playSound (getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING);
			//clear cached message
			Instance.Messaging.clearDraftMessage(mRecipients);
			mTextField.setText("");
			mTextField.invalidate();
			mIsMessageSent=false;
		}
		mResendOriginal = null;
	}

	/**
	 * Preparing to send a message, that is, selecting an account to send, otherwise informing that there are no accounts to which a message can be sent
	 */
	private void prepareSendMessage() {
		if(mEnabledMessageAccounts.isEmpty()){
			Toast.makeText(getApplicationContext(), R.string.no_message_acc, Toast.LENGTH_SHORT ).show();
		}else{
			if (mEnabledMessageAccounts.size() > 1){
				registerForContextMenu(mButtonSend);
				openContextMenu(mButtonSend);
				unregisterForContextMenu(mButtonSend);
			}else{
				mMessage.setAccountId(mEnabledMessageAccounts.get(0).mId);
				sendMessage(mEnabledMessageAccounts.get(0).mId);
			}
		}
	}

	/**
	 * Message state changed. Allow sending again and reload the list.
	 * @param messageId original message ID - not used
	 */
	public void onMessageStateChanged(long messageId) {
		runOnUiThread (new Runnable(){
			public void run(){
				mIsMessageSent = true;
				refreshMessageList();
				refreshMessageListView();
			}
		});
	}

	/**
	 * Get messages from database
	 * @param countFetchedSMS number of messages to be retrieved
	 * @param inDateTo sending date for which we are looking for messages earlier
	 */
	private void loadMessage(int countFetchedSMS, long inDateTo){
		if(countFetchedSMS < 1){
			return;
		}
		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.limit = countFetchedSMS;
		constraint.recipients = mRecipients;//fetch messages only for a specific recipient
		/*
		 * If the date of transmission is given, that is, we want to retrieve earlier messages from specific (given) date
		 */
		if(inDateTo != 0){
			constraint.sentDateTo = inDateTo;
		}
		SMS.FetchResult fetchResult = Instance.Messaging.fetchMessages(constraint);
		/** fetchResult - return in descending order */
		if(fetchResult != null && fetchResult.getFetchedCount()>0){
			long previousTime = 0;
			int totalMessages = fetchResult.getFetchedCount();
			for (int indexMessage = 0; indexMessage < totalMessages; indexMessage++) {
				SMS.Message message = fetchResult.getMessage(indexMessage);
				if (message != null) {
					long messageTime = message.getSentDate();
					/** previousTime = 0 */
					if(previousTime == 0) {
						previousTime = messageTime;
					} else if (previousTime - messageTime > 100000) {
						/* Insert a date separator when the gap between messages is large enough */
						addDateToMessageList(previousTime);
						previousTime = messageTime;
					}
					mMessagesList.add (0, getMessageItem(message));
					/* If it is the last message from fetchedCount set to add date to list messages */
					if(indexMessage==totalMessages-1){
						addDateToMessageList(messageTime);
					}
				}
			}
			mCountFetchedMessages+=totalMessages;
		}
	}

	/**
	 * Add a date separator item to the top of the list.
	 * The sent date is stored in the message text as <code>datedatedate&amp;</code> followed by the milliseconds.
	 * @param sentDate sending date given in milliseconds
	 */
	private void addDateToMessageList(long sentDate) {
		SMS.Message messageDateTemp =  SMS.Message.create();
		messageDateTemp.setSentDate(sentDate);
		messageDateTemp.setText("datedatedate&" + sentDate);
		MessageItem messageItemDateTemp = getMessageItem(messageDateTemp);

		mMessagesList.add(0, messageItemDateTemp);
	}

	/**
	 * Refresh list of messages. Clear list and load the latest 25 messages again
	 */
	private void refreshMessageList() {
		mMessagesList.clear();
		mCountFetchedMessages = 0;
		loadMessage(25, 0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mMenuMultiAccounts) {
			if(mMessage != null){
				sendMessage(mEnabledMessageAccounts.get(item.getItemId()).mId);
			}
			mMenuMultiAccounts = false;
			return super.onContextItemSelected(item);
		}

		AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
		int position  = 0;
		if (info == null) {
			position = 0;
		} else {
			position = (areAvailableEarlierMessages())?info.position - 1:info.position;
		}
		if (item.getItemId() == MENU_ID_DELETE) {
			alertDialogDeleteMessage(position);
		}else if (item.getItemId() == MENU_ID_COPY) {
			mTextField.setTag(mMessagesList.get(position).getMessage().getText());
		} else if (item.getItemId() == MENU_ID_PASTE) {
			String newText = getInputMessage() + ((mTextField.getTag() == null)?"":(String)mTextField.getTag());
			if (newText.length() > 160) {
				newText = newText.substring(0,160);
			}
			mTextField.setText(newText);
			mTextField.setSelection(newText.length());
		}
		return true;
	}

	/**
	 * Set buttons that are displayed when there is one recipient
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mNumbers.size() == 1) {
			initViewsForOnlyOneRecipient();
		}
		refreshMessageListView();
		scrollListToEnd(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_SENDING) {
			return Util.createAlertDialog(
					this,
					R.string.note,
					R.string.sending_message,
					null, null,
					R.string.ok,
					null);
		} else if (id == DIALOG_DELETE_MESSAGE_FAIL) {
			return Util.createAlertDialog(
					this,
					R.string.error,
					R.string.message_delete_fail,
					null, null,
					R.string.ok,
					null);
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For the recipient of the message list, create a layout (read-only)
	 */
	private void loadRecipientsToView() {
		for (int indexNum = 0; indexNum < mNumbers.size(); indexNum++) {
			String s=mNumbers.get(indexNum);
			String name = SMSUtil.getContactName(this, mNumbers.get(indexNum));
            mListRecipientsButtons.addView(createAddressView(TextUtils.isEmpty(name)?s:name));
		}
	}

	/**
	 * Create a recipient button that opens the contact or offers to create it
	 * @param address recipient address
	 */
	private View createAddressView(String address) {
		Button bubbleAddress = (Button)getLayoutInflater().inflate(R.layout.contact_bubble_detail, null);
		bubbleAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		bubbleAddress.setText(address);
		bubbleAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = mNumbers.get(mListRecipientsButtons.indexOfChild(v) - 1);
				String name = SMSUtil.getContactName(ListMessageActivity.this, number);
				if (TextUtils.isEmpty(name)) {
					SMSUtil.addToContact(ListMessageActivity.this, number);
				} else {
					SMSUtil.viewContact(ListMessageActivity.this, number);
				}
			}
		});

		return bubbleAddress;
	}

	/**
	 * Show recipient of message as text
	 */
	private void showRecipientsText() {
		mListRecipientsButtons.setVisibility(View.GONE);
		SMSUtil.loadAddressesAsText(this, mListRecipientsText, mNumbers);
		mListRecipientsText.setVisibility(View.VISIBLE);
	}

	/**
	 * Show recipient of the message as a button
	 */
	private void showRecipientsButton() {
		mListRecipientsButtons.setVisibility(View.VISIBLE);
		mListRecipientsText.setVisibility(View.GONE);
	}

	/**
	 * Refresh list of messages
	 */
	private void refreshMessageListView() {
		( (ListMessageAdapter) mListViewMessage.getAdapter() ).notifyDataSetChanged();
		mListViewMessage.invalidateViews();
	}

	/**
	 * Create message with account name if there is more than one account
	 * @param message message
	 * @return message item
	 */
	private MessageItem getMessageItem(SMS.Message message) {
		MessageItem messageItem = new MessageItem();
		messageItem.setMessage(message);
		if(mEnabledMessageAccounts.size()>1) {
			String accountId = message.getAccountId();
			String number = null;
			for (ListData data : mEnabledMessageAccounts) {
				if (data.mId.equals(accountId)){
					number = data.mTitle;
					break;
				}
			}
			messageItem.setNumber(number);
		}
		return messageItem;
	}

	/**
	 * Add new messages to list and refresh them
	 */
	public void addMessageToList(SMS.Message message){
		if(message!=null && message.getRecipients().equals(mRecipients)){
			refreshMessageList();
			Instance.Messaging.markConversationRead(mRecipients);
			refreshMessageListView();
		}
	}
    /**
     * delete single message
     * @param position
     */
    private void alertDialogDeleteMessage(final int position) {
		AlertDialog dialog = Util.createAlertDialog(
				this,
				R.string.delete,
				R.string.delete_message,
				R.string.cancel,
				null,
				R.string.delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SMS.Message message = mMessagesList.get(position).getMessage();
						if (message != null) {
							if (!Instance.Messaging.deleteMessage(message.getMessageId())) {
								showDialog(DIALOG_DELETE_MESSAGE_FAIL);
							} else {
								mMessagesList.remove(position);
								refreshMessageListView();
							}
						}
					}
				});
		dialog.show();
		TextUtil.updateTextSizeButton(dialog);
    }

    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog callErrorDialog = Util.createCallErrorDialog(id, this);
		if (callErrorDialog == null)
			return super.onCreateDialog(id, args);
		return callErrorDialog;
	}
    /**
     * Load up to 25 messages older than the oldest one shown
     */
	@Override
	public void onLoadEarlierMessages() {
		long timeSent = mMessagesList.get(0).getMessage().getSentDate()-1;
		loadMessage(25, timeSent);
		scrollListToEnd(false);
		refreshMessageListView();
	}
    /**
     * checking for earlier messages, whether more than those that have already been fetched
     * @return if there are earlier messages
     */
	@Override
	public boolean areAvailableEarlierMessages() {
		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.recipients = mRecipients;
		SMS.FetchResult fetchResult = Instance.Messaging.fetchMessages(constraint);
		return (fetchResult!=null && fetchResult.getFetchedCount() > mCountFetchedMessages);
	}

	@Override
	public String getName() {
		return "SMSList";
	}
	/**
	 * Delete message and send again
	 */
	@Override
	public void onResendMessage(MessageItem messageItem) {
		if (messageItem != null && messageItem.getMessage() != null) {
			mMessage = MessageItem.copyMessage(messageItem.getMessage());
			mResendOriginal = messageItem.getMessage();
			prepareSendMessage();
		}	}
}
