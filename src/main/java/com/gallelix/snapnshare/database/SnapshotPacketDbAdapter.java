/*
 * Reads and writes the SnapshotPackets table, where each snapshot is stored as rows keyed by
 * snapshotID and packetSeq. open() builds a DbHelper and a writable database that every other
 * method uses, so it must be called first, and close() releases it. Queries return cursors ordered
 * by packet sequence, or by stored timestamp to find the oldest or newest packet. A count method
 * reports how many packet rows exist for a snapshot. The caller owns the returned cursors and must
 * close them.
 */
package com.gallelix.snapnshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SnapshotPacketDbAdapter {

	private static final String myTableName = "SnapshotPackets";
	private static final String myColumns[] = DbEntity.SnapshotPacketTable.getColumns();

	private SQLiteDatabase database;
	private Context context;
	private DbHelper dbHelper;
	private static final String myRowIdKey = "_id";
	/**
	 * Ascending packetSeq, so packet lists come back in sequence order.
	 */
	private static final String myOrderByColumn = "packetSeq";

	public SnapshotPacketDbAdapter(Context context) {
		this.context = context;
	}
	
	public synchronized SnapshotPacketDbAdapter open() throws SQLException {
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper and the database from open; open must be called again before further use.
	 */
	public void close() {
		dbHelper.close();
	}

	public long createEntry(ContentValues values) {
		return database.insert(myTableName, null, values);
	}

	public boolean updateEntry(long rowId,ContentValues values) {
		int noofrowsupdated = database.update(myTableName, values, myRowIdKey + "=" + rowId, null);
		return noofrowsupdated > 0;
	}

	public boolean deleteEntry(long rowId) {
		int noofrowsdeleted = database.delete(myTableName, myRowIdKey + "=" + rowId, null);
		return noofrowsdeleted > 0;
	}
	
	public boolean deletePacketsForSnapshot(String snapshotid) {
		int noofrowsdeleted = database.delete(myTableName, "snapshotID=?", new String[] {String.valueOf(snapshotid)});
		return noofrowsdeleted > 0;
	}
	
	public Cursor fetchAllPackets() {
		return database.query(myTableName, myColumns, null, null, null, null, myOrderByColumn);
	}
	
	public Cursor fetchPacketsForSnapshot(String snapshotid) {
		return database.query(myTableName, myColumns, "snapshotID=?", new String[] {String.valueOf(snapshotid)}, null, null, myOrderByColumn);
	}
	
	public Cursor fetchEntry(long rowId) throws SQLException {
		// moveToFirst puts the cursor on the single matching row; when no row matches, the cursor
		// is empty and moveToFirst returns false.
		Cursor mCursor = database.query(true, myTableName, myColumns, myRowIdKey + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchSnapshotPacket(String snapshotID, int packetSeq) throws SQLException {
		// Only snapshotID is bound; the int packetSeq is appended directly, for example
		// "snapshotID=? and packetSeq=3".
		Cursor mCursor = database.query(myTableName, myColumns, "snapshotID=? and packetSeq=" + packetSeq, new String[] {String.valueOf(snapshotID)}, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public synchronized Cursor fetchEarliestPacketForSnapshot(String snapshotid) throws SQLException {
		// Sorting by timestamp ascending with limit "1" returns only the oldest stored packet,
		// which is not necessarily packetSeq 0.
		Cursor mCursor = database.query(true, myTableName, myColumns, "snapshotID=?", new String[] {String.valueOf(snapshotid)}, null, null, "timestamp", "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public synchronized int fetchNumberOfReceivedPacketsForSnapshot(String snapshotid) throws SQLException {
		Cursor mCursor = database.query(true, myTableName, myColumns, "snapshotID=?", new String[] {String.valueOf(snapshotid)}, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		// getCount gives the number of stored rows for the snapshot, or 0 if there are none; the
		// cursor is closed here because only the count is returned.
		int retval = mCursor.getCount();
		mCursor.close();
		return retval;
	}
	
	public synchronized Cursor fetchLatestPacketForSnapshot(String snapshotid) throws SQLException {
		// The same query as the earliest-packet one, but sorted descending, so the most recently
		// stored packet is returned.
		Cursor mCursor = database.query(true, myTableName, myColumns, "snapshotID=?", new String[] {String.valueOf(snapshotid)}, null, null, "timestamp DESC", "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	
}
