package cz.dorvezo.module.contact.ui;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;

/**
 * Japanese contacts are queried from the data table, which has no "_id" column
 * for the list adapter: the raw contact id (first column) serves as the row id.
 */
class JapaneseCursorWrapper extends CursorWrapper {

	JapaneseCursorWrapper(Cursor cursor) {
		super(cursor);
	}

	@Override
	public int getColumnIndex(String columnName) {
		return BaseColumns._ID.equals(columnName) ? ContactListActivity.ID_COLUMN_INDEX : super.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
		return BaseColumns._ID.equals(columnName) ? ContactListActivity.ID_COLUMN_INDEX : super.getColumnIndexOrThrow(columnName);
	}
}
