/*
 * Logs a view hierarchy to logcat as an indented tree, one line per view with its class, offset
 * position and size, followed by extra lines from a pluggable ViewDumper. The private recursive
 * dumpViewTree drives the walk, while TextDumper, BackgroundDumper and CombinedDumper supply
 * per-view details, and a dumper may return null when it has nothing to add.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;

public class DebugUtil {

	private static final String TAG = DebugUtil.class.getSimpleName();

	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Starts at the content view, so window decor views above it are not dumped.
	 */
	public static void dumpViewTree(Activity activity, ViewDumper dumper) {
		Log.d(TAG, activity.getClass().getCanonicalName());
		dumpViewTree(activity.findViewById(android.R.id.content), dumper);
	}

	public static void dumpViewTree(View v, ViewDumper dumper) {
		dumpViewTree(v, dumper, "", true, 0, 0);
	}

	/**
	 * prefix holds the tree-drawing columns of the ancestors, last marks the final child of its
	 * parent, and left and top are offsets summed over the ancestors.
	 */
	private static void dumpViewTree(View v, ViewDumper dumper, String prefix, boolean last, int left, int top) {
		ViewGroup vg = (v instanceof ViewGroup) ? (ViewGroup) v : null;
		boolean hasChild = (vg != null && vg.getChildCount() > 0);

		Log.d(TAG, new StringBuilder()
			.append(prefix)
			.append(last ? "└ " : "├ ")
			.append(v.getClass().getCanonicalName())
			.append(" [")
			.append(v.getLeft()+left).append(":").append(v.getTop()+top)
			.append("+")
			.append(v.getWidth()).append("x").append(v.getHeight())
			.append("]")
			.toString());

		// Below a last child the column stays blank instead of drawing a bar, so the connector
		// line stops there; for example, the root call with prefix "" and last true gives two
		// spaces for its children.
		prefix = new StringBuilder().append(prefix).append(last ? ' ' : '│').append(" ").toString();
		// Info lines keep a bar in the next column when children follow, so the connector
		// continues down to the first child.
		String infoPrefix = new StringBuilder().append(prefix).append(hasChild ? '│' : ' ').append(" ").toString();

		for (String s : AndroidUtil.coalesce(dumper.dump(v), EMPTY_STRING_ARRAY)) {
			Log.d(TAG, infoPrefix + s);
		}

		if (vg != null) {
			// Offsets are added before recursing, so each child's logged position is its own left
			// and top plus the parent's left, top and padding accumulated down the tree.
			left += v.getLeft() + v.getPaddingLeft();
			top += v.getTop() + v.getPaddingTop();

			for (int i = 0, count = vg.getChildCount(); i < count; ++i) {
				// (i+1) >= count is true only for the final child, which gets the └ connector
				// instead of ├.
				dumpViewTree(vg.getChildAt(i), dumper, prefix, (i+1) >= count, left, top);
			}
		}
	}

	public interface ViewDumper {
		String[] dump(View v);
	}

	public static class CombinedDumper implements ViewDumper {
		private ViewDumper[] mDumpers;

		public CombinedDumper(ViewDumper... dumpers) {
			mDumpers = dumpers;
		}

		@Override
		public String[] dump(View v) {
			ArrayList<String> ret = new ArrayList<String>();
			for (ViewDumper d : mDumpers) {
				for (String s : AndroidUtil.coalesce(d.dump(v), EMPTY_STRING_ARRAY)) {
					ret.add(s);
				}
			}
			return ret.toArray(new String[ret.size()]);
		}
	}

	public static class TextDumper implements ViewDumper {
		/**
		 * Text longer than the limit is cut to that many characters and followed by an ellipsis;
		 * the default limit is 40.
		 */
		private int mLimit = 40;

		public TextDumper() {
		}

		public TextDumper(int truncateLimit) {
			mLimit = truncateLimit;
		}

		@Override
		public String[] dump(View v) {
			if (v instanceof TextView) {
				CharSequence text = ((TextView)v).getText();
				if (!TextUtils.isEmpty(text)) {
					boolean cut = text.length() > mLimit;
					return new String[] {"text: " + (cut ? text.subSequence(0, mLimit) + "…" : text)};
				}
			}
			return null;
		}
	}

	public static class BackgroundDumper implements ViewDumper {
		/**
		 * Chosen once, when the class is loaded, by SDK level; Api11 adds a hex form for
		 * ColorDrawable, and for anything else both fall back to toString, or null when there is
		 * no background.
		 */
		private static final Api10 sApi = (Build.VERSION.SDK_INT >= 11 ? new Api11() : new Api10());

		@Override
		public String[] dump(View v) {
			String bg = sApi.describe(v.getBackground());
			return (bg == null ? null : new String[] {
				"background: " + bg
			});
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private static class Api11 extends Api10 {
			@Override
			public String describe(Drawable d)
			{
				String description;
				if (d instanceof ColorDrawable) {
					int color = ((ColorDrawable) d).getColor();
					// Channels are printed in the order red, green, blue, then alpha, each as two
					// lowercase hex digits.
					description = String.format("#%02x%02x%02x%02x",
						android.graphics.Color.red(color),
						android.graphics.Color.green(color),
						android.graphics.Color.blue(color),
						android.graphics.Color.alpha(color));
				} else {
					description = super.describe(d);
				}
				return description;
			}
		}

		private static class Api10 {
			public String describe(Drawable d) {
				return (d == null ? null : d.toString());
			}
		}
	}
}
