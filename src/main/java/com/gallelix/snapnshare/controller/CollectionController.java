/*
 * Static gateway to the collection table: each method opens the shared CollectionDbAdapter, runs
 * one query or write, turns cursor rows into Collection or SearchItem objects, and closes the
 * cursor and adapter before returning. Because every call opens and closes the adapter itself,
 * callers need no setup or teardown order between calls. The context and adapter are captured
 * once, when the class is first initialized, so a later change to MyConfig.APP_CONTEXT is not seen
 * here. Snapshot counts go through a separate snapshot adapter rather than this one.
 */
package com.gallelix.snapnshare.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gallelix.snapnshare.database.CollectionDbAdapter;
import com.gallelix.snapnshare.database.DbEntity;
import com.gallelix.snapnshare.database.SnapshotDbAdapter;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.SearchItem;
import com.gallelix.snapnshare.utils.MyConfig;

import java.util.ArrayList;

public class CollectionController {

	private static Context mContext = MyConfig.APP_CONTEXT;
	/**
	 * Shared by every method in this class except getNumberOfSnapshots; each of those methods
	 * pairs its own open() with close().
	 */
	private static CollectionDbAdapter mDbAdapter = new CollectionDbAdapter(mContext);

	public static ArrayList<Collection> retrieveAllCollections() {
		mDbAdapter.open();
		ArrayList<Collection> retval = new ArrayList<Collection>();
		Cursor cursor = mDbAdapter.fetchAllEntries();

		if (null != cursor && cursor.getCount() > 0) {
			// Walks every row once; a zero-count cursor skips the loop, so an empty table returns
			// an empty list rather than null.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Columns are looked up by name, so their order in the query does not matter; _id,
				// collectionID, name and timestamp are passed in the order the Collection
				// constructor takes them.
				Collection item = new Collection(cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("collectionID")),
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getLong(cursor.getColumnIndex("timestamp")));
				retval.add(item);
			}
		}
		cursor.close();
		mDbAdapter.close();

		return retval;
	}

	/**
	 * Uses the same row mapping as retrieveAllCollections; only the adapter query differs, so the
	 * list order comes from fetchAllEntriesByAlphaOrder.
	 */
	public static ArrayList<Collection> retrieveAllCollectionsByAlphaOrder() {
		mDbAdapter.open();
		ArrayList<Collection> retval = new ArrayList<Collection>();
		Cursor cursor = mDbAdapter.fetchAllEntriesByAlphaOrder();

		if (null != cursor && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Collection item = new Collection(cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("collectionID")),
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getLong(cursor.getColumnIndex("timestamp")));
				retval.add(item);
			}
		}
		cursor.close();
		mDbAdapter.close();

		return retval;
	}

	public synchronized static Collection retrieveCollection(String collectionid) {
		mDbAdapter.open();
		Collection retval = null;
		Cursor cursor = mDbAdapter.fetchEntry(collectionid);

		if (null != cursor && cursor.getCount() > 0) {
			// Only one row is read, and the id passed in is reused instead of the collectionID
			// column; when nothing matches, null is returned.
			retval = new Collection(cursor.getLong(cursor.getColumnIndex("_id")), collectionid,
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getLong(cursor.getColumnIndex("timestamp")));
		}
		cursor.close();
		mDbAdapter.close();

		return retval;
	}

	public synchronized static boolean doesCollectionExist(String collectionid) {
		boolean retval = false;
		// retrieveCollection is also synchronized on the class lock this method already holds;
		// Java locks are reentrant, so this nested call does not deadlock.
		Collection c = retrieveCollection(collectionid);
		if (c != null) {
			retval = true;
		}
		return retval;

	}

	public static ArrayList<SearchItem> searchCollection(String query) {
		mDbAdapter.open();
		ArrayList<SearchItem> retval = new ArrayList<SearchItem>();
		Cursor cursor = mDbAdapter.searchEntry(query);

		if (null != cursor && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Collection hits put collectionID in the first slot and leave the second null,
				// the mirror of the layout used for comment hits in CommentController.
				SearchItem item = new SearchItem(cursor.getString(cursor.getColumnIndex("collectionID")),
						null, cursor.getString(cursor.getColumnIndex("name")),
						SearchItem.TYPE_COLLECTION);
				retval.add(item);
			}
		}
		cursor.close();
		mDbAdapter.close();

		return retval;
	}

	/** insert collection. returns databaseid for inserted collection */
	public synchronized static long insertCollection(Collection collection) {
		mDbAdapter.open();

		ContentValues values = DbEntity.CollectionTable.getContentValues(collection);
		long retval = mDbAdapter.createEntry(values);

		mDbAdapter.close();

		return retval;
	}

	/** delete a Collection */
	public synchronized static boolean deleteCollection(String collectionid) {
		mDbAdapter.open();

		boolean retval = mDbAdapter.deleteEntry(collectionid);

		mDbAdapter.close();

		return retval;
	}

	public static int getNumberOfSnapshots(String collectionid) {
		// Creates a fresh snapshot adapter on every call instead of using mDbAdapter, and opens
		// and closes it within the call.
		SnapshotDbAdapter mSnapshotDbAdapter = new SnapshotDbAdapter(mContext);
		mSnapshotDbAdapter.open();
		int retval = mSnapshotDbAdapter.fetchNumberOfSnapshots(collectionid);
		mSnapshotDbAdapter.close();
		return retval;
	}

}
