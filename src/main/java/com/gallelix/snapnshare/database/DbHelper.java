/*
 * Builds the app's SQLite schema of five tables and seeds it with two collections, one holding ten
 * slide snapshots, some of them with a tag and a comment. On any version change, onUpgrade drops
 * every table, deletes the picture directory and reruns onCreate, so all stored data is lost. The
 * adapters each construct a DbHelper and call getWritableDatabase, which is what runs onCreate or
 * onUpgrade when needed.
 */
package com.gallelix.snapnshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gallelix.snapnshare.utils.MyPicDirectory;

import java.util.Date;
import java.util.UUID;

public class DbHelper extends SQLiteOpenHelper {

	
	private static final String myDatabaseName = "snapnsharedb";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * every table.
	 */
	private static final int myVersion = 12;
	
	// SQL to create the database
	private static final String myDbCreateCollectionTable = "create table Collections (_id integer primary key autoincrement, collectionID text not null, name text not null, timestamp integer not null);";
	/**
	 * Tables reference each other only through the text IDs snapshotID and collectionID, with no
	 * foreign keys, so deleting a snapshot needs a delete in each related table.
	 */
	private static final String myDbCreateSnapshotTable = "create table Snapshots (_id integer primary key autoincrement, snapshotID text not null, timestamp integer not null, collectionID text not null);";
	/**
	 * Each row holds one blob chunk of a snapshot with its sequence number, the last sequence
	 * number and the total byte length.
	 */
	private static final String myDbCreateSnapshotPacketTable = "create table SnapshotPackets (_id integer primary key autoincrement, snapshotID text not null, packetSeq integer not null, lastPacketSeq integer not null, totalByteArrayLength integer not null, packetByteArray blob not null, timestamp integer not null);";
	private static final String myDbCreateCommentTable = "create table Comments (_id integer primary key autoincrement, snapshotID text not null, msg text not null, username text not null, timestamp integer not null);";
	private static final String myDbCreateTagTable = "create table Tags (_id integer primary key autoincrement, snapshotID text not null, tagname text not null);";

	public DbHelper(Context context) {
		super(context, myDatabaseName, null, myVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(myDbCreateCollectionTable);
		db.execSQL(myDbCreateSnapshotTable);
		db.execSQL(myDbCreateSnapshotPacketTable);
		db.execSQL(myDbCreateCommentTable);
		db.execSQL(myDbCreateTagTable);
		
		String collectionid = UUID.randomUUID().toString();
		String name = "New Collection";
		db.insert("Collections", null, DbEntity.CollectionTable.getContentValues(collectionid, name, new Date().getTime()));
		
		
		
		String tag = "Getting Started";
		// collectionid is reassigned here, so the slide snapshots inserted below belong to this
		// second collection, not to "New Collection".
		collectionid = UUID.randomUUID().toString();
		db.insert("Collections", null, DbEntity.CollectionTable.getContentValues(collectionid, tag, new Date().getTime()));

		// Size 11 lets indexes 1 to 10 match the slide numbers; entries 0, 4 and 10 stay null, so
		// slides 4 and 10 get no tag and no comment.
		String[] tags = new String[11];
		tags[1] = "Getting Started";
		tags[2] = "Snapshot Gallery";
		tags[3] = "Zooming Snapshot";
		tags[5] = "Terms";
		tags[6] = "Adding Tags";
		tags[7] = "Posting Comments";
		tags[8] = "Share On Facebook";
		tags[9] = "Deleting Snapshot";
		String[] comments = new String[11];
		comments[1] = "How to get started?";
		comments[2] = "How to view snapshots?";
		comments[3] = "How to zoom in/out for snapshot?";
		comments[5] = "What is a collection and snapshot?";
		comments[6] = "How to manage tags for a snapshot?";
		comments[7] = "How to manage comments for a snapshot?";
		comments[8] = "How to share snapshots on Facebook?";
		comments[9] = "How to delete a snapshot?";
		
		long timestamp = new Date().getTime();
		
		// Counts down while the timestamp rises 1000 ms per step: slide 10 gets t and slide 1 gets
		// t+9000, so the snapshot adapter's "timestamp DESC" order lists slide 1 first.
		for(int i = 10; i>=1; --i) {
			String snapshotid = "Getting_Started_Slide" + i + ".png";
			db.insert("Snapshots", null, DbEntity.SnapshotTable.getContentValues(snapshotid, timestamp, collectionid));
			if(tags[i] != null) {
				db.insert("Tags", null, DbEntity.TagTable.getContentValues(snapshotid, tags[i]));
			}
			if(comments[i] != null) {
				db.insert("Comments", null, DbEntity.CommentTable.getContentValues(snapshotid, comments[i], "App", timestamp));
			}
			timestamp += 1000L;
		}
		
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(myDatabaseName, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS Collections");
		db.execSQL("DROP TABLE IF EXISTS Snapshots");
		db.execSQL("DROP TABLE IF EXISTS SnapshotPackets");
		db.execSQL("DROP TABLE IF EXISTS Comments");
		db.execSQL("DROP TABLE IF EXISTS Tags");
		// The picture directory is cleared along with the tables before the schema is rebuilt.
		MyPicDirectory.deletePicDir();
		// Recreates the tables and the default collections and slides.
		onCreate(db);
	}

}
