/*
 * Appearance screen that shows the current theme name and opens a theme picker. createMainView
 * inflates the layout and fills in the name from ThemeManager, showing the default label when no
 * theme id is set. onCreate then attaches the click handler to the choice row. A tap starts
 * ThemeListActivity for a result, and an OK result carrying a non-empty themeName extra updates
 * the label.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingBaseXmlFormActivity;
import cz.dorvezo.softphone.theme.ThemeManager;

public class AppearanceActivity extends SettingBaseXmlFormActivity implements View.OnClickListener {
    
    private TextView mThemeNameView;
    
    @Override
    protected View createMainView() {
        View view = getLayoutInflater().inflate(R.layout.appearance, null);
        applySettingStyle(view);
        mThemeNameView = (TextView) view.findViewById(R.id.theme_name);
        if (TextUtils.isEmpty(ThemeManager.sCurrentThemeId)) {
            mThemeNameView.setText(R.string.default_choice);
        } else {
            mThemeNameView.setText(ThemeManager.theme.themeName);
        }
        return view;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the view tree that holds the choice row already
        // exists.
        findViewById(R.id.choice_theme).setOnClickListener(this);
    }
    
    public void onClick(View v) {
        if (v.getId() == R.id.choice_theme) {
            Intent intent = new Intent(this, ThemeListActivity.class);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.theme));
            // Request code 1 is sent, but onActivityResult does not check it: any OK result with a
            // non-empty name updates the label.
            startActivityForResult(intent, 1);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            String themeName = data.getStringExtra(KEY_THEME_NAME);
            if (!TextUtils.isEmpty(themeName)) {
                mThemeNameView.setText(themeName);
            }
        }
    }
    
    public String getName() {
        return "Apearance";
    }
    
	/**
	 * Extra key under which the picker returns the chosen theme's display name.
	 */
	public static final String KEY_THEME_NAME = "themeName";
    
}
