/*
 * Runs SQL against the Comments table. It inserts rows, updates and deletes them by _id, deletes
 * by exact comment content or by snapshot, and queries all comments, one snapshot's comments or a
 * text search of messages. open() must run before any other call, because it creates the DbHelper
 * and the writable database they use; close() releases the helper. String values go into quoted
 * SQL literals after escape() doubles their single quotes.
 */
package com.gallelix.snapnshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.gallelix.snapnshare.database.DbEntity.CommentTable;

public class CommentDbAdapter {

	private static final String myTableName = CommentTable.TABLE_NAME;
	private static final String myRowIdKey = CommentTable.KEY_ROWID;
	/**
	 * Newest first, for fetchAllEntries, fetchEntries and searchEntries.
	 */
	private static final String myOrderByColumn = CommentTable.KEY_TIMESTAMP+" DESC";
	private static final String[] myColumns = CommentTable.getColumns();
	
	private Context context;
	private SQLiteDatabase database;
	private DbHelper dbHelper;

	public CommentDbAdapter(Context context)
	{
		this.context = context;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	public CommentDbAdapter open() throws SQLException 
	{
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		dbHelper.close();
	}

	public long createEntry(ContentValues values) 
	{
		return database.insert(myTableName, null, values);
	}

	public boolean updateEntry(long rowId, ContentValues values) 
	{
		return database.update(myTableName, values, myRowIdKey + '=' + rowId, null) > 0;
	}
	
	// return boolean representing whether entry is successfully deleted
	public boolean deleteEntry(long rowId) 
	{
		return database.delete(myTableName, myRowIdKey + '=' + rowId, null) > 0;
	}
	
	// return boolean representing whether entry is successfully deleted
	public boolean deleteEntry(ContentValues values) 
	{
		// A comment is matched on snapshot ID, user name, message and timestamp together, and
		// every identical row is deleted. The timestamp goes in unquoted as a number, for example
		// timestamp=42.
		return database.delete(myTableName, 
								CommentTable.KEY_SNAPSHOTID + "='" + escape(values.getAsString(CommentTable.KEY_SNAPSHOTID)) +"'"+" and "+
								CommentTable.KEY_USERNAME + "='" + escape(values.getAsString(CommentTable.KEY_USERNAME)) + "'"+" and "+
								CommentTable.KEY_MSG + "='" + escape(values.getAsString(CommentTable.KEY_MSG)) + "'"+" and "+
								CommentTable.KEY_TIMESTAMP + "=" + values.getAsString(CommentTable.KEY_TIMESTAMP), null) > 0;
	}
	
	public boolean deleteEntriesForSnapshot(String snapshotid) 
	{
		// Removes every comment of the snapshot; returns false when there were none.
		return database.delete(myTableName, CommentTable.KEY_SNAPSHOTID + "='" + escape(snapshotid)+"' ", null) > 0;
	}

	public Cursor fetchAllEntries() 
	{
		return database.query(myTableName, myColumns, null,
				null, null, null, myOrderByColumn);
	}
	
	public Cursor fetchEntries(String snapshotID) 
	{
		return database.query(myTableName, myColumns, CommentTable.KEY_SNAPSHOTID+"='"+escape(snapshotID)+"'",
				null, null, null, myOrderByColumn);
	}
	
	public Cursor searchEntries(String query) 
	{
		// Matches the text anywhere in the message; % and _ in the query remain LIKE wildcards.
		return database.query(myTableName, myColumns, CommentTable.KEY_MSG+" LIKE '%"+ escape(query) +"%'",
				null, null, null, myOrderByColumn);
	}
	
	public Cursor fetchEntry(long rowId) throws SQLException 
	{
		Cursor mCursor = 
			database.query(true, myTableName, myColumns, myRowIdKey + '=' + rowId, 
					null, null, null, null, null);
		
		// moveToFirst returns false when no row matches, and that result is ignored here; the
		// cursor is returned either way.
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
}
