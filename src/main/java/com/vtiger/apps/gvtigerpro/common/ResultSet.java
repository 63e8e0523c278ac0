/*
 * Wraps an optional Android Cursor and the insert row id of one statement. Callers loop with next,
 * read columns of the current row by name, and must call close to release the cursor.
 */
package com.vtiger.apps.gvtigerpro.common;

import android.database.Cursor;

import org.codehaus.jackson.JsonNode;

/**
 * The result of a StoreManager statement: a cursor over the selected rows, if any, and the row id
 * of an insert. A null cursor is an empty result. Getters read the current row by column name.
 */
public class ResultSet {

	private final Cursor mCursor;
	private final long mLastInsertId;

	public ResultSet(Cursor cursor, long lastInsertId) {
		mCursor = cursor;
		mLastInsertId = lastInsertId;
	}

	/** Moves to the next row. @return false when there is none. */
	public boolean next() {
		// Must be called before the first getter, because a fresh cursor sits before the first
		// row.
		return mCursor != null && mCursor.moveToNext();
	}

	public void close() {
		if (mCursor != null) {
			mCursor.close();
		}
	}

	public boolean hasColumn(String column) {
		return mCursor != null && mCursor.getColumnIndex(column) != -1;
	}

	public String getString(String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, so call
		// hasColumn first when a column may be absent; all getters also need a non-null cursor.
		return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
	}

	public int getInt(String column) {
		return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
	}

	public long getLong(String column) {
		return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
	}

	/** Reads an integer column: any value other than 0 is true. */
	public boolean getBoolean(String column) {
		return getInt(column) != 0;
	}

	public byte[] getBlob(String column) {
		return mCursor.getBlob(mCursor.getColumnIndexOrThrow(column));
	}

	/** Parses the column's text as JSON. @return null for NULL or empty text. */
	public JsonNode getJsonNode(String column) {
		return JSON.getJsonNode(getString(column));
	}

	/** @return the row id of the inserted row, or -1 when the statement was not an insert. */
	public long lastInsertId() {
		return mLastInsertId;
	}
}
