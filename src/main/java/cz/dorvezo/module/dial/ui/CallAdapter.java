/*
 * Adapter for the in-call list, whose rows come from static state in CallActivity: sList holds
 * every call item and sSelectedItem is the current one. When collapsed it shows exactly one row,
 * sSelectedItem; when expanded it shows sList, leaving out the row a pick started from while
 * pickAnotherCall is in progress. getView inflates a layout by item type, sizes it from the
 * application height and hands it to bindView. bindView dispatches to bindGroup or bindCall, and
 * bindCall fills name, photo and country, then calls bindState, bindTimer and bindBalance. View
 * holders are cached in each view's tag, so those public bind methods can also update an already
 * bound row.
 */
package cz.dorvezo.module.dial.ui;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.call.CallItem;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class CallAdapter extends BaseAdapter {
    public final LayoutInflater mLayoutInflater;
    public final int mGroupCollapsedLayout;
    public final int mGroupExpandedLayout;
    public final int mChildLayout;
    /**
     * When false the adapter reports one row, sSelectedItem; when true rows come from sList.
     * setExpanded also saves the flag in the account settings.
     */
    public boolean mExpanded;
    /**
     * Banner shown while another call is being picked; pickAnotherCall sets its text and
     * setExpanded hides it.
     */
    private final TextView mConferenceView;
	public CallActivity mActivity;
    /**
     * Index in sList of the item a pick started from; setExpanded sets it to Integer.MAX_VALUE,
     * the value that means no pick is in progress, and getCount, fixPosition and
     * isPickingAnotherCall all test against it.
     */
    private int mSelectedPosition;
    /**
     * Kind of pick in progress, one of the PICK_TYPE constants; pickAnotherCall replaces it.
     */
    private int mPickType = PICK_TYPE_CONFERENCE;
    /**
     * State icons are created once when the class loads, and the same instances are set on every
     * row.
     */
    private static final Drawable CALL_ESTABLISHED_DRAWABLE = Assets.Images.callEstablishedIcon.asDrawable();
    private static final Drawable CALL_INCOMMING_DRAWABLE = Assets.Images.callIncomingIcon.asDrawable();
    private static final Drawable CALL_ON_HOLD_DRAWABLE = Assets.Images.callOnHoldIcon.asDrawable();
    private static final Drawable CONF_ACTIVE_DRAWABLE = Assets.Images.confActiveIcon.asDrawable();
    private static final Drawable CONF_ESTABLISHED_DRAWABLE = Assets.Images.confEstablishedIcon.asDrawable();
    private static final Drawable CONF_INACTIVE_DRAWABLE = Assets.Images.confInactiveIcon.asDrawable();
    private static final Drawable CONF_MIXING_DRAWABLE = Assets.Images.confMixingIcon.asDrawable();
    /**
     * With an application height of 1200 px, a call row is 1200 * 25 / 100 = 300 px high.
     */
    public static final int CALL_ITEM_PERCENT_HEIGHT = 25; // percentage from application height 
    public static final int CALL_ITEM_PERCENT_MARGIN_HORIZONTAL = 2;
    public static final int CALL_ITEM_PERCENT_MARGIN_VERTICAL = 5;
    /**
     * The text sizes are percentages of the row height, not of the application height: 25 * 4 / 5
     * = 20 and 25 * 8 / 5 = 40, so a 300 px row gets 60 px small text and 120 px large text.
     */
    public static final int CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT = CALL_ITEM_PERCENT_HEIGHT * 4 / 5;
    public static final int CALL_ITEM_PERCENT_TEXT_LARGE_HEIGHT = CALL_ITEM_PERCENT_HEIGHT * 8 / 5;
    
    /**
     * Choose the banner text in pickAnotherCall; getPickType returns the chosen one to callers.
     */
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    public static final int PICK_TYPE_SWITCH = 3;
    
    /**
     * getItemViewType returns one of these, so ListView only hands back a recycled view of the
     * same layout; ITEM_TYPE_COUNT must equal the number of distinct values.
     */
    private static final int ITEM_TYPE_GROUP_COLLAPSED = 0;
    private static final int ITEM_TYPE_GROUP_EXPANDED = 1;
    private static final int ITEM_TYPE_CHILD = 2;
    private static final int ITEM_TYPE_COUNT = 3;// group collapsed, group expanded, child
    /**
     * The three layouts are resource ids chosen by getView; conferenceView is the pick banner,
     * which this adapter only toggles and relabels.
     */
    public CallAdapter(CallActivity activity, int groupCollapsedLayout, int groupExpandedLayout, int childLayout, TextView conferenceView) {
        mConferenceView = conferenceView;
        mActivity = activity;
        mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroupCollapsedLayout = groupCollapsedLayout;
        mGroupExpandedLayout = groupExpandedLayout;
        mChildLayout = childLayout;
    }
    
    /**
     * Looks up the group row's child views on first use and stores the holder in the view's tag,
     * so later binds of the same view skip findViewById.
     */
    public GroupViewHolder getGroupViewHolder(View v) {
        GroupViewHolder holder = (GroupViewHolder)v.getTag();
        if (holder == null) {
            holder = new GroupViewHolder();
            holder.label = (TextView)v.findViewById(R.id.call_group_label);
            holder.calls = (TextView)v.findViewById(R.id.call_group_calls);
            holder.photo = (ImageView)v.findViewById(R.id.call_group_photo);
            v.setTag(holder);
        }
        return holder;
    }

    /**
     * Factory hook: subclasses can return a holder subtype and fill extra views by overriding
     * initCallViewHolder; both run only once per view, from getCallViewHolder.
     */
    protected CallViewHolder createCallViewHolder() {
        return new CallViewHolder();
    }

    protected void initCallViewHolder(CallViewHolder holder, View v) {
        holder.photo = (ImageView)v.findViewById(R.id.call_item_photo);
        holder.layoutPhoto = v.findViewById(R.id.call_item_layout_photo);
        holder.dtmfText = (TextView)v.findViewById(R.id.call_item_dtmf_text);
        holder.dtmfLayout = v.findViewById(R.id.call_item_dtmf_layout);
        holder.name = (TextView)v.findViewById(R.id.call_item_name);
        holder.country = (TextView)v.findViewById(R.id.call_item_country);
        holder.duration = (TextView)v.findViewById(R.id.call_item_duration);
        holder.state = (TextView)v.findViewById(R.id.call_item_state);
        holder.stateIcon = (ImageView)v.findViewById(R.id.state_icon);
        holder.record = v.findViewById(R.id.call_item_layout_record);
        holder.recording = (CheckedTextView)v.findViewById(R.id.call_item_record);
        holder.balance = (TextView)v.findViewById(R.id.call_item_balance);
        holder.account = (TextView)v.findViewById(R.id.call_item_account);
        holder.codec = (TextView)v.findViewById(R.id.call_item_codec);
        holder.dtmfXButton = v.findViewById(R.id.call_item_dtmf_xbutton);        
        holder.secureLayout = v.findViewById(R.id.call_item_layout_text_header_secure);
        holder.secureText = (TextView)v.findViewById(R.id.call_item_secure_text);
        holder.secureImage = (ImageView)v.findViewById(R.id.call_item_secure_image);
        holder.signal = (ImageView)v.findViewById(R.id.call_item_signal);
        holder.moreCallsIndicator = v.findViewById(R.id.call_item_more_calls_indicator);
        
        // The listeners read callId at click time, and bindCall overwrites it on each bind, so a
        // recycled view acts on the call it currently shows.
        final CallViewHolder holderFinal = holder;
        holder.dtmfXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callId stays null until bindCall has run on this view, so a click before that
                // does nothing.
                if (holderFinal.callId != null) {
                    Instance.Calls.clearDtmfDigits(holderFinal.callId);
                }
            }
        });


        holder.secureLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (holderFinal.callId != null)
                {
					// bindTimer sets this layout to GONE when the audio is unencrypted, so clicks
					// are only acted on while a security status is on screen.
					if (v.getVisibility() == View.VISIBLE)
					{
						// The status and ZRTP caller id are stored in static CallActivity fields
						// before the dialog is removed and shown again.
						CallActivity.sSecurity = Instance.Security.getSecurityStatus(holderFinal.callId);
						CallActivity.sZrtpCallerId = Instance.Security.ZRTP.getCallerId(holderFinal.callId);
						// re-create the security dialog with the current status
						mActivity.removeDialog(CallActivity.DIALOG_SECURE_INFO);
						mActivity.showDialog(CallActivity.DIALOG_SECURE_INFO);
					}
                }
            }
        });
    }

    public CallViewHolder getCallViewHolder(View v) {
        CallViewHolder holder = (CallViewHolder)v.getTag();
        if (holder == null) {
        	// The theme is applied only once, when the holder is first created, not on every
        	// rebind.
        	ThemeManager.applyTheme(mActivity, v);
            holder = createCallViewHolder();
            initCallViewHolder(holder, v);
            v.setTag(holder);
        }
        return holder;
    }
    
    /**
     * Maps loss and jitter to 0–5 bars with integer division: score = loss / 5 + jitter / 40. For
     * example loss 12 and jitter 85 give 2 + 2 = 4, which gives 3 bars; a score of 6 or more gives
     * 1 bar, and exactly 100% loss gives 0.
     */
    private int signalBarsFromPacketLoss(int packetLossPercentage, int jitter) {
        if (packetLossPercentage == 100) return 0;
        
        int quality = 5;
        int v = (packetLossPercentage / 5) + (jitter / 40);
        
        if (v < 2) {
            quality = 5;
        } else if (v < 4) {
            quality = 4;
        } else if (v < 5) {
            quality = 3;
        } else if (v < 6) {
            quality = 2;
        } else {
            quality = 1;
        }
        return quality;
    }
    
    /**
     * Any value outside 0–5 keeps the exclamation icon set first; the view is made visible in
     * every case.
     */
    public void setBars(int bars, CallViewHolder holder) {
        Drawable d = Assets.Images.icoExcl.asDrawable();
        switch (bars) {
            case 0:
                d = Assets.Images.signal0.asDrawable();
                break;
            case 1:
                d = Assets.Images.signal1.asDrawable();
                break;
            case 2:
                d = Assets.Images.signal2.asDrawable();
                break;
            case 3:
                d = Assets.Images.signal3.asDrawable();
                break;
            case 4:
                d = Assets.Images.signal4.asDrawable();
                break;
            case 5:
                d = Assets.Images.signal5.asDrawable();
                break;
        }
        holder.signal.setImageDrawable(d);
        holder.signal.setVisibility(View.VISIBLE);
    }
    
    /**
     * INVISIBLE rather than GONE, so the row layout keeps the space for the bars.
     */
    private void hideBars(CallViewHolder holder) {
        holder.signal.setVisibility(View.INVISIBLE);
    }
    
    public void setBars(CallViewHolder holder) {
        // Layouts without a signal view are left untouched.
        if (holder.signal == null) return;
        if (holder.callId == null) {
            hideBars(holder);
        } else {
            Call.Statistics stat = Instance.Calls.getStatistics(holder.callId);
            // maxJitter is rounded to the nearest integer by adding 0.5 before the cast, e.g. 39.6
            // becomes 40, which adds 1 to the score.
            setBars(signalBarsFromPacketLoss(stat.jitterBufferPacketLossPercentage, (int)(stat.maxJitter + 0.5)), holder);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Switching mode cancels any pick (sentinel and banner), redraws the list and saves the
     * choice.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        mSelectedPosition = Integer.MAX_VALUE;
        mConferenceView.setVisibility(View.GONE);
        notifyDataSetChanged();
        Settings.accountManagement.setExpanded(mActivity, expanded);
    }
    
    public boolean isPickingAnotherCall() {
        return mSelectedPosition != Integer.MAX_VALUE;
    }
    
    public void pickAnotherCall(int type) {
        mPickType = type;
        // The pick starts from the item currently selected; its index is then skipped by
        // fixPosition and subtracted from getCount.
        mSelectedPosition = CallActivity.sList.indexOf(CallActivity.sSelectedItem);
        int ret = 0;
        switch(type) {
            case PICK_TYPE_CONFERENCE:
                ret = R.string.conference;
                break;
            case PICK_TYPE_ATTENDED_TRANSFER:
                ret = R.string.attended;
                break;
            case PICK_TYPE_SWITCH:
                ret = R.string.pick_call_switch;
                break;
        }
        // The banner text follows the pick type.
        mConferenceView.setText(mActivity.getResources().getText(ret));
        mConferenceView.setVisibility(View.VISIBLE);
    }
    
    public int getPickType() {
        return mPickType;
    }
    
    public int fixPosition(int position) {
        // Skips over the item being picked from: with 4 items and mSelectedPosition 1, positions
        // 0, 1, 2 map to sList indexes 0, 2, 3. With the sentinel no position reaches it, so
        // positions map one to one.
        return (position >= mSelectedPosition) ? (position + 1) : position;
    }

    @Override
    public int getCount() {
        // Collapsed always gives 1; expanded gives the list size, one less while picking, e.g. 4
        // items during a pick give 3 rows.
        return mExpanded ? (CallActivity.sList.size() - ((mSelectedPosition == Integer.MAX_VALUE) ? 0 : 1)) : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Does not depend on position: every row is clickable only when the maximum allowed calls
        // is not 1 and more than one call is not yet terminated.
        return Util.getMaxAllowedCalls() != 1 && Instance.Calls.getNonTerminalCallCount() > 1;
    }

    @Override
    public CallItem getItem(int position) {
        // Collapsed mode ignores position and returns sSelectedItem.
        return mExpanded ? CallActivity.sList.get(fixPosition(position)) : CallActivity.sSelectedItem;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public int getItemViewType(int position) {
        CallItem callItem = getItem(position);
        // A group row uses different layouts in the two modes, so its type depends on mExpanded; a
        // null item counts as a child.
        return (callItem != null && callItem.isGroup()) ? (mExpanded ? ITEM_TYPE_GROUP_EXPANDED : ITEM_TYPE_GROUP_COLLAPSED) : ITEM_TYPE_CHILD;
    }
    
    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A new view is inflated only when there is no recycled one; the background, the sizes and
    	// the bound data are set again on every call.
    	final CallItem item = getItem(position);
        if (convertView == null) {
       		int layout;
            if (item.isGroup()) {
                layout = mExpanded ? mGroupExpandedLayout:mGroupCollapsedLayout;
            } else {
                layout = mChildLayout;
            }

       		convertView = mLayoutInflater.inflate(layout, parent, false);
        }
        // The background is set before binding because bindCall sets its drawable level.
        Drawable drawable = Assets.Images.callBg.asDrawable();
        Util.setBackgroundDrawable(convertView, drawable);
        
        if(item.isGroup()){
            calculateSizeLayoutCallGroupView(convertView);
        } else {
            calculateSizeLayoutCallView(convertView);
        }
        bindView(convertView, item);

        return convertView;
    }
    
    /**
     * Calculate call layout size for different screen size and resolution.
     */
	public void calculateSizeLayoutCallView(View view) {
		// Worked example: application height 1200 and screen width 720 give a 300 px row, 14 px
		// side margins, 15 px top and bottom margins, 120 px name text, 60 px small text, 39 px
		// record text and 36 px secure text.
		int heightHeader = Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT / 100;
		int widthScreen = Util.getCurrentScreenWidth();

		// Calculate header height for call item
		ViewGroup.LayoutParams paramsCallView = view.getLayoutParams();
		paramsCallView.height = heightHeader; //set call_item height

		// Calculate margin for content view
		ViewGroup contentLayout = view.findViewById(R.id.call_item_content_layout);
		ViewGroup.MarginLayoutParams paramsContents = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		
		paramsContents.leftMargin = widthScreen * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL / 100;
		paramsContents.rightMargin = widthScreen * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL / 100;
		paramsContents.topMargin = heightHeader * CALL_ITEM_PERCENT_MARGIN_VERTICAL / 100;
		paramsContents.bottomMargin = heightHeader * CALL_ITEM_PERCENT_MARGIN_VERTICAL / 100;

		TextUtil.adjustChildTextView(view, R.id.call_item_name, heightHeader * CALL_ITEM_PERCENT_TEXT_LARGE_HEIGHT / 100);
		
		int heightSmallText = heightHeader * CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT / 100;
		TextUtil.adjustChildTextView(view, R.id.call_item_dtmf_text, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_item_duration, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_item_state, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_item_record, heightHeader * 13 / 100);
		TextUtil.adjustChildTextView(view, R.id.call_item_balance, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_item_account, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_item_codec, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_item_secure_text, heightHeader * 12 / 100);
		
		// Country text gets half of the small text height
		TextView incallText = view.findViewById(R.id.call_item_country);
		// The size is fitted to the text already in the view. getView runs this before bindView,
		// so a recycled view is measured with the country it showed before. A 60 px small text
		// gives 30 px here.
		String countryText = incallText.getText().toString();
		TextUtil.adjustTextViewFontSize(incallText, countryText, heightSmallText >> 1);
	}

	/**
	 * Calculate grouped call layout size for different screen size and resolution.
	 */
	public void calculateSizeLayoutCallGroupView(View view) {
		// Uses the same row height as call rows, but bindGroup runs afterwards and sets this
		// view's final height.
		int eachHeight = Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT / 100;
		int widthScreen = Util.getCurrentScreenWidth();

		int heightSmallText = eachHeight * CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT / 100;
		TextUtil.adjustChildTextView(view, R.id.call_group_calls, heightSmallText);
		TextUtil.adjustChildTextView(view, R.id.call_group_label, heightSmallText);

		// Calculate margin for content view, if the layout has one
		View contentView = view.findViewById(R.id.content_view);
		if (contentView != null) {
			ViewGroup.MarginLayoutParams paramsContents = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
			paramsContents.leftMargin = widthScreen * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL / 100;
			paramsContents.rightMargin = widthScreen * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL / 100;
			paramsContents.topMargin = eachHeight * CALL_ITEM_PERCENT_MARGIN_VERTICAL / 100;
			paramsContents.bottomMargin = eachHeight * CALL_ITEM_PERCENT_MARGIN_VERTICAL / 100;
		}
	}

    /**
     * Stores the account and call ids in the holder so the click listeners and later
     * bindState/bindTimer calls on this view act on this call.
     */
    protected void bindCall(final View view, final CallItem item) {
        cz.dorvezo.data.call.Call call = item.call();
        CallViewHolder holder = getCallViewHolder(view);
        holder.accountId = call.accountId;
        holder.callId = call.callId;
        // The entry is rebuilt on every bind, and the attributes, contact id and title read below
        // come from the rebuilt entry.
        call.entry = QuickdialCallEntry.createFromCallee(call.entry.callee, call.entry);
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (call.isChild()) {
		        // A child call's level counts down from the group's end: in a group of 3, index 0
		        // gets level 3 and index 2 gets level 1. Calls that are not children get level 0.
		        int no = call.group.size() - call.group.indexOf(call);
		        bg.setLevel(no);
		    } else {
		        bg.setLevel(0);
		    }
		}
		

		boolean bPhotoSet = false;

        Bitmap photo = null;

        // A quick-dial photo takes priority; otherwise the contact photo is loaded, and any
        // exception from that lookup counts as no photo.
        String quickdialIdString = call.entry.attributes.get("KEY_QUICKDIAL_ID");
        // check if the call is a quickdial call. If yes load a quick dial photo
        if (quickdialIdString!=null){
            photo = QuickDialUtil.loadPhoto(mActivity, Integer.valueOf(quickdialIdString));
            bPhotoSet = photo != null;
        } else {        
	        try {
	            long id = Util.rawId2Id(call.entry.contactId, mActivity);
	            photo = Contact.Utils.getPhoto(mActivity.mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, id));
	            bPhotoSet = photo != null;                
	        } catch (Exception e) {
	            bPhotoSet = false;
	        }
        }
        // The || short-circuits, so isRecycled is only called on a non-null bitmap; a recycled
        // bitmap cannot be drawn, so it falls back like a missing photo.
        if(!bPhotoSet || photo.isRecycled()) {
            mActivity.onNoContactPhoto(holder.layoutPhoto, holder.photo);
        } else {
            holder.photo.setImageDrawable(new RoundedBitmapDrawable(photo, 5.0f));
            holder.layoutPhoto.setVisibility(View.VISIBLE);
        }

        // An empty or null title falls back to the callee's readable form.
        String tmp = TextUtils.isEmpty(call.entry.title) ? call.entry.callee.humanReadable() : call.entry.title;
        holder.name.setText(tmp);
        holder.account.setText(call.account);
        if (call.countryTitle != null) {
            holder.country.setText(call.countryTitle);
            holder.country.setVisibility(View.VISIBLE);
            // The flag is drawn above the country text, and only when there is one.
            if (call.countryFlag != null)
                holder.country.setCompoundDrawablesWithIntrinsicBounds(null, call.countryFlag, null, null);
        } else {
            // INVISIBLE keeps the country's space in the layout.
            holder.country.setVisibility(View.INVISIBLE);
        }

        // The state is read once and passed to both bindState and bindTimer, so they act on the
        // same value.
        Call.State state = Instance.Calls.getCallState(call.callId);
        bindState(view, call.callId, state);
        bindTimer(view, call.callId, call.accountId, state);
        bindBalance(view, call.callId, call.accountId);
        // The indicator is shown only in collapsed mode and only when another call is not yet
        // terminated.
        holder.moreCallsIndicator.setVisibility(!isExpanded() && Instance.Calls.getNonTerminalCallCount() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The holder's callId is cleared for group rows. Expanded, the row shrinks to a strip: 300 px
     * * 20 / 100 = 60 px. Collapsed, it keeps the full row height, lists the group's calls joined
     * by ", ", and shows an inactive conference icon when the first call is held locally.
     */
    protected void bindGroup(View view, CallItem item) {
        GroupViewHolder holder = getGroupViewHolder(view);
        holder.callId = null;
        holder.label.setText(String.format(mActivity.getString(R.string.group), item.group().size()));
        if (mExpanded) {
        	final int eachHeight = Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT / 100 * CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT / 100;
        	
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = eachHeight;

        } else {
        	final int callHeight = Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT / 100;
        	
        	ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = callHeight;
            
            holder.calls.setText(TextUtils.join(", ", item.group()));
            cz.dorvezo.data.call.Call call = item.call();
            Call.HoldStates holdState = Instance.Calls.getHoldStates(call.callId);
            holder.photo.setImageDrawable(holdState.local == Call.HoldState.Held ? CONF_INACTIVE_DRAWABLE : CONF_ACTIVE_DRAWABLE);
        }
    }

    public void bindView(View view, CallItem item) {
        // While the activity is finishing the view is returned without new data.
        if (mActivity.isFinishing())
            return;
        if (item.isGroup()) {
            bindGroup(view, item);
        } else {
            bindCall(view, item);
        }
    }

    /**
     * These two overloads fetch whichever of state or hold states the caller did not pass, then
     * use the four-argument form.
     */
    public void bindState(View view, String callId, Call.State state) {
        Call.HoldStates hold = Instance.Calls.getHoldStates(callId);
        bindState(view, callId, state, hold);
    }

    public void bindState(View view, String callId, Call.HoldStates hold) {
        Call.State state = Instance.Calls.getCallState(callId);
        bindState(view, callId, state, hold);
    }

    /**
     * Sets state text, icons, DTMF digits and the recording indicator for one call row. The
     * stateIcon is hidden first and shown again only by the cases that need it.
     */
    public void bindState(View view, String callId, Call.State state, Call.HoldStates hold) {
        CallViewHolder holder = getCallViewHolder(view);
        Call.History.Record history = Instance.Calls.getHistoryRecord(callId);
        holder.stateIcon.setVisibility(View.GONE);
        boolean ic = false;
        // Works out whether the call is in a conference. When expanded, it scans every group for
        // callId, and the call counts only if its group holds more than one call; setting i to n
        // ends the outer loop once it is found. When collapsed, the test is on the selected item,
        // not on callId.
        if (isExpanded()) {
            int n = Instance.Calls.getGroupCount();
            for (int i = 0; i < n; ++i) {
                String gid = Instance.Calls.getGroup(i);
                int k = Instance.Calls.getGroupSize(gid);
                for (int j = 0; j < k; ++j) {
                    String cid = Instance.Calls.getCallFromGroup(gid, j);
                    if (cid.equals(callId)) {
                        ic = k > 1;
                        i = n;
                        break;
                    }
                }
            }
        } else if (CallActivity.sSelectedItem.isGroup() || CallActivity.sSelectedItem.call().isChild()) {
            ic = true;
        }
        
        String dtmf = Instance.Calls.getDtmfDigits(callId);
        if (TextUtils.isEmpty(dtmf)) {    
            holder.dtmfLayout.setVisibility(View.GONE);
        } else {
            holder.dtmfLayout.setVisibility(View.VISIBLE);
            holder.dtmfText.setText(dtmf);
        }

        // The text is chosen in this order: local hold, then remote hold, then any state other
        // than Established, then Established. Under a remote hold the photo stays selected only
        // while the call is established.
        if (hold.local == Call.HoldState.Held) {
            holder.photo.setSelected(false);
            holder.state.setText(ic ? R.string.conf_mixing : R.string.on_hold);
        } else if (hold.remote == Call.HoldState.Held){
            holder.photo.setSelected(state == Call.State.Established);
            holder.state.setText(R.string.placed_on_hold);
        }
        else if (state != Call.State.Established) {
            holder.photo.setSelected(false);
            holder.state.setText(state.getLabel());
            if (state == Call.State.IncomingRinging) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageDrawable(CALL_INCOMMING_DRAWABLE);
            }
        } else {
            holder.photo.setSelected(true);
            // When showCallEstablishedState is off, an established call shows no state text.
            holder.state.setText(Settings.showCallEstablishedState ? state.getLabel() : null);
        }
        
        switch (state) {
            case Terminated:
                // terminated calls without a recorded duration keep their views as they are
                if (history == null || history.duration == 0) {
                    // A terminated call with a recorded duration falls through into the
                    // Established case, so its final duration stays visible.
                    break;
                }
            case Established:
                // While held on either side the state text replaces the duration and the icon
                // shows mixing or hold. Otherwise the established icon and the running duration
                // show and the state text is hidden.
                if (hold.local == Call.HoldState.Held || hold.remote == Call.HoldState.Held) {
                    if (ic) {
                        holder.stateIcon.setVisibility(View.VISIBLE);
                        holder.stateIcon.setImageDrawable(CONF_MIXING_DRAWABLE);
                                                
                    } else {
                        holder.stateIcon.setVisibility(View.VISIBLE);
                        holder.stateIcon.setImageDrawable(CALL_ON_HOLD_DRAWABLE);
                    }
                    holder.state.setVisibility(View.VISIBLE);
                    holder.duration.setVisibility(View.INVISIBLE);
                } else {
                                        
                    holder.stateIcon.setImageDrawable(CALL_ESTABLISHED_DRAWABLE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.state.setVisibility(View.INVISIBLE);
                    holder.duration.setVisibility(View.VISIBLE);
                }
                break;
            default:
                holder.state.setVisibility(View.VISIBLE);
                // Unless the call is established, the duration is hidden. When
                // showCallEstablishedState is on it stays INVISIBLE, keeping its space; when off
                // it is GONE.
                int visibility = Settings.showCallEstablishedState ? View.INVISIBLE : View.GONE;
                holder.duration.setVisibility(visibility);
                break;
        }
        Call.Record.State record = Instance.Calls.getRecordState(callId);
        // Initial hides the recording indicator; any other record state shows it, checked only
        // while Recording.
        if (record != Call.Record.State.Initial) {
            holder.recording.setChecked(record == Call.Record.State.Recording);
            holder.record.setVisibility(View.VISIBLE);
        } else {
            holder.record.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Also updates the security indicator and the recording label; the duration, codec and signal
     * bars are updated only for established calls.
     */
    public void bindTimer(View view, String callId, String accountId, Call.State state) {
        CallViewHolder holder =  getCallViewHolder(view);
        SecurityStatus security = Instance.Security.getSecurityStatus(callId);

        // zrtp label

        boolean notSecure = (security == null || security.audio.state == SecurityStatus.State.Unencrypted);
        // With no status or unencrypted audio the whole security layout is GONE, which also makes
        // its click listener do nothing.
        if(notSecure) {
            holder.secureLayout.setVisibility(View.GONE);
        } else {
            SecurityStatus.Stream audio = security.audio;
            boolean isZrtp = audio.keyExchange == SecurityStatus.KeyExchange.ZRTP;
            int resTxt;
            Drawable dInfo;

            // ZRTP with the mitm flag gives the green or red icon when the account enables mitm,
            // and the plain locked icon when it does not. Otherwise the icon is locked for
            // encrypted audio and unlocked for anything else.
            if(isZrtp && audio.zrtp.mitm) {
                boolean bDoMitm = CallActivity.isZrtpMitmInAccount(accountId);
                if(bDoMitm) {
                    // cache flag 0x10 selects the green icon
                    if((audio.zrtp.cache.flags & 0x10) != 0)  {
                        dInfo = Assets.Images.lockedGreenM.asDrawable();
                    } else {
                        dInfo = Assets.Images.lockedRedM.asDrawable();
                    }
                } else {
                    dInfo = Assets.Images.locked.asDrawable();
                }
            } else if (audio.state == SecurityStatus.State.Encrypted) { // secure
                dInfo = Assets.Images.locked.asDrawable();
            } else { // non-secure
                dInfo = Assets.Images.unlocked.asDrawable();
            }

            // The label depends only on the key exchange: ZRTP, otherwise SDES.
            resTxt = isZrtp ? R.string.zrtp : R.string.sdes;

            holder.secureText.setText(resTxt);
            holder.secureImage.setImageDrawable(dInfo);
            // hideZrtpText hides only the label; the lock icon and the layout stay visible.
            if(Settings.hideZrtpText) {
                holder.secureText.setVisibility(View.GONE);
            } else {
                holder.secureText.setVisibility(View.VISIBLE);
            }
            holder.secureLayout.setVisibility(View.VISIBLE);
        }

        // The record duration is formatted by formatElapsedTime as seconds, e.g. 75 gives "01:15";
        // for an invalid call id the label keeps its previous text.
        if (Instance.Calls.isValidCallId(callId)){
	        holder.recording.setText(
	            String.format(
	            	mActivity.getString(R.string.record), 
	                DateUtils.formatElapsedTime((long)Instance.Calls.getRecordDuration(callId))
	            )
	        );
        }
        
        switch (state) {
            case Established:
                // Other states leave the duration, codec and bars as the last bind set them.
                holder.duration.setText(Instance.Calls.getHistoryRecord(callId).getElapsedLabel());
                // The codec text is updated only when the setting to show codecs is on.
                if (Settings.Show.Calls.codec) {
                    String str = mActivity.getCodecString(callId);
                    holder.codec.setText(str);
                }
                setBars(holder);
                break;
        }        	
    }

    public void bindBalance(View view, String callId, String accountId) {
        CallViewHolder holder = getCallViewHolder(view);
        // A per-call rate takes precedence, and the method returns right after showing it. The
        // account balance is shown only when there is no rate, and with neither the view keeps its
        // previous text.
        Call.Rate.Record rate = Instance.Calls.getCallRate(callId);
        if (rate != null) {
            holder.balance.setText(rate.formattedRate);
            return;
        }

        Balance.Record balance = Instance.Registration.getBalance(accountId);
        if(balance != null) {
            holder.balance.setText(balance.balanceString);
        }
    }
}
