/*
 * Restyles an inflated settings layout by walking its view tree and swapping each view whose
 * content description equals one of the marker strings for a settings-styled equivalent.
 * applySettingStyle recurses into the children first and then handles the view itself, while
 * changeToSettingsStyle picks the replacement by marker and takes the text or layout parameters
 * from the original. replaceView puts the new view at the old one's index, under the same parent
 * and with the same id, so lookups by id and sibling order keep working.
 */
package cz.dorvezo.module.settings.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormEditText;

public abstract class SettingBaseXmlFormActivity extends SettingsBaseActivity {
    /**
     * Marker values read from string resources once, when the class loads; a view is restyled only
     * when its content description equals one of them exactly.
     */
    private static final String FORM_GROUP_TITLE = AndroidUtil.getString(R.string.form_group_title);
    private static final String FORM_SUB_TITLE = AndroidUtil.getString(R.string.form_subtitle);
    private static final String FORM_FOOTER = AndroidUtil.getString(R.string.form_footer);
    private static final String FORM_BUTTON = AndroidUtil.getString(R.string.form_button);
    private static final String FORM_SEPARATOR = AndroidUtil.getString(R.string.form_separator);
    private static final String FORM_CHILD_ROW = AndroidUtil.getString(R.string.form_child_row);
    private static final String FORM_EDIT_TEXT = AndroidUtil.getString(R.string.form_edit_text);

    protected void applySettingStyle(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            // The child count is read once, which stays valid because each replacement removes one
            // child and inserts one at the same index.
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                View cView = ((ViewGroup) view).getChildAt(i);
                applySettingStyle(cView);
            }
        }
        // Runs after the children, so a view replaced here has already had its children restyled.
        changeToSettingsStyle(view);
    }
    
 private void changeToSettingsStyle(View view) {
    	
    	// Views without a content description, and views whose type does not fit their marker, are
    	// left unchanged.
    	if (view.getContentDescription() != null) {
			String typeString = view.getContentDescription().toString();
			if (typeString.equals(FORM_GROUP_TITLE)) {
				// if view is right type and data available
				if (!(view instanceof TextView))
					return;

				View groupTitle = mControlFactory.createGroupTitle(((TextView) view).getText()
						.toString(), false);
				replaceView(view, groupTitle);
			} else if (typeString.equals(FORM_SUB_TITLE)) {
				// if view is right type and data available
				if (!(view instanceof TextView))
					return;

				TextView rowTitle = mControlFactory
						.createRowTitleView(((TextView) view).getText().toString());
				
				// Keeps the original layout parameters but takes the height the factory chose for
				// row titles.
				ViewGroup.LayoutParams viewLP = view.getLayoutParams();
				viewLP.height = rowTitle.getLayoutParams().height;
				rowTitle.setLayoutParams(viewLP);
				
				replaceView(view, rowTitle);
			} else if (typeString.equals(FORM_FOOTER)) {
				// if view is right type and data available
				if (!(view instanceof TextView))
					return;

				View footer = mControlFactory.createTextFooter(((TextView) view).getText()
						.toString());
				replaceView(view, footer);
			} else if (typeString.equals(FORM_BUTTON)) {
				// if view is right type and data available
				if (!(view instanceof Button))
					return;

				Button button = new FormButton(this);
				button.setText(((Button) view).getText());
				button.setLayoutParams(view.getLayoutParams());
				
				replaceView(view, button);
			} else if (typeString.equals(FORM_EDIT_TEXT)) {
				// if view is right type and data available
				if (!(view instanceof EditText))
					return;

				FormEditText editText = new FormEditText(this);
				editText.setText(((EditText) view).getText());
				editText.setLayoutParams(view.getLayoutParams());
				
				replaceView(view, editText);
			} else if (typeString.equals(FORM_SEPARATOR)) {
				View divider = mControlFactory.createSeparatorView();
				replaceView(view, divider);
			} else if (typeString.equals(FORM_CHILD_ROW)) {
				
				// The original's clickability is passed to createChildRow, and the view itself is
				// made non-clickable.
				boolean clickable = view.isClickable();
				view.setClickable(false);
				
				View view2 = null;
				if (view.getParent() == null) {
					view2 = createChildRow(view, clickable);
				} else {
					// With a parent, the original is removed and a plain View with the same id is
					// put at its index. createChildRow then receives a view without a parent, and
					// replaceView swaps the placeholder for the new row.
					ViewGroup viewGroup = (ViewGroup) view.getParent();
					int index = viewGroup.indexOfChild(view);
					viewGroup.removeViewAt(index);
					view2 = createChildRow(view, clickable);
					view2.setId(view.getId());
					view = new View(SettingBaseXmlFormActivity.this);
					view.setId(view2.getId());
					
					viewGroup.addView(view, index);
				}
								
				replaceView(view, view2);
			} 
		}
    }
    
    
    private void replaceView(View old, View nev) {
		// The id and index are copied so findViewById and sibling order find the new view where
		// the old one was; old must have a parent.
		nev.setId(old.getId());
		
		ViewGroup parent = (ViewGroup) old.getParent();
		int index = parent.indexOfChild(old);
		parent.removeView(old);
		parent.addView(nev, index);
	}
}
