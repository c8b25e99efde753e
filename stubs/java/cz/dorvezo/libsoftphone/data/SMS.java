// Stand-in for the vendor's VoIP engine SDK (not available here): text messages.
package cz.dorvezo.libsoftphone.data;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SMS {
	public enum Direction { Incoming, Outgoing }

	public enum Status { Received, Sending, Delivered, SendFailed }

	public static class Recipient {
		public final String address;

		public Recipient(String address) {
			this.address = address;
		}
	}

	public static class Message {
		// engine side: id, state and, as of the last fetch, the unread count
		public long id;
		public Status status;
		public int unread;
		private String mAccountId;
		private Direction mDirection;
		private String mText;
		private long mSentDate;
		private final ArrayList<Recipient> mRecipients = new ArrayList<Recipient>();

		public static Message create() {
			return new Message();
		}

		public long getMessageId() {
			return id;
		}

		public Status getStatus() {
			return status;
		}

		public int getUnreadCount() {
			return unread;
		}

		public String getAccountId() {
			return mAccountId;
		}

		public void setAccountId(String accountId) {
			mAccountId = accountId;
		}

		public Direction getDirection() {
			return mDirection;
		}

		public void setDirection(Direction direction) {
			mDirection = direction;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public long getSentDate() {
			return mSentDate;
		}

		public void setSentDate(long sentDate) {
			mSentDate = sentDate;
		}

		public int getRecipientCount() {
			return mRecipients.size();
		}

		public Recipient getRecipient(int i) {
			return mRecipients.get(i);
		}

		public void addRecipient(Recipient recipient) {
			mRecipients.add(recipient);
		}

		/** The conversation key: the addresses URL-encoded, joined by '&'. */
		public String getRecipients() {
			ArrayList<String> encoded = new ArrayList<String>();
			for (Recipient r : mRecipients)
				encoded.add(Uri.encode(r.address));
			return TextUtils.join("&", encoded);
		}

		/** Address-book names of the recipients (else their addresses), comma-separated. */
		public String getRecipientTitles() {
			ArrayList<String> titles = new ArrayList<String>();
			for (Recipient r : mRecipients) {
				String title = Call.History.Record.createFromNumberSimple(r.address).title;
				titles.add(TextUtils.isEmpty(title) ? r.address : title);
			}
			return TextUtils.join(", ", titles);
		}
	}

	public static class FetchConstraint {
		public int limit;
		public String recipients;
		public long sentDateTo = Long.MAX_VALUE;
	}

	public static class FetchResult {
		private final List<Message> mMessages;

		public FetchResult(List<Message> messages) {
			mMessages = messages;
		}

		public int getFetchedCount() {
			return mMessages.size();
		}

		public Message getMessage(int i) {
			return mMessages.get(i);
		}
	}
}
