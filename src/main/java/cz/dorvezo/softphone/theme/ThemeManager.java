/*
 * Themes Android view trees from the static theme. It walks a view and all its descendants and
 * matches each view's content description against theme resource strings. On a match it sets a
 * background, an image, a text colour or a state-list drawable taken from the theme. applyViews is
 * the dispatcher, and the private helpers style dial buttons, standard buttons, tabs and workspace
 * radio buttons. The theme field has to be set before anything is applied, and the native methods
 * list, load, add and remove themes.
 */
package cz.dorvezo.softphone.theme;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public final class ThemeManager
{
	public static String sCurrentThemeId = null;
	/**
	 * The active theme; while it is null applyViews returns at once, but the public getters and
	 * applyTab dereference it directly and would throw.
	 */
	public static Theme theme = null;
	

	/**
	 * Starts from the window's decor view, so every view in the activity's window is visited.
	 */
	public static void applyTheme(Activity activity){
		applyViews(activity, activity.getWindow().getDecorView());
	}
	
	/**
	 * Walks the dialog's own window but passes the parent activity, which is used only to resolve
	 * the resource strings the descriptions are compared with.
	 */
	public static void applyTheme(Dialog d, Activity parent){
		applyViews(parent, d.getWindow().getDecorView());
	}
	
	public static void applyTheme(Activity acitivity, View view) {
		applyViews(acitivity, view);
	}
	
	/**
	 * Views without a content description are not styled, but their children are still visited.
	 * Several text-colour and tab branches cast the view, so a description on a view of the wrong
	 * class throws ClassCastException.
	 */
	private static void applyViews(Activity activity, View view){
		if (theme == null || view == null)
		{
			return;
		}
		CharSequence charSequenceDescription = view.getContentDescription();
		if (charSequenceDescription != null)
		{
			String contentDescription = charSequenceDescription.toString();
			Drawable background;
			// Some branches compare ignoring case and the later ones use equals, so letter case in
			// the layout's description matters for those.
			if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_background))){
				background = theme.background.load();
				if (background != null)
				{
					Util.setBackgroundDrawable(view, background);
				}
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_background_call))){
				// Both the call background and the plain background are loaded before coalesce
				// picks one, so the plain one is loaded even when it is not used.
				background = AndroidUtil.coalesce(theme.callBackground.load(), theme.background.load());
				if (background != null)
				{
					Util.setBackgroundDrawable(view, background);
				}
			}
			// This starts a new if chain rather than continuing the one above, so a view matched
			// there is also tested against every description below.
			if (contentDescription.equals(activity.getString(R.string.theme_about))){
				background = theme.images.about.background.load();
				if(background != null)
				{
					Util.setBackgroundDrawable(view, background);
				}
				// An ImageView tagged as the about view gets both the about background and the
				// logo as its image.
				if (view instanceof ImageView) {
					background = theme.images.about.logo.load();
					if (background != null)
					{
						((ImageView) view).setImageDrawable(background);
					}
				}
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_background_dialog))){
				background = theme.images.accountPicker.load();
				if (background != null)
				{
					Util.setBackgroundDrawable(view, background);
				}
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_allbutton))){
				background = theme.images.allButtons.grid.load();
				if (background != null)
				{
					Util.setBackgroundDrawable(view, background);
				}
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_allbutton_ico))){
				background = theme.images.allButtons.icons.load();
				if (background != null)
				{
					Util.setBackgroundDrawable(view, background);
				}
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_button))){
				// The state list has only a pressed entry, so the button shows the highlighter
				// while pressed and no background in any other state. The loaded drawable is not
				// null-checked here.
				final int[] PRESSED_STATE = {android.R.attr.state_pressed};
				Drawable PRESSED_DRAWABLE = theme.images.keyHighlighter.load();
				StateListDrawable states = new StateListDrawable();
				states.addState(PRESSED_STATE, PRESSED_DRAWABLE);
				Util.setBackgroundDrawable(view, states);
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_dial_button))){
			// The dial buttons share one description and are told apart by view id. An id not
			// listed here leaves the view unstyled. The extra button gets only its icon.
			if(view.getId() == R.id.dial_button_add){
				      applyDialButton(view, theme.images.addToContactsButton);
				  }
				else if(view.getId() == R.id.dial_button_vm){
						applyDialButton(view, theme.images.vmButton); 
					}
				else if(view.getId() == R.id.dial_button_call) {
						applyDialButton(view, theme.images.sipButton);
					}
				else if(view.getId() == R.id.dial_button_delete) {
						applyDialButton(view, theme.images.backspaceButton);
					}
				else if(view.getId() == R.id.dial_button_extra) {
						applyDialButtonIcon(view, theme.images.xButton);
					}
				else if(view.getId() == R.id.dial_button_gsm) {        
						applyDialButton(view, theme.images.gsmButton);
				}
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_color_text_main))){
				((TextView)view).setTextColor(theme.colors.mainTextColor);
			}
			else if (contentDescription.equalsIgnoreCase(activity.getString(R.string.theme_color_text_keypad_number))){
				// The view must be a TextWithSwKeyboardLayout, or the cast throws.
				final TextWithSwKeyboardLayout keypadNumberText = ((TextWithSwKeyboardLayout)view);
				keypadNumberText.setTextColor(theme.colors.numberTextColor);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_tab))){
				applyTab((TabCaptionViewLayout)view, theme.images.tab);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_number_field))){
				Util.setBackgroundDrawable(view, theme.images.numberField.load());
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_number_field_xbutton))){
				Util.setBackgroundDrawable(view, theme.images.xButton.load());
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_dial_top_bar_separator_line))){	
				// The separator line is painted as a solid block in the number text colour.
				view.setBackgroundColor(theme.colors.numberTextColor);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_quick_dial_button))){
				// The view is sized to the bitmap's pixel size, so a 120x80 image gives a view 120
				// wide and 80 high. The view must already have layout params, and if the bitmap is
				// null the size is left alone.
				Bitmap img = theme.images.quickdial.button.getURL().asBitmap();
				if (img != null)
				{
					view.getLayoutParams().height = img.getHeight();
					view.getLayoutParams().width = img.getWidth();
				}
				Util.setBackgroundDrawable(view, theme.images.quickdial.button.load());
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_color_text_top_bar))){
				((TextView)view).setTextColor(theme.colors.numberTextColor);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_color_text_top_bar_active))){
				((TextView)view).setTextColor(theme.colors.tabTextColor.active);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_button_black))){
				applyStandardButton(view, theme.images.buttons.black);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_button_blue))){
				applyStandardButton(view, theme.images.buttons.blue);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_button_green))){
				applyStandardButton(view, theme.images.buttons.green);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_button_red))){
				applyStandardButton(view, theme.images.buttons.red);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_imagebutton_red))){
			    // This uses _load rather than load and skips the padding and font sizing that
			    // applyStandardButton does.
			    Util.setBackgroundDrawable(view, theme.images.buttons.red._load());
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_button_yellow))){
				applyStandardButton(view, theme.images.buttons.yellow);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_radio_button_workspace))){
				applyWorkspaceRadioButton(view);
			}
			else if (contentDescription.equals(activity.getString(R.string.theme_recycle_bin))){
				((ImageView) view).setImageDrawable(Assets.Images.quickDialDelete.asDrawable());
			}
		}
		// Recursion is depth-first in child index order and runs whether or not the view matched
		// anything.
		if (view instanceof ViewGroup) {
			ViewGroup viewsGroup = (ViewGroup)view;
			for (int idx=0; idx < viewsGroup.getChildCount(); idx++)
				applyViews(activity, viewsGroup.getChildAt(idx));
		}
	}

	/**
	 * Needs a non-null theme.
	 */
	public static Drawable getSilhouettePhoto(){
		return theme.images.silhouette.load();
	}

	public static Drawable getAddPhoto(){
		return theme.images.quickdial.add.load();
	}

	/**
	 * isImageAdd chooses the quick-dial add picture; otherwise the contact silhouette is used.
	 */
	public static void applyThemeQuickDialPhoto(View v, boolean isImageAdd) {
		Drawable background = isImageAdd ? theme.images.quickdial.add.load() : theme.images.silhouette.load();
		Util.setBackgroundDrawable(v, background);
	}

	/**
	 * Returns {width, height} in pixels, or null when the silhouette bitmap cannot be produced.
	 */
	public static int[] getSilhouetteSize(){
		Bitmap img = theme.images.silhouette.getURL().asBitmap();
		return img == null ? null : new int[] {img.getWidth(), img.getHeight()};
	}

	public static Bitmap getQuickDialButton(){
		return theme.images.quickdial.button.getURL().asBitmap();
	}

	/**
	 * The parameter shadows the static field, which is why the body names ThemeManager.theme
	 * explicitly. A tab id not listed gets no icons but still gets backgrounds and text colour.
	 */
	public static void applyTab(TabCaptionViewLayout tabBtn, Theme.Tab theme){
		final String tabId = tabBtn.getTabId();
		if (tabId.equals("Contacts")){
			tabBtn.setIconActive(ThemeManager.theme.images.tab.icons.contacts.active.load());
			tabBtn.setIconInactive(ThemeManager.theme.images.tab.icons.contacts.inactive.load());
		}
		else if (tabId.equals("Dialer")){
			tabBtn.setIconActive(ThemeManager.theme.images.tab.icons.keypad.active.load());
			tabBtn.setIconInactive(ThemeManager.theme.images.tab.icons.keypad.inactive.load());
		}
		else if (tabId.equals("History")){
			tabBtn.setIconActive(ThemeManager.theme.images.tab.icons.history.active.load());
			tabBtn.setIconInactive(ThemeManager.theme.images.tab.icons.history.inactive.load());
		}
		else if (tabId.equals("QuickDial")){
			tabBtn.setIconActive(ThemeManager.theme.images.tab.icons.quickdial.active.load());
			tabBtn.setIconInactive(ThemeManager.theme.images.tab.icons.quickdial.inactive.load());
		}
		else if (tabId.equals("SMS")){
			tabBtn.setIconActive(ThemeManager.theme.images.tab.icons.sms.active.load());
			tabBtn.setIconInactive(ThemeManager.theme.images.tab.icons.sms.inactive.load());
		}
		else if (tabId.equals("Browser")){
			tabBtn.setIconActive(ThemeManager.theme.images.tab.icons.browser.active.load());
			tabBtn.setIconInactive(ThemeManager.theme.images.tab.icons.browser.inactive.load());
		}
		tabBtn.setBackgroundActive(ThemeManager.theme.images.tab.background.active.load());
		tabBtn.setBackgroundInactive(ThemeManager.theme.images.tab.background.inactive.load());
		tabBtn.setTextColor(ThemeManager.theme.colors.tabTextColor);
	}


	/**
	 * The background goes on the button layout itself and the icon on its first child.
	 */
	private static void applyDialButton(View button, Theme.Button theme){
		Util.setBackgroundDrawable(button, theme.background.load());
		applyDialButtonIcon(button, theme.icon);
	}


	/**
	 * The button must be a LinearLayout whose first child is the icon holder.
	 */
	private static void applyDialButtonIcon(View button, Theme.Bitmap icon){
		Util.setBackgroundDrawable(((LinearLayout)button).getChildAt(0), icon.load());		
	}

	private static void applyStandardButton(View stdButtonView, Theme.StatefulBitmap stateful){
		Button button = null;
		// the button is either the view itself or wrapped in two nested LinearLayouts
		if (stdButtonView instanceof LinearLayout){
			// In the wrapped form the outer layout gets 4 pixels of top and bottom padding, and
			// the Button is the first child of its first child.
			stdButtonView.setPadding(0, 4, 0, 4);
			LinearLayout linLayWithBtn = (LinearLayout)((LinearLayout)stdButtonView).getChildAt(0);
			button = (Button)linLayWithBtn.getChildAt(0);
		}
		else{
			button = (Button)stdButtonView;
		}	
		// Multiplying before dividing keeps integer precision. For a 1080-pixel-wide screen,
		// 1080*3/100 = 32 pixels of horizontal padding.
		final int padding = AndroidUtil.getScreenWidth()*3/100;
		button.setPadding(padding, 0, padding, 2);
		// The font is fitted to 5% of the screen height, so a 1920-pixel-high screen gives 96.
		TextUtil.adjustTextViewFontSize(button, button.getText().toString(), AndroidUtil.getScreenHeight() * 5/100);
		// The stateful background goes on the outer view, which is the wrapper layout when one
		// exists, not the inner Button.
		Util.setBackgroundDrawable(stdButtonView, stateful.load());
	}


	/**
	 * Uses the fixed Assets images, not the theme, so it works even when no theme is loaded.
	 */
	public static void applyWorkspaceRadioButton(View button){
		final int[] PRESSED_STATE = {android.R.attr.state_pressed};
		final int[] ACTIVED_DEFAULT_STATE = {android.R.attr.state_checked};
		final int[] INACTIVED_DEFAULT_STATE = new int[0];
		Drawable PRESSED_DRAWABLE = Assets.Images.pagingDotPressed.asDrawable();
		Drawable ACTIVED_DEFAULT_DRAWABLE = Assets.Images.pagingDotActive.asDrawable();
		Drawable INACTIVED_DEFAULT_DRAWABLE = Assets.Images.pagingDotInactive.asDrawable();

		// StateListDrawable uses the first entry that matches. Pressed comes first so a pressed,
		// checked button shows the pressed dot, and the empty state set matches everything, so it
		// must come last.
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED_STATE, PRESSED_DRAWABLE);
		states.addState(ACTIVED_DEFAULT_STATE, ACTIVED_DEFAULT_DRAWABLE);
		states.addState(INACTIVED_DEFAULT_STATE, INACTIVED_DEFAULT_DRAWABLE);
		Bitmap img = Assets.Images.pagingDotPressed.asBitmap();
		RadioButton rButton = ((RadioButton)button);
		// setCompoundDrawables draws only within the bounds already set, so they are taken from
		// the pressed bitmap's size.
		states.setBounds(0, 0, img.getWidth(), img.getHeight());
		rButton.setCompoundDrawables(states, null, null, null);
	}

	/**
	 * Implemented in native code. getThemeCount and getThemeId let callers list themes by index,
	 * and getThemeValues returns the Theme for an id.
	 */
	public static native String getThemeId(int idx);
	public static native Theme getThemeValues(String id);
	public static native int getThemeCount();
	public static native String addTheme(String path);    
	public static native boolean removeTheme(String id);

}
