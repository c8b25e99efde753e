/*
 * Builds the shared screen frame for settings forms. onCreate picks a ControlFactory, then stacks
 * an optional title view above the subclass's main view, which is wrapped in a white ScrollView,
 * and installs that as the content. Subclasses supply content only through createMainView, because
 * every setContentView overload throws. Helpers build plain, arrow-highlighted and toggle-switch
 * rows, and recolor a row's text while it is touched. The back key either runs the default
 * handling or goes through saveAndClose, which subclasses can override.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Color;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Translator;

import java.lang.reflect.Constructor;
import java.util.Stack;

/**
 * Base Activity class for settings template
 *
 */
public abstract class SettingsBaseActivity extends SoftphoneActivity {


	// Dialogs
	protected static final int DIALOG_DELETE = 1;
	protected static final int DIALOG_VALIDATION = 2;
	protected static final int DIALOG_SDES_TRANSPORT_WARNING = 3;
	protected static final int DIALOG_SDES_TRANSPORT_ERROR = 4;
	protected static final int DIALOG_REALLY_EXIT = 5;

	/**
	 * Optional intent extra, can be passed with the intent used to start the activity.
	 */
	public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";

	/**
	 * Factory used to create widgets within this specific form.
	 */
	protected ControlFactory mControlFactory;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings.controlFactory is a class looked up by reflection for a (Context) constructor.
		// Any failure falls back to the base ControlFactory: a missing constructor, an exception
		// thrown inside it, or a null class field (the NullPointerException is caught too).
		try {
			Constructor<? extends ControlFactory> ctor = Settings.controlFactory.getConstructor(Context.class);
			mControlFactory = ctor.newInstance(this);
		} catch(Exception e){
			mControlFactory = new ControlFactory(this);
		}


		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setBackgroundColor(android.graphics.Color.WHITE);

		// The factory must already be set here, because createTitleView and subclass
		// createMainView implementations build their widgets through mControlFactory.
		final View titleView = createTitleView();
		if (titleView != null)
			mainView.addView(titleView);
		View subView = createMainView();
		// A null main view means the form could not be loaded, so the user gets a toast and the
		// activity finishes without content or a result.
		if (subView == null) {
			Toast.makeText(this, R.string.cannot_load_correct_form, Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Padding scales with the screen and uses integer division: a 1080x1920 screen gives
			// 27 px left and right and 19 px top and bottom.
			subView.setPadding(SCREEN_WIDTH / 40, SCREEN_HEIGHT / 100, SCREEN_WIDTH / 40, SCREEN_HEIGHT / 100);
			mainView.addView(decorateMainView(subView));
			// This goes through super because this class's own setContentView overloads always
			// throw.
			super.setContentView(mainView);

			// The result is set as soon as the form is built, so the caller sees RESULT_OK unless
			// a subclass changes it later.
			setResult(RESULT_OK);
		}
	}

	/**
	 * <br>Creates main view for this form.</br>
	 * <br>A main view is included in ScrollView in an activity which extends this class.</br>
	 * 
	 * @return the view. Return <code>null</code> if the form cannot be loaded; the activity then finishes
	 */
	protected abstract View createMainView();

	/**
	 * All three overloads are final and throw, so the frame built in onCreate cannot be replaced
	 * by a subclass.
	 */
	@Override
	public final void setContentView(int layoutResID) {
		throw new RuntimeException("Use createMainView() instead");
	}

	@Override
	public final void setContentView(View view) {
		throw new RuntimeException("Use createMainView() instead");
	}
	
	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new RuntimeException("Use createMainView() instead");
	}



	/**
	 * When the flag is set, the default back handling runs and saveAndClose is skipped. Otherwise
	 * back acts as save-and-close.
	 */
	@Override
	public void onBackPressed() {
		if(Settings.ignoreBackKeyInForm){
			super.onBackPressed();
		}else{
			saveAndClose();
		}
	}

	/**
	 * The base version only finishes and stores nothing; subclasses that keep data override it.
	 */
	protected void saveAndClose() {
		finish();
	}

	/**
	 * Subclasses that offer a discard action must override this, because the base version always
	 * throws.
	 */
	protected void closeWithoutSaving() {
		throw new RuntimeException("closeWithoutSaving not supported in SettingsBaseActivity.");
	}

	/**
	 * Wraps main content view inside another view
	 */
	protected View decorateMainView(View contents) {
		// The ScrollView lets forms taller than the screen scroll. It takes the contents as its
		// single child.
		ScrollView mainView = new ScrollView(this);
		mainView.setBackgroundColor(android.graphics.Color.WHITE);
		mainView.addView(contents);
		return mainView;
	}

	/**
	 * Creates a view which is rendered above main content area
	 */
	protected View createTitleView() {

		// A missing or empty extra yields null, so onCreate adds no title view at all.
		String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
		return TextUtils.isEmpty(title) ? null : mControlFactory.createPageTitleView(title, null);
	}

	protected View createPageTitleRightIconX() {
		return null;
	}

	/**
	 * A null title becomes an empty string before it reaches the factory.
	 */
	protected LinearLayout createChildRow(String titleText, boolean addHighLightArrow) {
		if (titleText == null)
			titleText = "";
		final TextView titleView = mControlFactory.createRowTitleView(titleText);
		return createChildRow(titleView, addHighLightArrow);
	}

	/**
	 * Used in form class to create a row holding a single setting item. Linear layout used in its standard implementation houses
	 * the given view and, optionally, an arrow image.
	 * <br>When selection is tracked, the row is highlighted while the user touches it.</br>
	 */
	protected LinearLayout createChildRow(View titleView, boolean addHighLightArrow) {
		// With a null titleView the wrapper comes back empty. With the arrow flag, trackSelection
		// later swaps the titleView inside this wrapper for a horizontal row.
		LinearLayout rowWrapper = new LinearLayout(this);
		rowWrapper.setOrientation(LinearLayout.VERTICAL);
		if (titleView != null) {
			rowWrapper.addView(titleView);
			if (addHighLightArrow)
				trackSelection(titleView);
		}
		return rowWrapper;
	}

	/**
	 * Walks the view tree depth-first with an explicit stack instead of recursion. ViewGroups are
	 * only expanded, and each TextView leaf gets the color.
	 */
	protected void applyTextColor(View areaView, int color) {
		Stack<View> stack = new Stack<View>();
		stack.push(areaView);
		while (stack.size() > 0) {
			View child = stack.pop();
			if (child instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) child;
				int count = group.getChildCount();
				for (int i = 0; i < count; i++) {
					stack.push(group.getChildAt(i));
				}
			} else {
				if (child instanceof TextView) {
					((TextView) child).setTextColor(color);
				}
			}
		}
	}

	private void trackSelection(View titleView) {
		if (titleView == null)
			return;
		// If titleView already has a parent, the new horizontal row takes its exact index and
		// layout params, and titleView moves inside the row. Without a parent, the row itself
		// becomes the touch target.
		final LinearLayout row = new LinearLayout(this);
		ViewGroup parent;
		if (titleView.getParent() != null) {
			parent = ((ViewGroup) titleView.getParent());
			int index = parent.indexOfChild(titleView);
			parent.removeViewAt(index);
			parent.addView(row, index, titleView.getLayoutParams());
		} else {
			parent = row;
		}


		//add title form element
		row.addView(titleView, new LinearLayout.LayoutParams(0, ControlFactory.TEXT_SUBTITLE_SIZE * 2, 4.0f));

		//add arrow
		final ImageView highLightArrow = new ImageView(this);
		highLightArrow.setImageDrawable(Assets.Images.plistSectionArrow.asDrawable());
		// Weights split the row 4:1, so the title takes 80% of the width and the arrow 20%. The
		// title height is twice TEXT_SUBTITLE_SIZE.
		highLightArrow.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		row.addView(highLightArrow);



		// The listener goes on the parent wrapper, so touching anywhere in it highlights the inner
		// row.
		parent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				// While the finger is down or moving, the row gets a lighter title color with
				// white text. Any other action, such as up or cancel, restores a white background
				// and black text.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					row.setBackgroundColor(Color.makeColorLighter(ControlFactory.TEXT_TITLE_COLOR, 10));
					applyTextColor(row, android.graphics.Color.WHITE);

					break;
				default:
					row.setBackgroundColor(android.graphics.Color.WHITE);
					applyTextColor(row, android.graphics.Color.BLACK);
					break;
				}

				// For a non-clickable parent, returning true claims the gesture so the later MOVE
				// and UP events still arrive and reset the colors. For a clickable parent,
				// returning false lets its normal click handling run.
				return !v.isClickable() && !v.isLongClickable();
			}
		});
	}

	/**
	 * Creates toggle switch row built on linear layout.
	 */
	protected LinearLayout createToggleSwitchRow(final String labelText, final CompoundButton switch1) {

		TextView titleView = new TextView(this);
		titleView.setTextColor(android.graphics.Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		titleView.setText(labelText);

		// Layout weights come from screen size: at 1080x1920 the label gets 1080-192=888 against
		// 192 for the switch, so the label takes about 82% of the row.
		LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, SCREEN_WIDTH - SCREEN_HEIGHT / 10);
		paramsL.rightMargin = 5;
		paramsL.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		LinearLayout containLayout = new LinearLayout(this);
		containLayout.addView(titleView, paramsL);
		LinearLayout.LayoutParams paramsL2 = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, SCREEN_HEIGHT / 10);
		paramsL2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		containLayout.addView(switch1, paramsL2);

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout rowWrapper = new LinearLayout(this);
		rowWrapper.setOrientation(LinearLayout.VERTICAL);
		// The horizontal pair sits in a vertical wrapper, the same shape that createChildRow
		// returns.
		rowWrapper.addView(containLayout, rowParams);
		return rowWrapper;
	}

	/**
	 * Translates the given string using the Translator.
	 * @param xmlValue string to be translated
	 * @return the translated string
	 */
	public static String getTranslatedString(String xmlValue) {
		return Translator.translate(xmlValue);
	}

	/**
	 * An embedded view targets EmbededBrowserActivity explicitly, while otherwise any app handling
	 * ACTION_VIEW for the URL can open it.
	 */
	protected void openWebPage(String url, boolean embedded) {
		Intent intent;
		if (!embedded) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.setClass(this, EmbededBrowserActivity.class);
		}
		startActivity(intent);
	}

}
