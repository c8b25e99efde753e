/*
 * Draws the span's image centred vertically between the line's top and bottom, ignoring the
 * alignment passed to ImageSpan.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image in a button's label, drawn centred on the text line.
 */
public class ButtonImageSpan extends ImageSpan {
	public ButtonImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
		super(context, bitmap, verticalAlignment);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		canvas.save();
		// Example: top 0, bottom 60 and an image height of 20 give an offset of (0 + 60 - 20) / 2
		// = 20, so the image covers 20..40.
		canvas.translate(x, (top + bottom - drawable.getBounds().height()) / 2);
		drawable.draw(canvas);
		canvas.restore();
	}
}
