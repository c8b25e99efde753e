/*
 * A drawable that fills its bounds with one of two theme colors, switching on the pressed state.
 * The current color is kept in a Paint that subclasses can read to follow state changes.
 */
package cz.dorvezo.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import cz.dorvezo.softphone.theme.Theme;

/**
 * Fills its bounds with the active color when pressed, else with the inactive one.
 */
public class StatefulColorDrawable extends Drawable {
	private final Theme.StatefulColor mColors;
	protected final Paint mPaint = new Paint();

	public StatefulColorDrawable(Theme.StatefulColor colors) {
		mColors = colors;
		// Starts in the not-pressed color until the first state change.
		mPaint.setColor(colors.inactive);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), mPaint);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// Any state set without state_pressed falls back to the inactive color.
		int color = mColors.inactive;
		for (int s : state)
			if (s == android.R.attr.state_pressed)
				color = mColors.active;
		// Returning false when the color did not change avoids a needless redraw.
		if (color == mPaint.getColor())
			return false;
		mPaint.setColor(color);
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
