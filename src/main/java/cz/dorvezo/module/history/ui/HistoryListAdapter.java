/*
 * Shows call-history records in a list view where consecutive related records can fold into a
 * group row that expands to show its members directly below it. All row changes go through one
 * shared `HistoryList`. `changeData` replaces the whole list, `updateData` merges newer records in
 * at the top, and `toggleGroup` and `removeItem` edit the list in place. Each of them then calls
 * `notifyDataSetChanged`. Group expansion flags saved by `onSaveInstanceState` are held until the
 * next `changeData` applies them. Rows are inflated once per view type and rebound through a
 * `HistoryViewHolder` that is stored in the row's tag.
 */
package cz.dorvezo.module.history.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.dorvezo.ali.XML;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.module.history.data.HistoryList;
import cz.dorvezo.module.history.data.HistoryListItem;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.Util;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {
	private static final int ITEM_TYPE_COUNT = 2;
	private static final int ITEM_TYPE_GROUP = 0;
	private static final int ITEM_TYPE_CHILD = 1;
	
	/**
	 * Drawable state sets given to the group icon, so a state-list drawable can show the expanded
	 * or collapsed look.
	 */
	protected final int[] GROUP_STATE_COLLAPSED = {};
	protected final int[] GROUP_STATE_EXPANDED = {android.R.attr.state_expanded};
	
	protected final Drawable mIconIncoming;
	protected final Drawable mIconOutgoing;
	protected final Drawable mIconForward;
	protected final Drawable mIconMissed;
	protected final Drawable mIconFailed;
	
	private final LayoutInflater mLayoutInflater;

	private final int mLayout;
	
	private final HistoryList mList = new HistoryList();

    private ProgressDialog mLoading;

    HistoryListActivity mActivity;

	/**
	 * Expansion flags waiting to be applied by the next `changeData`; that call sets this back to
	 * null, so a restore is used once.
	 */
	private Boolean[] mExpanded;

	public HistoryListAdapter(HistoryListActivity activity, int layout) {
        mActivity = activity;

	    Resources r = activity.getResources();
        mIconIncoming = r.getDrawable(R.drawable.ic_call_incoming);
        mIconOutgoing = r.getDrawable(R.drawable.ic_call_outgoing);
        mIconForward = r.getDrawable(R.drawable.ic_call_forward);
        mIconMissed = r.getDrawable(R.drawable.ic_call_missed);
        mIconFailed = r.getDrawable(R.drawable.ic_call_failed);

		mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = layout;
	}
	
	/**
	 * Reuses the holder stored in the row's tag; otherwise builds the holder class named in
	 * `Settings` by reflection, and its `init` stores it in the tag. Reflection failures are
	 * rethrown unchecked.
	 */
	protected HistoryViewHolder getViewHolder(View row) {
		HistoryViewHolder holder = (HistoryViewHolder) row.getTag();
		
		if(holder == null) {
			try {
				holder = Settings.historyViewHolder.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			
			holder.init(row);
		}
		
		return holder;
	}
	
	/**
	 * Returns one flag per group row, in list order, so that a list filled from the same records
	 * can restore them by position.
	 */
	public Boolean[] onSaveInstanceState() {
		ArrayList<Boolean> expanded = new ArrayList<Boolean>();
		for(HistoryListItem item : mList)
			if(item.isGroup())
				expanded.add(item.group.expanded);
		
		return expanded.toArray(new Boolean[expanded.size()]);
	}
	
	public void onRestoreInstanceState(Boolean[] expanded) {
		mExpanded = expanded;
	}

    /**
     * Shows at most one cancelable, indeterminate dialog, and skips it when `context` is null.
     * While the dialog is up, `isEmpty` reports false.
     */
    public void setLoading(Context context, boolean loading) {
        if(loading) {
        	if (context != null && mLoading == null)
                mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
        } else if(mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
        }
    }

	/**
	 * Truncates the records twice: first to the global setting, then to the activity's row count.
	 * A negative limit means no limit. For example, a limit of 100 on 150 records keeps the first
	 * 100.
	 */
	public void changeData(Call.History.Record[] records) {
		if(Settings.historyListLimit >= 0 && records != null && records.length > Settings.historyListLimit) {
			Call.History.Record[] r = new Call.History.Record[Settings.historyListLimit];
			System.arraycopy(records, 0, r, 0, Settings.historyListLimit);
			records = r;
		}

		int countRow = mActivity.getDefineAmounOfEntries();
		if(countRow >= 0 && records != null && records.length > countRow) {
			Call.History.Record[] r = new Call.History.Record[countRow];
			System.arraycopy(records, 0, r, 0, countRow);
			records = r;
		}
		
		mList.clear();
		mList.fill(records, mExpanded);
		mExpanded = null;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Records already in the list are updated in place and nulled out in the caller's array. What
	 * remains is built into a list and prepended.
	 */
	public void updateData(Call.History.Record[] records) {
		int i;
		for(i = 0; i < records.length; i++) {
			Call.History.Record record = records[i];
			if(record == null)
				continue;
			
			HistoryListItem item = findItem(record.id);
			if(item != null) {
				item.update(record);
				records[i] = null;
			}
		}

		HistoryList list = new HistoryList(records);
		// If the oldest new item can join the current first row, the two are merged there and that
		// item is not prepended again.
		if(list.size() > 0 && mList.size() > 0 && mList.join(0, list.get(list.size() - 1)))
			list.remove(list.size() - 1);
		
		mList.addAll(0, list);

		int countRow = mActivity.getDefineAmounOfEntries();
		// Drops rows from the end until the list is no longer than the activity's row count.
		if(countRow >= 0 && records != null && mList.size() > countRow) {
			int n = mList.size();
			for(i = n - 1; i >= countRow; i--) {
				mList.remove(i);
			}
		}
		
		notifyDataSetChanged();
		
		// Keeps the visible rows still while rows are added above them. For example, with first
		// visible position 3 and 2 rows prepended, the list selects position 5 at the old top
		// offset, clamped to the last row.
		final View view = mActivity.mListView.getChildAt(0);
		final int position = mActivity.mListView.getFirstVisiblePosition() + list.size();
		final int top = view != null ? view.getTop() : 0;
		
		mActivity.mListView.setSelectionFromTop(position < mList.size() ? position : mList.size() - 1, top);
	}
	
	/**
	 * Searches group members and top-level rows and returns the first match. Rows of expanded
	 * groups also appear as top-level rows.
	 */
	private HistoryListItem findItem(long id) {
		for(HistoryListItem item : mList)
			if(item.isGroup()) {
				for(HistoryListItem i : item.group)
					if(i.record.id == id)
						return i;
			}
			else if(item.record.id == id)
				return item;
		
		return null; 
	}

	/**
	 * `position` must be a group row. Expanding inserts its members directly after it, and
	 * collapsing removes them. `removeItem` relies on this layout.
	 */
	public void toggleGroup(int position) {
		final HistoryListItem item = mList.get(position);
		if(item.group.expanded)
			mList.removeAll(item.group);
		else
			mList.addAll(position + 1, item.group);
		
		item.group.expanded = !item.group.expanded;
		
		notifyDataSetChanged();
	}

	/**
	 * @param position Position of the record to remove. Can be the position of either group or a record inside a group.
	 * @return The ID of all removed (trashed) records
	 */
	public long[] removeItem(int position) {
		long[] ids;
		if(position >= 0 && position < mList.size()) {
			// When a row is removed, the rows that were before and after it become adjacent. If
			// `join` merges them at the new `position`, the now-redundant previous row is dropped.
			HistoryListItem item = mList.remove(position);
			
			if (item.isGroup()) {
				ids = new long[item.group.size()];
				for (int i = 0; i < ids.length; ++i)
					ids[i] = item.group.get(i).record.id;

				if(item.group.expanded)
					mList.removeAll(item.group);

				if (position > 0 && position < mList.size() && mList.join(position, mList.get(position - 1)))
					mList.remove(position - 1);
			}
			else {
				ids = new long[] { item.record.id };

				if (item.isChild()) {
					// A group left with one member stops being a group. Members sit right after
					// the group row in group order, so the group row is at `position - 1 - i`. For
					// example, with the group at 4 and a member at 6 (i = 1), row 4 is removed. `i
					// ^ 1` picks the other member and makes it a plain row.
					if(item.group.size() == 2) {
						int i = item.group.indexOf(item);
						mList.remove(position - 1 - i);
						item.group.get(i ^ 1).group = null;
					}
					else
						item.group.remove(item);
				}
				else if (position > 0 && position < mList.size() && mList.join(position, mList.get(position - 1)))
					mList.remove(position - 1);
			}
			
			notifyDataSetChanged();
		} else {
			ids = new long[0];
		}
		
		return ids;
	}

	/**
	 * Ids stay stable across merges and trims because they come from record ids.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty while loading, so the empty view does not flash before data arrives.
		return mLoading == null && mList.isEmpty();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		HistoryListItem item = mList.get(position);
		// A group uses the negated id of its first member, so it never shares an id with that
		// member's own row when expanded.
		return item.isGroup() ? -item.group.get(0).record.id : item.record.id;
	}

	@Override
	public int getItemViewType(int position) {
		HistoryListItem item = mList.get(position);
		return item.isGroup() ? ITEM_TYPE_GROUP : ITEM_TYPE_CHILD;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		HistoryListItem item = mList.get(position);

		// A recycled row is always of the same view type, because the count and result visibility
		// set in `newView` are not reset in `bindView`.
		if(row == null) {
			row = newView(parent, item);
		}

		bindView(row, item);

		return row;
	}

	/**
	 * Group rows show the call count. Other rows show the result text only if the setting asks for
	 * it. The call button gets a no-op touch listener until `bindView` installs a dialing one.
	 */
	private View newView(ViewGroup parent, HistoryListItem item)
	{
		View row = mLayoutInflater.inflate(mLayout, parent, false);

		if (item.isGroup()) {
			row.findViewById(R.id.count).setVisibility(View.VISIBLE);
		} else {
			if(Settings.showHistoryListResult) {
				row.findViewById(R.id.result).setVisibility(View.VISIBLE);
			}
		}
		
		HistoryViewHolder holder = getViewHolder(row);
		holder.call.setOnTouchListener(EmptyOnTouchListener.sInstance);
		return row;
	}

	/**
	 * A group row returns its first member's callee. A null item returns an empty `Callee`.
	 */
	public Callee getCallee(int possition){
		HistoryListItem item = (HistoryListItem)getItem(possition);
		if(null == item){
			return new Callee();
		}
		else{
			if(item.isGroup()){
				return item.group.get(0).record.callee;
			}
			else{
				return item.record.callee;
			}
		}
	}

	/**
	 * Every property touched here is set again on each bind, because rows are recycled. Group rows
	 * show the data of their first member.
	 */
	protected void bindView(View row, HistoryListItem item) {
		Context context = row.getContext();
		HistoryViewHolder holder = getViewHolder(row);

		// Set item type
		boolean group = item.isGroup();

		// The name colour is reset first, because missed calls turn it red and recycled rows would
		// keep that colour.
		holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name));
		if (group) {
			item = item.group.get(0);
		} else if (item.isChild()) {
			row.setBackgroundResource(R.drawable.list_child_background);
		} else {
			row.setBackgroundResource(0);
		}
		holder.call.setOnTouchListener(new DialOnTouchListener(mActivity, QuickdialCallEntry.createFromCallee(item.record.callee)));

		holder.name.setText(item.record.title);

		if (TextUtils.isEmpty(item.record.label))
			holder.label.setVisibility(View.GONE);
		else {
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(item.record.label);
		}

		holder.number.setText(item.record.callee.humanReadable());

		holder.number.setVisibility(View.VISIBLE);
		holder.call.setImageResource(R.drawable.bitmap_history_list_no_contact);
		holder.call.setBackgroundResource(0);
		holder.date.setText(item.record.getDateLabel(context));

	    HistoryListItem photoQueryItem = null;
	    // Here `item` is already the first member, so its group is the group being drawn and
	    // `photoQueryItem` is that same member.
	    if (group && item.group != null) {
	    	if(item.group.size()>0){
	    		photoQueryItem = item.group.get(0);
	    	}

	    if(item.group.missed)
	    	holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name_missed));

	    	holder.count.setText(String.format(mActivity.getResources().getString(R.string.number_calls_formatter), item.group.size()));
	        holder.recording.setVisibility(item.group.recording ? View.VISIBLE : View.INVISIBLE);
			holder.groupIcon.setImageState(item.group.expanded ? GROUP_STATE_EXPANDED : GROUP_STATE_COLLAPSED, true);

			// When the call-type image id is the group icon's own id, both fields point to one
			// view, so its visibility is left alone.
			if(Settings.historyListCallTypeImageResource != R.id.icon) {
				holder.groupIcon.setVisibility(View.VISIBLE);
				holder.typeArrowIcon.setVisibility(View.INVISIBLE);
			}

	    } else {
	    	photoQueryItem = item;

			if(Settings.historyListCallTypeImageResource != R.id.icon) {
				holder.groupIcon.setVisibility(View.INVISIBLE);
				holder.typeArrowIcon.setVisibility(View.VISIBLE);
			}

	    	holder.result.setText(item.record.getResultLabel());
	        holder.recording.setVisibility(item.record.recording != null && item.record.recording.length() > 0 ? View.VISIBLE : View.INVISIBLE);

	        switch(item.record.result) {
	        case Missed: 
			holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name_missed));
			holder.typeArrowIcon.setImageDrawable(mIconMissed);
	        	break;
	        case Answered:
	        case Initiated:
	        	holder.typeArrowIcon.setImageDrawable(mIconOutgoing);
	        	break;
	        case Accepted:
	        	holder.typeArrowIcon.setImageDrawable(mIconIncoming);
	        	break;
	        case Rejected:
	        	holder.typeArrowIcon.setImageDrawable(mIconMissed);
	        	break;
	        case Forwarded:
	        	holder.typeArrowIcon.setImageDrawable(mIconForward);
	        	break;
	        case Busy:
	        case Unanswered:
	        case Canceled:
	        	holder.typeArrowIcon.setImageDrawable(mIconFailed);
	        	break;
	        case Error:
	        	// An incoming call that ended in error is shown as missed. Any other direction is
	        	// shown as failed.
	        	holder.typeArrowIcon.setImageDrawable(item.record.direction == Call.History.Direction.Incoming ? mIconMissed : mIconFailed);
	        }

	    }

	    // A contact photo becomes the button background. Failing that, a known contact gets a
	    // silhouette on light grey. Otherwise the no-contact image set earlier stays.
	    if(photoQueryItem != null){
	    	Util.GetPhotoResult photo = Util.getPhoto(photoQueryItem.record);
	      	if (photo.photo != null) {
		        holder.call.setImageDrawable(null);
	    		holder.call.setBackgroundDrawable(new BitmapDrawable(photo.photo));

	        } else if (item.record.contactId > 0) {
		        holder.call.setImageDrawable(ThemeManager.getSilhouettePhoto());
		        holder.call.setBackgroundColor(Color.LTGRAY);
	        }
	    }
	}

    /**
     * Returns the title of the first listed account whose username is contained in `username`.
     * Returns null if none matches or the inputs are empty.
     */
    private String getAccountTitle(int[] accountIndexes, String username) {
		String title = null;
		if((accountIndexes!=null) && (accountIndexes.length>0) && (!TextUtils.isEmpty(username))){
			for (int i : accountIndexes) {
				String accountId = Instance.Registration.getAccountId(i);
				if(accountId!=null){
					XML accountTree = Instance.Registration.findAccount(accountId);
					if(username.contains(accountTree.getChildValue("username"))){
						title = accountTree.getChildValue("title");
						break;
					}
				}
			}
		}
		return title;
	}

}
