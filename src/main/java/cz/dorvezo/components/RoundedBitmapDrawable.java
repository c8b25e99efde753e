/*
 * Draws a bitmap clipped to a rounded rectangle, scaled to the bitmap's aspect ratio and centered
 * on the drawable's bounds. Each draw renders into an offscreen bitmap the size of the canvas: a
 * filled rounded rectangle serves as a mask, the scaled bitmap is drawn over it with SRC_IN so
 * only pixels inside the mask remain, and the result is copied to the canvas. Alpha and color
 * filter are stored and take effect on the next draw.
 */
package cz.dorvezo.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import cz.dorvezo.content.URL;

public class RoundedBitmapDrawable extends Drawable {
protected Bitmap mBitmap;
protected float mRadius;
protected int mAlpha = 255;
protected ColorFilter mColorFilter;

public RoundedBitmapDrawable(Bitmap bitmap, float radius) {
	mBitmap = bitmap;
	mRadius = radius;
}

public RoundedBitmapDrawable(URL url, float radius) {
	mBitmap = url.asBitmap();
	mRadius = radius;
}

/**
 * Keeps the shorter side of bounds and stretches the other to the w:h ratio, then centers.
 * Example: bounds 100x100, bitmap 200x100 gives width 100*2 = 200, offset (100-200)/2 = -50, so
 * bounds span -50..150 horizontally. A zero dimension leaves bounds unchanged.
 */
private void correctAspectRatio(Rect bounds, int w, int h) {
	if (h == 0 || w == 0)
		return;
	Rect fullBounds = new Rect(bounds);

	if (w > h) {
		final float aspectRatio = (float) w / (float) h;
		// Constrain width by height
		bounds.right = bounds.left
				+ (int) ((bounds.bottom - bounds.top) * aspectRatio);
	} else {
		final float aspectRatio = (float) h / (float) w;
		// Constrain height by width
		bounds.bottom = bounds.top
				+ (int) ((bounds.right - bounds.left) * aspectRatio);
	}
	// Center the bounds within current drawing bounds
	bounds.offset(
			(fullBounds.width() - bounds.width()) / 2,
			(fullBounds.height() - bounds
					.height()) / 2);
}

@Override
public void draw(Canvas canvas) {
	Rect bounds = copyBounds();
	Bitmap bitmap_ = mBitmap;
	Bitmap bmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap
			.Config.ARGB_8888);
	Canvas bmcv = new Canvas(bmp);
	correctAspectRatio(bounds, bitmap_.getWidth(), bitmap_.getHeight());

	final Paint paint = new Paint();
	// The corner radius scales with the drawn size as mRadius percent of the average side: mRadius
	// 10 on 100x100 gives (100+100)*10/200 = 10 px.
	final float borderSize = mRadius * (bounds.right - bounds.left +
			bounds.bottom - bounds.top) / 200;
	paint.setAntiAlias(true);
	// Necessary for semi-transparent PNGs to output correctly
	bmcv.drawARGB(0, 0, 0, 0);

	// The mask is painted with the stored alpha, so after SRC_IN the bitmap inherits that
	// transparency.
	paint.setARGB(mAlpha, 0, 0, 0);

	bmcv.drawRoundRect(new RectF(bounds), borderSize, borderSize, paint);
	paint.setColorFilter(mColorFilter);

	// SRC_IN keeps the bitmap only where the mask has alpha, which cuts it to the rounded
	// rectangle.
	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	// The bitmap is rescaled to the corrected bounds on every draw; mBitmap itself is not
	// replaced.
	bitmap_ = Bitmap.createScaledBitmap(bitmap_, bounds.width(), bounds.height(), true);
	bmcv.drawBitmap(bitmap_, bounds.left, bounds.top, paint);

	paint.setXfermode(null);
	canvas.drawBitmap(bmp, 0f, 0f, paint);
}

@Override
public int getOpacity() {
	// Reported as translucent because the rounded corners leave transparent pixels.
	return PixelFormat.TRANSLUCENT;
}

@Override
public void setAlpha(int alpha) {
	mAlpha = alpha;
}

@Override
public void setColorFilter(ColorFilter cf) {
	mColorFilter = cf;
}

public void setRadius(float radius) {
	mRadius = radius;
}

public float getRadius() {
	return mRadius;
}
}
