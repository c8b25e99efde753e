/*
 * Hosts the softphone's main tabbed screen. It builds the tabs from a comma-separated order
 * setting, wires the tab clicks and an overflow popup menu, and routes incoming intents (history
 * ids, call or view URIs, shared text, the voicemail account flag) to the right tab or activity.
 * onCreate starts the application, creates the tabs and records the screen size. It then either
 * opens a requested history entry or runs the first-run chain of EULA and demo dialogs, and
 * onActivityResult continues that chain when the EULA or account screens return. Static fields
 * hold the tab indexes and one-shot flags for the whole process, and an index of -1 means that tab
 * was never created.
 */
package cz.dorvezo.softphone.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.appcontext.EulaManagement;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.OverflowMenu;
import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.browser.ui.BrowserActivity;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.module.sms.ui.SMSListActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainTabActivity extends BackToCallTabActivity {
    public static final Log.Tag TAG = new Log.Tag(MainTabActivity.class);

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the
     * custom-register code is public, unlike the other two.
     */
    private static final int REQUEST_CODE_EULA = 1;
    private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
    public static final int REQUEST_CODE_CUSTOM_REGISTER = 3;

    /**
     * Result codes: the first three come back from the custom account screens, and RESULT_DISAGREE
     * comes back from the EULA screen and makes onActivityResult stop the service and finish.
     */
    public static final int RESULT_LOGIN = 1000;
    public static final int RESULT_REGISTER = 1001;
    public static final int RESULT_LOGIN_AFTER_REGISTER = 1002;
    public static final int RESULT_DISAGREE = 5;

    // handling of call error
    public static final int DIALOG_VOICEMAIL_FAILED = 5002;
    /**
     * Dialog ids for showDialog; onCreateDialog offers every id to Util.createCallErrorDialog
     * before its own switch runs.
     */
    public static final int DIALOG_CALL_FAILED = 5003;
    public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
    public static final int DIALOG_APPLY_THEME_FAILED = 5005;
    public static final int DIALOG_CALL_NO_ACCOUNT = 5006;
    public static final int DIALOG_CALL_FAILED_WIFI = 5007;
    public static final int DIALOG_CALL_MAX_COUNT = 5008;

    /**
     * The first key is a boolean that makes onNewIntent open account selection; the second carries
     * a number that createKeypadTab forwards to the dialer tab.
     */
    public static final String INTENT_EXTRA_SHOW_ACCOUNT_DIALOG = "INTENT_EXTRA_SHOW_ACCOUNT_DIALOG";
    public static final String INTENT_EXTRA_CALL_NUMBER = "INTENT_EXTRA_CALL_NUMBER";

    /**
     * Tab tags given to TabHost; the Dialer tag must stay equal to the literal "Dialer" that
     * fillNumber uses to look up the dialer activity.
     */
    public static final String TAB_ID_HISTORY = "History";
    public static final String TAB_ID_CONTACTS = "Contacts";
    public static final String TAB_ID_DIALER = "Dialer";
    public static final String TAB_ID_SMS = "SMS";
    public static final String TAB_ID_BROWSER = "Browser";
    public static final String TAB_ID_QUICK_DIAL = "QuickDial";

    /**
     * Marker in this activity's private preferences showing that the new-account flow was already
     * started once; it is used only when Settings.showNewAccountDialogOnce is set.
     */
    private static final String NEW_ACCOUNT_PREFERENCES_STARTED = "NEW_ACCOUNT_PREFERENCES_STARTED";

    public static final int TAB_HEIGHT_PERCENT = 13;

    /**
     * index of tabs
     */
    public static int sTabIndexQuickDial = -1;
    /**
     * Each index is the tab count at the moment that tab was added, so it equals the tab's
     * position in the widget; it stays -1 when the tab is missing from the order setting or was
     * dropped by the five-tab limit.
     */
    public static int sTabIndexHistory = -1;
    public static int sTabIndexDialer = -1;
    public static int sTabIndexContacts = -1;
    public static int sTabIndexSms = -1;
    public static int sTabIndexBrowser = -1;

    /**
     * Gates showNewAccountIfNotExists; cleared when that method runs and when account selection is
     * requested with more than one enabled account.
     */
    public static boolean showNewAccountDialog = true;
    public static boolean showNewAccountDialogInOnResume = false; // whether to show it after EULA accept

    /**
     * When true, onResume stops the service and finishes instead of refreshing the tabs.
     */
    private static boolean exitApp = false;

    public AccountsSelectionDialog mAccountsSelectionDialog;

    /**
     * Tab callback flag
     */
    private static boolean mHasTheme = false;
    /**
     * Filled lazily on the first tab click by Util.getNotificationBarHeight; -1 means it has not
     * been measured yet.
     */
    private int mSavedNotificationBarHeight = -1;

    // one shot flag
    private static boolean sDemoDialogShown = false;

    /**
     * one shot flag for Test Build "Not Ready For Release" warning
     */
    private static boolean testBuildShown = false;


    private static final int DIALOG_DEMO = 5000;
    /**
     * Holds the last dialog built by onCreateDialog: a call error dialog, the demo dialog or the
     * theme error dialog.
     */
    private AlertDialog mCurrentDialog;

    protected void createQuickdialTab() {
        // The index is read before addTab, so it equals the position the new tab will take.
        sTabIndexQuickDial = getTabHost().getTabWidget().getTabCount();

        // inhibit tracking for the activity which appears in 'onCreate'
        // to distinguish it from the activity which user clicks on
        QuickDialActivity.sSuppressScreenAppearTracking = true;
        addTab(TAB_ID_QUICK_DIAL, R.string.quick_dial, Settings.quickDialActivity, null);
        QuickDialActivity.sSuppressScreenAppearTracking = false;
    }

    protected void createHistoryTab() {
        sTabIndexHistory = getTabHost().getTabWidget().getTabCount();
        addTab(TAB_ID_HISTORY, R.string.history, HistoryListActivity.class, null);
    }

    protected void createKeypadTab() {
        sTabIndexDialer = getTabHost().getTabWidget().getTabCount();
        // May be null or empty, and addTab then omits the extra.
        String number = getIntent().getStringExtra(INTENT_EXTRA_CALL_NUMBER);
        addTab(TAB_ID_DIALER, R.string.dialer, Settings.dialerActivity, number);
    }

    protected void createContactsTab() {
        sTabIndexContacts = getTabHost().getTabWidget().getTabCount();
        addTab(TAB_ID_CONTACTS, R.string.contacts, ContactListActivity.class, null);
    }

    protected void createMessagesTab() {
        sTabIndexSms = getTabHost().getTabWidget().getTabCount();
        addTab(TAB_ID_SMS, R.string.sms, SMSListActivity.class, null);
    }

    protected void createBrowserTab() {
        sTabIndexBrowser = getTabHost().getTabWidget().getTabCount();
        // A caption equal to the literal "Browser" means no custom title, so the localized string
        // is used; any other value, such as "Portal", becomes the caption verbatim.
        String caption = SoftphoneApplication.sAppContext.customTabTitle.get();
        if (caption.equals(TAB_ID_BROWSER)) {
            addTab(TAB_ID_BROWSER, R.string.browser, BrowserActivity.class, null);
        } else {
            addTab(TAB_ID_BROWSER, caption, BrowserActivity.class, null);
        }
    }

    /**
     * Builds every tab in the order from the tabOrder setting, then selects the dialer and
     * installs the click handling, which only covers the tab views that exist at that moment.
     */
    public void createTabs() {
        // update the language of mainActivity
        SoftphoneActivity.handleLocale(this);

        // The limit below counts raw entries, unknown keys included. For example,
        // "qd,history,keypad,contacts,messages,browser" has six entries, so "qd" is dropped and
        // five tabs remain.
        String[] tabs = SoftphoneApplication.sAppContext.tabOrder.get().split(",");

        // Allow at most 5 tabs: drop quick dial first, then browser
        if (tabs.length > 5) {
            tabs = removeTab("qd", tabs);
        }
        if (tabs.length > 5) {
            tabs = removeTab("browser", tabs);
        }

        // Unknown keys create no tab. A repeated key creates a second tab and overwrites the
        // stored index with the later position.
        for (int i = 0; i < tabs.length; i++) {
            if ("qd".equals(tabs[i])) {
                createQuickdialTab();
            } else if ("history".equals(tabs[i])) {
                createHistoryTab();
            } else if ("keypad".equals(tabs[i])) {
                createKeypadTab();
            } else if ("contacts".equals(tabs[i])) {
                createContactsTab();
            } else if ("messages".equals(tabs[i])) {
                createMessagesTab();
            } else if ("browser".equals(tabs[i])) {
                createBrowserTab();
            }
        }
        // setTabHome selects by sTabIndexDialer, so the dialer is home only when "keypad" was in
        // the order.
        setTabHome();
        processClickOnTab();
    }

    /**
     * Shows the overflow button only when there is no hardware menu: hidden below API 11, always
     * shown on API 11 to 13, and from API 14 shown only when the device reports no permanent menu
     * key.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupMenu() {
        OverflowMenu menuOverflow = (OverflowMenu) findViewById(R.id.menu_overflow);
        boolean hasMenu;
        if (Build.VERSION.SDK_INT < 11) {
            hasMenu = true;
        } else if (Build.VERSION.SDK_INT < 14) {
            hasMenu = false;
        } else {
            hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
        }
        menuOverflow.setVisibility(hasMenu ? View.GONE : View.VISIBLE);
        if (!hasMenu) {
            menuOverflow.setOnClickListener(new View.OnClickListener() {
                // One popup is kept per tab tag. onCreateOptionsMenu fills it once, and
                // onPrepareOptionsMenu runs before every show so the items can change state.
                Map<String, PopupMenu> mCache = new HashMap<String, PopupMenu>();

                @Override
                public void onClick(View v) {
                    // show the options menu of the activity in the current tab
                    String tabTag = getTabHost().getCurrentTabTag();
                    // The tab's activity is captured by the item listener when the popup is first
                    // built, and that cached popup keeps using the same activity.
                    final Activity activity = getLocalActivityManager().getActivity(tabTag);
                    PopupMenu popup = mCache.get(tabTag);
                    if (popup == null) {
                        popup = new PopupMenu(MainTabActivity.this, v);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return activity.onOptionsItemSelected(item);
                            }
                        });

                        activity.onCreateOptionsMenu(popup.getMenu());
                        mCache.put(tabTag, popup);
                    }
                    activity.onPrepareOptionsMenu(popup.getMenu());
                    popup.show();
                }
            });
        }
    }

    /**
     * Removes every occurrence of key and keeps the order of the rest; for example, removing "qd"
     * from [qd, history, qd] leaves [history].
     */
    private String[] removeTab(String key, String[] tabArray) {
        List<String> result = new LinkedList<String>();
        for (String item : tabArray) {
            if (!key.equals(item)) {
                result.add(item);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Keeps the tab selection styles in sync on every tab change and replaces the default tab
     * click. A click on another tab switches to it, and a click on the current tab opens account
     * selection.
     */
    private void processClickOnTab() {
        final TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                updateTabStatus();
            }
        });

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // The loop index is copied so that each anonymous listener keeps its own tab position.
            final int index = i;
            getTabView(i).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mSavedNotificationBarHeight < 0) {
                        mSavedNotificationBarHeight = Util.getNotificationBarHeight(MainTabActivity.this);
                    }
                    if (index != tabHost.getCurrentTab()) {
                        MainTabActivity.this.setTab(index);
                    } else {
                        // clicking the current tab again shows the account selection
                        showAccountsSelectionDialog(MainTabActivity.this);
                    }
                }
            });
        }
    }

    /**
     * update when swich tab.
     */
    public void updateTabStatus() {
        // Does nothing until onResume first sets mHasTheme, so tab changes made during createTabs
        // are restyled later by onResume. The cast holds because addTab always uses
        // TabCaptionViewLayout as the indicator.
        if (mHasTheme) {
            for (int i = 0; i < getTabWidget().getChildCount(); i++) {
                TabCaptionViewLayout tabView = (TabCaptionViewLayout) getTabView(i);
                if (i == getTabHost().getCurrentTab()) {
                    tabView.setTabSelected();
                } else {
                    tabView.setTabDeselected();
                }
            }
        }
    }

    /**
     * Returns -1 when the intent has no extras or no long "id"; -1 means no history entry was
     * requested.
     */
    protected long getHistoryId(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null ? extras.getLong("id", -1) : -1;
    }

    /**
     * -1 does nothing. With missed calls pending, it opens the detail for the id and then resets
     * the missed counter and its notification; otherwise it relaunches the main tab activity class
     * from Settings.
     */
    protected void handleHistoryId(long id) {
        if (id != -1) {
            Intent i;
            if (SoftphoneApplication.sAppContext.missedCount.get() > 0) {
                // Display the missed call
                i = new Intent(this, Settings.historyDetailActivity);
                i.putExtra("id", id);
                SoftphoneApplication.sAppContext.missedCount.set(0);
                SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
            } else {
                // Display the main tab activity
                i = new Intent(this, Settings.getMainTabActivity());
            }
            startActivity(i);
        }
    }

    protected void handleVoicemailAccountDialog(Intent intent) {
        boolean showDialog = intent.getBooleanExtra(INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, false);

        if (showDialog) {
            showAccountsSelectionDialog(this);
        }
    }

    /**
     * Acts only with two or more enabled accounts. It then clears showNewAccountDialog even when
     * switching is not allowed, and builds the dialog on the given activity only when switching is
     * allowed.
     */
    public void showAccountsSelectionDialog(Activity activity) {

        // don't show AccountsSelection dialog in case of one account
        if (Instance.Registration.getEnabledAccounts().length > 1) {

            showNewAccountDialog = false;

            if (Settings.accountManagement.allowSwitchAccounts()) {
                // create new AccountSelectionDialog
                this.mAccountsSelectionDialog = new AccountsSelectionDialog(activity);
            }
        }
    }

    /**
     * Saves the number through DialerActivity's static store and asks the running dialer tab to
     * reload it, so the dialer tab must already exist.
     */
    private void fillNumber(String number) {
        DialerActivity dialerActivity = (DialerActivity) getLocalActivityManager().getActivity("Dialer");
        DialerActivity.saveCurrentNumber(number);
        dialerActivity.loadCurrentNumber();
    }

    /**
     * Hook that lets subclasses consume an intent before the generic handling; returning true
     * skips the call and share handling.
     */
    protected boolean handleAppSpecificIntent(Intent intent) {
        return false;
    }

    private void handleIntentWithAction(Intent intent) {
        // Intents relaunched from the recent apps list carry this flag and are ignored, so an old
        // call or share is not replayed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }

        if (handleAppSpecificIntent(intent))
            return;


        // This can be Tel: protocol click received from another application
        String action = intent.getAction();

        // No action specified
        if (action == null)
            return;

        // Diall information
        if ("android.intent.action.CALL_PRIVILEGED".equals(action) || Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            // Works for any URI with data, for example "tel:123" gives "123". The dialer tab is
            // selected even when no number can be extracted, but nothing happens without data.
            Uri data = intent.getData();
            if (data != null) {
                String number = data.getSchemeSpecificPart();
                if (number != null) {
                    fillNumber(number);
                }
                // force select keypad tab
                setTab(sTabIndexDialer);
            }
            return;
        }

        // Sharing SMS
        if (Intent.ACTION_SEND.equals(action)) {
            // Only text/plain shares with EXTRA_TEXT are handled. When SMS is disabled a toast is
            // shown; otherwise the SMS tab is selected and the compose screen opens with the text.
            String type = intent.getType();
            if (type != null && type.equals("text/plain")) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    if (!SMSUtil.isEnabled()) {
                        Toast.makeText(this, R.string.cannot_send_message, Toast.LENGTH_LONG).show();
                    } else {
                        setTab(sTabIndexSms);
                        Intent i = new Intent(this, NewMessageActivity.class);
                        i.putExtra("INTENT_EXTRA_NEW_MESSAGE_TEXT", sharedText);
                        startActivity(i);
                    }
                }
            }
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is processed in this order: the history id, then the voicemail account
        // flag, then the intent action.
        super.onNewIntent(intent);

        handleHistoryId(getHistoryId(intent));
        handleVoicemailAccountDialog(intent);
        handleIntentWithAction(intent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mFinishing comes from the superclass. When it is set, the context is not registered and
        // onCreate returns right after resetting the exit flag and language, skipping all startup.
        if (!mFinishing) {
            AndroidUtil.setContext(this);
        }
        super.onCreate(savedInstanceState);
        Util.setAppExit(false);

        Util.setLanguage(Util.getUserSpecificLanguage());

        if (mFinishing)
            return;

        Log.debug(TAG, "Trying to start the application...");
        // Startup runs before any view work. The application is started, an update check runs if
        // configured, settings are initialized, and the activity is pushed on the running-activity
        // stack that onDestroy pops.
        SoftphoneApplication.start(this);

        if (Settings.isCheckUpdate) {
            Log.debug(TAG, "Trying to check update ...");
            SoftphoneApplication.sInstance.checkForUpdate(Settings.checkUpdateUrl);
        }

        Log.debug(TAG, "Initializing settings");
        Settings.initSettings(this);

        SoftphoneApplication.sInstance.mRunningActivities.push(this);

        Log.debug(TAG, "Application started, preparing view...");

        // view setup
        setContentView(R.layout.main_tab);

        // create tabs
        createTabs();
        setupMenu();

        // measure the visible display frame
        Rect rect = new Rect(0, 0, 0, 0);
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;

        Util.setBackToCallButtonDrawable(this);

        // store the screen size for other activities
        SharedPreferences screenSize = getSharedPreferences("screenSizeName", MODE_PRIVATE);
        SharedPreferences.Editor editor = screenSize.edit();
        editor.putInt("screenWidthKey", width);
        editor.putInt("screenHeightKey", height);
        editor.commit();
        Log.debug(TAG, "Service started");

        // A requested history entry is opened and the first-run dialogs are skipped; the intent
        // action is handled in both cases.
        long id = getHistoryId(getIntent());
        if (id == -1) {
            showFirstDialogs();
        } else {
            handleHistoryId(id);
        }
        handleIntentWithAction(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so a pending voicemail notification is
        // dismissed once the user is here.
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this activity as the current context on each resume and cancels any exit
        // still pending.
        AndroidUtil.setContext(this);
        // cancel pending exit aka user started application before exit is completed
        Util.cancelTerminate();

        // update tab status (can be not created in onCreate)
        mHasTheme = true;
        // mHasTheme is set first so this call actually applies the selection styles to the tabs
        // created in onCreate.
        updateTabStatus();

        // The test-build toast appears at most once per process because the flag is static.
        if (!testBuildShown && !SoftphoneApplication.sAppContext.readyForRelease.get()) {
            testBuildShown = true;
            Toast.makeText(this, R.string.test_build, Toast.LENGTH_LONG).show();
        }

        if (exitApp) {
            Intent service = new Intent(this, SoftphoneService.class);
            stopService(service);
            finish();
        } else {
            // Runs only when showEulaIfNeeded deferred the new-account flow to onResume and
            // nothing has cleared it since; the deferred flag is reset, so this happens once.
            if (showNewAccountDialogInOnResume && showNewAccountDialog) {
                showNewAccountDialogInOnResume = false;
                showNewAccountDialog = true;
                showNewAccountIfNotExists();
            }

            // hide contacts tab if toggled
            if (Settings.removeNativeContacts) {
                View contactsTab = getTabView(sTabIndexContacts);
                if (contactsTab != null && contactsTab.getVisibility() == View.VISIBLE) {
                    contactsTab.setVisibility(View.GONE);
                }
            }

            // hide SMS tab if it is disabled by settings
            View smsTab = getTabView(sTabIndexSms);

            if (smsTab != null) {
                if (!SMSUtil.isEnabled()) {
                    if (smsTab.getVisibility() == View.VISIBLE) {
                        smsTab.setVisibility(View.GONE);
                    }
                } else {
                    if (smsTab != null && smsTab.getVisibility() == View.GONE) {
                        smsTab.setVisibility(View.VISIBLE);
                        // recreate is available only on API level 11+
                        if (Build.VERSION.SDK_INT >= 11) {
                            recreate();
                        }
                    }
                    SMSUtil.updateNumberSMSUnread();

                    // Either a pending SMS notification or an "SMS" extra on the launch intent
                    // switches to the SMS tab, and the notification flag is consumed.
                    if (SoftphoneApplication.sIsSMSNotification || getIntent().getBooleanExtra("SMS", false)) {
                        SoftphoneApplication.sIsSMSNotification = false;
                        setTab(sTabIndexSms);
                    }
                }
            }
            HistoryListActivity.updateMissedCalls();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: only an instance that was not finishing was pushed on the
        // running-activity stack, so only that instance flushes settings and removes itself.
        if (!mFinishing) {
            Instance.Settings.flushChanges();
            SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        }
        super.onDestroy();

    }

    /**
     * Returns the caption of the visible tab with the widest measured text, using the paint of the
     * first visible tab for every caption. For example, "Contacts" beats "SMS"; with no visible
     * tabs the result is "".
     */
    public String getWidestTabsText() {
        int count = getTabWidget().getChildCount();
        String result = "";
        TextPaint paint = null;
        float maxWidth = -1;
        for (int i = 0; i < count; i++) {
            View tab = getTabView(i);

            if (tab.getVisibility() == View.GONE)
                continue;

            TextView textView = (TextView) tab.findViewById(R.id.text);

            if (paint == null) {
                paint = textView.getPaint();
            }

            float width = paint.measureText(textView.getText().toString());

            if (width > maxWidth) {
                result = textView.getText().toString();
                maxWidth = width;
            }
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // A non-null call error dialog wins for any id and becomes the current dialog.
        mCurrentDialog = Util.createCallErrorDialog(id, this);
        if (mCurrentDialog != null) {
            return mCurrentDialog;
        }

        switch (id) {
            // The demo dialog cannot be cancelled, so the user must press OK, which runs
            // maybeTerminate.
            case DIALOG_DEMO:
                mCurrentDialog = Util.createAlertDialog(
                        this,
                        Integer.valueOf(R.string.demo_version),
                        Integer.valueOf(R.string.will_not_work),
                        null,
                        null,
                        Integer.valueOf(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                maybeTerminate();
                            }
                        });
                mCurrentDialog.setCancelable(false);
                dialog = mCurrentDialog;
                break;
            case DIALOG_VOICEMAIL_FAILED:
                dialog = Util.createAlertDialog(
                        this,
                        Integer.valueOf(R.string.failed_to_dial_vm),
                        Integer.valueOf(R.string.please_make_sure_vm),
                        null,
                        null,
                        Integer.valueOf(R.string.ok),
                        null);
                break;
            case DIALOG_APPLY_THEME_FAILED: {
                int messageID = R.string.apply_theme_error;
                int titleID = R.string.error;
                int buttonID = R.string.ok;
                mCurrentDialog = Util.createAlertDialog(
                        this,
                        Integer.valueOf(messageID),
                        Integer.valueOf(titleID),
                        null,
                        null,
                        Integer.valueOf(buttonID),
                        null);
                mCurrentDialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog = mCurrentDialog;
                break;
            }
            default: {
                // Ids not handled here are passed to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Resolves the caption resource to text and delegates to the String overload.
     */
    private void addTab(String id, int captionId, Class<?> cls, String number) {
        String caption = getResources().getText(captionId).toString();
        addTab(id, caption, cls, number);
    }

    /**
     * The indicator is a TabCaptionViewLayout built with the tab id, and the content intent
     * launches cls inside the tab. A null or empty number leaves the extra out.
     */
    private void addTab(String id, String caption, Class<?> cls, String number) {

        TabHost tabs = getTabHost();
        TabHost.TabSpec tab;
        tab = tabs.newTabSpec(id);

        tab.setIndicator(new TabCaptionViewLayout(id, this, caption));
        Intent i = new Intent().setClass(this, cls);
        // choose right number on keypad
        if (!TextUtils.isEmpty(number)) {
            i.putExtra(INTENT_EXTRA_CALL_NUMBER, number);
        }

        tab.setContent(i);
        tabs.addTab(tab);
    }

    /**
     * Compares the current year and zero-based month with a fixed cutoff. On or after it, the
     * service is stopped and the activity finishes; before it, the demo dialog simply closes and
     * the app keeps running.
     */
    private void maybeTerminate() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        if (year > 2014 || (year == 2014 && month >= 6)) {
            Intent service = new Intent(this, SoftphoneService.class);
            stopService(service);
            finish();
            return;
        }
    }

    /**
     * Returns true only when it launched an account flow. The static flag is cleared at once, so a
     * second call in the same process returns false.
     */
    private boolean showNewAccountIfNotExists() {
        if (!Settings.showNewAccountDialog || !showNewAccountDialog)
            return false;
        showNewAccountDialog = false;

        // In once-only mode the marker is saved before the account check, so the flow is never
        // offered again even if accounts already exist at that point.
        if (Settings.showNewAccountDialogOnce) {
            SharedPreferences pref = getPreferences(0);
            boolean was = pref.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);

            if (was) return false;

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
            editor.commit();
        }
        // Counts as having no usable account when there are no accounts, or exactly one account
        // whose "type" attribute is "gsm".
        int count = Instance.Registration.getAccountCount();
        if (count < 1 || (count == 1 && Instance.Registration.getAccount(0).hasAttributeWithValue("type", "gsm"))) {
            // Picks the flow in this order: a custom activity started for a result, then the
            // whitelabel account dialog, then the standalone settings form loaded from
            // settings.plist.
            if (Settings.customNewAccountActivity != null) {
                Intent i = new Intent(this, Settings.customNewAccountActivity);
                startActivityForResult(i, REQUEST_CODE_CUSTOM_NEW_ACCOUNT);
            } else if (Settings.whitelabel) {
                boolean startsRegistration = false;
                Util.startWhitelabelAccountDialog(this, startsRegistration);

            } else { // standalone mode
                Intent i = new Intent(this, SettingsFormActivity.class);
                i.putExtra("CreateProvidersActivity", true);
                i.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");

                startActivity(i);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the EULA, OK moves on to the new-account flow, disagreeing stops the service and
        // finishes, and cancelling re-runs showFirstDialogs, which may start the EULA again if it
        // is still required.
        switch (requestCode) {
            case REQUEST_CODE_EULA:
                switch (resultCode) {
                    case RESULT_OK:
                        if (showNewAccountDialog) {
                            showNewAccountIfNotExists();
                        }
                        break;
                    case RESULT_DISAGREE:
                        // terminate app
                        stopService(new Intent(this, SoftphoneService.class));
                        finish();
                        break;
                    case RESULT_CANCELED:
                        // dialog dismissed - continue with other dialogs
                        showFirstDialogs();
                        break;
                }
                break;
            case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
                switch (resultCode) {
                    case RESULT_LOGIN:
                        // start standalone form and login in to existing account
                        // use whitelabel to start check instead of settings since CHECK_GUI is different for whitelabel
                        Util.startWhitelabelAccountDialog(this, false);
                        break;
                    case RESULT_REGISTER:
                        // forward application to whitelabel prov
                        Settings.accountManagement.registerNewAccount(this);
                        break;
                }
                // fall through: login after registration is handled for both request codes
            case REQUEST_CODE_CUSTOM_REGISTER:
                // handle case when user registers new account at whitelabel prov and after registration
                // is redirected to 'on_action' standalone prov and wants to log in to just registered account
                // via standalone wizard
                switch (resultCode) {
                    case RESULT_LOGIN_AFTER_REGISTER:
                        Util.startWhitelabelAccountDialog(this, false);
                        break;
                }
        }
    }

    /**
     * Returns true when the EULA activity was started. Its result then drives the next step
     * through onActivityResult; otherwise the new-account flow is deferred to onResume.
     */
    private boolean showEulaIfNeeded() {
        boolean started = false;

        EulaManagement em = SoftphoneApplication.sAppContext.eulaManagement();
        if (em != null && em.showEula()) {
            Intent i = SoftphoneApplication.sAppContext.eulaManagement().getEulaActivityIntent(this);
            startActivityForResult(i, REQUEST_CODE_EULA);
            started = true;
        } else {
            // no EULA to show, offer the new account dialog in onResume
            showNewAccountDialogInOnResume = true;
        }

        return started;
    }

    /**
     * The demo dialog appears only when no EULA is pending, the build is a demo and the dialog was
     * not shown yet. It then cancels the deferred new-account flow so onResume does not open it on
     * top of the dialog.
     */
    private void showFirstDialogs() {
        boolean eulaIsShown = showEulaIfNeeded();

        if (!eulaIsShown && Settings.demo && !sDemoDialogShown) {
            sDemoDialogShown = true;
            showDialog(DIALOG_DEMO);
            showNewAccountDialogInOnResume = false;
        }
    }

    /**
     * switch view to another tab
     *
     * @param index
     */
    private void setTab(int index) {
        // A real change fires the tab change listener set in processClickOnTab, which restyles the
        // tabs.
        getTabHost().setCurrentTab(index);
    }

    /**
     * switch to home (default) tab
     */
    public void setTabHome() {
        // Home is the dialer tab, so this depends on createKeypadTab having run.
        setTab(sTabIndexDialer);
    }

    /**
     * get View of the tab at the given index
     *
     * @param index
     */
    public View getTabView(int index) {
        // Returns the indicator view at the index; callers in onResume check for null to cover an
        // absent tab.
        return getTabWidget().getChildTabViewAt(index);
    }

    /**
     * Receives call state changes and ignores them in this class.
     */
    public void updateCallStateChanged(Call.State state) {

    }
}
