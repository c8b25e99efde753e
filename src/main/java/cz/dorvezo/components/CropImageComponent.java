/*
 * View that draws a yellow square crop frame over a scaled image; dragging inside moves the frame
 * and dragging near a corner resizes it. Touches go through a GestureDetector to onScroll, which
 * changes the centre and size, forces the frame back to a square, and keeps the change only if the
 * side is at least 30 px and both corners, mapped by ScaledImageView.transformScreenToScaledImage,
 * lie inside the image. setScaledImageView must be called before the first drag, and the frame is
 * sized on the first draw.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class CropImageComponent extends View implements android.view.GestureDetector.OnGestureListener {
	private enum ScrollType { NO, LEFTTOP, RIGHTTOP, LEFTBOTTOM, RIGHTBOTTOM, LEFT, RIGHT, TOP, BOTTOM, INSIDE};

	/**
	 * mX and mY are the frame's centre in view coordinates; mWidth and mHeight are its side
	 * lengths.
	 */
	private int               mX;
	private int               mY;
	private int               mWidth;
	private int               mHeight;
	/**
	 * True until the first onDraw, which sizes the frame from the view's dimensions.
	 */
	private boolean           mFirst = true;
	private GestureDetector   mGestureDetector;
	private ScaledImageView   mScaledImageView;
	
	public CropImageComponent(Context context) {
		super(context);
		init();
	}
	
	public CropImageComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public int    getCropWidth()  {
		return mWidth;
	}
	
	public int    getCropHeight() {
		return mHeight;
	}
	
	public int getCropX() {
		// Converts the centre to the left edge: centre 300 and width 200 give 200.
		return (mX-mWidth/2);
	}
	
	public int getCropY() {
		return (mY-mHeight/2);
	}
	
	private void   init() {
		mGestureDetector = new GestureDetector(getContext(), this);
	}
	
	public void setScaledImageView(ScaledImageView scaledImageView) {
		mScaledImageView = scaledImageView;
	}
	
	protected void onDraw(Canvas canvas) {
		if (mFirst) {
		  mFirst = false;
		  // Initial frame: side half the view width, centred in the view; in a 720 x 1000 view it
		  // is 360 px wide at centre (360, 500).
		  mWidth  = getWidth()/2;
		  mHeight = mWidth;
		  mX = mWidth;
		  mY = getHeight()/2;
		}
	    
	    Paint paint = new Paint();
		paint.setStrokeWidth(5.0f);
		paint.setARGB(255, 255, 255, 0);
		float w2 = mWidth/2.0f;
		float h2 = mHeight/2.0f;
		float top = mY-h2;
		float bottom = top+mHeight;
		float left = mX-w2;
		float right = left+mWidth;
		canvas.drawLine(left, top, right, top, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(right, top, right, bottom, paint);
	}
	
	@Override
	protected void onMeasure (int width, int height) {
      // Takes the full spec size in both directions whatever the spec mode.
      setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the touch stream, so later move events reach the detector and
		// onScroll.
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
	}
	
	/**
	 * Squared distance lets corners be compared without a square root.
	 */
	private float distance2(float x1, float y1, float x2, float y2) {
		float dx = x1-x2;
		float dy = y1-y2;
		return dx*dx+dy*dy;
	}
	
	private ScrollType getScrollType(float x,  float y) {
		  float w2 = mWidth/2.0f;
		  float h2 = mHeight/2.0f;
		  float top = mY-h2;
		  float bottom = top+mHeight;
		  float left = mX-w2;
		  float right = left+mWidth;
		  // only corners within this squared distance can be grabbed
		  float minDelta2 = 60*60;
		  ScrollType best = ScrollType.NO;
		  
		  float f  = distance2(x, y, left, top);
		  if (f <= minDelta2) {
			  minDelta2 = f;
			  best = ScrollType.LEFTTOP;
		  }
		  f = distance2(x, y, right, top);
		  if (f < minDelta2) {
			  minDelta2 = f;
			  best = ScrollType.RIGHTTOP;
		  }
		  f = distance2(x, y, left, bottom);
		  if (f < minDelta2) {
			  minDelta2 = f;
			  best = ScrollType.LEFTBOTTOM;
		  }
		  f  = distance2(x, y, right, bottom);
		  if (f < minDelta2) {
			  minDelta2 = f;
			  best = ScrollType.RIGHTBOTTOM;
		  }
		  // Inside counts only when no corner is in reach, so a touch near a corner inside the
		  // frame resizes rather than moves.
		  if ((best == ScrollType.NO) && isInside(x, y)) {
			  best = ScrollType.INSIDE;
		  }
		  return best;
	}
	
	private boolean isInside(float x, float y) {
		 int w2 = mWidth/2;
		 int h2 = mHeight/2;
		 // Edges are inclusive, so a touch exactly on the border counts as inside.
		 return !((x < mX-w2)||(x > (mX+w2))||(y < mY-h2)||(y > (mY+h2)));
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
	  float x = e2.getX();
	  float y = e2.getY();
	  // The type comes from the current finger position, so it is decided afresh on every scroll
	  // event.
	  ScrollType scrollType = getScrollType(x, y);
	  // Corners move the centre by half the distance and change the size by all of it, so the
	  // opposite corner stays put: dragging right-bottom 10 px right (distanceX -10) moves mX by
	  // +5 and grows mWidth by 10; the int fields truncate the float results.
	  float dx2 = distanceX/2.0f;
	  float dy2 = distanceY/2.0f;
	  int oldX = mX;
	  int oldY = mY;
	  int oldWidth = mWidth;
	  int oldHeight = mWidth;

	  switch (scrollType) {
	    case INSIDE:
	    	mX -= distanceX;
	    	mY -= distanceY;
	    	break;
	    case LEFTTOP:
	    	mX -= dx2;
	    	mY -= dy2;
	    	mWidth += distanceX;
	    	mHeight += distanceY;
	    	break;
	    case RIGHTTOP:
	    	mX -= dx2;
	    	mY -= dy2;
	    	mWidth -= distanceX;
	    	mHeight += distanceY;
	    	break;
	    case RIGHTBOTTOM:
	    	mX -= dx2;
	    	mY -= dy2;
	    	mWidth -= distanceX;
	    	mHeight -= distanceY;
	    	break;
	    case LEFTBOTTOM:
	    	mX -= dx2;
	    	mY -= dy2;
	    	mWidth += distanceX;
	    	mHeight -= distanceY;
	    	break;
	    // NO ignores the scroll; getScrollType never returns the edge-only types, so they also end
	    // here.
	    default:
	    	return true;
	  }
	  // Averaging keeps the frame square: sides of 200 and 220 both become 210.
	  mHeight = mWidth = (mWidth+mHeight)/2;
	  Point leftTop = new Point();
	  Point rightBottom = new Point();
	  leftTop.x = mX - mWidth/2;
	  rightBottom.x = mX + mWidth/2;
	  leftTop.y = mY - mHeight/2;
	  rightBottom.y = mY + mHeight/2;
	  
	  // The corners are converted in place to image coordinates before the inside test.
	  mScaledImageView.transformScreenToScaledImage(leftTop);
	  mScaledImageView.transformScreenToScaledImage(rightBottom);
      // A rejected change restores the saved centre and size and skips the redraw.
      if ((mWidth < 30) || !mScaledImageView.isInside(leftTop) || !mScaledImageView.isInside(rightBottom)) {
    	  mWidth = oldWidth;
	      mHeight = oldHeight;
	      mX = oldX;
	      mY = oldY;
      } else {
         invalidate();
      }
	  
	  return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go to the gesture detector, whose result decides whether the event is
		// consumed.
		return mGestureDetector.onTouchEvent(event);
	}
}
