/*
 * Builds a settings screen from a property-list form description. Each entry of the form's
 * PreferenceSpecifiers array becomes a row view paired with an optional value widget, and the
 * pairs are kept in order as ElementRecord objects. createMainView loads the form from the asset
 * named in the intent, has loadPreferenceSpecifiers build the group headers, rows and footers, and
 * then runs reevaluateConditions to show or hide rows and their separators according to each
 * entry's Condition. Subclasses supply loadFormValue and saveFormValue: widgets read through the
 * first when they are built, and write through the second on selection, toggle and focus loss, and
 * again for every value element in onPause. Condition selectors are resolved by reflection against
 * public methods of the running class, and saving a key marked HotKey triggers a fresh evaluation
 * of all conditions.
 */
package cz.dorvezo.module.settings.ui;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.content.URL;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.internal.AccountTemplate;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.PreconfiguredProviders;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormCheckBox;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class PlistSettingsActivity extends SettingsBaseActivity {

	/**
	 * Returns the stored value for a form key. It fills widgets when they are created, refreshes
	 * them in reloadValues, and supplies the values that Key and Contains conditions test.
	 */
	protected abstract String loadFormValue(String key);

	/**
	 * Persists one value. props carries the GUI source tag and, when the form entry has one, its
	 * Priority, as built by getFormPriority.
	 */
	protected abstract void saveFormValue(String key, String value, ModificationProps props);

	/**
	 * Root of the parsed form, assigned by createMainView from loadForm. It is null when the
	 * intent names no asset or the asset cannot be read as XML.
	 */
	protected FormElement mFormRoot;
	/**
	 * Records in the order appendToForm received them, including group headers, footers and the
	 * OK/Cancel row. reevaluateConditions finds each row's neighbours by index, so this order must
	 * match the on-screen order.
	 */
	protected List<ElementRecord> mElements;
	protected AccountTemplate mAccountTemplate;
	/**
	 * When set, onResume finishes the activity instead of evaluating conditions again.
	 */
	protected boolean	      mExitOnResume			    = false;
	/**
	 * Set by toggle changes and text edits. The Cancel button asks for confirmation only while
	 * this is true.
	 */
	private boolean		      mHasChanged			    = false;

	public static final String	INTENT_EXTRA_PLIST_ASSETS	    = "INTENT_EXTRA_PLIST_ASSETS";

	public static final String	INTENT_EXTRA_PLIST_TAG		    = "INTENT_EXTRA_PLIST_TAG";

	public static final String	INTENT_EXTRA_SUBACTIVITY	    = "INTENT_EXTRA_SUBACTIVITY";

	public static final String	INTENT_EXTRA_ACCOUNT_DATA	    = "INTENT_EXTRA_ACCOUNT_DATA";
	
	public static final String	INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA = "INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA";
	
	public static final String 	INTENT_EXTRA_ID = "INTENT_EXTRA_ID";
	
	protected static final int	DIALOG_PROVISIONING_START	    = 12;
	protected static final int	DIALOG_PROVISIONING_RESULT	    = 13;

	/**
	 * Request code used when a PSAndroidActivityPaneSpecifier row starts its activity.
	 */
	protected static final int	REQUEST_CODE_SUBACTIVITY	    = 1;

	public static final int		RESULT_COUPONS			    = RESULT_FIRST_USER;
	
	/**
	 * Placeholders that may appear in a child pane's Key URL. They are replaced just before the
	 * URL is opened.
	 */
	public static final String	URL_PARAMETER_VERSION           = "%version%";
	public static final String	URL_PARAMETER_LOCALE            = "%locale%";

	/**
	 * Public boolean methods like this one can be named as a Selector in a form Condition and are
	 * found by name through reflection in evaluateCondition, so renaming one silently changes how
	 * forms behave.
	 */
	public boolean isSipLogEnabled() {
		return SoftphoneApplication.sAppContext.trafficLogging.get();
	}

	public boolean isVoicemailEnabled() {
		return SoftphoneApplication.sAppContext.checkForVoiceMail.get();
	}

	public boolean isNfcAvailable() {
		// A device without NFC hardware has no default adapter, so this reports false.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		return adapter != null;
	}

	public boolean canPlaceCellularCalls() {
		return CellularCapabilities.canPlaceCalls(this);
	}

	public boolean hasCellularNetwork() {
		return CellularCapabilities.hasCellularNetwork(this);
	}


	/**
	 * Keys of entries marked HotKey, added by createPreferenceControl. createMainView replaces the
	 * set with an empty one before the form is built.
	 */
	private HashSet<String>	mHotkeys	= new HashSet<String>();

	public boolean isHotkey(String hotkey) {
		return mHotkeys.contains(hotkey);
	}

	/**
	 * Called after a widget saves its value. A hotkey's value can change which conditions hold, so
	 * every row is re-evaluated; keys that are not hotkeys cause no work.
	 */
	protected void checkHotkey(String hotkey) {
		if (isHotkey(hotkey)) {
			reevaluateConditions();
		}
	}

	protected void clearAllElements() {
		mElements = new ArrayList<ElementRecord>();
	}

	/**
	 * Ties one form entry to its row view, the widget holding its value, and a separator view. A
	 * null form element marks the OK/Cancel row. A null value element marks a row that holds no
	 * value, and saveFormValues and reloadValues skip such rows.
	 */
	public static class ElementRecord {
		public FormElement mFormElement;
		public LinearLayout mFormRowView;
		public FormElementGuiBase mValueElement;
		public View mSeparator;

		public ElementRecord(FormElement formElement, LinearLayout rowView) {
			mFormElement = formElement;
			mFormRowView = rowView;
			mValueElement = null;
		}

		public ElementRecord(FormElement formElement, LinearLayout rowView,
				FormElementGuiBase valueElement) {
			mFormElement = formElement;
			mFormRowView = rowView;
			mValueElement = valueElement;
		}

		/**
		 * Appends the separator at the bottom of the row. A record with no row view, or with an
		 * empty row, gets no separator, and mSeparator keeps its earlier value.
		 */
		void addSeparator(View separator) {
			if (mFormRowView == null || mFormRowView.getChildCount() == 0) {
				return;
			}
			mSeparator = separator;
			mFormRowView.addView(separator);
		}

		/**
		 * Detaches the separator from the row and clears the field, so a later addSeparator call
		 * can attach a new one.
		 */
		void removeSeparator() {
			if (mSeparator != null) {
				mFormRowView.removeView(mSeparator);
				mSeparator = null;
			}
		}
	}

	public boolean hasChanged() {
		return mHasChanged;
	}

	public void setHasChanged(boolean changed) {
		mHasChanged = changed;
	}

	public boolean isAndroid() {
		return true;
	}


	/**
	 * Refreshes each value widget from storage without rebuilding any rows; records that have no
	 * value element are skipped.
	 */
	protected void reloadValues() {
		if (mElements != null) {
			for (ElementRecord element : mElements) {
				if (element.mValueElement != null) {
					element.mValueElement
							.setValue(loadFormValue(element.mValueElement.getKey()));
				}
			}
		}
	}


	/**
	 * Set from the form Params in loadPreferenceSpecifiers. When true, onResume evaluates the
	 * conditions again so that rows reflect values changed on other screens.
	 */
	protected boolean	    mNeedsReloadOnResume = true;

	protected ProgressBar	    mProgressBar;

	/**
	 * Turns a Condition dictionary into a boolean, and a null condition counts as true. The first
	 * key present among Selector, Contains, Key, And and Or decides the kind of test. A dictionary
	 * holding none of them is false, and Negate inverts the result of every kind of test.
	 */
	protected boolean evaluateCondition(FormElement condition) {
		boolean ev = true;
		if (condition != null) {
			boolean negate = condition.getBoolean("Negate", false);
			String selector = condition.getString("Selector");
			// Selector names a public method of the running class. A trailing colon is removed, so
			// "existsPrefKey:" finds existsPrefKey. The variant that takes the condition is tried
			// first, then the variant with no arguments.
			if (selector != null && selector.length() > 0) {
				ev = false;
				if (selector.charAt(selector.length() - 1) == ':')
					selector = selector.substring(0, selector.length() - 1);
				try {
					try {
						Method method = getClass().getMethod(selector, FormElement.class);
						Object result = method.invoke(this, condition);
						ev = (Boolean) result;
					} catch (NoSuchMethodException e) {
						Method method = getClass().getMethod(selector);
						Object result = method.invoke(this);
						ev = (Boolean) result;
					}
				} catch (Exception e) {
				}
				if (negate)
					ev = !ev;
			} else {
				// Contains test: true when the stored value for Key includes the given text. A
				// missing Key, or a load that throws, leaves the result false.
				String val2c = condition.getString("Contains");
				if (val2c != null && val2c.length() > 0) {
					ev = false;
					String keyc = condition.getString("Key");
					if (keyc != null) {
						try {
							String val1c = loadFormValue(keyc);
							ev = val1c.contains(val2c);
						} catch (Exception e) {
						}
					}

					if (negate)
						ev = !ev;
				} else {
					// Key test without Contains compares the stored value with Value. An Integer
					// Value is compared as its decimal text, so 5 matches "5". A String Value
					// matches equal text, and an empty string also matches a missing, null value.
					// Any other type of Value leaves the result false.
					String key = condition.getString("Key");
					if (key != null) {
						ev = false;
						try {
							String val1 = loadFormValue(key);
							Object val2 = condition.get("Value");
							if (val2 instanceof Integer) {
								val2 = (Integer) val2;
								ev = ((Integer) val2).toString().equals(val1);
							} else if (val2 instanceof String) {
								if(((String) val2).equals(val1) || (((String) val2).isEmpty() && (val1 == null)))
									ev = true;
								else
									ev = false;
							} else if (val2 instanceof Boolean) {
								// Boolean true matches "1", "on" or "true". Boolean false matches
								// null, "0", "off" or "false". When true is tested against a null
								// value, the call throws and the catch leaves the result false.
								if ((Boolean) val2) {
									ev = (val1.equals("1") || val1.equals("on") || val1
											.equals("true"));
								} else {
									ev = (val1 == null || val1.equals("0") || val1.equals("off")
											|| val1.equals("false"));
								}
							}
						} catch (Exception e) {
						}
						if (negate)
							ev = !ev;
					} else {
						// And test: each child's nested Condition must hold. Children without a
						// Condition are ignored, evaluation stops at the first false, and an empty
						// list gives true before Negate.
						FormElement[] list = (FormElement[]) condition.get("And");
						if (list != null) {
							ev = true;
							for (FormElement f : list) {
								FormElement cond = (FormElement) f.get("Condition");
								if (cond != null) {
									ev &= evaluateCondition(cond);
									if (!ev) {
										break;
									}
								}
							}
							if (negate)
								ev = !ev;
						} else {
							// Or test: true as soon as one child's Condition holds. ok stays true
							// only when no child had a Condition, and then res is forced true, so
							// an Or with no conditions is true before Negate.
							list = (FormElement[]) condition.get("Or");
							if (list != null) {
								boolean res = false;
								boolean ok = true;
								for (FormElement f : list) {
									FormElement cond = (FormElement) f.get("Condition");
									if (cond != null) {
										res |= evaluateCondition(cond);
										ok = false;
										if (res)
											break;
									}
								}
								res |= ok;
								if (negate)
									ev = !res;
								else
									ev = res;
							} else {
								ev = false;
							}
						}
					}
				}
			}
		}
		return ev;
	}

	/**
	 * Applies the conditions to the built rows in two passes. The first pass sets visibility and
	 * adds or removes the separator of the record just before each row. The second pass walks only
	 * the visible rows and decides which separators show, so that no divider sits directly above a
	 * group header or below the last visible row.
	 */
	protected void reevaluateConditions() {
		if (mElements != null) {
			boolean prevIsGroup = false;
			int i;
			for (i = 0; i < mElements.size(); i++) {
				ElementRecord rec = mElements.get(i);
				if (rec.mFormElement != null) {
					String type = rec.mFormElement.getString("Type");
					Object cond = rec.mFormElement.get("Condition");
					boolean ev = true;
					if (cond != null && cond instanceof FormElement) {
						ev = evaluateCondition((FormElement) cond);
					}
					// A header whose condition fails sets prevIsGroup, which hides every following
					// row up to the next header, whose own result resets it. Footers also count
					// here, because their record carries the group's form element.
					if (type.equals("PSGroupSpecifier")) {
						if (!ev) {
							prevIsGroup = true;
						} else {
							prevIsGroup = false;
						}
					}
					if (rec.mFormRowView != null) {
						// A row shows only when its own condition holds and its group header is
						// not hidden.
						boolean vis = !prevIsGroup && ev;
						boolean isLast = false;
						boolean isFirst = false;
						// Only rows that are not headers and have a preceding record get separator
						// handling.
						if(i > 0)
						if (!type.equals("PSGroupSpecifier")) {
							ElementRecord beforeRec = mElements.get(i-1);
							// isLast is set only when a next record exists and is not a header.
							// isFirst is set when the previous record is a header, and is checked
							// only when a next record exists.
							if (i < mElements.size() - 1) {
								isLast = true;
								FormElement nextElement = mElements.get(i + 1).mFormElement;
								if (nextElement != null) {
									if (nextElement.getString("Type").equals(
											"PSGroupSpecifier")) {
										isLast = false;
									}
								}
								
								FormElement prevElement = mElements.get(i - 1).mFormElement;
								if (prevElement != null) {
									if (prevElement.getString("Type").equals(
											"PSGroupSpecifier")) {
										isFirst = true;
									}
								}
							}
							// A row turning visible gets a new separator on the previous record if
							// that record has none. A row turning hidden removes that separator
							// only when isLast is false, that is, when the row is the final one or
							// is followed by a header.
							if (!isFirst) {
								if (rec.mFormRowView.getVisibility() != View.VISIBLE && vis) {
									if (beforeRec.mSeparator == null)
										beforeRec.addSeparator(mControlFactory.createSeparatorView());
								}
								if (rec.mFormRowView.getVisibility() == View.VISIBLE
										&& !vis) {
									if (beforeRec.mSeparator != null) {
										if (!isLast) {
											beforeRec.removeSeparator();
										}
									}
								}
							}
						}
						rec.mFormRowView.setVisibility(vis ? View.VISIBLE : View.GONE);
					}
				}
			}
			// Second pass, which starts from the first visible row.
			if (mElements.size() != 0) {
				int cntTotal = mElements.size();

				// move to first visible object
				for (i = 0; i < mElements.size(); i++) {
					ElementRecord rec = mElements.get(i);
					LinearLayout l = rec.mFormRowView;
					if (l != null) {
						if (l.getVisibility() == View.VISIBLE) {
							// We've got the first visible
							break;
						}
					}
				}
				// Nothing is visible, so no separator needs adjusting.
				if (i == cntTotal) {
					// Everything is invisible.
					return;
				} else {
					ElementRecord rec = mElements.get(i);
					View v;
					// The first visible row, unless it sits at the very top, has its own separator
					// hidden.
					if (i != 0) {
						v = rec.mSeparator;
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}

					// rec tracks the last visible record, which is p inside the loop. For each
					// next visible record, p's separator is hidden when that record is a header,
					// and shown again when both are headers. A separator that is already GONE is
					// not touched.
					for (; i < mElements.size() - 1; i++) {
						ElementRecord p = rec;
						ElementRecord pn = mElements.get(i + 1);
						
						LinearLayout l = pn.mFormRowView;
						if (l != null) {
							if (l.getVisibility() == View.VISIBLE) {
								
								if(p.mSeparator != null && p.mSeparator.getVisibility() != View.GONE)
								{
																		
									FormElement nextELement = pn.mFormElement;
									boolean nextIsPSGroupSpecifier = false;
									if(nextELement != null)
									{
										if (nextELement.getString("Type").equals("PSGroupSpecifier"))
											nextIsPSGroupSpecifier = true;
									}
									
									FormElement currentElement = rec.mFormElement;
									boolean currentIsPSGroupSpecifier = false;
									if(currentElement != null)
									{
										if (currentElement.getString("Type").equals("PSGroupSpecifier"))
											currentIsPSGroupSpecifier = true;
									}									
									p.mSeparator.setVisibility(nextIsPSGroupSpecifier ? View.GONE : View.VISIBLE);
									
									if(nextIsPSGroupSpecifier && currentIsPSGroupSpecifier)
									{
										p.mSeparator.setVisibility(View.VISIBLE);
									}
								}
								rec = pn;
							}
						}
					}

					// Hides the separator of the last visible record so that nothing hangs below
					// the final row.
					v = rec.mSeparator;
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Appends rows for each specifier in order and skips items without a Type. A group's Footer is
	 * held back until the next header or the end of the list. For example, Group A with Footer
	 * "x", then Text1, then Group B produces header A, Text1, footer x, header B.
	 */
	protected void loadPreferenceSpecifiers(LinearLayout root, FormElement[] data, FormElement params) {

		// Prepare footer data
		String currentGroupFooter = null;
		FormElement currentGroupFooterData = null;

		if (params != null) {
			// checkBeforeShow takes precedence over reloadBeforeShow. Missing params, or neither
			// key present, gives false.
			Boolean reloadBeforeShow = params.getBoolean("checkBeforeShow");
			if (reloadBeforeShow == null) {
				reloadBeforeShow = params.getBoolean("reloadBeforeShow");
			}
			mNeedsReloadOnResume = (reloadBeforeShow != null && reloadBeforeShow);
		} else {
			mNeedsReloadOnResume = false;
		}

		for (int i = 0; i < data.length; i++) {
			FormElement item = data[i];
			String type = item.getString("Type");
			if (type != null) {
				if (type.equals("PSGroupSpecifier")) {
					// Print pending footer
					if (currentGroupFooter != null) {
						ElementRecord footerRecord = new ElementRecord(currentGroupFooterData,
								mControlFactory
										.createTextFooter(currentGroupFooter));
						appendToForm(footerRecord, root);
						currentGroupFooter = null;
						currentGroupFooterData = null;
					}

					// Prepare new footer text and draw it before next group
					// begin
					String footer = item.getString("Footer");
					if (footer != null) {
						// The footer text is translated now and rendered later. The group item is
						// kept as the footer record's form element, so the group's Condition also
						// hides its footer.
						currentGroupFooter = getTranslatedString(footer);
						currentGroupFooterData = item;
					}

					// Create new group
					ElementRecord header = createGroupHeaderElement(item, params, i == 0);
					if (header != null) {
						appendToForm(header, root);
					}
				} else {
					ElementRecord formElement = createPreferenceControl(item, params);
					if (formElement != null) {
						appendToForm(formElement, root);
					}
				}
			}
		}
		// Render the last footer
		if (currentGroupFooter != null) {
			ElementRecord footerRecord = new ElementRecord(currentGroupFooterData,
					mControlFactory.createTextFooter(currentGroupFooter));
			appendToForm(footerRecord, root);
		}
	}

	/**
	 * Only the name logo, compared without regard to case, gives an image. Any other name gives
	 * null, which makes createHeaderImage drop the header.
	 */
	private Drawable getThemeImage(String name, int h) {
		Drawable d = null;
		if (name.equalsIgnoreCase("logo")) {
			d = ThemeManager.theme.images.logo.load();
		}
		return d;
	}

	/**
	 * Maps the two bundled file names to drawables. An h of 0 loads the image at its natural size,
	 * and any other h scales it to that height. Null or unknown names give null.
	 */
	private Drawable getResourceImage(String name, int h) {
		Drawable d = null;
		if (name != null) {
			int resId = 0;
			if (name.equals("logo.png")) {
				resId = R.drawable.logo;
			} else if (name.equals("logo2.png")) {
				resId = R.drawable.logo2;
			} else {
				return d;
			}

			Bitmap b = null;
			if (h == 0) {
				b = Util.loadResource(resId);
			} else {
				b = Util.loadAndScaleResource(resId, h, false);
			}
			d = new BitmapDrawable(AndroidUtil.getResources(), b);
		}
		return d;

	}

	/**
	 * Builds an image header only for Class AsyncImageHeader; other classes give null. The image
	 * source is chosen in this order: ThemeImage, then a local Image when no URL is given, then
	 * the URL loaded in the background. A local name that finds no image makes the whole header
	 * null.
	 */
	private View createHeaderImage(FormElement data) {
		LinearLayout layout = null;
		String clazz = data.getString("Class");
		if (clazz != null && clazz.equals("AsyncImageHeader")) {
			FormElement pars = (FormElement) data.get("Params");
			int h = 0;
			Integer height = pars.getInteger("MaxHeight");
			if (height == null) {
				height = pars.getInteger("Height");
			}
			// A missing height makes the unboxing throw, and h stays 0, which means natural size.
			try {
				h = height;
			} catch (Exception e) {
				// Do nothing
			}
			{
				Drawable image = null;
				try {
					String theme = pars.getString("ThemeImage");
					String url = pars.getString("URL");
					if (theme != null) {
						// Display local theme image
						image = getThemeImage(theme, h);
						if (image == null) {
							return null;
						}
					} else if (url == null) {
						String resource = pars.getString("Image");
						image = getResourceImage(resource, h);
						if (image == null) {
							return null;
						}
					}

					if (image == null && url == null) {
						return null;
					} else {
						layout = new LinearLayout(this);
						final ImageView im = new ImageView(this);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// Vertical margin is a quarter of the given height, so Height 80 gives 20
						// px above and below. Without a height, the margin is the local image's
						// bounds height, or 10 for a network image.
						int b = 0;
						if (height == null) {
							if (image == null) {
								b = 10;
							} else {
								b = image.getBounds().height();
							}
						} else {
							b = height / 4;
						}
						lp.bottomMargin = b;
						lp.topMargin = b;
						layout.addView(im, lp);

						if (image != null) {
							// Display image available locally
							im.setImageDrawable(image);
						} else {
							// Display image loaded over network. Load it
							// asynchronously with caching, then display it to
							// ImageView.
							Drawable d = PreconfiguredProviders.getPreconfiguredMainIcon(url);
							if (d == null) {
								final int hFinal = h;
								final String theUrl = url;
								new AsyncTask<Void, Void, Drawable>() {
									@Override
									protected Drawable doInBackground(Void... v) {
										Drawable result;
										try {
											Bitmap bitmap = Util.loadAndScaleImage(new URL(
													theUrl), hFinal, false);
											result = new BitmapDrawable(AndroidUtil.getResources(),
													bitmap);
											PreconfiguredProviders.addPreconfiguredMainIcon(
													theUrl, result);
										} catch (Exception e) {
											e.printStackTrace();
											result = null;
										}
										return result;
									}

									@Override
									protected void onPostExecute(Drawable result) {
										if (result != null) {
											im.setImageDrawable(result);
										}
									}
								}.execute();
							} else {
								im.setImageDrawable(d);
							}
						}

					}
				} catch (ClassCastException e) {
					// Do nothing
				}
			}
		}
		return layout;
	}

	/**
	 * Stacks an optional image, the title and an optional priority list vertically. The priority
	 * list becomes the record's value element, so its value is saved and reloaded like any other
	 * widget's.
	 */
	private ElementRecord createGroupHeaderElement(FormElement data, FormElement params,
			boolean firstGroupOnPage) {
		String text = data.getString("Header");
		if (text != null) {
			text = getTranslatedString(text);
		}

		FormElement headerInfo = null;
		// A HeaderInfo of another type is ignored through the caught cast, and the same holds for
		// PriorityListInfo.
		try {
			headerInfo = (FormElement) data.get("HeaderInfo");
		} catch (ClassCastException e) {
		}
		FormElement priorityListInfo = null;
		try {
			priorityListInfo = (FormElement) data.get("PriorityListInfo");
		} catch (ClassCastException e) {
		}

		View imageHeader = null;
		View separatorView = null;
		PriorityListFormView priorityList = null;
		LinearLayout newTitle = (LinearLayout) mControlFactory.createGroupTitle(text, true);

		// A header with no text that is not the first on the page gets a divider in its title. The
		// divider is also stored as the record's separator so that reevaluateConditions can hide
		// it.
		if (!firstGroupOnPage && TextUtils.isEmpty(text)) {
			separatorView = mControlFactory.createSeparatorView();
			newTitle.addView(separatorView);
		}

		if (headerInfo != null) {
			imageHeader = createHeaderImage(headerInfo);
		}

		if (priorityListInfo != null) {
			priorityList = createPriorityListInfo(priorityListInfo, params);
		}

		LinearLayout inner = new LinearLayout(this);
		
		inner.setOrientation(LinearLayout.VERTICAL);
		if (imageHeader != null) {
			inner.addView(imageHeader);
		}
		if (newTitle != null) {
			inner.addView(newTitle);
		}
		if (priorityList != null) {
			inner.addView(priorityList);
		}

		ElementRecord record = new ElementRecord(data, inner, priorityList);
		record.mSeparator = separatorView;
		return record;
	}

	/**
	 * Hook for subclasses; by default the row stays inert.
	 */
	protected void addPSCustomChildPaneSpecifierOnClickListener(View v, String subtype) {
	}

	protected ElementRecord createPSCustomChildPaneSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}
		final LinearLayout row = createChildRow(title, true);
		String subtype = data.getString("Subtype");
		addPSCustomChildPaneSpecifierOnClickListener(row, subtype);
		return new ElementRecord(data, row);
	}

	@Override
	protected View createTitleView() {
		// Reads the title extra that PSAndroidActivityPaneSpecifier rows put into the intent of
		// the activity they launch.
		String titleResource = this.getIntent().getStringExtra("INTENT_EXTRA_TITLE");
		return mControlFactory.createPageTitleView(
				getTranslatedString(titleResource), null);
	}

	protected void addPSChildPaneSpecifierOnClickListener(View v, String clazz, String file,
			String title) {
	}

	/**
	 * Rows that open another pane. A File, with ".plist" appended, or a Class is handed to the
	 * subclass hook. Otherwise Key is treated as a link. A row with none of the three gets the
	 * translated error text after its title.
	 */
	protected ElementRecord createPSChildPaneSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		final String titleResource = title;
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}

		final String clazz = data.getString("Class");
		String file = data.getString("File");
		final String url = data.getString("Key");
		title += (file == null && clazz == null && url == null) ? " "
				+ getResources().getString(R.string.error) : "";
		final LinearLayout row = createChildRow(title, true);
		row.setFocusable(true);

		if (file != null) {
			file = file + ".plist";
		}

		if (file != null || clazz != null) {
			addPSChildPaneSpecifierOnClickListener(row, clazz, file, titleResource);
		} else if (url != null) {
			final boolean openEmbeded = data.getBoolean("openEmbedded", false);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (url.startsWith("phoneto:")) {
						// Dials the text between the first and second colon, so "phoneto:123"
						// dials "123", with the empty-key action set to AutoCall.
						String number = url.split(":")[1];
						DialActionSet actionSet = DialActionSet
								.dialActionSetForSingleTap();
						actionSet.put("", Action.AutoCall);
						SoftphoneApplication.sInstance.dial(
								getApplicationContext(),
								QuickdialCallEntry.createFromNumber(number),
								actionSet);
					} else {
						String fixedURL = url;
						// With a default account, the placeholders are filled from that account.
						// Without one, en_US and the application version are used.
						if (url.contains(URL_PARAMETER_LOCALE) || url.contains(URL_PARAMETER_VERSION)) {
							String accountId = Instance.Registration.getDefaultAccount();
							if (accountId != null) {
								
								XML account = Instance.Registration.findAccount(Instance.Registration.getDefaultAccount());
								fixedURL = AppContext.replaceUrlParameters(url, account);
							} else {
								fixedURL = url.replace(URL_PARAMETER_LOCALE,"en_US").replace(URL_PARAMETER_VERSION, AndroidUtil.getApplicationVersion());
							}
						}
						
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.parse(fixedURL));
						if (openEmbeded) {
							i.setClass(PlistSettingsActivity.this,
									EmbededBrowserActivity.class);
						}
						startActivity(i);
					}
				}
			});
		}
		return new ElementRecord(data, row);
	}

	/**
	 * Returning null makes createPreferenceControl produce no record, so loadPreferenceSpecifiers
	 * adds no row.
	 */
	protected ElementRecord createPSCustomSpecifierElement(FormElement data) {
		return null;
	}

	/**
	 * The Activity value is loaded by name and must extend Activity. If it cannot be loaded, a
	 * toast names it and the row gets no click handler. On click, the class is started for a
	 * result, and the translated title goes into INTENT_EXTRA_TITLE for createTitleView.
	 */
	private ElementRecord createPSAndroidChildPaneSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		String className = data.getString("Activity");
		if (TextUtils.isEmpty(title)) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}
		final String titleFinal = title;
		Class<? extends Activity> tmpClass = null;
		try {
			tmpClass = Class.forName(className).asSubclass(Activity.class);
		} catch (Exception e) {
			Toast.makeText(this, "Cannot load " + className, Toast.LENGTH_LONG).show();
		}
		final Class<? extends Activity> classFinal = tmpClass;
		final LinearLayout row = createChildRow(title, true);
		if (classFinal != null) {
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(PlistSettingsActivity.this, classFinal);
					i.putExtra("INTENT_EXTRA_TITLE", titleFinal);
					startActivityForResult(i, REQUEST_CODE_SUBACTIVITY);
				}
			});
		}
		return new ElementRecord(data, row);
	}

	protected void customizePSMultiValueFieldSpecifier(FormSpinner spinner, ImageView locked) {
	}

	/**
	 * Read-only row with a title and the value loaded for Key. Alignment of Left, Right or Center
	 * sets the gravity, and any other value keeps the default. The row is twice the subtitle size
	 * high.
	 */
	protected ElementRecord createPSTextSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}
		boolean enabled = data.getBoolean("Enabled", true);

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);

		if (TextUtils.isEmpty(title)) {
			title = "";
		}
		TextView tv = mControlFactory.createRowTitleView(title);
		row.addView(tv, new LinearLayout.LayoutParams(0, 2 * ControlFactory.TEXT_SUBTITLE_SIZE, 1.0f));
		
		String key = data.getString("Key");
		FormTextView textView = new FormTextView(this, key);
		String text = loadFormValue(key);
		textView.setText(text);
		textView.setEnabled(enabled);
		
		String data_alignment = data.getString("Alignment");
		if (data_alignment != null) {
			if (data_alignment.equals("Left")) {
				textView.setGravity(Gravity.LEFT);
			} else if (data_alignment.equals("Right")) {
				textView.setGravity(Gravity.RIGHT);
			} else if (data_alignment.equals("Center")) {
				textView.setGravity(Gravity.CENTER);
			}
		}

		LinearLayout.LayoutParams lep = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 2 * TextUtil.getSmallSize());
		lep.leftMargin = 3;
		row.addView(textView, lep);

		LinearLayout r = new LinearLayout(this);
		r.setOrientation(LinearLayout.VERTICAL);
		r.addView(row);
		return new ElementRecord(data, r, textView);
	}

	/**
	 * Centred, bold, single-line text loaded from Key. It is the value element, so reloadValues
	 * refreshes it and saveFormValues writes it back.
	 */
	protected ElementRecord createPSTextTitleSpecifierElement(FormElement data) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		String key = data.getString("Key");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 15;
		FormTextView tv = new FormTextView(this, key);
		tv.setLayoutParams(lp);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_LARGE_SIZE);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		String text = loadFormValue(key);
		tv.setText(text);
		tv.setSingleLine();
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		row.addView(tv, lp);
		LinearLayout r = new LinearLayout(this);
		r.setOrientation(LinearLayout.VERTICAL);
		r.addView(row);
		return new ElementRecord(data, r, tv);
	}

	/**
	 * Index 0 holds the stored values and index 1 the titles shown. Subclasses can override this
	 * to supply lists built at run time.
	 */
	protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement data) {
		List<String[]> list = new ArrayList<String[]>();
		list.add(data.getStringArray("Values"));
		list.add(data.getStringArray("Titles"));
		return list;
	}

	protected ElementRecord createPSMultiValueFieldSpecifierElement(FormElement data) {

		LinearLayout tr = new LinearLayout(this);
		tr.setGravity(Gravity.CENTER_VERTICAL);

		String title = data.getString("Title");
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}

		// The title and the spinner share the row by weight, 160 to 160 by default. XOffset sets
		// the title's weight and the spinner gets 320 minus it, so XOffset 100 gives 100 to 220.
		int x_ofs = 160;
		int s_ofs = 160;

		Integer tmpOfs = data.getInteger("XOffset");
		if (tmpOfs != null) {
			x_ofs = tmpOfs;
			s_ofs = 320 - x_ofs;
		}

		final String key = data.getString("Key");

		// Get the array of possible values
		List<String[]> p = getPSMultiValueFieldSpecifierElementValuesAndTitles(data);
		String[] values = p.get(0);
		String[] titles = p.get(1);

		View title_view = mControlFactory.createRowTitleView(title);
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
				x_ofs);

		lpt.rightMargin = 5;
		lpt.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		tr.addView(title_view, lpt);
		
		final ImageView locked = new ImageView(this);				
		tr.addView(locked);

		final FormSpinner spinner = new FormSpinner(this, key, titles, values, data);
		if (!shouldBeElementEnabled(data))
			spinner.setEnabled(false);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Every selection is saved at once with the entry's priority, and then the hotkey
				// check runs.
				saveFormValue(spinner.getKey(), spinner.getValue(), spinner.getPriority());
				checkHotkey(spinner.getKey());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		String value = loadFormValue(key);
		// Selects the first entry whose value equals the stored one. When nothing matches, or the
		// value is null, the spinner keeps its default selection.
		if (value != null && values != null) {
			for (int i = 0; i < values.length; i++) {
				if (value.equals(values[i])) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		customizePSMultiValueFieldSpecifier(spinner, locked);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
				s_ofs);
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		tr.addView(spinner, lp);

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				SCREEN_HEIGHT/12);
		lpr.setMargins(0, SCREEN_HEIGHT/64, 0, SCREEN_HEIGHT/64);
		row.addView(tr, lpr);
		
		spinner.requestLayout();
		return new ElementRecord(data, row, spinner);
	}

	protected PriorityListFormView createPriorityListInfo(FormElement data, FormElement params) {
		return null;
	}

	protected void onButtonClicked(FormButton view) {
		String action = view.getTag();
		// Though this shouldn't normally happen, let's try to handle some
		// actions directly.
		if (action == null) {
			Toast.makeText(this, "Unhandled button click", Toast.LENGTH_LONG).show();
			return;
		}

		FormElement data = view.getData();
		// Open the link from the button parameters in the embedded browser.
		if (action.equals("openInEmbeddedBrowser")) {
			String url = null;
			try {
				FormElement params = (FormElement) data.get("Params");
				url = params.getString("Link");
			} catch (Exception e) {
				// No need to handle
			}
			if (url == null) {
				return;
			}
			openWebPage(url, true);
			return;
		}

		String url = null;
		boolean openEmbeded = data.getBoolean("openEmbedded", false);
		if (action.startsWith("http://") || action.startsWith("https://")
				|| action.startsWith("mailto:")) {
			url = action;
		}

		if (url != null) {
			openWebPage(url, openEmbeded);
		}
	}

	protected ElementRecord createPSButtonSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}

		final FormButton button = new FormButton(this, data);
		button.setText(title);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onButtonClicked((FormButton) v);
			}
		});

		LinearLayout r = new LinearLayout(this);
		r.setOrientation(LinearLayout.VERTICAL);
		r.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		return new ElementRecord(data, r);
	}

	protected void onCheckboxChanged(String key, boolean checked, String value,
			ModificationProps props) {
		saveFormValue(key, value, props);
	}

	/**
	 * A Priority entry gives a GUI source tag with that number; without one, only the GUI tag is
	 * set.
	 */
	public static ModificationProps getFormPriority(FormElement data) {
		ModificationProps request_priority;
		Integer tmp = data.getInteger("Priority");
		if (tmp == null)
			request_priority = new ModificationProps(ModificationProps.SourceTag.Gui);
		else
			request_priority = new ModificationProps(ModificationProps.SourceTag.Gui, tmp);
		return request_priority;
	}

	/**
	 * Subclasses can override this to lock rows; the default is the entry's Enabled flag, which is
	 * true when absent.
	 */
	protected boolean shouldBeElementEnabled(FormElement data) {
		return data.getBoolean("Enabled", true);
	}

	private ElementRecord createPSToggleSwitchSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}

		final String key = data.getKey();
		final FormCheckBox checkBox;

		String onValue = data.getString("onValue");
		String offValue = data.getString("offValue");

		// With neither onValue nor offValue set, the checkbox uses its own value encoding. If only
		// one is given, the other defaults to "1" for on or "off" for off.
		if (onValue == null && offValue == null) {
			checkBox = new FormCheckBox(this, key, data);
		} else {
			if (onValue == null)
				onValue = "1";
			if (offValue == null)
				offValue = "off";
			checkBox = new FormCheckBox(this, key, data, onValue, offValue);
		}
		checkBox.setValue(loadFormValue(key));
		// A toggle marks the form as changed, saves through onCheckboxChanged and then
		// re-evaluates conditions when the key is a hotkey.
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setHasChanged(true);
				FormCheckBox checkBox = (FormCheckBox) buttonView;
				onCheckboxChanged(key, isChecked, checkBox.getValue(), checkBox.getPriority());
				checkHotkey(key);
			}
		});
		if (!shouldBeElementEnabled(data))
			checkBox.setEnabled(false);
		return new ElementRecord(data, createToggleSwitchRow(title, checkBox), checkBox);
	}

	/**
	 * Editable field with a label. The value is saved only when focus leaves the field; keystrokes
	 * only mark the form as changed. The Enabled flag and shouldBeElementEnabled must both allow
	 * editing, so a subclass can lock a field the form leaves enabled.
	 */
	private ElementRecord createPSTextFieldSpecifierElement(FormElement data) {
		String title = data.getString("Title");
		if (title == null) {
			title = "";
		} else {
			title = getTranslatedString(title);
		}
		final boolean isEnabled = data.getBoolean("Enabled", true) && shouldBeElementEnabled(data);
		String key = data.getKey();

		FormTextView fld_descr = new FormTextView(this);
		fld_descr.setText(title);
		fld_descr.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
		fld_descr.setSingleLine(false);

		final FormEditText fld_edit;
		Boolean secure = data.getBoolean("Secure");
		String placeholder = data.getString("Placeholder"); 

		fld_edit = new FormEditText(this, key, data);
		fld_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
		fld_edit.setEnabled(isEnabled);

		fld_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					saveFormValue(fld_edit.getKey(), fld_edit.getValue(), fld_edit.getPriority());
					checkHotkey(fld_edit.getKey());
				}
			}
		});

		if(placeholder != null)
		{
			placeholder = getTranslatedString(placeholder);
			fld_edit.setHint(placeholder);
		}


		if (secure != null && secure) {
			fld_edit.setTransformationMethod(new PasswordTransformationMethod());
		}
		// PhonePad allows only dialer characters, and NumberPad allows only unsigned whole
		// numbers.
		String kbType = data.getString("KeyboardType");
		if (kbType != null) {
			if (kbType.equals("PhonePad")) {
				fld_edit.setKeyListener(new DialerKeyListener());
			} else if (kbType.equals("NumberPad")) {
				fld_edit.setKeyListener(new DigitsKeyListener(false, false));
			}
		}

		// read last data
		String text = loadFormValue(key);
		// A null stored value leaves the field empty, so the placeholder hint shows.
		if (text != null) {
			fld_edit.setText(text);
		}
		fld_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setHasChanged(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		TableRow tableRow = new TableRow(this);
		// Label and field split the row equally by weight.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 160);
		lp.rightMargin = 5;
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		tableRow.addView(fld_descr, lp);

		TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 160);
		lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		tableRow.addView(fld_edit, lp2);
		tableRow.setFocusableInTouchMode(true);

		return new ElementRecord(data, tableRow, fld_edit);
	}

	/**
	 * Chooses the builder from Type. The HotKey flag is recorded before dispatch, so a key is
	 * registered even when its type produces no row. Pane rows get a separator, and unknown or
	 * missing types give null.
	 */
	protected ElementRecord createPreferenceControl(FormElement data, FormElement params) {
		String type = data.getString("Type");

		boolean is_hotkey = data.getBoolean("HotKey", false);
		if (is_hotkey) {
			String key = data.getString("Key");
			if (key != null) {
				mHotkeys.add(key);
			}
		}

		if (type != null) {
			if (type.equals("PSOKCancel")) {
				return createOkCancelButtonElement();
			} else if (type.equals("PSTextFieldSpecifier")) {
				return createPSTextFieldSpecifierElement(data);
			} else if (type.equals("PSMultiValueSpecifier")) {
				return createPSMultiValueFieldSpecifierElement(data);
			} else if (type.equals("PSChildPaneSpecifier")) {
				ElementRecord r = createPSChildPaneSpecifierElement(data);
				if (r != null) {
					r.addSeparator(mControlFactory.createSeparatorView());
				}
				return r;
			} else if (type.equals("PSCustomChildPaneSpecifier")) {
				ElementRecord r = createPSCustomChildPaneSpecifierElement(data);
				if (r != null) {
					r.addSeparator(mControlFactory.createSeparatorView());
				}
				return r;
			} else if (type.equals("PSAndroidActivityPaneSpecifier")) {
				ElementRecord r = createPSAndroidChildPaneSpecifierElement(data);
				if (r != null) {
					r.addSeparator(mControlFactory.createSeparatorView());
				}
				return r;
			} else if (type.equals("PSToggleSwitchSpecifier")) {
				return createPSToggleSwitchSpecifierElement(data);
			} else if (type.equals("PSCustomSpecifier")) {
				return createPSCustomSpecifierElement(data);
			} else if (type.equals("PSButtonSpecifier")) {
				return createPSButtonSpecifierElement(data);
			} else if (type.equals("PSTextSpecifier")) {
				return createPSTextSpecifierElement(data);
			} else if (type.equals("PSTextTitleSpecifier")) {
				return createPSTextTitleSpecifierElement(data);
			}
		}

		return null;
	}

	public void setProgressVisibility(boolean visible) {
		// mProgressBar exists only after createMainView has built a form.
		mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

	}

	protected FormButton	   mButtonOk;
	protected FormButton	   mButtonCancel;

	/**
	 * Makes sure a form has only one OK/Cancel row. A PSOKCancel entry places the row at that
	 * point, and the later call from createMainView then returns null.
	 */
	protected boolean	   mOkCancel;

	protected ElementRecord createOkCancelButtonElement() {
		ElementRecord r = null;
		if (!mOkCancel) {
			mOkCancel = true;

			LinearLayout saveCancelLayout = new LinearLayout(this);
			// From API level 18 on, 300 px of extra bottom padding are added.
			int marginBottom = SCREEN_HEIGHT/ 40;
			if(Build.VERSION.SDK_INT > 17)
				marginBottom += 300;
			saveCancelLayout.setPadding(0, SCREEN_HEIGHT / 40, 0, marginBottom);

			mButtonOk = createOkCancelButton(R.string.ok);
			mButtonOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					saveAndClose();
				}
			});

			mButtonCancel = createOkCancelButton(R.string.cancel);
			mButtonCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel closes at once when nothing changed; otherwise it shows the
					// confirmation dialog.
					if (!hasChanged()) {
						closeWithoutSaving();
					} else {
						showDialog(DIALOG_REALLY_EXIT);
					}
				}
			});

			// Below API 14, OK comes before Cancel; from 14 on, Cancel comes first.
			if (Build.VERSION.SDK_INT < 14) {
				saveCancelLayout.addView(mButtonOk);
				saveCancelLayout.addView(mButtonCancel);
			} else {
				saveCancelLayout.addView(mButtonCancel);
				saveCancelLayout.addView(mButtonOk);
			}

			r = new ElementRecord(null, saveCancelLayout);
		}
		return r;
	}

	protected FormButton createOkCancelButton(int resId) {
		FormButton ok = new FormButton(this);
		ok.setText(resId);
		ok.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		return ok;
	}

	/**
	 * Reads the asset name from INTENT_EXTRA_PLIST_ASSETS and loads plists/<name> through the
	 * find-first URL. It returns null when the extra is missing or no XML comes back.
	 */
	protected FormElement loadForm() {
		FormElement result = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String assetsFile = extras.getString(INTENT_EXTRA_PLIST_ASSETS);
			if (assetsFile != null) {
				// Read
				String url = "find-first:file.data:asset?plists/" + assetsFile;
				XML xml = new URL(url).asXML();
				if (xml != null) {
					result = Tree2FormElement.convertPlist(xml);
				}
			}
		}
		return result;
	}

	protected void appendToForm(ElementRecord element, LinearLayout layout, LinearLayout.LayoutParams lp) {
		if (element != null) {
			// Records without a view are still kept, so their values are still saved and
			// conditions still see them.
			mElements.add(element);

			if (element.mFormRowView != null) {
				layout.addView(element.mFormRowView, lp);
			}
		}
	}
	
	protected void appendToForm(ElementRecord element, LinearLayout layout) {
		appendToForm(element, layout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TableLayout	 mFormLayout;

	/**
	 * Order matters here: load the form, reset records and hotkeys, build rows, evaluate
	 * conditions, then add the OK/Cancel row. A missing form returns null. The progress bar sits
	 * over the form in the FrameLayout and starts invisible.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected View createMainView() {
		mFormRoot = loadForm();

		mElements = new ArrayList<PlistSettingsActivity.ElementRecord>();
		mHotkeys = new HashSet<String>();

		FrameLayout result = new FrameLayout(this);

		if (mFormRoot == null) {
			result = null;
		} else {
			mFormLayout = new TableLayout(this);
			
			FormElement[] preferenceSpecifiers = (FormElement[]) mFormRoot.get("PreferenceSpecifiers");
			if (preferenceSpecifiers != null) {
				FormElement params = (FormElement) mFormRoot.get("Params");
				loadPreferenceSpecifiers(mFormLayout, preferenceSpecifiers, params);
				reevaluateConditions();
			}
			ElementRecord okCancel = createOkCancelButtonElement();
			if (okCancel != null) {
				appendToForm(okCancel, mFormLayout);
			}

			// From API 11 on, rows shown or hidden by reevaluateConditions animate through a
			// LayoutTransition.
			if (Build.VERSION.SDK_INT >= 11)
				mFormLayout.setLayoutTransition(new LayoutTransition());

			mProgressBar = new ProgressBar(this);
			mProgressBar.setVisibility(View.INVISIBLE);

			LinearLayout linearLayoutProcessBar = new LinearLayout(this);
			linearLayoutProcessBar.setGravity(Gravity.CENTER);
			linearLayoutProcessBar.addView(mProgressBar);
			
			result.addView(mFormLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			result.addView(linearLayoutProcessBar, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
		return result;
	}

	/**
	 * Uses each text field's window token, so the keyboard is dismissed whichever field owned it.
	 */
	private void hideSoftwareKeyboard() {
		if (mElements != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			for (ElementRecord record : mElements) {
				if (record.mValueElement instanceof FormEditText) {
					FormEditText e = (FormEditText) record.mValueElement;
					imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Only DIALOG_REALLY_EXIT is built here, and other ids give null. Its positive button closes
	 * without saving.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_REALLY_EXIT:
			dialog = Util.createAlertDialog(this, R.string.form_has_been_changed,
					R.string.leave_the_form, R.string.no, null, R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							closeWithoutSaving();
						}
					});
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mExitOnResume) {

			finish();
		} else {
		    // Runs only when the form's Params asked for reloading, so conditions that depend on
		    // values changed elsewhere stay current.
		    if (mNeedsReloadOnResume) {
		        reevaluateConditions();
		    }
		}
	}

	@Override
	public void onPause() {
		// Every value element is saved first, then settings and app changes are flushed, and
		// registrations are updated last, so those steps see the new values.
		saveFormValues();
		Instance.Settings.flushChanges();
		SoftphoneApplication.flushChanges();
		Instance.Registration.updateAll();
		super.onPause();
	}

	@Override
	public void finish() {
		hideSoftwareKeyboard();
		super.finish();
	}

	protected void saveFormValues() {
		if (mElements != null) {
			for (ElementRecord element : mElements) {
				if (element.mValueElement != null) {
					saveFormValue(element.mValueElement.getKey(),
							element.mValueElement.getValue(),
							element.mValueElement.getPriority());
				}
			}
		}
	}

	/**
	 * Condition selector that is true when a preference exists for Key; false without a Key.
	 */
	public boolean existsPrefKey(FormElement condition) {
		String key = condition.getString("Key");
		return key == null ? false : Instance.preferences.keyExists(key);
	}

	/**
	 * Condition selector that compares the SDK build with Build; false when Build is missing.
	 */
	public boolean buildNumberAtLeast(FormElement condition) {
		Integer build = condition.getInteger("Build");
		return build != null && SDK.build >= build;
	}

	/**
	 * Compares dotted version parts numerically from the left. It returns false at the first
	 * required part that is higher and true at the first that is lower. When all compared parts
	 * are equal, it returns true only if at least two were compared. For example, 2.1 against 2.3
	 * is true, 3 against 3.0 is false, and 2.1 against 2.1.5 is true.
	 */
	public boolean versionAtLeast(FormElement condition) {

		boolean result = true;
		boolean result2 = false;

		String requiredVersion = condition.getString("Version");

		if (requiredVersion != null) {
			String actualVersion = AndroidUtil.getApplicationVersion();

			int i = 0;

			if (actualVersion != null) {

				String[] requiredVersionArr = requiredVersion.split("\\.");
				String[] actualVersionArr = actualVersion.split("\\.");

				for (; (i < requiredVersionArr.length) && (i < actualVersionArr.length)
						&& (requiredVersionArr[i] != null) && (actualVersionArr[i] != null);) {
					try {
						int val = Integer.valueOf(actualVersionArr[i]);
						int requiredVal = Integer.valueOf(requiredVersionArr[i]);

						if (requiredVal > val) {
							return result2;
						} else {
							if (requiredVal < val) {
								return true;
							} else {
								i++;
							}
						}
					} catch (NumberFormatException e) {
						// One of the version numbers is not in a valid
						// format.
						// Let's assume that both are the same up to this
						// point.
						return (i < 2) ? false : true;
					}
				}

				return (i < 2) ? false : result;
			}

		}
		// Reached when Version is missing or the application version is unknown, which gives
		// false.
		return result2;
	}

	/**
	 * Condition selector that reports the application context's business flag.
	 */
	public boolean isBusiness() {
		return SoftphoneApplication.sAppContext.isBusiness.get();
	}

}
