package cz.dorvezo.softphone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.method.DialerKeyListener;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.components.SizeChangerLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.util.Calendar;

/**
 * This class per-instance glue layer between libsoftphone, module and GUI classes.
 * Extending this class is the proper way to implement any market specific VoIP
 * customization.
 */
public class AccountManagement {
    /**
     * Determine whether switching accounts can happen
     */
    public boolean allowSwitchAccounts()
    {
        return SoftphoneApplication.sAppContext.maxAccounts.get() != 1;
    }

    /**
     * Provide a balance string of the account.
     *
     * @param account gets the registration account
     * @return string or null if there isn't any
     */
    public String getBalance(String account) {
        Balance.Record b = Instance.Registration.getBalance(account);
        return b == null ? null : b.balanceString;
    }

    /**
     * Get the balance to show during a call.
     *
     * @param account the registration account
     * @return the balance string of the account, or null if there isn't any
     */
    public String getInCallBalance(String account, String callee, RateCache.RateQueryCallcack callback, RateCache rateCache)
    {
        return getBalance(account);
    }

    /**
     * Get the basic rate for this callee.
     *
     * @param callee the remote to get the rate
     * @param callback the callback triggered when the query result arrives
     * @return false if the rate is synchronously available, true if the rate will be obtained asynchronously.
     */
    public boolean getNumberRate(String callee, RateCallback callback)
    {
        return false;
    }

    public static interface RateCallback
    {
        public void onRate(String callerId, String rateText);
    }

    /**
     * Hook for requesting a coupon; does nothing by default.
     */
    public void couponRequest(Context activity)
    {
    }

    /**
     * Hook for modifying the appearance of an image button; does nothing by default.
     */
    public void adaptImageButton(View button, View todayContainer)
    {
    }

    public boolean isUsernameEmpty(String acc) {
        return acc == null || acc.equals("");
    }

    protected void addDefaultRingtones()
    {
        Resources r = SoftphoneApplication.sInstance.getResources();

        Instance.Ringtones.registerRingtone(R.raw.ringtone_bb, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_bb), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_bl, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_bl), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_br, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_br), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_cy, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_cy), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_dd, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_dd), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_dm, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_dm), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_dr, Instance.Ringtones.Format.WaveformAudio, r.getString(R.string.ringtone_dr), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_hc, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_hc), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_jz1, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_jz1), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_jz2, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_jz2), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_jz3, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_jz3), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_op, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_op), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_ra, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_ra), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_rp, Instance.Ringtones.Format.WaveformAudio, r.getString(R.string.ringtone_rp), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_sb, Instance.Ringtones.Format.CoreAudio, r.getString(R.string.ringtone_sb), 0, 0);
    }

    /**
     * Register resource ringtones, choose the default incoming ringtone.
     */
    public void initRingtones()
    {
        addDefaultRingtones();

        if(Instance.Ringtones.getDefaultCallHandle().equals("default"))
        {
            Instance.Ringtones.setDefaultCallHandle(R.raw.ringtone_jz1);
            Instance.Ringtones.save();
        }
    }

    /**
     * Hook for sanitizing the account; does nothing by default.
     * @param account the index of the account to sanitize
     */
    public void sanitizeAccount(int account) {
    }

    /**
     * Get the character-level dialer key listener for editing the phone number for this
     * particular market.
     *
     * @return key listener
     */
    public KeyListener getDialerKeyListener()
    {
        return new DialerKeyListener();
    }

    /**
     * Process the changes to the dialer; does nothing by default.
     */
    public void dialerTextChanged(String text)
    {
    }

    /**
     * Start activity with parameters for new account creation.
     */
    public void registerNewAccount(Activity activity)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(Settings.registrationUrl));
        intent.setClass(activity, EmbededBrowserActivity.class);
        activity.startActivityForResult(intent, MainTabActivity.REQUEST_CODE_CUSTOM_REGISTER);
    }

    /**
     * Initialization that has to be done after C++ code is loaded.
     */
    public void initAfterCppLoaded()
    {
    }

    public void setExpanded(CallActivity a, boolean expanded)
    {
    }

    public void createAboutScreen(AboutActivity aboutActivity)
    {
        aboutActivity.setContentView(R.layout.about);

        String version = String.format(AndroidUtil.getString(R.string.version), AndroidUtil.getApplicationVersion());

        aboutActivity.setTextViewString(R.id.about_line1, SoftphoneApplication.sAppContext.showDorvezo.get() ? AndroidUtil.formatString(R.string.about_copyright, Calendar.getInstance().get(Calendar.YEAR)) : AndroidUtil.getApplicationName());
        aboutActivity.setTextViewString(R.id.about_line2, SDK.build == 0 ? AndroidUtil.formatString(R.string.version_development, version) : AndroidUtil.formatString(R.string.version_build, version, SDK.build));
        aboutActivity.setTextViewString(R.id.about_line3, AndroidUtil.formatString(R.string.version_android, Build.VERSION.RELEASE, Instance.System.getCpuVersion()));
    }

    /**
     * Listener layout resizer for statically positioned controls.
     */
    public class ChangeLayoutListenerStatic extends ChangeLayoutListener
    {
        public ChangeLayoutListenerStatic(Activity activity, int layout)
        {
            super(activity, layout);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            if(oldw == 0 && oldh == 0 || CallActivity.sMinBottomLayoutHeight > h)
            {
                if(CallActivity.sMinBottomLayoutHeight < 0 || CallActivity.sMinBottomLayoutHeight > h)
                {
                    CallActivity.sMinBottomLayoutHeight = h;
                }

                fixLayout(CallActivity.sMinBottomLayoutHeight);
            }
        }
    }

    /**
     * Listener layout resizer for dynamically positioned controls.
     */
    public class ChangeLayoutListener implements SizeChangerLayout.OnSizeChangedListener
    {
        Activity mActivity;
        int mLayout;

        public ChangeLayoutListener(Activity activity, int layout)
        {
            mActivity = activity;
            mLayout = layout;
        }

        protected void fixLayout(final int h)
        {
            /*
             * WARNING: do not directly change the layout inside the listener.
             * Schedule the layout change using a handler.
             */
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    View inflatableLayout = mActivity.findViewById(mLayout);
                    ViewGroup.LayoutParams vl = inflatableLayout.getLayoutParams();
                    vl.height = h;
                    inflatableLayout.setLayoutParams(vl);
                }
            });
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            if(oldw == 0 && oldh == 0)
                fixLayout(h);
        }
    }
}
