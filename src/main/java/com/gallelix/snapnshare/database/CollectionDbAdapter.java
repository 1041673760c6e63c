/*
 * Runs SQL against the Collections table. open() builds a new DbHelper and takes a writable
 * database that every other method uses, so open() must come first, and close() releases the
 * helper afterwards. Rows are addressed either by the numeric _id or by the collection ID string.
 * String values are placed inside quoted SQL literals after escape() doubles their single quotes.
 * fetchEntry and searchEntry move their cursor to the first row before returning it.
 */
package com.gallelix.snapnshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.gallelix.snapnshare.database.DbEntity.CollectionTable;

public class CollectionDbAdapter {
	
	private static final String myTableName = CollectionTable.TABLE_NAME;
	private static final String myRowIdKey = CollectionTable.KEY_ROWID;
	/**
	 * Newest collections first; fetchAllEntries uses this order.
	 */
	private static final String myOrderByColumn = CollectionTable.KEY_TIMESTAMP+" DESC";
	private static final String[] myColumns = CollectionTable.getColumns();
	
	private Context context;
	private SQLiteDatabase database;
	private DbHelper dbHelper;

	public CollectionDbAdapter(Context context)
	{
		this.context = context;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value)
	{
		// Example: it's becomes it''s, and null is passed through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public synchronized CollectionDbAdapter open() throws SQLException 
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
		// update and delete return the number of rows changed, so true means at least one row
		// matched. A collection ID string that matches several rows changes all of them.
		return database.update(myTableName, values, myRowIdKey + '=' + rowId, null) > 0;
	}
	
	public boolean updateEntry(String collectionid, ContentValues values) 
	{
		return database.update(myTableName, values, CollectionTable.KEY_COLLECTION_ID + "='" + escape(collectionid) + "'", null) > 0;
	}

	public boolean deleteEntry(long rowId) 
	{
		return database.delete(myTableName, myRowIdKey + '=' + rowId, null) > 0;
	}
	
	public synchronized boolean deleteEntry(String collectionid) 
	{
		return database.delete(myTableName, CollectionTable.KEY_COLLECTION_ID + "='" + escape(collectionid)+"'", null) > 0;
	}

	public Cursor fetchAllEntries() 
	{
		return database.query(myTableName, myColumns, null, null, null, null, myOrderByColumn);
	}
	
	public Cursor fetchAllEntriesByAlphaOrder() 
	{
		// Orders by name ascending instead of by timestamp.
		return database.query(myTableName, myColumns, null, null, null, null, CollectionTable.KEY_NAME);
	}
	
	public Cursor fetchEntry(long rowId) throws SQLException 
	{
		// The first argument, true, makes the query DISTINCT.
		Cursor mCursor = 
			database.query(true, myTableName, myColumns, myRowIdKey + '=' + rowId, 
					null, null, null, null, null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	public Cursor searchEntry(String query) throws SQLException 
	{
		// LIKE with '%' on both sides matches the query anywhere in the name. escape() handles
		// quotes only, so % and _ in the query still act as wildcards.
		Cursor mCursor = 
			database.query(true, myTableName, myColumns, CollectionTable.KEY_NAME + " LIKE '%" + escape(query) + "%'" , 
					null, null, null, null, null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	public Cursor fetchEntry(String collectionid) throws SQLException 
	{
		Cursor mCursor = 
			database.query(true, myTableName, myColumns, CollectionTable.KEY_COLLECTION_ID + "='" + escape(collectionid)+"'", 
					null, null, null, null, null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	

}
