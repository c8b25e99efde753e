/*
 * Static access to one process-wide Context and helpers built on it: resource lookup, string
 * formatting, app identity, screen size, main-thread execution, toasts and Bundle-to-XML
 * conversion. setContext must run before any method that dereferences sContext, or that call
 * throws NullPointerException; only the screen size methods fall back to system resources when no
 * context is set. The shared handler posts to the main looper, and rendezvous uses it to run work
 * on the UI thread while the caller waits.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Access to the current context, resources and the main thread.
 */
public final class AndroidUtil {

	/**
	 * Marks code that needs the given API level.
	 */
	public @interface RequiredApi {
		int value();
	}

	/**
	 * Bound to the main looper, so anything posted runs on the UI thread, whichever thread posts
	 * it.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shared by every helper here; null until setContext is called.
	 */
	private static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static Context getContext() {
		return sContext;
	}

	public static Context getApplicationContext() {
		return sContext.getApplicationContext();
	}

	public static Resources getResources() {
		return sContext.getResources();
	}

	public static String getString(int resId) {
		return getResources().getString(resId);
	}

	public static int getInteger(int resId) {
		return getResources().getInteger(resId);
	}

	public static Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	public static InputStream getRawResource(int resId) {
		return getResources().openRawResource(resId);
	}

	/**
	 * Format a string resource; for plurals the first argument is the count.
	 */
	public static String formatString(int resId, Object... args) {
		Resources res = getResources();
		// Plural resources pick their form from the first argument, so it must be a Number; e.g.
		// formatString(R.plurals.x, 3) selects quantity 3 and also passes 3 as a format argument.
		if ("plurals".equals(res.getResourceTypeName(resId))) {
			return res.getQuantityString(resId, ((Number) args[0]).intValue(), args);
		}
		return res.getString(resId, args);
	}

	public static String getApplicationId() {
		return sContext.getPackageName();
	}

	public static String getApplicationName() {
		return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
	}

	public static String getApplicationVersion() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package yields null rather than an exception.
			return null;
		}
	}

	// also used by static initialisers, possibly before any context is set
	public static int getScreenWidth() {
		return (sContext == null ? Resources.getSystem() : sContext.getResources()).getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return (sContext == null ? Resources.getSystem() : sContext.getResources()).getDisplayMetrics().heightPixels;
	}

	/**
	 * First non-null value.
	 */
	@SafeVarargs
	public static <T> T coalesce(T... values) {
		for (T value : values) {
			if (value != null) return value;
		}
		return null;
	}

	/**
	 * Run on the main thread and wait until done.
	 */
	public static void rendezvous(Runnable runnable) {
		// On the main thread the runnable runs inline, because posting and then waiting would
		// block the looper that has to run it, so it would never finish.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
			return;
		}
		FutureTask<Void> task = new FutureTask<Void>(runnable, null);
		handler.post(task);
		try {
			// Blocks until the main thread has run the task; an interrupt ends the wait early and
			// restores the interrupt flag, though the posted task still runs later.
			task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// A failure inside the runnable is rethrown on the calling thread, wrapped in an
			// unchecked exception.
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * One child per key, its value as text.
	 */
	public static XML toXML(String rootName, Bundle bundle) {
		XML xml = new XML(rootName);
		for (String key : bundle.keySet()) {
			// Values become text through String.valueOf, so a null value is stored as "null".
			xml.setChildValue(key, String.valueOf(bundle.get(key)));
		}
		return xml;
	}

	public static void toast(boolean longDuration, int resId, Object... args) {
		toast(longDuration, getString(resId), args);
	}

	public static void toast(boolean longDuration, String format, Object... args) {
		// Formats with the default locale, unlike Log, which forces Locale.US.
		Toast.makeText(getApplicationContext(), String.format(format, args), longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
