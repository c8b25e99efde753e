/*
 * Runs the phone keypad screen inside a tab parent. Key clicks append characters to the dial text
 * box, key touches play DTMF feedback, and a trailing '#' can trigger a *#...# service code. The
 * call and GSM buttons hand the typed number to DialOnTouchListener subclasses for dialing.
 * Registration and balance callbacks pass through changeRegistrationGui or
 * onRegistrationStateChanged to redraw the account line, the balance or rate text and the call
 * button. Voicemail callbacks redraw the voicemail button. These listeners are registered in
 * onResume and cleared in onPause. The typed number is saved to preferences in onDestroy and
 * restored at the first layout.
 */
package cz.dorvezo.module.dial.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.content.URL;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.Rate;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.settings.ui.PrefKeyDialog;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class DialerActivity extends SoftphoneActivity implements
        Softphone.BalanceListener, View.OnClickListener, View.OnTouchListener,
        Softphone.RegistrationListener, SettingsObserver,
        Softphone.VoicemailListener {

    private static final Log.Tag TAG = new Log.Tag(DialerActivity.class);
    /**
     * Points at the live dialer from onCreate until its own onDestroy. A newer instance is never
     * cleared by an older one's onDestroy, because of the identity check there.
     */
    public static DialerActivity sInstance;

    TextView mAccountText;

    TextView mBalanceText;

    TextWithSwKeyboardLayout mTextDial;

    View mButtonCall;

    View mButtonCallGsm;

    View mButtonAdd;

    View mButtonHash;

    View mButtonAsta;

    View mButton9;

    View mButton8;

    View mButton7;

    View mButton6;

    View mButton5;

    View mButton4;

    View mButton3;

    View mButton2;

    View mButton1;

    View mButton0;

    View mButtonDelete;

    View mButtonVoiceMail;

    View mBackgroundLayout;

    View mTopBar;

    View.OnClickListener mSelectProviderListener;

    View.OnClickListener mNewProviderListener;

    /**
     * Last formatted call rate shown for the typed number, or null. While it is non-null it takes
     * the balance text slot in place of the account balance.
     */
    String mRate;

    ImageView mFlagImage;

    TextView mCountryText;

    ImageView mCrossImage;

    LinearLayout mCountryLayout;

    /**
     * Floor, in milliseconds, for the repeat interval of a held delete button. It is also the
     * amount the interval shrinks by on each repeat.
     */
    private static final long MIN_DELETE_REPEAT_TIME = 80;

    /**
     * Self-reposting delete task while the delete button is held, or null when idle. Only one
     * exists at a time. ACTION_UP, ACTION_CANCEL, onPause and an emptied text box all drop it.
     */
    Runnable mDeleteRunnable;
    private DialOnTouchListener mDialOnTouchListener = null;

    private DialOnTouchListener mGsmDialOnTouchListener = null;

    /**
     * Dialog id for the country name popup shown while the flag area is held down.
     */
    private static final int DIALOG_COUNTRY_INFOR = 1;

    /**
     * Registration state of the default account from the latest onRegistrationStateChanged. It is
     * forced to None whenever that call has no account XML.
     */
    private RegistrationState mRegistrationState = RegistrationState.None;

    /**
     * Used only when Settings.dialingDTMFNative is set. It is built in onResume with the keypad
     * volume and released and nulled in onPause. onTouch null-checks it for that reason.
     */
    private ToneGenerator mToneGenerator;

    /**
     * Handle of the latest rate query. A null return from queryRate means no query was started, so
     * the rate text is cleared at once.
     */
    Handle mRateHandle;

    /**
     * The tab parent is the Intent context. The showNewAccountDialog flag is cleared before the
     * form starts.
     */
    protected void startSettingsFromPlist() {
        MainTabActivity.showNewAccountDialog = false;
        Intent i = new Intent(getParent(), SettingsFormActivity.class);
        i.putExtra("INTENT_EXTRA_PLIST_ASSETS",
                "settings.plist");
        startActivity(i);
    }

    /**
     * Used only by the call button when the text box is empty, so the first tap recalls the last
     * dialed number instead of dialing.
     */
    private void loadLastCalledNumber() {
        String dialedUri = SoftphoneApplication.sAppContext.lastDialedUri.get();
        mTextDial.setText(dialedUri);
    }

    /**
     * Loads the saved dialer number and shows it in the dialer text box.
     */
    public void loadCurrentNumber() {
        // Reads the same preference file and key that saveCurrentNumber writes. A missing key
        // gives an empty text box.
        SharedPreferences pref = SoftphoneApplication.sInstance
                .getSharedPreferences("CALL_PREFERENCES",
                        Context.MODE_PRIVATE);
        mTextDial.setText(pref.getString("DIALER_CURRENT_NUMBER", ""));
    }

    /**
     * Saves the given text to the "DIALER_CURRENT_NUMBER" key into the
     * preferences.
     */
    public static void saveCurrentNumber(String text) {
        SharedPreferences pref = SoftphoneApplication.sInstance
                .getSharedPreferences("CALL_PREFERENCES",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DIALER_CURRENT_NUMBER", text);
        // commit() writes synchronously, so the number is stored by the time onDestroy continues
        // to super.onDestroy.
        editor.commit();

    }

    /**
     * Builds new listener objects on each call, from onCreate and onSettingsChanged, so changed
     * settings reach freshly constructed listeners. Either call button may be absent from the
     * layout, hence the null checks.
     */
    void updateOnTouchListeners() {
        mDialOnTouchListener = new SipButtonTouchListener();
        mGsmDialOnTouchListener = new GsmButtonTouchListener();

        if (mButtonCall != null)
            mButtonCall.setOnTouchListener(mDialOnTouchListener);
        if (mButtonCallGsm != null)
            mButtonCallGsm.setOnTouchListener(mGsmDialOnTouchListener);

    }

    /**
     * Empty hook for subclasses. The text change listener calls it before the flag, cross and rate
     * updates.
     */
    protected void onTextChanged(boolean edit, String text, String flag) {
    }

    protected void onScrossClick() {
        mTextDial.setText("");
    }

    protected void onNewProviderClick() {
        MainTabActivity.showNewAccountDialog = false;
        // With more than one account allowed, the form opens in provider creation mode. Otherwise
        // the whitelabel account dialog is shown.
        if (Settings.whitelabel) {
            // whitelabel detects flavor of softphone
            if (SoftphoneApplication.sAppContext.maxAccounts.get() > 1) {
                // multiple providers are possible
                Intent i = new Intent(getParent(), SettingsFormActivity.class);
                i.putExtra("INTENT_EXTRA_PLIST_ASSETS",
                        "settings.plist");
                i.putExtra("CreateProvidersActivity", true);
                int index = 0;
                boolean nonGSM = false;

                // Stops at the first account whose type attribute is not "gsm", leaving index on
                // it. If none is found, nonGSM stays false and getAccountId is never called with
                // the out-of-range index.
                for (int count = Instance.Registration.getAccountCount(); index < count; index++) {
                    XML xml = Instance.Registration.getAccount(index);
                    if (xml != null
                            && !xml.hasAttributeWithValue("type",
                                    "gsm")) {
                        nonGSM = true;
                        break;
                    }
                }
                // ForceEditFirst is null when every account is GSM or none exist.
                i.putExtra("ForceEditFirst",
                        nonGSM ? Instance.Registration.getAccountId(index)
                                : null);
                startActivity(i);
            } else {
                Util.startWhitelabelAccountDialog(this, false);
            }
        } else {
            // non-whitelabel - default implementation
            Intent i = new Intent(getParent(), SettingsFormActivity.class);
            i.putExtra("INTENT_EXTRA_PLIST_ASSETS",
                    "settings.plist");
            i.putExtra("CreateProvidersActivity", true);
            startActivity(i);
        }
    }

    /**
     * Redraws only when the rate really changes, null included. For example, null to "0.10"
     * redraws, "0.10" to "0.10" does nothing, and null to null does nothing.
     * changeRegistrationGui(false) redraws the balance slot without notifying the application.
     */
    protected void showRate(String rate) {
        if ((rate != null || mRate != null)
                && (rate == null || mRate == null || !rate.equals(mRate))) {
            mRate = rate;
            changeRegistrationGui(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is removed again in onDestroy. onSettingsChanged refreshes the call button
        // listeners and the GSM button visibility.
        SoftphoneApplication.addSettingsObserver(this);
        sInstance = this;
        setContentView(R.layout.dialer);

        // Delete and add buttons are optional. The code after this null-checks both mButtonAdd and
        // mButtonDelete before use.
        try {
            mButtonDelete = findViewById(R.id.dial_button_delete);
            mButtonAdd = findViewById(R.id.dial_button_add);
        } catch (ClassCastException e) {
            // ignored, these buttons are optional
        }
        mBackgroundLayout = findViewById(R.id.dial_layout);

        mTopBar = findViewById(R.id.dial_top_bar);
        mCrossImage = (ImageView) findViewById(R.id.dial_cross);
        mCountryLayout = (LinearLayout) findViewById(R.id.dial_country_layout);
        mFlagImage = (ImageView) findViewById(R.id.dial_flag);
        mCountryText = (TextView) findViewById(R.id.dial_country);

        mAccountText = (TextView) findViewById(R.id.account);

        mBalanceText = (TextView) findViewById(R.id.balance);

        mButtonCall = findViewById(R.id.dial_button_call);
        mButtonCallGsm = findViewById(R.id.dial_button_gsm);
        mButtonVoiceMail = findViewById(R.id.dial_button_vm);

        mTextDial = (TextWithSwKeyboardLayout) findViewById(R.id.dial_text);

        mTextDial
                .setChangeListener(new TextWithSwKeyboardLayout.ChangeInterface() {

                    @Override
                    public void changed(boolean edit, String text, String flag) {
                        // The subclass hook runs first, then the country flag and clear cross
                        // update. An empty text sets the empty flag used for the cross and the
                        // delete button.
                        DialerActivity.this.onTextChanged(edit, text, flag);
                        updateScrossAndFlag(flag, text.length() == 0);
                        Settings.accountManagement.dialerTextChanged(text);
                        // Rates are queried only from three characters on. "42" clears the rate,
                        // "420" starts a query on the default account. A missing default account
                        // clears the rate at once.
                        if (text != null && text.length() >= 3) {

                            if (Instance.Registration.getDefaultAccount() == null) {
                                showRate(null);
                            }
                            else {
                                mRateHandle = Instance.Registration.queryRate(
                                        Instance.Registration.getDefaultAccount(),
                                        text, new RateCallback() {

                                            @Override
                                            public void onRateReceived(Rate.Record record) {
                                                // The callback clears the rate when the record or
                                                // its call part is missing, so a failed lookup never
                                                // leaves an older number's rate on screen.
                                                if(record != null && record.call != null)
                                                    showRate(record.call.formatted);
                                                else
                                                    showRate(null);
                                            }
                                        });
                                if (mRateHandle == null) 
                                { 
                                    showRate(null); 
                                }
                            }
                        } else {
                            showRate(null);
                        }
                    }
                });

        // Runs once after the first layout. It restores the number saved in onDestroy, then lets a
        // number passed in INTENT_EXTRA_CALL_NUMBER replace it. It then unregisters itself using
        // the API that matches the SDK level.
        mTextDial.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        loadCurrentNumber();

                        String number = getIntent().getStringExtra(
                                "INTENT_EXTRA_CALL_NUMBER");
                        if (!TextUtils.isEmpty(number)) {
                            mTextDial.setText(number);
                        }

                        if (android.os.Build.VERSION.SDK_INT >= 16)
                            mCountryLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        else
                            mCountryLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                    }
                });

        // Ugly hack to get input from the external keyboard
        Util.setOnKeyListenerToAll(mBackgroundLayout, new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events with a printable Unicode value (at or above space) are
                // typed into the box. Other keys, such as navigation, return false so normal
                // handling continues.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char ch = (char) event.getUnicodeChar();
                    if (ch >= ' ') {
                        mTextDial.addChar(ch);
                        return true;
                    }
                }

                return false;
            }
        }, mTextDial.getEditText());

        mButton0 = findViewById(R.id.dial_button_0);
        mButton1 = findViewById(R.id.dial_button_1);
        mButton2 = findViewById(R.id.dial_button_2);
        mButton3 = findViewById(R.id.dial_button_3);
        mButton4 = findViewById(R.id.dial_button_4);
        mButton5 = findViewById(R.id.dial_button_5);
        mButton6 = findViewById(R.id.dial_button_6);
        mButton7 = findViewById(R.id.dial_button_7);
        mButton8 = findViewById(R.id.dial_button_8);
        mButton9 = findViewById(R.id.dial_button_9);
        mButtonAsta = findViewById(R.id.dial_button_asta);
        mButtonHash = findViewById(R.id.dial_button_hash);
        // Voicemail button exists only in some layouts. A click starts callVoiceMail.
        if (mButtonVoiceMail != null) {
        	mButtonVoiceMail
        	.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			callVoiceMail();
        		}
        	});
        }

        if (mButtonAdd != null) {
            mButtonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = mTextDial.getText();
                    // With native contacts removed, a new quick dial item with the typed number
                    // opens in the configured edit activity. Its result is stored by QuickDialUtil
                    // in onActivityResult.
                    if (Settings.removeNativeContacts) {
                        Intent intent = new Intent(DialerActivity.this,
                                Settings.quickDialEditActivity);
                        QuickDialItem qitem = new QuickDialItem(0);
                        qitem.setCallee(new Callee(number));
                        qitem.putToIntent(intent);
                        startActivityForResult(intent, 0);
                    } else {
                        try {
                            // Without a contacts app to handle the insert intent, a toast reports
                            // the failure instead of crashing.
                            startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra(
                                    "phone", number));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(DialerActivity.this,
                                    R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        mButton0.setOnClickListener(this);
        // Long press on 0 types '+' for international numbers. Returning true stops the click, so
        // no '0' is added as well.
        mButton0.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                addNumberChar('+');
                return true;
            }
        });
        mButton1.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Long press on 1 is handled only when Settings.dialer1LongClick is set. Otherwise
                // false lets the normal click still add '1'.
                if (Settings.dialer1LongClick != null) {
                    Settings.dialer1LongClick.run();
                    return true;
                }
                return false;
            }
        });
        // The system click sound is turned off for all twelve keys. Audible feedback comes from
        // the DTMF tones onTouch plays when keyTones is enabled.
        mButton0.setSoundEffectsEnabled(false);
        mButton1.setSoundEffectsEnabled(false);
        mButton2.setSoundEffectsEnabled(false);
        mButton3.setSoundEffectsEnabled(false);
        mButton4.setSoundEffectsEnabled(false);
        mButton5.setSoundEffectsEnabled(false);
        mButton6.setSoundEffectsEnabled(false);
        mButton7.setSoundEffectsEnabled(false);
        mButton8.setSoundEffectsEnabled(false);
        mButton9.setSoundEffectsEnabled(false);
        mButtonAsta.setSoundEffectsEnabled(false);
        mButtonHash.setSoundEffectsEnabled(false);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButtonAsta.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);

        // The touch listener returns false, so the same press still reaches the click listener
        // that types the character.
        mButton0.setOnTouchListener(this);
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButtonAsta.setOnTouchListener(this);
        mButtonHash.setOnTouchListener(this);

        mSelectProviderListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The account selector opens only when the parent's class equals the configured
                // main tab activity class.
                if (getParent() != null
                        && getParent().getClass().equals(
                        Settings.getMainTabActivity()))
                    ((MainTabActivity) getParent())
                            .showAccountsSelectionDialog(DialerActivity.this);
            }
        };

        // An existing listener is kept. A missing one gets the default that calls
        // onNewProviderClick.
        if (mNewProviderListener == null) {
            mNewProviderListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onNewProviderClick();
                }
            };
        }
        
        if(mButtonCallGsm != null)
        	mButtonCallGsm.setVisibility(
                    SoftphoneApplication.sAppContext.showGSMButton.get() ?
                                    View.VISIBLE : View.GONE);

        // Must run after the call buttons are found, since it attaches to whatever mButtonCall and
        // mButtonCallGsm hold.
        updateOnTouchListeners();

        if (mButtonDelete != null)
            mButtonDelete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return deleteTouchHandler(v, event);
                }
            });

        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScrossClick();
            }
        });
        mTextDial.requestFocus();

        mCountryLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing the country area shows the country dialog and lifting removes it.
                // removeDialog makes the next press rebuild the dialog from the current text.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showDialog(DIALOG_COUNTRY_INFOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    removeDialog(DIALOG_COUNTRY_INFOR);
                }
                return true;
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Country text height is a fixed share of the app height. For 1000 px: 1000 * 0.16 * 0.72
        // / 3 = 38.4, so 38 px.
        int countryViewHeight = (int) (Util.getApplicationHeight() * 0.16 * 0.72 / 3);
        mCountryText.getLayoutParams().height = countryViewHeight;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Call error dialogs from Util take priority. Only ids it does not handle reach the
        // switch.
        Dialog d = Util.createCallErrorDialog(id, this);
        if (d != null)
            return d;
        switch (id) {

            case DIALOG_COUNTRY_INFOR : {

                Dialog dialog = new Dialog(this,
                        android.R.style.Theme_Translucent_NoTitleBar);
                LayoutInflater infalInflater = LayoutInflater.from(this);
                View layout = infalInflater.inflate(
                        R.layout.dialog_country_information, null);
                TextView countryName = (TextView) layout
                        .findViewById(R.id.country_name);
                // Sizes from SCREEN_WIDTH. For 720: width 576, height 72, horizontal padding 57,
                // vertical padding 7. The text is fitted to 72 - 14 = 58 px.
                int width = (int) (SCREEN_WIDTH * 0.8);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                countryName.setLayoutParams(lp);
                int height = (int) (SCREEN_WIDTH * 0.1);
                int paddingHorizontal = width / 10;
                int paddingVertical = height / 10;
                countryName.setPadding(paddingHorizontal, paddingVertical,
                        paddingHorizontal, paddingVertical);

                // Country title is taken from the Callee area for the text currently typed.
                Callee callee = new Callee(mTextDial.getText());
                countryName.setText(callee
                        .getArea().title);
                TextUtil.adjustTextViewFontSize(countryName, countryName
                        .getText().toString(), height - paddingVertical * 2);

                dialog.setContentView(layout);

                return dialog;

            }
            default :
                return null;
        }
    }

    /**
     * Starting the voice mail call.
     */
    private void callVoiceMail() {

        String number = null;
        String account = null;
        try {
            // An empty default account is turned into an exception, so it is logged the same way
            // as a failed lookup.
            account = Instance.Registration.getDefaultAccount();
            if (TextUtils.isEmpty(account)) {
                throw new Exception("empty account");
            }
            Instance.Registration.findAccount(account).getChildValue("voiceMailNumber");

            // first try to get voiceMailNumber from the account
            number = Instance.Registration.findAccount(account).getChildValue("voiceMailNumber");
        } catch (Exception e) {
            Log.warning(TAG, "Voice mail: %s", e);
        }

        // Falls back to the account field of the core's voicemail record when the account XML has
        // no voiceMailNumber.
        if (TextUtils.isEmpty(number)) {
            Voicemail.Record record = Instance.Registration.getVoicemail(account);

            // get the VM account
            if (record != null) {
                number = record.account;
            }
        }

        // Dials with Action.AutoCall on the default account. With no number found, the tab parent
        // shows its voicemail failed dialog.
        if (!TextUtils.isEmpty(number)) {
            // then call to that number
            SoftphoneApplication.sInstance
                    .dial(DialerActivity.this, QuickdialCallEntry.
                            createFromNumber(number), Action.AutoCall, account);
        } else {
            getParent().showDialog(MainTabActivity.DIALOG_VOICEMAIL_FAILED);
        }
    }

    /**
     * Resolves the default account and treats one with disabled="1" as no account. It reads its
     * registration state (None when there is no account) and redraws through
     * onRegistrationStateChanged. With changeNotification it also informs the application, and it
     * returns the account id it used, possibly null.
     */
    private String changeRegistrationGui(boolean changeNotification) {
        String accountId = Instance.Registration.getDefaultAccount();
        XML xml = null;
        if (accountId == null)
            xml = null;
        else
            xml = Instance.Registration.findAccount(accountId);

        // A disabled account counts as absent, so the UI shows the None label and no call button
        // for it.
        if (xml != null) {
            String disabled = xml.getAttribute("disabled");
            if (disabled != null && disabled.equals("1")) {
                accountId = null;
                xml = null;
            }
        }

        RegistrationState state = RegistrationState.None;

        if (accountId != null)
            state = Softphone.getRegistrationState(accountId);

        onRegistrationStateChanged(accountId, xml, state);

        if (changeNotification) {
            SoftphoneApplication.sInstance.onRegistrationStateChanged(accountId, xml,
                    state);
        }
        return accountId;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws with notification before the listeners are registered, so the screen is current
        // even if no callback arrives.
        String accountId = changeRegistrationGui(true);

        Softphone.setRegistrationListener(this);
        Softphone.setBalanceListener(this);

        // Voicemail button and notifications are set up only when voicemail checking is on and a
        // usable default account exists.
        if (SoftphoneApplication.sAppContext.checkForVoiceMail.get()) {
            if (accountId != null) {
                setupVoicemailButtonForAccount(accountId);
                // hook up on voice mail notifications
                SoftphoneApplication.sInstance.setVoicemailListener(this);
            }
        }
        XML xml = null;
        if (accountId == null)
            xml = null;
        else
            xml = Instance.Registration.findAccount(accountId);
        if (xml != null) {
            String type = Util.getAccountType(xml);

            // GSM accounts show the GSM button and hide the SIP call button.
            if (type != null && type.equals("gsm")) {
                if (mButtonCallGsm != null) mButtonCallGsm.setVisibility(View.VISIBLE);
                setCallButtonVisibility(false);

            } else {
                // Other accounts show the call button when their registration state allows calls
                // out. Otherwise it is shown only if the device can place cellular calls and the
                // account is ready for call-through.
                setCallButtonVisibility(accountId != null
                        && canCallOutInState(Instance.Registration.getRegistrationState(accountId)) ?
                        true :
                        (CellularCapabilities.canPlaceCalls(DialerActivity.this)
                                && Instance.Registration.accountReadyForCallThrough(accountId)));
            }
        }
        updateExtraButton();

        // In native DTMF mode, any previous generator is released before a new one is made at the
        // current keypad volume.
        if (!Settings.dialingDTMFNative) ;
        else {
            if (mToneGenerator != null)
                mToneGenerator.release();
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
                    SoftphoneApplication.sAppContext.keypadVolume.get());
        }
        mTextDial.refresh();
        // Without a network for calls, only the cellular call-through path can keep the call
        // button visible. This overrides the earlier visibility choice.
        if (!Softphone.hasNetworkForCalls()) {
            setCallButtonVisibility(accountId != null
                    && CellularCapabilities.canPlaceCalls(DialerActivity.this)
                    && Instance.Registration.accountReadyForCallThrough(accountId));

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Each time the window regains focus, the full onResume refresh runs again, including
        // listener registration and a new ToneGenerator.
        if (hasFocus) this.onResume();

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        // A view that matches no key yields '?'. All twelve keys route here.
        char c = '?';

        if (v == mButton0) c = '0';
        else if (v == mButton1) c = '1';
        else if (v == mButton2) c = '2';
        else if (v == mButton3) c = '3';
        else if (v == mButton4) c = '4';
        else if (v == mButton5) c = '5';
        else if (v == mButton6) c = '6';
        else if (v == mButton7) c = '7';
        else if (v == mButton8) c = '8';
        else if (v == mButton9) c = '9';
        else if (v == mButtonAsta) c = '*';
        else if (v == mButtonHash) c = '#';

        addNumberChar(c);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Lifting any key stops the tone from whichever DTMF path is active.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!Settings.dialingDTMFNative) {
                Instance.Audio.dtmfOff();
            }
            else {
                if (mToneGenerator != null) {
                    mToneGenerator.stopTone();
                }
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Native mode passes ToneGenerator tone codes: digits map to 0 to 9, '*' to 10 and '#'
            // to 11. The core path passes the ASCII character, sent as a byte.
            int dtmf = -1;
            if (v == mButton0) dtmf = Settings.dialingDTMFNative ? 0 : '0';
            else if (v == mButton1) dtmf = Settings.dialingDTMFNative ? 1 : '1';
            else if (v == mButton2) dtmf = Settings.dialingDTMFNative ? 2 : '2';
            else if (v == mButton3) dtmf = Settings.dialingDTMFNative ? 3 : '3';
            else if (v == mButton4) dtmf = Settings.dialingDTMFNative ? 4 : '4';
            else if (v == mButton5) dtmf = Settings.dialingDTMFNative ? 5 : '5';
            else if (v == mButton6) dtmf = Settings.dialingDTMFNative ? 6 : '6';
            else if (v == mButton7) dtmf = Settings.dialingDTMFNative ? 7 : '7';
            else if (v == mButton8) dtmf = Settings.dialingDTMFNative ? 8 : '8';
            else if (v == mButton9) dtmf = Settings.dialingDTMFNative ? 9 : '9';
            else if (v == mButtonAsta) dtmf = Settings.dialingDTMFNative ?
                    10 :
                    '*';
            else if (v == mButtonHash) dtmf = Settings.dialingDTMFNative ?
                    11 :
                    '#';

            // No tone plays for unknown views or when keyTones is off. The typed character is
            // still added by onClick.
            if (dtmf != -1) {
                if (SoftphoneApplication.sAppContext.keyTones.get()) {
                    if (!Settings.dialingDTMFNative) {
                        Instance.Audio.dtmfOn((byte) dtmf, false);
                    }
                    else {
                        if (mToneGenerator != null) {
                            mToneGenerator.startTone(dtmf);
                        }

                    }
                }
            }
        }
        // Returning false leaves the event to click and long-click handling.
        return false;
    }

    public void updateExtraButton() {
        View extraButton = this.findViewById(R.id.dial_button_extra);
        View otherButton = this.findViewById(R.id.dial_button_delete);
        // Lets account management adapt the extra button relative to the delete button. The two
        // views are looked up each time.
        Settings.accountManagement.adaptImageButton(extraButton, otherButton);
    }

    protected void fillAccountRegistrationText(String title, String extra,
                                               XML account) {
        // Hook for subclasses. This version ignores the account and joins title and extra.
        mAccountText.setText(title + extra);
    }

    protected void setCallButtonVisibility(boolean visible) {
        if (mButtonCall != null) {
            mButtonCall.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRegistrationStateChanged(String accountId, XML account,
                                           RegistrationState state) {
        // Refreshes the parent's open account selection dialog, if any, so its enabled accounts
        // match the new state.
        AccountsSelectionDialog dlg = ((MainTabActivity) getParent()).mAccountsSelectionDialog;
        if (dlg != null)
            dlg.fillEnabledAccounts(((MainTabActivity) getParent()));

        mRegistrationState = state;
        if (account == null) {
            mRegistrationState = RegistrationState.None;
        }

        if (mButtonCall != null) {
            // A call-capable state shows the call button, with the active text color when
            // configured. The cast is skipped silently if the button is not a TextView.
            if (canCallOutInState(mRegistrationState)) {
                setCallButtonVisibility(true);
                // code to change color text of call button
                if (Settings.changeCallButtonTextColor) {
                    try {
                        ((TextView) mButtonCall)
                                .setTextColor(getResources()
                                        .getColor(R.color.dialer_call_text_active));
                    } catch (ClassCastException e) {
                    }
                }
            } else {
                // Otherwise the button is shown only for cellular call-through, and the text uses
                // the inactive color.
                if (accountId != null
                        && CellularCapabilities.canPlaceCalls(DialerActivity.this)
                        && Instance.Registration.accountReadyForCallThrough(accountId)) {
                    setCallButtonVisibility(true);
                }
                else {
                    setCallButtonVisibility(false);
                }
                if (Settings.changeCallButtonTextColor) {
                    try {
                        ((TextView) mButtonCall)
                                .setTextColor(getResources()
                                        .getColor(R.color.dialer_call_text_inactive));
                    } catch (ClassCastException e) {
                    }
                }

            }
        }

        // Top bar click depends on enabled accounts. With none it opens a new provider. With one
        // it has no click action. With more than one it opens the account selector.
        if (Settings.clickableDialerTopBar) {
            int totalEnabledAccounts = Instance.Registration.getEnabledAccounts().length;
            mTopBar.setOnClickListener(totalEnabledAccounts > 0 ?
                    (totalEnabledAccounts > 1 ? mSelectProviderListener : null) :
                    mNewProviderListener);
        }

        String accountName = "";
        String customInfo = null;
        String balance = null;

        // No account shows only the None state label as the account name.
        if (account == null) {
            // a missing account is shown with the "None" state label.
            accountName = Softphone.getRegistrationStateLabel(account,
                    RegistrationState.None).toString();
        }
        else {
            String label = Softphone.getRegistrationStateLabel(account, state).toString();
            // The None state uses the label alone. Other states show the account title and the
            // label as extra info. Balance is fetched only when Registered or NotRegistered and
            // addBalance is set.
            if (state == RegistrationState.None) {
                accountName = label;
            }
            else {
                XML titleNode = account.getChild("title");
                if (titleNode != null) accountName = titleNode.getValue();

                if (state == RegistrationState.Registered
                        || state == RegistrationState.NotRegistered)
                    if (Settings.addBalance) {
                        balance = Settings.accountManagement
                                .getBalance(accountId);
                    }

                customInfo = label;
            }
        }

        // The label gets a " - " prefix only after a non-empty name. For example, name "Work" and
        // label "Registered" give "Work - Registered". With no label the extra text is empty.
        if (customInfo != null) {
            if (!accountName.equals("")) customInfo = " - " + customInfo;
        }
        else customInfo = "";

        XML forwarding = account == null ? null : account.getChild("forwardingNumber");

        // Forwarding shows when it is enabled globally or the account has a forwarding number, and
        // only while Registered or in PushHandshake. It then replaces the extra text with the
        // Forwarding label.
        if ((SoftphoneApplication.sAppContext.forwardingEnabled.get() || (forwarding
                != null && forwarding.getValue().length() > 0))
                && (state.equals(RegistrationState.Registered) || state
                .equals(RegistrationState.PushHandshake))) customInfo = " - "
                + Softphone.getRegistrationStateLabel(account,
                RegistrationState.Forwarding).toString();

        if (mAccountText != null) {
            fillAccountRegistrationText(accountName, customInfo, account);
        }

        // A known rate is shown ahead of the balance. With neither, the text is cleared.
        if (balance == null && mRate == null) {
            mBalanceText.setText("");
        } else
            mBalanceText.setText(mRate != null ? mRate : balance);
    }

    /**
     * Only None and Unauthorized block outgoing calls. Every other state counts as able to call.
     */
    public boolean canCallOutInState(RegistrationState state) {
        switch (state) {
            case None:
            case Unauthorized:
                return false;

            default:
                return true;
        }
    }

    private void setupVoicemailButtonForAccount(String accountId) {
        if (mButtonVoiceMail != null) {
            boolean messages = false;
            int vmCount = 0;

            String voiceMailNumber = "";
            // The account XML number is preferred. The core record supplies a fallback number, the
            // waiting flag and the new message count.
            if (accountId != null) {
                XML account = Instance.Registration.findAccount(accountId);
                if (account != null)
                    voiceMailNumber = account
                            .getChildValue("voiceMailNumber");

                // Load the account information from the core to look if there
                // are new voice messages
                Voicemail.Record vm = Instance.Registration.getVoicemail(accountId);
                if (vm != null) {
                    if (TextUtils.isEmpty(voiceMailNumber)) {
                        voiceMailNumber = vm.account;
                    }
                    messages = vm.messagesWaiting;
                    vmCount = vm.newMessages;
                }
            }

            // The button shows when messages are waiting or it is set always visible, and only
            // with a known number. The badge shows the count, for example "3", or the vm text when
            // the count is zero, and hides when nothing waits.
            if ((SoftphoneApplication.sAppContext.voiceMailButtonAlwaysVisible.get() || messages)
                    && !TextUtils.isEmpty(voiceMailNumber)) {
                BadgeView newVoiceCounter = (BadgeView) findViewById(R.id.new_voice_messages);
                newVoiceCounter.setVisibility(messages ? View.VISIBLE
                        : View.GONE);
                newVoiceCounter.setText(vmCount > 0 ? vmCount + "" : getResources()
                        .getString(R.string.vm));
                mButtonVoiceMail.setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.new_voice_messages)).setText("");
                mButtonVoiceMail.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVoicemail(String account) {
        // Only notifications for the current default account update the button.
        if (account.equals(Instance.Registration.getDefaultAccount())) {
            setupVoicemailButtonForAccount(account);
        }
    }

    protected void updateDeleteButton(LinearLayout.LayoutParams params) {

        // Hook for subclasses. By default it applies the params to the country layout.
        mCountryLayout.setLayoutParams(params);
    }

    protected void updateScrossAndFlag(String flag, boolean empty) {
        // The country area shows only with a flag, the globe setting on and the text box not being
        // edited.
        if (flag != null
                && SoftphoneApplication.sAppContext.globe.get()
                && !mTextDial.isEditing()) {
            String country = flag;
            Drawable image = null;

            // A flag of the form name|path splits into a display name and an asset image path.
            // Without '|', the whole flag is both the name and the key into the flag assets.
            int separator = flag.indexOf('|');
            if (separator != -1) {
                country = flag.substring(0, separator);
                String imagePath = flag.substring(separator + 1);
                image = (new URL("asset:" + imagePath)).asDrawable();
            } else {
                image = Assets.Images.Flags.get(flag).asDrawable();
            }

            mCountryText.setText(country);
            if (image != null) {
                mFlagImage.setVisibility(View.VISIBLE);
                mFlagImage.setImageDrawable(image);
            } else {
                mFlagImage.setVisibility(View.INVISIBLE);
            }
            mCountryLayout.setVisibility(View.VISIBLE);

        } else {
            mCountryLayout.setVisibility(View.INVISIBLE);
        }

        // The clear cross is hidden when it becomes empty and shown with new params when text
        // appears. Both changes happen only on a real visibility change, so layout params are not
        // rebuilt on every keystroke.
        if (Settings.hideDeleteScross) {
            mCrossImage.setVisibility(View.GONE);
        } else {
            if (empty) {
                if (mCrossImage.getVisibility() == View.VISIBLE) {
                    mCrossImage.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mCrossImage.getVisibility() != View.VISIBLE) {

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            mCrossImage.getWidth(),
                            LinearLayout.LayoutParams.FILL_PARENT);
                    updateDeleteButton(params);
                    mCountryLayout.setLayoutParams(params);
                    mCrossImage.setVisibility(View.VISIBLE);

                }
            }
        }
        // With the backspace right of the number, the delete button hides while the box is empty.
        // That setting requires mButtonDelete to exist.
        if (Settings.backspaceRightofNumber) {
            mButtonDelete.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void addNumberChar(char c) {
        Log.debug(TAG, "Dialing: %c", c);
        mTextDial.addChar(c);

        // A service code is checked only when '#' is typed. A recognized code is cleared from the
        // box after it runs.
        if (c == '#') {
            if (handleSpecialNumber(mTextDial.getText())) {
                Log.info(TAG, "Special Code: %s", mTextDial.getText());
                mTextDial.setText("");
            }
        }
    }

    private boolean handleSpecialNumber(String number) {
        // The code needs more than three characters, a leading "*#" and a trailing "#". "*#06#"
        // becomes "06". "*##" is too short, and unknown codes return false so the text stays.
        if (number.length() > 3 && number.startsWith("*#")
                && number.endsWith("#")) {
            number = number.substring(2, number.length() - 1);
            if (number.equals("06")) {
                // Shows the IMEI, or the none string when it is null, followed by the unique id.
                String imei = Instance.System.getImei();
                String msg = String.format(AndroidUtil.getString(R.string.imei),
                        imei == null ? AndroidUtil.getString(R.string.imei_none) : imei) + "\n";
                msg += AndroidUtil.formatString(R.string.unique_id, Instance.System.getUniqueId());
                showSpecialCodeDialog(msg);
            }
            else if (number.equals("5644464")) {
                // Toggles core logging and reports the new state.
                boolean enabled = !Instance.Log.isEnabled();
                Instance.Log.setEnabled(enabled);
                showSpecialCodeDialog(
                        enabled ? R.string.logging_enabled : R.string.logging_disabled);
            }
            else if (number.equals("2226868")) {
                // Opens the preference key dialog for the default account, or shows a toast if
                // there is none.
                String defAccount = Instance.Registration.getDefaultAccount();
                if (defAccount == null) {
                    AndroidUtil.toast(false, R.string.no_active_account);
                }
                else {
                    PrefKeyDialog dlg = new PrefKeyDialog(this, defAccount);
                    dlg.show();
                }
            }
            else if (number.equals("7733539")) {
                // Opens the preference key dialog with no account.
                PrefKeyDialog dlg = new PrefKeyDialog(this, null);
                dlg.show();
            }
            else {
                return false;
            }
            return true;
        }
        return false;
    }

    public void showSpecialCodeDialog(int msg) {
        showSpecialCodeDialog(AndroidUtil.getString(msg));
    }

    public void showSpecialCodeDialog(String msg) {
        // Info alert with a single OK button. The text size of its buttons is adjusted after
        // show().
        AlertDialog d = Util.createAlertDialog(this, null, msg, null, null,
                R.string.ok, null);
        d.setIcon(android.R.drawable.ic_dialog_info);
        d.show();
        TextUtil.updateTextSizeButton(d);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the listeners stops callbacks while the screen is not visible. onResume
        // registers them again.
        Softphone.setRegistrationListener(null);
        Softphone.setBalanceListener(null);

        SoftphoneApplication.sInstance.setVoicemailListener(null);

        // Stops a delete repeat that is still running so it cannot keep erasing in the background.
        if (mDeleteRunnable != null) {
            AndroidUtil.handler.removeCallbacks(mDeleteRunnable);
            mDeleteRunnable = null;
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
        // Stops any core DTMF tone still playing if the key was never released.
        Instance.Audio.dtmfOff();

    }

    @Override
    protected void onDestroy() {
        // Persists the typed number before teardown. The first layout after the next onCreate
        // restores it.
        saveCurrentNumber(mTextDial.getText());
        SoftphoneApplication.removeSettingsObserver(this);
        if (sInstance == this)
            sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time. Switch accounts shows only with more than one enabled
        // account.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialer_menu, menu);
        if (Instance.Registration.getEnabledAccounts().length > 1) {
            menu.findItem(R.id.menu_switch_accounts).setVisible(true);
        } else {
            menu.findItem(R.id.menu_switch_accounts).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void onMenuExit() {
        // With confirmation enabled, termination and finishing the parent wait for the exit
        // button. Otherwise both happen at once.
        if (SoftphoneApplication.sAppContext.confirmExit.get()) {
            AlertDialog adlg = Util.createAlertDialog(DialerActivity.this,
                    R.string.really_exit, R.string.exit_warning,
                    Settings.exitCancelResource, null, R.string.exit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            Util.terminate();
                            getParent().finish();

                        }
                    });

            adlg.show();
            TextUtil.updateTextSizeButton(adlg);

        } else {
            Util.terminate();
            getParent().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_dialer_exit) {
            onMenuExit();
            return true;
        } else if (i == R.id.menu_dialer_hide) {
            // Hide finishes the tab parent without calling Util.terminate.
            getParent().finish();
            return true;
        } else if (i == R.id.menu_settings) {
            startSettingsFromPlist();
            return true;
        } else if (i == R.id.menu_switch_accounts) {
            if (getParent() != null && getParent() instanceof MainTabActivity)
                ((MainTabActivity) getParent()).showAccountsSelectionDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBalance(String account) {
        // A balance change only redraws the account line, without notifying the application.
        changeRegistrationGui(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Stores the quick dial item saved by the edit activity that the add button opened.
        QuickDialUtil.saveInOnActivityResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSettingsChanged() {
        updateOnTouchListeners();
        if (mButtonCallGsm != null)
            mButtonCallGsm.setVisibility(
                    SoftphoneApplication.sAppContext.showGSMButton.get() ?
                            View.VISIBLE : View.GONE);
    }

    @Override
    public String getName() {
        // Fixed name returned for this screen.
        return "Keypad";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Safe before onCreate has found the text box, thanks to the null check.
     */
    public void clearPhoneNumberOnDial() {
        if (mTextDial != null) {
            mTextDial.setText("");
        }
    }

    /**
     * BACK watchdog. Long BACK press exits the app.
     */
    @Override
    protected boolean onBackLongPressed() {
        // A long BACK press always counts as handled.
        maybeExitApp();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // headset button press simulates a touch on the call button
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // The headset button does something only while the call button is visible. It
                // sends a synthetic down and then an up at the button's center, so the call
                // listener sees a tap. The key is consumed either way.
                if (mButtonCall.getVisibility() == View.VISIBLE) {
                    float tx = mButtonCall.getWidth() / 2f;
                    float ty = mButtonCall.getHeight() / 2f;

                    mButtonCall
                            .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_DOWN,
                                    tx, ty, 0));
                    mButtonCall
                            .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP,
                                    tx, ty, 0));
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * repeating delete button handler
     *
     * @param view  button delete view
     * @param event handled touch event
     */
    protected boolean deleteTouchHandler(View view, MotionEvent event) {

        // The delete button is marked pressed on ACTION_DOWN and unpressed on ACTION_UP or
        // ACTION_CANCEL. Moves are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mButtonDelete.setPressed(true);

                // A second down while a repeat is running, or a press on an empty box, starts
                // nothing new.
                if (mDeleteRunnable == null) {
                    if (!mTextDial.getText().isEmpty()) {
                        mDeleteRunnable = new Runnable() {

                            // The interval starts at 500 ms and drops by 80 per deletion with a
                            // floor of 80. The sequence is 420, 340, 260, 180, 100, then 80 from
                            // then on.
                            int sleepTime = 500;
                            int startTimeReduce = (int) MIN_DELETE_REPEAT_TIME;

                            @Override
                            public void run() {
                                // The task ends itself when the text runs out, clearing the field
                                // so the next press can start again.
                                if (mTextDial.getText().isEmpty()) {
                                    mDeleteRunnable = null;
                                } else {
                                    mTextDial.deleteChar();
                                    if (sleepTime > MIN_DELETE_REPEAT_TIME)
                                        sleepTime = Math.max(sleepTime - startTimeReduce, (int) MIN_DELETE_REPEAT_TIME);
                                    AndroidUtil.handler
                                            .postDelayed(this, sleepTime);
                                }
                            }
                        };
                        // First time just delete one char
                        AndroidUtil.handler.post(mDeleteRunnable);
                    }

                }
                // the event was handled
                return true;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mButtonDelete.setPressed(false);
                if (mDeleteRunnable != null) {
                    AndroidUtil.handler.removeCallbacks(mDeleteRunnable);
                    mDeleteRunnable = null;
                }
                return true;

            default:
                break;
        }
        return false;
    }


    /**
     * Call button listener: dials the typed number through DialOnTouchListener. Any gesture on an
     * empty box recalls the last dialed number instead.
     */
    private class SipButtonTouchListener extends DialOnTouchListener {

        public SipButtonTouchListener() {
            super(DialerActivity.this);
        }

        @Override
        protected Call.History.Record getHistoryRecord(View touchedView) {
            String number = mTextDial.getText();
            // Dialing with no number is refused with an exception. The tap handlers below recall a
            // number first, so an empty box does not reach this point from them.
            if(TextUtils.isEmpty(number)) {
            	throw new RuntimeException("Dialing empty string");            	
            }

            return QuickdialCallEntry.createFromNumber(number);
        }

        // Check whether the dial text is empty
        // and load the last dialed number into it
        // It returns true if the number has been loaded, or false if the text is not empty
        private boolean recallNumberIfEmpty() {
            String number = mTextDial.getText();
            if (TextUtils.isEmpty(number)) {
                loadLastCalledNumber();
                return true;
            }
            return false;
        }

        @Override
        protected void onTap(View v) {
            // Each gesture recalls the number instead of dialing when the box is empty. A second
            // gesture then dials it.
            if (recallNumberIfEmpty()) return;
            super.onTap(v);
        }

        @Override
        protected void onDoubleTap(View v) {
            if (recallNumberIfEmpty()) return;
            super.onDoubleTap(v);
        }

        @Override
        protected void onLongPress(View v) {
            if (recallNumberIfEmpty()) return;
            super.onLongPress(v);
        }
    }

// ===========================================================================
// GSM button
// ===========================================================================

    private final class GsmButtonTouchListener extends SipButtonTouchListener {

        private GsmButtonTouchListener() {
            super();
        }

        /**
         * Same record as the call button: the typed number, never empty.
         */
        @Override
        protected Call.History.Record getHistoryRecord(View touchedView) {
            return super.getHistoryRecord(touchedView);
        }


        @Override
        protected DialActionSet dialActionSetForSingleTap() {
            // The configured GSM tap action is stored under both the "" and "gsm" keys. The long
            // press and double tap sets below follow the same pattern with their own settings.
            DialActionSet das = new DialActionSet();
            das.put("", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
            das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
            return das;
        }

        @Override
        protected DialActionSet dialActionSetForLongPress() {
            DialActionSet das = new DialActionSet();
            das.put("", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get()));
            das.put("gsm",
                    Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get()));
            return das;
        }

        @Override
        protected DialActionSet dialActionSetForDoubleTap() {
            DialActionSet das = new DialActionSet();
            das.put("", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get()));
            das.put("gsm",
                    Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get()));
            return das;
        }

    }
}
