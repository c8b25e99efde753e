/*
 * Displays an image from a content Uri or file path, decoded downsampled to roughly the view's
 * size so large photos fit in memory. Decoding happens in onDraw whenever no bitmap exists or the
 * view size changed: a bounds-only pass reads the image dimensions, a sample size is derived,
 * decoding retries with a doubled sample size after OutOfMemoryError, then the result is rotated
 * through ExifUtil and scaled down to the view width. The last view and image sizes are kept so
 * touch points can be mapped into image coordinates with transformScreenToScaledImage and
 * isInside.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import cz.dorvezo.ali.Log;
import cz.dorvezo.util.ExifUtil;
import cz.dorvezo.util.Util;

public class ScaledImageView extends ImageView {
	private static final Log.Tag TAG = new Log.Tag(ScaledImageView.class);

	private String mBitmapFile = null;
	private Uri mBitmapUri = null;
	private Bitmap mBitmap = null;
	private int mLastWidth = -1;
	private int mLastHeight = -1;
	private int mLastImageWidth = -1;
	private int mLastImageHeight = -1;

	public ScaledImageView(Context context) {
		super(context);
	}

	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only records the source; decoding waits for a draw that finds no bitmap or a new view size,
	 * and a Uri set through setBitmapUri takes precedence.
	 */
	public void setBitmapFile(String bitmapFile) {
		mBitmapFile = bitmapFile;
	}

	public void setBitmapUri(Uri bitmapUri) {
		mBitmapUri = bitmapUri;
	}

	/**
	 * p must already be in image coordinates, for example from transformScreenToScaledImage;
	 * before the first decode the sizes are -1, so every point is outside.
	 */
	public boolean isInside(Point p) {
		if (p.x >= 0 && p.y >= 0 && p.x < mLastImageWidth && p.y < mLastImageHeight) {
			return true;
		} else {
			return false;
		}
	}

	public void transformScreenToScaledImage(Point p) {
		// Cross-multiplying compares aspect ratios without division. Example: view 400x200, image
		// 100x100 gives 40000 > 20000, scaling 2, x offset (400-200)/2 = 100, so screen (150,50)
		// maps to (25,25).
		if (mLastWidth * mLastImageHeight > mLastImageWidth * mLastHeight) {
			float scaling = ((float) mLastHeight) / mLastImageHeight;
			p.x = (int) (p.x - (mLastWidth - mLastImageWidth * scaling) / 2);
			p.y = (int) (p.y / scaling);
			p.x = (int) (p.x / scaling);
		} else {
			float scaling = ((float) mLastWidth) / mLastImageWidth;
			p.y = (int) (p.y - (mLastHeight - mLastImageHeight * scaling) / 2);
			p.y = (int) (p.y / scaling);
			p.x = (int) (p.x / scaling);
		}
	}

	/**
	 * Uri errors are logged and yield null, with the stream closed in finally; when
	 * inJustDecodeBounds is set only the options' out fields are filled.
	 */
	private Bitmap decodeBitmap(BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (mBitmapUri != null) {
			InputStream in = null;
			try {
				in = getContext().getContentResolver().openInputStream(mBitmapUri);
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (Exception e) {
				Log.error(TAG, "%s", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.error(TAG, "%s", e);
					}
				}
			}
		} else {
			bitmap = BitmapFactory.decodeFile(mBitmapFile, options);
		}
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Resample the bitmap whenever the view size changes
		if (mBitmap == null || width != mLastWidth || height != mLastHeight) {
			mLastWidth = width;
			mLastHeight = height;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeBitmap(options);
			// The smaller ratio, truncated, becomes the sample size. Example: a 4000x3000 image in
			// a 1000x500 view gives ratios 4 and 6, so inSampleSize 4.
			float widthRatio = options.outWidth / (float) width;
			float heightRatio = options.outHeight / (float) height;
			float scale = widthRatio < heightRatio ? widthRatio : heightRatio;
			int inSampleSize = (int) scale;
			// On densities above 1.5 the sample size is divided by 0.75, raising it by a third: 4
			// becomes 5.
			if (Util.getScreenDensity() > 1.5) {
				inSampleSize = (int) (inSampleSize / 0.75f);
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;

			boolean error = true;
			// Only OutOfMemoryError loops, doubling the sample size each time; other failures
			// inside decodeBitmap return null.
			while (error) {
				error = false;
				try {
					mBitmap = decodeBitmap(options);
				} catch (OutOfMemoryError e) {
					System.gc();
					options.inSampleSize *= 2;
					error = true;
				}
			}
			// With nothing decoded the view draws its current drawable, and mBitmap staying null
			// makes the next draw try again.
			if (mBitmap == null) {
				super.onDraw(canvas);
				return;
			}
			mBitmap = ExifUtil.rotateBitmap(this.getContext().getContentResolver(), this.mBitmapUri, mBitmap);
			mLastImageWidth = mBitmap.getWidth();
			mLastImageHeight = mBitmap.getHeight();
			// Only images wider than the view are shrunk, uniformly so height follows; the image
			// sizes are re-read so coordinate mapping uses the final bitmap.
			if (mLastImageWidth > width) {
				Matrix matrix = new Matrix();
				float mScaleWidth = ((float) width) / mLastImageWidth;
				matrix.postScale(mScaleWidth, mScaleWidth);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mLastImageWidth, mLastImageHeight, matrix, false);
				mLastImageWidth = mBitmap.getWidth();
				mLastImageHeight = mBitmap.getHeight();
			}
			setImageBitmap(mBitmap);
		}
		super.onDraw(canvas);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Recycling frees the pixel memory and the null forces a fresh decode if the view is drawn
		// again.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

}
