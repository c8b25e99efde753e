/*
 * A ListView that, after drawing its rows, draws one inflated header over its top, showing the
 * name of the section that holds the first visible row. The header is never added as a child, so
 * it is measured, laid out and drawn by hand on each pass. Nothing is pinned without a header
 * view, or when the adapter is not a SectionIndexer, the adapter is empty or there are no
 * children.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/**
 * ListView of a {@link SectionIndexer} adapter keeping the header of the top section
 * pinned at its top; the next section's header pushes it out.
 */
public class PinnedHeaderListView extends ListView {
	private View mHeaderView = null;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param layoutResId layout of the header, holding the section name in R.id.header
	 */
	public void setPinnedHeaderView(int layoutResId) {
		// The list is passed as parent only to resolve layout params; the view is not attached,
		// which is why dispatchDraw measures and draws it itself.
		mHeaderView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (mHeaderView == null || !(adapter instanceof SectionIndexer) || adapter.isEmpty() || getChildCount() == 0)
			return;
		SectionIndexer indexer = (SectionIndexer) adapter;
		int position = getFirstVisiblePosition();
		int section = indexer.getSectionForPosition(position);
		Object[] sections = indexer.getSections();
		// An indexer may return -1 or a section past the end; nothing is pinned then.
		if (section < 0 || section >= sections.length)
			return;
		((TextView) mHeaderView.findViewById(R.id.header)).setText(sections[section].toString());
		// Header takes the list's exact width and whatever height its content needs.
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mHeaderView.getMeasuredHeight();
		mHeaderView.layout(0, 0, getWidth(), height);
		int top = 0;
		// When the next row starts a new section, the header follows the first row's bottom
		// upward; e.g. height 40 and bottom 25 gives top -15, pushing it partly out, and min keeps
		// it from moving below 0.
		if (indexer.getPositionForSection(section + 1) == position + 1)
			top = Math.min(0, getChildAt(0).getBottom() - height);
		canvas.save();
		canvas.translate(0, top);
		mHeaderView.draw(canvas);
		canvas.restore();
	}
}
