/*
 * Serves as the process-wide hub that wires the native softphone library to Android notifications,
 * activities and dialing. onCreate sets up crash reporting, an optional forced locale,
 * screen-state tracking and the notification manager. start() then loads the native library,
 * initialises it with provisioning data, registers listeners, the service and receivers, and
 * drains push bundles that handlePush queued. Library callbacks for calls, messages, registration
 * and voicemail arrive here and become the ongoing account notification, SMS and voicemail
 * notifications. Dialing enters through dial(context, record, DialActionSet), which picks an
 * account, and dial(context, record, Action, accountId), which chooses how to place the call; the
 * option dialogs re-enter the second method with the chosen action.
 */
package cz.dorvezo.softphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.android.gcm.GCMRegistrar;

import crittercism.android.aq;
import crittercism.android.ar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.components.OptionDialog;
import cz.dorvezo.components.SelectAccountOverrideDialog;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.ActionWithTitle;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.services.RunningActivities;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.ErrorDialogActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.ANR;
import cz.dorvezo.util.CallStateHandler;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements the library listener interfaces so registration, call, message and voicemail events
 * land on this object, and registers itself as a settings observer in onCreate so flushChanges
 * re-applies the notification setting.
 */
public class SoftphoneApplication extends Application implements ANR.Listener, Softphone.IncomingCallListener,
		Softphone.IncomingMessageListener, Softphone.RegistrationListener, SettingsObserver,
		Softphone.VoicemailListener {

	/**
	 * Assigned at the start of onCreate; static code such as start(), dial helpers and AnimTask
	 * reach the application through it, so it is null until onCreate has run.
	 */
	public static SoftphoneApplication sInstance;

	/**
	 * Created in onCreate; its fields (theme, pushToken, keepAwake, notificationsEnabled and
	 * others) are read with get() and written with set() throughout this class.
	 */
	public static AppContext sAppContext;

	/**
	 * Created and registered in start() with a filter for the PHONE_STATE broadcast.
	 */
	private static BroadcastReceiver mIncomingGSMCallReceiver;

	public static final String ACTION_SERVICE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";

	/**
	 * Looked up by reflection twice: onCreate reads its static "locale" field and start() calls
	 * its static initSettings method.
	 */
	private static final String whitelabelSettingsClassName = "cz.dorvezo.softphone.settings.WhitelableSpecificSettings";

	// nonstatic properties
	private IconAnimation mIconAnimation = new IconAnimation();
	/**
	 * Holds at most one progress or result dialog for call-through and web callback; each new
	 * dialog dismisses the previous one first, and doOnResult clears it.
	 */
	private AlertDialog mCallThroughDialog;
	/**
	 * Created only when crash reporting is configured in onCreate; onANR sends reports through it.
	 */
	private Thread.UncaughtExceptionHandler mCrittercismReporter;
	public NotificationManager mNotificationManager;
	
	public static final Log.Tag TAG = new Log.Tag("Application"); //$NON-NLS-1$
	/**
	 * Set to true whenever an SMS notification opens the main tab activity instead of a specific
	 * conversation.
	 */
	public static boolean sIsSMSNotification = false;
	
	/**
	 * Used to find the topmost activity for dialogs and to look up running instances such as the
	 * SMS list or main tab activity.
	 */
	public RunningActivities mRunningActivities;
	/**
	 * Each notification kind uses its own id, so a later notify with the same id replaces the
	 * earlier one rather than stacking.
	 */
	private static final int NOTIFICATION_ID = 0;
	public static final int NOTIFICATION_SMS_ID = 1;
	public static final int NOTIFICATION_NEW_UPDATE_ID = 2;
	public static final int NOTIFICATION_VOICEMAIL_ID = 3;
	public static final int MISSED_CALL_NOTIFICATION_ID = 159753;
	
	protected final int LARGE_ICON = R.drawable.icon_notification;
	protected final int SMALL_SMS_ICON = R.drawable.ic_sms_incoming;
	/**
	 * Latched true on an Established state and cleared on Terminated, so the main tab activity
	 * only receives call-state updates between those two events.
	 */
	private boolean isCallEstablished;
	/**
	 * Non-null only when the whitelabel settings force a language; reapplied on every
	 * configuration change.
	 */
	public Locale mLocale = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change is handled with the system locale, so the forced locale is pushed
		// back into the default locale and the base resources configuration before the superclass
		// processes the change.
		if (mLocale != null) {
			Configuration config = getBaseContext().getResources()
					.getConfiguration();

			Locale.setDefault(mLocale);
			config.locale = mLocale;
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else so code called later in onCreate can reach the application
		// through sInstance.
		Log.info(TAG, "Creating...");
		sInstance = this;
		AndroidUtil.setContext(this);
		sAppContext = new CloudphoneAppContext();
		mCallStateHandler = new CallStateHandler(this);
		// pokud je definovan crittercism ID, tak zacni reportovat userexceptions do crittercism.com
		int build = AndroidUtil.getInteger(R.integer.build);
		String crittercismID = AndroidUtil.getString(R.string.crittercism);
		if (build > 0 && !TextUtils.isEmpty(crittercismID)) {
			CrittercismConfig config = new CrittercismConfig();
			config.setCustomVersionName(String.valueOf(build));
	        config.setLogcatReportingEnabled(true);			
			Crittercism.initialize(getApplicationContext(), crittercismID, config);
			// The ANR watchdog is created only in this branch, with this object as its listener,
			// alongside the reporter that onANR relies on.
			mCrittercismReporter = new aq(ar.A(), null);
			(new ANR.Watchdog(this)).start();
		}

		//nastav jazyk, jestli je zadan
		try {
			// Any failure (class or field absent, wrong type) is swallowed and leaves the system
			// language and a null mLocale; a null field value has the same effect.
			String l = (String)Class.forName(whitelabelSettingsClassName).getField("locale").get(null);
			if (l != null) {
				Configuration config = getBaseContext().getResources().getConfiguration();
				mLocale = new Locale(l);
				Locale.setDefault(mLocale);
				config.locale = mLocale;
				// updateConfiguration makes resources loaded from now on use the forced language.
				getBaseContext().getResources().updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
			}
		} catch (Exception e) {}
		
		mRunningActivities = new RunningActivities();
		Translator.init(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create broadcast receiver listening to screen on/off
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The receiver only sees later screen changes, so the current state is read once from
		// PowerManager.
		sScreenOn = pm.isScreenOn();

		final IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScreenReceiver(), screenFilter);

		// Registering this object means flushChanges ends in updateNotification, re-applying the
		// notifications-enabled setting.
		addSettingsObserver(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * zobrazi dialog pro incoming call
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onIncomingCall(String accountId, String callId) {
		// Opens the configured call activity for the given account and call ids; the flags below
		// decide how it joins the task stack.
		final Intent intent = new Intent (this, Settings.callActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accountId", accountId);
		intent.putExtra("callId", callId);
                   
		// On API 11 and later with the app in the background, NEW_TASK plus CLEAR_TASK starts the
		// call screen in a fresh task; the else branch uses setFlags, which replaces
		// REORDER_TO_FRONT so only NEW_TASK remains.
		if( Build.VERSION.SDK_INT > 10 && Instance.System.isApplicationInBackground()) {
			// app je v background - pro compatibility s android 3.0+
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// klasicky v foregroundu
		}
                       
		startActivity(intent);
	}

	@Override
	public void onIncomingMessage(String accountId, long messageId) {
		// Fetches the new message, refreshes the stored unread count, then either appends it to a
		// visible SMS list with the small sound or posts a notification with the large sound;
		// sounds play only when Util.shouldPlaySound allows.
		SMS.Message message = Instance.Messaging.fetchMessage(messageId);
		SMSUtil.updateNumberSMSUnread();
		ListMessageActivity listMessageActivity = findSmsListActivity();
		boolean play = Util.shouldPlaySound();

		if (listMessageActivity != null) {//sms appka je v popredi, jen prehraj zvuk a pridej sms do seznamu
			if (play) {
				SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_SMALL);
			}
			listMessageActivity.addMessageToList(message);
		} else {//jinak proved notifikaci
			if (play) {
				SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_LARGE);
			}
			doNotification(message);
		}
	}
        
	/**
	 * zobrazi pocet unread sms, nebo notifikaci zrusi
	 */
	public void updateSMSNotification() {
		// With zero unread messages the SMS notification is cancelled; otherwise it is reposted
		// with a plural count such as the text for 3 messages, without lights or vibration because
		// hasNewNotification is false.
		int countUnreadMessages = Instance.Messaging.getTotalUnreadCount();
		if(countUnreadMessages == 0) {
			clearNotification(NOTIFICATION_SMS_ID);
		} else {
			Intent intent = new Intent(this, Settings.getMainTabActivity());
			sIsSMSNotification = true;
			String text = AndroidUtil.formatString(R.plurals.messages, countUnreadMessages);
			showNotification (intent, text, text, null, false, NOTIFICATION_SMS_ID, LARGE_ICON, SMALL_SMS_ICON);
		}
	}

	/*
	 * zobrazi notifikaci, pokud je k dispozici nejaky novy voicemail!
	 */
	public void showVoicemailNotification() {
		// Shows the voicemail notification when at least one account has new messages and either
		// its pushVoicemail value is "on" or "1" or the keepAwake setting is "always"; the loop
		// stops at the first such account, and with no accounts the notification is cleared.
		final int countAccounts = Instance.Registration.getAccountCount();
		boolean show = false;
		boolean keepawake = false;
		if (sAppContext.keepAwake.get().equals("always")) {
			keepawake = true;
		}
		
		for (int i = 0; i < countAccounts; i++) {
			String accountId = Instance.Registration.getAccountId(i);
			Voicemail.Record r = Instance.Registration.getVoicemail(accountId);
			if (r.newMessages > 0) {
				String pushVoicemail = Instance.Registration.getAccount(i).getChildValue("pushVoicemail");
				if (pushVoicemail != null && (pushVoicemail.equals("on") || pushVoicemail.equals("1"))) {
					show = true;
					break;
				}
				if (keepawake) {
					show = true;
					break;
				}
			}
		}

		if (!show)
			clearNotification(NOTIFICATION_VOICEMAIL_ID);
		else {
			final Intent intent = new Intent (this, Settings.getMainTabActivity());
			// The extra asks the main tab activity to show its account dialog when the user opens
			// the notification.
			intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", true);
			String voicemail = getResources().getString(R.string.voicemail);
			showNotification (intent, voicemail, voicemail, null, true, NOTIFICATION_VOICEMAIL_ID, R.drawable.ic_voicemail, R.drawable.ic_voicemail_small);
		}
	}

	/**
	 * Builds the notification once silently; when hasNewNotification is true it is rebuilt with
	 * lights and, if Util.shouldVibrate allows, vibration. The notification id is also the
	 * pending-intent request code, so each kind keeps its own pending intent and
	 * FLAG_UPDATE_CURRENT refreshes its extras.
	 */
	private void showNotification (Intent intent, String text, String ticker, NotificationCompat.InboxStyle inboxStyle, boolean hasNewNotification, int notificationId, int largeIcon, int smallIcon) {
		Notification notification = new NotificationCompat.Builder(this)
			.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
			.setContentText(text)
			.setContentTitle(getText(R.string.app_name))
			.setLargeIcon(AndroidUtil.getBitmap(largeIcon))
			.setSmallIcon(smallIcon)
			.setStyle(inboxStyle)
			.setTicker(ticker)
			.build();

		boolean vibrate = Util.shouldVibrate();

		if(hasNewNotification) {
			notification = new NotificationCompat.Builder(this)
				.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setContentText(text)
				.setContentTitle(getText(R.string.app_name))
				.setDefaults( Notification.DEFAULT_LIGHTS | (vibrate ? Notification.DEFAULT_VIBRATE : 0)  ) // vibrace + svetla
				.setLargeIcon(AndroidUtil.getBitmap(largeIcon))
				.setSmallIcon(smallIcon)
				.setStyle(inboxStyle)
				.setTicker(ticker)
				.build();
		}
		//hack na nastaveni kategorie notifikace
		try {
			// Sets the Notification field "kind" to KIND_MESSAGE through reflection; on platforms
			// without these fields the Throwable is swallowed and the notification is posted
			// without a category.
			Class.forName("android.app.Notification").getField("kind").set(notification, new String[] {(String)Class.forName("android.app.Notification").getField("KIND_MESSAGE").get(null)});
		}
		catch (Throwable e) {}
		mNotificationManager.notify(notificationId, notification);
	}

	/**
	 * Zobrazi upozorneni na novou sms
	 */
	private void doNotification(SMS.Message message) {
		// Decides the text, tap target and inbox lines for a new SMS, then applies the default
		// account's messagePreview setting before posting under NOTIFICATION_SMS_ID.
		NotificationCompat.InboxStyle inboxStyle = null;
		boolean onlyOneConversation = true;
		String text = "";//content text
		String ticker = "";//ticker text
		boolean hasNewNotification = true;
		String recepient = message.getRecipients();
		Intent intent = null;//intent, ktery se ma spustit...
		int largeIcon = LARGE_ICON;//id integeru ikony Large
		int smallIcon = SMALL_SMS_ICON;//sms notifikacni ikona 

		// Buffer for up to five lines, filled by countUnreadSMS and used as the inbox-style lines.
		String[] results = new String[5];
		SMS.FetchResult messages = Instance.Messaging.fetchMessages(new SMS.FetchConstraint());
		int numberMessages = messages.getFetchedCount();
		// Any other conversation with unread messages means the notification cannot open a single
		// conversation; the scan stops at the first one found.
		for(int i = 0; i < numberMessages; i++) {
			SMS.Message aMessage = messages.getMessage(i);
			if(aMessage.getUnreadCount() > 0
					&& !recepient.equals(aMessage.getRecipients())) {
				onlyOneConversation = false;
				break;
			}
		}

		ticker = SMSUtil.getAbbreviatedMessage(message);

		int sms = SMSUtil.countUnreadSMS(results);

		// Example: 3 unread messages all from the message's recipient open that conversation in
		// ListMessageActivity; if another conversation also has unread messages, the tap opens the
		// main tab activity instead.
		if(sms > 1) {
			text = AndroidUtil.formatString(R.plurals.messages, sms);
			
			if(onlyOneConversation) {
				intent = new Intent(this, ListMessageActivity.class);
				intent.putExtra("recipient", message.getRecipients());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = new Intent(this, Settings.getMainTabActivity());
				sIsSMSNotification = true;
			}

			inboxStyle = new NotificationCompat.InboxStyle();
			// Only the first results.length entries can be shown, so with 8 unread messages the
			// inbox style gets 5 lines.
			for(int i = 0; i < sms; i++) {
				if (i < results.length) {
					inboxStyle.addLine(results[i]);
				}
			}

		} else {
			text = ticker;
			intent = new Intent(this, ListMessageActivity.class);
			intent.putExtra("recipient", message.getRecipients());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		// Without a default account no notification is posted at all; the sound played by
		// onIncomingMessage is the only signal.
		String account = Instance.Registration.getDefaultAccount();
		if(account != null) {
			XML accountXML = Instance.Registration.findAccount(account);
			String messagePreview = accountXML.getChildValue("messagePreview");
			if(!TextUtils.isEmpty(messagePreview)) {
				// "sender" keeps only the text before the first colon, with an empty ticker;
				// "none" shows the count for several messages or a generic received text for one;
				// any other value shows the full text and ticker.
				if(messagePreview.equals("sender")) {//zobrazuj jenom odesilatele
					String[] tmp = text.split(":");
					if(sms > 1) {
						showNotification(intent, tmp[0], "", null, hasNewNotification, NOTIFICATION_SMS_ID, largeIcon, smallIcon);
					} else {
						showNotification(intent, tmp[0], "", inboxStyle, hasNewNotification, NOTIFICATION_SMS_ID, largeIcon, smallIcon);
					}
				} else if(messagePreview.equals("none")) {//nezobrazuj
					if(sms > 1) {
						showNotification(intent, text, "", null, hasNewNotification, NOTIFICATION_SMS_ID, largeIcon, smallIcon);
					} else {
						showNotification(intent, getString(R.string.recieved_sms), "", null, hasNewNotification, NOTIFICATION_SMS_ID, largeIcon, smallIcon);
					}
				} else {//zobrazuj vsechno
					showNotification(intent, text, ticker, inboxStyle, hasNewNotification, NOTIFICATION_SMS_ID, largeIcon, smallIcon);
				}
			} else {
				showNotification(intent, text, ticker, inboxStyle, hasNewNotification, NOTIFICATION_SMS_ID, largeIcon, smallIcon);
			}
		}
	}

	/**
	 * Makes start() perform its initialisation once per process; later calls only update the
	 * context and drain queued pushes.
	 */
	private static boolean sRunning;

	/**
	 * Brings the library up; it is called with an activity or with null from handlePush. The order
	 * matters: whitelabel settings, native library, provisioning, Instance.init, then listeners,
	 * service, receivers, account sanitising, registration and finally queued pushes.
	 */
	public static void start(Activity starter) {
		if (sRunning) {
			if (starter != null)
				AndroidUtil.setContext(starter);
			handlePushes();
			return;
		}

		// Set before initialisation begins, so a failure further down does not let a later call
		// retry the setup.
		sRunning = true;
		// Uses the starter activity when given, falling back to the existing context or the
		// application object.
		Context context = AndroidUtil.coalesce(starter, AndroidUtil.getContext(), sInstance); 
		AndroidUtil.setContext(context);
		DialerActivity.saveCurrentNumber(""); // to not take phone number from previous call //$NON-NLS-1$
		
		//nacte whitelabelovy nastaveni reflexi
		Log.debug(TAG, "Initializing whitelabel"); //$NON-NLS-1$
		// A missing whitelabel class or initSettings method is fatal: the exception is rethrown as
		// a RuntimeException and startup stops here.
		try {
			Class<?> clazz = Class.forName(
					whitelabelSettingsClassName);
			Method method = clazz.getMethod("initSettings"); //$NON-NLS-1$
			method.invoke(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		Log.debug(TAG, "Initializing library"); //$NON-NLS-1$
		
		loadLibrary(context);
		
		//Proved inicializaci z tridy Instance, to se smi jen
		//pokud uz je load native library.
		XML provisioning = null;
		// Takes the first available source, the packaged asset or a data file; with neither,
		// Instance.init receives null provisioning. In debug builds unparseable content fails with
		// an AssertionError, while release builds continue with null.
		String p = new URL("find-first:asset=Provisioning/Provisioning.xml:file.data=provisioning.xml").asString(); //$NON-NLS-1$
		if (p != null) {
			provisioning = XML.parse(p);
			if (provisioning == null && SDK.debug)
				throw new AssertionError("Failed to parse Provisioning.xml"); //$NON-NLS-1$
		}
		Instance.init(context, provisioning);
		
		//proved onInitialized
		sAppContext.onInitialized();
		
		// The library observer is installed before sanityCheck and listener registration so
		// library events from here on reach the listeners.
		Instance.setObserver(new Softphone());
		//zkontroluj, ze je vsechno ok
		sanityCheck();
		
        // started without an activity, start watching for one
        if (starter == null)
        	sInstance.mRunningActivities.startWatchDog();
		
		Settings.accountManagement.initAfterCppLoaded();
		
		//nastav push token, pokud ho mame
		String pushToken = sAppContext.pushToken.get();
		if (!TextUtils.isEmpty(pushToken))
			Instance.Push.setRegistrationId(pushToken);
		// Holding the queue lock while registering keeps handlePush from adding bundles until
		// registration has been requested.
		synchronized( sPushBundle )
		{
			registerGCM();
		}
		   
		Softphone.setIncomingCallListener(sInstance);

		//prihlasit k odberu incoming zpravy
		Softphone.setIncomingMessageListener(sInstance);

		Log.debug(TAG, "Starting service"); //$NON-NLS-1$
		
		//Nastartuj service pro maintenance
		sInstance.startService(new Intent(sInstance, SoftphoneService.class));

		Log.debug(TAG, "Initializing ringtones"); //$NON-NLS-1$
		Settings.accountManagement.initRingtones();

		//registruj receiver pro prichozi GSM cally
		mIncomingGSMCallReceiver = new IncomingGsmCallReceiver();
		sInstance.registerReceiver(mIncomingGSMCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE")); //$NON-NLS-1$

		// Builds the music-on-hold file name from resource and extension, e.g. "moh" and "wav"
		// give "moh.wav"; without an extension the stored value is left unchanged.
		if (Settings.mohResourceExtension != null)
			sAppContext.mohFile.set(Settings.mohResource+"."+Settings.mohResourceExtension); //$NON-NLS-1$

		//over vsechny accounty (treba po updatu)
		int cnt = Instance.Registration.getAccountCount();
		// Each account is sanitised by index before updateAll starts registration.
		for (int i = 0; i < cnt; ++i) {
			Settings.accountManagement.sanitizeAccount(i);
		}

		Instance.Registration.updateAll();
		
		loadTheme(context);
		
		// Delivers pushes queued while the library was not yet initialised.
		handlePushes();
	}
    
    /**
     * Stores the current theme id and its values in ThemeManager's static fields; the context
     * argument is not used.
     */
    private static void loadTheme(Context context) {
		String currentThemeId = sAppContext.theme.get();
		ThemeManager.sCurrentThemeId = currentThemeId;
		ThemeManager.theme = ThemeManager.getThemeValues(currentThemeId);
    }

    /**
     * Compares dot-separated numeric versions segment by segment; the first differing segment
     * returns its difference, e.g. "1.10.2" vs "1.9" gives 10-9=1. With equal leading segments the
     * longer string is larger, so "1.2" vs "1.2.0" gives -1. A non-numeric segment makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int compareVersion(String ver1, String ver2)
    {
        String[] ver1Tokens = ver1.split("\\.");
        String[] ver2Tokens = ver2.split("\\.");
        int min = ver1Tokens.length<ver2Tokens.length?ver1Tokens.length:ver2Tokens.length;
        for(int i=0; i<min; i++)
        {
            int token1 = Integer.parseInt(ver1Tokens[i]);
            int token2 = Integer.parseInt(ver2Tokens[i]);
            if(token1!=token2)
                return token1-token2;
        }
        return ver1Tokens.length-ver2Tokens.length;
    }

    /**
     * Seeded in onCreate from PowerManager and updated by ScreenReceiver.
     */
    private static boolean sScreenOn = true;

    public boolean isScreenOn() {
    	return sScreenOn;
    }
    
    /**
     * Registered in onCreate for SCREEN_ON and SCREEN_OFF; any other action leaves the flag
     * untouched.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                sScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                sScreenOn = true;
            }
        }
    }

    /**
     * Fetches requestUrl in the background, then parses it on the main thread in onPostExecute; a
     * null reply, unparseable XML or missing ver produces nothing, and a notification is posted
     * only when the remote ver compares greater than the installed version.
     */
    public void checkForUpdate(final String requestUrl)
    {    	
		new AsyncTask<Void,Void,String>(){
			@Override
			protected String doInBackground(Void... params) 
			{
				URL extremlyURL = new URL(requestUrl);
				return extremlyURL.asString();				
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
		        if(result != null)
		        {
		        	XML tree = XML.parse(result);
		        	if(tree!=null)
		        	{
		        		String ver = tree.getChildValue("ver");
		        		String apkUrl = tree.getChildValue("url");
		        		String des = tree.getChildValue("description");
		        		String currentVer = AndroidUtil.getApplicationVersion();
		        		if(ver!=null)
		        			if(compareVersion(ver, currentVer) > 0)
		        			{
		        				doNotificationUpdateAvailable(ver, des, apkUrl);
		        			}
		        	}
		        }
			}
		}.execute();
    }

    /**
     * The notification opens apkUrl with ACTION_VIEW, cancels itself when tapped and alerts only
     * once; reusing NOTIFICATION_NEW_UPDATE_ID replaces any earlier update notice.
     */
    private void doNotificationUpdateAvailable(String newVer, String des, String apkUrl) 
    {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(apkUrl));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification notification = new NotificationCompat.Builder(this)
			.setAutoCancel(true)
			.setContentIntent(contentIntent)
			.setContentTitle(getText(R.string.app_name))
			.setContentText(des)
			.setDefaults(Notification.DEFAULT_LIGHTS)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), LARGE_ICON))
			.setOnlyAlertOnce(true)
			.setPriority(Notification.PRIORITY_HIGH)
			.setSmallIcon(R.drawable.icon_notification)
			.setTicker(getText(R.string.update_available))
			.setWhen(0).build();

		mNotificationManager.notify(NOTIFICATION_NEW_UPDATE_ID, notification);
    }

	public static boolean running() {
		return sRunning;
	}

	/**
	 * Runs only in debug builds: a RuntimeException while resolving the SIP log content URI is
	 * recorded as a missing file provider, every failure is logged, and startup aborts with an
	 * AssertionError listing them.
	 */
	public static void sanityCheck() {
		if (SDK.debug) {
			ArrayList<String> fails = new ArrayList<String>();

			// zkus najit file provider udeleny v manifestu
			try {
				SipLogActivity.getContentUri(SipLogActivity.getFile());
			} catch (RuntimeException e) {
				fails.add("File provider missing in Android Manifest");
			}

			if (!fails.isEmpty()) {
				for (String fail : fails) {
					Log.error(TAG, "Sanity Check: %s", fail);
				}
				throw new AssertionError("Sanity check failed:\n"+TextUtils.join("\n", fails));
			}
		}
	}

	/**
	 * FIFO queue of push bundles shared by handlePush, which may run on any thread, and
	 * handlePushes; every access is synchronized on this vector.
	 */
	private static Vector<Bundle> sPushBundle = new Vector<Bundle>();;

	/**
	 * Handler notifikaci ze serveru
	 */
	public static void handlePush(Context context, final Bundle bundle) {
        	if (!GCMRegistrar.isRegistered(context)) {
            		return;
        	}
		/*solve/remove internal GCM push notifications*/
		if(bundle.containsKey("from")) {
			CharSequence from = bundle.getCharSequence("from");
			if(TextUtils.equals(from, "google.com/iid"))
				return;
		}
		/*end*/

		synchronized(sPushBundle) {
			if (bundle != null) {
				Log.debug(TAG, "Push notification %H queued for handling", bundle); //$NON-NLS-1$
				sPushBundle.add(bundle);
			}
		}
		
		AndroidUtil.rendezvous(new Runnable() {
			@Override
			public void run()
			{
				SoftphoneApplication.start(null);
			}
		});
	}
	
	/**
	 * Drains queued bundles in arrival order, converting each to a "pushMessage" XML for the
	 * library; the lock is held for the whole drain, so handlePush waits until it ends.
	 */
	protected static void handlePushes() {
		synchronized(sPushBundle) {
			while (!sPushBundle.isEmpty()) {
				Bundle bundle = sPushBundle.remove(0);
				Log.debug(TAG, "Handling push notification %H", bundle); //$NON-NLS-1$
				Instance.Push.handleIncomingMessage(AndroidUtil.toXML("pushMessage", bundle)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * On UnsatisfiedLinkError, a message ending in ": findLibrary returned null" selects the
	 * broken-installation text and any other cause the crash text. The error activity is then
	 * started, an activity context is finished, and Looper.loop keeps the thread serving it until
	 * ErrorDialogActivity.Terminator ends the loop and the original error is rethrown.
	 */
	public static void loadLibrary(final Context context) {
		try {
			Instance.loadLibrary(context);
		} catch (UnsatisfiedLinkError cause) {
			final int message;
			String causeMessage = cause.getMessage();
			if (causeMessage != null && causeMessage.endsWith(": findLibrary returned null"))
				message = R.string.loading_error_broken;
			else 
				message = R.string.loading_error_crash;
			AndroidUtil.rendezvous(new Runnable() {
				@Override
				public void run() {
					//Otevri okno s chybou
					Intent intent = new Intent(context, ErrorDialogActivity.class);
					intent.putExtra("cz.dorvezo.util.ErrorDialogActivity.MESSAGE", message);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
					context.startActivity(intent);
					if (context instanceof Activity)
						((Activity)context).finish();
					try {
						Looper.loop();
					} catch (ErrorDialogActivity.Terminator terminator) {
						throw cause; // Have to rethrow something
					}
				}
			});
		}
		
	}
	
	/**
	 * Requests GCM registration only when a sender id is set and push is enabled. If the device or
	 * manifest check throws, the sender id is set to null for the rest of the process, so later
	 * calls only log and return.
	 */
	public static void registerGCM() {
		Instance.Log.log("GCM register, senderId= " + (Settings.GCM_SENDER_ID == null ? "null" : Settings.GCM_SENDER_ID));
        if(Settings.GCM_SENDER_ID != null) {
        	if(sAppContext.pushNotificationsEnabled.get().booleanValue()) {
		        Context context = AndroidUtil.getApplicationContext();
		        
		        try {
		        	GCMRegistrar.checkDevice(context);
		        	GCMRegistrar.checkManifest(context);

		        } catch(Throwable t) {
		        	Instance.Log.log("GCM is not supported on this device, turning push off. Reason: " + t.toString());
		        	Settings.GCM_SENDER_ID = null;
		        	return;
		        }
		        
	        	GCMRegistrar.register(context, Settings.GCM_SENDER_ID);
        	}
        }
	}

	/**
	 * Handle call events.
	 */
	public void onCallStateChanged(Call.State state) {
		if (state == Call.State.Established)
			isCallEstablished = true;
		if (Settings.updateCallStateInMainTabActivity && isCallEstablished) {
			if (state == Call.State.Terminated)
				isCallEstablished = false;
			MainTabActivity a = (MainTabActivity) mRunningActivities.getLast(Settings.getMainTabActivity());
			if (a != null)
				a.updateCallStateChanged(state);
		}
		updateAccountNotification();
	}
	
	/**
	 * Forwards the change only when an SMS list activity is running; otherwise it is dropped.
	 */
	public void onMessageStateChanged(long messageId) {
		ListMessageActivity listMessageActivity = findSmsListActivity();
		if(listMessageActivity != null) {
			listMessageActivity.onMessageStateChanged(messageId);
		}
	}
	//nonstatic properties
	private String mAccountNotificationText;
	private NotificationCompat.Builder mAccountNotificationBuilder;

	/**
	 * Handles the registration state change listener.
	 */
	@Override
	public void onRegistrationStateChanged(String accountId, XML account, RegistrationState state) {
		// Cancel notification
		if (!areNotificationsEnabled()) {
			mAccountNotificationText = ""; //$NON-NLS-1$
			mAccountNotificationBuilder = null;
		}
		else {
			// A missing account is shown as state None, which also skips the title prefix below.
			if (account == null)
				state = RegistrationState.None;
                        
			boolean anyForward = Util.ifForwardOn(account);
			boolean anyNeedPush = account != null && Util.incomingDisabledForAccount(account);
			int smallIconId = 0;
			boolean updateIcon = false;
			// When incoming calls are disabled for the account, Registered and NotRegistered both
			// show the outgoing (or forward) icon, transitional states animate, and every other
			// state shows the error icon.
			if (anyNeedPush) {
				switch(state) {
				case Registered:
				case NotRegistered:
					smallIconId = anyForward ? R.drawable.ico_forward:R.drawable.ico_out;
					break;
				case Registering:
				case Unregistering:
				case Discovering:
					updateIcon = true;
					break;
				default:
					smallIconId = R.drawable.ico_err;
				}
			}
			else {
				switch(state) {
				case NotRegistered:
					if (account != null && Util.pushNotificationsEnabledForAccount(account)) {
						smallIconId = anyForward ? R.drawable.ico_forward : R.drawable.ico_push;
					} else {
						smallIconId = R.drawable.ico_out;
					}
					break;
				case Registered:
					smallIconId = anyForward ? R.drawable.ico_forward:R.drawable.ico_inout;
					break;
				case Registering:
				case Unregistering:
				case Discovering:
				case PushHandshake:
					updateIcon = true;
					break;
				default:
					// Example: an error state for a push-enabled account while the app is in the
					// background with any network shows the push icon and is relabelled
					// NotRegistered, unless its label is the no-Wi-Fi or unauthorized text, which
					// shows the outgoing icon instead.
					if (account != null && Util.pushNotificationsEnabledForAccount(account) && Instance.System.isApplicationInBackground() && Softphone.hasAnyNetwork()) {
						if (Softphone.getDefaultRegistrationStateLabel(account, state) != R.string.no_wifi &&
							Softphone.getDefaultRegistrationStateLabel(account, state) != R.string.registration_state_unauthorized ) {
							smallIconId = anyForward ? R.drawable.ico_forward : R.drawable.ico_push;
							state = RegistrationState.NotRegistered;
						} else {
							smallIconId = R.drawable.ico_out;
						}
					} else {
						smallIconId = R.drawable.ico_err;
					}
				}
			} // !anyNeedPush
	
			// The animation is only started or stopped when its running state must change, so
			// repeated transitional states keep one timer ticking every 500 ms.
			if (mIconAnimation.isRunning() != updateIcon) {
				if (updateIcon)
					mIconAnimation.startAnimation(500);
				else mIconAnimation.stopAnimation();
			}
			// Example: title "Work" gives "Work - " followed by the state label; a blank title
			// yields " - " and is dropped. Any exception, such as a missing title child, leaves
			// the prefix empty.
			String prefix = ""; //$NON-NLS-1$
			try {
				if (state != RegistrationState.None) {
					prefix = account.getChild("title").getValue() + " - "; //$NON-NLS-1$ //$NON-NLS-2$
					if (prefix.equals(" - ")) //$NON-NLS-1$
						prefix = ""; //$NON-NLS-1$
				}
			} catch (Exception e) {}

			mAccountNotificationText = prefix += Softphone.getRegistrationStateLabel(account, state);
	
			// Ongoing with a fixed zero timestamp, so the notification stays until cancelled and
			// shows no time.
			mAccountNotificationBuilder =
				new NotificationCompat.Builder(this)
				.setContentTitle(getText(R.string.app_name))
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), LARGE_ICON))
				.setOngoing(true)
				.setSmallIcon(smallIconId)
				.setWhen(0);
			// The incoming-call mode overrides the chosen icon: Off shows the outgoing-only icon,
			// and Foreground while the app is in the background shows the outgoing icon.
			if(account != null) {
				ListData tmpAccount = Util.getData(account);
				if(tmpAccount.mIncomingCallMode == ListData.IncomingCallMode.Off
					|| (tmpAccount.mIncomingCallMode == ListData.IncomingCallMode.Foreground
					&& Instance.System.isApplicationInBackground())) {
					mAccountNotificationBuilder.setSmallIcon(tmpAccount.mIncomingCallMode
					== ListData.IncomingCallMode.Off ? R.drawable.ico_outonly : R.drawable.ico_out);
				}
			}
			updateAccountNotification();
		}
	} 
	
	/** update contents of account notification (use after changing contents of the builder) */
	public void updateAccountNotification() {

		// Posts or cancels the notification under NOTIFICATION_ID from the cached builder and call
		// state; it is also called by every animation tick through the main looper.
		Notification notification;
		NotificationCompat.Builder builder = null;
		
		// Get appropriate builder
		if (areNotificationsEnabled()) {
			builder = mAccountNotificationBuilder;
		}
		
		CharSequence secondaryText = null;
		// During an established call a notification is shown even when account notifications are
		// disabled, with a fresh builder created for that case.
		if(Softphone.existEstablishedCall()) {
			if (builder == null) {
				// Create a new notification
				builder = new NotificationCompat.Builder(this)
					.setContentTitle(getText(R.string.app_name))
					.setOngoing(true)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), LARGE_ICON))
					.setSmallIcon(R.drawable.ico_out)
					.setWhen(0);
			} 

			secondaryText = getText(R.string.call_in_progress);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Settings.getMainTabActivity()), 0);
			builder.setContentIntent(contentIntent);
		} else if (builder != null){
			Intent intent = new Intent(this, Settings.getMainTabActivity());
			intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false);
			//poprve zrus pripadny starsi pending intent a vytvor novy
			if(mFirstTimeUpdateNotification) {
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
				pendingIntent.cancel();
				intent = new Intent(this, Settings.getMainTabActivity());
				intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false);
				mFirstTimeUpdateNotification = false;
			}
			// No call, return registration notification if there is one
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
		}

		// No builder means notifications are disabled and no call is running, so the ongoing
		// notification is removed.
		if (builder == null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		} else {
			
			// Update text
			if(secondaryText==null)
				builder.setContentText(mAccountNotificationText)
				.setPriority(Notification.PRIORITY_DEFAULT);
			else
				builder.setContentText(
						TextUtils.isEmpty(mAccountNotificationText) ? secondaryText : mAccountNotificationText + " - " + secondaryText)
						.setPriority(Notification.PRIORITY_MAX);
			
			// Update icon, if the icon is being animated
			if (mIconAnimation.isRunning())
				builder.setSmallIcon(mIconAnimation.getCurrentAnimationFrame());

			// Emulate external style by internal style support
			notification = builder.build();
			// Below Honeycomb the large bitmap is written into the platform's internal icon view
			// through reflection; any failure is ignored and the default icon stays.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				try {
					notification.contentView.setImageViewBitmap(
							Class.forName("com.android.internal.R$id").getField("icon").getInt(null),
							BitmapFactory.decodeResource(getResources(), LARGE_ICON));
				} catch (Throwable ignored) {}
			}
			
			//hack na nastaveni kategorie notifikace
			if (secondaryText != null) {
				// The call category is set only while a call is in progress; failures are ignored
				// as in showNotification.
				try {
					Class.forName("android.app.Notification").getField("kind").set(notification, new String[] {(String)Class.forName("android.app.Notification").getField("KIND_CALL").get(null)}); //$NON-NLS-1$ //$NON-NLS-2$
				}
				catch (Throwable e) {}
			}
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
    }
    
	public boolean areNotificationsEnabled() {
		return sAppContext.notificationsEnabled.get().booleanValue();
	}
	
    /**
     * Re-applies the stored setting through setNotificationEnabled; called by onSettingsChanged.
     */
    public void updateNotification() {
		setNotificationEnabled(areNotificationsEnabled());
    }
    
	public void clearNotification(int id) {
		mNotificationManager.cancel(id);
	}
	
    /**
     * Enabling recomputes the notification from the default account's current state and subscribes
     * to notification events; disabling unsubscribes, drops the cached builder and reposts, which
     * cancels the notification unless a call is running. Both paths end with a call-state refresh.
     */
    public void setNotificationEnabled(boolean enabled) {
		if (enabled) {
			String account = Instance.Registration.getDefaultAccount();
			XML defaultAccount = account == null ? null : Instance.Registration.findAccount(account);
			onRegistrationStateChanged(
				account,
				defaultAccount,
				account == null ? null : Softphone.getRegistrationState(account)
			);
			Softphone.setNotificationListener(this);
		}
		else {
			Softphone.setNotificationListener(null);
			mAccountNotificationBuilder = null;
			updateAccountNotification();
		}
		onCallStateChanged(null);
	}

	/**
	 * Four-frame icon cycle driven by a Timer; running means a timer exists, and frames advance on
	 * the timer thread.
	 */
	private static class IconAnimation {
		private static int[] FRAME_RESOURCES = {
			R.drawable.ico_changing0,
			R.drawable.ico_changing1,
			R.drawable.ico_changing2,
			R.drawable.ico_changing3
		};

		private int mAnimationFrameIndex = 0;
		private Timer mTimer;
		
		private TimerTask mTask;

		public IconAnimation() { }

		public int getCurrentAnimationFrame() {
			return FRAME_RESOURCES[mAnimationFrameIndex];
		}
		
		public void advanceAnimation() {
			// Wraps around, e.g. from index 3 back to 0.
			mAnimationFrameIndex = (mAnimationFrameIndex + 1) % FRAME_RESOURCES.length;
		}
		
		public boolean isRunning() {
			return mTimer != null;
		}
		
		/**
		 * Stops any previous timer first so only one runs; the first tick comes after timeout
		 * milliseconds and then every timeout milliseconds.
		 */
		public void startAnimation(int timeout) {
			stopAnimation();
			
			mTimer = new Timer();
			mTask = new AnimTask(this);
			mTimer.schedule(mTask, timeout, timeout);
		}

		public void stopAnimation() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
		}

		private static class AnimTask extends TimerTask {
			
			private IconAnimation mAnimation;
			
			public AnimTask(IconAnimation animation) {
				mAnimation = animation;
			}
			@Override
			public void run() {
				// Advances the frame on the timer thread, then posts the notification update to
				// the main looper so the repost runs on the main thread.
				mAnimation.advanceAnimation();
				
				Handler mainHandler = new Handler(sInstance.getMainLooper());
				
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						sInstance.updateAccountNotification();
					}
				};
				mainHandler.post(myRunnable);
			}
		}
	}

	public ListMessageActivity findSmsListActivity() {
		// Returns the most recent running ListMessageActivity, or null when none is running.
		return (ListMessageActivity) mRunningActivities.getLastRunning(ListMessageActivity.class);
	}

	public final AlertDialog createCallDialog(final Context context, final Cursor cursor) {
		// On pick the cursor is moved to the chosen row and its number is dialed with the
		// single-tap action set; an empty number is ignored.
		return Contact.Phone.getDefault(context, cursor, new Contact.Phone.OnPickListener(){
			@Override
			public void onPick(int position) {
				cursor.moveToPosition(position);
				String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				if (TextUtils.isEmpty(number))
					return;
				dial(context, QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForSingleTap());
			}
		});
	}

	/**
	 * Picks the account and action for a dial request. It returns early when both default and gsm
	 * actions are Off or there is no callee, routes Text to messaging, completes a pending
	 * transfer or forward with this callee, and asks for a default account if none exists;
	 * otherwise it dials directly or via an account-choice dialog.
	 */
	public void dial(final Context context, Call.History.Record target, DialActionSet actions) {
		if (actions.get("") == Action.Off && actions.get("gsm") == Action.Off)
			return;//nahodou, vsechno je off
		if(target == null || target.callee == null) return;
		if (actions.get("") == Action.Text) {
			if(SMSUtil.isEnabled()) {
				SMSUtil.startActivityForMessage(sInstance, target);
				return;
			} else {
				// With messaging disabled, Text falls back to the option dialogs; this changes the
				// caller's action set.
				actions.put("", Action.ShowOptions);//jinak normal Show options
				actions.put("gsm", Action.ShowGsmOptions);//jinak normal Show options
			}
		}
		String transferCall = Util.getFirstCallBeeingTransfered();
		// A call being transferred or forwarded is completed with this callee instead of placing a
		// new call.
		if (transferCall != null) { //pokud probiha transfer, tak ho dokonci
			Instance.Calls.finishTransfer(transferCall, target.callee);
			return;
		}
		String forwardCall = Util.getFirstCallBeeingForwarded();
		if (forwardCall != null) {
			Instance.Calls.finishForward(forwardCall, target.callee);
			return;
		}
		NRewriting rules = new NRewriting(Instance.NumberRewriting.getRewriterRules(null));
		final String defaultAccountId = Instance.Registration.getDefaultAccount();
		// Covers both a null and an empty default account id.
		if(defaultAccountId == null || TextUtils.isEmpty(defaultAccountId)) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_NO_ACCOUNT);
			return;
		}
		
		final ListData overrideAccount = getOverrideAccount(target, rules);

		// Dials directly with the override account when one exists and confirmation is off, or
		// with the default account when none exists; the action comes from the account's type.
		if (overrideAccount == null || !sAppContext.confirmRewriterOverride.get().booleanValue()){
			String callOverrideAccoutId = (overrideAccount == null) ? defaultAccountId : overrideAccount.mId;
			String type = Util.getAccountType(Instance.Registration.findAccount(callOverrideAccoutId));
			Action dialAction = actions.dialActionForAccountType(type);
			sAppContext.callHandler().dial(context, target, dialAction, callOverrideAccoutId);
			
		} else {
			List<String> options = new ArrayList<String>();
			// The first option is the override account's title and the second the default
			// account's, with a null title shown as an empty string.
			options.add(overrideAccount.mTitle == null ? "" : overrideAccount.mTitle);
			if (!TextUtils.isEmpty(defaultAccountId))
				{
				String title = Instance.Registration.findAccount(defaultAccountId).getChildValue("title");
				if (title == null) title = "";
				options.add(title);
				}
			new SelectAccountOverrideDialog<String>(mRunningActivities.getLast(), false, getResources().getString(R.string.select_account), options, new OptionDialog.OnOptionSelectedListener<String>() {
				@Override
				public void onSingleOptionSelected(String option) {
					String accountDialId = defaultAccountId;
					// The selection is mapped back by comparing it to the override title; anything
					// else dials with the default account.
					if (option.equals(overrideAccount.mTitle))
						accountDialId = overrideAccount.mId;
					// The number is rewritten with the global rules, then with the chosen
					// account's rules, and the callee is replaced before dialing.
					Instance.NumberRewriting.Result resultMain = Instance.NumberRewriting.rewrite(null, target.callee.canonical());
					
					Instance.NumberRewriting.Result resultOverride = Instance.NumberRewriting.rewrite(accountDialId, resultMain.number);
					
					target.callee = new Callee (resultOverride.number);
					XML xml = Instance.Registration.findAccount(accountDialId);
					String type = Util.getAccountType(xml);
					Action action = actions.dialActionForAccountType(type);
					sAppContext.callHandler().dial(context, target, action, accountDialId);
				}

				@Override
				public void onMultiOptionSelected(List<String> options) {
				}
			}).show();
		}
	}

	/**
	 * Checks whether the action can be placed now: call-through needs a ready account, web
	 * callback and text need a network plus account or messaging support, and SIP call actions
	 * need a network suitable for calls; any other action passes.
	 */
	private boolean checkIfDialActionIsValid(final Context context, Call.History.Record target, Action action, String accountId) {
		//skontroluj, jestli se to lidem povede zavolat, zobraz volby
		switch(action) {
		case CallThrough:
			return Instance.Registration.accountReadyForCallThrough(accountId);
		case WebCallback:
			return Softphone.hasAnyNetwork() && Instance.Registration.accountReadyForWebCallback(accountId);
		case Text:
			return Softphone.hasAnyNetwork() && SMSUtil.isEnabled();	
		case AutoCall:
		case VoiceCall:
		case VideoCall:
			return Softphone.hasNetworkForCalls();
		}
		return true;
	}

	// dialog, ktory sa zobrazi pocas priebehu callthrough / webcallback
	protected View createCallThroughDialogView(String titleText, String messageText) {
		// Inflates into the most recent running activity, so the dialog shows over whatever the
		// user is looking at.
		Context contextInstance = mRunningActivities.getLast();

		LayoutInflater inflater = LayoutInflater.from(contextInstance);

		final View dialogLayout = inflater.inflate(R.layout.callthrough_alert, null);
		final TextView title = (TextView) dialogLayout.findViewById(R.id.callthrough_dlg_title);
		final TextView msg = (TextView) dialogLayout.findViewById(R.id.callthrough_dlg_message);

		title.setText(titleText);
		msg.setText(messageText);

		return dialogLayout;
	}

	/**
	 * Invokes dial command with provided account.
	 */
	public void dial(final Context context, Call.History.Record target, Action action, String accountId) {
		// Recorded before any check, so even special numbers and calls that end up cancelled
		// update the last dialed URI.
		sAppContext.lastDialedUri.set(target.callee.canonical());
		//zkontroluj zvlastni cisla
		if (Instance.Calls.handleSpecialNumber(target.callee.canonical()))
			return;

		if (action == Action.Off)
			return;

		//zkontroluj, ze mam account
		XML xml = Instance.Registration.findAccount(accountId);
		if (xml == null) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_NO_ACCOUNT);
			return;
		}

		// The account id and title travel with the record into the call handler.
		target.attributes.put("accountId", accountId);
		target.attributes.put("accountName", xml.getChildValue("title"));

		if(context instanceof QuickDialActivity) {
			// na quickdialu edituj nebo smaz polozku
			if(action == Action.QuickDialEdit) {
				QuickDialActivity activity = (QuickDialActivity)context;
				Intent intent = new Intent(activity, Settings.quickDialEditActivity);

				// The quick-dial id stored in the record's attributes is parsed as an int and also
				// serves as the request code for the edit activity.
				int id = Integer.parseInt(target.attributes.get("KEY_QUICKDIAL_ID"));
				QuickDialItem item = QuickDialUtil.queryById(id);
				item.putToIntent(intent);
				activity.startActivityForResult(intent, id);
				return;
			} else if(action == Action.QuickdialDelete) {
				QuickDialUtil.showDialogDelete((QuickDialActivity)context, Integer.parseInt(
					target.attributes.get("KEY_QUICKDIAL_ID")));
				return;
			}
		}

		if (action == Action.Text) {
			if (SMSUtil.isEnabled())
				SMSUtil.startActivityForMessage(sInstance, target);
			return;
		}

		//Test jestli neni vyjimka
		String newDialAction = Instance.NumberRewriting.shouldOverrideDialAction(target.callee.canonical());
		// Number-rewriting rules can force a different action for this number, replacing the
		// requested one.
		if(newDialAction!=null) {
			//Force something else:
			action = Action.fromString(newDialAction);
		}

		//skontroluj, jestli se to lidem povede zavolat, zobraz volby
		if(!checkIfDialActionIsValid(context, target, action, accountId)) {
			// An action that cannot run now falls back to the options dialog.
			action = Action.ShowOptions;
        }

		boolean hasData = Softphone.hasAnyNetwork();

		//bez callthrough a bez pouzitelneho webcallbacku se z ShowGsmOptions stane GSM call
		if (action == Action.ShowGsmOptions && !Instance.Registration.accountReadyForCallThrough(accountId) && 
				!(Instance.Registration.accountReadyForWebCallback(accountId) && hasData) && !CellularCapabilities.canPlaceCalls(context)) {
			action = Action.GsmCall;
		}

		String type = Util.getAccountType(xml);
		// For accounts of type "gsm" the options dialog uses the GSM variant, and SIP call actions
		// become GsmCall.
		if (type.equals("gsm")) {
			if (action == Action.ShowOptions)
				action = Action.ShowGsmOptions;
		}

		if (type.equals("gsm") &&
				(action == Action.AutoCall ||
				 action == Action.VoiceCall ||
				 action == Action.VideoCall)) {
			action = Action.GsmCall;
		}

		// GsmCall is checked first; a "gv" account then takes any other action, so call-through or
		// web callback never apply to it.
		if (action == Action.GsmCall) {
			gsmCall(target, accountId);
		}
		else if (type.equals("gv")) {
			gvCall(context, target, accountId);
		} else if (action == Action.CallThrough) {
			boolean ret = Instance.Calls.callThrough(accountId, target);
			// The progress dialog appears only when the library accepted the call-through request;
			// doOnResult later replaces or dismisses it.
			if(ret) {
				if (mCallThroughDialog != null) {
					mCallThroughDialog.dismiss();
				}

				String callThroughContactTitle = xml.getChildValue("cth_contact_title");
				// The account's cth_contact_title is used as the dialog title when set, otherwise
				// the generic call-through text.
				if(TextUtils.isEmpty(callThroughContactTitle)) {
					callThroughContactTitle = getString(R.string.call_through);	
				}
				
				final View dialogLayout = createCallThroughDialogView(callThroughContactTitle,
						getResources().getText(R.string.call_state_trying).toString());

				Context contextInstance = mRunningActivities.getLast();
				mCallThroughDialog = new AlertDialog.Builder(contextInstance).setView(dialogLayout).create();
				mCallThroughDialog.setCanceledOnTouchOutside(true);
				mCallThroughDialog.show();
			}
		} else if (action == Action.WebCallback) {
			if(Instance.Calls.webCallback(accountId, target.callee)) {
				// display dialog
				if (mCallThroughDialog != null) {
					mCallThroughDialog.dismiss();
				}
				Context contextInstance = mRunningActivities.getLast();
				final View dialogLayout = createCallThroughDialogView(getResources().getText(R.string.web_callback).toString(),
						getResources().getText(R.string.call_state_trying).toString());
				mCallThroughDialog = new AlertDialog.Builder(contextInstance).setView(dialogLayout).create();
				mCallThroughDialog.setCanceledOnTouchOutside(true);
				mCallThroughDialog.show();
			}
		} else if (!(action == Action.ShowOptions || action == Action.ShowGsmOptions) || !Settings.useGSM) {
			//toto je normalni call flow, zavolam SIPem
			Call.DesiredMedia forceAccept;
			switch(action) {
			case AutoCall:
				// AutoCall adds outgoing video only when the autoSendVideo setting is on and the
				// account is ready for video.
				forceAccept = new Call.DesiredMedia(true, sAppContext.autoSendVideo.get().booleanValue() && Instance.Registration.accountReadyForVideo(accountId));					
				break;
			case VoiceCall: 
				forceAccept = new Call.DesiredMedia(true, false);
				break;
			case VideoCall: 
				forceAccept = Call.DesiredMedia.videoBothWays();
				break;
			default: 
				forceAccept = Call.DesiredMedia.voiceOnly();
			}
			sAppContext.callHandler().sipCallWithMedia(context, target, accountId, forceAccept);
		} else {
			//zobraz okno s volbami pro volani
			showDialOptions(context, target, action, accountId);
		}
	}
	
	/**
	 * Builds the action menu for this target. ShowGsmOptions hides the VoIP voice, video and text
	 * entries; voice and video need a network fit for calls, web callback and text need any
	 * network, and GSM and call-through need cellular calling. Choosing an entry re-enters dial
	 * with that action.
	 */
	private void showDialOptions(final Context context, final Call.History.Record target,
			final Action action, final String accountId) {
		boolean videoEnabled = Instance.Registration.accountReadyForVideo(accountId),
				chatEnabled = Util.existsAgentWithMessagingCapability();

		boolean allCallOptions = (action == Action.ShowGsmOptions);
		boolean hasData;
		
		hasData = Softphone.hasNetworkForCalls();
		Resources res = sInstance.getResources();
		List<ActionWithTitle> items = new ArrayList<ActionWithTitle>();

		if (!allCallOptions && hasData) {
			items.add(new ActionWithTitle(Action.VoiceCall, getCallStringResource()));
		}

		if(!allCallOptions && hasData && videoEnabled) {
			items.add(new ActionWithTitle(Action.VideoCall, res.getString(R.string.video_call)));
		}
		if(CellularCapabilities.canPlaceCalls(context) && sAppContext.showGsmCallOption.get().booleanValue()) {
			items.add(new ActionWithTitle(Action.GsmCall, res.getString(R.string.gsm_call)));
		}

		// Rechecked with the looser any-network test for the remaining options.
		hasData = Softphone.hasAnyNetwork();
		if (hasData && Instance.Registration.accountReadyForWebCallback(accountId)) {
			items.add(new ActionWithTitle(Action.WebCallback, res.getString(R.string.web_callback)));
		}
		if (CellularCapabilities.canPlaceCalls(context) && Instance.Registration.accountReadyForCallThrough(accountId)) {
			items.add(new ActionWithTitle(Action.CallThrough, res.getString(R.string.call_through)));
		}

		if(!allCallOptions && hasData && chatEnabled) {
			items.add(new ActionWithTitle(Action.Text, res.getString(R.string.send_a_message)));
		}

		// Quick-dial screens also get edit and delete entries, which dial handles before placing
		// any call.
		if(context instanceof QuickDialActivity) {
			items.add(new ActionWithTitle(Action.QuickDialEdit, res.getString(R.string.edit)));
			items.add(new ActionWithTitle(Action.QuickdialDelete, res.getString(R.string.delete)));
		}

		Context contextInstance = sInstance.mRunningActivities.getLast();
		OptionDialog<ActionWithTitle> selectAction = new OptionDialog<ActionWithTitle>
			(contextInstance, false, res.getString(R.string.please_choose_an_action),
			items, new OptionDialog.OnOptionSelectedListener<ActionWithTitle>(){

			@Override
			public void onSingleOptionSelected(ActionWithTitle option) {
				dial(context, target, option.action(), accountId);
			}

			@Override
			public void onMultiOptionSelected(List<ActionWithTitle> options) { }
		});
		selectAction.show();
	}
	
	/**
	 * Rewrites the number with the global rules, then with each enabled account's rules, and
	 * returns the first non-default account whose result asks to override the dial-out account;
	 * the default account is skipped by case-insensitive id, and a null account list gives null.
	 */
	private ListData getOverrideAccount(Call.History.Record target, NRewriting rules)
	{
		Instance.NumberRewriting.Result resultMain = Instance.NumberRewriting.rewrite(null, target.callee.canonical());
		String defaultAccountId = Instance.Registration.getDefaultAccount();
		
		List<ListData> accounts = Util.getEnabledAccounts();

		if (accounts == null)
			return null;

		for (int i = 0; i < accounts.size(); i++)
			{
			ListData accountData = accounts.get(i);
			Instance.NumberRewriting.Result resultOverride = Instance.NumberRewriting.rewrite(accountData.mId, resultMain.number);

			if (accountData.mId.equalsIgnoreCase(defaultAccountId))
				continue;
			if (resultOverride.overrideDialOutAccount)
				return accountData;
			}

		return null;
	}
	
	private void gsmCall(Call.History.Record target, String accountId) {
		// Dials the canonical number over the cellular network.
		Softphone.gsmDirectCall(target.callee.canonical());
	}
	
	private void gvCall(Context context, Call.History.Record target, String accountId) {
		// Without any network a failure dialog is shown instead of handing the call to the call
		// handler.
		if(!Softphone.hasAnyNetwork())
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
		else
			sAppContext.callHandler().gvCall(target, accountId);
	}

	/**
	 * Static set of observers notified by flushChanges; adding an observer twice keeps one entry.
	 */
	private static Set<SettingsObserver> mSettingsObservers = new HashSet<SettingsObserver>();

	public static void flushChanges() {
		for (SettingsObserver o : mSettingsObservers) {
			o.onSettingsChanged();
		}
	}

	@Override
	public void onSettingsChanged() {
		updateNotification();
	}

	public static void addSettingsObserver(SettingsObserver o) {
		mSettingsObservers.add(o);
	}

	public static void removeSettingsObserver(SettingsObserver o) {
		mSettingsObservers.remove(o);
	}

	/**
	 * Dismisses and clears the current call-through or web-callback dialog, then shows a result
	 * dialog only for a real error: null, "0" or an empty string count as success and show
	 * nothing.
	 */
	protected void doOnResult(int typeString, String error) {
		if (mCallThroughDialog != null && mCallThroughDialog.isShowing())
			mCallThroughDialog.dismiss();

		mCallThroughDialog = null;
		if (error == null || error.equals("0") || error.isEmpty()) //$NON-NLS-1$
			return;

		final View dialogLayout = createCallThroughDialogView(
				getResources().getText(typeString).toString(), error.isEmpty()?getResources().getString(R.string.error):error); 

		Context contextInstance = mRunningActivities.getLast();
		mCallThroughDialog = new AlertDialog.Builder(contextInstance).setView(dialogLayout).create();
		mCallThroughDialog.setCanceledOnTouchOutside(true);
		mCallThroughDialog.show();
	}
	
	public void onCallThroughResult(String error)
	{
		doOnResult(R.string.call_through, error);
	}
	
	public void onWebCallbackComplete(String error) {
		doOnResult(R.string.web_callback, error);
	}
	
	/**
	 * Single extra listener for voicemail events; setVoicemailListener replaces it, and null
	 * removes it.
	 */
	private Softphone.VoicemailListener mVoicemailListener = null;
	
	public void setVoicemailListener (Softphone.VoicemailListener iml) {
		mVoicemailListener = iml;
	}
	
	@Override
	public void onVoicemail(String accountId) {
		// The notification is shown only while the application is in the background; the extra
		// listener is informed either way.
		if (sAppContext.applicationIsInBackground()) //neukazuj v pripade, kdy jsme v appce
			showVoicemailNotification();
		if (mVoicemailListener != null)
			mVoicemailListener.onVoicemail(accountId);
	}
	
	/**
	 * Label of the VoIP voice entry in showDialOptions; being protected, a subclass can supply a
	 * different text.
	 */
	protected String getCallStringResource() {
		return getString( R.string.call );
	}

	public void registerForCallState() {
		// Delegates to the handler created in onCreate, so this must not be called before
		// onCreate.
		mCallStateHandler.registerCallListener();
	}
	private CallStateHandler mCallStateHandler;

	/**
	 * Cleared by updateAccountNotification after it cancels the first pending intent.
	 */
	public boolean mFirstTimeUpdateNotification = true;
	
	@Override
	public void onANR() {
		// Reports an ANR exception against the main thread through the reporter that onCreate
		// created together with the watchdog.
		mCrittercismReporter.uncaughtException( ANR.getMainThread(), new ANR());		
	}

}
