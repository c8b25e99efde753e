package cz.dorvezo.module.quickdial.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.content.Tracking;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.components.QuickDialListView;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.lang.reflect.Constructor;
import java.util.List;

public class QuickDialActivity extends SoftphoneActivity implements SettingsObserver, DragController.OnDragListener {
  protected static final int HEIGHT_NAME_PERCENT_ITEM		= 35;					// Height of name (percent of item height)
  public static final int ITEM_MIN_SIZE			            = 60;					// Default button width or height
  protected static final int SCROLL_BY                  = 5;					// Number of pixel to scroll by per event

  protected static final int TABLE_MARGIN_H = SCREEN_HEIGHT * 1 / 100;	// Left and Right margin of table
  protected static final int TABLE_MARGIN_V = SCREEN_HEIGHT * 1 / 100;	// Top and Bottom margin of table  
  protected static final int ITEM_GAP_V_MIN = 0;		// Min vertical gap between items
  protected static final int ITEM_GAP_H_MIN = SCREEN_HEIGHT * 1 / 100;		// Min horizontal gap between items
  
  protected QuickDialTableAdapter mTableAdapter;
    
  public static final class Mode {
  	public static final String TABLE  = "buttons";
  	public static final String LIST   = "list";
  }
  	
  protected String   mModeViewShow = Mode.TABLE;		// Represent type of show view   
  protected boolean  mIsEditable   = false;
	protected boolean  mRefreshDataNeeded = false;	
  
  protected LinearLayout mContainsTableView;	// Container for table view
	protected LinearLayout mTableView;				  // Table view
	protected View         mViewContainList;    // Container for list view
		
	protected List<QuickDialItem> mListItems;				// Entries for show up
	protected QuickDialListView   mListView;				// List view to show entries
		
	protected DragLayer 			mDragLayer;
	protected DragLayer       mListDragLayer;
  
	protected DragController       mDragController = null;
	protected DragScrollView       mDragScrollView = null;
	
	protected long                 mTimeTouched = 0;
	protected float		             mXTouchedDown, mYTouchedDown;
	protected int                  mMovementThreshold = 10;	
	
	protected View 		  mViewAddItemForList;		// Add button for list view
	protected TextView 	mViewEmptyForList;			// Message display when list empty
	protected int       mAddViewHeight;

  public static boolean sSuppressScreenAppearTracking = true;
  
  @Override
	public String getName() {
		return "Quick Dial - Table";
	}
  
  /** 
   * Clear an quickdial entry
   * @param idEntry - identifier of the entry that want to remove.
   */
  public void clearEntry(int idEntry) {
    onActivityResult(idEntry, RESULT_FIRST_USER, null);
  }
  
  @Override
 	protected void onActivityResult(int idEntry, int resultCode, Intent data) {
 		if (mListItems == null) mListItems = QuickDialUtil.load(this); 
 		QuickDialItem item;
 	  switch (resultCode) {
 		  case RESULT_OK:
 			  item = data != null ? QuickDialItem.getFromIntent(data) : null;
 			  if (item != null && item.isValid()) {
 				  // Get the photo as a bitmap
 				  item.setBitmapAvatar(QuickDialUtil.loadPhoto(this, item.getId()));

   				QuickDialUtil.addOrReplaceInList(mListItems, item);
 			  } else return;
 			  break;
 			  
 		  case RESULT_FIRST_USER:
 		  	QuickDialUtil.removeId(mListItems, idEntry);
 		  	// Reset button background for transparent & placeholder on
 		  	mTableAdapter.resetViewAt(idEntry);
 		  	break;
 		  	
 		  default:
 		  	return;
 		}
 		
 		QuickDialUtil.save(this, mListItems);
 		// Update Table view
 		mRefreshDataNeeded = true;
 		refresh();
 	}	  
  
  private void init() {
	  mListItems = QuickDialUtil.load(this); 
	    
	  // Show Table view
	  initTableView();
	  	
	  // Show List view
	  initListView();
  }
  
  private void initTableView() {
  	// Remove old view
  	mTableView.removeAllViews();
  	mTableAdapter.clear();
  	
  	// Resize button
  	this.calculateAndSetupTable();
  	mTableAdapter.setListItems(mListItems);
  	  	  	
    mDragLayer.applyDragView(mTableView);
  }
  
  private void initListView() {
  	mListView.setListData(mListItems);
  	mListView.fillData();
  }
  
  private void refresh() {
  	mTableAdapter.notifyDataSetChanged();
  	mContainsTableView.invalidate();
  	
  	if (mRefreshDataNeeded) {
  		mListView.fillData();
  		mRefreshDataNeeded = false;
  	}
  	
  	mListView.invalidate();  	
  	mViewEmptyForList.setVisibility(mListItems.isEmpty() ? View.VISIBLE : View.GONE);
  	mListDragLayer.setVisibility(mViewEmptyForList.getTag() != null && mListItems.isEmpty() ? View.GONE : View.VISIBLE);
  	mViewAddItemForList.setVisibility((mIsEditable ? View.VISIBLE : View.GONE));
  	mTableAdapter.updateListeners(); 
  }
  
  @Override
  protected void onStart() {
  	Log.d("QD", "onstartcalled");
  	super.onStart();
  	if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking) {
	  	Tracking tracking = SoftphoneApplication.sAppContext.tracking();
    	if(tracking != null)
    		tracking.trackScreenAppear(getName());
  	}
  	if (mListItems == null) {
  		init();
  		setEditMode(mIsEditable);  		
  	} 
  }
  
  @Override
  protected void onStop() {
  	if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking) {
	  	Tracking tracking = SoftphoneApplication.sAppContext.tracking();
    	if(tracking != null)
    		tracking.trackScreenDisappear(getName());
  	}
  	super.onStop();
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    SoftphoneApplication.addSettingsObserver(this);

    this.setContentView(R.layout.quick_dial_table);
    mContainsTableView = (LinearLayout)findViewById(R.id.quick_dial);
    
    // Create table view
    mTableView = new LinearLayout(this);
    mTableView.setOrientation(LinearLayout.VERTICAL);
    mMovementThreshold = ViewConfiguration.get(this).getScaledTouchSlop();

  	try {
  		final Class<? extends QuickDialTableAdapter> adapterClass = Settings.quickDialTableAdapter;
  		final Constructor<? extends QuickDialTableAdapter> adapterConstructor = adapterClass.getConstructor(Context.class);
  		mTableAdapter = adapterConstructor.newInstance(this);
  	} catch (final Exception e) {
  		throw new RuntimeException(e);
  	}
    LinearLayout.LayoutParams layoutParamsTable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    layoutParamsTable.topMargin  = TABLE_MARGIN_V;
    layoutParamsTable.leftMargin = TABLE_MARGIN_H;
    mContainsTableView.addView(mTableView, layoutParamsTable);

    mDragLayer = (DragLayer) this.findViewById(R.id.quick_drag_layer); 
    mDragLayer.setDragController(mTableAdapter.getDragController());
    
    // Inflate list in layout
    mViewContainList = findViewById(R.id.quick_dial_list);
    mListView = (QuickDialListView)findViewById(R.id.quick_dial_listview);
    mListView.setDragMode(false);
  
    mDragScrollView = (DragScrollView) findViewById(R.id.quick_dial_list_scroll_view);
    mDragScrollView.setClickable(false);   
    
    mDragController = new DragController(this);
    mDragController.setAlphaBg(208);
    mDragController.setDrawBg(false);
    mDragController.setDragListener(this);
    
    mListDragLayer = (DragLayer)findViewById(R.id.quick_dial_list_drag_layer);
    mListDragLayer.setDragController(mDragController);
    
    mListView.setDragController(mDragController); 
    
    // Add button for list
    mViewEmptyForList = (TextView)findViewById(R.id.empty);
    ((TextView)findViewById(R.id.text_add)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
    mViewEmptyForList.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
    mViewAddItemForList = findViewById(R.id.layout_add);
    ((ImageView)findViewById(R.id.add)).setImageDrawable(Assets.Images.generalAdd.asDrawable());
    mAddViewHeight = Util.getRowHeight();
    mViewAddItemForList.getLayoutParams().height = mAddViewHeight;
    
    // Register event
    mViewAddItemForList.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int idEntry = QuickDialUtil.getFirstFreeSlot(mListItems);
        final Intent intent = new Intent(QuickDialActivity.this, Settings.quickDialEditActivity);          
        new QuickDialItem(idEntry).putToIntent(intent);
        startActivityForResult(intent, idEntry);
      }
    });
    // Understanding mode view for current instance
    mModeViewShow = SoftphoneApplication.sAppContext.lastUsedQDMode.get();
    // Switch view mode
    switchModeView(mModeViewShow);
  }
  
  @Override
  protected void onResume() {
  	// Set Edit mode - QuickDial set it to default if not set before
  	setEditMode(mIsEditable);
  	super.onResume();
  }
  
  /**
   * To switch between TABLE and LIST for showing data
   * @param mode - mode for show data (LIST or TABLE)
   */
  private void switchModeView(String mode) {
  	mDragLayer.setVisibility(mode.equals(Mode.TABLE) ? View.VISIBLE  : View.GONE);
  	mViewContainList.setVisibility(    mode.equals(Mode.LIST)  ? View.VISIBLE  : View.GONE);
  }
  
  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	SoftphoneApplication.removeSettingsObserver(this);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
  	menu.clear();

  	 if (mModeViewShow.equals(Mode.TABLE))
	  		menu.add(0, R.string.list_view, 0, R.string.list_view);
	  	else
	  		menu.add(0, R.string.buttons, 0, R.string.buttons);
  	
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(mIsEditable ? R.menu.quick_dial_table_edit_mode : R.menu.quick_dial_table, menu);
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		int itemId = item.getItemId();
		if (itemId == R.string.buttons || itemId == R.string.list_view) {
			mModeViewShow = itemId == R.string.buttons ? Mode.TABLE : Mode.LIST;
      	// Switch view mode
      	switchModeView(mModeViewShow);				
			SoftphoneApplication.sAppContext.lastUsedQDMode.set(mModeViewShow);
		} else if (itemId == R.id.menu_edit || itemId == R.id.menu_cancel_edit) {
			setEditMode(itemId == R.id.menu_edit);
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		
		return retval;
	}
  
  @Override
	protected boolean onBackLongPressed() {
  	maybeExitApp();
		return true;
  }
  
  @Override
  public void onBackPressed() {
    if (mIsEditable)
      setEditMode(false);
    else {
      if (getParent().getClass().equals(Settings.getMainTabActivity()))
          ((MainTabActivity) getParent()).setTabHome();
    }
  }

  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean retval=true;
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        event.startTracking();
        break;

      case KeyEvent.KEYCODE_CALL:
      	 View focusedView = this.getCurrentFocus();
         if (mTableView.hasFocus() && focusedView != null) {
           QuickDialItem item = (QuickDialItem)focusedView.getTag(R.key.row_data);
           if (item != null)
             SoftphoneApplication.sInstance.dial(this,
                                                 QuickdialCallEntry.createFromCallee(
                                                 item.getCallee()),
                                                 DialActionSet.dialActionSetForSingleTap());
         } else retval = super.onKeyDown(keyCode, event);
        break;
        
      default:
        retval = super.onKeyDown(keyCode, event);
    }
    return retval;
  }

  @Override
  public void onSettingsChanged() {
    if (mTableView != null) {
      init();
      setEditMode(mIsEditable);
    }
  }
  
  protected void setEditMode(boolean isEditable) {
  	mIsEditable = isEditable;
  	// QuickDialTab may reset mIsEditable so need to check before using
  	if (mTableAdapter != null && mListView != null) {
  		mTableAdapter.setEditable(mIsEditable);
  		mListView.setDragMode(mIsEditable);
  		mRefreshDataNeeded = true;
  		refresh();
  	}
  }

  /*  Subs for TABLE view show */
  /**
   * To get number of items base on total available space and it's min size with gap
   * @param minItemGap - min size of item gap
   * @param itemMinSize - min size of item
   * @param maxSize - maximum space available for items 
   * @param isHorizontal - identify this is for horizontal or vertical.
   * @return number of items that fit into the available space
   */
  protected int getNumberOfItems(int minItemGap, int itemMinSize, int maxSize, boolean isHorizontal) {
  	int nItems = (maxSize + minItemGap) / (minItemGap + itemMinSize);
  	return nItems;
  }
  
  protected int getItemGap(int numberOfItems, int itemSize, int maxSize) {
  	int sizeRealForAnItem, itemRealGap;
  	if (numberOfItems > 1)
  	  sizeRealForAnItem = (maxSize - itemSize) / (numberOfItems - 1);
  	else sizeRealForAnItem = maxSize - itemSize;
  	itemRealGap = sizeRealForAnItem - itemSize;
  	return itemRealGap;
  }

  /**
   * Calculate items number and it's size of view for fill vertical and horizontal 
   * base on these assumptions:
   *   - table height is 87% of screen height minus margins and notification bar
   *   - table margins and min horizontal item gap are 1% of screen height
   *   - vertical gap is 0 by default (or spread evenly if vertical align center is enabled)
   *   - item size comes from the theme button image, 60 x 60 pixel if there is none,
   *     with extra height for the name
   */
  protected void calculateAndSetupTable() {  	
    int notificationBarHeight = Util.getNotificationBarHeight(this);
    // Calculate maximum area for TABLE view
    int maxWidth  = SCREEN_WIDTH - TABLE_MARGIN_H * 2;
    int maxHeight = SCREEN_HEIGHT * 87 / 100 - (((Settings.quickDialTableMarginBottom) ? 2 : 1) * TABLE_MARGIN_V + notificationBarHeight);
       
    // Item size is taken from the button image, 60 x 60 if there is none
    Bitmap bmp = ThemeManager.getQuickDialButton();
  	int btnWidth   = bmp == null ? QuickDialActivity.ITEM_MIN_SIZE
							 : bmp.getWidth();
  	int btnHeight  = (bmp == null ? QuickDialActivity.ITEM_MIN_SIZE : bmp.getHeight()) * 100 / (100 - HEIGHT_NAME_PERCENT_ITEM);
    
    // Calculate number of items vertically, horizontally.
  	int maxItemsH = getNumberOfItems(ITEM_GAP_H_MIN, btnWidth, maxWidth, true); 
  	int maxItemsV = getNumberOfItems(ITEM_GAP_V_MIN, btnHeight, maxHeight, false);
   
  	int itemGapRealH = getItemGap(maxItemsH, btnWidth, maxWidth);
  	int itemGapRealV = 0;
  	if (Settings.quickDialTableVerticalAlignCenter)
  		itemGapRealV = getItemGap(maxItemsV, btnHeight, maxHeight);
    	
    // Number of items can fit in, calculate the size of name
  	int heightName = btnHeight * 27 / 3 / 100;
    
    // We have calculated number of items horizontally, vertically.
    // We have calculated heightName also.
      
    // Create button items (same size)
    final LayoutInflater inflater = this.getLayoutInflater();
  	for (int indexViewRow = 0; indexViewRow < maxItemsV; indexViewRow++) {
  		// Create a new row and append to the layout
  		LinearLayout rowView = new LinearLayout(this);
  		    		
  		for (int indexViewCol = 0; indexViewCol < maxItemsH; indexViewCol++) {
  			// Inflate item into correct position
  			View itemView = inflater.inflate(R.layout.quick_dial_item, null);
        TextView tv = (TextView)itemView.findViewById(R.id.name);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightName);
        tv = (TextView)itemView.findViewById(R.id.label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightName * 5 / 6);
        
  	  	LinearLayout.LayoutParams layoutParamsItem = new LinearLayout.LayoutParams(btnWidth, 
  	  																									 btnHeight);
  	  	if (indexViewCol != 0)
  	  		layoutParamsItem.leftMargin = itemGapRealH; 
          
        if (indexViewRow != 0) 
        	layoutParamsItem.topMargin  = itemGapRealV;
        
        itemView.setId(mTableAdapter.size()); 
        mTableAdapter.add(itemView);
        
        rowView.addView(itemView, layoutParamsItem);
  		}
  		mTableView.addView(rowView);        
  	}

  	// Setup touch listen for table
  	final int btnWidthFinal = btnWidth;
  	final int btnHeightFinal= btnHeight;
  	final int itemGapVerticalFinal = itemGapRealV;
  	
  	mTableView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mTimeTouched = System.currentTimeMillis();
					mXTouchedDown = event.getX();
					mYTouchedDown = event.getY();
				}
				
				if (action == MotionEvent.ACTION_UP) {
					// Only a long press without movement triggers the button under the touch point.
					if (System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getLongPressTimeout()) {
						float x = event.getX();
						float y = event.getY();
			
						float deltaX = x - mXTouchedDown;
						float deltaY = y - mYTouchedDown;
			
						if (Math.abs(deltaX) <= mMovementThreshold
						 && Math.abs(deltaY) <= mMovementThreshold) {
							// Check in boundary of correct view button & handle event on it.
							for (int indexViewRow = 0; indexViewRow < maxItemsV; indexViewRow++) {								
								for (int indexViewCol = 0; indexViewCol < maxItemsH; indexViewCol++) {
									int minY = indexViewRow * (btnHeightFinal + itemGapVerticalFinal);
									int minX = indexViewCol * (btnWidthFinal  + itemGapRealH);
									  												
									if (minY <= y && y <= minY + btnHeightFinal
									 && minX <= x && x <= minX + btnWidthFinal) {
										mTableAdapter.handleButtonEvent(mTableAdapter.get(maxItemsH * indexViewRow + indexViewCol));									
									}
								}
							}			
						} else {
							return true;
						}
					}
				}
				
				if (action == MotionEvent.ACTION_UP
				 || action == MotionEvent.ACTION_CANCEL) {
					mTimeTouched = 0;
				}
				
				return true;
			}
		});
    
  	mTableAdapter.updateRecycleRect(notificationBarHeight);    	
  }
  
  @Override
  public void setScrollableRootView(boolean scrollable) {
  	mDragScrollView.setScrollable(scrollable);
  	mDragScrollView.setClickable (scrollable);
  }
  
  @Override
	public void onDragStart(DragSource source, Object info, int dragAction) {  	
  	QuickDialItem item = (QuickDialItem) info;  	
  	mListView.updateChildViewInDragStart(item);  	
	}

	@Override
	public void onDragging(int x, int y) {
		mListView.updateChildViewInDragging(x, y);
		
		// Check for auto scroll
    if (y < (SCREEN_HEIGHT * 13 / 100 + mAddViewHeight + 30) ) {
      mDragScrollView.scrollBy(0, -SCROLL_BY);
    }

    if (y > (SCREEN_HEIGHT - 30)) {
      mDragScrollView.scrollBy(0, SCROLL_BY);
    }
	}

	@Override
	public void onDragEnd(Object info) {
		setScrollableRootView(true); 
		QuickDialItem item = (QuickDialItem) info;
	  if (!mListView.updateChildViewInDragEnd(item)) {
	  	mListView.undoDrag(item);
	  } else QuickDialUtil.save(this, mListItems);
	  
	  mRefreshDataNeeded = true;
	  refresh();
	}

}
