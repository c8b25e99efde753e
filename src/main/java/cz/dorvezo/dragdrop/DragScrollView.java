package cz.dorvezo.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroller that manage touch and scrolled events (enable or propagated).
 * If it is FALSE, it cannot propagate or throw event to the view.
 * 
 * {@link DragScrollView#isScrollable()}
 * {@link DragScrollView#setScrollable(boolean)}
 * 
 *
 */
public class DragScrollView extends ScrollView {

	private boolean mIsScrollable = true;
	private int mPositionY = 0;
	
	/*
	 * CONSTRUCTOR
	 */
	
	public DragScrollView(Context context) {
		super(context);
	}

    public DragScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    
    /*
     * OVERRIDE FUNCTION
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		return mIsScrollable ? super.onTouchEvent(ev) : false;
    	
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	mPositionY = t;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mIsScrollable ? super.onInterceptTouchEvent(ev) : false;    	
    }

    /*
     * GETTER AND SETTER
     */
	
	public boolean isScrollable() {
		return mIsScrollable;
	}

	public void setScrollable(boolean isScrollable) {
		this.mIsScrollable = isScrollable;
	}
	/**
	 * 
	 * @return current position y in scroll view. count since 0 (in the top of all)
	 */
	public int getPositionY() {
		return mPositionY;
	}
	
	public void setPositionY(int mPositionY) {
		this.mPositionY = mPositionY;
	}
}
