// Stand-in for the vendor's VoIP engine SDK (not available here): call types and the call history, kept in memory.
package cz.dorvezo.libsoftphone.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.jni.JNI;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Call {
	public enum State {
		Trying(R.string.call_state_trying),
		Ringing(R.string.call_state_ringing),
		Established(R.string.call_state_established),
		Terminated(R.string.call_state_terminated),
		Busy(R.string.call_state_busy),
		Error(R.string.call_state_error),
		Unauthorized(R.string.call_state_unauthorized),
		IncomingTrying(R.string.call_state_incoming),
		IncomingRinging(R.string.call_state_incoming),
		IncomingIgnored(R.string.call_state_incoming),
		IncomingMissed(R.string.call_state_missed),
		IncomingRejected(R.string.call_state_terminated),
		IncomingForwarded(R.string.call_state_terminated),
		IncomingAnsweredElsewhere(R.string.call_state_terminated);

		private final int mLabel;

		State(int label) {
			mLabel = label;
		}

		public boolean isTerminal() {
			return ordinal() >= Terminated.ordinal() && this != IncomingTrying && this != IncomingRinging && this != IncomingIgnored;
		}

		public String getLabel() {
			return AndroidUtil.getString(mLabel);
		}
	}

	public enum HoldState { None, Held }

	public static class HoldStates {
		public HoldState local = HoldState.None;
		public HoldState remote = HoldState.None;
	}

	public static class DesiredMedia {
		public boolean incomingVideoEnabled;
		public boolean outgoingVideoEnabled;

		public DesiredMedia(boolean incomingVideo, boolean outgoingVideo) {
			incomingVideoEnabled = incomingVideo;
			outgoingVideoEnabled = outgoingVideo;
		}

		public static DesiredMedia voiceOnly() {
			return new DesiredMedia(true, false);
		}

		public static DesiredMedia videoBothWays() {
			return new DesiredMedia(true, true);
		}
	}

	public static class VideoAvailability {
		public boolean incoming;
		public boolean outgoing;
	}

	public static class Statistics {
		public int jitterBufferPacketLossPercentage;
		public int maxJitter;
	}

	public static class Rate {
		public static class Record {
			public String formattedRate;
		}
	}

	public static class Record {
		public enum State { Initial, Recording, Paused }
	}

	public static class History {
		public enum Direction { Incoming, Outgoing }

		public enum Result {
			Missed(R.string.call_history_result_missed),
			Answered(R.string.call_history_result_answered),
			Initiated(R.string.call_history_result_initiated),
			Accepted(R.string.call_history_result_accepted),
			Rejected(R.string.call_history_result_rejected),
			Forwarded(R.string.call_history_result_forwarded),
			Busy(R.string.call_history_result_busy),
			Unanswered(R.string.call_history_result_unanswered),
			Canceled(R.string.call_history_result_canceled),
			Error(R.string.call_history_result_error);

			private final int mLabel;

			Result(int label) {
				mLabel = label;
			}
		}

		// newest first
		private static final ArrayList<Record> sRecords = new ArrayList<Record>();
		private static final ArrayList<Record> sChanged = new ArrayList<Record>();
		private static long sVersion;
		private static long sLastId;

		/** Engine side: stores the record of a finished call. */
		public static void add(Record r) {
			r.id = ++sLastId;
			sRecords.add(0, r);
			sChanged.add(r);
			sVersion++;
		}

		public static Record[] getAllRecords() {
			sChanged.clear();
			return sRecords.toArray(new Record[sRecords.size()]);
		}

		public static Record[] getChangedRecords() {
			Record[] changed = sChanged.toArray(new Record[sChanged.size()]);
			sChanged.clear();
			return changed;
		}

		public static long getVersion() {
			return sVersion;
		}

		public static Record getRecord(long id) {
			for (Record r : sRecords)
				if (r.id == id)
					return r;
			return null;
		}

		/** Deletes the record with its recording, or only the recording. */
		public static void deleteRecord(long id, boolean recordingOnly) {
			Record r = getRecord(id);
			if (r == null)
				return;
			if (!TextUtils.isEmpty(r.recording))
				new File(JNI.makeSharedRWPath("recordings/" + r.recording + ".wav")).delete();
			if (recordingOnly)
				r.recording = "";
			else
				sRecords.remove(r);
			sVersion++;
		}

		public static void deleteAllRecords() {
			for (Record r : getAllRecords())
				deleteRecord(r.id, false);
		}

		public static boolean deleteMissedRecords() {
			boolean deleted = false;
			for (Record r : getAllRecords()) {
				if (r.result == Result.Missed) {
					deleteRecord(r.id, false);
					deleted = true;
				}
			}
			return deleted;
		}

		public static class Record implements Serializable {
			public long id;
			public long date;
			public long duration;
			/** The live call's connection time (SystemClock.elapsedRealtime). */
			public long connected;
			public String title = "";
			public String label;
			public Callee callee;
			public long contactId;
			public String recording;
			public Direction direction = Direction.Outgoing;
			public Result result = Result.Initiated;
			public HashMap<String, String> attributes = new HashMap<String, String>();

			public boolean matches(Record other) {
				return other != null && other.direction == direction && other.result == result
					&& TextUtils.equals(other.callee.canonical(), callee.canonical());
			}

			public String getResultLabel() {
				return AndroidUtil.getString(result.mLabel);
			}

			public String getDurationLabel() {
				return DateUtils.formatElapsedTime(duration);
			}

			/** Running time: of the finished call, or since the live call connected. */
			public String getElapsedLabel() {
				return DateUtils.formatElapsedTime(id > 0 ? duration : (SystemClock.elapsedRealtime() - connected) / 1000);
			}

			public String getTimeLabel(Context context) {
				return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
			}

			public String getDateLabel(Context context) {
				return getDateLabel(context, date);
			}

			/** Time for today, "yesterday", the weekday within a week, else the date. */
			public static String getDateLabel(Context context, long date) {
				Calendar day = Calendar.getInstance();
				day.set(Calendar.HOUR_OF_DAY, 0);
				day.set(Calendar.MINUTE, 0);
				day.set(Calendar.SECOND, 0);
				day.set(Calendar.MILLISECOND, 0);
				long today = day.getTimeInMillis();
				if (date >= today)
					return DateFormat.getTimeFormat(context).format(date);
				if (date >= today - DateUtils.DAY_IN_MILLIS)
					return context.getString(R.string.yesterday);
				if (date >= today - 6 * DateUtils.DAY_IN_MILLIS)
					return DateFormat.format("EEEE", date).toString();
				return DateFormat.getDateFormat(context).format(date);
			}

			public static Record createFromCallee(Callee callee) {
				Record r = new Record();
				r.callee = callee;
				String number = callee.canonical();
				if (!TextUtils.isEmpty(number))
					lookup(r, Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number)), null, null);
				return r;
			}

			public static Record createFromNumberSimple(String number) {
				return createFromCallee(new Callee(number));
			}

			public static Record createFromAddressBook(long contactId) {
				Record r = new Record();
				return lookup(r, Phone.CONTENT_URI, Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }) ? r : null;
			}

			public static Record createFromAddressBook(Record record) {
				return createFromCallee(record.callee);
			}

			// fills in the first matching phone entry of the address book
			private static boolean lookup(Record r, Uri uri, String selection, String[] args) {
				Context context = AndroidUtil.getApplicationContext();
				Cursor c = context.getContentResolver().query(uri,
					new String[] { Phone.RAW_CONTACT_ID, Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL, Phone.NUMBER }, selection, args, null);
				if (c == null)
					return false;
				try {
					if (!c.moveToFirst())
						return false;
					r.contactId = c.getLong(0);
					r.title = c.getString(1);
					r.label = Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString();
					if (r.callee == null)
						r.callee = new Callee(c.getString(4));
					return true;
				} finally {
					c.close();
				}
			}
		}
	}
}
