/*
 * Renders quick-dial entries as rows of a drag-enabled list. Each row gets a delete button (drag
 * mode only), an avatar, a bold name, an optional italic label and a right-hand icon. That icon is
 * a drag handle in drag mode and an edit button otherwise. The hosting context must be a
 * QuickDialActivity, because the activity is used to show the delete dialog, start the edit screen
 * for result and build the row's DialOnTouchListener. The edit screen is started with the item's
 * id as request code. Rows whose callee is empty get no touch listener.
 */
package cz.dorvezo.module.quickdial.ui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;

import java.util.List;

public class QuickDialListView extends DragListView<QuickDialItem> {
	
	protected static final int PADDING_PRIORITY_LIST_BOTTOM        = 0;
	/**
	 * Used by init as the list's top padding in pixels.
	 */
	protected static final int PADDING_PRIORITY_LIST_TOP           = 1;

	private QuickDialActivity mActivity;
	
	public QuickDialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QuickDialListView(Context context, List<QuickDialItem> listData) {
		super(context, listData);
		init(context);
	}

	private void init(Context context) {
		// The cast throws ClassCastException if the view is inflated or built with any context
		// other than a QuickDialActivity.
		this.mActivity = (QuickDialActivity) context;
		
		// A 1-pixel top padding, so the first row does not touch the list's upper edge.
		setPadding(0, PADDING_PRIORITY_LIST_TOP, 0, 0);

	}
	
	@Override
	protected void updateBackgroundViewChilds () {
		for (int indexView = 0; indexView < getChildCount(); indexView ++) {
			View childView = getChildAt (indexView);
			// Only DragItemList rows are restyled, and the cast below assumes their layout params
			// are LinearLayout params.
			if(childView instanceof DragItemList)
			{
				childView.setBackgroundResource(R.color.quick_dial_list_background_color);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childView.getLayoutParams();
				// Calculate margin between list items
				int margin = 1;
				// A 1-pixel bottom margin leaves a thin gap between rows, through which the list
				// behind shows as a separator.
				params.bottomMargin = margin;
				childView.setLayoutParams(params);
			}
		}
		
		
		
	}

	@Override
	public void addRowView(DragItemList rowView, final QuickDialItem item) {
		if (isDragMode()) {
			// Adding delete button
			addImageButton(rowView, Assets.Images.generalDelete.asDrawable(),
					LinearLayout.HORIZONTAL, new OnClickListener() {
						@Override
                        public void onClick(View v) {
							// Drag mode is checked again at click time because the mode can change
							// after the row was built.
							if (isDragMode()) {
								QuickDialUtil.showDialogDelete(mActivity, item.getId());
							}

						}
					});
		}


		// A contact bitmap is used when present; otherwise the theme silhouette is drawn on the
		// avatar background color.
		if (item.getBitmapAvatar() != null) {
			addImageView(rowView, new BitmapDrawable (this.mActivity.getResources (), item.getBitmapAvatar ()));
		} else {
			addImageView(rowView, ThemeManager.getSilhouettePhoto(), getResources ().getColor (R.color.qd_avatar_background_color));
		}
		
		
		FormTextView name = new FormTextView(mActivity);
		name.setText(item.getName());
		name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		// Width 0 with weight 1 makes the name take the horizontal space left after the fixed-size
		// images.
		LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textLayout.rightMargin = 5;
		textLayout.leftMargin = 5;
		rowView.addView(name, textLayout);

		FormTextView label = new FormTextView(mActivity);
		label.setText(item.getLabel());
		label.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
		label.setSingleLine();
		label.setTextColor(Color.BLUE);
		label.setGravity(Gravity.RIGHT);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		textLayout.rightMargin = 5;
		textLayout.leftMargin = 5;
		// An empty label is GONE rather than INVISIBLE, so it takes no space and the name can use
		// the whole width.
		label.setVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE : View.VISIBLE);
		// The label reuses the name's LayoutParams object, so both have weight 1 and split the
		// free width equally when the label is shown.
		rowView.addView(label, textLayout);

		// The drawable shown here depends on mIsDragMode; only outside drag mode does the icon get
		// a click handler.
		this.mRightImageView = addImageView(rowView, mIsDragMode ? Assets.Images.dragdropIcon.asDrawable() : Assets.Images.generalEdit.asDrawable());
		if (!mIsDragMode) {
			mRightImageView.setOnClickListener(new View.OnClickListener() {

				@Override
                public void onClick(View v) {
					Intent intent = new Intent(mActivity, Settings.quickDialEditActivity);
					item.putToIntent(intent);
					// The item id doubles as the request code, so the activity's result handler
					// can tell which entry was edited.
					mActivity.startActivityForResult(intent, item.getId());
				}
			});
		}

		// Only entries with a callee get a touch listener built from a call entry made from this
		// item.
		if (!item.getCallee().isEmpty()) {
			rowView.setOnTouchListener(new DialOnTouchListener(this.mActivity, QuickdialCallEntry.createFromQuickDialItem(item)));
		}
	
	}
	
}
