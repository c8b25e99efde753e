/*
 * Static helpers for messaging. They play its sounds, decide whether messaging is offered, update
 * the unread badge on the main tab, and build outgoing messages and short summaries of unread
 * ones. Recipient numbers are resolved to contacts through phoneColumn, which queries phone rows
 * with PHONE_PROJECTION and reads one column of the first match. The column numbers the callers
 * pass are therefore positions in that projection. Message data comes from Instance.Messaging.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.key.ShowSMSTab;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Messaging helpers: messages, unread counts, sounds and the contacts of recipients.
 */
public final class SMSUtil {

	/** Phone rows: id, lookup key, name, contact id, label, number. */
	public static final String[] PHONE_PROJECTION = { Phone._ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.LABEL, Phone.NUMBER };
	public static final String[] CONTACT_PROJECTION = { Contacts._ID };

	public static final int ID_SOUND_SMS_INCOMING_SMALL = 0;
	public static final int ID_SOUND_SMS_INCOMING_LARGE = 1;
	public static final int ID_SOUND_SMS_OUTCOMING = 2;
	/**
	 * Indexed by the ID_SOUND_ constants above; an id outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] SOUNDS = { R.raw.received_message, R.raw.s1, R.raw.sent_message };

	private static final int ABBREVIATED_LENGTH = 40;

	public static void playSound(Context context, int soundId) {
		// MediaPlayer.create returns null when the sound cannot be prepared, and then nothing
		// plays.
		MediaPlayer player = MediaPlayer.create(context, SOUNDS[soundId]);
		if (player == null)
			return;
		// Each call creates its own player and releases it when playback ends, so overlapping
		// sounds each clean up separately.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * Messaging as the "showSmsTab" preference says; "auto" when an enabled account can send messages.
	 */
	public static boolean isEnabled() {
		String mode = SoftphoneApplication.sAppContext.showSmsTab.get();
		if (ShowSMSTab.ALWAYS.equals(mode))
			return true;
		if (ShowSMSTab.NEVER.equals(mode))
			return false;
		// Any other value, the auto mode, depends on the configured accounts.
		return Util.existsAgentWithMessagingCapability();
	}

	/**
	 * Shows the number of unread messages on the messages tab.
	 */
	public static void updateNumberSMSUnread() {
		MainTabActivity main = (MainTabActivity) SoftphoneApplication.sInstance.mRunningActivities.getLast(Settings.getMainTabActivity());
		// Nothing is updated when the main tab activity is not running.
		if (main == null)
			return;
		View tab = main.getTabView(MainTabActivity.sTabIndexSms);
		if (tab == null)
			return;
		BadgeView badge = (BadgeView) tab.findViewById(R.id.count);
		int unread = Instance.Messaging.getTotalUnreadCount();
		badge.setText(String.valueOf(unread));
		// INVISIBLE rather than GONE keeps the badge's space in the tab when the count is zero.
		badge.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Counts the unread messages (the newest ones of each conversation) and puts as many of them
	 * as fit into {@code lines}, abbreviated.
	 */
	public static int countUnreadSMS(String[] lines) {
		int count = 0, line = 0;
		// Fetches every conversation. The message returned for each one carries that
		// conversation's unread count.
		SMS.FetchResult conversations = Instance.Messaging.fetchTopConversations(0, Instance.Messaging.getConversationCount());
		for (int i = 0; i < conversations.getFetchedCount(); i++) {
			SMS.Message latest = conversations.getMessage(i);
			int unread = latest.getUnreadCount();
			if (unread == 0)
				continue;
			count += unread;
			SMS.FetchConstraint constraint = new SMS.FetchConstraint();
			constraint.recipients = latest.getRecipients();
			// Fetches as many messages of the conversation as it has unread. Lines stop filling
			// once the array is full, but count keeps adding every conversation. Example:
			// conversations with 3 and 2 unread and a 4-slot array give count 5 and 4 lines.
			constraint.limit = unread;
			SMS.FetchResult messages = Instance.Messaging.fetchMessages(constraint);
			for (int j = 0; messages != null && j < messages.getFetchedCount() && line < lines.length; j++)
				lines[line++] = getAbbreviatedMessage(messages.getMessage(j));
		}
		return count;
	}

	public static SMS.Message createMessage(String text, List<String> numbers) {
		SMS.Message message = SMS.Message.create();
		message.setText(text);
		message.setSentDate(System.currentTimeMillis());
		message.setDirection(SMS.Direction.Outgoing);
		for (String number : numbers)
			message.addRecipient(new SMS.Recipient(number));
		return message;
	}

	/**
	 * "Names: text", the text cut short.
	 */
	public static String getAbbreviatedMessage(SMS.Message message) {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < message.getRecipientCount(); i++)
			numbers.add(message.getRecipient(i).address);
		String text = message.getText() == null ? "" : message.getText();
		// Example: a 50-character text keeps its first 40 characters plus an ellipsis; 40
		// characters or fewer are kept whole.
		if (text.length() > ABBREVIATED_LENGTH)
			text = text.substring(0, ABBREVIATED_LENGTH) + "\u2026";
		// Each recipient number costs one contacts query.
		return getContactString(AndroidUtil.getApplicationContext(), numbers) + ": " + text;
	}

	private static String phoneColumn(Context context, int column, String selection, String... args) {
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION, selection, args, null);
		if (cursor == null)
			return null;
		try {
			// Only the first matching row is read, and the cursor is closed on every path.
			return cursor.moveToFirst() ? cursor.getString(column) : null;
		} finally {
			cursor.close();
		}
	}

	private static String numberColumn(Context context, int column, String number) {
		// Matches the stored number or its normalized form, so the same value is bound to both
		// placeholders.
		return phoneColumn(context, column, Phone.NUMBER + "=? OR " + Phone.NORMALIZED_NUMBER + "=?", number, number);
	}

	/**
	 * @return the name of the contact with this number, or null
	 */
	public static String getContactName(Context context, String number) {
		// Column 2 of PHONE_PROJECTION is the display name.
		return numberColumn(context, 2, number);
	}

	/**
	 * @return a number of the contact with this name, or null
	 */
	public static String getContactNumber(Context context, String name) {
		// Column 5 is the number; with several matching rows, the first one's number is returned.
		return phoneColumn(context, 5, Phone.DISPLAY_NAME + "=?", name);
	}

	/**
	 * @return the id of the contact with this number, or -1
	 */
	public static long getContactId(Context context, String number) {
		String id = numberColumn(context, 3, number);
		// Column 3 is the contact id; -1 when no phone row matches.
		return id == null ? -1 : Long.parseLong(id);
	}

	public static String getContactKey(Context context, String number) {
		// Column 1 is the lookup key; null when no phone row matches.
		return numberColumn(context, 1, number);
	}

	/**
	 * Names of the recipients (their numbers where there is no contact), comma separated.
	 */
	public static String getContactString(Context context, List<String> numbers) {
		List<String> names = new ArrayList<String>();
		for (String number : numbers) {
			String name = getContactName(context, number);
			// A number with no contact name is shown as the number itself.
			names.add(TextUtils.isEmpty(name) ? number : name);
		}
		return TextUtils.join(", ", names);
	}

	public static void loadAddressesAsText(Context context, TextView view, List<String> numbers) {
		view.setText(getContactString(context, numbers));
	}

	public static void addToContact(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra(Contact.Insert.PHONE, number));
	}

	public static void viewContact(Activity activity, String number) {
		// The id and the lookup key come from two separate queries on the same number.
		activity.startActivity(new Intent(activity, Settings.contactDetailActivity).setData(
				Contact.Utils.getLookupUri(getContactId(activity, number), getContactKey(activity, number))));
	}

	/**
	 * Opens the conversation with the target's number.
	 */
	public static void startActivityForMessage(Context context, Call.History.Record target) {
		Intent intent = new Intent(context, ListMessageActivity.class);
		// The recipient list is taken from a message with empty text built only to hold the
		// callee's canonical number.
		intent.putExtra("recipient", createMessage("", Collections.singletonList(target.callee.canonical())).getRecipients());
		// Starting an activity needs this flag when the context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
