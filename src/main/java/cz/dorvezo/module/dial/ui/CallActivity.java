/*
 * Runs the in-call screen. A static list of calls and conference groups (sList) and the current
 * selection (sSelectedItem) are shared across instances, and updateControls turns the engine's
 * view of the selected item into button visibility through a CallStates set from
 * getCallStateFunctions or getGroupStateFunctions. Engine callbacks registered in onResume (state,
 * hold, repository, media, route, rate, transfer) and a one-second timer that posts run() feed
 * that same path. Clicks, dial-pad touches and headset keys act on calls through Instance.Calls
 * and Instance.Audio, then re-run updateControls. onCreate processes the launching intent through
 * onNewIntent before it wires any listener, and it finishes at once when that leaves no selected
 * call.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.ali.internal.EntropyLogger;
import cz.dorvezo.components.InCallButton;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.receiver.MediaButtonsReceiver;
import cz.dorvezo.data.call.CallItem;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.data.call.Group;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.CodecStrings;
import cz.dorvezo.libsoftphone.data.NatTraversalStatus;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.module.settings.ui.components.ButtonImageSpan;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.InCallSensorsListener;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.video.IncomingVideoCallView;
import cz.dorvezo.video.OutgoingVideoCallView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for engine events, pager pages, radio changes, clicks and
 * dial-pad touches, and a Runnable for the timer tick. It also implements IWhitelabelCallActivity,
 * so it can serve as the default for mWhitelabelCallActivity when onCreate cannot load the
 * reflective replacement.
 */
public class CallActivity extends SoftphoneListActivity implements IncomingVideoCallView.IncomingVideoListener, Softphone.CallTransferListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, Softphone.CallStateListener, Softphone.CallRepositoryListener, Runnable, Softphone.CallHoldListener, Softphone.CallRateListener, Softphone.AudioRouteListener, Softphone.MediaStatusListener
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                   , IWhitelabelCallActivity {

    /**
     * Ids from 1000 to 1004 go to showDialog and are resolved in onCreateDialog. The audio route
     * chooser uses the literal id 5001 in both onClick and onCreateDialog, so no new id here may
     * take that value.
     */
    public static final int DIALOG_SECURE_INFO = 1000;
    public static final int DIALOG_CALLER_ID = 1001;
    public static final int DIALOG_ATT_TRANSFER_SINGLE_CALL = 1002;
    public static final int DIALOG_ATT_TRANSFER_GROUP_CALL = 1003;
    public static final int DIALOG_VIDEO_OPTION = 1004;

    /**
     * Intent extra keys. call() and onNewIntent read them. onSaveInstanceState strips the call and
     * account ids so that a recreated activity does not reopen the same call.
     */
    public static final String INTENT_EXTRA_CALL_ENTRY = "callEntry";
    /**
     * When this boolean extra is true, a failed outgoing call does not redirect to the main tab
     * activity with the number prefilled.
     */
    public static final String INTENT_EXTRA_CALL_FROM_SOFTPHONE = "callFromSoftphone";
    public static final String INTENT_EXTRA_ACCOUNT_ID = "accountId";
    public static final String INTENT_EXTRA_CALL_ID = "callId";
    /**
     * call() reads these two booleans only when no DesiredMedia is passed in. They form the
     * Call.DesiredMedia(incoming, outgoing) pair for a new call, and each defaults to false.
     */
    public static final String INTENT_EXTRA_DESIRED_MEDIA_TYPE_OUTGOING = "desiredMediaOutgoingVideo";
    public static final String INTENT_EXTRA_DESIRED_MEDIA_TYPE_INCOMING = "desiredMediaIncomingVideo";

    /**
     * Window in milliseconds within which a second headset-hook release counts as a double press.
     * onKeyUp schedules the single-press action 10 ms after this window, so a second press can
     * cancel it first.
     */
    public static final long DOUBLE_CLICK_DELAY = 500;
    public static final Log.Tag TAG = new Log.Tag(CallActivity.class);
    public static final int QUERY_TOKEN = 1;
    public static final int RING_TOKEN = 2;
    /**
     * The item the controls act on, either a single call or a Group. It is static and shared with
     * sList, and most handlers dereference it without a null check, so it must be set before
     * onResume registers the engine listeners.
     */
    public static CallItem sSelectedItem;
    /**
     * sSecurity and sZrtpCallerId are read only by the DIALOG_SECURE_INFO branch of
     * onCreateDialog. Both must be set before that dialog is shown, or the branch dereferences
     * null.
     */
    public static SecurityStatus sSecurity;
    public static String sZrtpCallerId;
    /**
     * Ordered list of displayed call items. New and selected items are moved to index 0. After
     * join(), a Group entry sits at index 0, followed by its member calls as separate entries. The
     * list is emptied through onCallRepositoryChanged, and an empty list makes onResume and
     * onCallRepositoryChanged finish the activity.
     */
    public static final ArrayList<CallItem> sList = new ArrayList<CallItem>();
    /**
     * Time of the previous headset-hook release. It is static, so the double-press timing carries
     * over between activity instances.
     */
    private static long sLastButtonClick = 0;
    public CallAdapter mAdapter;
    public IWhitelabelCallActivity mWhitelabelCallActivity;
    public RadioGroup mWorkspace;
    public RadioButton mWorkspaceKeypad;
    public RadioButton mWorkspaceVolume;
    public RadioButton mWorkspaceFunctions;
    public InCallButton mMainView;
    public InCallButton mMuteView;
    public InCallButton mSpeakerView;
    public InCallButton mVideoView;
    public InCallButton mKeypadView;
    public InCallButton mHoldView;
    public InCallButton mRecordView;
    public InCallButton mJoinView;
    public InCallButton mSplitView;
    public InCallButton mTransferView;
    public InCallButton mAttendedTransferView;
    public ViewSwitcher mGroupView;
    public View mAnswerView;
    public View mAnswerVideoView;
    public View mForwardView;
    public View mIgnoreView;
    public View mRejectView;
    public View mRetryView;
    public View mCloseView;
    public View mHangupView;
    public View mBackView;
    public View mVideoHangupView;
    public View mSwitchView;
    public TextView mHangupCall;
    public Timer mTimer;
    public View mControls;
    public InCallButton mMainViewVideoFullScreen;
    public InCallButton mMuteViewVideoFullScreen;
    public InCallButton mSpeakerViewVideoFullScreen;
    public InCallButton mVideoViewVideoFullScreen;
    public View mSettingsMenuFullScreen;
    public TextView mSwitchButton;
    public ListView mListView;
    public LinearLayout mListLayout;
    public ViewPager mPager;
    public ContentResolver mContentResolver;
    protected IncomingVideoCallView mIncomingVideoCallNormalView;
    protected IncomingVideoCallView mIncomingVideoCallView;
    protected OutgoingVideoCallView mOutgoingVideoCallView;
    protected View mVideoBorderFrame;
    public FrameLayout mCallParentLayout;
    public View mDismissView;
    public View mTrustView;
    public View mDontTrustView;
    public View mVerified;
    public TextView mMessageTitle;
    public TextView mMessageText;
    public TextView mMessageCallerId;
    public View mActionLayout;
    public View mActionBackgroundLayout;
    protected FrameLayout mPagerContainer;
    public View mSwLockLayout;
    public View mPressMenuView;
    /**
     * Main-thread handler that runs the delayed single-press action for the headset hook key.
     */
    public final Handler mHandler = new Handler();
    /**
     * mSelectedRoute and mAudioRoutes are filled when dialog 5001 is built. The chooser's click
     * index maps straight into mAudioRoutes, so the array must not change while that dialog is
     * open.
     */
    public AudioRoute mSelectedRoute;
    public AudioRoute[] mAudioRoutes;

    /**
     * Set by a second hook release inside DOUBLE_CLICK_DELAY. The delayed single-press runnable
     * checks it and does nothing when it is set.
     */
    private boolean mHasDoubleClick = false;

    /**
     * Becomes true when the SAS is confirmed through the verified button, the caller-id dialog, or
     * a cached result in showZrtpGui. onOptionsItemSelected and the caller-id dialog's cancel
     * button both read it.
     */
    private boolean mPartyVerified = false;

    public static int sMinBottomLayoutHeight = -1;

    /**
     * Mirrors whether the list is expanded by a row tap. updateControlListeners uses it to show
     * the tap-catching overlay, and a tap on that overlay collapses the list again.
     */
    private boolean isCallListShown = false;

    private SensorsListener mSensorsListener;

    /**
     * Desired media per call id, saved in onPause so onResume can restore it. Entries stay after
     * restore, so a later pause overwrites them.
     */
    private HashMap<String, Call.DesiredMedia> mDesiredMediaHashMap = new HashMap<String, Call.DesiredMedia>();

    /**
     * Keyed by the toString() of CameraInfo.Position.Front or Back. Only those two positions are
     * stored, and a later camera at the same position replaces an earlier one.
     */
    private HashMap<String, CameraInfo> mAvailableCameras = null;

    /**
     * Answer labels with a camera icon span. setSpannableStringsForAnswerButtons builds them on
     * the first updateControls that finds either one null.
     */
    SpannableString mAnswerVoiceString = null;
    SpannableString mAnswerVideoString = null;

    /**
     * Parallel lists in the order main, mute, speaker, video. Entry i of the full-screen list
     * pairs with entry i of the normal list when onVideoRotationChanged needs a fallback pivot
     * size.
     */
    ArrayList<ImageView> mFullScreenImageViews = null;
    ArrayList<ImageView> mNonFullScreenImageViews = null;
    
    /**
     * While true, setToVideoLayout switches to full-screen video. The full-screen main button
     * clears it, and answering with video or picking full screen in the video dialog sets it.
     */
    private boolean mFullScreenVideoState = false;

    /**
     * Serves the pager's existing child views as pages instead of inflating new ones. Each child
     * is tagged with its layout index. Tag 1 is the main page, tag 0 is dropped when the keypad is
     * disabled and tag 2 when volume is disabled, and dropped views move to mDisabled until
     * setEnabled runs again.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {

        private final ArrayList<View> mDisabled;
        private final ArrayList<View> mEnabled;

        /**
         * The order of the pager's children at construction fixes every tag. The adapter must
         * therefore be built after the layout is inflated and before any child is reordered.
         */
        public WorkspaceAdapter(ViewPager pager) {
            int count = pager.getChildCount();

            mDisabled = new ArrayList<View>(count);
            mEnabled = new ArrayList<View>(count);

            for (int i = 0; i < count; i++) {
                View view = pager.getChildAt(i);

                view.setTag(i);

                mEnabled.add(view);
            }
        }

        /**
         * Starts each call by putting every view back into mEnabled in tag order, then removes the
         * keypad and volume pages as the flags require. Only a change in the enabled count
         * triggers notifyDataSetChanged. For example, with 3 pages and keypad off, the count drops
         * from 3 to 2, and the pager re-asks getItemPosition, where the removed view gets
         * POSITION_NONE.
         */
        public void setEnabled(ViewPager pager, CallStates functions) {
            int enabled = mEnabled.size();

            mEnabled.addAll(mDisabled);
            mDisabled.clear();

            Collections.sort(mEnabled, new Comparator<View>() {

                public int compare(View view1, View view2) {
                    // The tags are the Integers set in the constructor, so subtraction gives
                    // ascending layout order. Every child therefore needs its tag intact.
                    return (Integer) view1.getTag() - (Integer) view2.getTag();
                }

            });

            if (!functions.keypad) {
                int i = 0;
                for (View v : mEnabled) {
                    // Compares the Integer tag through its string form. "0" is the keypad page and
                    // "2" is the volume page. The loop stops at the first match, which is safe
                    // because mEnabled is modified there.
                    if (v.getTag().toString().equals("0")) {
                        mDisabled.add(mEnabled.remove(i));
                        break;
                    }
                    i++;
                }
            }

            if (!functions.volume) {
                int i = 0;
                for (View v : mEnabled) {
                    if (v.getTag().toString().equals("2")) {
                        mDisabled.add(mEnabled.remove(i));
                        break;
                    }
                    i++;
                }
            }

            if (enabled != mEnabled.size()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mEnabled.size();
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Hands back the already attached child and makes it visible. destroyItem only hides
            // the view, so pages are never detached from the pager.
            View view = mEnabled.get(position);

            view.setVisibility(View.VISIBLE);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((View) object).setVisibility(View.GONE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns no saved state, so the page set is rebuilt from the CallStates flags after
         * recreation rather than restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * A view moved to mDisabled reports POSITION_NONE, which makes ViewPager destroy (hide)
         * it. Enabled views report their current index after the sort in setEnabled.
         */
        @Override
        public int getItemPosition(Object object) {
            int position = mEnabled.indexOf(object);

            if (position == -1) {
                position = POSITION_NONE;
            }

            return position;
        }

        /**
         * Finds where the page tagged 1 sits among the enabled pages. With the keypad page
         * removed, for example, it returns 0 instead of 1. It returns -1 only when no enabled page
         * carries tag 1.
         */
        public int getMainIndex() {
            int count = getCount();

            for (int i = 0; i < count; i++) {
                Object tag = mEnabled.get(i).getTag();

                if ((tag instanceof Integer) && ((Integer) tag == 1)) {
                    return i;
                }
            }

            return -1;
        }

    }

    /**
     * List rows carry a ViewCall in their tag, set by the adapter. The per-row loops in the engine
     * callbacks read it to match rows to call ids.
     */
    private ViewCall getViewCall(View view) {
        return (ViewCall) view.getTag();
    }

    protected int getMainIndex() {
        WorkspaceAdapter adapter = (WorkspaceAdapter) mPager.getAdapter();

        return adapter.getMainIndex();
    }

    /**
     * True whenever the pager is not on the main page. updateControls then hides hangup and switch
     * and shows the back button, which onClick uses to return to the main page.
     */
    protected boolean showBackButton() {
        return mPager.getCurrentItem() != getMainIndex();
    }

    /**
     * Places an outgoing call and wraps it as a CallItem, or returns null. The account starts as
     * the default and is overridden by a non-empty account extra. An account of type "gv" places a
     * voice-only call, opens DialogActivity and returns null. Other accounts use the given media,
     * or media built from the two boolean extras when none is given.
     */
    public cz.dorvezo.data.call.Call call(final Call.History.Record entry, boolean fromIntent, Call.DesiredMedia desiredMedia) {
        cz.dorvezo.data.call.Call call;
        
        String accountId = Instance.Registration.getDefaultAccount();

        String callId = null;
        XML account = null;

        // With no default account, no call is attempted, and the code below treats the empty call
        // id as a failure.
        if (accountId != null && accountId.length() > 0) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String accId = extras.getString(INTENT_EXTRA_ACCOUNT_ID);
                if (accId != null && !accId.equalsIgnoreCase("")) {
                    accountId = accId;
                }
            }
            account = Instance.Registration.findAccount(accountId);
            if (account != null) {
                if (Util.getAccountType(account).equals("gv")) {
                    Instance.Calls.call(accountId, entry, Call.DesiredMedia.voiceOnly());
                    // This branch hands the user to a separate dialog screen and returns no call
                    // object, so callers see the same null as for a failure.
                    Intent intent = new Intent(this, DialogActivity.class);
                    intent.putExtra("dialog", 2);
                    startActivity(intent);

                    return null;
                } else {
                	if (desiredMedia == null) {
                        boolean mIncomingVideo = false;
                        boolean mOutgoingVideo = false;
                        if (extras != null) {
                            mIncomingVideo = getIntent().getExtras().getBoolean(INTENT_EXTRA_DESIRED_MEDIA_TYPE_INCOMING, false);
                            mOutgoingVideo = getIntent().getExtras().getBoolean(INTENT_EXTRA_DESIRED_MEDIA_TYPE_OUTGOING, false);
                        }
                        desiredMedia = new Call.DesiredMedia(mIncomingVideo, mOutgoingVideo);
                	}
                    callId = Instance.Calls.call(accountId, entry, desiredMedia);
                }
            }
        }

        // An empty or null call id means failure. A call started from an outside intent that did
        // not come from this app reopens the main tab with the callee's canonical number, so the
        // user can retry from there.
        if (callId == null || callId.equals("")) {
            Bundle extras = getIntent().getExtras();
            if (fromIntent && (extras == null || !extras.getBoolean(INTENT_EXTRA_CALL_FROM_SOFTPHONE))) {
                Intent i = new Intent(SoftphoneApplication.sInstance, Settings.getMainTabActivity());
                i.putExtra("INTENT_EXTRA_CALL_NUMBER", entry.callee.canonical());
                startActivity(i);
            }

            call = null;
        } else {
            // Only a successful call carries the resolved account XML into the Call item.
            call = new cz.dorvezo.data.call.Call(accountId, callId, account);
        }

        return call;
    }

    /**
     * Handles two intent shapes. An intent with a data URI is a dial request: its serialized
     * history record, or the number parsed from the intent, becomes a new outgoing call. Otherwise
     * the account and call id extras name an existing call, usually incoming. Both paths put the
     * resulting item at the front of sList and make it the selection.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null) {
                setIntent(intent);
                Call.History.Record callEntry = intent.getExtras() == null ? null : (Call.History.Record) intent.getExtras().getSerializable(INTENT_EXTRA_CALL_ENTRY);
                String phoneNumber = null;
                Call.History.Record numberCallEntry = null;
                if (callEntry == null) {
                    // phone was called from outside -> "native"
                    phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
                }
                if (phoneNumber != null) {
                    numberCallEntry = QuickdialCallEntry.createFromNumber(phoneNumber);
                }
                cz.dorvezo.data.call.Call call;
                if (callEntry != null) {
                    // Both dial paths pass fromIntent as true, so a failed attempt can redirect to
                    // the main tab before this activity finishes.
                    call = call(callEntry, true, null);
                } else {
                    call = numberCallEntry == null ? null : call(numberCallEntry, true, null);
                }
                if (call == null) {
                    finish();
                    return;
                }
                CallActivity.sSelectedItem = call;
            } else {
                // Controls are hidden only in full-screen video. Leaving that mode first lets a
                // newly surfaced call show its controls.
                boolean isInFront = (mControls.getVisibility() == View.VISIBLE);
                if (!isInFront) {
                	setToNormalLayout();
                }
                String accountId = intent.getStringExtra(INTENT_EXTRA_ACCOUNT_ID);
                if (accountId == null) {
                    return;
                }
                String callId = intent.getStringExtra(INTENT_EXTRA_CALL_ID);
                if (callId == null) {
                    return;
                }
                cz.dorvezo.data.call.Call call;
                try {
                    // An unknown call id is turned into an exception so that it shares one exit
                    // with failures in the Call constructor: finish and open the main tab.
                    if (!Instance.Calls.isValidCallId(callId)) {
                        throw new RuntimeException("Invalid call id");
                    }
                    call = new cz.dorvezo.data.call.Call(accountId, callId);
                } catch (RuntimeException e) {
                    finish();
                    startActivity(new Intent(this, Settings.getMainTabActivity()));
                    return;
                }
                // A call that has already ended is closed and not selected. The early return also
                // skips adding it to sList.
                if (Instance.Calls.getCallState(callId).isTerminal()) {
                    Instance.Calls.close(callId);
                    return;
                }
                CallActivity.sSelectedItem = call;
                // Tells the engine that the incoming call is now being presented, after the
                // selection is set.
                Instance.Calls.notifyIncomingRinging(callId);
            }
            // Runs for both intent shapes once a call is selected. Nothing here checks whether the
            // item is already in the list.
            CallActivity.sList.add(0, CallActivity.sSelectedItem);
        }

    }

    /**
     * Clears the data URI and call extras on the current intent. onCreate replays getIntent()
     * through onNewIntent when the activity is recreated. Without this it would dial again or
     * reselect a stale call. With the extras gone, the replay returns early at the missing account
     * id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Intent intent = getIntent();
        intent.setData(null);
        intent.removeExtra(INTENT_EXTRA_CALL_ID);
        intent.removeExtra(INTENT_EXTRA_ACCOUNT_ID);
    }

    /**
     * Uses the engine's current route when no route is given.
     */
    public void initSpeakerView() {
    	initSpeakerView(Instance.Audio.getAudioRoute());
    }
    
    /**
     * Brings the speaker button and its full-screen twin in line with whether the route is
     * Speaker. Each button is toggled only when its checked state differs, and the twins are
     * toggled together, which assumes they were already in step.
     */
    public void initSpeakerView(AudioRoute route) {
    	AudioRoute[] routes = Instance.Audio.getAvailableCallAudioRoutes();
    	
        int[] backgroundResources = new int[routes.length];
        int[] textResources = new int[routes.length];
        for (int i = 0; i < routes.length; i++) {
            switch (routes[i]) {
                case Speaker: backgroundResources[i] = R.drawable.call_speaker; textResources[i] = R.string.speaker; break;
                case Receiver: backgroundResources[i] = R.drawable.call_receiver; textResources[i] = R.string.receiver; break;
                case Headset: backgroundResources[i] = R.drawable.call_headset; textResources[i] = R.string.headset; break;
                case BluetoothSCO: backgroundResources[i] = R.drawable.call_bluetooth; textResources[i] = R.string.bluetooth; break;
            }
        }

        if (route.equals(AudioRoute.Speaker) && !mSpeakerView.isChecked()) {
            mSpeakerView.toggle();
            mSpeakerViewVideoFullScreen.toggle();
        } else if (!route.equals(AudioRoute.Speaker) && mSpeakerView.isChecked()) {
            mSpeakerView.toggle();
            mSpeakerViewVideoFullScreen.toggle();
        }
    }

    /**
     * Rebuilds the camera map each time it runs. Cameras at positions other than Front or Back are
     * skipped.
     */
    private void getCameraInfo() {
        mAvailableCameras = new HashMap<String, CameraInfo>(2);
        CameraInfo[] mAvailableCamerasInfo = Instance.Video.enumerateCameras();
        for (int i=0 ; i < mAvailableCamerasInfo.length; i++) {
            if (mAvailableCamerasInfo[i].position == CameraInfo.Position.Front)
                mAvailableCameras.put(CameraInfo.Position.Front.toString(), mAvailableCamerasInfo[i]);
            else if (mAvailableCamerasInfo[i].position == CameraInfo.Position.Back) 
                mAvailableCameras.put(CameraInfo.Position.Back.toString(), mAvailableCamerasInfo[i]);
        }
    }
        
    /**
     * The video hangup view must be an ImageButton, because the cast fails otherwise.
     */
    private void setSpannableforVideoHangup() {
        ((ImageButton) mVideoHangupView).setImageDrawable(Assets.Images.hangupIcon.asDrawable());
    }

    /**
     * Installs two drawable sets on each in-call button, state 0 for inactive and state 1 for
     * active, plus a text label. Business mode uses the top-button backgrounds and a different
     * add-call icon for the top row. Buttons marked non-checkable act as plain actions rather than
     * toggles.
     */
    public void addStateForCallButton() {
        Resources res = getResources();

        URL topButtonBgInactive;
        if (Util.isBusiness()) {
            topButtonBgInactive = Assets.Images.callTopButton;
        } else {
            topButtonBgInactive = Assets.Images.callButton;
        }

        URL topButtonBgActive;
        if (Util.isBusiness()) {
            topButtonBgActive = Assets.Images.callTopButtonActive;
        } else {
            topButtonBgActive = Assets.Images.callButtonActive;
        }

        Drawable[] inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Util.isBusiness() ? Assets.Images.business_callIconAddCall : Assets.Images.callIconAddCall, null);
        Drawable[] activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, null);
        mMainView.addState(0, inactiveDrawables);
        mMainView.addState(1, activeDrawables);
        mMainView.setText(R.string.main);
        mMainView.setStateDrawable(false);
        mMainView.setCheckable(false);

        // The full-screen main button shows a cancel-full-screen icon but shares the main button's
        // active drawables.
        inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.cancelVideoFullscreenIcon, null);
        mMainViewVideoFullScreen.addState(0, inactiveDrawables);
        mMainViewVideoFullScreen.addState(1, activeDrawables);
        mMainViewVideoFullScreen.setStateDrawable(false);
        mMainViewVideoFullScreen.setCheckable(false);
 

        inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.callIconMute, Assets.Images.led);
        activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, Assets.Images.ledGreen);
        mMuteView.addState(0, inactiveDrawables);
        mMuteView.addState(1, activeDrawables);
        mMuteView.setText(R.string.mute);
        mMuteView.setStateDrawable(false);

        // In business mode these lines are skipped, so the full-screen twin gets the very same
        // drawable arrays as the normal button. Otherwise fresh arrays with the same images are
        // built. The same pattern repeats for speaker and video.
        if (!Util.isBusiness()) {
            inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.callIconMute, Assets.Images.led);
            activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, Assets.Images.ledGreen);
        }
        mMuteViewVideoFullScreen.addState(0, inactiveDrawables);
        mMuteViewVideoFullScreen.addState(1, activeDrawables);
        mMuteViewVideoFullScreen.setStateDrawable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.callIconSpeaker, Assets.Images.led);
        activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, Assets.Images.ledGreen);
        mSpeakerView.addState(0, inactiveDrawables);
        mSpeakerView.addState(1, activeDrawables);
        mSpeakerView.setText(R.string.speaker);
        mSpeakerView.setStateDrawable(false);
        
        if (!Util.isBusiness()) {
            inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.callIconSpeaker, Assets.Images.led);
            activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, Assets.Images.ledGreen);
        }
        mSpeakerViewVideoFullScreen.addState(0, inactiveDrawables);
        mSpeakerViewVideoFullScreen.addState(1, activeDrawables);
        mSpeakerViewVideoFullScreen.setStateDrawable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.callIconCamera, Assets.Images.led);
        activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, Assets.Images.ledGreen);
        mVideoView.addState(0, inactiveDrawables);
        mVideoView.addState(1, activeDrawables);
        mVideoView.setText(R.string.video);
        mVideoView.setStateDrawable(false);

        if (!Util.isBusiness()) {
            inactiveDrawables = Util.getInCallButtonStateDrawable(topButtonBgInactive, Assets.Images.callIconCamera, Assets.Images.led);
            activeDrawables = Util.getInCallButtonStateDrawable(topButtonBgActive, null, Assets.Images.ledGreen);
        }
        mVideoViewVideoFullScreen.addState(0, inactiveDrawables);
        mVideoViewVideoFullScreen.addState(1, activeDrawables);
        mVideoViewVideoFullScreen.setStateDrawable(false);

        // The bottom-row buttons use the plain call button backgrounds in both modes. The record
        // button's active LED is red, while the others use green.
        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconKeypad, null);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, null);
        mKeypadView.addState(0, inactiveDrawables);
        mKeypadView.addState(1, activeDrawables);
        mKeypadView.setText(R.string.keypad);
        mKeypadView.setStateDrawable(false);
        mKeypadView.setCheckable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconHold, Assets.Images.led);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, Assets.Images.ledGreen);
        mHoldView.addState(0, inactiveDrawables);
        mHoldView.addState(1, activeDrawables);
        mHoldView.setText(R.string.hold);
        mHoldView.setStateDrawable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconRecord, Assets.Images.led);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, Assets.Images.ledRed);
        mRecordView.addState(0, inactiveDrawables);
        mRecordView.addState(1, activeDrawables);
        mRecordView.setText(R.string.record_small);
        mRecordView.setStateDrawable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconJoin, null);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, null);
        mJoinView.addState(0, inactiveDrawables);
        mJoinView.addState(1, activeDrawables);
        mJoinView.setText(R.string.join);
        mJoinView.setStateDrawable(false);
        mJoinView.setCheckable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconSplit, null);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, null);
        mSplitView.addState(0, inactiveDrawables);
        mSplitView.addState(1, activeDrawables);
        mSplitView.setText(R.string.split);
        mSplitView.setStateDrawable(false);
        mSplitView.setCheckable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconXfr, null);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, null);
        mTransferView.addState(0, inactiveDrawables);
        mTransferView.addState(1, activeDrawables);
        mTransferView.setText(res.getString(R.string.transfer));
        mTransferView.setStateDrawable(false);
        mTransferView.setCheckable(false);

        inactiveDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButton, Assets.Images.callIconAttXfr, null);
        activeDrawables = Util.getInCallButtonStateDrawable(Assets.Images.callButtonActive, null, null);
        mAttendedTransferView.addState(0, inactiveDrawables);
        mAttendedTransferView.addState(1, activeDrawables);
        mAttendedTransferView.setText(res.getString(R.string.attended_transfer));
        mAttendedTransferView.setStateDrawable(false);
        mAttendedTransferView.setCheckable(false);
    }

    /**
     * Collects the icon views of the four top-row buttons in the same order for both layouts.
     * onVideoRotationChanged relies on that index pairing.
     */
    private void getFullScreenImageViews(){
    	mFullScreenImageViews = new ArrayList<ImageView>();
    	mFullScreenImageViews.add(mMainViewVideoFullScreen.getImageViewIcon());
    	mFullScreenImageViews.add(mMuteViewVideoFullScreen.getImageViewIcon());
    	mFullScreenImageViews.add(mSpeakerViewVideoFullScreen.getImageViewIcon());
    	mFullScreenImageViews.add(mVideoViewVideoFullScreen.getImageViewIcon());

        mNonFullScreenImageViews = new ArrayList<ImageView>();
        mNonFullScreenImageViews.add(mMainView.getImageViewIcon());
        mNonFullScreenImageViews.add(mMuteView.getImageViewIcon());
        mNonFullScreenImageViews.add(mSpeakerView.getImageViewIcon());
        mNonFullScreenImageViews.add(mVideoView.getImageViewIcon());
    }	

    /**
     * Factory for the list adapter, which a subclass can override. It passes the three row layouts
     * and the conference header view.
     */
    protected CallAdapter createCallAdapter() {
        return new CallAdapter(this, R.layout.call_group_collapsed, R.layout.call_group_expanded, R.layout.call_item,
                (TextView) findViewById(R.id.conference));
    }

    /**
     * Builds the whole screen. The order matters: views are looked up, button states installed,
     * then onNewIntent(getIntent()) selects a call. Only when that leaves a selection does it wire
     * the click and touch listeners, seek bars, sensors, video tap handling and the media-button
     * receivers. A null selection finishes the activity with none of them registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored proximity preference is switched off when the device reports no proximity
        // sensor, so later in-call code does not rely on it.
        if (SoftphoneApplication.sAppContext.proximitySensor.get()) {
        	if (!Util.isProximitySensor()) {
                SoftphoneApplication.sAppContext.proximitySensor.set(false);
            }
        }

        // Tries to load a replacement IWhitelabelCallActivity by class name. Any failure,
        // including a missing class or a failed cast, falls back to this activity.
        try {
            Class<?> wlClass= Class.forName("cz.dorvezo.softphone.ui.WhitelabelCallActivity");
            mWhitelabelCallActivity = (IWhitelabelCallActivity) wlClass.newInstance();
        } catch (Exception e){
            mWhitelabelCallActivity = this;
        }

        // Lets the call screen appear above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Util.isBusiness()) {
            setContentView(R.layout.business_call_list);
        } else {
            setContentView(R.layout.call_list);
        }

        View allButtonsField = findViewById(R.id.allbutton);
        View allButtonsFieldIco = findViewById(R.id.allbutton_ico);
        allButtonsField.setBackgroundDrawable(new URL("asset:dtmf/allButtonsDtmf.9.png").asDrawable());
        allButtonsFieldIco.setBackgroundDrawable(new URL("asset:dtmf/allButtonsDtmfIco.9.png").asDrawable());

        mPressMenuView = findViewById(R.id.call_locked_press_menu);
        mSwLockLayout = findViewById(R.id.call_locked_layout);

        if (mSwLockLayout != null) {
            // the lock overlay swallows all clicks and touches
            mSwLockLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            mSwLockLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch (View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // Pager margins are fractions of the application height. For an 800 px height, business
        // mode gets a top margin of 264 (33%), other mode gets 200 (25%), and both get a bottom
        // margin of 144 (18%).
        int appHeight = cz.dorvezo.util.Util.getApplicationHeight();

        mActionLayout = findViewById(R.id.actions);
        mActionLayout.setBackgroundDrawable(Assets.Images.inCallBottomBg.asDrawable());
        mActionBackgroundLayout = findViewById(R.id.actions_background);
        
        mPagerContainer = (FrameLayout) findViewById(R.id.pager_container);
        
        mListView = getListView();
        mPager = (ViewPager) findViewById(R.id.pager);

        LinearLayout.LayoutParams pagerLP = (LinearLayout.LayoutParams) mPagerContainer.getLayoutParams();
        
        if (Util.isBusiness()) {
            pagerLP.topMargin = appHeight * 33 / 100;
        } else {
            pagerLP.topMargin = appHeight * 25 / 100;
        }
        pagerLP.bottomMargin = appHeight * 18 / 100;
        // The adapter captures the pager's children here, so the layout must already hold all
        // workspace pages.
        mPager.setAdapter(new WorkspaceAdapter(mPager));
        mPager.setOnPageChangeListener(this);
        mWorkspace = (RadioGroup) findViewById(R.id.workspace);
        mWorkspace.setOnCheckedChangeListener(this);
        mWorkspaceKeypad = (RadioButton) mWorkspace.findViewById(R.id.workspace_keypad);
        mWorkspaceVolume = (RadioButton) mWorkspace.findViewById(R.id.workspace_volume);
        mWorkspaceFunctions = (RadioButton) mWorkspace.findViewById(R.id.workspace_functions);
        // Checking the functions radio fires onCheckedChanged, which moves the pager to the
        // matching page.
        mWorkspaceFunctions.setChecked(true);
        mMainView = (InCallButton) findViewById(R.id.main);
        mMuteView = (InCallButton) findViewById(R.id.mute);
        mSpeakerView = (InCallButton) findViewById(R.id.speaker);
        mCallParentLayout = (FrameLayout) findViewById(R.id.callParentLayout);
        mVideoView = (InCallButton) findViewById(R.id.video);
        mKeypadView = (InCallButton) findViewById(R.id.keypad);
        mHoldView = (InCallButton) findViewById(R.id.hold);
        mRecordView = (InCallButton) findViewById(R.id.record);
        mGroupView = (ViewSwitcher) findViewById(R.id.group);
        mJoinView = (InCallButton) findViewById(R.id.join);
        mSplitView = (InCallButton) findViewById(R.id.split);
        mTransferView = (InCallButton) findViewById(R.id.transfer);
        mAttendedTransferView = (InCallButton) findViewById(R.id.attended_transfer);
        mSettingsMenuFullScreen = findViewById(R.id.settings_full_screen_video);
        mMainViewVideoFullScreen = (InCallButton) findViewById(R.id.main_full_screen_video);
        mMuteViewVideoFullScreen = (InCallButton) findViewById(R.id.mute_full_screen_video);
        mSpeakerViewVideoFullScreen = (InCallButton) findViewById(R.id.speaker_full_screen_video);
        mVideoViewVideoFullScreen = (InCallButton) findViewById(R.id.video_full_screen_video);
        mControls = findViewById(R.id.controls);
        mAnswerView = findViewById(R.id.answer);
        mAnswerVideoView = findViewById(R.id.answer_video);
        mForwardView = findViewById(R.id.forward);
        mIgnoreView = findViewById(R.id.ignore);
        mRejectView = findViewById(R.id.reject);
        mRetryView = findViewById(R.id.retry);
        mCloseView = findViewById(R.id.close);
        mHangupView = findViewById(R.id.hangup);
        mBackView = findViewById(R.id.back);
        mVideoHangupView = findViewById(R.id.video_hangup);
        mSwitchView = findViewById(R.id.switchbutton);
        mHangupCall = (TextView) findViewById(R.id.hangup_call);
        mSwitchButton = (TextView) findViewById(R.id.switch_button);
        mListLayout = (LinearLayout) findViewById(R.id.list_layout);
        mIncomingVideoCallNormalView = new IncomingVideoCallView(this);
        mIncomingVideoCallView = (IncomingVideoCallView) findViewById(R.id.video_incoming);
        mOutgoingVideoCallView = (OutgoingVideoCallView) findViewById(R.id.video_outgoing);
        mVideoBorderFrame = findViewById(R.id.video_border_frame);
        mDismissView = findViewById(R.id.dismiss);
        mTrustView = findViewById(R.id.trust);
        mDontTrustView = findViewById(R.id.dont_trust);
        mVerified = findViewById(R.id.verified);
        mMessageTitle = (TextView) findViewById(R.id.message_title);
        mMessageText = (TextView) findViewById(R.id.message_text);
        mMessageCallerId = (TextView) findViewById(R.id.message_caller_id);
        // Drawable states are installed before initSpeakerView toggles the speaker buttons and
        // before anything reads their checked state.
        addStateForCallButton();
        initSpeakerView();
        // Message text sizes are fractions of the application height. At 800 px, the title gets 72
        // and the body and caller-id lines get 56.
        int heightMiddleSizeText = (cz.dorvezo.util.Util.getApplicationHeight() * 9) / 100;
        int heightSmallText = (cz.dorvezo.util.Util.getApplicationHeight() * 7) / 100;
        TextUtil.adjustTextView(mMessageTitle, heightMiddleSizeText);
        mMessageTitle.setTypeface(null, Typeface.BOLD);
        TextUtil.adjustTextView(mMessageText, heightSmallText);
        TextUtil.adjustTextView(mMessageCallerId, heightSmallText);

        // The trust and don't-trust buttons share one listener, because both flip the same
        // enrollment flag for the selected call.
        View.OnClickListener toggleTrust = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callId = sSelectedItem.call().callId;
                if (callId != null) {
                    Instance.Security.ZRTP.toggleEnrollmentAccepted(callId);
                }
            }
        };

        mTrustView.setOnClickListener(toggleTrust);
        mDontTrustView.setOnClickListener(toggleTrust);

        // When the account allows the caller-id feature, the SAS is confirmed through the naming
        // dialog. Otherwise it is marked verified at once.
        mVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callId = sSelectedItem.call().callId;
                if (callId != null) {
                    boolean zrtpCallerIdFeature = isZrtpCallerIdFeatureOn(callId);
                    if (zrtpCallerIdFeature) {
                        showDialog(DIALOG_CALLER_ID);
                    } else {
                        mPartyVerified = true;
                        Instance.Security.ZRTP.setSasVerified(callId, true);
                    }
                }
            }
        });

        mDismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callId = sSelectedItem.call().callId;
                if (callId != null) {
                    Instance.Security.ZRTP.dismissSas(callId);
                }
            }
        });

        mContentResolver = getContentResolver();

        mAdapter = createCallAdapter();

        setListAdapter(mAdapter);

        // Processes the launching intent as if it were a new one. This is where sSelectedItem and
        // sList get their first entry for a fresh launch.
        onNewIntent(getIntent());

        if (sSelectedItem == null) {
            finish();
        } else {
            mKeypadView.setOnClickListener(this);
            mMainView.setOnClickListener(this);
            mMuteView.setOnClickListener(this);
            mHoldView.setOnClickListener(this);
            mRecordView.setOnClickListener(this);
            mJoinView.setOnClickListener(this);
            mSplitView.setOnClickListener(this);
            mSpeakerView.setOnClickListener(this);
            mVideoView.setOnClickListener(this);
            mAnswerView.setOnClickListener(this);
            mAnswerVideoView.setOnClickListener(this);
            mForwardView.setOnClickListener(this);
            mIgnoreView.setOnClickListener(this);
            mRejectView.setOnClickListener(this);
            mRetryView.setOnClickListener(this);
            mCloseView.setOnClickListener(this);
            mHangupView.setOnClickListener(this);
            mBackView.setOnClickListener(this);
            mVideoHangupView.setOnClickListener(this);
            mSwitchView.setOnClickListener(this);
            mSwitchButton.setOnClickListener(this);
            mTransferView.setOnClickListener(this);
            mAttendedTransferView.setOnClickListener(this);
            mMainViewVideoFullScreen.setOnClickListener(this);
            mMuteViewVideoFullScreen.setOnClickListener(this);
            mSpeakerViewVideoFullScreen.setOnClickListener(this);
            mVideoViewVideoFullScreen.setOnClickListener(this);

            // Dial-pad keys use touch rather than click, so the DTMF tone lasts for exactly as
            // long as the finger is down. Each key's tag string supplies the digit in onTouch.
            findViewById(R.id.dial_button_1).setOnTouchListener(this);
            findViewById(R.id.dial_button_2).setOnTouchListener(this);
            findViewById(R.id.dial_button_3).setOnTouchListener(this);
            findViewById(R.id.dial_button_4).setOnTouchListener(this);
            findViewById(R.id.dial_button_5).setOnTouchListener(this);
            findViewById(R.id.dial_button_6).setOnTouchListener(this);
            findViewById(R.id.dial_button_7).setOnTouchListener(this);
            findViewById(R.id.dial_button_8).setOnTouchListener(this);
            findViewById(R.id.dial_button_9).setOnTouchListener(this);
            findViewById(R.id.dial_button_0).setOnTouchListener(this);
            findViewById(R.id.dial_button_asta).setOnTouchListener(this);
            findViewById(R.id.dial_button_hash).setOnTouchListener(this);

            setUpSeekBars();

            getFullScreenImageViews();

            mSensorsListener = new SensorsListener();

            // a double tap toggles full screen video, a single tap toggles the full screen menu
            View.OnClickListener videoListener = new View.OnClickListener() {
                // Taps closer together than 300 ms are a double tap. A single tap acts only after
                // 500 ms (200 plus the threshold), so a second tap can cancel it.
                private long mTime = 0;
                private int mTimeThreshold = 300;

                Handler mTouchHandler = new Handler();
                Runnable mRunnable = new Runnable() {

                    // The delayed single-tap action does something only in full-screen video,
                    // where it shows or hides the floating menu and the hangup button together.
                    public void run() {
                        if (mControls.getVisibility() != View.VISIBLE) {
                            if (mSettingsMenuFullScreen.getVisibility() == View.VISIBLE) {
                                mSettingsMenuFullScreen.setVisibility(View.GONE);
                                mVideoHangupView.clearAnimation();
                                mVideoHangupView.setVisibility(View.GONE);
                            } else {
                            	mSettingsMenuFullScreen.setVisibility(View.VISIBLE);
                                mVideoHangupView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };

                @Override
                public void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    // A double tap flips between full-screen and normal video. Resetting mTime to
                    // 0 afterwards stops a third quick tap from counting as another double tap.
                    if (currentTime - mTime < mTimeThreshold) {
                        mTouchHandler.removeCallbacks(mRunnable);

                        boolean video = mControls.getVisibility() == View.VISIBLE;

                        mControls.setVisibility(video ? View.INVISIBLE : View.VISIBLE);

                        if (video) {
                            if (sSelectedItem != null && sSelectedItem.call() != null) {
                                // The small in-layout incoming view is stopped before the
                                // full-screen view starts on the same call, so only one view
                                // renders the stream.
                                stopIncomingVideoNormalView();
                                mIncomingVideoCallView.start(sSelectedItem.call().callId);
                                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                mVideoHangupView.setVisibility(View.VISIBLE);
                                mSettingsMenuFullScreen.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (mIncomingVideoCallView.isVideoRunning()) {
                                mIncomingVideoCallView.stop();
                                // Going back to normal layout restarts the small incoming view
                                // only if full-screen video was running.
                                startIncomingVideoNormalView(sSelectedItem.call().callId);
                            }
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            mVideoHangupView.clearAnimation();
                            mVideoHangupView.setVisibility(View.GONE);
                            mSettingsMenuFullScreen.setVisibility(View.GONE);
                        }

                        mTime = 0;
                    } else {
                        mTime = currentTime;

                        // Records this tap's time and arms the single-tap action.
                        mTouchHandler.postDelayed(mRunnable, 200 + mTimeThreshold);
                    }
                }
            };

            mIncomingVideoCallView.setOnClickListener(videoListener);
            mIncomingVideoCallView.setIncomingVideoListener(this);
            mOutgoingVideoCallView.setOnClickListener(videoListener);

            getCameraInfo();
            setSpannableforVideoHangup();

            // The internal receiver gets high priority for the in-app broadcast. The system
            // media-button receiver component is registered with AudioManager, and onDestroy
            // unregisters both.
            IntentFilter iFilter = new IntentFilter("cz.dorvezo.content.receiver.MediaButtonsReceiver");
            iFilter.setPriority(999);
            registerReceiver(mMediaButtonsReceiverInternal, iFilter);
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            manager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonsReceiver.class));

            // A freshly created screen starts in full-screen-video mode, so the first incoming
            // video goes full screen.
            mFullScreenVideoState= true;

            Log.debug(TAG, "%H created without a crash", this);
        }
    }

    /**
     * Reads the account's zrtpCallerIdFeature setting. A missing call account, a missing account
     * or a missing value all count as on, and only a value other than "on" or "1" turns it off.
     * For example, "0" gives false and an absent key gives true.
     */
    protected boolean isZrtpCallerIdFeatureOn(String callId) {
        boolean zrtpCallerIdFeature = true;
        String accountId = Instance.Calls.getAccount(callId);
        if (accountId != null){
            XML account = Instance.Registration.findAccount(accountId);
            if (account != null){
                String zrtpCallerIdString = account.getChildValue("zrtpCallerIdFeature");
                if (zrtpCallerIdString == null || zrtpCallerIdString.equals("on") || zrtpCallerIdString.equals("1")){
                    zrtpCallerIdFeature = true;
                } else {
                    zrtpCallerIdFeature = false;
                }
            }
        }
        return zrtpCallerIdFeature;
    }

    /**
     * Turns on the sensor listener and starts a one-second timer. The TimerTask runs on the
     * timer's own thread, so it posts this activity to the main-thread handler, because run()
     * touches views. onStop cancels the timer, and each start creates a new one.
     */
    @Override
    protected void onStart() {
        Log.debug(TAG, "%H starting", this);

        super.onStart();

        if (!mSensorsListener.isEnabled()) {
            mSensorsListener.enable();
        }
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                AndroidUtil.handler.post(CallActivity.this);
            }

        }, 1000, 1000);
    }

    /**
     * An empty call list means nothing is left to show. Otherwise it restores the media saved in
     * onPause, refreshes controls, collapses the list and prunes stale items through
     * onCallRepositoryChanged, and only then registers for engine callbacks, so none arrive before
     * the screen is consistent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sList.isEmpty()) {
            finish();
        } else {
            AndroidUtil.setContext(this);
            setOrUpdateDesiredMedia(false);

            String callId = sSelectedItem.call().callId;

            updateControls(callId, null);

            mAdapter.setExpanded(false);

            changeLayoutWhenExpanded(false);

            onCallRepositoryChanged(0);

            Softphone.setCallRepositoryListener(this);
            Softphone.setCallStateListener(this);
            Softphone.setCallTransferListener(this);
            Softphone.setCallHoldListener(this);
            Softphone.setCallRateListener(this);
            Softphone.setAudioRouteListener(this);
            Softphone.setMediaStatusListener(this);
            onMediaStatusChanged(callId);
        }

    }

    /**
     * When only paused, each call's desired media is saved and then set to DesiredMedia(true,
     * false), which drops outgoing video while the screen is not visible. When finishing, three of
     * the engine listeners are cleared.
     */
    @Override
    protected void onPause() {
        if (DialerActivity.sInstance != null) {
            DialerActivity.sInstance.clearPhoneNumberOnDial();
        }

        if (!isFinishing()) {
            setOrUpdateDesiredMedia(true);
            super.onPause();
        } else {
            Softphone.setCallRepositoryListener(null);
            Softphone.setCallHoldListener(null);
            Softphone.setCallRateListener(null);
            super.onPause();
        }
    }

    /**
     * Stops sensors and the tick timer to match onStart.
     */
    @Override
    protected void onStop() {
        Log.debug(TAG, "%H stopping", this);
        mSensorsListener.disable();
        mTimer.cancel();
        super.onStop();
    }

    /**
     * The system media-button registration is dropped on every destroy. A finishing activity also
     * closes every call that has reached a terminal state before it unregisters the internal
     * receiver. That unregister is wrapped in try because onCreate registers the receiver only
     * when a call was selected.
     */
    @Override
    protected void onDestroy() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonsReceiver.class));
        if (!isFinishing()) {
            unregisterReceiver(mMediaButtonsReceiverInternal);
            super.onDestroy();
        } else {
            int nGroup = Instance.Calls.getGroupCount();

            for (int iGroup = 0; iGroup < nGroup; iGroup++) {
                String groupId = Instance.Calls.getGroup(iGroup);

                int nCall = Instance.Calls.getGroupSize(groupId);

                for (int iCall = 0; iCall < nCall; iCall++) {
                    String callId = Instance.Calls.getCallFromGroup(groupId, iCall);

                    if (Instance.Calls.getCallState(callId).isTerminal()) {
                        Instance.Calls.close(callId);
                    }
                }
            }
            try {
                unregisterReceiver(mMediaButtonsReceiverInternal);
            } catch (Exception e) {

            }


            super.onDestroy();
        }
    }

    /**
     * With true, it saves each call's current desired media, including every member of a group,
     * and switches outgoing video off. With false, it puts back whatever was saved, and calls that
     * have no saved entry are left alone. Either way it then re-evaluates the video views for the
     * selected call.
     */
    private void setOrUpdateDesiredMedia(boolean setOrUpdate) {
        for (int i = 0; i < sList.size(); i++) {
            CallItem group = sList.get(i);
            if (group.isGroup()) {
                for (cz.dorvezo.data.call.Call call : group.group()) {
                    if (setOrUpdate) {
                        mDesiredMediaHashMap.put(call.callId, Instance.Calls.getDesiredMedia(call.callId));
                        Instance.Calls.updateDesiredMedia(call.callId, new Call.DesiredMedia(true, false));
                    } else {
                        if (mDesiredMediaHashMap.get(call.callId) != null) {
                            Instance.Calls.updateDesiredMedia(call.callId, mDesiredMediaHashMap.get(call.callId));
                        }
                    }
                }
            } else {
                String callId = group.call().callId;
                if (setOrUpdate) {
                    mDesiredMediaHashMap.put(callId, Instance.Calls.getDesiredMedia(callId));
                    Instance.Calls.updateDesiredMedia(callId, new Call.DesiredMedia(true, false));
                } else {
                    if (mDesiredMediaHashMap.get(callId) != null) {
                        Instance.Calls.updateDesiredMedia(callId, mDesiredMediaHashMap.get(callId));
                    }
                }
            }
        }

        checkVideoStateForVideoViews();
    }

    /**
     * Attended transfer from the selected call to the picked one. The selected item itself, groups
     * and calls that have already ended are ignored.
     */
    private void attended(int position) {
        CallItem item = sList.get(position);
        if (item == sSelectedItem) {
            return;
        }
        if (item.isGroup()) {
            return;
        }
        if (Instance.Calls.getCallState(item.call().callId).isTerminal()) {
            return;
        }

        String from = sSelectedItem.call().callId;
        String to = item.call().callId;

        Instance.Calls.attendedTransfer(from, to);
    }

    /**
     * Makes the picked call's engine group active and selects it. With the unhold-after-hangup
     * setting on, every other call is held first.
     */
    private void makeSwitch(int position) {
        CallItem item = sList.get(position);
        String callId = item.call().callId;
        if (Settings.unholdFisrtOtherCallAfrerHangup) {
            Util.holdAllButThis(callId);
        }
        String groupId = Instance.Calls.getGroupId(callId);
        Instance.Calls.setActiveGroup(groupId);
        sSelectedItem = item;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Merges the selected call into the picked item's engine group and mirrors that in sList.
     * Example: with sList [A, B], A selected and join(1), B is wrapped in a new Group, moved to
     * index 0, and then the group is inserted in front, giving [G, B, A] with G holding B and A. A
     * is unheld, B is unheld when the group has at most 2 live calls, and G becomes the selection.
     */
    private void join(int position) {
        CallItem item = sList.get(position);
        cz.dorvezo.data.call.Call call = item.call();
        String callId = call.callId;
        String groupId = Instance.Calls.getGroupId(callId);
        String sSelectedCallId = sSelectedItem.call().callId;

        Instance.Calls.moveCall(sSelectedCallId, groupId);
        Instance.Calls.setActiveGroup(groupId);

        Group group;

        // An existing conference is reused. A picked member call is resolved to its group's list
        // index, and the group's own entry is removed so it can be reinserted at the front.
        if (item.isGroup() || call.isChild()) {
            group = item.group();

            if (!item.isGroup()) {
                position = sList.indexOf(group);
            }

            sList.remove(position);
        } else {
            group = new Group();
            group.add(call);
        }

        // Moves the group's member entries to the start of the list, in order, ahead of where the
        // group entry is inserted.
        for (int i = 0; i < group.size(); i++) {
            sList.add(i, sList.remove(position + i));
        }

        sList.add(0, group);
        group.add(sSelectedItem.call());

        Instance.Calls.hold(sSelectedCallId, false);

        if (Util.getNonTerminalGroupSize(groupId) <= 2) {
            Instance.Calls.hold(callId, false);
        }

        sSelectedItem = group;

        updateControls(sSelectedItem.call().callId, null);
    }

    /**
     * Does nothing in single-call mode. A tap on a collapsed list expands it. A tap on an expanded
     * list either completes a pending pick (conference, attended transfer or switch) or selects
     * the tapped call and moves it, or its whole group, to the front. Each expanded tap then
     * collapses the list again.
     */
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        if (Util.getMaxAllowedCalls() != 1) {
            if (mAdapter.isExpanded()) {
                if (mAdapter.isPickingAnotherCall()) {
                    // The adapter's row position is translated to an sList index before the pick
                    // handlers use it as one.
                    position = mAdapter.fixPosition(position);

                    switch (mAdapter.getPickType()) {
                        case CallAdapter.PICK_TYPE_CONFERENCE:
                            join(position);
                            break;
                        case CallAdapter.PICK_TYPE_ATTENDED_TRANSFER:
                            attended(position);
                            break;
                        case CallAdapter.PICK_TYPE_SWITCH:
                            makeSwitch(position);
                            break;
                    }
                } else {
                    CallItem item = mAdapter.getItem(position);

                    // a click on the already selected call is ignored
                    if (item != sSelectedItem) {
                        cz.dorvezo.data.call.Call call = item.call();
                        String callId = call.callId;

                        boolean holdAllButThisAvailable = Settings.unholdFisrtOtherCallAfrerHangup;

    				// With the unhold-after-hangup setting on, calls in other groups are held and
    				// the newly chosen one is unheld.
    				if(holdAllButThisAvailable) {
                            Util.holdAllFromOtherGroupsUnholdThis(callId);
    				}

                        if (item.isGroup() || call.isChild()) {
                            Group group = item.group();

                            if (!item.isGroup()) {
                                position = sList.indexOf(group);
                            }

                            // Pulls the group's block of entries, starting at the group entry, to
                            // the front of the list.
                            for (int i = 0; i <= group.size(); i++) {
                                sList.add(i, sList.remove(position + i));
                            }
                        } else {
                            // move to the 1st position in the list
                            sList.add(0, sList.remove(position));
                        }

                        sSelectedItem = item;

                        updateControls(callId, null);
                    }
                }

                mAdapter.setExpanded(false);
                changeLayoutWhenExpanded(false);
                isCallListShown = false;
            } else {
                mAdapter.setExpanded(true);

                changeLayoutWhenExpanded(true);
                isCallListShown = true;
            }

            updateControlListeners();
        }
    }

    /**
     * Shows a full-area layer that is clickable only while the list is expanded. Its click reaches
     * onClick as callParentLayout and collapses the list.
     */
    private void updateControlListeners() {
        mCallParentLayout.setVisibility(isCallListShown ? View.VISIBLE : View.GONE);
        mCallParentLayout.setOnClickListener(isCallListShown ? this : null);
    }

    /**
     * Walks groups and calls in engine order and unholds the first Established call that is
     * locally held. The early return means at most one call is resumed.
     */
    private static void unholdFirst() {
        for (int g = 0; g < Instance.Calls.getGroupCount(); g++) {
            String groupId = Instance.Calls.getGroup(g);
            for (int c = 0; c < Instance.Calls.getGroupSize(groupId); c++) {
                String callId = Instance.Calls.getCallFromGroup(groupId, c);
                if (Instance.Calls.getCallState(callId) == Call.State.Established) {
                    if (Instance.Calls.getHoldStates(callId).local == Call.HoldState.Held) {
                        Instance.Calls.hold(callId, false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * With two live groups, it selects the first sList item that is not the current selection and
     * activates its group. With more than two, it expands the list in switch-pick mode and lets
     * onListItemClick finish the job. Fewer than two is only logged.
     */
    private void switchCall() {
        int cnt = Util.getGroupsWithNonTerminalCallsCount();

        if (cnt < 2) {
            Log.warning(TAG, "In call switch click, but cnt == %d", cnt);
        } else if (cnt == 2) {
            CallItem other = null;
            for (CallItem item : sList) {
                if (item.equals(sSelectedItem)) {
                    continue;
                }

                other = item;
                break;
            }

            if (other == null) {
                return;
            }

            sSelectedItem = other;

            String callId = sSelectedItem.call().callId;

            if (Settings.unholdFisrtOtherCallAfrerHangup) {
                Util.holdAllButThis(callId);
            }

            String groupId = Instance.Calls.getGroupId(callId);

            Instance.Calls.setActiveGroup(groupId);

            mAdapter.notifyDataSetChanged();

            updateControls(callId, null);
        } else {
            mAdapter.setExpanded(true);
            this.changeLayoutWhenExpanded(true);
            mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_SWITCH);
        }
    }

    /**
     * Leaves full-screen video: the full-screen incoming view stops, controls come back, the
     * full-screen window flag is cleared, and the floating menu and hangup button are hidden.
     */
    protected void setToNormalLayout() {
        if (mIncomingVideoCallView.isVideoRunning()) {
            mIncomingVideoCallView.stop();
        }
        mControls.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSettingsMenuFullScreen.setVisibility(View.GONE);
        mVideoHangupView.clearAnimation();
        mVideoHangupView.setVisibility(View.GONE);
    }

    /**
     * Starts full-screen incoming video for the selection if it is not already running. Controls
     * are hidden only while mFullScreenVideoState is set, so the full-screen main button can keep
     * video in the normal layout.
     */
    protected void setToVideoLayout() {
        if (sSelectedItem != null && sSelectedItem.call() != null && !mIncomingVideoCallView.isRunning()) {
            mIncomingVideoCallView.start(sSelectedItem.call().callId);
        }

        if (mFullScreenVideoState){
            mControls.setVisibility(View.INVISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mVideoHangupView.setVisibility(View.VISIBLE);
            mSettingsMenuFullScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches every wired button by view id through two separate if-chains. The first covers
     * answer, ignore, forward, reject, retry and back. The second covers hangup, close, switch,
     * main, keypad, speaker, video, transfer, join, split, mute, hold, record and the overlay. An
     * id matches at most one branch across both chains.
     */
    public void onClick(View view) {
        int res = view.getId();

        if (res == R.id.answer) {
            // Voice answer still asks for incoming video, DesiredMedia(true, false), but sends
            // none. The video answer asks for video both ways and turns on full-screen mode.
            Instance.Calls.answerIncomingCall(sSelectedItem.call().callId, new Call.DesiredMedia(true, false));
        } else if (res == R.id.answer_video) {
            Call.DesiredMedia desiredMediaVideo = Call.DesiredMedia.videoBothWays();
            Instance.Calls.answerIncomingCall(sSelectedItem.call().callId, desiredMediaVideo);
            mFullScreenVideoState = true;
        } else if (res == R.id.ignore) {
            Instance.Calls.ignoreIncomingCall(sSelectedItem.call().callId);
        } else if (res == R.id.forward) {
            // Ignores the ringing call and starts a forward. The main tab then takes over, where
            // the forward target is chosen, and this screen closes.
            Instance.Calls.ignoreIncomingCall(sSelectedItem.call().callId);
            Instance.Calls.beginForward(sSelectedItem.call().callId);
            startActivity(new Intent(this, Settings.getMainTabActivity()));
            finish();
        } else if (res == R.id.reject) {
            Instance.Calls.rejectIncomingCall(sSelectedItem.call().callId);
        } else if (res == R.id.retry) {
            // Retry closes the failed call and dials the same history entry again with its
            // previous desired media. The new item takes the old list slot, or is appended if the
            // old item was not in the list. If call() returns null, the selection becomes null.
            int position = sList.indexOf(sSelectedItem);
            Call.DesiredMedia desiredMedia = Instance.Calls.getDesiredMedia(sSelectedItem.call().callId);
            Instance.Calls.close(sSelectedItem.call().callId);
            sSelectedItem = call(sSelectedItem.call().entry, false, desiredMedia);
            if (sSelectedItem != null) {
                if (position >= 0) {
                    sList.set(position, sSelectedItem);
                } else {
                    sList.add(sSelectedItem);
                }
                if (sSelectedItem.call() != null) {
                    updateControls(sSelectedItem.call().callId, null);
                }
            }
            mAdapter.notifyDataSetChanged();

        } else if (res == R.id.back) {
            int idx = getMainIndex();
            if (mPager.getCurrentItem() != idx) {
                mPager.setCurrentItem(idx);
            }
        }

        // Hangup ends every valid member of a selected group, or the single selected call. Only
        // the single-call path then resumes a held call when the unhold-after-hangup setting is
        // on.
        if (res == R.id.hangup || res == R.id.video_hangup || res == R.id.hangup_call) {
            if (sSelectedItem.isGroup()) {
                for (cz.dorvezo.data.call.Call call : sSelectedItem.group()) {
                    if (Instance.Calls.isValidCallId(call.callId)) {
                        Instance.Calls.hangup(call.callId);
                    }
                }
            } else {
                if (Instance.Calls.isValidCallId(sSelectedItem.call().callId)) {
                    Instance.Calls.hangup(sSelectedItem.call().callId);
                }
                if (Settings.unholdFisrtOtherCallAfrerHangup) {
                    unholdFirst();
                }
            }
        } else if (res == R.id.close) {
            if (sSelectedItem.isGroup()) {
                for (cz.dorvezo.data.call.Call call : sSelectedItem.group()) {
                    Instance.Calls.close(call.callId);
                }
            } else {
                Instance.Calls.close(sSelectedItem.call().callId);

                if (Settings.unholdFisrtOtherCallAfrerHangup) {
                    unholdFirst();
                }
            }
        } else if (res == R.id.switchbutton || res == R.id.switch_button) {
            switchCall();
        } else if (res == R.id.main) {
        	startActivity(new Intent(this, Settings.getMainTabActivity()));
        	finish();
        } else if (res == R.id.main_full_screen_video) {
        	setToNormalLayout();
        	startIncomingVideoNormalView(sSelectedItem.call().callId);
        	mFullScreenVideoState = false;
        } else if (res == R.id.keypad) {
            mWorkspaceKeypad.setChecked(true);
        } else if (res == R.id.speaker || res == R.id.speaker_full_screen_video) { 
            
            // With no route or one route, a toast explains there is nothing to switch. With
            // exactly two, it flips to the one not in use. With more, it opens the route chooser,
            // which removeDialog forces to be rebuilt with the current routes.
            AudioRoute[] routes = Instance.Audio.getAvailableCallAudioRoutes();
            if (routes.length <= 1) {
                AndroidUtil.toast(true, routes.length == 0 ? R.string.no_audio_route : R.string.one_audio_route);
            } else {
                if (routes.length == 2) {
                    AudioRoute current = Instance.Audio.getAudioRoute();
                    // The initial value is replaced inside the loop whenever any route differs
                    // from the current one.
                    AudioRoute theOther = AudioRoute.Receiver; // silence compiler
                    for (AudioRoute r : routes) {
                        if( r != current) {
                            theOther = r;
                            break;
                        }
                    }
                    Instance.Audio.setCallAudioRoute(theOther);
                } else {
                    removeDialog(5001);
                    showDialog(5001);
                }
            }
        } else if (res == R.id.video || res == R.id.video_full_screen_video) {
            // onCreateDialog results are cached by id, so the dialog is removed first so that its
            // choices reflect the current cameras and media.
            removeDialog(DIALOG_VIDEO_OPTION);
            showDialog(DIALOG_VIDEO_OPTION);
        } else if (res == R.id.transfer) {
            Instance.Calls.beginTransfer(sSelectedItem.call().callId);
            startActivity(new Intent(this, Settings.getMainTabActivity()));
            finish();
        } else if (res == R.id.attended_transfer) {
            // Attended transfer is not offered for conferences and needs at least two live calls.
            // Otherwise the list expands so the user can pick the target, and attended() completes
            // the transfer.
            if (sSelectedItem.isGroup() || sSelectedItem.call().isChild()) {
                showDialog(DIALOG_ATT_TRANSFER_GROUP_CALL);
            } else {
                int callsCount = Instance.Calls.getNonTerminalCallCount();
                if (callsCount < 2) {
                    showDialog(DIALOG_ATT_TRANSFER_SINGLE_CALL);
                } else {
                    mAdapter.setExpanded(true);
                    changeLayoutWhenExpanded(true);
                    mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_ATTENDED_TRANSFER);
                }
            }
        } else if (res == R.id.join) {
            // Join applies only to a standalone call. With more than two live calls the user picks
            // the partner. Otherwise the first other standalone, non-terminal entry in sList is
            // joined at once.
            if (sSelectedItem.isGroup() || sSelectedItem.call().isChild()) {
                return;
            }
            int cnt = Instance.Calls.getNonTerminalCallCount();
            if (cnt > 2) {
                mAdapter.setExpanded(true);
                changeLayoutWhenExpanded(true);
                mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_CONFERENCE);

            } else {
                for (int i = 0; i < sList.size(); i++) {
                    CallItem item = sList.get(i);

                    if (item == sSelectedItem) {
                        continue;
                    }

                    if (item.isGroup()) {
                        continue;
                    }

                    if (Instance.Calls.getCallState(item.call().callId).isTerminal()) {
                        continue;
                    }

                    join(i);

                    mAdapter.notifyDataSetChanged();

                    break;
                }
            }
        } else if (res == R.id.split) {
            // A selected group is broken up: each member is split off, held and unlinked, the
            // group entry is dropped, and its last member becomes the selection. A selected member
            // call is split out on its own, and its old group entry disappears when only one call
            // is left in it.
            Group group = sSelectedItem.group();

            if (sSelectedItem.isGroup()) {
                for (cz.dorvezo.data.call.Call call : group) {
                    Instance.Calls.splitCall(call.callId);

                    // hold each split group
                    Instance.Calls.hold(call.callId, true);

                    call.group = null;
                }

                sList.remove(sSelectedItem);

                sSelectedItem = group.get(group.size() - 1);
            } else if (sSelectedItem.call().isChild()) {
                cz.dorvezo.data.call.Call call = sSelectedItem.call();

                String groupId = Instance.Calls.getGroupId(call.callId);

                Instance.Calls.splitCall(call.callId);

                // hold currently split group
                Instance.Calls.hold(call.callId, true);

                // If the split leaves the old engine group with one call and that group is not the
                // active one, its remaining call is held too, so nothing stays live outside the
                // active group.
                if (Instance.Calls.getGroupSize(groupId) == 1 && !Instance.Calls.getActiveGroup().equals(groupId)) {
                    String s = Instance.Calls.getCallFromGroup(groupId, 0);

                    // hold the last remaining call in the grop that was split now
                    Instance.Calls.hold(s, true);
                }

                group.remove(sSelectedItem);

                if (group.size() == 1) {
                    group.remove(0);
                    sList.remove(group);
                }
            } else {
                // the button shouldn't be active in this state
                return;
            }

            // The newly selected call is moved to the front before the controls and list refresh.
            sList.remove(sSelectedItem);
            sList.add(0, sSelectedItem);

            updateControls(sSelectedItem.call().callId, null);
            mAdapter.notifyDataSetChanged();
        } else if (res == R.id.mute || res == R.id.mute_full_screen_video) {
            // Both mute buttons flip together, and the engine mute follows the normal button's new
            // checked state.
            mMuteView.toggle();
            mMuteViewVideoFullScreen.toggle();
            Instance.Audio.setMute(mMuteView.isChecked());
        } else if (res == R.id.hold) {
            // The button flips first, and its new state drives everything after it. Incoming video
            // is stopped on hold and restarted on resume. For a group, hold follows the first
            // member and the active group is toggled on or off. For a single call, resuming
            // activates its group when it is alone there.
            mHoldView.toggle();
            String callId = sSelectedItem.call().callId;
            if (Instance.Calls.isVideoAvailable(callId).incoming) {
                if (mHoldView.isChecked()) {
                    mIncomingVideoCallView.stop();
                } else {
                    mIncomingVideoCallView.start(callId);
                }
            }

            if (sSelectedItem.isGroup()) {
                cz.dorvezo.data.call.Call call = sSelectedItem.group().call();
                String callIdNew = call.callId;
                Instance.Calls.hold(callIdNew, mHoldView.isChecked());
                String groupId = Instance.Calls.getGroupId(callIdNew);

                if (!groupId.equals(Instance.Calls.getActiveGroup())) {
                    Instance.Calls.setActiveGroup(groupId);
                } else {
                    Instance.Calls.setActiveGroup(null);
                }
            } else {
                Instance.Calls.hold(sSelectedItem.call().callId, mHoldView.isChecked());
                if (!mHoldView.isChecked()) {
                    String groupId = Instance.Calls.getGroupId(sSelectedItem.call().callId);
                    if (Instance.Calls.getGroupSize(groupId) == 1) {
                        Instance.Calls.setActiveGroup(groupId);
                    }
                }
            }

        } else if (res == R.id.record) {
            // Only a valid call can be recorded. Checking starts recording unless it is already
            // running, and shows a toast if start fails. Unchecking pauses rather than stops.
            String callId = sSelectedItem.call().callId;

            if (Instance.Calls.isValidCallId(callId)) {
                mRecordView.toggle();

                if (mRecordView.isChecked()) {
                    if (Instance.Calls.getRecordState(callId) != Call.Record.State.Recording) {
                        if (!Instance.Calls.startRecording(callId)) {
                            Toast.makeText(getApplicationContext(), R.string.call_recording_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (Instance.Calls.getRecordState(callId) == Call.Record.State.Recording) {
                        Instance.Calls.pauseRecording(callId);
                    }
                }
            }
        } else if (res == R.id.callParentLayout) {
            if (isCallListShown) {
                mAdapter.setExpanded(false);
                changeLayoutWhenExpanded(false);
                isCallListShown = false;
            }
        }
    }

    /**
     * Converts the checked radio into a pager index by counting only enabled radios before it,
     * since disabled ones have no page. Example: with the first radio disabled and the second
     * checked, the pager moves to page 0.
     */
    public void onCheckedChanged(RadioGroup view, int checkedId) {
        int position = 0;

        for (int i = 0; i < view.getChildCount(); i++) {
            View radio = view.getChildAt(i);

            if (view.getChildAt(i).getId() == checkedId) {
                mPager.setCurrentItem(position);
                break;
            }

            if (radio.isEnabled()) {
                position++;
            }
        }
    }

    /**
     * Inverse of onCheckedChanged: it checks the radio whose enabled-only index equals the page.
     * Controls are refreshed first so the back and hangup buttons match the new page.
     */
    public void onPageSelected(int position) {
        if (mWorkspace.getVisibility() == View.VISIBLE) {
            if (sSelectedItem != null) {
                updateControls(null, null);
            }

            for (int i = 0; i < mWorkspace.getChildCount(); i++) {
                RadioButton radio = (RadioButton) mWorkspace.getChildAt(i);

                if (radio.isEnabled()) {
                    if (position-- == 0) {
                        radio.setChecked(true);
                        break;
                    }
                }
            }
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Allows one DTMF tone at a time. A second key pressed while one is held is ignored until a
     * release arrives.
     */
    private boolean mDtmfOn = false;

    /**
     * Down starts the tone for the first byte of the key's tag string and shows the key pressed.
     * Up or cancel on any key stops the tone. Both are consumed, and other actions fall through to
     * return false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Instance.Audio.dtmfOff();
                mDtmfOn = false;
                view.setPressed(false);
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                if (!mDtmfOn) {
                    mDtmfOn = true;
                    Instance.Audio.dtmfOn(((String) view.getTag()).getBytes()[0], true);
                    view.setPressed(true);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Maps headset and media keys onto visible on-screen buttons through performClick, so they
     * follow the same paths as taps. Unhandled keys go to the superclass, and its result is
     * returned.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK: {
                if (mHasDoubleClick) {
                    mHasDoubleClick = false;
                }

                // a single press answers or toggles hold unless a second press follows in time
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mHasDoubleClick) {
                            if (mAnswerView.getVisibility() == View.VISIBLE) {
                                mAnswerView.performClick();
                            }

                            if (mHoldView.getVisibility() == View.VISIBLE) {
                                mHoldView.setChecked(!mHoldView.isChecked());
                            }
                        }
                    }
                }, DOUBLE_CLICK_DELAY + 10);

                // Example: releases at t=0 ms and t=300 ms differ by 300, which is under 500, so
                // the second release rejects or hangs up. The runs queued for 510 and 810 ms then
                // skip. A lone press gets answer or hold-toggle at 510 ms.
                sLastButtonClick = mCurrentButtonClick;
                mCurrentButtonClick = System.currentTimeMillis();

                if (mCurrentButtonClick - sLastButtonClick < DOUBLE_CLICK_DELAY) {
                    mHasDoubleClick = true;

                    if (mRejectView.getVisibility() == View.VISIBLE) {
                        mRejectView.performClick();
                    }

                    if (mHangupView.getVisibility() == View.VISIBLE) {
                        mHangupView.performClick();
                    }
                }

                break;
            }
            // The record key works only while the record button is shown.
            case KeyEvent.KEYCODE_MEDIA_RECORD: {
                if (mRecordView.getVisibility() == View.VISIBLE) {
                    mRecordView.performClick();
                }
                break;
            }
            // Play or pause answers a ringing call or hangs up an active one, whichever button is
            // visible.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (mAnswerView.getVisibility() == View.VISIBLE) {
                    mAnswerView.performClick();
                }

                if (mHangupView.getVisibility() == View.VISIBLE) {
                    mHangupView.performClick();
                }
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                if (mRejectView.getVisibility() == View.VISIBLE) {
                    mRejectView.performClick();
                }

                if (mHangupView.getVisibility() == View.VISIBLE) {
                    mHangupView.performClick();
                }

                break;
            }

            default: {
                result = super.onKeyUp(keyCode, event);
            }
        }

        return result;
    }

    /**
     * Removes list items whose calls the engine no longer knows. It maps every non-group item by
     * call id, strikes out ids still present in any engine group, and removes what remains. A
     * removed member also leaves its Group, and a group left with one call is dissolved. An empty
     * list finishes the activity. A lost selection falls back to the first entry.
     */
    public void onCallRepositoryChanged(int unused) {
        HashMap<String, cz.dorvezo.data.call.Call> calls = new HashMap<String, cz.dorvezo.data.call.Call>(sList.size());

        for (CallItem item : sList) {
            if (item.isGroup()) {
                continue;
            }

            cz.dorvezo.data.call.Call call = (cz.dorvezo.data.call.Call) item;

            calls.put(call.callId, call);
        }

        int nGroup = Instance.Calls.getGroupCount();

        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            String groupId = Instance.Calls.getGroup(iGroup);

            int nCall = Instance.Calls.getGroupSize(groupId);

            for (int iCall = 0; iCall < nCall; iCall++) {
                String callId = Instance.Calls.getCallFromGroup(groupId, iCall);
                calls.remove(callId);
            }
        }

        for (cz.dorvezo.data.call.Call call : calls.values()) {
            if (call.isChild()) {
                Group group = call.group;

                group.remove(call);

                if (group.size() == 1) {
                    group.remove(0);
                    sList.remove(group);
                }
            }

            sList.remove(call);
        }

        if (sList.isEmpty()) {
            finish();
        } else {
            // With a single item left, the account management view is collapsed.
            if (sList.size() == 1) {
                Settings.accountManagement.setExpanded(this, false);
            }

            if (sList.contains(sSelectedItem)) {
                if (sList.size() == 1) {
                    if (mAdapter.isPickingAnotherCall()) {
                        mAdapter.setExpanded(false);
                    }

                    changeLayoutWhenExpanded(false);

                    // A lone remaining call hides the join and split area using the configured
                    // bottom-row hidden state.
                    mGroupView.setVisibility(Settings.call6ButtonsHiddenStateBottomLine);
                }
                checkVideoStateForVideoViews();

            } else {
                if (mAdapter.isPickingAnotherCall()) {
                    mAdapter.setExpanded(false);
                }

                changeLayoutWhenExpanded(false);

                sSelectedItem = sList.get(0);

                String callId = sSelectedItem.call().callId;

                updateControls(callId, null);

                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-applies media status for the selected call, which starts or stops the video views and
     * refreshes the controls.
     */
    private void checkVideoStateForVideoViews() {
        String callId = sSelectedItem.call().callId;
        onMediaStatusChanged(callId);
    }

    /**
     * Resets the ZRTP banner to its empty state. The background is cleared, and the text color set
     * for a mismatch is not reset here.
     */
    protected void hideZrtpGui() { 
        mDismissView.setVisibility(View.GONE);
        mTrustView.setVisibility(View.GONE);
        mDontTrustView.setVisibility(View.GONE);
        mVerified.setVisibility(View.GONE);
        mMessageTitle.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        mMessageCallerId.setVisibility(View.GONE);
        mActionBackgroundLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setZrtpTextsVisible() {
        mActionBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.zrtp_texts_background));
        mMessageText.setVisibility(View.VISIBLE);
        mMessageTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the ZRTP banner for one call in state Established, Trying or Ringing, and only when
     * audio key exchange is ZRTP. While keys are still being exchanged it shows a wait message.
     * Afterwards it shows the SAS as the title, followed by either SAS verification text or, when
     * the PBX offers enrollment, the enrollment prompt.
     */
    protected void showZrtpGui(String callId, Call.State state) {
        if (state != Call.State.Established && state != Call.State.Trying && state != Call.State.Ringing) {
            return;
        }

        mMessageTitle.setTypeface(Typeface.DEFAULT);

        SecurityStatus security = Instance.Security.getSecurityStatus(callId);
        SecurityStatus.Stream audio = security.audio;

        if (audio.keyExchange != SecurityStatus.KeyExchange.ZRTP) {
            return;
        }
        if (audio.state == SecurityStatus.State.KeyExchange && !Instance.Security.ZRTP.isSasDismissed(callId)) {
            mMessageTitle.setText(R.string.key_exchange);
            mMessageText.setText(R.string.hold_on_keys);
            mDismissView.setVisibility(View.VISIBLE);
            setZrtpTextsVisible();
        } else {
            int sasLength = audio.zrtp.sas.length();
            mMessageTitle.setText(audio.zrtp.sas);

            // A SAS of 4 or 6 characters is drawn in a monospace face.
            if (sasLength == 4 || sasLength == 6) {
                mMessageTitle.setTypeface(Typeface.MONOSPACE);
            }

            // This branch is the plain SAS path, taken when no enrollment is offered, the SAS is
            // empty, or enrollment was dismissed. It ends without showing anything when the SAS is
            // empty or was dismissed.
            if (!audio.zrtp.pbxEnrollment || sasLength <= 0 || Instance.Security.ZRTP.isEnrollmentDismissed(callId)) {
                if (sasLength <= 0 || Instance.Security.ZRTP.isSasDismissed(callId)) {
                    return;
                }

                mDismissView.setVisibility(View.VISIBLE);

                // When cache flag bit 0x20 is set and there is no cache mismatch, the SAS is
                // treated as already verified: the stored caller id, or "unknown party", is shown
                // and mPartyVerified is set without asking the user.
                if ((audio.zrtp.cache.flags & 0x20) != 0 && !audio.zrtp.cache.mismatch) {
                    String messageLabel = Instance.Security.ZRTP.getCallerId(callId);
                    if (isZrtpCallerIdFeatureOn(callId)){
                        if (messageLabel.length() == 0) {
                            mMessageText.setText(R.string.unknown_party);
                        } else {
                            mMessageText.setText(messageLabel);
                        }
                    }
                    mPartyVerified = true;

                    mMessageText.setVisibility( View.VISIBLE );
                } else {
                    boolean mismatch = audio.zrtp.cache.mismatch;

                    // A cache mismatch through a PBX is reported only when the account's
                    // displayCacheMismatchInMitm setting is absent, "on" or "1".
                    if (mismatch && audio.zrtp.mitm) {
                        String accountId = Instance.Calls.getAccount(callId);
                        if (accountId != null) {
                            XML account = Instance.Registration.findAccount(accountId);
                            if (account != null) {
                                String displayMismatchString = account.getChildValue("displayCacheMismatchInMitm");
                                if (displayMismatchString == null || displayMismatchString.equals("on") || displayMismatchString.equals("1")) {
                                    mismatch = true;
                                } else {
                                    mismatch = false;
                                }
                            }
                        }
                    }

                    if (mismatch) {
                        mMessageText.setTextColor(Color.RED);
                        mMessageText.setText(R.string.cache_mismatch);
                    } else {
                        mMessageText.setText(R.string.please_compare);
                    }

                    mVerified.setVisibility(View.VISIBLE);
                }

                setZrtpTextsVisible();
            } else {
                // Enrollment path: the caller id is shown when one exists, and the text and button
                // depend on cache flags 8 and 0x10, offering either don't-trust or trust.
                String callerId = Instance.Security.ZRTP.getCallerId(callId);

                if (callerId.length() > 0) {
                    mMessageCallerId.setText(callerId);
                    mMessageCallerId.setVisibility(View.VISIBLE);
                }

                if ((audio.zrtp.cache.flags & 8) != 0 &&
                        (audio.zrtp.cache.flags & 0x10) != 0) {
                    mMessageText.setText(R.string.enrolled_offering_enrollment);
                    mDontTrustView.setVisibility(View.VISIBLE);
                } else {
                    mMessageText.setText(R.string.offering_enrollment);
                    mTrustView.setVisibility(View.VISIBLE);
                }

                setZrtpTextsVisible();
            }
        }
    }

    /**
     * Rebuilds the banner from scratch on each call, including once a second from run(). Groups
     * get no banner.
     */
    protected void updateZrtpGui() {
        hideZrtpGui();

        if (sSelectedItem.isGroup()) {
            return;
        }

        String callId = sSelectedItem.call().callId;
        Call.State state = Instance.Calls.getCallState(callId);

        showZrtpGui(callId, state);
    }

    /**
     * Rebinds every visible row for the changed call, then refreshes the controls for the
     * selection. The given state is passed on when it belongs to the selection, and is otherwise
     * looked up fresh. A terminated call first refreshes the whole list.
     */
    public void onCallStateChanged(String callId, Call.State state) {
        if (state == Call.State.Terminated) {
            mAdapter.notifyDataSetChanged();
        }

        for (int i = 0; i < mListView.getChildCount(); i++) {
            View view = mListView.getChildAt(i);

            if (callId.equals(getViewCall(view).callId)) {
                mAdapter.bindState(view, callId, state);
            }
        }

        if (sSelectedItem.isGroup()) {
            return;
        }

        if (callId.equals(sSelectedItem.call().callId)) {
            updateControls(callId, state);
        } else {
            updateControls(sSelectedItem.call().callId, Instance.Calls.getCallState(sSelectedItem.call().callId));
        }
    }

    /**
     * Rows whose ViewCall has no call id are rebound wholesale against the selection. Rows for the
     * changed call get only the new hold state.
     */
    public void onCallHoldChanged(String callId, Call.HoldStates hold) {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View view = mListView.getChildAt(i);
            String holdCallId = getViewCall(view).callId;

            if (holdCallId == null) {
                mAdapter.bindView(view, sSelectedItem);
            } else if (callId.equals(holdCallId)) {
                mAdapter.bindState(view, callId, hold);
            }
        }
    }

    /**
     * Acts only for the selected call. Incoming video availability starts or stops the incoming
     * view, and stopping also returns to normal layout. Outgoing availability starts or stops the
     * camera preview and its border. The video buttons end up checked exactly when outgoing video
     * is available, because the incoming block unchecks them and the outgoing block checks them
     * again.
     */
    public void onMediaStatusChanged(String callId) {
    	if (callId.equals(sSelectedItem.call().callId)) {
    		Call.VideoAvailability status = Instance.Calls.isVideoAvailable(callId);
            if (!status.incoming) {
            	mIncomingVideoCallView.stop();
                this.onIncomingVideoStopped();
            } else {
                mIncomingVideoCallView.start(callId);
                if (mVideoView.isChecked()) {
                    mVideoView.toggle();
                    mVideoViewVideoFullScreen.toggle();
                }
            }
            if (!status.outgoing) {
                mOutgoingVideoCallView.stop();
                mVideoBorderFrame.setVisibility(View.GONE);
                mOutgoingVideoCallView.setVisibility(View.GONE);
            } else {
                // Captured before the preview starts. When both views were already visible, the
                // incoming view is reset after the preview refresh.
                boolean incomingShown = (mOutgoingVideoCallView.getVisibility() == View.VISIBLE) && (mIncomingVideoCallView.getVisibility() == View.VISIBLE);
                // The preview starts only on a device with at least one camera, but the border and
                // button state update either way.
                if (Camera.getNumberOfCameras() > 0) {
                    if (!mOutgoingVideoCallView.isRunning()) {
                        mOutgoingVideoCallView.start(callId);
                    }
                    mOutgoingVideoCallView.refresh();
                }
                if (mVideoBorderFrame.getBackground() == null) {
                    mVideoBorderFrame.setBackgroundDrawable(Assets.Images.themeVideoPreviewBorder.asDrawable());
                }
                mVideoBorderFrame.setVisibility(View.VISIBLE);

                if (incomingShown) {
                    mIncomingVideoCallView.reset();
                }
                if (!mVideoView.isChecked()) {
                    mVideoView.toggle();
                    mVideoViewVideoFullScreen.toggle();
                }
            }

            updateControls(callId, Instance.Calls.getCallState(callId));
        }
    }

    /**
     * Refreshes the balance shown on the rows of the call whose rate changed.
     */
    public void onCallRate(String callId) {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View view = mListView.getChildAt(i);
            ViewCall call = getViewCall(view);

            if (callId.equals(call.callId)) {
                mAdapter.bindBalance(view, callId, call.accountId);
            }
        }
    }

    /**
     * Timer tick on the main thread. It updates every visible row's call timer, then the selected
     * call's packet loss and jitter labels, then the ZRTP banner. Jitter is maxJitter divided by 8
     * and rounded half up: a maxJitter of 100 gives 12.5 plus 0.5, which truncates to 13.
     */
    public void run() {
        if (!isFinishing()) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View view = mListView.getChildAt(i);
                ViewCall call = getViewCall(view);

                if (call.callId != null) {
                    mAdapter.bindTimer(view, call.callId, call.accountId, Instance.Calls.getCallState(call.callId));
                }
            }

            int packetLoss = 0;
            int jitter = 0;

            String callId = sSelectedItem.call().callId;

            if (callId != null) {
                Call.Statistics stat = Instance.Calls.getStatistics(callId);

                packetLoss = stat.jitterBufferPacketLossPercentage;
                jitter = (int) ((stat.maxJitter / 8.0) + 0.5); // max jitter
            }

            TextView jitterView = (TextView) findViewById(R.id.jitter);
            TextView packetLossView = (TextView) findViewById(R.id.packet_loss);
            TextView output_boost = (TextView) findViewById(R.id.output_boost);
            TextView input_boost = (TextView) findViewById(R.id.input_boost);

            jitterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
            packetLossView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
            output_boost.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
            input_boost.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

            if (jitterView != null) {
                jitterView.setText(getResources().getString(R.string.jitter) + ": " + jitter + " ms");
            }

            if (packetLossView != null) {
                packetLossView.setText(getResources().getString(R.string.packet_loss) + ": " + packetLoss + "%");
            }
            updateZrtpGui();
        }
    }

    /**
     * Feature set for a selected conference. Video is offered if any member's account is ready for
     * video, and switch appears with more than one live group. Transfer needs a non-group
     * selection, so it stays false when updateControls calls this for a group.
     */
    public CallStates getGroupStateFunctions() {
        CallStates callStates = new CallStates();

        callStates.main = true;
        callStates.mute = true;
        callStates.speaker = true;

        boolean video = false;

        int cnt = sSelectedItem.group().size();

        for (int i = 0; i < cnt; i++) {
            if (Instance.Registration.accountReadyForVideo(sSelectedItem.group().get(i).account)) {
                video = true;
                break;
            }
        }

        callStates.video = video;

        callStates.keypad = true;
        callStates.volume = true;
        callStates.keypadButton = true;
        callStates.hold = true;
        callStates.record = !SoftphoneApplication.sAppContext.recordingDisabled.get();
        callStates.group = true;
        callStates.transfer = Util.isBusiness() && !sSelectedItem.isGroup();
        callStates.close = false;
        callStates.hangup = true;
        callStates.workspace = true;
        callStates.switchbutton = Util.getGroupsWithNonTerminalCallsCount() > 1;

        return callStates;
    }

    /**
     * Maps one call state to the buttons it enables, and returns null for any other state, which
     * makes updateControls change nothing. Established adds hold, group and transfer, then falls
     * through to the shared Trying and Ringing setup. The calls parameter is not read.
     */
    public CallStates getCallStateFunctions(Call.State state, List<?> calls) {
        CallStates functions = new CallStates();

        functions.volume = true;

        switch (state) {
            case Established:
                functions.hold = true;

                functions.group = Util.isBusiness() && Util.getGroupsWithNonTerminalCallsCount() > 1;
                functions.transfer = Util.isBusiness();
                // falls through to the shared active call setup
            case Trying:
            case Ringing: {
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;

                functions.video = Instance.Registration.accountReadyForVideo(sSelectedItem.call().accountId);

                functions.record = !SoftphoneApplication.sAppContext.recordingDisabled.get();
                functions.hangup = true;
                functions.keypad = true;

                boolean showKeypad;
                if (Util.isBusiness()) {
                    showKeypad = true;
                } else {
                    // Outside business mode, the keypad button is hidden for an account that is
                    // ready for video.
                    showKeypad = !Instance.Registration.accountReadyForVideo(sSelectedItem.call().accountId);
                }

                if (showKeypad) {
                    functions.keypadButton = true;
                } else {
                    functions.keypadButton = false;
                }

                functions.workspace = true;
                // hangup is true at this point, so switch depends only on having more than one
                // live group.
                functions.switchbutton = Util.getGroupsWithNonTerminalCallsCount() > 1 && functions.hangup;

                break;
            }
            case IncomingTrying:
            case IncomingRinging: {
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.ignore = true;
                // Video answer is offered only when the incoming offer contains video and the
                // account can do video. This case has no break, so it continues into
                // IncomingIgnored.
                if (Instance.Calls.incomingCallOffersVideo(sSelectedItem.call().callId) && Instance.Registration.accountReadyForVideo(sSelectedItem.call().accountId)) {
                    functions.answer_video = true;
                } else {
                    functions.answer_video = false;
                }
            }
            case IncomingIgnored:
            	functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.video = Instance.Registration.accountReadyForVideo(sSelectedItem.call().accountId);
                functions.answer = true;
                functions.reject = true;
                functions.forward = SoftphoneApplication.sAppContext.adhocForwarding.get();
                functions.workspace = true;
                // Ringing, ignored and failed states never set hangup, so switch stays false in
                // those branches.
                functions.switchbutton = Util.getGroupsWithNonTerminalCallsCount() > 1 && functions.hangup;
                break;
            case Busy:
            case Error:
            case Unauthorized: {
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.retry = true;
                functions.close = true;
                functions.workspace = true;
                functions.switchbutton = Util.getGroupsWithNonTerminalCallsCount() > 1 && functions.hangup;
                break;
            }
            default: {
                functions = null;
            }
        }

        return functions;
    }

    /**
     * When switch is shown beside hangup, both collapse to icon-only buttons and a spacer is
     * shown. Otherwise hangup gets its label and padding and switch loses its icon.
     */
    protected void decorateHangupButton(boolean switchShown) {
        mHangupCall.setCompoundDrawablesWithIntrinsicBounds(Assets.Images.hangupIcon.asDrawable(), null, null, null);

        if (switchShown) {
            mHangupCall.setText("");
            mHangupCall.setCompoundDrawablePadding(0);
            mSwitchButton.setText("");
            mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(Assets.Images.switchIcon.asDrawable(), null, null, null);
            findViewById(R.id.space).setVisibility(View.VISIBLE);
        } else {
            mHangupCall.setText(R.string.hangup);
            mHangupCall.setCompoundDrawablePadding(5);
            mSwitchButton.setText(R.string.switchtext);
            mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            findViewById(R.id.space).setVisibility(View.GONE);
        }

    }
    
    /**
     * Central refresh for the selection. It picks group or call features through
     * mWhitelabelCallActivity, syncs checked states with the engine, sets visibility for every
     * control, reshapes the workspace pages and radios, and redraws the ZRTP banner. A missing
     * call id falls back to the selection's, and a missing state is looked up. It returns early
     * before the views exist or without a selection.
     */
    public void updateControls(String callId, Call.State state) {
        if (mMuteView == null || sSelectedItem == null) return;
        if (callId == null && sSelectedItem.call() != null) {
        	callId = sSelectedItem.call().callId;
        }
        CallStates functions;

        if (sSelectedItem.isGroup()) {
            functions = mWhitelabelCallActivity.getGroupStateFunctions();
        } else {
        	if (state == null) {
        		state = Instance.Calls.getCallState(callId);
        	}

        	functions = mWhitelabelCallActivity.getCallStateFunctions(state, sList);
        }

        if (functions == null) {
            return;
        }

        if (functions.mute) {
            mMuteView.setChecked(Instance.Audio.isMute());
        }

        if (functions.speaker) {
        	mSpeakerView.setChecked(Instance.Audio.getAudioRoute() == AudioRoute.Speaker);
        }

        if (functions.video) {
            mVideoView.setChecked(Instance.Calls.getDesiredMedia(callId).outgoingVideoEnabled);

        }
        // The full-screen video button tracks outgoing video even when the features hide the
        // normal video button.
        mVideoViewVideoFullScreen.setChecked(Instance.Calls.getDesiredMedia(callId).outgoingVideoEnabled);

        if (functions.hold) {
            // The checked states of hold and record are set with no click listener attached, and
            // this activity is reattached afterwards.
            mHoldView.setOnClickListener(null);
            boolean isChecked = false;
            if (sSelectedItem.isGroup()) {
                // A group counts as held when no group is active.
                if (Instance.Calls.getActiveGroup() == null) {
                    isChecked = true;
                }
            } else {
                if (Instance.Calls.getHoldStates(callId).local == Call.HoldState.Held) {
                    isChecked = true;
                } else {
                    isChecked = false;
                }
            }

            mHoldView.setChecked(isChecked);
            mHoldView.setOnClickListener(this);
        }

        if (functions.record) {
            mRecordView.setOnClickListener(null);
            mRecordView.setChecked(Instance.Calls.getRecordState(callId) == Call.Record.State.Recording);
            mRecordView.setOnClickListener(this);
        }

        if (functions.group) {
            // The group slot shows split for a conference or a member call, and join otherwise.
            View v = sSelectedItem.isGroup() || sSelectedItem.call().isChild() ? mSplitView : mJoinView;

            mGroupView.setDisplayedChild(mGroupView.indexOfChild(v));
        }

        // Hidden buttons take the configured hidden visibility for their row rather than a fixed
        // GONE, which lets the layout keep or collapse their space.
        mKeypadView.setVisibility(functions.keypadButton ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        mMainView.setVisibility(functions.main ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
        mMuteView.setVisibility(functions.mute ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
        mSpeakerView.setVisibility(functions.speaker ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
        mVideoView.setVisibility(functions.video ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
        mHoldView.setVisibility(functions.hold ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);

        mRecordView.setVisibility(functions.record && Settings.useRecord ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        mGroupView.setVisibility(functions.group ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        // When transfer is off but the group slot is shown, the transfer buttons become INVISIBLE,
        // which keeps their space in the row.
        mTransferView.setVisibility(functions.transfer && Settings.useTransfer ? View.VISIBLE : functions.group ? View.INVISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        mAttendedTransferView.setVisibility(functions.transfer && Settings.useTransfer ? View.VISIBLE : functions.group ? View.INVISIBLE : Settings.call6ButtonsHiddenStateBottomLine);

        mAnswerView.setVisibility(functions.answer ? View.VISIBLE : View.GONE);
        mAnswerVideoView.setVisibility(functions.answer_video ? View.VISIBLE : View.GONE);
        mForwardView.setVisibility(functions.forward ? View.VISIBLE : View.GONE);
        mIgnoreView.setVisibility(functions.ignore ? View.VISIBLE : View.GONE);
        mRejectView.setVisibility(functions.reject ? View.VISIBLE : View.GONE);
        mRetryView.setVisibility(functions.retry ? View.VISIBLE : View.GONE);
        mCloseView.setVisibility(functions.close ? View.VISIBLE : View.GONE);
        // The back button replaces hangup and switch whenever the pager is off the main page.
        mHangupView.setVisibility(functions.hangup && !showBackButton() ? View.VISIBLE : View.GONE);
        mHangupCall.setVisibility(functions.hangup && !showBackButton() ? View.VISIBLE : View.GONE);
        mBackView.setVisibility(showBackButton() ? View.VISIBLE : View.GONE);
        mSwitchView.setVisibility(functions.switchbutton && !showBackButton() ? View.VISIBLE : View.GONE);
        mSwitchButton.setVisibility(functions.switchbutton && !showBackButton() ? View.VISIBLE : View.GONE);

        if (functions.switchbutton && functions.hangup && !showBackButton()) {
            decorateHangupButton(true);
        } else {
            decorateHangupButton(false);
        }

        mWorkspaceKeypad.setEnabled(functions.keypad);

        if (!functions.keypad) {
            mWorkspaceKeypad.setVisibility(View.GONE);
        } else {
            mWorkspaceKeypad.setVisibility(View.VISIBLE);
        }

        if (!functions.volume) {
            mWorkspaceVolume.setVisibility(View.GONE);
        } else {
            mWorkspaceVolume.setVisibility(View.VISIBLE);
        }

        ((WorkspaceAdapter) mPager.getAdapter()).setEnabled(mPager, functions);

        // The pager pages were just re-enabled, so the checked radio is mapped to a page again. A
        // checked keypad radio whose page is gone falls back to functions. Without a workspace the
        // radios are hidden and functions is forced.
        if (functions.workspace) {
            if (mWorkspaceKeypad.isChecked() && !functions.keypad) {
                mWorkspaceFunctions.setChecked(true);
            } else {
            	onCheckedChanged(mWorkspace, mWorkspace.getCheckedRadioButtonId());
            }

            mWorkspace.setVisibility(View.VISIBLE);

        } else {
            mWorkspaceFunctions.setChecked(true);
            mWorkspace.setVisibility(View.GONE);
        }
        
        // Built once, on the first refresh that needs them.
        if (mAnswerVideoString == null || mAnswerVoiceString == null) {
            setSpannableStringsForAnswerButtons();
        }

        // With video answer offered, both answer buttons show a camera icon before their text.
        // Otherwise the plain answer label is used.
        if (functions.answer_video) {
            ((Button) mAnswerView).setText(mAnswerVoiceString);
            ((Button) mAnswerVideoView).setText(mAnswerVideoString);
        } else {
            ((Button) mAnswerView).setText(getString(R.string.answer));
        }

        // if zrtp dialog can be displayed
        updateZrtpGui();
    }

    /**
     * Each label starts with two spaces, and the image span covers the first one, which leaves a
     * gap before the text.
     */
    private void setSpannableStringsForAnswerButtons() {
        mAnswerVoiceString = new SpannableString(("  " + getString(R.string.answer)));
        mAnswerVideoString = new SpannableString(("  " + getString(R.string.answer)));
        ButtonImageSpan imageVoiceSpan = new ButtonImageSpan(this, new URL("asset:theme/cameraoff.png").asBitmap(), 1);
        ButtonImageSpan imageVideoSpan = new ButtonImageSpan(this, new URL("asset:theme/cameraon.png").asBitmap(), 1);
        mAnswerVoiceString.setSpan(imageVoiceSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mAnswerVideoString.setSpan(imageVideoSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Maps stored boost values from -7 to 8 onto a seek bar running from 0 to 15 by adding 7. A
     * stored 0 shows as progress 7, and a progress of 15 stores 8. The initial setProgress runs
     * before the listener is attached, so opening the screen does not write settings back.
     */
    public void setUpSeekBars() {
        SeekBar inBoostBar = (SeekBar) findViewById(R.id.input_boost_seek_bar);
        SeekBar outBoostBar = (SeekBar) findViewById(R.id.output_boost_seek_bar);

        if (inBoostBar != null) {
            inBoostBar.setMax(15);
            inBoostBar.setProgress(SoftphoneApplication.sAppContext.volumeBoostMicrophone.get() + 7);

            inBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, including each step of a drag, stores the value and
                    // flushes settings.
                    SoftphoneApplication.sAppContext.volumeBoostMicrophone.set(progress - 7);
                    Instance.Settings.flushChanges();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        
        if (outBoostBar != null) {
            outBoostBar.setMax(15);
            outBoostBar.setProgress(SoftphoneApplication.sAppContext.volumeBoostPlayback.get() + 7);
            
            outBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    SoftphoneApplication.sAppContext.volumeBoostPlayback.set(progress - 7);
                    Instance.Settings.flushChanges();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * A missing selection or call triggers a NullPointerException that is swallowed, and the
     * result stays true.
     */
    protected static boolean isZrtpMitmInAccount() {
    	boolean result = true;
    	
        try {
        	result = isZrtpMitmInAccount(Instance.Calls.getAccount(sSelectedItem.call().callId));
        } catch (NullPointerException e) {
        }
        
        return result;
    }
    
    /**
     * A missing account or a missing zrtpMitm value counts as on, and only a value other than "on"
     * or "1" gives false.
     */
    public static boolean isZrtpMitmInAccount(String accountId) {
    	boolean result = true;
    	
        XML account = Instance.Registration.findAccount(accountId);
        if (account != null) {
            String zrtpMitmString = account.getChildValue("zrtpMitm");
            if (zrtpMitmString == null || zrtpMitmString.equals("on") || zrtpMitmString.equals("1")) {
                result = true;
            } else {
            	result = false;
            }
        }
        
        return result;
    }
    
    /**
     * The Activity framework caches each dialog by id after the first build, which is why the
     * callers of video options and audio routes remove the dialog before showing it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        
        switch (id) {
            // Builds a read-only summary: the SAS as title when one exists, then caller id lines
            // (when the account allows), a PBX trust line (when PBX relaying is in use and allowed
            // by the account, using cache flag 0x10), and finally the cipher suite description.
            case DIALOG_SECURE_INFO: {
                String title = "";
                String message = "";

                if (sSecurity.audio.zrtp.sas != null && sSecurity.audio.zrtp.sas.length() > 0) {
                    title = "SAS " + sSecurity.audio.zrtp.sas;
                }

                if (sSecurity.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
                    String callId = null;

                    try {
                        callId = sSelectedItem.call().callId;
                    } catch (NullPointerException e) {
                    }

                    if (callId != null && isZrtpCallerIdFeatureOn(callId)) {
                        if (sZrtpCallerId.length() == 0) {
                            message = "unknown party";
                        } else {
                            message = sZrtpCallerId;
                        }

                        message += "\n";
                    }
                }

                if (sSecurity.audio.zrtp.mitm && isZrtpMitmInAccount()) {
                    if ((sSecurity.audio.zrtp.cache.flags & 0x10) != 0) {
                        message += "PBX: trusted";
                    } else {
                        message += "PBX: untrusted";
                    }

                    message += "\n";
                }

                message += sSecurity.audio.cipherSuite.description;

                result = Util.createAlertDialog(
                        this, title, message, null, null, R.string.ok, null);
                break;
            }
            // Lets the user name the other party and confirm the SAS. The field is prefilled with
            // the stored caller id, with "PBX" for an unnamed PBX, or with the callee's canonical
            // number. The title depends on whether a PBX is involved and whether a name was
            // already stored. The dialog cannot be cancelled, so one of the two buttons has to
            // close it.
            case DIALOG_CALLER_ID: {
                cz.dorvezo.data.call.Call call = sSelectedItem.call();
                boolean pbx = true;
                boolean isNewId = true;
                final EditText editText = new EditText(this);

                if (call != null && call.callId != null) {
                    if (Instance.Security.getSecurityStatus(call.callId).audio.zrtp.mitm && isZrtpMitmInAccount()) {
                        pbx = true;
                    } else {
                        pbx = false;
                    }

                    String oldId = Instance.Security.ZRTP.getCallerId(call.callId); 
                    isNewId = oldId.isEmpty();
                    
                    if (pbx || oldId.length() != 0) {
                    	if (pbx && oldId.length() == 0) {
                    		oldId = "PBX";
                        }
                    } else {
                        oldId = Instance.Calls.getHistoryRecord(call.callId).callee.canonical();
                    }

                    editText.setText(oldId);
                }
                
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
                editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                AlertDialog alert = Util.createAlertDialog(this,
                        pbx ? (isNewId ? R.string.unknown_pbx : R.string.pbx_name) : (isNewId ? R.string.unknown_party : R.string.party_name), 
                        editText,
                        R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cz.dorvezo.data.call.Call call = sSelectedItem.call();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                                if (call != null && call.callId != null) {
                                    // Cancel marks the SAS unverified only if the party had not
                                    // been verified before, so an earlier confirmation survives a
                                    // later rename that is cancelled.
                                    if (!mPartyVerified) {
                                        Instance.Security.ZRTP.setSasVerified(call.callId, false);
                                    }
                                }
                            }
                        },
                        R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cz.dorvezo.data.call.Call call = sSelectedItem.call();
                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                                if (call != null && call.callId != null) {
                                    // Confirm stores the typed name, shows it in the banner and
                                    // marks the SAS verified.
                                    Instance.Security.ZRTP.setCallerId(call.callId, editText.getText().toString());
                                    mPartyVerified = true;
                                    mMessageText.setText( editText.getText().toString() );
                                    Instance.Security.ZRTP.setSasVerified(call.callId, true);
                                }
                            }
                });
                result = alert;
                alert.setCancelable(false);
                break;
            }
            case DIALOG_ATT_TRANSFER_SINGLE_CALL: {
                result = Util.createAlertDialog(this, R.string.no_suitable_calls, R.string.att_transfer_one_call, null, null, R.string.ok, null);
                break;
            }
            case DIALOG_ATT_TRANSFER_GROUP_CALL: {
                result = Util.createAlertDialog(this, R.string.no_suitable_calls, R.string.att_transfer_group_call, null, null, R.string.ok, null);
                break;
            }

            // Offers choices based on the current media. With outgoing video on, it offers the
            // other camera (when present) and camera off. With it off, it offers each available
            // camera. While controls are showing and incoming video runs, full screen is added.
            // The handler matches the picked label text, not the index.
            case DIALOG_VIDEO_OPTION: {
				final Call.DesiredMedia media = Instance.Calls.getDesiredMedia(sSelectedItem.call().callId);
                CameraInfo actualCamera = Instance.Video.getCurrentCamera();
                String cameraPositionProposal = null;

                // These literal keys must equal the Position toString() values that getCameraInfo
                // used as keys, or the lookups come back empty.
                final String front = "Front";
                final String back = "Back";

                boolean frontCameraAvailable = mAvailableCameras.get(front) != null ? true : false;
                boolean backCameraAvailable = mAvailableCameras.get(back) != null ? true : false;

                // The proposal names the camera not in use: front when the back camera is active,
                // back when the front one is.
                if ((frontCameraAvailable) && (actualCamera.position.toString().equals(CameraInfo.Position.Back.toString())))
                    cameraPositionProposal = getString(R.string.front_camera);
                else if ((backCameraAvailable) && (actualCamera.position.toString().equals(CameraInfo.Position.Front.toString())))
                    cameraPositionProposal = getString(R.string.back_camera);

                final ArrayList<CharSequence> videoChoices = new ArrayList<CharSequence>();
                if (media.outgoingVideoEnabled) {
                    if (cameraPositionProposal != null) {
                        videoChoices.add(cameraPositionProposal);
                    }
                    videoChoices.add(getString(R.string.camera_off));
                } else {
                    if (frontCameraAvailable)
                        videoChoices.add(getString(R.string.front_camera));
                    if (backCameraAvailable)
                        videoChoices.add(getString(R.string.back_camera));
                }

                boolean isInFront = (mControls.getVisibility() == View.VISIBLE);

                if (isInFront) {
                    if (mIncomingVideoCallView.isVideoRunning()) {
                        videoChoices.add(getString(R.string.full_screen));
                    }
                }

                String cameraChoice = null;
                if (cameraPositionProposal != null) {
                    cameraChoice = cameraPositionProposal.equals(getString(R.string.back_camera)) ? back : front;
                }

                final String cameraKey = cameraChoice;
                
                result = new AlertDialog.Builder(this).setCustomTitle(Util.createDialogTitle(this, getString(R.string.select_video_setting))).setSingleChoiceItems(videoChoices.toArray(new CharSequence[videoChoices.size()]), -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String userChoice = videoChoices.get(which).toString();
                                
                                if (userChoice.equals(getString(R.string.full_screen))) {
                                    mFullScreenVideoState = true;
                                    onIncomingVideoStarted();
                                    stopIncomingVideoNormalView();

                                    dialog.dismiss();
                                } else {

                                    if (media.outgoingVideoEnabled) {
                                        if (userChoice.equals(getString(R.string.camera_off))) {
                                            media.outgoingVideoEnabled = false;
                                            Instance.Calls.updateDesiredMedia(sSelectedItem.call().callId, media);
                                            mVideoBorderFrame.setVisibility(View.GONE);
                                            
                                        } else if (!TextUtils.isEmpty(cameraKey) && !TextUtils.isEmpty(mAvailableCameras.get(cameraKey).id)) {
                                            Instance.Video.switchCamera(mAvailableCameras.get(cameraKey).id);
                                            mOutgoingVideoCallView.stop();
                                            checkVideoStateForVideoViews();
                                        }
                                        
                                    } else {
                                        // Turning video on enables both directions before the
                                        // preview starts on the chosen camera.
                                        media.outgoingVideoEnabled = true;
                                        media.incomingVideoEnabled = true;
                                        Instance.Calls.updateDesiredMedia(sSelectedItem.call().callId, media);
                                        if (userChoice.equals(getString(R.string.front_camera))) {
                                            mOutgoingVideoCallView.start(sSelectedItem.call().callId, mAvailableCameras.get(CameraInfo.Position.Front.toString()).id);
                                        } else if (userChoice.equals(getString(R.string.back_camera))) {
                                            mOutgoingVideoCallView.start(sSelectedItem.call().callId, mAvailableCameras.get(CameraInfo.Position.Back.toString()).id);
                                        }
                                    }
                                    
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton(getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }).create();

                break;
            }
            // Lists the available routes with localized names, falling back to the enum name, and
            // preselects the current one. A choice sets the route, and the engine's route callback
            // then updates the speaker buttons.
            case 5001: {
                mSelectedRoute = Instance.Audio.getAudioRoute();

                AudioRoute route = Instance.Audio.getAudioRoute();
                int selected = 0;

                mAudioRoutes = Instance.Audio.getAvailableCallAudioRoutes();

                String[] routeNames = new String[mAudioRoutes.length];
                for (int i = 0; i < mAudioRoutes.length; i++) {
                    switch (mAudioRoutes[i]) {
                        case Speaker: routeNames[i] = getString(R.string.speaker); break;
                        case Receiver: routeNames[i] = getString(R.string.receiver); break;
                        case Headset: routeNames[i] = getString(R.string.headset); break;
                        case BluetoothSCO: routeNames[i] = getString(R.string.bluetooth); break;
                        default: routeNames[i] = mAudioRoutes[i].name(); break;
                    }
                    if (route == mAudioRoutes[i]) {
                        selected = i;
                    }
                }

                result = new AlertDialog.Builder(this).setCustomTitle(Util.createDialogTitle(this, getString(R.string.select_audio_route))).setSingleChoiceItems(routeNames, selected,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mSelectedRoute = mAudioRoutes[which];
                                Instance.Audio.setCallAudioRoute(mSelectedRoute);
                                dialog.dismiss();
                            }
                        }).create();
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The speaker buttons follow route changes reported by the engine.
     */
    public void onAudioRouteChanged(AudioRoute route) {
        initSpeakerView(route);
    }

    /**
     * Expanded mode stretches the list over the whole area on a half-transparent background and
     * hides the action bar. Collapsed mode wraps the list and shows the actions again. The layout
     * params type must match the list's parent in the business or the regular layout.
     */
    public void changeLayoutWhenExpanded(boolean showList) { 
        if(showList) {
            if(Util.isBusiness()) {
                mListLayout.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
            } else {
                mListLayout.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
            }

            mListLayout.setBackgroundResource(R.drawable.call_half_alpha);
            mActionLayout.setVisibility(View.GONE);
        } else {
            if(Util.isBusiness()) {
                mListLayout.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            } else {
                mListLayout.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            }

            mListLayout.setBackgroundColor(Color.TRANSPARENT);
            mActionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a rename item only for ZRTP-secured calls. Any item selection opens the caller-id
     * dialog, and only after the party is verified.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String callId = sSelectedItem.call().callId;
        SecurityStatus security = Instance.Security.getSecurityStatus(callId);
        if (security.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
            menu.add("Rename party");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!mPartyVerified) {
            return false;
        } else {
            if (sSelectedItem.call().callId != null) {
                showDialog(DIALOG_CALLER_ID);
            }
        }
        return true;
    }

    // methods for whitelabel versions
    public void superOnCreate(Bundle savedInstanceState) {
        // Lets an IWhitelabelCallActivity implementation reach the base-class onCreate and
        // onCreateDialog directly, skipping this class's overrides.
        super.onCreate(savedInstanceState);
    }

    public Dialog superOnCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    /**
     * Only swaps the field. The list keeps whatever adapter setListAdapter was given.
     */
    public void setCustomCallAdapter(CallAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    
    /**
     * Accepts an offered transfer as voice only and appends the resulting call under the default
     * account. The list is not refreshed here, so it appears on the next adapter update.
     */
    public void onCallTransferChanged(String callId) {
		String desiredCallId = Instance.Calls.acceptOfferedTransfer(callId, Call.DesiredMedia.voiceOnly());

		sList.add(new cz.dorvezo.data.call.Call(Instance.Registration.getDefaultAccount(), desiredCallId));

    }

    @Override
    public void onBackPressed() {
    	
        // In full-screen video, back only leaves full screen, and a second back leaves the
        // activity.
        if (mControls.getVisibility() != View.VISIBLE) {
        	setToNormalLayout();
        } else {
        	super.onBackPressed();
        }
    }
    
    /**
     * Incoming video start and stop reported by the video view switch between the video and normal
     * layouts.
     */
    @Override
    public void onIncomingVideoStopped() {
    	setToNormalLayout();
    }

    @Override
    public void onIncomingVideoStarted() {
    	setToVideoLayout();
    }

    @Override
    public String getName() {
        return "Call";
    }
    
    /**
     * Joins the NAT traversal name and the codecs as "name:audio video". For example, a friendly
     * name "X" with audio "PCMU" and video "H264" gives "X:PCMU H264". Without a name, the prefix
     * and colon are both dropped.
     */
    public String getCodecString(String callId) {
        NatTraversalStatus status = Instance.Calls.getNatTraversalStatus(callId);
        CodecStrings codecStrings = Instance.Calls.getCodecString(callId);
        String codecString = codecStrings.audioCodec;
        if(!TextUtils.isEmpty(codecStrings.videoCodec)) {
            codecString += " " + codecStrings.videoCodec;
        }
        return (status.friendlyName == null ? "" : status.friendlyName + ":") + codecString;
    }

    /**
     * Hides the photo area when the call has no contact photo.
     */
    protected void onNoContactPhoto(View layout, ImageView photo) {
        layout.setVisibility(View.GONE);
    }

    /**
     * Stops the small in-layout incoming view and detaches it from the pager container.
     */
    private void stopIncomingVideoNormalView() {
        mIncomingVideoCallNormalView.stop();
        mPagerContainer.removeView(mIncomingVideoCallNormalView);
    }

    /**
     * A view can have only one parent, so it is detached from any earlier parent first. Index 0
     * puts it beneath the pager pages in the container.
     */
    private void startIncomingVideoNormalView(String callId) {
        if (mIncomingVideoCallNormalView.getParent() != null) {
            ((ViewGroup)mIncomingVideoCallNormalView.getParent()).removeView(mIncomingVideoCallNormalView);
        }

        mPagerContainer.addView(mIncomingVideoCallNormalView, 0);
        mIncomingVideoCallNormalView.start(callId);
    }


    /**
     * Seeded at construction, so the first hook release measures its gap from the moment the
     * activity was built.
     */
    private long mCurrentButtonClick = System.currentTimeMillis();

    /**
     * Forwards key releases from the media-button broadcast into onKeyUp, so hardware buttons use
     * the same handling as keys delivered to the window. Key presses are ignored.
     */
    private BroadcastReceiver mMediaButtonsReceiverInternal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onKeyUp(event.getKeyCode(), event);
            }
        }
    };

    /**
     * Extends the in-call sensor handling with rotation of the full-screen buttons and forwards
     * raw sensor readings to an entropy logger.
     */
    public class SensorsListener extends InCallSensorsListener {
        protected EntropyLogger mEntropyLogger;
        protected int[] mBits;

        public SensorsListener() {
            super(CallActivity.this);

            mEntropyLogger = new EntropyLogger();
            mBits = new int[8];
        }

        /**
         * Rotates the full-screen icons and the hangup button only while controls are hidden,
         * taking the shorter way round. Example: from 350 to 10, the old angle becomes -10, so the
         * animation turns 20 degrees rather than 340. A full-screen icon not yet laid out (zero
         * half-width) borrows its normal twin's size for the pivot.
         */
        public void onVideoRotationChanged(int oldRotation, int newRotation) {
            if (mControls.getVisibility() != View.VISIBLE) {
                RotateAnimation rotate;

                if (newRotation - oldRotation > 180) {
                    newRotation = newRotation - 360;
                } else if (oldRotation - newRotation > 180) {
                    oldRotation = oldRotation - 360;
                }

                for (int i = 0; i < mFullScreenImageViews.size(); i++) {
                	ImageView rotatedImageView = mFullScreenImageViews.get(i);

                    rotate = new RotateAnimation(oldRotation, newRotation, (rotatedImageView.getWidth() / 2 != 0) ? rotatedImageView.getWidth() / 2 : mNonFullScreenImageViews.get(i).getWidth() / 2, (rotatedImageView.getHeight() / 2 != 0) ? rotatedImageView.getHeight() / 2 : mNonFullScreenImageViews.get(i).getHeight() / 2);
                    // Each animation lasts 300 ms and keeps its final angle after it ends.
                    rotate.setDuration(300);
                    rotate.setFillAfter(true);
                    rotate.setFillEnabled(true);

                    rotatedImageView.startAnimation(rotate);
                }
                
                rotate = new RotateAnimation(oldRotation, newRotation, (mVideoHangupView.getWidth() / 2 != 0) ? mVideoHangupView.getWidth() / 2 : mVideoHangupView.getWidth() / 2, (mVideoHangupView.getHeight() / 2 != 0) ? mVideoHangupView.getHeight() / 2 : mVideoHangupView.getHeight() / 2);
                rotate.setDuration(300);
                rotate.setFillAfter(true);
                rotate.setFillEnabled(true);

                mVideoHangupView.startAnimation(rotate);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Copies the raw bit patterns of up to 8 sensor values into mBits, logs them, and then
            // hands the event to the superclass for the normal in-call sensor handling.
            int n = event.values.length;

            if (n > mBits.length) { n = mBits.length; }

            for (int i = 0; i < n; i++) {
                mBits[i] = Float.floatToRawIntBits(event.values[i]);
            }

            mEntropyLogger.logIntArray(5, mBits, n);
            super.onSensorChanged(event);
        }

    }

}
