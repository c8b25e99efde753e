// Stand-in for the vendor's VoIP engine SDK (not available here): the engine; keeps accounts, calls, messages and settings in memory for the process, with a stand-in peer that answers calls and takes messages.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.internal.BluetoothSCO;
import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.internal.VoiceUnit;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.CertificateExceptions;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.CodecStrings;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.libsoftphone.data.NatTraversalStatus;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.data.Voicemail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class Instance {
	public static String library;
	public static Preferences preferences;

	private static Observer sObserver;

	private interface Event {
		void to(Observer observer);
	}

	// delivers an event to the observer on the main looper
	private static void emit(long delay, final Event event) {
		AndroidUtil.handler.postDelayed(() -> {
			if (sObserver != null)
				event.to(sObserver);
		}, delay);
	}

	// writes an engine event to the SIP log while traffic logging is on
	private static void trace(String event) {
		if (preferences.trafficLogging.get())
			Log.log(DateFormat.format("yyyy-MM-dd HH:mm:ss", java.lang.System.currentTimeMillis()) + "  " + event);
	}

	private static boolean on(String value) {
		return "1".equals(value) || "on".equals(value);
	}

	private static void count(String key, int n) {
		Preferences.Key<Integer> k = preferences.new Key<Integer>(key);
		k.set(k.get() + n);
	}

	// the stand-in has no microphone: a recording is silence of the recorded length (8 kHz, 16-bit mono)
	private static void writeWav(String path, double seconds) {
		int bytes = (int) (seconds * 8000) * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(bytes);
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		} catch (final IOException e) {
			emit(0, o -> o.handleThrowable(e));
		}
	}

	private static AudioManager audioManager() {
		return (AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static void loadLibrary(Context context) {
		library = "Java stand-in of the VoIP engine";
	}

	/** Provisioned prefKeys (name, default) become defaults; then the preferences' own overrides run. */
	public static void init(Context context, XML provisioning) {
		XML keys = provisioning == null ? null : provisioning.getChild("prefKeys");
		if (keys != null)
			for (XML key : keys.getChildren())
				if (key.getAttribute("name") != null && key.getAttribute("default") != null)
					preferences.provision(key.getAttribute("name"), key.getAttribute("default"));
		// the store lasts for the process: the provisioned accounts come back at each start
		XML accounts = provisioning == null ? null : provisioning.getChild("accounts");
		if (accounts != null)
			for (XML account : accounts.getChildren())
				if (Registration.findAccount(account.getAttribute("id")) == null) {
					// with the keys of the account defaults that it lacks
					((AppContext) preferences).sanitizeAccount(account);
					String id = Registration.saveAccount(account);
					if (Registration.getDefaultAccount() == null)
						Registration.setDefaultAccount(id);
				}
		preferences.overrideDefaults();
		preferences.migrateSettings();
		// the engine's own helpers: Bluetooth headsets and the network watcher (its constructor is for the engine alone)
		Audio.sBluetooth = new BluetoothSCO(new VoiceUnit());
		try {
			Constructor<NetworkManager> network = NetworkManager.class.getDeclaredConstructor();
			network.setAccessible(true);
			network.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setObserver(Observer observer) {
		sObserver = observer;
	}

	public static final class Registration {
		private static final ArrayList<XML> sAccounts = new ArrayList<XML>();
		private static final HashMap<String, RegistrationState> sStates = new HashMap<String, RegistrationState>();
		private static String sDefault;

		public static XML findAccount(String accountId) {
			for (XML account : sAccounts)
				if (account.getAttribute("id").equals(accountId))
					return account;
			return null;
		}

		public static XML getAccount(int index) {
			return index >= 0 && index < sAccounts.size() ? sAccounts.get(index) : null;
		}

		public static int getAccountCount() {
			return sAccounts.size();
		}

		public static String getAccountId(int index) {
			XML account = getAccount(index);
			return account == null ? null : account.getAttribute("id");
		}

		public static int[] getEnabledAccounts() {
			int[] enabled = new int[sAccounts.size()];
			int n = 0;
			for (int i = 0; i < sAccounts.size(); i++)
				if (!sAccounts.get(i).hasAttributeWithValue("disabled", "1"))
					enabled[n++] = i;
			return Arrays.copyOf(enabled, n);
		}

		public static String getDefaultAccount() {
			return sDefault;
		}

		public static void setDefaultAccount(String accountId) {
			sDefault = accountId;
		}

		/** Keeps a copy in place of the account with the same id, else appends it (under a new id if it has none). */
		public static String saveAccount(XML account) {
			String id = account.getAttribute("id");
			XML old = findAccount(id);
			if (TextUtils.isEmpty(id)) {
				int n = sAccounts.size();
				do
					id = String.valueOf(++n);
				while (findAccount(id) != null);
				account.setAttribute("id", id);
			}
			if (old == null)
				sAccounts.add(account.clone());
			else
				sAccounts.set(sAccounts.indexOf(old), account.clone());
			apply(id);
			return id;
		}

		public static void deleteAccount(String accountId) {
			XML account = findAccount(accountId);
			if (account == null)
				return;
			sAccounts.remove(account);
			sStates.remove(accountId);
			if (accountId.equals(sDefault))
				sDefault = null;
		}

		public static void moveAccount(int fromIndex, int toIndex) {
			sAccounts.add(toIndex, sAccounts.remove(fromIndex));
		}

		/** Sets the value unless the key was last set with a higher priority; the priority stays on the element. */
		public static void updateAccountWithPriority(XML account, String key, String value, ModificationProps priority) {
			if (!priority.ge(priorityForKey(account, key)))
				return;
			account.setChildValue(key, value);
			account.getChild(key).setAttribute("priority", String.valueOf(priority.priority));
		}

		public static ModificationProps priorityForKey(XML account, String key) {
			XML child = account.getChild(key);
			String priority = child == null ? null : child.getAttribute("priority");
			ModificationProps props = new ModificationProps();
			props.priority = priority == null ? 0 : Integer.parseInt(priority);
			return props;
		}

		// the form's single incoming-calls value is kept in the account's temp_incomingMode element
		public static String getIncomingCallsSingleValue(XML account, ModificationProps outPriority) {
			outPriority.priority = priorityForKey(account, "temp_incomingMode").priority;
			String value = account.getChildValue("temp_incomingMode");
			return TextUtils.isEmpty(value) ? "auto" : value;
		}

		public static void setupIncomingCallsFromSingleValue(String value, XML account, ModificationProps priority) {
			updateAccountWithPriority(account, "temp_incomingMode", value, priority);
		}

		private static XML enabled(String accountId) {
			XML account = findAccount(accountId);
			return account == null || account.hasAttributeWithValue("disabled", "1") ? null : account;
		}

		private static boolean sip(XML account) {
			return account != null && !account.hasAttributeWithValue("type", "gsm") && !account.hasAttributeWithValue("type", "gv");
		}

		public static boolean isWebCallbackPossible(XML account) {
			return !TextUtils.isEmpty(account.getChildValue("webCallback"));
		}

		public static boolean accountReadyForCallThrough(String accountId) {
			XML account = enabled(accountId);
			return account != null && !TextUtils.isEmpty(account.getChildValue("callThrough"));
		}

		public static boolean accountReadyForWebCallback(String accountId) {
			XML account = enabled(accountId);
			return account != null && isWebCallbackPossible(account);
		}

		public static boolean accountReadyForVideo(String accountId) {
			return sip(enabled(accountId));
		}

		public static boolean accountReadyForMessaging(String accountId) {
			XML account = enabled(accountId);
			String allow = sip(account) ? account.getChildValue("allowMessage") : "0";
			return !"0".equals(allow) && !"off".equals(allow);
		}

		public static RegistrationState getRegistrationState(String accountId) {
			RegistrationState state = sStates.get(accountId);
			return findAccount(accountId) == null ? RegistrationState.None : state == null ? RegistrationState.NotRegistered : state;
		}

		// no SIP server here: an enabled account with a user name and a host counts as registered
		private static void apply(final String accountId) {
			XML a = enabled(accountId);
			RegistrationState state = a != null && !TextUtils.isEmpty(a.getChildValue("username"))
				&& !TextUtils.isEmpty(a.getChildValue("host")) ? RegistrationState.Registered : RegistrationState.NotRegistered;
			if (state != getRegistrationState(accountId)) {
				sStates.put(accountId, state);
				trace("account " + accountId + ": " + state);
				emit(0, o -> o.onRegistrationStateChanged(accountId));
			}
		}

		public static void updateAll() {
			for (XML account : new ArrayList<XML>(sAccounts))
				apply(account.getAttribute("id"));
		}

		/** No balance server here. */
		public static Balance.Record getBalance(String accountId) {
			return null;
		}

		public static Voicemail.Record getVoicemail(String accountId) {
			XML account = findAccount(accountId);
			if (account == null)
				return null;
			Voicemail.Record record = new Voicemail.Record();
			record.account = account.getChildValue("voiceMailNumber");
			return record;
		}

		/** No rate server here: the lookup does not start. */
		public static Handle queryRate(String accountId, String number, RateCallback callback) {
			return null;
		}
	}

	public static final class Calls {
		private static final class Live {
			final String id;
			final String account;
			final Call.History.Record record;
			final Call.HoldStates hold = new Call.HoldStates();
			final StringBuilder dtmf = new StringBuilder();
			String group;
			Call.State state;
			Call.DesiredMedia media;
			Call.Record.State recording = Call.Record.State.Initial;
			long recorded;
			long recordingSince;
			boolean sasDismissed;
			boolean enrollment;
			boolean transferring;
			boolean forwarding;

			Live(String id, String account, Call.History.Record record) {
				this.id = id;
				this.account = account;
				this.record = record;
			}
		}

		private static final LinkedHashMap<String, Live> sCalls = new LinkedHashMap<String, Live>();
		private static final ArrayList<String> sGroups = new ArrayList<String>();
		private static String sActiveGroup;
		private static int sLastCall;
		private static int sLastGroup;
		private static int sTalkMonth;
		private static boolean sSimulatedMicrophone;

		private static String newGroup() {
			String group = "g" + ++sLastGroup;
			sGroups.add(group);
			return group;
		}

		private static void dropGroup(String group) {
			for (Live c : sCalls.values())
				if (c.group.equals(group))
					return;
			sGroups.remove(group);
			if (group.equals(sActiveGroup))
				sActiveGroup = null;
		}

		private static Live add(String accountId, Call.History.Record target, Callee callee, Call.History.Direction direction,
			Call.State state, Call.DesiredMedia media) {
			Call.History.Record r = new Call.History.Record();
			r.title = TextUtils.isEmpty(target.title) ? target.callee.humanReadable() : target.title;
			r.label = target.label;
			r.callee = callee;
			r.contactId = target.contactId;
			r.attributes.putAll(target.attributes);
			r.attributes.put("accountId", accountId);
			if (!r.attributes.containsKey("accountName"))
				r.attributes.put("accountName", Registration.findAccount(accountId).getChildValue("title"));
			r.date = java.lang.System.currentTimeMillis();
			r.direction = direction;
			Live c = new Live(String.valueOf(++sLastCall), accountId, r);
			c.media = media;
			c.group = newGroup();
			sCalls.put(c.id, c);
			emit(0, Observer::onCallRepositoryChanged);
			set(c, state);
			return c;
		}

		private static void set(final Live c, Call.State state) {
			c.state = state;
			if (state == Call.State.Established) {
				c.record.connected = SystemClock.elapsedRealtime();
				c.hold.local = c.group.equals(sActiveGroup) ? Call.HoldState.None : Call.HoldState.Held;
			}
			trace("call " + c.id + " " + c.record.callee.canonical() + ": " + state);
			emit(0, o -> o.onCallStateChanged(c.id));
		}

		// the call ends and leaves its record in the history
		private static void end(Live c, Call.State state, Call.History.Result result) {
			Call.History.Record r = c.record;
			r.result = result;
			if (r.connected > 0) {
				r.duration = (SystemClock.elapsedRealtime() - r.connected) / 1000;
				talkTime((int) r.duration);
			}
			if (c.recording != Call.Record.State.Initial) {
				pauseRecording(c.id);
				writeWav(JNI.makeSharedRWPath("recordings/" + r.recording + ".wav"), getRecordDuration(c.id));
			}
			if (result == Call.History.Result.Missed)
				count("missedCount", 1);
			Call.History.add(r);
			set(c, state);
		}

		private static void talkTime(int seconds) {
			Calendar now = Calendar.getInstance();
			int month = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
			if (sTalkMonth != 0 && month != sTalkMonth) {
				Preferences.Key<Integer> thisMonth = preferences.new Key<Integer>("thisMonthTalkTimeInSeconds");
				preferences.new Key<Integer>("prevMonthTalkTimeInSeconds").set(month == sTalkMonth + 1 ? thisMonth.get() : 0);
				thisMonth.set(0);
			}
			sTalkMonth = month;
			count("totalTalkTimeInSeconds", seconds);
			count("thisMonthTalkTimeInSeconds", seconds);
		}

		// runs the step if the call is still in the given state
		private static void later(long delay, final Live c, final Call.State from, final Runnable step) {
			AndroidUtil.handler.postDelayed(() -> {
				if (c.state == from)
					step.run();
			}, delay);
		}

		private static boolean pending(Live c) {
			return c.state == Call.State.IncomingTrying || c.state == Call.State.IncomingRinging || c.state == Call.State.IncomingIgnored;
		}

		/** The stand-in peer rings and answers; without registration the call fails. */
		public static String call(String accountId, Call.History.Record target, Call.DesiredMedia media) {
			if (Registration.findAccount(accountId) == null || target.callee == null || target.callee.isEmpty())
				return null;
			// the dialed number as the global rules, then the account's, rewrite it
			String number = NumberRewriting.rewrite(accountId, NumberRewriting.rewrite(null, target.callee.canonical()).number).number;
			final Live c = add(accountId, target, new Callee(number), Call.History.Direction.Outgoing, Call.State.Trying, media);
			setActiveGroup(c.group);
			if (Registration.getRegistrationState(accountId) != RegistrationState.Registered) {
				later(1000, c, Call.State.Trying, () -> end(c, Call.State.Error, Call.History.Result.Error));
			} else {
				later(1000, c, Call.State.Trying, () -> set(c, Call.State.Ringing));
				later(3000, c, Call.State.Ringing, () -> set(c, Call.State.Established));
			}
			return c.id;
		}

		// an incoming call from the caller named in a push; missed when not answered in 30 s
		private static void incoming(final String accountId, Callee caller) {
			final Live c = add(accountId, Call.History.Record.createFromCallee(caller), caller, Call.History.Direction.Incoming,
				Call.State.IncomingTrying, Call.DesiredMedia.voiceOnly());
			emit(0, o -> o.onIncomingCall(accountId, c.id));
			AndroidUtil.handler.postDelayed(() -> {
				if (pending(c))
					end(c, Call.State.IncomingMissed, Call.History.Result.Missed);
			}, 30000);
		}

		/** No call-through server here: the request fails. */
		public static boolean callThrough(final String accountId, Call.History.Record target) {
			if (!Registration.accountReadyForCallThrough(accountId))
				return false;
			emit(0, o -> o.onCallThroughResult(accountId, null, "The call-through server cannot be reached."));
			return true;
		}

		/** No web callback server here: the request fails. */
		public static boolean webCallback(final String accountId, Callee target) {
			if (!Registration.accountReadyForWebCallback(accountId))
				return false;
			emit(0, o -> o.onWebCallbackComplete(accountId, "The web callback server cannot be reached."));
			return true;
		}

		/** The engine has no special numbers of its own. */
		public static boolean handleSpecialNumber(String number) {
			return false;
		}

		public static void answerIncomingCall(String callId, Call.DesiredMedia media) {
			Live c = sCalls.get(callId);
			if (c != null && pending(c)) {
				c.media = media;
				setActiveGroup(c.group);
				set(c, Call.State.Established);
			}
		}

		public static void rejectIncomingCall(String callId) {
			rejectIncomingCall(callId, false);
		}

		public static void rejectIncomingCall(String callId, boolean busy) {
			Live c = sCalls.get(callId);
			if (c != null && pending(c))
				end(c, Call.State.IncomingRejected, Call.History.Result.Rejected);
		}

		public static void ignoreIncomingCall(String callId) {
			Live c = sCalls.get(callId);
			if (c != null && (c.state == Call.State.IncomingTrying || c.state == Call.State.IncomingRinging))
				set(c, Call.State.IncomingIgnored);
		}

		public static void notifyIncomingRinging(String callId) {
			Live c = sCalls.get(callId);
			if (c != null && c.state == Call.State.IncomingTrying)
				set(c, Call.State.IncomingRinging);
		}

		public static void hangup(String callId) {
			Live c = sCalls.get(callId);
			if (c == null || c.state.isTerminal())
				return;
			if (pending(c))
				end(c, Call.State.IncomingRejected, Call.History.Result.Rejected);
			else if (c.state == Call.State.Established)
				end(c, Call.State.Terminated, c.record.direction == Call.History.Direction.Incoming
					? Call.History.Result.Accepted : Call.History.Result.Answered);
			else
				end(c, Call.State.Terminated, Call.History.Result.Canceled);
		}

		public static void close(String callId) {
			Live c = sCalls.remove(callId);
			if (c != null) {
				dropGroup(c.group);
				emit(0, Observer::onCallRepositoryChanged);
			}
		}

		public static boolean isValidCallId(String callId) {
			return sCalls.containsKey(callId);
		}

		/** A closed call reads as ended. */
		public static Call.State getCallState(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? Call.State.Terminated : c.state;
		}

		public static String getAccount(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? null : c.account;
		}

		public static Call.History.Record getHistoryRecord(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? null : c.record;
		}

		public static int getNonTerminalCallCount() {
			int n = 0;
			for (Live c : sCalls.values())
				if (!c.state.isTerminal())
					n++;
			return n;
		}

		public static int getGroupCount() {
			return sGroups.size();
		}

		public static String getGroup(int index) {
			return sGroups.get(index);
		}

		public static int getGroupSize(String groupId) {
			int n = 0;
			for (Live c : sCalls.values())
				if (c.group.equals(groupId))
					n++;
			return n;
		}

		public static String getCallFromGroup(String groupId, int index) {
			for (Live c : sCalls.values())
				if (c.group.equals(groupId) && index-- == 0)
					return c.id;
			return null;
		}

		public static String getGroupId(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? null : c.group;
		}

		public static String getActiveGroup() {
			return sActiveGroup;
		}

		/** Connects the group to the audio and holds every other established call; "" or null holds all. */
		public static void setActiveGroup(String groupId) {
			sActiveGroup = TextUtils.isEmpty(groupId) ? null : groupId;
			for (Live c : sCalls.values())
				if (c.state == Call.State.Established)
					setHold(c, !c.group.equals(sActiveGroup));
		}

		public static void moveCall(String callId, String groupId) {
			Live c = sCalls.get(callId);
			String old = c.group;
			c.group = groupId;
			dropGroup(old);
		}

		public static void splitCall(String callId) {
			Live c = sCalls.get(callId);
			String old = c.group;
			c.group = newGroup();
			dropGroup(old);
		}

		private static void setHold(final Live c, boolean held) {
			Call.HoldState state = held ? Call.HoldState.Held : Call.HoldState.None;
			if (c.hold.local != state) {
				c.hold.local = state;
				// as the peer answers the re-INVITE
				emit(100, o -> o.onCallHoldStateChanged(c.id));
			}
		}

		public static void hold(String callId, boolean hold) {
			Live c = sCalls.get(callId);
			if (c != null && c.state == Call.State.Established)
				setHold(c, hold);
		}

		public static Call.HoldStates getHoldStates(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? new Call.HoldStates() : c.hold;
		}

		/** The call waits on hold for the transfer target. */
		public static void beginTransfer(String callId) {
			Live c = sCalls.get(callId);
			if (c != null)
				c.transferring = true;
			hold(callId, true);
		}

		public static boolean isTransferring(String callId) {
			Live c = sCalls.get(callId);
			return c != null && c.transferring;
		}

		public static void cancelTransfer(String callId) {
			Live c = sCalls.get(callId);
			if (c != null && c.transferring) {
				c.transferring = false;
				hold(callId, false);
			}
		}

		// the stand-in peer accepts every transfer and leaves the call
		private static void transferred(final String callId) {
			Live c = sCalls.get(callId);
			if (c == null || c.state != Call.State.Established)
				return;
			c.transferring = false;
			hangup(callId);
			emit(0, o -> o.onTransferResult(callId, true));
		}

		public static void finishTransfer(String callId, Callee target) {
			transferred(callId);
		}

		public static void attendedTransfer(String fromCallId, String toCallId) {
			transferred(fromCallId);
			hangup(toCallId);
		}

		/** The stand-in peer offers no transfers, so there is none to accept. */
		public static String acceptOfferedTransfer(String callId, Call.DesiredMedia media) {
			return null;
		}

		public static void rejectOfferedTransfer(String callId) {
		}

		public static void beginForward(String callId) {
			Live c = sCalls.get(callId);
			if (c != null)
				c.forwarding = true;
			ignoreIncomingCall(callId);
		}

		public static boolean isForwarding(String callId) {
			Live c = sCalls.get(callId);
			return c != null && c.forwarding;
		}

		public static void cancelForward(String callId) {
			Live c = sCalls.get(callId);
			if (c != null)
				c.forwarding = false;
		}

		public static void finishForward(String callId, Callee target) {
			Live c = sCalls.get(callId);
			if (c != null)
				c.forwarding = false;
			if (c != null && pending(c))
				end(c, Call.State.IncomingForwarded, Call.History.Result.Forwarded);
		}

		public static Call.DesiredMedia getDesiredMedia(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? null : c.media;
		}

		public static void updateDesiredMedia(final String callId, Call.DesiredMedia media) {
			Live c = sCalls.get(callId);
			if (c != null) {
				c.media = media;
				emit(0, o -> o.onMediaStatusChanged(callId));
			}
		}

		/** Stand-in callers offer voice only. */
		public static boolean incomingCallOffersVideo(String callId) {
			return false;
		}

		/** The stand-in peer sends no video; ours goes out once the call is up. */
		public static Call.VideoAvailability isVideoAvailable(String callId) {
			Live c = sCalls.get(callId);
			Call.VideoAvailability video = new Call.VideoAvailability();
			video.outgoing = c != null && c.state == Call.State.Established && c.media.outgoingVideoEnabled && Registration.accountReadyForVideo(c.account);
			return video;
		}

		private static void dtmf(char digit) {
			for (Live c : sCalls.values())
				if (c.state == Call.State.Established && c.group.equals(sActiveGroup))
					c.dtmf.append(digit);
		}

		public static String getDtmfDigits(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? null : c.dtmf.toString();
		}

		public static void clearDtmfDigits(String callId) {
			Live c = sCalls.get(callId);
			if (c != null)
				c.dtmf.setLength(0);
		}

		/** The stand-in link loses nothing once the call is up. */
		public static Call.Statistics getStatistics(String callId) {
			Call.Statistics statistics = new Call.Statistics();
			statistics.jitterBufferPacketLossPercentage = getCallState(callId) == Call.State.Established ? 0 : 100;
			return statistics;
		}

		/** The first codec of the account's order that the engine has, else its first one. */
		public static CodecStrings getCodecString(String callId) {
			Live c = sCalls.get(callId);
			XML account = Registration.findAccount(c.account);
			String order = account == null ? null : account.getChildValue("codecOrder");
			CodecInfo[] codecs = System.getAudioCodecs();
			String audio = null;
			for (String payload : TextUtils.split(order == null ? "" : order, ","))
				for (CodecInfo codec : codecs)
					if (audio == null && codec.payloadNumber.equals(payload))
						audio = codec.displayName;
			CodecStrings strings = new CodecStrings();
			strings.audioCodec = audio == null ? codecs[0].displayName : audio;
			strings.videoCodec = c.media.outgoingVideoEnabled ? System.getVideoCodecs()[0].displayName : "";
			return strings;
		}

		public static NatTraversalStatus getNatTraversalStatus(String callId) {
			XML account = Registration.findAccount(getAccount(callId));
			NatTraversalStatus status = new NatTraversalStatus();
			status.friendlyName = account == null ? null : account.getChildValue("natTraversal");
			return status;
		}

		/** No rate server here. */
		public static Call.Rate.Record getCallRate(String callId) {
			return null;
		}

		public static boolean startRecording(String callId) {
			Live c = sCalls.get(callId);
			if (c == null || c.state != Call.State.Established)
				return false;
			if (TextUtils.isEmpty(c.record.recording))
				c.record.recording = "call" + c.id + "_" + c.record.date;
			if (c.recording != Call.Record.State.Recording) {
				c.recording = Call.Record.State.Recording;
				c.recordingSince = SystemClock.elapsedRealtime();
				emit(0, o -> o.onCallStateChanged(callId));
			}
			return true;
		}

		public static void pauseRecording(String callId) {
			Live c = sCalls.get(callId);
			if (c != null && c.recording == Call.Record.State.Recording) {
				c.recorded += SystemClock.elapsedRealtime() - c.recordingSince;
				c.recording = Call.Record.State.Paused;
				emit(0, o -> o.onCallStateChanged(callId));
			}
		}

		public static Call.Record.State getRecordState(String callId) {
			Live c = sCalls.get(callId);
			return c == null ? null : c.recording;
		}

		/** Seconds recorded. */
		public static double getRecordDuration(String callId) {
			Live c = sCalls.get(callId);
			long ms = c.recorded + (c.recording == Call.Record.State.Recording ? SystemClock.elapsedRealtime() - c.recordingSince : 0);
			return ms / 1000d;
		}

		public static void startSimulatedMicrophone(int rawResId, Ringtones.Format format) {
			sSimulatedMicrophone = true;
		}

		public static void startSimulatedMicrophone(InputStream wav, Ringtones.Format format, boolean loop) {
			sSimulatedMicrophone = true;
			try {
				wav.close();
			} catch (IOException e) {
			}
		}

		public static boolean isSimulatedMicrophone() {
			return sSimulatedMicrophone;
		}

		public static void stopSimulatedMicrophone() {
			sSimulatedMicrophone = false;
		}
	}

	public static final class Messaging {
		private static final ArrayList<SMS.Message> sMessages = new ArrayList<SMS.Message>();
		private static final HashSet<Long> sUnread = new HashSet<Long>();
		private static final HashMap<String, SMS.Message> sDrafts = new HashMap<String, SMS.Message>();
		private static long sLastId;

		private static ArrayList<SMS.Message> newestFirst() {
			ArrayList<SMS.Message> messages = new ArrayList<SMS.Message>(sMessages);
			Collections.sort(messages, (a, b) -> Long.compare(b.getSentDate(), a.getSentDate()));
			return messages;
		}

		// a message from the sender named in a push
		private static void receive(final String accountId, String from, String text) {
			SMS.Message m = SMS.Message.create();
			final long id = m.id = ++sLastId;
			m.status = SMS.Status.Received;
			m.setAccountId(accountId);
			m.setDirection(SMS.Direction.Incoming);
			m.setText(text);
			m.setSentDate(java.lang.System.currentTimeMillis());
			m.addRecipient(new SMS.Recipient(from));
			sMessages.add(m);
			sUnread.add(id);
			trace("message " + id + " from " + from);
			emit(0, o -> o.onIncomingMessage(accountId, id));
		}

		public static SMS.Message fetchMessage(long messageId) {
			for (SMS.Message m : sMessages)
				if (m.id == messageId)
					return m;
			return null;
		}

		/** Newest first. */
		public static SMS.FetchResult fetchMessages(SMS.FetchConstraint constraint) {
			ArrayList<SMS.Message> found = new ArrayList<SMS.Message>();
			for (SMS.Message m : newestFirst()) {
				if ((constraint.recipients == null || constraint.recipients.equals(m.getRecipients()))
					&& m.getSentDate() <= constraint.sentDateTo && (constraint.limit <= 0 || found.size() < constraint.limit)) {
					m.unread = sUnread.contains(m.id) ? 1 : 0;
					found.add(m);
				}
			}
			return new SMS.FetchResult(found);
		}

		/** The newest message of each conversation, newest first, with the conversation's unread count. */
		public static SMS.FetchResult fetchTopConversations(int offset, int count) {
			LinkedHashMap<String, SMS.Message> top = new LinkedHashMap<String, SMS.Message>();
			for (SMS.Message m : newestFirst()) {
				String key = m.getRecipients();
				if (!top.containsKey(key)) {
					m.unread = 0;
					top.put(key, m);
				}
				if (sUnread.contains(m.id))
					top.get(key).unread++;
			}
			ArrayList<SMS.Message> list = new ArrayList<SMS.Message>(top.values());
			int from = Math.min(offset, list.size());
			return new SMS.FetchResult(list.subList(from, from + Math.min(count, list.size() - from)));
		}

		public static int getConversationCount() {
			HashSet<String> conversations = new HashSet<String>();
			for (SMS.Message m : sMessages)
				conversations.add(m.getRecipients());
			return conversations.size();
		}

		public static int getTotalUnreadCount() {
			return sUnread.size();
		}

		public static void markConversationRead(String recipients) {
			for (SMS.Message m : sMessages)
				if (recipients.equals(m.getRecipients()))
					sUnread.remove(m.id);
		}

		public static boolean deleteMessage(long messageId) {
			SMS.Message m = fetchMessage(messageId);
			sUnread.remove(messageId);
			return m != null && sMessages.remove(m);
		}

		public static void deleteConversation(String recipients) {
			for (SMS.Message m : new ArrayList<SMS.Message>(sMessages))
				if (recipients.equals(m.getRecipients()))
					deleteMessage(m.id);
		}

		public static void deleteAll() {
			sMessages.clear();
			sUnread.clear();
		}

		public static void saveDraftMessage(String key, SMS.Message message) {
			sDrafts.put(key, message);
		}

		public static SMS.Message loadDraftMessage(String key) {
			return sDrafts.get(key);
		}

		public static void clearDraftMessage(String key) {
			sDrafts.remove(key);
		}

		/** Stores the message as outgoing; the stand-in peer takes it unless the account is not registered. */
		public static boolean sendMessage(String accountId, final SMS.Message message) {
			if (Registration.findAccount(accountId) == null)
				return false;
			final long id = message.id = ++sLastId;
			message.status = SMS.Status.Sending;
			message.setAccountId(accountId);
			message.setDirection(SMS.Direction.Outgoing);
			message.setSentDate(java.lang.System.currentTimeMillis());
			sMessages.add(message);
			final boolean registered = Registration.getRegistrationState(accountId) == RegistrationState.Registered;
			AndroidUtil.handler.postDelayed(() -> {
				message.status = registered ? SMS.Status.Delivered : SMS.Status.SendFailed;
				trace("message " + id + ": " + message.status);
				emit(0, o -> o.onMessageStateChanged(id));
			}, 1000);
			return true;
		}
	}

	public static final class Audio {
		private static BluetoothSCO sBluetooth;
		private static boolean sMute;
		private static AudioRoute sRoute = AudioRoute.Receiver;

		/** In a call the digit goes to the connected calls; the stand-in plays no tones. */
		public static void dtmfOn(byte digit, boolean inCall) {
			if (inCall)
				Calls.dtmf((char) digit);
		}

		public static void dtmfOff() {
		}

		public static void setMute(boolean mute) {
			sMute = mute;
		}

		public static boolean isMute() {
			return sMute;
		}

		public static AudioRoute getAudioRoute() {
			return sRoute;
		}

		public static AudioRoute[] getAvailableCallAudioRoutes() {
			AudioRoute near = audioManager().isWiredHeadsetOn() ? AudioRoute.Headset : AudioRoute.Receiver;
			return sBluetooth.isHeadsetConnected() ? new AudioRoute[] { near, AudioRoute.Speaker, AudioRoute.BluetoothSCO }
				: new AudioRoute[] { near, AudioRoute.Speaker };
		}

		public static void setCallAudioRoute(final AudioRoute route) {
			sRoute = route;
			audioManager().setSpeakerphoneOn(route == AudioRoute.Speaker);
			if (route == AudioRoute.BluetoothSCO)
				sBluetooth.start();
			else if (sBluetooth.isActive())
				sBluetooth.stop();
			emit(0, o -> o.onAudioRouteChanged(route));
		}

		public static final class Recorder {
			private static String sPath;
			private static long sSince;

			public static boolean startRecordToFile(String path) {
				sPath = path;
				sSince = SystemClock.elapsedRealtime();
				return true;
			}

			public static boolean isRecording() {
				return sPath != null;
			}

			/** Seconds. */
			public static double getRecordedDuration() {
				return sPath == null ? 0 : (SystemClock.elapsedRealtime() - sSince) / 1000d;
			}

			public static void stopRecord() {
				if (sPath != null) {
					writeWav(sPath, getRecordedDuration());
					sPath = null;
				}
			}
		}
	}

	public static final class Security {
		private static String peer(String callId) {
			Calls.Live c = Calls.sCalls.get(callId);
			return c == null ? null : c.record.callee.canonical();
		}

		/** ZRTP secures an established call when the account asks for it and the add-on is enabled. */
		public static SecurityStatus getSecurityStatus(String callId) {
			Calls.Live c = Calls.sCalls.get(callId);
			if (c == null)
				return null;
			SecurityStatus status = new SecurityStatus();
			XML account = Registration.findAccount(c.account);
			if (c.state == Call.State.Established && account != null && Settings.isAddonEnabled(Addon.ZRTP) && on(account.getChildValue(
				c.record.direction == Call.History.Direction.Incoming ? "zrtpIncoming" : "zrtpOutgoing"))) {
				status.audio.keyExchange = SecurityStatus.KeyExchange.ZRTP;
				status.audio.state = SecurityStatus.State.Encrypted;
				status.audio.zrtp.sas = String.format("%04x", (c.id + peer(callId)).hashCode() & 0xffff);
				status.audio.zrtp.cache.flags = ZRTP.sVerified.contains(peer(callId)) ? 0x20 : 0;
				status.audio.cipherSuite.description = "ZRTP, AES-128";
			}
			return status;
		}

		/** The ZRTP cache: a name and the SAS verification per peer. */
		public static final class ZRTP {
			private static final HashMap<String, String> sNames = new HashMap<String, String>();
			private static final HashSet<String> sVerified = new HashSet<String>();

			public static String getCallerId(String callId) {
				String name = sNames.get(peer(callId));
				return name == null ? "" : name;
			}

			public static void setCallerId(String callId, String name) {
				sNames.put(peer(callId), name);
			}

			public static void setSasVerified(String callId, boolean verified) {
				if (verified)
					sVerified.add(peer(callId));
				else
					sVerified.remove(peer(callId));
			}

			public static void clearCache() {
				sNames.clear();
				sVerified.clear();
			}

			public static void dismissSas(String callId) {
				Calls.Live c = Calls.sCalls.get(callId);
				if (c != null)
					c.sasDismissed = true;
			}

			public static boolean isSasDismissed(String callId) {
				Calls.Live c = Calls.sCalls.get(callId);
				return c != null && c.sasDismissed;
			}

			public static boolean isEnrollmentDismissed(String callId) {
				Calls.Live c = Calls.sCalls.get(callId);
				return c != null && c.enrollment;
			}

			public static void toggleEnrollmentAccepted(String callId) {
				Calls.Live c = Calls.sCalls.get(callId);
				if (c != null)
					c.enrollment = !c.enrollment;
			}
		}
	}

	public static final class Ringtones {
		public enum Format { CoreAudio, WaveformAudio }

		private static final LinkedHashMap<String, String> sTitles = new LinkedHashMap<String, String>();
		private static final HashMap<String, String> sAccounts = new HashMap<String, String>();
		private static String sDefault = "default";
		private static Ringtone sPreview;

		/** A raw resource ringtone, known by its resource id. */
		public static void registerRingtone(int rawResId, Format format, String title, int a, int b) {
			sTitles.put(String.valueOf(rawResId), title);
		}

		public static String[] getRingtones() {
			return sTitles.keySet().toArray(new String[sTitles.size()]);
		}

		public static String getTitle(String id) {
			return sTitles.get(id);
		}

		public static String getDefaultCallHandle() {
			return sDefault;
		}

		public static void setDefaultCallHandle(String handle) {
			sDefault = handle;
		}

		public static void setDefaultCallHandle(int rawResId) {
			sDefault = String.valueOf(rawResId);
		}

		public static String getAccountCallHandle(String accountId) {
			String handle = sAccounts.get(accountId);
			return handle == null ? sDefault : handle;
		}

		public static void setAccountCallHandle(String accountId, String handle) {
			sAccounts.put(accountId, handle);
		}

		/** Kept in memory. */
		public static void save() {
		}

		public static void startRingtonePreview(String handle) {
			stopRingtonePreview();
			Context context = AndroidUtil.getApplicationContext();
			sPreview = RingtoneManager.getRingtone(context, Uri.parse(sTitles.containsKey(handle)
				? "android.resource://" + context.getPackageName() + "/" + handle : handle));
			if (sPreview != null)
				sPreview.play();
		}

		public static void stopRingtonePreview() {
			if (sPreview != null)
				sPreview.stop();
			sPreview = null;
		}
	}

	public static final class Settings {
		private static final HashSet<String> sAddons = new HashSet<String>();

		/** Kept in memory. */
		public static void flushChanges() {
		}

		public static boolean isAddonEnabled(Addon addon) {
			return isAddonEnabled(getAddonId(addon));
		}

		public static boolean isAddonEnabled(String addonId) {
			return sAddons.contains(addonId);
		}

		public static void setAddonEnabled(String addonId, boolean enabled) {
			if (enabled)
				sAddons.add(addonId);
			else
				sAddons.remove(addonId);
		}

		public static String getAddonId(Addon addon) {
			return addon.name().toLowerCase(java.util.Locale.US);
		}

		public static String getFullyQualifiedAddonId(String addonId) {
			return AndroidUtil.getApplicationId() + "." + addonId;
		}

		public static String getApplicationIdForShop() {
			return AndroidUtil.getApplicationId();
		}
	}

	public static final class System {
		private static boolean sBackground = true;
		private static boolean sActive;

		public static void applicationWillResignActive() {
			sActive = false;
		}

		public static void applicationDidEnterBackground() {
			sBackground = true;
		}

		public static void applicationWillEnterForeground() {
			sBackground = false;
		}

		public static void applicationDidBecomeActive() {
			sActive = true;
		}

		public static boolean isApplicationInBackground() {
			return sBackground;
		}

		public static boolean isApplicationActive() {
			return sActive;
		}

		public static Network getCurrentNetworkType() {
			NetworkInfo info = ((ConnectivityManager) AndroidUtil.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info == null || !info.isConnected() ? Network.NoneAvailable
				: info.getType() == ConnectivityManager.TYPE_WIFI ? Network.WiFi : Network.ThreeG;
		}

		public static String getUniqueId() {
			return android.provider.Settings.Secure.getString(AndroidUtil.getApplicationContext().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		}

		/** Not readable by an ordinary app. */
		public static String getImei() {
			return null;
		}

		public static String getCpuVersion() {
			return Build.SUPPORTED_ABIS[0];
		}

		public static CodecInfo[] getAudioCodecs() {
			return new CodecInfo[] { new CodecInfo("9", "G.722"), new CodecInfo("0", "G.711 u-law"),
				new CodecInfo("8", "G.711 A-law"), new CodecInfo("3", "GSM"), new CodecInfo("18", "G.729a") };
		}

		public static CodecInfo[] getVideoCodecs() {
			return new CodecInfo[] { new CodecInfo("96", "H.264"), new CodecInfo("97", "VP8") };
		}
	}

	public static final class Push {
		private static String sToken;

		public static void setRegistrationId(String gcmToken) {
			sToken = gcmToken;
		}

		/** A push names the caller in its "c" child; with a "text" child it carries a message from the caller instead of a call. */
		public static void handleIncomingMessage(XML message) {
			String caller = message.getChildValue("c");
			String accountId = Registration.getDefaultAccount();
			if (TextUtils.isEmpty(caller) || Registration.findAccount(accountId) == null)
				return;
			String text = message.getChildValue("text");
			if (text != null)
				Messaging.receive(accountId, caller, text);
			else
				Calls.incoming(accountId, new Callee(caller));
		}

		/** The push server is not here: the test cannot be scheduled. */
		public static void scheduleTest(final String accountId, int delaySeconds) {
			final PushTestScheduleResult result = TextUtils.isEmpty(sToken)
				? PushTestScheduleResult.NoPushToken : PushTestScheduleResult.ServerUnreachable;
			emit(0, o -> o.onPushTestScheduled(accountId, result));
		}
	}

	public static final class NumberRewriting {
		public static class Result {
			public String number;
			public boolean overrideDialOutAccount;
		}

		private static XML sRules = new XML("rewriting");
		private static XML sABMatchingRules = new XML("rewriting");

		// the global rules, or the account's <rewriting> element
		private static XML rules(String accountId) {
			if (accountId == null)
				return sRules;
			XML account = Registration.findAccount(accountId);
			return account == null ? null : account.getChild("rewriting");
		}

		public static XML getRewriterRules(String accountId) {
			XML rules = rules(accountId);
			return rules == null ? new XML("rewriting") : rules.clone();
		}

		public static void setRewriterRules(String accountId, XML rules) {
			XML account = Registration.findAccount(accountId);
			if (accountId == null)
				sRules = rules.clone();
			else if (account != null)
				account.replaceChild(rules.clone());
		}

		public static XML getABMatchingRules() {
			return sABMatchingRules.clone();
		}

		public static void setABMatchingRules(XML rules) {
			sABMatchingRules = rules.clone();
		}

		public static Result rewrite(String accountId, String number) {
			return Rewriter.rewrite(rules(accountId), number);
		}

		public static String shouldOverrideDialAction(String number) {
			return Rewriter.shouldOverrideDialAction(sRules, number);
		}

		/** The number, its dial string and its form after the address-book matching rules. */
		public static String[] getABMatchingNumbers(String number) {
			LinkedHashSet<String> numbers = new LinkedHashSet<String>();
			if (number != null) {
				numbers.add(number);
				numbers.add(new Callee(number).canonical());
				numbers.add(Rewriter.rewrite(sABMatchingRules, number).number);
			}
			return numbers.toArray(new String[numbers.size()]);
		}
	}

	public static final class Certificates {
		// host name, certificate chain hash
		private static final ArrayList<String[]> sExceptions = new ArrayList<String[]>();

		public static void addException(String hostname, String certificateChainHash) {
			sExceptions.add(new String[] { hostname, certificateChainHash });
		}

		public static CertificateExceptions[] getExceptions() {
			CertificateExceptions[] exceptions = new CertificateExceptions[sExceptions.size()];
			for (int i = 0; i < exceptions.length; i++)
				exceptions[i] = new CertificateExceptions(sExceptions.get(i)[0]);
			return exceptions;
		}

		public static void removeAllExceptions(String hostname) {
			for (String[] exception : new ArrayList<String[]>(sExceptions))
				if (exception[0].equals(hostname))
					sExceptions.remove(exception);
		}

		/** Kept in memory. */
		public static void saveExceptions() {
		}
	}

	public static final class Log {
		private static final StringBuilder sText = new StringBuilder();
		private static boolean sEnabled = true;

		public static void log(String line) {
			if (sEnabled)
				sText.append(line).append('\n');
		}

		public static String get() {
			return sText.toString();
		}

		public static void clear() {
			sText.setLength(0);
		}

		public static boolean isEnabled() {
			return sEnabled;
		}

		public static void setEnabled(boolean enabled) {
			sEnabled = enabled;
		}
	}

	public static final class Video {
		private static String sCamera;

		public static CameraInfo[] enumerateCameras() {
			CameraInfo[] cameras = new CameraInfo[Camera.getNumberOfCameras()];
			for (int i = 0; i < cameras.length; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				cameras[i] = new CameraInfo(String.valueOf(i), info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? CameraInfo.Position.Front : CameraInfo.Position.Back);
			}
			return cameras;
		}

		public static CameraInfo getCurrentCamera() {
			CameraInfo[] cameras = enumerateCameras();
			for (CameraInfo camera : cameras)
				if (camera.id.equals(sCamera))
					return camera;
			return cameras.length > 0 ? cameras[0] : null;
		}

		public static void switchCamera(String cameraId) {
			sCamera = cameraId;
		}
	}
}
