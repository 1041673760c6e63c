/*
 * Reads, searches, checks and writes snapshot tags through one shared TagDbAdapter, turning cursor
 * rows into Tag, String or SearchItem values. Each method opens the adapter, makes one adapter
 * call and closes it before returning. A tag is identified by its snapshot ID and tag name, which
 * DbEntity.TagTable.getContentValues packs for the existence check, the insert and the delete.
 */
package com.gallelix.snapnshare.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gallelix.snapnshare.database.DbEntity;
import com.gallelix.snapnshare.database.TagDbAdapter;
import com.gallelix.snapnshare.entity.SearchItem;
import com.gallelix.snapnshare.entity.Tag;
import com.gallelix.snapnshare.utils.MyConfig;

import java.util.ArrayList;

public class TagController {
	
	//***************************************************** static variables
	private static Context mContext = MyConfig.APP_CONTEXT;
	/**
	 * Created once at class initialisation from MyConfig.APP_CONTEXT, which must be set before
	 * this class is first used.
	 */
	private static TagDbAdapter mDbAdapter = new TagDbAdapter(mContext);
	
	//****************************************************** static methods
	public static ArrayList<Tag> retrieveTags(String snapshotID){
		
		ArrayList<Tag> retval = new ArrayList<Tag>();
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.fetchEntries(snapshotID);
		
		// A null or empty cursor yields an empty list. Each row becomes a Tag carrying the
		// snapshot ID that was passed in, not one read from the row.
		if(null!=cursor && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
					// create item
					Tag item = new Tag(cursor.getString(cursor.getColumnIndex(DbEntity.TagTable.KEY_TAGNAME)),snapshotID);
					retval.add(item);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		mDbAdapter.close();
		
		return retval;
	}
	
	public static ArrayList<String> retrieveAllTagNames(){
		
		ArrayList<String> retval = new ArrayList<String>();
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.fetchAllTagNames();
		
		// Names are added as the cursor returns them, with no de-duplication here.
		if(null!=cursor && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
					// create item
					String item = cursor.getString(cursor.getColumnIndex(DbEntity.TagTable.KEY_TAGNAME));
					retval.add(item);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		mDbAdapter.close();
		
		return retval;
	}
	
	public static ArrayList<SearchItem> searchTags(String query){
		
		ArrayList<SearchItem> retval = new ArrayList<SearchItem>();
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.searchEntries(query);
		
		// Each match becomes a SearchItem of TYPE_TAG holding the row's snapshot ID and tag name,
		// with null as its first argument.
		if(null!=cursor && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
					// create item
					SearchItem item = new SearchItem(null, cursor.getString(cursor.getColumnIndex(DbEntity.TagTable.KEY_SNAPSHOTID)), cursor.getString(cursor.getColumnIndex(DbEntity.TagTable.KEY_TAGNAME)),SearchItem.TYPE_TAG);
					retval.add(item);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		mDbAdapter.close();
		return retval;
	}
	
	public static boolean doesTagExist(Tag tag){
		mDbAdapter.open();
		// The tag is reduced to its snapshot ID and tag name, and the adapter decides existence
		// from those two values.
		ContentValues values = DbEntity.TagTable.getContentValues(tag);
		boolean retval = mDbAdapter.doesTagExist(values);
		mDbAdapter.close();
		return retval;
	}

	/**
	 * insertTag is the one method here synchronized on the class; it returns the adapter's result
	 * for the new row.
	 */
	public static synchronized long insertTag(Tag tag){
		mDbAdapter.open();
		
		long retval = mDbAdapter.createEntry(DbEntity.TagTable.getContentValues(tag));
		
		mDbAdapter.close();
		
		return retval;
	}
	
	public static boolean deleteTag(Tag tag){
		mDbAdapter.open();
		
		// Matches on the same snapshot ID and tag name values that doesTagExist uses; returns the
		// adapter's boolean.
		boolean retval = mDbAdapter.deleteEntry(DbEntity.TagTable.getContentValues(tag));
		
		mDbAdapter.close();
		
		return retval;
	}
	
	public static boolean deleteTagsForSnapshot(String snapshotid){
		mDbAdapter.open();
		
		boolean retval = mDbAdapter.deleteEntriesForSnapshot(snapshotid);
		
		mDbAdapter.close();
		
		return retval;
	}
}
