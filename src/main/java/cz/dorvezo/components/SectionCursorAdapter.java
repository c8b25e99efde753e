package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.contact.ui.SafeAlphabetIndexer;

/**
 * Section header handling cursor adapter. Please note that the whole header removing logic is implemented in fact in SectionCursorAdapter.getView method.
 */
public abstract class SectionCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {
	private static final Log.Tag TAG = new Log.Tag(SectionCursorAdapter.class);

	/**
	 * View holder. This is a sample implementation, we strongly recommend to extend it for your adapter.
	 */
	public class ViewHolder {
		/**
		 * Reference to section of the item.
		 */
		public View section;

		/**
		 * Reference to header TextView.
		 */
		public TextView header;

		/**
		 * Empty constructor.
		 */
		protected ViewHolder() {
		}
	}

	/**
	 * Reference to SafeAlphabetIndexer. Used to compute positions of the sections.
	 */
	private SafeAlphabetIndexer mIndexer;

	/**
	 * Column index of sorted items.
	 */
	private final int mSortedColumnIndex;

	/**
	 * Column index of secondary sorted items.
	 */
	private final int mSecondarySortedColumnIndex;

	/**
	 * Gets or creates view holder object.
	 *
	 * @param convertView convertView passed in getView.
	 * @return View holder.
	 */
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = getViewHolder(convertView, new ViewHolder());
			convertView.setTag(holder);
		}
		return holder;
	}

	/**
	 * Optional method called during view holder creation. Use it to initialize
	 * it.
	 *
	 * @param view   convertView passed in getView.
	 * @param holder New view holder.
	 * @return View holder.
	 */
	protected ViewHolder getViewHolder(View view, ViewHolder holder) {
		holder.section = view.findViewById(R.id.section);
		return holder;
	}

	/**
	 * Creates instance fo the adapter with undefined cursor.
	 *
	 * @param context               Context.
	 * @param itemLayoutRes         Resource ID of the layout file.
	 * @param sortedColumnIndex     The column to search for the sort string.
	 * @param secondarySortedColumn The optional second column to search for
	 *                              sorting the sort string.
	 */
	public SectionCursorAdapter(Context context, int itemLayoutRes,
	                            int sortedColumnIndex, int secondarySortedColumn) {
		super(context, itemLayoutRes, null, true);
		mSortedColumnIndex = sortedColumnIndex;
		mSecondarySortedColumnIndex = secondarySortedColumn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = getViewHolder(view);

		int sectionIndex = getSectionForPosition(position);
		if (position == getPositionForSection(sectionIndex)) {
			if (holder.section instanceof ViewStub) {
				holder.section = ((ViewStub) holder.section).inflate();
				holder.header = (TextView) holder.section.findViewById(R.id.header);
			} else {
				holder.section.setVisibility(View.VISIBLE);
			}

			int sectionCount = mIndexer.getSections().length;
			if (sectionIndex >= 0 && sectionCount > 0 && sectionIndex < sectionCount) {
				holder.header.setText((String) mIndexer.getSections()[sectionIndex]);
			} else {
				holder.header.setText("");
			}
		} else {
			holder.section.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Sets new cursor.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		if (mIndexer == null) {
			mIndexer = new SafeAlphabetIndexer(cursor, mSortedColumnIndex,
					mSecondarySortedColumnIndex);
		} else {
			mIndexer.setCursor(cursor);
		}
	}

	/**
	 * Gets position of section.
	 *
	 * @param sectionIndex Index of section.
	 * @return Position of section with sectionIndex.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int position = 0;
		try {
			position = mIndexer.getPositionForSection(sectionIndex);
		} catch (Exception e) {
			Log.error(TAG, "getPositionForSection(%d) thrown %s",
					sectionIndex, e);
		}
		return position;
	}

	/**
	 * Gets section index of position (inverse of getPositionForSection).
	 *
	 * @param position Position.
	 * @return Section index.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		try {
			section = mIndexer.getSectionForPosition(position);
		} catch (Exception e) {
			Log.error(TAG, "getSectionForPosition(%d) thrown %s",
					position, e);
		}
		return section;
	}

	/**
	 * Gets sections array
	 *
	 * @return Array of sections.
	 */
	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}
}
