package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

/**
 * Simple View that renders the 'badge', which is a background image that has
 * a small text label on it.
 *
 * Supplied text must not contain any html markup unlike with standard {@link TextView},
 * so only do {@link #setText(CharSequence, BufferType)} or
 * {@link #setText(CharSequence)} with plain text.
 */
public class BadgeView extends TextView {


	static private final Log.Tag TAG = new Log.Tag(BadgeView.class);

	/**
	 * Simple struct that is there to make the following code more readable.
	 */
	private static class Size {
		public float mWidth;
		public float mHeight;
		public Size() {
			mWidth = 0;
			mHeight = 0;
		}
		public Size(float w, float h) {
			mWidth = w;
			mHeight = h;
		}
		public float width() { return mWidth; }
		public float height() { return mHeight; }
		public void set(float w, float h)  {
			mWidth = w;
			mHeight = h;
		}
		/**
		 * In-place, round width and height to the nearest integer.
		 */
		public void round() {
			mWidth = (int) (mWidth + 0.5f);
			mHeight = (int) (mHeight + 0.5f);
		}
		@Override
		public String toString() {
			return "[" + mWidth + " x " + mHeight + "]";
		}
	}

	/** Size of the text in the TextView */
	private Size mTextSize;

	/** Total size of the entire view */
	private Size mTotalSize;

	/** Minimum size of this view that we'll allow (pretty much the natural size of the image) */
	private Size mMinSize;

	/** Bounds of the measured text */
	private Rect mBounds;

	/** Padding of the text within this view's box, derived from the font height */
	private Size mPadding;

	/** Height of the font we render the text with */
	private float mFontHeight;

	public BadgeView(Context context) {
		super(context);

		mTextSize = new Size();
		mTotalSize = new Size();
		mBounds = new Rect();
		mPadding = new Size();

		setupBadgeView();
	}

	public BadgeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mTextSize = new Size();
		mTotalSize = new Size();
		mBounds = new Rect();
		mPadding = new Size();

		setupBadgeView();
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		mTextSize = new Size();
		mTotalSize = new Size();
		mBounds = new Rect();
		mPadding = new Size();

		setupBadgeView();
	}

	/**
	 * One time only initalization.
	 */
	private void setupBadgeView() {
		Drawable badge = Assets.Images.badge.asDrawable();
		Util.setBackgroundDrawable(this, badge);

		mMinSize = new Size(badge != null ? badge.getIntrinsicWidth() : 1, badge != null ? badge.getIntrinsicHeight() : 1);

		Log.debug(TAG, "minSize = %s", mMinSize);

		mFontHeight = Util.getCurrentScreenHeight() / 42.0f;

		mPadding.set(mFontHeight * 1.25f, mFontHeight * 1.25f);
	}

	private TextPaint getProperTextPaint() {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(mFontHeight);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		TextPaint paint = getProperTextPaint();

		float posx = (mTotalSize.width() - mTextSize.width()) * 0.5f;
		float posy = mTotalSize.height() - (mTotalSize.height() - mTextSize.height()) * 0.5f;

		if (getText().toString().equals("1")) {
			posx -= 1;
		}

		canvas.drawText(getText().toString(), (int) posx, (int) posy, paint);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		TextPaint paint = getProperTextPaint();
		String s = getText().toString();
		paint.getTextBounds(s, 0, s.length(), mBounds);
		mTextSize.set(mBounds.width(), mBounds.height());

		float extraWidthPadding = Math.max(0, mTextSize.height() - mTextSize.width());

		mTotalSize.set(
				mTextSize.width() + mPadding.width() + extraWidthPadding,
				mTextSize.height() + mPadding.height());

		mTotalSize.set(Math.max(mTotalSize.width(), mMinSize.width()), Math.max(mTotalSize.height(), mMinSize.height()));

		mTotalSize.round();

		// Make sure we have same odd or even total size as the text itself, otherwise
		// the round edges of the background might mess up round off somewhere.
		if ((int) (mTotalSize.width()) % 2 != (int) (mTextSize.width()) % 2) {
			mTotalSize.mWidth += 1.0f;
		}

		setMeasuredDimension((int)mTotalSize.width(), (int)mTotalSize.height());
	}

	/**
	 * We want to invalidate/redraw this view only if it's really a different text.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {

		CharSequence prevText = getText();
		super.setText(text, type);

		if (null == text || null == prevText || !text.equals(prevText)) { // only update if it's really different
			requestLayout();
			invalidate();
		}
	}


}
