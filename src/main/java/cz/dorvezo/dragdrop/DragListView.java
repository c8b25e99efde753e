package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * DRAG & DROP List where all items are static
 * 
 */
public abstract class DragListView<T> extends LinearLayout {

	/**
	 * DRAGGING
	 */

	// positions in listview where last occur drag
	protected int mFirstIndexDrag = -1;
	protected int mLastIndexDrag = -1;
	protected Rect mLastOccurDragRect = null;
	
	
	
	/**
	 * DATA & STATE for rendering the list or the empty group
	 */
	protected List<T> mListData = new ArrayList<T>();
	protected boolean mIsBothEmpty = false;
	protected TextView mTextViewEmpty = null;
	protected ImageView mRightImageView = null; // draw in each view child
	private DragController mDragController = null;
	
	

	/**
	 * STATE
	 */
	
	protected boolean mIsDragMode = true;
	protected boolean mIsEnabledType = true; // is enabled, or
										// disabled list (enable/all status)
    protected DragController.OnDragListener mOnDragListener = null;

	public DragListView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public DragListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx);
	}

	public DragListView(Context ctx, List<T> listData) {
		super(ctx);

		boolean listsignificant = listData != null;
		mListData = listsignificant ? listData : new ArrayList<T>();

		init(ctx);
	}
	
	private void init(Context ctx){
		// a bit margin
		this.setPadding(PADDING_PRIORITY_LIST_LEFT, PADDING_PRIORITY_LIST_TOP,
				PADDING_PRIORITY_LIST_RIGHT, PADDING_PRIORITY_LIST_BOTTOM);
		this.setOrientation(LinearLayout.VERTICAL);
		try{
			mOnDragListener = (DragController.OnDragListener)ctx;
		}catch(ClassCastException e){
			throw new IllegalArgumentException("The context of this view must implement "+DragController.OnDragListener.class.getName());
		}
	}
	

	/*
	 * UTIL MEMBERS
	 */
	protected static final int PADDING_PRIORITY_LIST_LEFT = 0;
	protected static final int PADDING_PRIORITY_LIST_TOP = 10;
	protected static final int PADDING_PRIORITY_LIST_RIGHT = 0;
	protected static final int PADDING_PRIORITY_LIST_BOTTOM = 20;

	// row view size
	protected static final int ROW_HEIGHT = Util.getRowHeight();

	
	
	protected int mEmptyGroupStringResource = R.string.empty_group;
	/**
	 * Set resource inside R.string to showing empty group rules (by default
	 * R.string.empty_group).
	 * 
	 * @param stringResource
	 *            Resource inside R.string.
	 */
	public void setEmptyGroupStringResource(int stringResource) {
		mEmptyGroupStringResource = stringResource;
	}
	
	
	@Override
    public void addView(View child, int index){
    	int childcount = this.getChildCount();
    	if (index >= childcount){
    		super.addView(child);
    	}else{
    		super.addView(child, index);
    	}
    }

	/**
	 * Update background Drawable Resource from CHILD VIEWS in this container,
	 * in order to preserve round rectangle design
	 */
	protected void updateBackgroundViewChilds() {
		View childview;
		// update view
		for (int indexview = 0; indexview < this.getChildCount(); indexview++) {
			childview = this.getChildAt(indexview);

			if (childview instanceof DragItemList) {
				if (this.getChildCount() == 1) { // only one element
					childview.setBackgroundResource(R.drawable.rounded_bg);
				} else if (indexview == 0) { // first element
					childview.setBackgroundResource(R.drawable.top_rounded_bg);
				} else if (indexview == this.getChildCount() - 1) { // last element
					childview
							.setBackgroundResource(R.drawable.bottom_rounded_bg);
				} else { // any element in between
					childview.setBackgroundResource(R.drawable.no_rounded_bg);
				}

			}

		}
	}

	/**
	 * @param v
	 *            View to be dragged over.
	 * @return the rect of view in native coordinate (outside the margin).
	 */
	private Rect getHitRectDrag(View v) {
		Rect r = new Rect();
		v.getHitRect(r);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		r.offset(location[0] - v.getLeft(), location[1] - v.getTop());

		return r;
	}

	/**
	 * Add margin in drag position and get rect of hit view. If indexpos =
	 * child count, then the margin is added below the last view child.
	 * 
	 * @param indexpos
	 *            the position (index) of child before which margin is
	 *            increased
	 * @return The rect of the view without margin in native coordinate, or
	 *         null if the position is out of range.
	 */
	private Rect addMarginChildAt(int indexpos) {
		LinearLayout.LayoutParams h;
		Rect r = null;

		// increase margin for drag position
		if (indexpos < this.getChildCount()) {
			View child = this.getChildAt(indexpos);
			h = (LinearLayout.LayoutParams) child.getLayoutParams();
			h.topMargin = ROW_HEIGHT;
			this.updateViewLayout(child, h);

			r = getHitRectDrag(child);
			r.offset(0, -ROW_HEIGHT / 2);
			r.top -= ROW_HEIGHT;

		} // increase margin for drag at last position
		else if (indexpos == this.getChildCount() && indexpos != 0) {
			View child = this.getChildAt(this.getChildCount() - 1);
			h = (LinearLayout.LayoutParams) child.getLayoutParams();
			h.bottomMargin = ROW_HEIGHT;
			this.updateViewLayout(child, h);

			r = getHitRectDrag(child);
			r.offset(0, ROW_HEIGHT / 2);
			r.bottom += ROW_HEIGHT;
		}

		return r;

	}

	/**
	 * Remove margin in drag position. If indexpos = child count, then the
	 * margin is removed below the last view child.
	 * 
	 * @param indexpos
	 *            the position (index) of child before which margin is
	 *            subtracted
	 */
	private void removeMarginChildAt(int indexpos) {
		LinearLayout.LayoutParams h;
		// restore margin for removing drag position (last drag position)
		if (indexpos >= 0) {
			if (indexpos < this.getChildCount()) {
				View child = this.getChildAt(indexpos);
				h = (LinearLayout.LayoutParams) child.getLayoutParams();
				h.topMargin -= ROW_HEIGHT;
				this.updateViewLayout(child, h);

			} // remove margin for drag at last position
			else if (indexpos == this.getChildCount() && indexpos != 0) {
				View child = this.getChildAt(this.getChildCount() - 1);
				h = (LinearLayout.LayoutParams) child.getLayoutParams();
				h.bottomMargin -= ROW_HEIGHT;
				this.updateViewLayout(child, h);

			}
		}

	}

	/**
	 * 
	 * Update state (such as margin size) and VIEW in LIST (DRAG & DROP LIST)
	 * based on XY coordinate dragging.
	 * 
	 * @param dragScreenX
	 *            x position in native screen.
	 * @param dragScreenY
	 *            y position in native screen.
	 */
	public void updateChildViewInDragging(int dragScreenX, int dragScreenY) {

		// List is empty ?
		if (this.getChildCount() == 1
				&& this.getChildAt(0) instanceof TextView) {
			Rect viewparentr = getHitRectDrag(this);
			// increase rect height
			viewparentr.top -= viewparentr.height() / 2;
			viewparentr.bottom += viewparentr.height() / 2;
			// the r was inside parent view ?
			if (viewparentr.contains(dragScreenX, dragScreenY)) {
				this.getChildAt(0).setVisibility(View.INVISIBLE);
				mLastIndexDrag = 0;
			} else // hidden or out of this ChildView
			{
				mLastIndexDrag = -1;
				this.getChildAt(0).setVisibility(View.VISIBLE);
			}
			return;
		}

		// there are dragging in interval of LAST DRAG
		int candidateposdrag = -1;
		if (mLastOccurDragRect != null
				&& mLastOccurDragRect.contains(dragScreenX, dragScreenY)) {
			return;
		}

		Rect r = null;
		// set candidate position drag
		for (int indexview = 0; indexview < this.getChildCount(); indexview++) {
			// for each child in container
			View childview = this.getChildAt(indexview);

			r = getHitRectDrag(childview);

			// increase hit view above
			r.offset(0, -(ROW_HEIGHT >> 1));

			// the r was inside prev. view ?
			if (r.contains(dragScreenX, dragScreenY)) {
				candidateposdrag = indexview;
				break;
			}

			// test occur in next view

			// increase hit view bottom (remove margin above)
			r.offset(0, ROW_HEIGHT >> 1);

			// the r was inside next view ?
			if (r.contains(dragScreenX, dragScreenY)) {
				candidateposdrag = indexview + 1;
				break;

			}

		}

		// update margin (add)
		if (candidateposdrag != -1) {
			// reset last hit rect
			this.removeMarginChildAt(mLastIndexDrag);
			// increase margin for current available insert
			this.mLastOccurDragRect = this.addMarginChildAt(candidateposdrag);
			// get index view for update after removing restore resource here
			mLastIndexDrag = candidateposdrag;

			updateBackgroundViewChilds();

		}// no selection for drop in all containers
		else {
			// reset last hit rect
			if (mLastIndexDrag != -1) {
				this.removeMarginChildAt(mLastIndexDrag);
				mLastIndexDrag = -1;
				mLastOccurDragRect = null;
				updateBackgroundViewChilds();
			}
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// SUPPOSE ALL ACTION IN LIST BELOW IN THE SAME MOTION EVENT
	// ////////////////////////////////////////////////////

	/**
	 * Update state and all VIEW in LIST (DRAG & DROP LIST) when a drag starts.
	 * This function is called if LIST HAS ANY DRAG.
	 * 
	 * @param dragData
	 *            Object that represent the drag data.
	 * @return false if the drag data is not in this list, else true.
	 */
	public boolean updateChildViewInDragStart(T dragData) {

		mFirstIndexDrag = mListData.indexOf(dragData);
		// update data

		boolean result = false;

		if (mFirstIndexDrag != -1) {
			mLastIndexDrag = mFirstIndexDrag;
			// remove data
			mListData.remove(mFirstIndexDrag);

			// add / remove view in drag start
			this.removeViewAt(mFirstIndexDrag);
			addMarginChildAt(mFirstIndexDrag);
			if (mListData.isEmpty()) {
				// render the empty view so the list can still accept a drop
				fillData();
			}
			result = true;

			// update background view childs
			this.updateBackgroundViewChilds();
		}
		return result;
	}

	/**
	 * Update state and all VIEW in LIST (DRAG & DROP LIST) when the drag ends.
	 * This function is called if DRAG END, THERE IS DRAG AND DROP IN LIST
	 * 
	 * @param dragData
	 *            Object that represent the drag data.
	 * @return if true, the drag and drop is valid and the data is added,
	 *         else invalid.
	 */
	public boolean updateChildViewInDragEnd(T dragData) {

		boolean result = false;

		if (mLastIndexDrag != -1) {
			// remove margin in last drag position.
			this.removeMarginChildAt(mLastIndexDrag);
			// update data
			this.add(mLastIndexDrag, dragData);
			// reset
			mLastIndexDrag = -1;
			mLastOccurDragRect = null;
			mFirstIndexDrag = -1;
			result = true;
		}
		return result;
	}

	/**
	 * Undo drag action for last drag-drop action in this list.
	 * 
	 * @param dragData
	 *            Object that represent the drag data.
	 * @return if true, the UNDO is valid and update all list from data., else
	 *         no undo-drag action in this drag-drop list.
	 */
	public boolean undoDrag(T dragData) {

		boolean result = false;

		if (mFirstIndexDrag != -1) {
			// update data
			this.add(mFirstIndexDrag, dragData);
			// reset
			mLastIndexDrag = mFirstIndexDrag = -1;
			mLastOccurDragRect = null;
			result = true;
			fillData();
		}
		return result;
	}

	/*
	 * DATA ACTION
	 */

	/**
	 * Add Data in position to all list.
	 * 
	 * @param position
	 *            where the data at.
	 * @param data
	 *            Object data to be added.
	 * 
	 */
	public void add(int position, T data) {
		if (position >= 0 && position <= mListData.size()) {
			if (position == mListData.size()) {
				mListData.add(data);
			} else {
				mListData.add(position, data);
			}
		}
	}

	/**
	 * remove Data in position to all list.
	 * 
	 * @param position
	 *            where the data at.
	 * 
	 */
	public void remove(int position) {
		if (position >= 0 && position < mListData.size()) {
			mListData.remove(position);
		}
	}

	/*
	 * UI BUILDER
	 */
	/**
	 * Build view for each object data.
	 * 
	 * If there is AN EMPTY DATA, An empty view is rendered.
	 * 
	 * To display data into a view this method will call {@link #addRowView(DragItemList, Object)}
	 * <br>
	 * The number of View Rendered is based on number of items in list.
	 * 
	 */

	public void fillData() {
		// clean view child
		this.removeAllViews();

		if (mListData.size() == 0) {
			mTextViewEmpty = new TextView(getContext());

			mTextViewEmpty
					.setText((getContext().getString(mIsBothEmpty || !mIsDragMode ? mEmptyGroupStringResource
							: mIsEnabledType ? R.string.drop_to_empty_enabled_group
									: R.string.drop_to_empty_disabled_group)));

			// customize
			mTextViewEmpty.setTypeface(mTextViewEmpty.getTypeface(),
					Typeface.ITALIC);
			mTextViewEmpty.setTextColor(0xFF606060);
			mTextViewEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					TextUtil.getSmallSize());
			mTextViewEmpty.setGravity(Gravity.CENTER_HORIZONTAL);

			this.addView(mTextViewEmpty);
		} else {
			for (T data : mListData) {
				// row layout
				DragItemList row = new DragItemList(getContext());

				row.setGravity(Gravity.CENTER);
				row.setPadding(10, 0, 10, 0);
				addRowView(row, data);

				// set data
				row.setTag(R.key.row_data, data);
				// set listener after row view filling data
				OnTouchListener listener = new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						/*
						 * ////////////////////////////////////////////////////////
						 * START THE DRAG & DROP
						 * ////////////////////////////////////////
						 */
						if (mDragController == null) {
							throw new IllegalArgumentException("There is no Drag Controller. Use " + getClass().getName() + ".setDragController() to set.");
						}
						
						// disable SCROLL while dragging
						mOnDragListener.setScrollableRootView(false);

						// row holding this listener
						DragItemList rowDrag = (DragItemList) v.getParent();

						// set drag
						mDragController.startDrag(rowDrag, rowDrag,
								rowDrag.getTag(R.key.row_data), -1);

						return false;
					}
				};

				if (mRightImageView != null && isDragMode()) {
					// apply listener in right image drag view (other than base
					// text and image on left)
					mRightImageView.setOnTouchListener(listener);
				}

				// add row to rowcontainer
				addView(row, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
			}

			// view children created, then update all BackgroundResource
			this.updateBackgroundViewChilds();

		}

	}

	/**
	 * Add, inflate or set view for any sub LAYOUT that is the root of object.
	 * 
	 * @param rowRoot
	 *            a DragItemList that act as root container.
	 * @param data
	 *            drag & drop data to be rendered.
	 */
	public abstract void addRowView(DragItemList rowRoot, T data);



	// Add an image view filled Drawable
	protected ImageView addImageView(LinearLayout row, Drawable imageDrawable) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(imageDrawable);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		int imageSize = Util.getRowImageSize();
		LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
				imageSize, imageSize);
		paramsImage.rightMargin = 3;
		row.addView(imageView, paramsImage);
		return imageView;
	}

	// Add an image view with BACKGROUND Color
	protected ImageView addImageView(LinearLayout row, Drawable imageDrawable,
			int bg_color) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(imageDrawable);
		imageView.setBackgroundColor(bg_color);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		int imageSize = Util.getRowImageSize();
		LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
				imageSize, imageSize);
		paramsImage.rightMargin = 3;
		row.addView(imageView, paramsImage);
		return imageView;
	}

	// Add an image button with BACKGROUND Color, listener
	protected ImageButton addImageButton(LinearLayout row,
			Drawable imageDrawable, int bg_color, OnClickListener listener) {
		ImageButton imageButton = new ImageButton(getContext());
		imageButton.setImageDrawable(imageDrawable);
		if (bg_color != -1) {
			imageButton.setBackgroundColor(bg_color);
		}
		imageButton.setScaleType(ScaleType.CENTER_INSIDE);
		imageButton.setOnClickListener(listener);

		int imageSize = Util.getRowImageSize();
		LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
				imageSize, imageSize);
		paramsImage.rightMargin = 3;
		row.addView(imageButton, paramsImage);
		return imageButton;
	}

	/*
	 * GETTER
	 */
	public List<T> getListData() {
		return mListData;
	}

	/*
	 * SETTER
	 */
	public void setListData(List<T> listData) {
		mListData = listData == null ? new ArrayList<T>() : listData;
	}

	public boolean isBothEmpty() {
		return mIsBothEmpty;
	}

	public void setBothEmpty(boolean isEmptyAll) {
		this.mIsBothEmpty = isEmptyAll;
	}

	/**
	 * by default is true. If is DRAG MODE, the list is created and is DRAGABLE.
	 * If NOT DRAG MODE, the list is created and is UNDRAGABLE.
	 */
	public boolean isDragMode() {
		return mIsDragMode;
	}

	/**
	 * by default is true. If is DRAG MODE, the list is created and is DRAGABLE.
	 * If NOT DRAG MODE, the list is created and is UNDRAGABLE.
	 */
	public void setDragMode(boolean isDragMode) {
		this.mIsDragMode = isDragMode;
	}

	/**
	 * by default is true. Indicates whether this list holds enabled items
	 * (true) or disabled items (false).
	 */
	public boolean isEnabledType() {
		return mIsEnabledType;
	}

	/**
	 * by default is true. Indicates whether this list holds enabled items
	 * (true) or disabled items (false).
	 */
	public void setEnabledType(boolean isEnableType) {
		this.mIsEnabledType = isEnableType;
	}


	public void setDragController(DragController dragController){
		mDragController = dragController;
	}
}
