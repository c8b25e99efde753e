/*
 * An ImageView that stands in for the options-menu key: it is hidden when the device reports a
 * permanent menu key and otherwise, when clicked, pops up the hosting activity's options menu
 * anchored to itself. Background and icon colors come from ThemeManager's overflow-menu colors,
 * applied in setBackground and by wrapping every drawable set on it in a TintedDrawable. Every
 * constructor ends in init, which sets the background, decides visibility and installs the click
 * handler.
 */
package cz.dorvezo.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupMenu;

import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.Util;

public class OverflowMenu extends ImageView {

	Context mContext;

	public OverflowMenu(Context context) {
		super(context);
		init(context);
	}

	public OverflowMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public OverflowMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public OverflowMenu(Context context, AttributeSet attrs, int defStyleAttr,
	                    int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void setBackground() {

		StatefulColorDrawable sd = new StatefulColorDrawable(
				ThemeManager.theme.colors.overflowMenu.background);

		Util.setBackgroundDrawable(this, sd);
	}

	/**
	 * Every image, including one set from XML attributes during super construction, is wrapped so
	 * the themed icon color applies.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		TintedDrawable d = new TintedDrawable(drawable,
				ThemeManager.theme.colors.overflowMenu.icon);
		super.setImageDrawable(d);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@SuppressLint("InlinedApi")
	private void init(Context context) {
		
		setBackground();

		mContext = context;

		boolean hasMenu;

		// Before Honeycomb a menu key is assumed present, so the view stays GONE and no click
		// handler is installed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			hasMenu = true;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ViewConfiguration.get(mContext).hasPermanentMenuKey();
			}
			hasMenu = ViewConfiguration.get(mContext).hasPermanentMenuKey();
		}

		setVisibility(hasMenu ? GONE : VISIBLE);

		if (!hasMenu) {
			setOnClickListener(new View.OnClickListener() {
				// The popup is built on the first click and reused; the activity fills it once
				// through onCreateOptionsMenu, and onPrepareOptionsMenu runs before each show so
				// items can change state.
				PopupMenu popupMenu = null;

				@Override
				public void onClick(View v) {
					// The context is cast to Activity, so the view must be inflated with an
					// Activity context; any other context type throws ClassCastException here.
					final Activity activity = (Activity) mContext;
					if (activity != null) {
						if (popupMenu == null) {
							popupMenu = new PopupMenu(mContext, OverflowMenu.this);
							activity.onCreateOptionsMenu(popupMenu.getMenu());
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Item clicks go to the activity's ordinary
									// onOptionsItemSelected, so the activity handles them with its
									// usual menu code.
									return activity.onOptionsItemSelected(item);
								}
							});
						}
						activity.onPrepareOptionsMenu(popupMenu.getMenu());
						popupMenu.show();
					}
				}
			});
		}
	}
}
