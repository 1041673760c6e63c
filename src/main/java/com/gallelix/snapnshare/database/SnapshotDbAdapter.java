package com.gallelix.snapnshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the Snapshots table. open() must be called before any other method, and every cursor
 * returned must be closed by the caller.
 */
public class SnapshotDbAdapter {

	private static final String myTableName = "Snapshots";
	private static final String myColumns[] = DbEntity.SnapshotTable.getColumns();
	


	private SQLiteDatabase database;
	private Context context;
	private DbHelper dbHelper;
	private static final String myRowIdKey = "_id";
	private static final String myOrderByColumn = "timestamp DESC";

	public SnapshotDbAdapter(Context context) {
		this.context = context;
	}
	
	public synchronized SnapshotDbAdapter open() throws SQLException {
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public synchronized void close() {
		dbHelper.close();
	}
	
	/**
	 * Create a new database entry.
	 * 
	 */
	public synchronized long createEntry(ContentValues values) {
		return database.insert(myTableName, null, values);
	}

	/** 
	 * Update an existing entry in the database.
	 * 
	 */
	public boolean updateEntry(long rowId,ContentValues values) {
		// Returns true if at least one row changed. The row ID is a long, so concatenating it into
		// the where clause gives a plain number.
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
	
	/**
	 * Delete an existing entry in the database.
	 * 
	 */
	public boolean deleteEntry(String snapshotid) {
		// Removes every row with this snapshot ID. A null ID becomes the text "null" through
		// String.valueOf, so it normally matches nothing and returns false.
		int noofrowsdeleted = database.delete(myTableName, "snapshotID=?", new String[] {String.valueOf(snapshotid)});
		return noofrowsdeleted > 0;
	}
	
	/**
	 * Delete all the entries in the database for the given collection.
	 * 
	 */
	public boolean deleteEntriesForCollection(String collectionid) {
		int noofrowsdeleted = database.delete(myTableName, "collectionID=?", new String[] {String.valueOf(collectionid)});
		return noofrowsdeleted > 0;
	}
	
	/**
	 * Retrieve all the entries in the database.
	 * 
	 */
	public Cursor fetchAllEntries() {
		// Newest snapshots come first.
		return database.query(myTableName, myColumns, null, null, null, null, myOrderByColumn);
	}
	
	/**
	 * Retrieve all the entries in the database for the given collection.
	 * 
	 */
	public synchronized Cursor fetchEntriesForCollection(String collectionid) {
		return database.query(myTableName, myColumns, "collectionID=?", new String[] {String.valueOf(collectionid)}, null, null, myOrderByColumn);
	}

	/**
	 * Retrieve a single entry in the database.
	 * 
	 */
	public Cursor fetchEntry(long rowId) throws SQLException {
		// The cursor is left on its first row. If no row matches, it is empty and the caller must
		// check the count.
		Cursor mCursor = database.query(myTableName, myColumns, myRowIdKey + "=" + rowId, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Count the entries in the database for the given collection.
	 * 
	 */
	public synchronized int fetchNumberOfSnapshots(String collectionid) throws SQLException {
		// Counts by fetching all matching rows. Moving to the first row does not affect getCount.
		Cursor mCursor = database.query(myTableName, myColumns, "collectionID=?", new String[] {String.valueOf(collectionid)}, null, null, myOrderByColumn);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		int retval = mCursor.getCount();
		mCursor.close();
		return retval;
	}
	
	/**
	 * Retrieve a single entry in the database.
	 * 
	 */
	public synchronized Cursor fetchEntry(String snapshotid) throws SQLException {
		// If several rows share the snapshot ID, the newest one is the row positioned first.
		Cursor mCursor = database.query(myTableName, myColumns, "snapshotID=?", new String[] {String.valueOf(snapshotid)}, null, null, myOrderByColumn);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	
}
