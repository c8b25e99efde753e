/*
 * Shows quick dial items as list rows, each with a photo, a name, an optional label, an edit
 * button and a delete button. getView reuses rows through a ViewHolder kept in the row tag. Sizes
 * and icons are set only when a row is inflated, while each item's data and listeners are bound
 * again on every call. A touch dials when the item has a callee, edit opens the edit activity for
 * a result, and delete is shown only in editable mode.
 */
package cz.dorvezo.module.quickdial.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.List;

class QuickDialListAdapter extends ArrayAdapter<QuickDialItem>{

	// attributes:
	private boolean mIsEditable = false;
	private QuickDialActivity mActivity;
	private final class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView label;
		
		public View edit;
		public View delete;

	}
	
	
	// constructors 
	public QuickDialListAdapter(Context context, List<QuickDialItem> list ) {
		super(context, R.layout.quick_dial_list_item, list);
		// The context must be a QuickDialActivity, or this cast throws ClassCastException; the
		// activity inflates rows, starts the edit screen and shows the delete dialog.
		mActivity = (QuickDialActivity) context;
	}

	// methods:
	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View row, ViewGroup parent)
	{
		final QuickDialItem item = getItem(position);

		ViewHolder holder;

		// A null item gives a null row, which is returned unchanged.
		if (item != null)

		{

			// Only a newly inflated row gets its holder, text sizes, photo size and icons;
			// recycled rows keep these, so the code below rebinds only per-item data.
			if (row == null)

			{
				// update row height
				int newRowHeight = Util.getRowHeight();
				
				row = mActivity.getLayoutInflater().inflate(R.layout.quick_dial_list_item, parent, false);
				holder = new ViewHolder();
				holder.photo = (ImageView)row.findViewById(R.id.photo);
				holder.name = (TextView)row.findViewById(R.id.name);
				holder.label = (TextView)row.findViewById(R.id.label);

				holder.edit = row.findViewById(R.id.layout_edit);
				holder.delete = row.findViewById(R.id.layout_delete);
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
				holder.photo.getLayoutParams().height=holder.photo.getLayoutParams().width=Util.getRowImageSize();

				// delete item
				((ImageView)row.findViewById(R.id.delete)).setImageDrawable(Assets.Images.generalDelete.asDrawable());
				// edit item
				((ImageView)row.findViewById(R.id.edit)).setImageDrawable(Assets.Images.generalEdit.asDrawable());
				// Inflating with the parent gives the row layout params, so the height can be
				// overridden here.
				row.getLayoutParams().height = newRowHeight;
				
				row.setTag(holder);

			}

			else

			{

				holder = (ViewHolder)row.getTag();

			}
			// dial on touch when the item has a callee
			if (!item.getCallee().isEmpty())
			{
				// A new listener is made on each bind because a recycled row may now show a
				// different item.
				row.setOnTouchListener(new  DialOnTouchListener(mActivity, QuickdialCallEntry.createFromQuickDialItem(item)));
			}
			else {
				// Replacing the listener stops a recycled row from dialing the previous item's
				// callee.
				row.setOnTouchListener(EmptyOnTouchListener.sInstance);
				
			}
			
			holder.name.setText(item.getName());
			holder.label.setText(item.getLabel());
			// The label is hidden when it is null or empty.
			holder.label.setVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE : View.VISIBLE);
			if (item.getBitmapAvatar() != null) {
				holder.photo.setImageBitmap(item.getBitmapAvatar());
			} else {
				holder.photo.setImageDrawable(ThemeManager.getSilhouettePhoto());
			}
			holder.edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(mActivity, Settings.quickDialEditActivity );
					item.putToIntent(myIntent);
					// The item id is used as the request code, so the result can be matched to the
					// edited slot.
					mActivity.startActivityForResult(myIntent, item.getId());
				}
			});
			
			// Visibility is set in both branches because a recycled row may still have the
			// previous state.
			if (mIsEditable) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						QuickDialUtil.showDialogDelete(mActivity, item.getId());
						
					}
				});
				
			} else {
				holder.delete.setVisibility(View.GONE);
			}

		} else {
			row = null;
		}
		return row;

	}
	
	/**
	 * This only stores the flag; rows change only when getView runs again.
	 */
	public void setEditable(boolean isEditable) {
		if (mIsEditable != isEditable) {
			mIsEditable = isEditable;
		}
		
	}



}
