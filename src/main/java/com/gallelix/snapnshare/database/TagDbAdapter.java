package com.gallelix.snapnshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the Tags table, one row per snapshot and tag pair. open() must be called first, and
 * callers close the cursors returned.
 */
public class TagDbAdapter {

	private static final String myTableName = "Tags";
	private static final String myColumns[] = DbEntity.TagTable.getColumns();
	

	private SQLiteDatabase database;
	private Context context;
	private DbHelper dbHelper;
	private static final String myRowIdKey = "_id";
	private static final String myOrderByColumn = "tagname";

	public TagDbAdapter(Context context) {
		this.context = context;
	}

	public TagDbAdapter open() throws SQLException {
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Create a new database entry.
	 * 
	 */
	public long createEntry(ContentValues values) {
		return database.insert(myTableName, null, values);
	}

	/** 
	 * Update an existing entry in the database.
	 * 
	 */
	public boolean updateEntry(long rowId,ContentValues values) {
		int noofrowsupdated = database.update(myTableName, values, myRowIdKey + "=" + rowId, null);
		return noofrowsupdated > 0;
	}

	/**
	 * Delete an existing entry in the database.
	 * 
	 */
	public boolean deleteEntry(long rowId) {
		int noofrowsdeleted = database.delete(myTableName, myRowIdKey + "=" + rowId, null);
		return noofrowsdeleted > 0;
	}
	
	public boolean deleteEntry(ContentValues values) {
		// Both snapshotID and tagname must match, and every duplicate of that pair is removed. A
		// missing key becomes the text "null", so it matches nothing.
		int noofrowsdeleted = database.delete(myTableName, "snapshotID=? and tagname=?", new String[] {String.valueOf(values.getAsString("snapshotID")), String.valueOf(values.getAsString("tagname"))});
		return noofrowsdeleted > 0;
	}
	
	/**
	 * Delete all the entries in the database for the given snapshot.
	 * 
	 */
	public boolean deleteEntriesForSnapshot(String snapshotid) {
		// The trailing space in the clause has no effect on the match.
		int noofrowsdeleted = database.delete(myTableName, "snapshotID=? ", new String[] {String.valueOf(snapshotid)});
		return noofrowsdeleted > 0;
	}
	
	/**
	 * Retrieve all the entries in the database.
	 * 
	 */
	public Cursor fetchAllEntries() {
		return database.query(myTableName, myColumns, null, null, null, null, myOrderByColumn);
	}
	
	/**
	 * Retrieve all the entries in the database for the given snapshot.
	 * 
	 */
	public Cursor fetchEntries(String snapshotID) {
		return database.query(myTableName, myColumns, "snapshotID=?", new String[] {String.valueOf(snapshotID)}, null, null, myOrderByColumn);
	}

	
	/**
	 * Retrieve the entries whose tag name contains the given text.
	 * 
	 */
	public Cursor searchEntries(String query) {
		// The text is wrapped in % for a substring match. Any % or _ inside the query still act as
		// wildcards, and an empty query returns every tag row.
		return database.query(myTableName, myColumns, "tagname LIKE ?", new String[] {"%" + query + "%"}, null, null, myOrderByColumn);
	}
	
	/**
	 * Retrieve the distinct tag names in the database.
	 * 
	 */
	public Cursor fetchAllTagNames() {
		// Distinct on tagname alone, so a tag used on many snapshots appears once, in alphabetical
		// order.
		return database.query(true, myTableName, new String[] {"tagname"} , null, null, null, null, myOrderByColumn, null);
	}
	
	/**
	 * Check whether the given tag exists for the given snapshot.
	 * 
	 */
	public boolean doesTagExist(ContentValues values) {
		// Only _id is selected because only the row count is needed.
		Cursor mCursor = database.query(myTableName, new String[] {myRowIdKey}, "snapshotID=? and tagname=?", new String[] {String.valueOf(values.getAsString("snapshotID")), String.valueOf(values.getAsString("tagname"))}, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		boolean retval = mCursor.getCount() > 0;
		mCursor.close();
		return retval;
	}

	/**
	 * Retrieve a single entry in the database.
	 * 
	 */
	public Cursor fetchEntry(long rowId) throws SQLException {
		Cursor mCursor = database.query(true, myTableName, myColumns, myRowIdKey + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
}
