/*
 * Lists the default look plus every installed theme as rows in a LinearLayout and lets the user
 * pick, add or delete a theme. Tapping a row, deleting a theme or applying a newly added one all
 * go through setCurrentTheme, which applies the theme, returns its name as RESULT_OK data and
 * closes the screen. The title's add button opens ThemeRequestActivity; a path it returns is
 * confirmed in a dialog and installed through ThemeManager. mDialogId tracks the one dialog shown
 * so that a new dialog or onDestroy can dismiss it.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingBaseXmlFormActivity;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 *  ThemeListActivity - list of themes activity
 */
public class ThemeListActivity extends SettingBaseXmlFormActivity implements AdapterView.OnItemClickListener {
    private static final int MENU_DELETE = 0;
    private static final int DIALOG_CONFIRM_APPLY_THEME = 1;
    private static final int DIALOG_APPLY_THEME_FAIL = 2;

    private LinearLayout mThemeList;
    private String mThemeAddedPath;
    /**
     * Id of the dialog currently shown, or -1 when none; reset by each dialog's dismiss listener.
     */
    private int mDialogId = -1;

    public static final String THEME_ADDED_PATH = "ThemeAddedPath";
	
    @Override
    protected View createMainView() {
        View view = getLayoutInflater().inflate(R.layout.theme_list, null);
        applySettingStyle(view);

        return view;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mThemeList = (LinearLayout) findViewById(R.id.theme_list);
        loadThemeList();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK carrying a non-empty ThemeAddedPath extra triggers the confirmation
        // dialog.
        if (resultCode == RESULT_OK && data != null) {
            mThemeAddedPath = data.getStringExtra(THEME_ADDED_PATH);
            if (!TextUtils.isEmpty(mThemeAddedPath)) {
                showDialog(DIALOG_CONFIRM_APPLY_THEME);
            }
        }
    }

	@Override
    protected Dialog onCreateDialog(int id) {
		// Only one dialog is kept open: a previously shown one is dismissed before the new id is
		// recorded.
		if (mDialogId != -1) {
			dismissDialog(mDialogId);
		}
        mDialogId = id;

        Dialog dialog;
        switch (id) {
            case DIALOG_CONFIRM_APPLY_THEME: {
				dialog = Util.createAlertDialog(this, null, R.string.apply_new_theme, R.string.cancel, null, R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // An empty id from addTheme means installing failed, so the failure dialog
                        // is shown instead of applying the theme.
                        String themeId = ThemeManager.addTheme(mThemeAddedPath);
                        if (TextUtils.isEmpty(themeId)) {
                            showDialog(DIALOG_APPLY_THEME_FAIL);
                        } else {
                            setCurrentTheme(themeId);
                        }
					}
				});
                break;
            }

            case DIALOG_APPLY_THEME_FAIL: {
                dialog = Util.createAlertDialog(this, null, R.string.will_not_apply_theme, null, null, R.string.ok, null);
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialogId = -1;
				}
			});
		}
        return dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A null item stands for the default look and clears the current theme.
        Theme themeItem = (Theme) adapterView.getItemAtPosition(position);
		if (themeItem == null) {
			setCurrentTheme(null);
		} else {
            setCurrentTheme(themeItem.themeId);
		}
	}
    
	@Override
	protected void setCurrentTheme(String themeId) {
		// Every selection path ends here, so choosing a theme finishes the activity with the new
		// theme's name as its result.
		super.setCurrentTheme(themeId);
		Intent resultData = new Intent();
        resultData.putExtra("themeName", ThemeManager.theme.themeName);
        setResult(RESULT_OK, resultData);
        finish();
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is dismissed as the activity is destroyed.
		if (mDialogId != -1) {
			dismissDialog(mDialogId);
		}
	}
	
    @Override
    protected View createTitleView() {
        View view = null;
        String title = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
        // The add button and title row are built only when a title extra is given; otherwise no
        // title view is returned.
        if (!TextUtils.isEmpty(title)) {
            Button addButton = new Button(this);
            Util.processAddButton(addButton);
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ThemeListActivity.this, ThemeRequestActivity.class);
                    intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.theme_request));
                    startActivityForResult(intent, 1);
                }
            });

            view = mControlFactory.createPageTitleView(title, addButton);
        }
        return view;
    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        // The row's list position, stored as a tag in getView, travels to onContextItemSelected in
        // the menu item's intent.
        menu.add(0, MENU_DELETE, 0, R.string.delete).setIntent(new Intent().putExtra("data", ((Integer) view.getTag(R.key.row_data)).intValue()));

        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == MENU_DELETE) {
            int index = item.getIntent().getIntExtra("data", 0);
            // the default theme row occupies index 0 of the list
            mThemeList.removeViewAt(index + 1);
            // After the theme is removed the selection falls back to the default look, which also
            // closes the screen.
            String themeId = ThemeManager.getThemeId(index);
            ThemeManager.removeTheme(themeId);
            setCurrentTheme(null);
            handled = true;
        }
        return handled ? handled : super.onContextItemSelected(item);
    }

    private void loadThemeList() {
        // The default row, built from position -1, comes first; each theme i follows at child
        // index i + 1, which the delete handler relies on.
        mThemeList.addView(getView(-1), 0);

        if (ThemeManager.getThemeCount() > 0) {
            int count = ThemeManager.getThemeCount();
            for (int i = 0; i < count; i++) {
                mThemeList.addView(getView(i), mThemeList.getChildCount());
            }
        }
    }

    private View getView(int position) {
        ViewGroup listViewItem = (ViewGroup) getLayoutInflater().inflate(R.layout.theme_list_item, null);
        TextUtil.applyTextSize(listViewItem, TEXT_MEDIUM_SIZE);
        listViewItem.setBackgroundResource(getItemBackground(position));
        int iconWidth = Util.getCurrentScreenWidth() / 5;

        String themeId = null;
        String name, description;
        URL thumbUrl;
        // Position -1 is the default row: it has no theme id and is marked selected when no
        // current theme id is set.
        if (position == -1) {
            name = "Default";
            description = "The default " + AndroidUtil.getApplicationName() + " look";
            Theme themeItem = ThemeManager.getThemeValues(null);
            thumbUrl = themeItem.background.bitmap.getURL();
            if (TextUtils.isEmpty(ThemeManager.sCurrentThemeId)) {
                listViewItem.findViewById(R.id.selectedIcon).setVisibility(View.VISIBLE);
            } else {
                listViewItem.findViewById(R.id.selectedIcon).setVisibility(View.INVISIBLE);
            }
        } else {
            themeId = ThemeManager.getThemeId(position);
            Theme themeItem = ThemeManager.getThemeValues(themeId);
            name = themeItem.themeName;
            description = themeItem.themeDescription;
            thumbUrl = themeItem.background.bitmap.getURL();
            if (themeId.equals(ThemeManager.sCurrentThemeId)) {
                listViewItem.findViewById(R.id.selectedIcon).setVisibility(View.VISIBLE);
            } else {
                listViewItem.findViewById(R.id.selectedIcon).setVisibility(View.INVISIBLE);
            }
        }

        Bitmap thumbBitmap = Util.loadAndScaleImage(thumbUrl, iconWidth, true);
        ImageView thumbBitmapView = (ImageView) listViewItem.findViewById(R.id.thumbImage);
        // The thumbnail view takes the size of the scaled bitmap, which is scaled to a fifth of
        // the screen width.
        thumbBitmapView.getLayoutParams().width = thumbBitmap.getWidth();
        thumbBitmapView.getLayoutParams().height = thumbBitmap.getHeight();
        thumbBitmapView.setImageDrawable(new RoundedBitmapDrawable(thumbBitmap, 5f));

        ((TextView) listViewItem.findViewById(R.id.name)).setText(name);
        ((TextView) listViewItem.findViewById(R.id.description)).setText(description);
        // Captured for the click listener; null for the default row selects the default look.
        final String selectedThemeId = themeId;
        listViewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCurrentTheme(selectedThemeId);
            }
        });

        // Only theme rows get a position tag and a context menu, so the default row cannot be
        // deleted.
        if (position != -1) {
            listViewItem.setTag(R.key.row_data, Integer.valueOf(position));
            listViewItem.setOnCreateContextMenuListener(this);
        }
        return listViewItem;
    }

    private int getItemBackground(int position) {
        // Rows are the themes plus the default one. With two themes count is 3: position -1 gives
        // index 0 and the top-rounded background, position 0 the unrounded one, and position 1
        // index 2 and the bottom-rounded one; with no themes the single row is fully rounded.
        int count = ThemeManager.getThemeCount() + 1;
        int index = position + 1;
        return count == 1 ? R.drawable.rounded_bg : (index == 0 ? R.drawable.top_rounded_bg : (index == count - 1 ? R.drawable.bottom_rounded_bg : R.drawable.no_rounded_bg));
    }

    @Override
    public String getName() {
        return "ThemeList";
    }
}
