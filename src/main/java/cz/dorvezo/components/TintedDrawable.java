/*
 * Reuses the parent's press tracking, but instead of filling a rectangle it draws a wrapped
 * drawable tinted with the parent's current paint color.
 */
package cz.dorvezo.components;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.util.TintColorFilter;

/**
 * Draws the wrapped drawable tinted with the active color when pressed, else with the inactive one.
 */
public class TintedDrawable extends StatefulColorDrawable {
	private final Drawable mDrawable;

	public TintedDrawable(Drawable drawable, Theme.StatefulColor colors) {
		super(colors);
		// mutate keeps the color filter from reaching other drawables that share the same constant
		// state.
		mDrawable = drawable.mutate();
		mDrawable.setColorFilter(new TintColorFilter(mPaint.getColor()));
	}

	@Override
	public void draw(Canvas canvas) {
		mDrawable.setBounds(getBounds());
		mDrawable.draw(canvas);
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// Only a real color change needs a new filter.
		if (!super.onStateChange(state))
			return false;
		mDrawable.setColorFilter(new TintColorFilter(mPaint.getColor()));
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}
}
