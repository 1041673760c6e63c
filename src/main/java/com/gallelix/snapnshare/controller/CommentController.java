/*
 * Static access to stored comments through one shared CommentDbAdapter, which every method opens
 * and closes around a single query or write. Reads map rows to Comment or SearchItem objects, and
 * writes pass ContentValues built by DbEntity.CommentTable. Removing all of a snapshot's comments
 * is a separate call, which the collection delete flow makes for each snapshot next to the tag
 * delete.
 */
package com.gallelix.snapnshare.controller;

import android.content.Context;
import android.database.Cursor;

import com.gallelix.snapnshare.database.CommentDbAdapter;
import com.gallelix.snapnshare.database.DbEntity;
import com.gallelix.snapnshare.entity.Comment;
import com.gallelix.snapnshare.entity.SearchItem;
import com.gallelix.snapnshare.utils.MyConfig;

import java.util.ArrayList;

public class CommentController {
	
    private static Context mContext = MyConfig.APP_CONTEXT;
    private static CommentDbAdapter mDbAdapter = new CommentDbAdapter(mContext);
    
    public static ArrayList<Comment> retrieveComments(String snapshotID) {
    	
    	ArrayList<Comment> retval = new ArrayList<Comment>();
    	mDbAdapter.open();
    	
    	Cursor cursor = mDbAdapter.fetchEntries(snapshotID);
    	if (null != cursor && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// The snapshot id comes from the argument rather than from a column, so each
				// Comment carries exactly the id the caller asked for.
				Comment item = new Comment(cursor.getString(cursor.getColumnIndex("username")),
						cursor.getString(cursor.getColumnIndex("msg")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						snapshotID
						);
				retval.add(item);
			}
		}
    	cursor.close();
    	mDbAdapter.close();
    	return retval;
    }
    
    public static ArrayList<SearchItem> searchComments(String query) {
    	
    	ArrayList<SearchItem> retval = new ArrayList<SearchItem>();
    	mDbAdapter.open();
    	
    	Cursor cursor = mDbAdapter.searchEntries(query);
    	if (null != cursor && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Comment hits leave the first slot null and put the owning snapshotID second, the
				// reverse of collection hits.
				SearchItem item = new SearchItem(
						null,
						cursor.getString(cursor.getColumnIndex("snapshotID")),
						cursor.getString(cursor.getColumnIndex("msg")),
						SearchItem.TYPE_COMMENT
						);
				retval.add(item);
			}
		}
    	cursor.close();
    	mDbAdapter.close();
    	return retval;
    }

    public synchronized static long insertComment(Comment comment) {
    	
    	long retval;
    	
    	mDbAdapter.open();
    	
    	// The comment is converted to ContentValues by DbEntity.CommentTable, and the adapter's
    	// return value is handed back unchanged.
    	retval = mDbAdapter.createEntry(DbEntity.CommentTable.getContentValues(comment));
    	
    	mDbAdapter.close();
    	return retval;
    }
    
    // delete a comment
	public static boolean deleteComment(Comment comment) {
		
		mDbAdapter.open();
		
		// The row to delete is matched using the whole Comment converted to ContentValues, not a
		// single id.
		boolean retval = mDbAdapter.deleteEntry(DbEntity.CommentTable.getContentValues(comment));
		
		mDbAdapter.close();
		
		return retval;
	}
	
	// delete all comments for a snapshot
	public static boolean deleteCommentsForSnapshot(String snapshotid) {
		boolean retval;
		
		mDbAdapter.open();
		
		// Clears every comment stored under this snapshot id in one adapter call.
		retval = mDbAdapter.deleteEntriesForSnapshot(snapshotid);
		
		mDbAdapter.close();
		
		return retval;
	}
    

}
