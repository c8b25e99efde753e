/*
 * Shows talk-time counters read-only as readable durations. Each value loaded by the parent form
 * is converted through getTimeString, and values are reloaded on every resume. Saving is ignored.
 * The reset button zeroes the total, previous-month and this-month counters and then reloads the
 * form.
 */
package cz.dorvezo.module.settings.ui;

import android.content.res.Resources;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.preferences.ui.PreferencesFormActivity;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.softphone.SoftphoneApplication;

public class UsageActivity extends PreferencesFormActivity {

	@Override
	protected void onResume() {
		super.onResume();
		reloadValues();
	}

	@Override
	protected void saveFormValue(String tag, String value, ModificationProps props) {
	}

	@Override
	protected String loadFormValue(String tag) {
		return getTimeString(super.loadFormValue(tag));
	}

	@Override
	protected void onButtonClicked(FormButton button) {
		if (button.getTag().equals("reset")) {
			SoftphoneApplication.sAppContext.talkTimeTotal.set(0);
			SoftphoneApplication.sAppContext.talkTimePreviousMonth.set(0);
			SoftphoneApplication.sAppContext.talkTimeThisMonth.set(0);
			reloadValues();
		} else {
			super.onButtonClicked(button);
		}
	}

	/**
	 * Treats the value as seconds; unparseable input counts as 0. It keeps the largest unit among
	 * seconds, minutes, hours and days, using truncating division. Last digit 1 picks the singular
	 * form and 2 to 4 the second form; anything else, including 11 to 19, picks the third. For
	 * example, 125 gives 2 minutes and the minute24 string.
	 */
	private String getTimeString(String intenalValue) {
		String rv;
		Resources res = getResources();

		long val = 0;
		try {
			val = Long.valueOf(intenalValue);
		} catch (Exception e) {
		}

		if (val < 60) {
			// A tens digit of 1 forces case 5: 11 seconds gives 11 % 100 / 10 == 1, so the second5
			// form is used.
			switch ((int) (val % 100 / 10 == 1 ? 5 : val % 10)) {
			case 1:
				rv = val + " " + res.getString(R.string.second);
				break;
			case 2:
			case 3:
			case 4:
				rv = val + " " + res.getString(R.string.second24);
				break;
			default:
				rv = val + " " + res.getString(R.string.second5);
				break;
			}
		} else {
			val = val / 60;
			if (val < 60) {
				switch ((int) (val % 100 / 10 == 1 ? 5 : val % 10)) {
				case 1:
					rv = val + " " + res.getString(R.string.minute);
					break;
				case 2:
				case 3:
				case 4:
					rv = val + " " + res.getString(R.string.minute24);
					break;
				default:
					rv = val + " " + res.getString(R.string.minute5);
					break;
				}
			} else {
				val = val / 60;
				if (val < 60) {
					switch ((int) (val % 100 / 10 == 1 ? 5 : val % 10)) {
					case 1:
						rv = val + " " + res.getString(R.string.hour);
						break;
					case 2:
					case 3:
					case 4:
						rv = val + " " + res.getString(R.string.hour24);
						break;
					default:
						rv = val + " " + res.getString(R.string.hour5);
						break;
					}
				} else {
					// Days have no upper unit; for example, 1036800 seconds becomes 12 days, with
					// tens digit 1, so the day5 form is used.
					val = val / 24;
					switch ((int) (val % 100 / 10 == 1 ? 5 : val % 10)) {
					case 1:
						rv = val + " " + res.getString(R.string.day);
						break;
					case 2:
					case 3:
					case 4:
						rv = val + " " + res.getString(R.string.day24);
						break;
					default:
						rv = val + " " + res.getString(R.string.day5);
						break;
					}
				}
			}
		}
		return rv;
	}

}
