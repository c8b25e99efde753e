package cz.dorvezo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Text sizes in pixels and fitting text into a given space.
 */
public class TextUtil {

	private static int sp(float size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, Resources.getSystem().getDisplayMetrics());
	}

	public static int getSmallSize() {
		return sp(14);
	}

	public static int getMediumSize() {
		return sp(18);
	}

	public static int getLargeSize() {
		return sp(22);
	}

	/**
	 * Set the size of every text in the view tree.
	 */
	public static void applyTextSize(View root, int size) {
		if (root instanceof TextView) {
			((TextView) root).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTextSize(group.getChildAt(i), size);
			}
		}
	}

	public static void adjustChildTextView(View parent, int childViewId, int height) {
		TextView view = (TextView) parent.findViewById(childViewId);
		if (view != null) adjustTextView(view, height);
	}

	/**
	 * Size the text so that one line is the given height.
	 */
	public static void adjustTextView(TextView view, int height) {
		adjustTextViewFontSize(view, null, 0, height, 0, Float.MAX_VALUE, false);
	}

	public static void adjustTextViewFontSize(TextView view, String text, int height) {
		adjustTextViewFontSize(view, text, view.getWidth(), height, 0, Float.MAX_VALUE, false);
	}

	public static void adjustTextViewFontSize(TextView view, int width, int height, float minSize, float maxSize, boolean reserveCopyPasteSpace) {
		adjustTextViewFontSize(view, view.getText().toString(), width, height, minSize, maxSize, reserveCopyPasteSpace);
	}

	/**
	 * Size the text so that one line of it fits width x height (width 0: height only), within minSize..maxSize.
	 */
	public static void adjustTextViewFontSize(TextView view, String text, int width, int height, float minSize, float maxSize, boolean reserveCopyPasteSpace) {
		if (reserveCopyPasteSpace) height = height * 2 / 3; // room for the selection handles
		Paint paint = new Paint(view.getPaint());
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		if (lineHeight <= 0) return;
		float size = paint.getTextSize() * height / lineHeight;
		width -= view.getCompoundPaddingLeft() + view.getCompoundPaddingRight();
		if (width > 0 && !TextUtils.isEmpty(text)) {
			paint.setTextSize(size);
			float textWidth = paint.measureText(text);
			if (textWidth > width) size = size * width / textWidth;
		}
		size = Math.max(minSize, Math.min(maxSize, size));
		if (size != view.getTextSize()) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public static void limitTextViewLines(TextView view, int maxLines) {
		view.setMaxLines(maxLines);
		view.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Give the buttons of a shown dialog the app's text size.
	 */
	public static void updateTextSizeButton(AlertDialog dialog) {
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null) button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallSize());
		}
	}
}
