/*
 * Static helpers for a softphone app, kept in one final class. Exit happens in two steps:
 * terminate marks the app as exiting, flushes settings and posts a delayed service stop on
 * AndroidUtil.handler, and cancelTerminate can withdraw that stop until it runs. Account helpers
 * read each account as XML from Instance.Registration and turn it into list rows, choosing each
 * row's incoming-call mode. Call helpers walk Instance.Calls group by group to count calls, hold
 * or unhold them and cancel pending transfers. The rest builds dialogs, scales bitmaps, reads
 * screen metrics, stores the language choice, copies streams and files, and writes phone contacts
 * in one batch.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Application helpers: dialogs, screen metrics, accounts, call groups, images and exit.
 */
public final class Util {

	/**
	 * Holder filled by getPhoto; photo is left null when the record links to no contact.
	 */
	public static class GetPhotoResult {
		public Bitmap photo;
	}

	/**
	 * Private preferences file holding the user's language code under LANGUAGE; LANGUAGE_AUTO is
	 * the value stored for following the system locale.
	 */
	private static final String LANGUAGE_PREFERENCES = "LANGUAGE_PREFERENCES";
	private static final String LANGUAGE = "language";
	private static final String LANGUAGE_AUTO = "none";
	/**
	 * Time between terminate and the service stop, which is the window in which cancelTerminate
	 * can still withdraw the exit.
	 */
	private static final long TERMINATE_DELAY_MS = 1000;

	/**
	 * sAppExit marks an exit in progress; sTerminator is the stop posted on AndroidUtil.handler,
	 * non-null only from terminate until it runs or is cancelled.
	 */
	private static boolean sAppExit;
	private static Runnable sTerminator;

	public static boolean isAppExit() {
		return sAppExit;
	}

	public static void setAppExit(boolean exit) {
		sAppExit = exit;
	}

	/**
	 * No extra step runs before the stop is scheduled.
	 */
	public static void terminate() {
		terminate(null);
	}

	/**
	 * Leave the application: settings are flushed, {@code after} runs, and after a short delay the
	 * service is stopped, which ends the process; the stop can still be cancelled meanwhile.
	 */
	public static void terminate(Runnable after) {
		// Withdrawing an earlier pending stop first keeps at most one terminator posted, so two
		// quick calls stop the service once, 1000 ms after the later call.
		cancelTerminate();
		sAppExit = true;
		// Settings are flushed before after runs and before the stop is posted.
		Instance.Settings.flushChanges();
		if (after != null)
			after.run();
		sTerminator = new Runnable() {
			@Override
			public void run() {
				// The field is cleared first, so a later cancelTerminate finds nothing to remove
				// and leaves sAppExit true.
				sTerminator = null;
				Context context = AndroidUtil.getApplicationContext();
				context.stopService(new Intent(context, SoftphoneService.class));
			}
		};
		AndroidUtil.handler.postDelayed(sTerminator, TERMINATE_DELAY_MS);
	}

	/**
	 * Only a stop that is still pending is undone; once the terminator has run, this does nothing
	 * and sAppExit is not reset.
	 */
	public static void cancelTerminate() {
		if (sTerminator != null) {
			AndroidUtil.handler.removeCallbacks(sTerminator);
			sTerminator = null;
			sAppExit = false;
		}
	}

	/**
	 * Texts are resource ids, strings or {@code null} (left out); the message may also be a view.
	 */
	public static AlertDialog createAlertDialog(Context context, Object title, Object message, Object negativeText,
			DialogInterface.OnClickListener negativeListener, Object positiveText, DialogInterface.OnClickListener positiveListener) {
		// Each part is added only when its argument is non-null, so null negativeText gives a
		// dialog with only a positive button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(text(context, title));
		// The View test comes before the null test because any other non-null message is turned
		// into text.
		if (message instanceof View)
			builder.setView((View) message);
		else if (message != null)
			builder.setMessage(text(context, message));
		if (negativeText != null)
			builder.setNegativeButton(text(context, negativeText), negativeListener);
		if (positiveText != null)
			builder.setPositiveButton(text(context, positiveText), positiveListener);
		return builder.create();
	}

	/**
	 * An Integer is read as a string resource id, so an int such as R.string.ok autoboxes to a
	 * lookup; anything else, a Long included, goes through toString.
	 */
	private static CharSequence text(Context context, Object text) {
		return text instanceof Integer ? context.getText((Integer) text) : text.toString();
	}

	/**
	 * Dialogs shown when a call cannot be placed; {@code null} for other ids.
	 */
	public static AlertDialog createCallErrorDialog(int id, Activity activity) {
		int message;
		// Each known dialog id maps to one message, and all of them share the cannot_call title
		// and a single OK button.
		switch (id) {
		case MainTabActivity.DIALOG_CALL_FAILED:
			message = R.string.connection_failed;
			break;
		case MainTabActivity.DIALOG_CALL_FAILED_NETWORK:
			message = R.string.please_connect_to_network;
			break;
		case MainTabActivity.DIALOG_CALL_NO_ACCOUNT:
			message = R.string.no_account_information;
			break;
		case MainTabActivity.DIALOG_CALL_FAILED_WIFI:
			message = R.string.no_wifi_connection;
			break;
		case MainTabActivity.DIALOG_CALL_MAX_COUNT:
			message = R.string.cannot_create_more_calls;
			break;
		default:
			// Unknown ids give null instead of a dialog, so callers must check the result.
			return null;
		}
		AlertDialog dialog = createAlertDialog(activity, R.string.cannot_call, message, null, null, R.string.ok, null);
		// The icon is set on the built dialog because createAlertDialog takes no icon.
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		return dialog;
	}

	public static TextView createDialogTitle(Context context, String title) {
		TextView view = new TextView(context);
		view.setText(title);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getLargeSize());
		// setPadding takes raw pixels, so the 10 is not scaled by screen density.
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	public static void showDialogIfPossible(Context context, int id) {
		// Contexts that are not activities, and activities that are already finishing, are skipped
		// without any error.
		if (context instanceof Activity && !((Activity) context).isFinishing())
			((Activity) context).showDialog(id);
	}

	/**
	 * Opens the form of the single whitelabel account (a new one when there is none), or the
	 * provider's registration page when asked to and one is configured.
	 */
	public static void startWhitelabelAccountDialog(Activity activity, boolean startsRegistration) {
		// When registration is requested and a registration URL is configured, the account form is
		// not opened at all.
		if (startsRegistration && Settings.registrationUrl != null) {
			Settings.accountManagement.registerNewAccount(activity);
			return;
		}
		String id = null;
		// The id == null test keeps the first account whose type is not gsm; an account with no
		// type attribute also qualifies, because null is not equal to gsm.
		for (XML account : getAccounts())
			if (id == null && !"gsm".equals(account.getAttribute("type")))
				id = account.getAttribute("id");
		Intent intent = new Intent(activity, Settings.formActivity);
		// With no match the form opens for a new account with a null id extra; otherwise it edits
		// the account that was found.
		intent.putExtra("INTENT_EXTRA_PLIST_TAG", id == null ? "newaccount" : "editaccount");
		intent.putExtra("INTENT_EXTRA_ID", id);
		activity.startActivity(intent);
	}

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		// setBackground exists from API 16 on; older releases only have setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}

	public static void setBackToCallButtonDrawable(Activity activity) {
		View view = activity.findViewById(R.id.back_to_call);
		// Activities without a back_to_call view are left unchanged.
		if (view != null)
			setBackgroundDrawable(view, Assets.Images.themeBackToCall.asDrawable());
	}

	/**
	 * Sets the listener on the view and all its descendants except {@code except}.
	 */
	public static void setOnKeyListenerToAll(View view, View.OnKeyListener listener, EditText except) {
		// Returning before the listener is set leaves the excluded field with its own listener;
		// the test is by identity, so a null except excludes nothing.
		if (view == except)
			return;
		view.setOnKeyListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setOnKeyListenerToAll(group.getChildAt(i), listener, except);
		}
	}

	public static void processAddButton(Button button) {
		// The text is cleared so that only the themed add image shows.
		button.setText("");
		setBackgroundDrawable(button, Assets.Images.generalAdd.asDrawable());
	}

	/**
	 * Drawables in the order of InCallButton: background, LED, icon.
	 */
	public static Drawable[] getInCallButtonStateDrawable(URL background, URL icon, URL led) {
		// Parameters come as background, icon, led, but the array holds background, led, icon; a
		// null URL gives a null slot instead of shrinking the array, so the indexes stay fixed.
		return new Drawable[] {
				background == null ? null : background.asDrawable(),
				led == null ? null : led.asDrawable(),
				icon == null ? null : icon.asDrawable()
		};
	}

	/**
	 * Scales keeping the aspect ratio so that the width ({@code byWidth}) or the height is {@code size}.
	 */
	public static Bitmap loadAndScaleImage(URL url, int size, boolean byWidth) {
		return scale(url.asBitmap(), size, byWidth);
	}

	public static Bitmap loadAndScaleResource(int resId, int size, boolean byWidth) {
		return scale(loadResource(resId), size, byWidth);
	}

	public static Bitmap loadResource(int resId) {
		return BitmapFactory.decodeResource(AndroidUtil.getResources(), resId);
	}

	private static Bitmap scale(Bitmap bitmap, int size, boolean byWidth) {
		// A bitmap that could not be loaded arrives as null and is passed on as null.
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (byWidth)
			return Bitmap.createScaledBitmap(bitmap, size, Math.max(1, h * size / w), true);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, w * size / h), size, true);
	}

	public static GetPhotoResult getPhoto(Call.History.Record record) {
		GetPhotoResult result = new GetPhotoResult();
		// The record's contactId is used as a raw contact id and mapped to its contact before the
		// photo lookup; zero or a negative value means the record has no contact.
		if (record.contactId > 0) {
			Context context = AndroidUtil.getApplicationContext();
			long id = rawId2Id(record.contactId, context);
			// rawId2Id returns -1 when no raw contact matches, which leaves photo null.
			if (id > 0)
				result.photo = Contact.Utils.getPhoto(context.getContentResolver(), ContentUris.withAppendedId(Contact.CONTENT_URI, id));
		}
		return result;
	}

	/**
	 * Height of the application's area as measured by the main screen, else of the screen.
	 */
	public static int getApplicationHeight() {
		// The height comes from a preferences file written elsewhere; 0, the default when nothing
		// is stored, falls back to the full display height.
		int height = AndroidUtil.getApplicationContext().getSharedPreferences("screenSizeName", Context.MODE_PRIVATE)
				.getInt("screenHeightKey", 0);
		return height > 0 ? height : getCurrentScreenHeight();
	}

	public static int getCurrentScreenWidth() {
		return AndroidUtil.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getCurrentScreenHeight() {
		return AndroidUtil.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getNotificationBarHeight(Activity activity) {
		Rect frame = new Rect();
		// The top of the window's visible frame is the space taken above the app, which is
		// returned as the bar's height.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	// also used by static initialisers
	public static int getRowHeight() {
		// One twelfth of the longer screen side, whatever the orientation: a 1080x1920 screen
		// gives 1920/12 = 160.
		return Math.max(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()) / 12;
	}

	public static int getRowImageSize() {
		// Three fifths of the row height: a row of 160 gives 96.
		return getRowHeight() * 3 / 5;
	}

	public static float getScreenDensity() {
		// System resources are used, so no Context is needed.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static String getHumanReadableTime(long ms) {
		// Milliseconds are truncated to whole seconds: 65999 ms becomes 65 s, shown as 01:05.
		return DateUtils.formatElapsedTime(ms / 1000);
	}

	/**
	 * Language code chosen by the user, "none" for the system's.
	 */
	public static String getUserSpecificLanguage() {
		// When nothing is stored yet, the result is none, which means the system language.
		return languagePreferences().getString(LANGUAGE, LANGUAGE_AUTO);
	}

	public static void setLanguage(String code) {
		// commit writes synchronously, so the choice is on disk before the locale is applied.
		languagePreferences().edit().putString(LANGUAGE, code).commit();
		boolean auto = LANGUAGE_AUTO.equals(code);
		// The value none switches back to the system's current locale; any other value is used as
		// a language code.
		Locale locale = auto ? Resources.getSystem().getConfiguration().locale : new Locale(code);
		Locale.setDefault(locale);
		if (SoftphoneApplication.sInstance != null)
			SoftphoneApplication.sInstance.mLocale = auto ? null : locale;
		// Both the application context and AndroidUtil's current context get the new locale in
		// their resource configuration, so strings loaded later through either one use it.
		for (Context context : new Context[] { AndroidUtil.getApplicationContext(), AndroidUtil.getContext() }) {
			Resources resources = context.getResources();
			Configuration config = resources.getConfiguration();
			config.locale = locale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	private static SharedPreferences languagePreferences() {
		return AndroidUtil.getApplicationContext().getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean isBusiness() {
		return SoftphoneApplication.sAppContext.isBusiness.get();
	}

	public static boolean isProximitySensor() {
		SensorManager sensors = (SensorManager) AndroidUtil.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service and a device without a proximity sensor both give false.
		return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Media mounted read-only also counts as readable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean shouldPlaySound() {
		// Only the normal ringer mode plays sound; the vibrate and silent modes do not.
		return ringerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean shouldVibrate() {
		// Vibration is on in the normal and vibrate modes and off only in silent mode.
		return ringerMode() != AudioManager.RINGER_MODE_SILENT;
	}

	private static int ringerMode() {
		return ((AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
	}

	public static String convertStreamToString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The inner finally closes the input even if copying fails; an IOException from copy,
		// close or UTF-8 decoding returns null instead of partial text, and an empty stream gives
		// an empty string.
		try {
			try {
				copy(is, out);
			} finally {
				is.close();
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return 0 on success
	 */
	public static int copy(String srcPath, String dstPath) {
		// Returns 0 on success and -1 on any IOException, such as a missing source or a
		// destination that cannot be written; the output is closed before the input.
		try {
			InputStream in = new FileInputStream(srcPath);
			try {
				OutputStream out = new FileOutputStream(dstPath);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies through an 8 KB buffer until read returns -1 at the end of the stream.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}

	public static boolean deleteRecursive(File file) {
		// listFiles gives null for a plain file, so files are deleted directly; a directory's
		// children are removed depth-first before the directory itself.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		// Only the deletion of file itself is reported; if a child could not be removed, the
		// directory is not empty and this delete returns false.
		return file.delete();
	}

	/**
	 * Saves a phone contact under {@code name}, replacing an earlier contact of that name.
	 */
	public static void addNativeContact(Context context, String name, String label, String number, Bitmap photo) {
		ContentResolver resolver = context.getContentResolver();
		// All rows go in one batch: operation 0 creates the raw contact, and every later insert
		// refers to its new id through back reference index 0.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		// An empty or null label stores the number as mobile; a non-empty one stores it as a
		// custom type carrying that label.
		boolean custom = !TextUtils.isEmpty(label);
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone.NUMBER, number)
				.withValue(CommonDataKinds.Phone.TYPE, custom ? CommonDataKinds.Phone.TYPE_CUSTOM : CommonDataKinds.Phone.TYPE_MOBILE)
				.withValue(CommonDataKinds.Phone.LABEL, custom ? label : null).build());
		if (photo != null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The photo is stored as PNG bytes; the quality value 100 has no effect on PNG.
			photo.compress(Bitmap.CompressFormat.PNG, 100, png);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Photo.PHOTO, png.toByteArray()).build());
		}
		// The delete runs last: selection argument 1, null here, is filled through the back
		// reference with the id from operation 0, so other raw contacts with this display name are
		// removed and the new one is kept.
		ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
				.withSelection(RawContacts.DISPLAY_NAME_PRIMARY + "=? AND " + RawContacts._ID + "<>?", new String[] { name, null })
				.withSelectionBackReference(1, 0).build());
		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Contact id of a raw contact, -1 if there is none.
	 */
	public static long rawId2Id(long rawId, Context context) {
		return queryLong(context, RawContacts.CONTACT_ID, RawContacts._ID, rawId);
	}

	/**
	 * First raw contact id of a contact, -1 if there is none.
	 */
	public static long id2RawId(long id, Context context) {
		return queryLong(context, RawContacts._ID, RawContacts.CONTACT_ID, id);
	}

	/**
	 * Reads one column from the raw contact whose keyColumn equals key and returns the value in
	 * the first row; a null cursor or no rows give -1, and an opened cursor is closed on every
	 * path.
	 */
	private static long queryLong(Context context, String column, String keyColumn, long key) {
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { column },
				keyColumn + "=?", new String[] { String.valueOf(key) }, null);
		if (cursor == null)
			return -1;
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * "gsm", "gv" or "sip".
	 */
	public static String getAccountType(XML account) {
		String type = account.getAttribute("type");
		// An account without a type attribute counts as sip.
		return type == null ? "sip" : type;
	}

	public static XML[] getAccounts() {
		// The array is sized from the account count at call time and then filled index by index.
		XML[] accounts = new XML[Instance.Registration.getAccountCount()];
		for (int i = 0; i < accounts.length; i++)
			accounts[i] = Instance.Registration.getAccount(i);
		return accounts;
	}

	public static List<ListData> getEnabledAccounts() {
		List<ListData> list = new ArrayList<ListData>();
		// Indexes come from the engine's list of enabled accounts, in its order.
		for (int index : Instance.Registration.getEnabledAccounts())
			list.add(getData(Instance.Registration.getAccount(index)));
		return list;
	}

	public static List<ListData> getDisabledAccounts() {
		List<ListData> list = new ArrayList<ListData>();
		for (XML account : getAccounts())
			if (account.hasAttributeWithValue("disabled", "1"))
				list.add(getData(account));
		return list;
	}

	public static ListData getData(XML account) {
		String id = account.getAttribute("id");
		ListData.IncomingCallMode mode;
		// The order of these tests matters: disabled incoming calls win over push, push wins over
		// the keepAwake value always, and anything else is foreground.
		if (incomingDisabledForAccount(account))
			mode = ListData.IncomingCallMode.Off;
		else if (pushNotificationsEnabledForAccount(account))
			mode = ListData.IncomingCallMode.Push;
		else if (SoftphoneApplication.sAppContext.keepAwake.get().equals("always"))
			mode = ListData.IncomingCallMode.Background;
		else
			mode = ListData.IncomingCallMode.Foreground;
		// The row is marked default when its id equals the engine's default account id; an account
		// without an id is never marked default.
		return new ListData(id, mode, account.getChildValue("title"),
				id != null && id.equals(Instance.Registration.getDefaultAccount()), getAccountType(account));
	}

	/**
	 * @return the id of the saved account
	 */
	public static String saveAccount(XML account) {
		return Instance.Registration.saveAccount(account);
	}

	public static void deleteAccount(String accountId) {
		Instance.Registration.deleteAccount(accountId);
	}

	/**
	 * Forwarding is on globally or by the account's forwarding number.
	 */
	public static boolean ifForwardOn(XML account) {
		// The global forwarding setting wins; otherwise a non-empty forwardingNumber on the
		// account turns forwarding on, and a null account counts as off.
		if (SoftphoneApplication.sAppContext.forwardingEnabled.get())
			return true;
		String number = account == null ? null : account.getChildValue("forwardingNumber");
		return !TextUtils.isEmpty(number);
	}

	public static boolean incomingDisabledForAccount(XML account) {
		String value = account.getChildValue("incomingDisabled");
		// Both 1 and on mean disabled; a missing child or any other value means enabled.
		return "1".equals(value) || "on".equals(value);
	}

	/**
	 * Incoming calls of the account come by push; "auto" follows the global setting.
	 */
	public static boolean pushNotificationsEnabledForAccount(XML account) {
		String mode = Instance.Registration.getIncomingCallsSingleValue(account, new ModificationProps());
		// Account push gives true; account auto gives true only when the global incomingCallsMode
		// is push; any other account value gives false.
		return "push".equals(mode) || ("auto".equals(mode) && "push".equals(SoftphoneApplication.sAppContext.incomingCallsMode.get()));
	}

	/**
	 * Values of the comma separated list {@code all} that are not in {@code selected}.
	 */
	public static String getComplementValues(String[] all, String selected) {
		// For all {a, b, c} and selected "a,c" the result is "b"; a null selected returns every
		// value; items are compared exactly, so " c" with a leading space does not match c.
		List<String> chosen = Arrays.asList(selected == null ? new String[0] : selected.split(","));
		List<String> rest = new ArrayList<String>();
		for (String value : all)
			if (!chosen.contains(value))
				rest.add(value);
		// When no values remain, the result is an empty string.
		return TextUtils.join(",", rest);
	}

	public static void enableAddonsInList(List<String> addonIds) {
		for (String id : addonIds)
			SoftphoneApplication.sAppContext.setAddonEnabled(id, true);
	}

	public static boolean existsAgentWithMessagingCapability() {
		// Returns true at the first enabled account that has an id and is ready for messaging;
		// with no enabled accounts the result is false.
		for (int index : Instance.Registration.getEnabledAccounts()) {
			String id = Instance.Registration.getAccountId(index);
			if (id != null && Instance.Registration.accountReadyForMessaging(id))
				return true;
		}
		return false;
	}

	/**
	 * 0 = no limit.
	 */
	public static int getMaxAllowedCalls() {
		return 0;
	}

	private static boolean isActive(String callId) {
		// A call counts as active unless its state is terminal.
		return !Instance.Calls.getCallState(callId).isTerminal();
	}

	// ids of all calls, group by group
	private static List<String> calls() {
		// The ids are collected into a list first, so callers iterate the ids as they were at this
		// moment.
		List<String> ids = new ArrayList<String>();
		for (int g = 0; g < Instance.Calls.getGroupCount(); g++) {
			String groupId = Instance.Calls.getGroup(g);
			for (int c = 0; c < Instance.Calls.getGroupSize(groupId); c++)
				ids.add(Instance.Calls.getCallFromGroup(groupId, c));
		}
		return ids;
	}

	public static int getGroupsWithNonTerminalCallsCount() {
		int count = 0;
		// Counts groups with at least one non-terminal call; a group holding only ended calls is
		// not counted.
		for (int g = 0; g < Instance.Calls.getGroupCount(); g++)
			if (getNonTerminalGroupSize(Instance.Calls.getGroup(g)) > 0)
				count++;
		return count;
	}

	public static int getNonTerminalGroupSize(String groupId) {
		int count = 0;
		for (int c = 0; c < Instance.Calls.getGroupSize(groupId); c++)
			if (isActive(Instance.Calls.getCallFromGroup(groupId, c)))
				count++;
		return count;
	}

	public static void holdAllButThis(String callId) {
		// Each active call is held unless it is callId, which is unheld; ended calls are not
		// touched.
		for (String id : calls())
			if (isActive(id))
				Instance.Calls.hold(id, !id.equals(callId));
	}

	public static void holdAllFromOtherGroupsUnholdThis(String callId) {
		// Only active calls outside callId's group are held, and calls in the same group keep
		// their state; callId itself is unheld last, whatever its state.
		String group = Instance.Calls.getGroupId(callId);
		for (String id : calls())
			if (isActive(id) && !group.equals(Instance.Calls.getGroupId(id)))
				Instance.Calls.hold(id, true);
		Instance.Calls.hold(callId, false);
	}

	/**
	 * The call waiting for the target of a blind transfer, or null.
	 */
	public static String getFirstCallBeeingTransfered() {
		// Scans in group order and returns the first match.
		for (String id : calls())
			if (Instance.Calls.isTransferring(id))
				return id;
		return null;
	}

	/**
	 * The incoming call waiting for the target of a forward, or null.
	 */
	public static String getFirstCallBeeingForwarded() {
		for (String id : calls())
			if (Instance.Calls.isForwarding(id))
				return id;
		return null;
	}

	/**
	 * Cancels the transfers and forwards that wait for a target.
	 */
	public static void cancelAllTransfers() {
		// A call that is both transferring and forwarding has both cancelled.
		for (String id : calls()) {
			if (Instance.Calls.isTransferring(id))
				Instance.Calls.cancelTransfer(id);
			if (Instance.Calls.isForwarding(id))
				Instance.Calls.cancelForward(id);
		}
	}
}
