/*
 * Shows the SIP accounts as a draggable list built on DragListView, with addRowView building each
 * row from one ListData. Each row holds a default-account marker, the bold title, an icon for the
 * incoming call mode, and a right icon that is a drag handle in drag mode or an edit button
 * otherwise. Outside drag mode the edit icon opens the form activity for that account. When the
 * list is of the enabled type, tapping a row also makes that account the default, reloads
 * mListData and calls fillData to rebuild every row.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * Class is variation of PriorityListFormView, which display account list (ListData type)
 */
public class SipAccountListView extends DragListView<ListData>{
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public SipAccountListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * @param context
	 * @param list
	 */
	public SipAccountListView(Context context, List<ListData> list) {
		super(context,list);
	}
	
	@Override
	public void addRowView(DragItemList rowView, final ListData rowData) {
		// The marker appears only for the default account in an enabled-type list; other rows get
		// an empty drawable, so each row has the same number of image views.
		Drawable image = rowData.mDef && mIsEnabledType?
				(Assets.Images.statusIconChoose.asDrawable()): (getResources().getDrawable(R.drawable.empty));
		addImageView(rowView, image);
 
		FormTextView tv =  new FormTextView(getContext());
		tv.setText(rowData.mTitle);
		tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		// A width of 0 with weight 1 lets the title take the space left between the icons, and
		// long names are cut with an ellipsis.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.rightMargin = 5;
		params.leftMargin = 5;
		rowView.addView(tv, params);

		Drawable icon;
		switch (rowData.mIncomingCallMode) {
			case Push:
				icon = Assets.Images.statusIconIncomingPush.asDrawable();
				break;
			case Foreground:
				icon = Assets.Images.statusIconIncoming.asDrawable();
				break;
			case Background:
				icon = Assets.Images.statusIconIncomingBgr.asDrawable();
				break;
			// Any other call mode gets an empty drawable instead of a status icon.
			default:
				icon = getResources().getDrawable(R.drawable.empty);
		}

		addImageView(rowView, icon);

		// mRightImageView is overwritten for each row, so after a fill it refers to the last row's
		// icon.
		mRightImageView = addImageView(rowView, this.mIsDragMode ? 
				Assets.Images.dragdropIcon.asDrawable() :
				Assets.Images.generalEdit.asDrawable());
		if(!mIsDragMode)mRightImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is read from the row's R.key.row_data tag when the click happens.
				ListData data = (ListData)rowView.getTag(R.key.row_data);
				Intent i = new Intent();
				// The extras name the "editaccount" form and the id of the account to edit.
				i.putExtra("INTENT_EXTRA_PLIST_TAG", "editaccount");
				i.putExtra("INTENT_EXTRA_ID", data.mId);
				i.setClass(getContext(),Settings.formActivity);
				getContext().startActivity(i);
			}
		});

		if(mIsEnabledType && !mIsDragMode)rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drag mode is checked again at click time, because it can change after the
				// listener was attached.
				if(mIsDragMode == false){
					ListData data = (ListData)rowView.getTag(R.key.row_data);
					Instance.Registration.setDefaultAccount(data.mId);
					// The list is replaced with a fresh list of enabled accounts, and fillData
					// redraws the rows so the new default shows its marker.
					mListData = Util.getEnabledAccounts();
					fillData();
				}
			}
		});
	}
	
	/**
	 * Exposes the drag start and end indices kept by DragListView.
	 */
	public int getFirstIndexDrag(){ 
		return mFirstIndexDrag; 
	}

	public int getLastIndexDrag(){ 
		return mLastIndexDrag; 
	}
}
