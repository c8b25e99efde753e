/*
 * Edits one number-rewriting rule made of typed conditions and actions, where each integer type
 * has a fixed row in the form that is shown, filled and hidden rather than created. onCreate
 * parses the rewriting data passed in the intent into NRewriting. It then either starts a new Rule
 * or loads the one at the index given by the "edit_rule" extra, showing a row for each of its
 * items. Two dialogs offer only the types the rule does not use yet; a pick adds the item to mRule
 * and shows its row, while a long press followed by the context menu removes one. saveAndClose
 * copies the row inputs into the rule and returns the whole rule set, serialized, as the activity
 * result.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingBaseXmlFormActivity;
import cz.dorvezo.util.Util;

public class RewritingAddRuleActivity extends SettingBaseXmlFormActivity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SHOW_CONDITIONS = 100;
	private static final int DIALOG_SHOW_ACTIONS = 200;
	/**
	 * Hint value that tells bindRuleItemView the item takes no parameter, so its input field is
	 * hidden.
	 */
	private static final int NO_PARAM = -1;
	private static final int VISIBLE = View.VISIBLE;
	private static final int GONE = View.GONE;
	private LinearLayout mListConditionsView;
	private LinearLayout mListActionsView;
	private View mTextNoConditions;
	private View mTextNoActions;
	/**
	 * The dialog layouts are inflated once in onCreate and reused; the prepare methods change the
	 * visibility of their buttons before each showing.
	 */
	private View mActionsDialogView;
	private View mConditionsDialogView;
	/**
	 * Views inside the conditions dialog that prepareShowConditionsDialog hides for condition
	 * types the rule already has.
	 */
	private View mConditionsPrefix;
	private View mConditionsLength;
	private View mConditionNetworkType;
	private Button mButtonAddCondition;
	private Button mButtonAddAction;
	private NRewriting mNRewriting;
	private Rule mRule;
	/**
	 * Type of the item last long-pressed. Together with the two flags below, it tells
	 * onContextItemSelected what to delete; -1 means nothing is pending.
	 */
	private int mSelectedToDeleteType = -1;
	private boolean mConditionIsSelectedToDeleted = false;
	private boolean mActionIsSelectedToDeleted = false;
	/**
	 * True when an existing rule is being edited, in which case saveAndClose does not add mRule to
	 * mNRewriting again.
	 */
	private boolean mModeEdit = false;
	/**
	 * Together these decide whether the override dial-out account action is offered: it is offered
	 * only for number rewriting outside the global setting.
	 */
	private boolean mIsNumberRewriting;
	private boolean mIsGlobalSetting;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global defaults to true when the extra is absent, which keeps the dial-out account
		// override hidden.
		mIsNumberRewriting = getIntent().getBooleanExtra(
				"INTENT_EXTRA_IS_NUMBER_REWRITING", false);
		mIsGlobalSetting = getIntent().getBooleanExtra(
				"INTENT_EXTRA_GLOBAL_SETTING", true);

		mButtonAddCondition = (Button) findViewById(R.id.add_conditions);
		mButtonAddAction = (Button) findViewById(R.id.add_actions);

		Util.processAddButton(mButtonAddCondition);
		Util.processAddButton(mButtonAddAction);

		mTextNoConditions = findViewById(R.id.no_conditions);
		mTextNoActions = findViewById(R.id.no_actions);
		mListConditionsView = (LinearLayout) findViewById(R.id.list_conditions);
		mListActionsView = (LinearLayout) findViewById(R.id.list_actions);

		// Inflated with no parent. Buttons in these layouts share ids with rows in the form, but
		// findViewById on the activity reaches only the form rows, so the two sets stay apart.
		mConditionsDialogView = getLayoutInflater().inflate(
				R.layout.rewriting_conditions_dialog, null);
		mActionsDialogView = getLayoutInflater().inflate(
				R.layout.rewriting_actions_dialog, null);
		mConditionsPrefix = mConditionsDialogView
				.findViewById(R.id.condition_prefix);
		mConditionsLength = mConditionsDialogView
				.findViewById(R.id.condition_length);
		mConditionNetworkType = mConditionsDialogView
				.findViewById(R.id.network_type);

		// The dialog's buttons are shown or hidden before showDialog, because showDialog reuses
		// the dialog built on the first call.
		mButtonAddCondition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				prepareShowConditionsDialog();
				showDialog(DIALOG_SHOW_CONDITIONS);
			}
		});

		mButtonAddAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prepareShowActionDialog();
				showDialog(DIALOG_SHOW_ACTIONS);
			}
		});

		mNRewriting = new NRewriting(getIntent().getStringExtra(
				"INTENT_EXTRA_REWRITING_DATA"));

		// -1, the default when the extra is absent, means a new rule; any other value is an index
		// into mNRewriting.
		final int indexRuleEdit = getIntent().getIntExtra("edit_rule", -1);
		mModeEdit = indexRuleEdit != -1;

		if (!mModeEdit)
			mRule = new Rule();
		else {
			// Existing items are bound only after the form views above are looked up, because
			// bindExistedRule fills and shows those rows.
			mRule = mNRewriting.getRuleAt(indexRuleEdit);
			bindExistedRule();
		}
	}

	@SuppressWarnings("unchecked")
	protected View createMainView() {
		// Supplies the form layout, which holds a hidden row for every condition and action type.
		View layout = getLayoutInflater().inflate(R.layout.rewriting_edit_rule,
				null);

		applySettingStyle(layout);

		return layout;
	}
	
	/**
	 * Shows a row for each condition and action already in the loaded rule, filled with its stored
	 * parameter.
	 */
	private void bindExistedRule(){
		for (RuleCondition ruleCondition : mRule.getConditions()) {
			addConditionView(ruleCondition);
		}
		for (RuleAction ruleAction : mRule.getActions()) {
			addActionView(ruleAction);
		}
	}

	/**
	 * Shows and fills the form row for a condition type. Callers add the condition to mRule first,
	 * because the no-conditions label and the add button state are computed from mRule. A type
	 * outside 1 to 7 finds no row, but the background, label and button are still refreshed.
	 */
	protected void addConditionView(final RuleCondition ruleCondition) {
		View conditionView = null;
		switch (ruleCondition.getType()) {
		case 1:
			conditionView = findViewById(R.id.start_with);
			bindRuleItemView(conditionView, R.string.condition_starts_with,
					ruleCondition.getParam(), R.string.prefix);
			break;
		case 2:
			conditionView = findViewById(R.id.does_not_start_with);
			bindRuleItemView(conditionView,
					R.string.condition_does_not_start_with,
					ruleCondition.getParam(), R.string.prefix);
			break;
		case 3:
			conditionView = findViewById(R.id.equals);
			bindRuleItemView(conditionView, R.string.condition_equals,
					ruleCondition.getParam(), R.string.number_equal);
			break;
		case 4:
			conditionView = findViewById(R.id.length_equals);
			bindRuleItemView(conditionView, R.string.condition_length_equals,
					ruleCondition.getParam(), R.string.length);
			break;
		case 5:
			conditionView = findViewById(R.id.shorter_than);
			bindRuleItemView(conditionView, R.string.condition_shorter_than,
					ruleCondition.getParam(), R.string.length);
			break;
		case 6:
			conditionView = findViewById(R.id.longer_than);
			bindRuleItemView(conditionView, R.string.condition_longer_than,
					ruleCondition.getParam(), R.string.length);
			break;
		case 7:
			conditionView = findViewById(R.id.network_type);
			// The network type row holds a Spinner instead of an EditText, so it is bound here
			// rather than through bindRuleItemView.
			conditionView.getLayoutParams().height = ROW_HEIGHT;

			TextView typeView = (TextView) conditionView
					.findViewById(R.id.type);
			typeView.setText(R.string.condition_network_type);
			typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

			Spinner spinner = (Spinner) conditionView.findViewById(R.id.param);
			ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spinner
					.getAdapter();
			// Selects the entry whose text equals the stored parameter, ignoring case, which
			// matches the lowercased value saveAndClose stores. With no match the spinner keeps
			// its current selection; if several entries match, the last one wins.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).toString()
						.equalsIgnoreCase(ruleCondition.getParam()))
					spinner.setSelection(i);
			}
			break;
		}

		if (conditionView != null) {
			conditionView.setVisibility(VISIBLE);
			// Returning false leaves the long press unconsumed, so the context menu registered
			// below still opens; the listener only records which condition the menu is for.
			conditionView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					mSelectedToDeleteType = ruleCondition.getType();
					mConditionIsSelectedToDeleted = true;
					return false;
				}
			});

			conditionView.setOnCreateContextMenuListener(this);
		}

		fillConditionsBackground();

		if (mRule.getConditions().size() > 0)
			mTextNoConditions.setVisibility(GONE);

		checkDisableAddConditionButton();
	}

	/**
	 * Hides the row for a condition type that onContextItemSelected has already removed from
	 * mRule. The label check below reads mRule, so the removal must come first.
	 */
	private void removeConditionView(final int conditionType) {
		View conditionView = null;
		switch (conditionType) {
		case 1:
			conditionView = findViewById(R.id.start_with);
			break;
		case 2:
			conditionView = findViewById(R.id.does_not_start_with);
			break;
		case 3:
			conditionView = findViewById(R.id.equals);
			break;
		case 4:
			conditionView = findViewById(R.id.length_equals);
			break;
		case 5:
			conditionView = findViewById(R.id.shorter_than);
			break;
		case 6:
			conditionView = findViewById(R.id.longer_than);
			break;
		case 7:
			conditionView = findViewById(R.id.network_type);
			break;
		}

		if (conditionView != null) {
			conditionView.setVisibility(GONE);
			fillConditionsBackground();
		}
		if (mRule.getConditions().size() == 0)
			mTextNoConditions.setVisibility(VISIBLE);

		checkDisableAddConditionButton();
	}

	/**
	 * Gives the visible rows a joined look. The first visible row gets the top-rounded background,
	 * the last gets the bottom-rounded one, rows in between get the square one, and a lone visible
	 * row gets the fully rounded one. For example, with rows 0, 2 and 3 visible, row 0 becomes
	 * top-rounded and row 2 square; row 3 is first set square, then overwritten as bottom-rounded.
	 * Hidden rows keep their background but still get the padding.
	 */
	private void fillConditionsBackground() {
		int topVisible = -1, bottomVisible = -1;

		final int count = mListConditionsView.getChildCount();

		for (int i = 0; i < count; i++) {
			View child = mListConditionsView.getChildAt(i);
			child.setPadding(10, 3, 10, 3);

			if (child.getVisibility() == VISIBLE) {
				if (topVisible == -1)
					topVisible = i;
				else {
					bottomVisible = i;
					child.setBackgroundResource(R.drawable.no_rounded_bg);
				}
			}
		}

		if (topVisible == -1)
			return; // None visible.

		if (bottomVisible == -1) // only one visible child, no top or bottom..
		{
			View onlyVisibleChildView = mListConditionsView
					.getChildAt(topVisible);
			onlyVisibleChildView.setBackgroundResource(R.drawable.rounded_bg);
			return;
		}

		View topVisibleChildView = mListConditionsView.getChildAt(topVisible);
		topVisibleChildView.setBackgroundResource(R.drawable.top_rounded_bg);

		View bottomVisibleChildView = mListConditionsView
				.getChildAt(bottomVisible);
		bottomVisibleChildView
				.setBackgroundResource(R.drawable.bottom_rounded_bg);
	}

	/**
	 * Hides the add button only when the dialog could offer no further condition. That requires a
	 * prefix or equals condition (types 1 to 3 exclude each other), network type set, and the
	 * length choices used up, meaning length-equals is set or both shorter-than and longer-than
	 * are. For example, types 1, 7 and 5 keep the button visible because longer-than is still
	 * free, while 1, 7 and 4 hide it.
	 */
	private void checkDisableAddConditionButton() {

		boolean conditionLengthEqualsSelected = false;
		boolean conditionShorterThanSelected = false;
		boolean conditionLongerThanSelected = false;
		boolean conditionNetworkTypeSelected = false;
		boolean conditionPrefixVisible = true;

		for (RuleCondition ruleCondition : mRule.getConditions()) {
			switch (ruleCondition.getType()) {
			// prefix / equals conditions
			case 1:
			case 2:
			case 3:
				conditionPrefixVisible = false;
				break;
			case 4:
				conditionLengthEqualsSelected = true;
				break;
			case 5:
				conditionShorterThanSelected = true;
				break;
			case 6:
				conditionLongerThanSelected = true;
				break;
			case 7:
				conditionNetworkTypeSelected = true;
				break;
			}
		}

		// INVISIBLE rather than GONE keeps the button's space in the layout, so the rows around it
		// do not shift.
		if (conditionPrefixVisible || !conditionNetworkTypeSelected
				|| !(conditionLengthEqualsSelected || (conditionShorterThanSelected && conditionLongerThanSelected)))
			mButtonAddCondition.setVisibility(View.VISIBLE);
		else
			mButtonAddCondition.setVisibility(View.INVISIBLE);
	}

	/**
	 * Action counterpart of addConditionView. Only types 1, 2, 3, 4, 6 and 8 have rows, and types
	 * 4 and 6 show no parameter field.
	 */
	protected void addActionView(final RuleAction ruleAction) {
		View actionView = null;
		switch (ruleAction.getType()) {
		case 1:
			actionView = findViewById(R.id.replace_with);
			bindRuleItemView(actionView, R.string.action_replace_with,
					ruleAction.getParam(), R.string.prefix);
			break;
		case 2:
			actionView = findViewById(R.id.prepend);
			bindRuleItemView(actionView, R.string.action_prepend,
					ruleAction.getParam(), R.string.prefix);
			break;
		case 3:
			actionView = findViewById(R.id.append);
			bindRuleItemView(actionView, R.string.action_append,
					ruleAction.getParam(), R.string.suffix);
			break;
		case 4:
			actionView = findViewById(R.id.try_others);
			bindRuleItemView(actionView, R.string.action_try_others,
					ruleAction.getParam(), NO_PARAM);
			break;
		case 6:
			actionView = findViewById(R.id.override_dial_out_account);
			bindRuleItemView(actionView,
					R.string.action_override_dial_out_account,
					ruleAction.getParam(), NO_PARAM);
			break;
		case 8:
			actionView = findViewById(R.id.override_dial_action);
			bindRuleItemView(actionView, R.string.override_dial_action,
					ruleAction.getParam(), R.string.call_through_hint);
			break;
		}

		if (actionView != null) {
			actionView.setVisibility(VISIBLE);
			// As with conditions, returning false lets the context menu open; the recorded type
			// and flag tell onContextItemSelected to delete an action.
			actionView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					mSelectedToDeleteType = ruleAction.getType();
					mActionIsSelectedToDeleted = true;
					return false;
				}
			});
			actionView.setOnCreateContextMenuListener(this);

			fillActionsBackground();
		}

		if (mRule.getActions().size() > 0)
			mTextNoActions.setVisibility(GONE);

		checkDisableAddActionButton();
	}

	/**
	 * Hides the row for an action type already removed from mRule, re-rounds the remaining rows,
	 * and restores the no-actions label when the rule has no actions left.
	 */
	private void removeActionView(final int actionType) {
		View actionView = null;

		switch (actionType) {
		case 1:
			actionView = findViewById(R.id.replace_with);
			break;
		case 2:
			actionView = findViewById(R.id.prepend);
			break;
		case 3:
			actionView = findViewById(R.id.append);
			break;
		case 4:
			actionView = findViewById(R.id.try_others);
			break;
		case 6:
			actionView = findViewById(R.id.override_dial_out_account);
			break;
		case 8:
			actionView = findViewById(R.id.override_dial_action);
			break;
		}

		if (actionView != null) {
			actionView.setVisibility(GONE);
			fillActionsBackground();
		}

		if (mRule.getActions().size() == 0)
			mTextNoActions.setVisibility(VISIBLE);

		checkDisableAddActionButton();
	}

	/**
	 * Same corner scheme as fillConditionsBackground, applied to the action rows.
	 */
	private void fillActionsBackground() {
		int topVisible = -1, bottomVisible = -1;

		final int count = mListActionsView.getChildCount();

		for (int i = 0; i < count; i++) {
			View child = mListActionsView.getChildAt(i);
			child.setPadding(10, 3, 10, 3);

			if (child.getVisibility() == VISIBLE) {
				if (topVisible == -1)
					topVisible = i;
				else {
					bottomVisible = i;
					child.setBackgroundResource(R.drawable.no_rounded_bg);
				}
			}
		}

		if (topVisible == -1)
			return; // None visible.

		if (bottomVisible == -1) // only one visible child, no top or bottom..
		{
			View onlyVisibleChildView = mListActionsView.getChildAt(topVisible);
			onlyVisibleChildView.setBackgroundResource(R.drawable.rounded_bg);
			return;
		}

		View topVisibleChildView = mListActionsView.getChildAt(topVisible);
		topVisibleChildView.setBackgroundResource(R.drawable.top_rounded_bg);

		View bottomVisibleChildView = mListActionsView
				.getChildAt(bottomVisible);
		bottomVisibleChildView
				.setBackgroundResource(R.drawable.bottom_rounded_bg);
	}

	/**
	 * Mirrors prepareShowActionDialog: the add button is hidden only when the actions dialog would
	 * offer nothing. The dial-out account check counts as met when that action is set, or when it
	 * is not offered because this is not number rewriting or is a global setting. For example,
	 * outside number rewriting, with no prefix condition and actions 2, 3, 4 and 8 present, the
	 * button is hidden.
	 */
	private void checkDisableAddActionButton() {
		boolean actionReplaceWithSelected = false;
		boolean actionPrependSelected = false;
		boolean actionAppendSelected = false;
		boolean actionContinueSelected = false;
		boolean actionOverrideDialOutAccoutSelected = false;
		boolean actionCallThroughSelected = false;

		for (RuleAction ruleAction : mRule.getActions()) {
			switch (ruleAction.getType()) {
			case 1:
				actionReplaceWithSelected = true;
				break;
			case 2:
				actionPrependSelected = true;
				break;
			case 3:
				actionAppendSelected = true;
				break;
			case 4:
				actionContinueSelected = true;
				break;
			case 6:
				actionOverrideDialOutAccoutSelected = true;
				break;
			case 8:
				actionCallThroughSelected = true;
				break;
			}
		}

		// Check condition prefix exists..
		boolean actionReplaceWithVisible = false;
		// Replace-with is only offered when a prefix or equals condition (types 1 to 3) exists.
		for (RuleCondition ruleCondition : mRule.getConditions())
			switch (ruleCondition.getType()) {
			case 2:
			case 3:
			case 1:
				actionReplaceWithVisible = true;
				break;
			}

		// Hide add button when every available action is already selected.
		if ((!actionReplaceWithVisible || actionReplaceWithSelected)
				&& actionPrependSelected && actionAppendSelected
				&& actionContinueSelected
				&& (actionOverrideDialOutAccoutSelected || !mIsNumberRewriting || mIsGlobalSetting)
				&& actionCallThroughSelected)
			mButtonAddAction.setVisibility(View.INVISIBLE);
		else
			mButtonAddAction.setVisibility(View.VISIBLE);
	}

	/**
	 * Prepares a form row: fixes its height, sets the type label and text sizes, and fills the
	 * R.id.param EditText. A paramHint of NO_PARAM hides the field for types without a parameter.
	 * Otherwise, an empty param shows the hint and takes focus, and a non-empty param is shown as
	 * text.
	 */
	private void bindRuleItemView(final View ruleView, final int typeText,
			final String param, final int paramHint) {
		ruleView.getLayoutParams().height = ROW_HEIGHT;

		TextView typeView = (TextView) ruleView.findViewById(R.id.type);
		typeView.setText(typeText);
		typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

		EditText paramView = (EditText) ruleView.findViewById(R.id.param);
		paramView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

		if (paramHint == NO_PARAM)
			paramView.setVisibility(GONE);
		else {
			// The call-through action takes free text, so it gets a plain text input type; other
			// rows keep whatever input type the layout declares.
			if (typeText == R.string.override_dial_action)
				paramView.setInputType(InputType.TYPE_CLASS_TEXT);

			if (TextUtils.isEmpty(param)) {
				paramView.setHint(paramHint);
				paramView.requestFocus();
			} else
				paramView.setText(param);
		}
	}

	/**
	 * Every registered row opens the same menu with a delete item; what gets deleted is decided by
	 * the state the row's long-click listener recorded just before.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.clear();
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.number_rewriting, menu);
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Deletes the first condition or action whose type matches mSelectedToDeleteType, then
		// hides its row. The flags and type are reset so a later menu acts only on the next long
		// press; other menu items go to the superclass.
		if (item.getItemId() == R.id.menu_nrewrite_delete) {
			if (mConditionIsSelectedToDeleted) {
				RuleCondition deletedCondition = null;

				// Items are found by type rather than by view, since each type maps to a single
				// row.
				for (RuleCondition ruleCondition : mRule.getConditions())
					if (ruleCondition.getType() == mSelectedToDeleteType) {
						deletedCondition = ruleCondition;
						break;
					}
				if (deletedCondition != null) {
					mRule.getConditions().remove(deletedCondition);
					removeConditionView(deletedCondition.getType());
				}

				mConditionIsSelectedToDeleted = false;
			}

			if (mActionIsSelectedToDeleted) {
				RuleAction deletedAction = null;

				for (RuleAction ruleAction : mRule.getActions())
					if (ruleAction.getType() == mSelectedToDeleteType) {
						deletedAction = ruleAction;
						break;
					}

				if (deletedAction != null) {
					mRule.getActions().remove(deletedAction);
					removeActionView(deletedAction.getType());
				}

				mActionIsSelectedToDeleted = false;
			}

			mSelectedToDeleteType = -1;
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Hides the dialog buttons for condition types the rule already has, using the same scan as
	 * checkDisableAddConditionButton. Types 1 to 3 share one group, so any one of them hides all
	 * three. Length-equals hides the whole length group, while shorter-than or longer-than hides
	 * only length-equals and leaves the other bound available.
	 */
	public void prepareShowConditionsDialog() {

		boolean conditionLengthEqualsSelected = false;
		boolean conditionShorterThanSelected = false;
		boolean conditionLongerThanSelected = false;
		boolean conditionNetworkTypeSelected = false;
		boolean conditionPrefixVisible = true;

		for (RuleCondition ruleCondition : mRule.getConditions()) {
			switch (ruleCondition.getType()) {
			// prefix / equals conditions
			case 1:
			case 2:
			case 3:
				conditionPrefixVisible = false;
				break;
			case 4:
				conditionLengthEqualsSelected = true;
				break;
			case 5:
				conditionShorterThanSelected = true;
				break;
			case 6:
				conditionLongerThanSelected = true;
				break;
			case 7:
				conditionNetworkTypeSelected = true;
				break;
			}
		}

		// Hide prefixes if some selected
		if (conditionPrefixVisible)
			mConditionsPrefix.setVisibility(VISIBLE);
		else
			mConditionsPrefix.setVisibility(GONE);

		// Hide length if length equals selected
		if (conditionLengthEqualsSelected)
			mConditionsLength.setVisibility(GONE);
		else
			mConditionsLength.setVisibility(VISIBLE);

		// The length buttons are hidden through their parent views, which wrap each button inside
		// the length group.
		View shorterThanView = (View) mConditionsLength.findViewById(
				R.id.shorter_than).getParent();
		View lengthEqualsView = (View) mConditionsLength.findViewById(
				R.id.length_equals).getParent();
		View longerThanView = (View) mConditionsLength.findViewById(
				R.id.longer_than).getParent();

		if (conditionShorterThanSelected)
			shorterThanView.setVisibility(GONE);
		else
			shorterThanView.setVisibility(VISIBLE);

		if (conditionLongerThanSelected)
			longerThanView.setVisibility(GONE);
		else
			longerThanView.setVisibility(VISIBLE);

		if (conditionShorterThanSelected || conditionLongerThanSelected)
			lengthEqualsView.setVisibility(GONE);
		else
			lengthEqualsView.setVisibility(VISIBLE);

		if (conditionNetworkTypeSelected)
			mConditionNetworkType.setVisibility(GONE);
		else
			mConditionNetworkType.setVisibility(VISIBLE);
	}

	/**
	 * Hides each action button whose type the rule already has, acting on the buttons' parent
	 * views.
	 */
	public void prepareShowActionDialog() {
		View replaceWithView;
		View prependView;
		View appendView;
		View tryOthersView;
		View overrideDialOutAccountView;
		View overrideDialAction;

		boolean actionReplaceWithSelected = false;
		boolean actionPrependSelected = false;
		boolean actionAppendSelected = false;
		boolean actionContinueSelected = false;
		boolean actionOverrideDialOutAccoutSelected = false;
		boolean actionCallThroughSelected = false;

		for (RuleAction ruleAction : mRule.getActions()) {
			switch (ruleAction.getType()) {
			case 1:
				actionReplaceWithSelected = true;
				break;
			case 2:
				actionPrependSelected = true;
				break;
			case 3:
				actionAppendSelected = true;
				break;
			case 4:
				actionContinueSelected = true;
				break;
			case 6:
				actionOverrideDialOutAccoutSelected = true;
				break;
			case 8:
				actionCallThroughSelected = true;
				break;
			}
		}

		// Hide and show actions independently

		replaceWithView = (View) mActionsDialogView.findViewById(
				R.id.replace_with).getParent();
		prependView = (View) mActionsDialogView.findViewById(R.id.prepend)
				.getParent();
		appendView = (View) mActionsDialogView.findViewById(R.id.append)
				.getParent();
		tryOthersView = (View) mActionsDialogView.findViewById(R.id.try_others)
				.getParent();
		overrideDialOutAccountView = (View) mActionsDialogView.findViewById(
				R.id.override_dial_out_account).getParent();
		overrideDialAction = (View) mActionsDialogView.findViewById(
				R.id.override_dial_action).getParent();

		// Check condition prefix exists..
		boolean actionReplaceWithVisible = false;
		for (RuleCondition ruleCondition : mRule.getConditions())
			switch (ruleCondition.getType()) {
			case 2:
			case 3:
			case 1:
				actionReplaceWithVisible = true;
				break;
			}

		// Replace-with needs a prefix or equals condition and is offered only once.
		if (!actionReplaceWithVisible || actionReplaceWithSelected)
			replaceWithView.setVisibility(GONE);
		else
			replaceWithView.setVisibility(VISIBLE);

		if (actionPrependSelected)
			prependView.setVisibility(GONE);
		else
			prependView.setVisibility(VISIBLE);

		if (actionAppendSelected)
			appendView.setVisibility(GONE);
		else
			appendView.setVisibility(VISIBLE);

		if (actionContinueSelected)
			tryOthersView.setVisibility(GONE);
		else
			tryOthersView.setVisibility(VISIBLE);

		// The dial-out account override is offered only for number rewriting outside the global
		// setting, and only if it is not already set.
		if (mIsNumberRewriting && !mIsGlobalSetting
				&& !actionOverrideDialOutAccoutSelected)
			overrideDialOutAccountView.setVisibility(VISIBLE);
		else
			overrideDialOutAccountView.setVisibility(GONE);

		if (actionCallThroughSelected)
			overrideDialAction.setVisibility(GONE);
		else
			overrideDialAction.setVisibility(VISIBLE);
	}

	/**
	 * showDialog calls this once per dialog id. Each dialog is built around a layout inflated in
	 * onCreate, and each of its buttons is wired to add one type.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		TextView dialogTitleView = Util.createDialogTitle(this, "");
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		switch (id) {
		case DIALOG_SHOW_CONDITIONS:
			dialogTitleView.setText(R.string.condition_type);
			builder = new AlertDialog.Builder(this);
			builder.setCustomTitle(dialogTitleView);
			builder.setView(mConditionsDialogView);
			dialog = alertDialog = builder.create();

			// The last argument is the condition type, matching the cases in addConditionView.
			processButtonDialog(alertDialog, mConditionsDialogView,
					R.id.start_with, false, 1);
			processButtonDialog(alertDialog, mConditionsDialogView,
					R.id.does_not_start_with, false, 2);
			processButtonDialog(alertDialog, mConditionsDialogView, R.id.equals,
					false, 3);
			processButtonDialog(alertDialog, mConditionsDialogView,
					R.id.length_equals, false, 4);
			processButtonDialog(alertDialog, mConditionsDialogView,
					R.id.shorter_than, false, 5);
			processButtonDialog(alertDialog, mConditionsDialogView,
					R.id.longer_than, false, 6);
			processButtonDialog(alertDialog, mConditionsDialogView,
					R.id.network_type, false, 7);
			break;
		case DIALOG_SHOW_ACTIONS:

			dialogTitleView.setText(R.string.action_type);
			builder = new AlertDialog.Builder(this);
			builder.setCustomTitle(dialogTitleView);
			builder.setView(mActionsDialogView);
			dialog = alertDialog = builder.create();

			// The last argument is the action type, matching the cases in addActionView; types 5
			// and 7 are not offered.
			processButtonDialog(alertDialog, mActionsDialogView,
					R.id.replace_with, true, 1);
			processButtonDialog(alertDialog, mActionsDialogView,
					R.id.prepend, true, 2);
			processButtonDialog(alertDialog, mActionsDialogView, R.id.append,
					true, 3);
			processButtonDialog(alertDialog, mActionsDialogView,
					R.id.try_others, true, 4);
			processButtonDialog(alertDialog, mActionsDialogView,
					R.id.override_dial_out_account, true, 6);
			processButtonDialog(alertDialog, mActionsDialogView,
					R.id.override_dial_action, true, 8);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Wires one dialog button. A click dismisses the dialog, creates a condition or action with
	 * only ruleType set, adds it to mRule and then shows its row; adding before showing matters
	 * because addConditionView and addActionView read mRule.
	 */
	private void processButtonDialog(final AlertDialog dialog,
			final View dialogView, final int id, final boolean isAction,
			final int ruleType) {
		Button button = (Button) dialogView.findViewById(id);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (isAction) {
					RuleAction ruleAction = new RuleAction();
					ruleAction.setType(ruleType);
					mRule.getActions().add(ruleAction);
					addActionView(ruleAction);
				} else {
					RuleCondition ruleCondition = new RuleCondition();
					ruleCondition.setType(ruleType);
					mRule.getConditions().add(ruleCondition);
					addConditionView(ruleCondition);
				}
			}
		});
	}

	/**
	 * Copies the current row inputs into every condition and action of mRule before returning the
	 * result; rows are looked up by type, as in addConditionView.
	 */
	protected void saveAndClose() {
		String param;
		View view;

		for (RuleCondition ruleCondition : mRule.getConditions()) {
			view = null;
			switch (ruleCondition.getType()) {
			case 1:
				view = findViewById(R.id.start_with);
				break;
			case 2:
				view = findViewById(R.id.does_not_start_with);
				break;
			case 3:
				view = findViewById(R.id.equals);
				break;
			case 4:
				view = findViewById(R.id.length_equals);
				break;
			case 5:
				view = findViewById(R.id.shorter_than);
				break;
			case 6:
				view = findViewById(R.id.longer_than);
				break;
			case 7:
				view = findViewById(R.id.network_type);
				break;
			}

			if (view != null) {
				param = null;
				switch (ruleCondition.getType()) {

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// Text conditions store an empty string in place of missing text; the
					// assignment after the switch sets the same value again.
					param = ((EditText) view.findViewById(R.id.param))
							.getText().toString();

					ruleCondition
							.setParam(TextUtils.isEmpty(param) ? "" : param);
					break;
				case 7:
					// Network type is stored lowercased, and addConditionView matches it back
					// ignoring case.
					param = ((Spinner) view.findViewById(R.id.param))
							.getSelectedItem().toString().toLowerCase();
					break;
				}
				// Empty input becomes the empty string, so a condition that has a row never ends
				// up with a null parameter.
				if (TextUtils.isEmpty(param))
					param = "";
				ruleCondition.setParam(param);
			}
		}

		for (RuleAction ruleAction : mRule.getActions()) {
			view = null;
			switch (ruleAction.getType()) {
			case 1:
				view = findViewById(R.id.replace_with);
				break;
			case 2:
				view = findViewById(R.id.prepend);
				break;
			case 3:
				view = findViewById(R.id.append);
				break;
			case 4:
				view = findViewById(R.id.try_others);
				break;
			case 6:
				view = findViewById(R.id.override_dial_out_account);
				break;
			case 8:
				view = findViewById(R.id.override_dial_action);
				break;
			}

			if (view != null) {
				// Every action row, including those whose field is hidden, is read through its
				// R.id.param EditText.
				param = ((EditText) view.findViewById(R.id.param)).getText()
						.toString();
				if (TextUtils.isEmpty(param))
					param = "";
				ruleAction.setParam(param);
			}
		}

		// A new rule is appended to the set; in edit mode mRule came from mNRewriting via
		// getRuleAt, so it is not added a second time.
		if (!mModeEdit && mNRewriting != null) {
			mNRewriting.addRule(mRule);
		}

		Intent intent = new Intent();
		// Returns the whole rule set, serialized with toString, under the same extra key the data
		// arrived in.
		intent.putExtra("INTENT_EXTRA_REWRITING_DATA",
				mNRewriting.getRules().toString());

		setResult(RESULT_OK, intent);
		// mNRewriting is dropped once its serialized form is in the result intent.
		mNRewriting = null;

		super.saveAndClose();
	}

	public String getName() {
		return "RewritingAddRule";
	}
}
