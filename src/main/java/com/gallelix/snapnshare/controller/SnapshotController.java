/*
 * Static access to stored snapshots through one shared SnapshotDbAdapter, which each method opens
 * and closes around a single query or write. Reads build Snapshot objects from the _id,
 * snapshotID, timestamp and collectionID columns, and writes pass ContentValues from
 * DbEntity.SnapshotTable. Lookup by snapshot id backs both the existence check and single
 * retrieval. The per-collection fetch and delete serve the collection delete flow, which removes
 * tags and comments for each snapshot first.
 */
package com.gallelix.snapnshare.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gallelix.snapnshare.database.DbEntity;
import com.gallelix.snapnshare.database.SnapshotDbAdapter;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyConfig;

import java.util.ArrayList;

public class SnapshotController {

	private static Context mContext = MyConfig.APP_CONTEXT;
	private static SnapshotDbAdapter mDbAdapter = new SnapshotDbAdapter(mContext);

	public synchronized static ArrayList<Snapshot> retrieveSnapshots(String collectionid) {
		mDbAdapter.open();
		ArrayList<Snapshot> retval = new ArrayList<Snapshot>();
		// Returns an empty list, not null, when the cursor has no rows.
		Cursor cursor = mDbAdapter.fetchEntriesForCollection(collectionid);
		if (null != cursor && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Snapshot item = new Snapshot(cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("snapshotID")),
						cursor.getLong(cursor.getColumnIndex("timestamp")), cursor.getString(cursor
								.getColumnIndex("collectionID")));
				retval.add(item);
			}
		}
		cursor.close();
		mDbAdapter.close();
		return retval;
	}

	public synchronized static long insertSnapshot(Snapshot snapshot) {
		mDbAdapter.open();

		ContentValues values = DbEntity.SnapshotTable.getContentValues(snapshot);
		long retval = mDbAdapter.createEntry(values);

		mDbAdapter.close();

		return retval;
	}

	public synchronized static boolean updateSnapshot(Snapshot snapshot) {
		mDbAdapter.open();

		ContentValues values = DbEntity.SnapshotTable.getContentValues(snapshot);
		// The row is located by the Snapshot's database id, not its snapshotID string, and all
		// columns from getContentValues are written.
		boolean retval = mDbAdapter.updateEntry(snapshot.getDatabaseID(), values);

		mDbAdapter.close();

		return retval;
	}

	// delete a Snapshot
	public static boolean deleteSnapshot(String snapshotID) {

		mDbAdapter.open();

		boolean retval = mDbAdapter.deleteEntry(snapshotID);

		mDbAdapter.close();

		return retval;
	}

	// delete all snapshots for a collection
	public static boolean deleteSnapshotsForCollection(String collectionid) {
		boolean retval;

		mDbAdapter.open();

		// Removes snapshot rows only; tags and comments keyed by snapshot id are deleted through
		// their own controllers.
		retval = mDbAdapter.deleteEntriesForCollection(collectionid);

		mDbAdapter.close();

		return retval;
	}


	/**
	 * does snapshot exist on db already?
	 */
	public synchronized static boolean doesSnapshotExist(String snapshotID){
		
		mDbAdapter.open();
		boolean retval = false;
		
		Cursor cursor = mDbAdapter.fetchEntry(snapshotID);
		
		// Any row count above zero means the snapshot exists; the row's contents are not read.
		if (cursor.getCount() > 0) {
			retval = true;
		}
		
		cursor.close();
		mDbAdapter.close();
		return retval;
	}

	public synchronized static Snapshot retrieveSnapshotByID(String snapshotID) {
		mDbAdapter.open();
		Snapshot retval = null;
		
		Cursor cursor = mDbAdapter.fetchEntry(snapshotID);
				
		// Unlike doesSnapshotExist, the matching row is returned as a Snapshot, and null is
		// returned when there is none.
		if (null != cursor && cursor.getCount() > 0) {
			retval = new Snapshot(cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("snapshotID")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getString(cursor.getColumnIndex("collectionID"))
			);
		}
		
		cursor.close();
		mDbAdapter.close();
		return retval;
	}

}
