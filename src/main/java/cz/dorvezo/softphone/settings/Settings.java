package cz.dorvezo.softphone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.view.View;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.contact.ui.ContactDetailActivity;
import cz.dorvezo.module.contact.ui.NfcContactDetailActivity;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryDetailActivity;
import cz.dorvezo.module.history.ui.HistoryListAdapter;
import cz.dorvezo.module.history.ui.HistoryViewHolder;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialEditActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialTableAdapter;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;
import cz.dorvezo.module.settings.ui.ControlFactory;
import cz.dorvezo.softphone.ui.MainTabActivity;

public class Settings 
{
	/**
	* Registration period in milliseconds. Put here your desired default expiry.
	*/
	public static final long WHITELABLE_CALL_REGISTRATION_PERIOD_MS = 1000*60*60*24*14; // 14 days

	/**
	 * Preinstalled WAV file for ringtone. You can use your own file, just put it on original location.
	 */
	public static final String RINGTONE_WAV_FILE = "rp.wav";

	/**
	 * URL for shop web page.
	 */
	public static final String SHOP_PC_ROOT_URL = "https://shop.example/";

	/**
	 * URL to ask if user has bought "this" application.
	 */
	public static final String SHOP_HAS_BOUGHT_URL = "https://shop.example/api/apps";

	/**
	 * URL for shopping.
	 */
	public static final String SHOP_BROWSER_SHOPPING_URL = "https://shop.example/purchase";

	/**
	* New account / account panel URL
	*/
	public static final String NEW_ACCOUNT_URL = "https://provider.example/api/accounts";

  /**
   * Whether running whitelabel version.
   */
  public static boolean whitelabel = false;

  /**
   * Google Cloud Messaging Sender ID Must be overriden if it is to be used.
   */
  public static String GCM_SENDER_ID = null;

  /**
	 * Whether the application checks for updates.
	 */
	public static boolean isCheckUpdate = false;

  /**
   * URL for checking for updates.
   */
  public static String checkUpdateUrl = "";

  /**
	 * URL for uploading SIP logs.
	 */
	public static String SIP_LOG_URL = "https://siplog.example/SIPLog/upload.php";

  /**
	 * Show application ringtones (composed from .wav files from application asset folder) in ringtone list
	 */
	public static boolean useApplicationRingtones = true;

  /**
	 * Show silent ringtones in ringtone list
	 */
	public static boolean useSilentRingtones = true;

  /**
   * Show system ringtones in ringtone list
   */
  public static boolean useDeviceRingtones = true;

  /**
	 * Use native GSM account
	 */
	public static boolean useGSM = true;

	/**
	 * whether contact filter for quickdial should be displayed
	 */
	public static boolean useContactFilter = false;

	/**
	 * whether allow record calls in call
	 */
	public static boolean useRecord = true;

	/**
	 * whether allow transfer calls in call
	 */
	public static boolean useTransfer = true;

	/**
	 * whether to show add sms in menu
	 */
	public static boolean useAddSmsMenu = true;

	public static boolean dontBuyAlien = false;

	/**
	 * Allows to request email address to send new coupon
	 */
	public static boolean requestCoupon = false;

	/**
	 * Set true for PRO version of application
	 */
	public static boolean payedMain = false;

	/**
	 * Set true for beta version of application
	 */
	public static boolean beta = false;

	/**
	 * Set true for demo version of application
	 */
	public static boolean demo = false;

	/**
	 * Display addon section in settings
	 */
	public static boolean addonsInSettings = true;

  /**
	 * Add balance settings to settings.
	 */
	public static boolean addBalance = true;

  /**
	 * MAIN COUPON ID
	 */
	public static String couponId;

	/**
	 * In share dialog, give "share on facebook" option, if URL is specified
	 */
	public static String shareWithFriendsFacebookURL = null;

	/**
	 * URL for an icon to share with friends.
	 * Leave null if there is no icon
	 */
	public static String shareAppIconUrl = null;

  /**
	 * Ignore the back key in forms.
	 */
	public static boolean ignoreBackKeyInForm = false;

  /**
	 * Hide the voice mail button.
	 */
	public static boolean voiceMailButtonHidden = false;

  /**
	 * Allows to hide the Delete scross showing in quickdial.
	 */
	public static boolean hideDeleteScross = false;

  /**
	 * Place the backspace button right of the number.
	 */
	public static boolean backspaceRightofNumber = false;

  /**
	 * Background image for the contact picture in History page
	 */
	public static int historyContactBackground = 0;

	/**
	 * Add background option to exit confirmation dialog
	 */
	public static boolean backgroundOptionInExitConfirmation = true;

	public static boolean useFormBackgroundResource = false;

  /**
	 * Name of the activity class for the account form
	 */
	public static Class<? extends Activity> formActivity = AccountFormActivity.class;

  /**
	 * Name of the activity class for dailer
	 */
	public static Class<? extends Activity> dialerActivity = DialerActivity.class;

  /**
	 * Name of the activity class for call
	 */
	public static Class<? extends Activity> callActivity = CallActivity.class;

  // Settings for Basic History page.

  public static Class<? extends HistoryViewHolder> historyViewHolder = HistoryViewHolder.class;

  public static Class<? extends HistoryDetailActivity> historyDetailActivity = HistoryDetailActivity.class;

  public static Class<? extends HistoryListAdapter> historyListAdapter = HistoryListAdapter.class;

  public static Class<? extends QuickDialEditActivity> quickDialEditActivity = QuickDialEditActivity.class;


  // QuickDial Settings.
  /**
   * A class for the QuickDial ti be used instead QuickDial. It must be subclass of the original QuickDial. It is used
   * for project-specific behavior
   */
  public static Class<? extends QuickDialActivity> quickDialActivity = QuickDialActivity.class;

  public static Class<? extends QuickDialTableAdapter> quickDialTableAdapter = QuickDialTableAdapter.class;

  /**
   * {@link ControlFactory}
   */
  public static Class<? extends ControlFactory> controlFactory = ControlFactory.class;

	/**
	 * Contact detail activity; the NFC variant is used from API level 14
	 */
  public static Class<? extends Activity> contactDetailActivity;

	static
	{
		if (android.os.Build.VERSION.SDK_INT >= 14)
		{// Android 4.0
			contactDetailActivity = NfcContactDetailActivity.class;
		} // if
		else
		{
			contactDetailActivity = ContactDetailActivity.class;
		} // else
	}

  public static AccountManagement accountManagement = new AccountManagement();

  /**
	 * Control whether gsm account can be visible (don't hide it if it is shown during startup)
	 */
	public static boolean showGSMAccount = false;

  /**
	 * Show SIP accounts list legend
	 */
	public static boolean showSipAccountsListLegend = true;

  public static final class Show
	{
	  /**
	 * Show calls settings
	 */
	  public static final class Calls
	 {
		  /**
		 * Show codec in calls history
		 */
		  public static boolean codec = true;
	} // Calls
	
  }

	/**
	 * Registered embedded browser client
	 */
	public static WebViewClient embededBrowserClient = null;


	/**
	 * Show the new account dialog
	 */
	public static boolean showNewAccountDialog = true;

  /**
	 * showNewAccountDialog but displayed for first time only
	 */
	public static boolean showNewAccountDialogOnce = false;

  /**
	 * Used for customized New Account Dialog. If null then default dialogs are used.
	 */
	public static Class<?> customNewAccountActivity = null;

  // QuickDial Settings.
	/**
	 * If the description on new QuickDialogs is not set by User dialog, this text is set
	 */
	public static String defaultQuickdialDescription = null;

  /**
	 * Quick dial settings dialog: switch two actions: call and edit
	 */
	public static boolean quickdialSwitchActions = false;

  /**
	 * Ignore long clicks on quick dial items
	 */
	public static boolean ignoreQuickdialLongClick = false;

  /**
	 * Allow to edit the QuickDial item description field in Quick Dial Edit
	 */
	public static boolean quickDialDescriptionEditText = true;

  /**
	 * Align the QuickDial table at the vertical direction.
	 */
	public static boolean quickDialTableVerticalAlignCenter = false;

  /**
	 * Make the QuickDial table with bottom margin.
	 */
	public static boolean quickDialTableMarginBottom = false;

  /**
	 * Enable Editing in QuickDialog view. If false the delete button is also hidden.
	 */
	public static boolean enableDialerEditMode = true;

	/**
	 * Update the call state in the main tab activity
	 */
	public static boolean updateCallStateInMainTabActivity = false;

  /**
	 * Show the established state of a call
	 */
	public static boolean showCallEstablishedState = true;

	/**
	 * History list settings, Result of the call. "Dialing to ...". etc.
	 */
	public static boolean showHistoryListResult = true;

  /**
	 * History list settings, Phone number.
	 */
	public static boolean showHistoryListNumber = true;

  /**
	 * History list settings, group call info. "8x"
	 */
	public static boolean showHistoryListTypeGroup = true;

  /**
	 * The resource ID of the View shown on the history list frame for the history-type icon.
	 */
	public static int historyListCallTypeImageResource = R.id.icon;

  /**
	 * Sort at top positions G729 codec
	 */
	public static boolean g729ToFront = false;

  /**
	 * Don't show the zRTP text in setting pane.
	 */
	public static boolean hideZrtpText = false;

  /**
	 * SipLog option is hidden. Log cannot be sent for analysis
	 */
	public static boolean hideSipLog = false;

  /**
	 * Hide the logging settings
	 */
	public static boolean forceHideLoggingSettings = false;

  /**
	 * Send SIP log button will not be shown in the settings
	 */
	public static boolean hideSipLogSendToDorvezo = false;

  /**
	 * Application registration url
	 */
	public static String registrationUrl = null;

  /**
	 * Show the Screen Lock options in settings.
	 */
	public static boolean showScreenHardwareLockOptions = true;

	public static int quickdialNewCaption = 0;

  /**
	 * Control whether Bluetooth settings can be visible (don't hide it if it is shown during startup)
	 */
	public static boolean bluetoothSettingsEnabled = true;

	/**
	 * When editing/creating new SIP account and if the account was deleted from Settings-account-manager, then the
   * account is re-created.
	 */
	public static boolean reCreateDeletedAccount = false;

  /**
	 * Limit the character allowed to dialer (to applyDistinctStrippingKeyListener only)
	 */
	public static boolean dialingNumberOnly = false;

  /**
	 * Visibility of the top line of call buttons in hidden state
	 */
	public static int call6ButtonsHiddenStateTopLine = View.GONE;

  /**
	 * Visibility of the bottom line of call buttons in hidden state
	 */
	public static int call6ButtonsHiddenStateBottomLine = View.GONE;

  /**
	 * Enable the Lock to Portrait mode
	 */
	public static boolean forcePortraitMode = false;

  /**
	 * Use the native Android component for DTMF dialing.
	 */
	public static boolean dialingDTMFNative = false;

  /**
   * Raw resource used as the simulated microphone input.
   */
  public static int simulatedMicrophoneResource = R.raw.gsminterruption;

  public static int simulatedMusicResource = R.raw.moh;
	

  /**
	 * Show the record all calls checkbox
	 */
	public static boolean showRecordAllCallsCheckbox = true;

	public static boolean changeCallButtonTextColor = false;

	/**
	 * Enable country flag in ContactDetail and History detail
	 */
  public static boolean configurableCountryFlag = true;

  /**
	 * The help Activity, which is shown by clicking on "Help" in the option menu. If null, the default help is shown.
	 */
	public static Class<?> helpActivityClass = null;

  /**
	 * Enable click on Dialer topBar (green for incoming call, red for in call).
	 */
	public static boolean clickableDialerTopBar = true;

  /**
	 * Unhold the first other call after hanging up the active one.
	 */
	public static boolean unholdFisrtOtherCallAfrerHangup = false;

  /**
	 * Speaker button is with background image ( not just green/gray text)
	 */
	public static boolean callSpeakerButtonBackgroundImage = true;

  /**
	 * The entry point to customized dialog, when long click on dialer1. If it is null, then long click on dailer1 do
   * nothing.
	 */
	public static Runnable dialer1LongClick = null;

  /**
	 * The separator text for AboutActivity between short and long version, when it is displayed
	 */
	public static String aboutVersionBuildSeparator = "\n";

  /**
	 * The about activity class
	 */
	public static Class<?> aboutActivity;

  /**
	 * "showAboutDialog = false" call the AboutActivity when "About" in context menu is clicked. Otherwise it open a
   * dialog.
	 */
	public static boolean showAboutDialog = false;

  /**
	 * Show the version build in "About", when it is expanded.
	 */
	public static boolean showVersionBuild = true;

  /**
	 * Display a text describing where the app data root folder is located
	 */
	public static boolean showSettingsInformationText = true;

  /**
	 * Do not synchronize the phone call history with contact's history ( UpdateNativeContactHistory)
	 */
	public static boolean removeNativeContacts = false;

  /**
	 * Use a customized icon in native contacts
	 */
	public static boolean useCustomizedIconInNativeContacts = false;

  /**
	 * Set true, if the customized icon for native contacts is extended icon which must be decoded
	 */
	public static boolean useExtendedContactIcon = true;

  /**
	 * Customized icon for native contacts
	 */
	public static int customInNativeContacts_icon = R.drawable.icon;

  /**
	 * Customized country code for native contacts
	 */
	public static String customInNativeContacts_countryCode = "";

  /**
	 * Raw resource for music on hold, 0 for none
	 */
	public static int mohResource = 0;

  /**
	 * File extension of the music on hold resource
	 */
	public static String mohResourceExtension = null;

  /**
	 * ResourceID of the string to be used as the label for the Cancel button
	 */
	public static int exitCancelResource = R.string.cancel;

  /**
	 * The number of records, which is fetched from the DB to page History list. -1 is no limit
	 */
	public static int historyListLimit = -1;

  /**
	 * Limit the history list rows to those shown on screen
   */
  public static boolean historyListLimitRowOnScreen = false;

  /**
	 * Small icon in the notification bar
	 */
	public static int notificationSmallIcon = R.drawable.icon;

  /**
	 * Android SDK level as a string
   */
  public static String osVersionCode = String.valueOf(Build.VERSION.SDK_INT);

  /**
	 * Show the import contact menu item in contacts activity.
	 */
	public static boolean showImportContactsMenu = true;

  public static final class Addons
	{
	public static final class Zrtp
	{
		public static boolean addon = true;

    public static boolean coupon = false;
	} // Zrtp

	public static final class G729
	{
		public static boolean addon = true;

    public static boolean coupon = false;
	} // G729
	} // Addons

	public static Class< ? extends Activity> getMainTabActivity()
	{
		Class< ? extends Activity> activityClass;

		try
		{
			Class< ? > className = Class.forName("cz.dorvezo.softphone.settings.WhitelableSpecificSettings");
			Field customMainTabActivityField = className.getField("customMainTabActivity");
			activityClass = (Class< ? extends Activity>)customMainTabActivityField.get(null);
		}
		catch (Exception e)
		{
			activityClass = MainTabActivity.class;
		}

		return activityClass;
	}

	/**
	 * Version of installed application (code, not string) set in {@link #initSettings(android.content.Context)}
   */
  public static int appVersionCode;

	/**
	 * Initialize settings from the given context.
	 */
	public static void initSettings(Context context)
	{
		int version = getAppVersion(context);

		appVersionCode = version;
	}

	/**
	 * Get Application version, -1 if it cannot be found
   *
	 */
	public static int getAppVersion(Context context)
	{
		String pkgName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();

		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(pkgName, 0);
			return packInfo.versionCode;
		}
		catch (NameNotFoundException e)
		{
		}

		return -1;
	}

	public static String getAppVersionName(Context context)
	{
		String pkgName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();

		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(pkgName, 0);
			return packInfo.versionName;
		}
		catch (NameNotFoundException e)
		{
		}

		return "";
	}

} // Settings
