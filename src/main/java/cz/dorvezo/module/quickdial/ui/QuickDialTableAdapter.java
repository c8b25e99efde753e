package cz.dorvezo.module.quickdial.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragItem;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.dragdrop.DropTarget;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of the {@link View}s representing quick dial items.
 */
public class QuickDialTableAdapter extends ArrayList<View> implements
        View.OnFocusChangeListener, View.OnTouchListener,
        DragItem.OnDropItemListener, DragController.OnDragListener,
        DragController.OnDragRecycleListener {

	private static final long serialVersionUID = 8408949192089434699L;

	/** Time period in millisecond, before dragging one view. */
	private static final int TIME_PERIOD_BEFORE_DRAG = 150;

	/** Background color of recycle view. */
    private static final int COLOR_BG_RECYCLE = Color.parseColor("#DD000000");

	/** Background color highlight of recycle view. */
    private static final int COLOR_BG_HIGHLIGHT_RECYCLE = Color
            .parseColor("#DDFF0000");
    
	/** Maximum number of lines of name shown on view. */
	public static final int NUMBER_LINES_OF_NAME = 2;
	
	protected class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView label;
		public ImageView edit;
	}

    /** Time when the current touch started. */
    private long mTimeTouched= 0;
    
    /** Flag to know whether DialTableAdapter is working as edit mode. */
    protected boolean mIsEditable = false;

	/** The instance of {@link DragController}. */
    private DragController mDragController;

	/** Recycle bin layout shown while dragging an item. */
    private View mLayoutRecycleBin;

	/** Reference to activity which create this instance. */
	private QuickDialActivity mActivity;

	/** List of items contain in this collection. */
	private List<QuickDialItem> mListItems;

	/**
	 * Default constructor.
	 *
	 * @param context Context which use this instance.
	 */
    public QuickDialTableAdapter(Context context) {
        super();

		// Init activity.
        mActivity = (QuickDialActivity) context;
        
        mListItems = new ArrayList<QuickDialItem>();

		// Init drag controller.
		mDragController = new DragController(context);
		mDragController.setAlphaBg(128);
		mDragController.setDrawBg(false);
        mDragController.setDragListener(this);
        mDragController.setDragRecycleListener(this);

		// Init recycle view.
		mLayoutRecycleBin = mActivity.getParent()
				.findViewById(R.id.layout_recycle);

        // Set color for recycle bin.
        mLayoutRecycleBin.setBackgroundColor(COLOR_BG_RECYCLE);

    }

    protected ViewHolder getViewHolder(View itemView) {
        ViewHolder holder = (ViewHolder) itemView.getTag(R.key.row_view_holder);
       
        if (holder == null) {
            holder = new ViewHolder();
            holder.photo = (ImageView) itemView.findViewById(R.id.photo);
            holder.label = (TextView) itemView.findViewById(R.id.label);
            holder.edit = (ImageView) itemView.findViewById(R.id.edit);
            holder.name = (TextView) itemView.findViewById(R.id.name);

    		// image size is {width, height}
    		int[] imageSize = ThemeManager.getSilhouetteSize();
    		if ( imageSize != null && imageSize.length == 2) {
    			holder.photo.getLayoutParams().width = imageSize[0];
    			holder.photo.getLayoutParams().height = imageSize[1];
    		}
    		
    		ThemeManager.applyThemeQuickDialPhoto(holder.photo, true);
    		holder.edit.setImageDrawable(Assets.Images.generalEdit.asDrawable());

            itemView.setTag(R.key.row_view_holder, holder);
        }
        return holder;
    }

    public void setEditable(boolean isEditable) {
		if (mIsEditable != isEditable) {
			mIsEditable = isEditable;
		}
        
    }
    public void updateListeners() {
        if( mIsEditable) {
            for (View view : this) {
                view.setOnFocusChangeListener(this);
                view.setOnTouchListener(this);
            }
        } else {
            for (View view : this) {
                final QuickDialItem item = (QuickDialItem) view
                        .getTag(R.key.row_data);
                view.setOnTouchListener(
                        item == null ? this : new DialOnTouchListener(mActivity, QuickdialCallEntry.createFromQuickDialItem(item)));
            }
        }
    }
    
	/**
	 * Rest view at position specified by index.
	 *
	 * @param idView Id of item to rest.
	 */
    protected void resetViewAt(int idView) {
		// Rest view at position idView.
		if (idView < this.size()) {
            View view = this.get(idView);
            
            ViewHolder holder = getViewHolder(view);

    		// Change background.
    		ThemeManager.applyThemeQuickDialPhoto(holder.photo, true);

    		// Set text.
    		holder.name.setText(R.string.empty);
    		holder.label.setText("");
    		holder.label.setVisibility(View.GONE);

    		// Clean information holded
    		view.setTag(R.key.row_data, null);
        }
    }

	/**
	 * Binding data to all item of view collection.
	 */
    private void bindViews() {
        for (View view : this) {
			// Clean information holded
            view.setTag(R.key.row_data, null);
            for (QuickDialItem item : mListItems) {
				// Find item for view
                if (item.getId() == view.getId()) {
					// Binding data to specific item.
                    bindView(view, item);
                    break;
                }
            }
        }
    }

	/**
	 * Finds the {@link QuickDialItem} with the given id by looping over the
	 * list.
	 *
	 * @param listItems List of item to find.
	 * @param id Id of item which need find.
	 * @return {@link QuickDialItem} with specified id, or null if not found.
	 */
    public static QuickDialItem getValueWithId(List<QuickDialItem> listItems, int id) {
		QuickDialItem item = null;
        for (int indexItem = 0; indexItem < listItems.size(); indexItem++) {
			item = listItems.get(indexItem);
            if (item != null && item.getId() == id) {
				// Return item if find.
                return item;
            }
        }
		// Return null if cannot find item in list.
        return null;
    }

	/**
	 * After getting bitmap photo, set its to view.
	 *
	 * @param view View to set photo.
	 * @param photo Bitmap photo.
	 */
    protected void setPhoto(View view, Bitmap photo) {
		if (photo != null && !photo.isRecycled()) {
			// Create rounded corner.
			RoundedBitmapDrawable valueBitmap = new RoundedBitmapDrawable(
					photo, 5.0F);

			Util.setBackgroundDrawable(view, valueBitmap);

			Bitmap mBitmapQuickDialButton = ThemeManager.getQuickDialButton();
			if (view.getParent() instanceof LinearLayout && mBitmapQuickDialButton != null) {

				int height = mBitmapQuickDialButton.getHeight() - mBitmapQuickDialButton.getHeight() / 10;
				int width = mBitmapQuickDialButton.getWidth() - mBitmapQuickDialButton.getWidth() / 10;

				view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

			}
		}
		else {
			ThemeManager.applyThemeQuickDialPhoto(view, false);
		}
    }

	/**
	 * Binding data from specific {@link QuickDialItem} to {@link View} which
	 * represent it.
	 *
	 * @param view View on which binding.
	 * @param dataItem Data item binding to the view.
	 */
    protected void bindView(View view, QuickDialItem dataItem) {
        if (dataItem != null) {
            ViewHolder holder = getViewHolder(view);
            
            setPhoto(holder.photo, dataItem.getBitmapAvatar());

            holder.name.setText(dataItem.getName());
            
            // wrap maximum two lines
            TextUtil.limitTextViewLines(holder.name, NUMBER_LINES_OF_NAME);

            holder.label.setText(TextUtils.isEmpty(dataItem.getLabel()) ? "" : dataItem.getLabel());
            holder.label.setVisibility(TextUtils.isEmpty(dataItem.getLabel()) ? View.GONE : View.VISIBLE);
            
			// Set dataitem for view for later use.
			view.setTag(R.key.row_data, dataItem);
        }
    }

	/**
	 * In case QuickDial editting so handle it.
	 * @param v View of QuickDial item
	 */
	public void handleButtonEvent(View v) {
		// Open Edit QuickDial item
		int mViewId = v.getId();
		QuickDialItem quickDialItem = (QuickDialItem) v.getTag(R.key.row_data);
		if (quickDialItem == null) {
			quickDialItem = new QuickDialItem(mViewId);
		}
		Intent myIntent = new Intent(mActivity, Settings.quickDialEditActivity);
		quickDialItem.putToIntent(myIntent);
		mActivity.startActivityForResult(myIntent, mViewId);
	}

	@Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.setSelected(hasFocus);
    }

	@Override
    public boolean onTouch(View v, MotionEvent event) {
		// Record time started click event.
        final int eventAction = event.getAction();

        if (eventAction == MotionEvent.ACTION_DOWN)
        {
            mTimeTouched = System.currentTimeMillis();
        }
		// If user click on one item fast then switch activity to make call.
        if ((eventAction == MotionEvent.ACTION_UP) && ((System.currentTimeMillis() - mTimeTouched) <= TIME_PERIOD_BEFORE_DRAG))
        {
            if (mIsEditable || v.getTag(R.key.row_data) == null) {
				// Show dialog editting data for QuickDial item.
                handleButtonEvent(v);
            } else {
				// Dial the QuickDial item.
                SoftphoneApplication.sInstance.dial(mActivity, QuickdialCallEntry.createFromQuickDialItem((QuickDialItem) v.getTag(R.key.row_data)), DialActionSet.dialActionSetForSingleTap());
            }
        }

		// If user click and hold a time then start dragging view.
        if (((eventAction == MotionEvent.ACTION_DOWN) || (eventAction == MotionEvent.ACTION_MOVE))
                && (System.currentTimeMillis() - mTimeTouched) > TIME_PERIOD_BEFORE_DRAG)
        {
            if( mIsEditable) {
                mDragController.startDrag(v, (DragSource) v,
                        (QuickDialItem) v.getTag(R.key.row_data), 2);
            }
        }

        if (eventAction == MotionEvent.ACTION_UP
                || eventAction == MotionEvent.ACTION_CANCEL)
        {
            mTimeTouched = 0;
        }

		// Always return false to make both
		// method for onClick event and
		// method for onTouch event work.
		return false;
    }

	@Override
    public boolean add(View object) {

		// Wrap every view with listeners that need for interaction with user.
        ((DragItem) object).setOnDropItemListener(this);

		// Focus event.
        object.setOnFocusChangeListener(this);

		// Click event (used for dragging action)
        object.setOnTouchListener(this);

		// Always set these two event to null to ignore them.
		// Because we need a better way to handle click event.
        object.setOnClickListener(null);
        object.setOnLongClickListener(null);

        return super.add(object);
    }

	@Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        if (info != null) {
            mLayoutRecycleBin.setVisibility(View.VISIBLE);
            mLayoutRecycleBin.setBackgroundColor(COLOR_BG_RECYCLE);
        }
    }

	@Override
    public void onDragging(int x, int y) {
		// Do nothing.
    }

	@Override
    public void setScrollableRootView(boolean isScrollable) {
		// Do nothing.
    }

	@Override
    public void onDragEnd(Object dragInfo) {
        mLayoutRecycleBin.setVisibility(View.GONE);
        this.setEditable(true);
        mTimeTouched = 0;
    }

	@Override
	public void onApplyDrag(DragSource dragSource, DropTarget dropTarget) {
		// Hope that we work with {@link View} class.
        int idSource = ((View) dragSource).getId();
        int idTarget = ((View) dropTarget).getId();

        if (idSource == idTarget) {
			// In case source and target is the same then we must abandon.
            return;
        }

        QuickDialItem itemSource = (QuickDialItem) ((View) dragSource).getTag(R.key.row_data);
        QuickDialItem itemTarget = (QuickDialItem) ((View) dropTarget).getTag(R.key.row_data);

        // In case neither of them has data then do nothing.
        if (itemSource == null && itemTarget == null) {
            return;
        }

        // Get bitmap of both item.
        Bitmap bitmapPhotoSource =  (itemSource == null ? null : itemSource.getBitmapAvatar());
        Bitmap bitmapPhotoTarget = (itemTarget == null ? null : itemTarget.getBitmapAvatar());

        // Save bitmap into file.
        if (bitmapPhotoSource != null) {
            QuickDialUtil.removePhoto(mActivity, idSource);
            QuickDialUtil.savePhoto(mActivity, bitmapPhotoSource, idTarget);
        }

        if (bitmapPhotoTarget != null) {
			// If the source had no photo, nothing overwrote
			// the target's old photo, so delete it.
			if (bitmapPhotoSource == null) {
                QuickDialUtil.removePhoto(mActivity, idTarget);
			}
            QuickDialUtil.savePhoto(mActivity, bitmapPhotoTarget, idSource);
        }

		// Swap the item.
		// ID field will use original value.
        QuickDialItem tempItem = itemSource;
        itemSource = (itemTarget == null ? null : itemTarget.copy(idSource));
        itemTarget = (tempItem == null ? null : tempItem.copy(idTarget));

        // Update the list.
        if (itemSource != null) {
            QuickDialUtil.addOrReplaceInList(mListItems, itemSource);
        } else {
            QuickDialUtil.removeId(mListItems, idSource);
			// Rest to original view because source don't have any data.
            resetViewAt(idSource);
        }
		// Binding data to view representing the item.
        bindView( (DragItem)dragSource, itemSource);

        if (itemTarget != null) {
            QuickDialUtil.addOrReplaceInList(mListItems, itemTarget);
        } else {
            QuickDialUtil.removeId(mListItems, idTarget);
			// Rest to original view because target don't have any data.
            resetViewAt(idTarget);
        }
		// Binding data to view representing the item.
		bindView((DragItem)dropTarget, itemTarget);

		// Persist the list.
        QuickDialUtil.save(mActivity, mListItems);
    }

	public void setListItems(List<QuickDialItem> listItems) {
        mListItems = listItems != null ? listItems : new ArrayList<QuickDialItem>();
    }

	public DragController getDragController() {
        return mDragController;
    }

	protected int getEditVisibility() {
		return mIsEditable ? View.VISIBLE : View.GONE;
	}

	public void notifyDataSetChanged() {
		bindViews();
        for (View itemView : this) {
            ViewHolder holder = getViewHolder(itemView);
            
            int visibility = getEditVisibility();
            holder.edit.setVisibility(visibility);

			// Invisible empty view.
			if (!SoftphoneApplication.sAppContext.showEmptyQuickdialItem.get()
					&& !mListItems.isEmpty()
					&& itemView.getTag(R.key.row_data) == null
					&& !mIsEditable) {
				itemView.setVisibility(View.INVISIBLE);
			} else {
				itemView.setVisibility(View.VISIBLE);
			}
        }
    }

	@Override
	public void onEnterRecycle(DragSource dragSource, Object dragInfo) {
		if (dragInfo != null) {
			mLayoutRecycleBin
					.setBackgroundColor(COLOR_BG_HIGHLIGHT_RECYCLE);
		}
	}

	@Override
	public void onDropToRecycle(DragSource dragSource, Object dragInfo) {
		if (dragInfo != null) {
			QuickDialUtil.showDialogDelete(mActivity,
					((QuickDialItem) dragInfo).getId());
		}
	}

	@Override
	public void onExitRecycle(DragSource dragSource, Object dragInfo) {
		if (dragInfo != null) {
			mLayoutRecycleBin.setBackgroundColor(COLOR_BG_RECYCLE);
		}
	}

	/**
	 * Update new rectangle to check if dragging touches it.
	 *
	 * @param statusBarHeight
	 *            height of statusbar
	 */
	public void updateRecycleRect(int statusBarHeight) {
		int heightRecycle = (13 * AndroidUtil.getScreenHeight()) / 100;

		Rect rectRecycle = new Rect(0, statusBarHeight,
				AndroidUtil.getScreenWidth(), statusBarHeight + heightRecycle);

		mDragController.setRectRecycle(rectRecycle);
	}
}
