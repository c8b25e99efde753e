/*
 * Builds a plist settings form inside a drag layer and a drag-aware scroll view, so that entries
 * can be dragged between two priority lists. createPriorityListInfo builds the enabled list from a
 * non-complement specifier and the disabled list from a complement specifier, which shows the
 * group's values missing from the enabled list's stored value. Both list views are shared fields.
 * The drag callbacks offer each start, move and drop to the list views, then refill both.
 */
package cz.dorvezo.module.settings.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import cz.dorvezo.ali.Log;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.util.List;

public abstract class PriorityListFormActivity extends PlistSettingsActivity implements DragController.OnDragListener {

	private static final Log.Tag TAG = new Log.Tag(PriorityListFormActivity.class);

	/**
	 * Margins are in dp and are scaled by display density in createMainView; at density 2.0 the
	 * top and bottom padding becomes 10 px.
	 */
	private static final int MARGIN_DRAG_LAYER_LEFT = 0;
	private static final int MARGIN_DRAG_LAYER_RIGHT = 0;
	private static final int MARGIN_DRAG_LAYER_TOP = 5;
	private static final int MARGIN_DRAG_LAYER_BOTTOM = 5;
	private DragController mDragController = null;

	private DragScrollView mScrollView = null;
	private DragLayer mDragLayer = null;

	private PriorityListFormView mEnabledListView = null;
	private PriorityListFormView mDisabledListView = null;

	/**
	 * Set only by the non-complement specifier and read by the complement one, so the enabled list
	 * must be built first or the disabled list loads the value for a null key.
	 */
	private String mPriorityListAccountKey = null;

	@Override
	protected View decorateMainView(View mainView) {

		// Wrap the form in a scroll view that cooperates with dragging.
		mScrollView = new DragScrollView(this);
		mScrollView.addView(mainView);
		mScrollView.setBackgroundColor(Color.WHITE);
		mScrollView.setClickable(false);
		return mScrollView;
	}

	@Override
	protected View createMainView() {
		mFormRoot = loadForm();
		// A form that fails to load yields no main view.
		if (mFormRoot == null)
			return null;
		clearAllElements();// empty form

		TableLayout formTableLayout = new TableLayout(this);
		FormElement itemArray[] = (FormElement[])mFormRoot.get(PlistConstants.PREFERENCESPECIFIERS);
		if (itemArray != null) {
			FormElement plistParams = (FormElement)mFormRoot.get(PlistConstants.PARAMS);
			loadPreferenceSpecifiers(formTableLayout, itemArray, plistParams);
			reevaluateConditions();
		}

		// Appended after the specifiers, so the OK/Cancel row sits at the end of the table.
		ElementRecord okCancel = createOkCancelButtonElement();
		if (okCancel != null)
			appendToForm(okCancel, formTableLayout);

		// Added to the drag layer after the form table and kept invisible until shown.
		mProgressBar = new ProgressBar(this);
		mProgressBar.setVisibility(View.INVISIBLE);
		LinearLayout linearLayoutProcessBar = new LinearLayout(this);
		linearLayoutProcessBar.setGravity(Gravity.CENTER);
		linearLayoutProcessBar.addView(mProgressBar);

		mDragLayer = new DragLayer(this);
		mDragLayer.addView(formTableLayout);
		mDragLayer.addView(linearLayoutProcessBar);

		float density = getResources().getDisplayMetrics().density;
		mDragLayer.setPadding((int)(MARGIN_DRAG_LAYER_LEFT * density), (int)(MARGIN_DRAG_LAYER_TOP * density),
				(int)(MARGIN_DRAG_LAYER_RIGHT * density), (int)(MARGIN_DRAG_LAYER_BOTTOM * density));

		mDragController = new DragController(this);
		mDragController.setAlphaBg(208);
		mDragController.setDrawBg(false);
		mDragController.setDragListener(this);
		mDragLayer.setDragController(mDragController);
		mDragLayer.applyDragView(formTableLayout);

		// The controller is attached only to list views that already exist; forms without priority
		// lists leave these null.
		if (mEnabledListView != null)
			mEnabledListView.setDragController(mDragController);

		if (mDisabledListView != null)
			mDisabledListView.setDragController(mDragController);

		return mDragLayer;
	}

	/**
	 * A missing array becomes empty, so callers can rely on length.
	 */
	protected String[] getPriorityListValues(FormElement params) {
		String[] priorityListValues = params.getStringArray(PlistConstants.VALUES);
		if (priorityListValues == null)
			priorityListValues = new String[] {};
		return priorityListValues;
	}

	protected String[] getPriorityListTitles(FormElement params) {
		String[] priorityListTitles = params.getStringArray(PlistConstants.TITLES);
		if (priorityListTitles == null)
			priorityListTitles = new String[] {};
		return priorityListTitles;
	}

	/**
	 * Hook for subclasses: a true result moves that value from the enabled to the disabled list in
	 * checkLockedValues. By default nothing is locked.
	 */
	public boolean isItemLocked(String key) {
		return false;
	}

	@SuppressWarnings("unchecked")
	private KeyValue<String>[] fillPriorityLists(String[] values, String[] titles) {
		// Values and titles are parallel arrays; values {"a","b"} with titles {"A","B"} give the
		// pairs (a, A) and (b, B).
		if (values.length != titles.length)
			throw new AssertionError(
					"Invalid priority list data - the title and value array must contain the same number of elements");
		KeyValue<String>[] ret = new KeyValue[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = new KeyValue<String>(values[i], titles[i]);
		}
		return ret;
	}

	@Override
	protected final PriorityListFormView createPriorityListInfo(FormElement preferenceSpecifiers, FormElement params) {

		// ****************************** PriorityListData **********************************
		FormElement priorityListData;
		// A missing PRIORITYLISTDATA entry, or one that is not a FormElement, builds no list.
		try {
			priorityListData = (FormElement)params.get(PlistConstants.PRIORITYLISTDATA);
			if (priorityListData == null)
				return null;
		} catch (ClassCastException ex) {
			return null;
		}

		// ****************************** Group **********************************
		String group = preferenceSpecifiers.getString(PlistConstants.GROUP);
		if (group == null)
			return null;

		FormElement list;
		try {
			list = (FormElement)priorityListData.get(group);
		} catch (ClassCastException ex) {
			return null;
		}

		// ****************************** key **********************************
		String formKey = preferenceSpecifiers.getKey();

		// ****************************** Complement **********************************
		boolean complement = preferenceSpecifiers.getBoolean(PlistConstants.COMPLEMENT, false);

		// ****************************** Values, Titles **********************************
		String[] priorityListValues = getPriorityListValues(list);
		String[] priorityListTitles = getPriorityListTitles(list);

		// Null titles are left untranslated.
		for (int i = 0; i < priorityListTitles.length; i++) {
			if (priorityListTitles[i] != null)
				priorityListTitles[i] = Translator.translate(priorityListTitles[i]);
		}

		KeyValue<String>[] keysValue = fillPriorityLists(priorityListValues, priorityListTitles);
		String accountPreference;
		// A non-complement specifier reads its own stored value; a complement one derives its
		// value from the group's values and the enabled list's stored value.
		if (!complement) {
			mPriorityListAccountKey = formKey;
			accountPreference = loadFormValue(mPriorityListAccountKey);
		} else
			accountPreference = Util.getComplementValues(priorityListValues, loadFormValue(mPriorityListAccountKey));

		// ******************************* minCountValue *******************************
		String minCount = preferenceSpecifiers.getString(PlistConstants.MINCOUNT);
		// Only a count that parses above zero sets the flag: "0" gives false and "1" gives true. A
		// missing or non-numeric count throws NumberFormatException, which is logged here while
		// the flag stays false.
		boolean minCountValue = false;
		try {
			if (Integer.parseInt(minCount) > 0)
				minCountValue = true;
		} catch (NumberFormatException ex) {
			Log.error(TAG, "fillPriorityListInfo minCount=%s", minCount);
		}

		PriorityListFormView listView = new PriorityListFormView(this, formKey, keysValue, minCountValue,
				preferenceSpecifiers);
		// The value is set before fillData so the view is filled from it.
		listView.setValue(accountPreference);
		if (!complement) {
			mEnabledListView = listView;
			mEnabledListView.setEnabledType(true);
		} else {
			mDisabledListView = listView;
			mDisabledListView.setEnabledType(false);
		}
		listView.fillData();
		// Called after each list is built, but acts only once both lists exist.
		checkLockedValues();

		return listView;
	}

	private void checkLockedValues() {
		if (mEnabledListView == null || mDisabledListView == null)
			return;
		List<KeyValue<String>> values = mEnabledListView.getListData();
		boolean isChanged = false;
		// Each locked item is inserted at index 0 of the disabled list, so their order is
		// reversed: with enabled [x, y, z] and x, z locked, the disabled list starts [z, x]. The
		// decrement after remove rechecks the element that shifted into slot i.
		for (int i = 0; i < values.size(); i++) {
			KeyValue<String> keyValue = values.get(i);
			if (isItemLocked(keyValue.getValue())) {
				mDisabledListView.add(0, keyValue);
				mEnabledListView.remove(i);
				i--;
				isChanged = true;
			}
		}

		// Views are refilled only when an item actually moved.
		if (isChanged) {
			mEnabledListView.fillData();
			mDisabledListView.fillData();
		}
	}

	@Override
	public void setScrollableRootView(boolean enable) {
		// onDragEnd turns scrolling and clicking back on after a drag.
		mScrollView.setScrollable(enable);
		mScrollView.setClickable(enable);
	}

	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		// The enabled list gets the first chance to claim the dragged item; the disabled list is
		// tried only if it declines.
		if (!mEnabledListView.updateChildViewInDragStart((KeyValue<String>)info))
			mDisabledListView.updateChildViewInDragStart((KeyValue<String>)info);
	}

	@Override
	public void onDragging(int x, int y) {
		mEnabledListView.updateChildViewInDragging(x, y);
		mDisabledListView.updateChildViewInDragging(x, y);
	}

	@Override
	public void onDragEnd(Object dragSrc) {
		setScrollableRootView(true);
		KeyValue<String> kv = (KeyValue<String>)dragSrc;

		// A drop is accepted by the enabled list, else the disabled list. If neither accepts it,
		// the drag is undone in the enabled list, else the disabled one.
		if (!mEnabledListView.updateChildViewInDragEnd(kv))
			if (!mDisabledListView.updateChildViewInDragEnd(kv))
				if (!mEnabledListView.undoDrag(kv))
					mDisabledListView.undoDrag(kv);

		// Both lists are refilled, since a drop can change either one.
		mEnabledListView.fillData();
		mDisabledListView.fillData();
	}
}
