/*
 * Lets the user pick a square region of an image and hands it back as a bitmap. onCreate loads the
 * image into the scaled view, from the URI extra or, when none is given, from the file extra. It
 * then links the crop overlay to that view. OK and a first Back press both run onBackKeyDown,
 * which maps the overlay into image pixels, clamps a square to the bitmap, stores it in
 * QuickDialEditActivity.sPhoto and sets RESULT_OK; Cancel just finishes.
 */
package cz.dorvezo.module.quickdial.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cz.dorvezo.components.CropImageComponent;
import cz.dorvezo.components.ScaledImageView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * QuickDial + Crop image feature
 */
public class CropImageActivity extends SoftphoneActivity {
	/**
	 * Bitmap image in intent extra encoded as an URI.
	 */
	public static final String INTENT_EXTRA_URI = "INTENT_EXTRA_URI";
	
	/**
	 * Bitmap image in intent (encoded as a file).
	 */
	public static final String INTENT_EXTRA_IMAGE = "INTENT_EXTRA_IMAGE";

	private CropImageComponent mCrop;
	private ScaledImageView mScaledImage;
	
	@Override
	public String getName() {
		return "CropImage";
	}
	
	/** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	// The default result is cancelled, so finishing through Cancel, or with no bitmap loaded,
  	// reports no photo.
  	setResult(RESULT_CANCELED, null);
  	setContentView(R.layout.crop_image);
  	
  	Bundle bundle = getIntent().getExtras();
  	if(bundle != null) {
	  	mCrop = (CropImageComponent)findViewById(R.id.crop_image_crop);
	  	mScaledImage = (ScaledImageView)findViewById(R.id.crop_image_img);
	
      Uri bitmapUri = (Uri)bundle.getParcelable(INTENT_EXTRA_URI);
      if (bitmapUri != null)
      	mScaledImage.setBitmapUri(bitmapUri);
      else
      	mScaledImage.setBitmapFile(bundle.getString(INTENT_EXTRA_IMAGE));
	  	mCrop.setScaledImageView(mScaledImage);
	  	
	  	findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();					
				}
			});
	  	findViewById(R.id.crop_image_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackKeyDown(); // Got crop bitmap and finish
				}
			});
	  	
  	}
  }
  
  /**
   * Crops the selected square region into QuickDialEditActivity.sPhoto and finishes.
   * @return always true.
   */
  protected boolean onBackKeyDown() {
  	Bitmap bitmap = mScaledImage.getBitmap();
  	if (bitmap != null) {  		
  		Point ptLeftTop = new Point();
  		ptLeftTop.x = mCrop.getCropX();
  		ptLeftTop.y = mCrop.getCropY();
  		
  		// Only the top edge is mapped into the image; the side length comes from its width, which
  		// forces a square.
  		Point ptRightTop = new Point();
  		ptRightTop.x = ptLeftTop.x + mCrop.getCropWidth();
  		ptRightTop.y = ptLeftTop.y;
  		
  		mScaledImage.transformScreenToScaledImage(ptLeftTop);
  		mScaledImage.transformScreenToScaledImage(ptRightTop);
  		
  		int newWidth = ptRightTop.x - ptLeftTop.x;
  		int x = ptLeftTop.x;
  		int y = ptLeftTop.y; if (y < 0) y = 0;
  		
  		int witdthOfBitmap = bitmap.getWidth();
  		int heightOfBitmap = bitmap.getHeight();
  		
  		// Clamping keeps the square inside the bitmap. For a 200x150 bitmap at x=120, y=100 with
  		// width 100, the width shrinks to 80 and then 50, giving a 50x50 crop.
  		if (x >= witdthOfBitmap) x = witdthOfBitmap - 1;
  		if (y >= heightOfBitmap) y = heightOfBitmap - 1;
  		
  		if (x + newWidth > witdthOfBitmap) {
  			newWidth = witdthOfBitmap - x;
  		}
  		
  		if (y + newWidth > heightOfBitmap) {
  			newWidth = heightOfBitmap - y;
  		}
  		
  		// Force a square image
  		Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, newWidth, newWidth);
  		if (newBitmap != null) {
  			// The previous shared photo is recycled before it is replaced.
  			if (QuickDialEditActivity.sPhoto != null) {
  				QuickDialEditActivity.sPhoto.recycle();
  				QuickDialEditActivity.sPhoto = null;
  				System.gc();
  			}
  			QuickDialEditActivity.sPhoto = newBitmap;  			
  			setResult(RESULT_OK);
  		}  		
  	}
  	
  	finish(); 
  	return true;
  }
	
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
        // Auto-repeated Back events are ignored, so the crop runs once per press.
        if (event.getRepeatCount() == 0) {
        	onBackKeyDown();
          return false;
        }
        break;
		}
		return false;
  }
}
