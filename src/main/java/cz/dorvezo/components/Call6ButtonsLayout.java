/*
 * Frame layout that places its first six children in a grid of two rows by three columns, spacing
 * each row's visible children evenly across the screen width and the two rows evenly over the free
 * height. onLayout takes the row height from the first child with a nonzero measured height, then
 * lays out children 0 to 2 as row 0 and 3 to 5 as row 1; children that are not visible get an
 * empty rectangle.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.util.Util;

public class Call6ButtonsLayout extends FrameLayout {
	static public final int ROWS = 2;
	static public final int COLLS = 3;
	private int             childHeight = 0;
	
	public Call6ButtonsLayout(Context context) {
		super(context);
	}

	public Call6ButtonsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getFreeSpaceHeight() {
		int freeHeight = getMeasuredHeight();
		// Free height is the measured height less two rows of childHeight.
		return (freeHeight - childHeight*ROWS);
	}
	
	private void allignLine(int first, int row, int l, int t, int r, int b) {
		// Width comes from the screen, not from the l and r bounds passed to onLayout.
		int          screenWidth = Util.getCurrentScreenWidth();
		int          freeSpaceWidth = screenWidth;
		int          childsGone = 0;
		  
		// The layout needs at least six children, since getChildAt returns null past the last
		// child.
		for (int i=first; i<first+Call6ButtonsLayout.COLLS; ++i) {
			View childView = getChildAt(i);
			if (childView.getVisibility() == View.VISIBLE) {
			  freeSpaceWidth -= childView.getMeasuredWidth();
			} else {
			  ++childsGone;
			}
		}
		
		// A row with no visible child is left unpositioned.
		if (childsGone == COLLS) {
			// do nothing
			return;
		}
		// Gaps go before, between and after the visible children: a 720 px screen with two 200 px
		// children leaves 320 px, split into three gaps of 106 px.
		int horizontalSpacing     = freeSpaceWidth/(Call6ButtonsLayout.COLLS-childsGone+1);
		// Two rows have three vertical gaps: above, between and below.
		int verticleSpacing       = getFreeSpaceHeight()/(Call6ButtonsLayout.ROWS+1);
		int base_x = horizontalSpacing;
		int base_y = verticleSpacing+(childHeight+verticleSpacing)*row;

        for (int i=first; i<first+Call6ButtonsLayout.COLLS; ++i) {
        	View childView = getChildAt(i);
			if (childView.getVisibility() == View.VISIBLE) {
			    childView.layout(base_x, base_y, base_x+childView.getMeasuredWidth(), base_y+childView.getMeasuredHeight());
			    base_x += (childView.getMeasuredWidth()+horizontalSpacing);
			} else {
			    childView.layout(0, 0, 0, 0);
			}
		}
	}
	
	@Override
	protected void onLayout (boolean chenged, int l, int t, int r, int b) {

		for(int i=0; i<getChildCount(); ++i) {
			// Zero-height children are skipped; if every child measures zero, childHeight keeps
			// its previous value.
			if (getChildAt(i).getMeasuredHeight() != 0) {
				childHeight = getChildAt(i).getMeasuredHeight();
				break;
			}
		}
		allignLine(0, 0, l, t, r, b);
		allignLine(COLLS, 1, l, t, r, b);
	}
}
