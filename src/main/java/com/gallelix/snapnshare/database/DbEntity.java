/*
 * Defines the SQLite schema as constants: the database name and version, and for each of five
 * tables its column names, its create table statement, builders that turn field values or an
 * entity into ContentValues, and a column list used as a query projection. TABLE_NAME and
 * CREATE_TABLE_STATEMENT are package-private, so only code in this package reads them. The column
 * keys are public, and the controllers look up cursor columns by them.
 */
package com.gallelix.snapnshare.database;

import android.content.ContentValues;

import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Comment;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.entity.Tag;

final public class DbEntity {
	
	static final String DATABASE_NAME = "snapnsharedb";
	static final int DATABASE_VERSION = 12;
	
	/**
	 * Each comment row ties a message and a user name to a snapshot ID and a timestamp. All four
	 * are not null, so values built from a null field fail to insert, and SQLiteDatabase.insert
	 * returns -1.
	 */
	final public static class CommentTable {
		
		static final String TABLE_NAME = "Comments";
		
		/**
		 * Every table here declares _id as an autoincrement integer primary key; _id is also the
		 * column name Android's CursorAdapter requires.
		 */
		public static final String KEY_ROWID = "_id";
		public static final String KEY_SNAPSHOTID = "snapshotID";
		public static final String KEY_MSG = "msg";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_TIMESTAMP = "timestamp";
		
		/**
		 * Each key string is both the ContentValues key and the column name, so renaming a key
		 * constant renames the column in tables created afterwards.
		 */
		static final String CREATE_TABLE_STATEMENT = "create table "+ TABLE_NAME +
				" ("+KEY_ROWID+" integer primary key autoincrement, " +
				
				KEY_SNAPSHOTID+" text not null, " +
				KEY_MSG+" text not null, "+
				KEY_USERNAME+" text not null, " +
				KEY_TIMESTAMP+" integer not null" +
				");";
		
		public static final ContentValues getContentValues(
				String snapshotid,
				String msg,
				String username,
				long timestamp){
			
			ContentValues values = new ContentValues();
			
			values.put(KEY_SNAPSHOTID, snapshotid);
			values.put(KEY_MSG, msg);
			values.put(KEY_USERNAME, username);
			values.put(KEY_TIMESTAMP, timestamp);
			
			return values;
		}
		
		/**
		 * Passes the Comment getters in the same order as the four-argument builder.
		 * CommentDbAdapter.deleteEntry reads these same four keys to find a row.
		 */
		public static final ContentValues getContentValues(Comment comment){
			return getContentValues(
					comment.getSnapshotID(),
					comment.getMsg(),
					comment.getUsername(),
					comment.getTimestamp());
		}
		
		/**
		 * This order is the column order of query cursors. The shown readers look columns up by
		 * name with getColumnIndex, so reordering does not move their reads.
		 */
		public static final String[] getColumns(){
			return new String[]{
					KEY_ROWID,
					KEY_SNAPSHOTID,
					KEY_MSG,
					KEY_USERNAME,
					KEY_TIMESTAMP
			};
		}
	}
	
	/**
	 * A tag row pairs a tag name with a snapshot ID. Neither column is unique, so the same pair
	 * can be stored more than once.
	 */
	final public static class TagTable {
		
		static final String TABLE_NAME = "Tags";
		
		public static final String KEY_ROWID = "_id";
		public static final String KEY_SNAPSHOTID = "snapshotID";
		public static final String KEY_TAGNAME = "tagname";
		
		static final String CREATE_TABLE_STATEMENT = "create table "+ TABLE_NAME +
											" ("+
											KEY_ROWID+" integer primary key autoincrement, " +
											
											KEY_SNAPSHOTID+" text not null, " +
											KEY_TAGNAME+" text not null" +
											");";
		
		public static final ContentValues getContentValues(
				String snapshotid,
				String tagname){
			
			ContentValues values = new ContentValues();
			
			values.put(KEY_SNAPSHOTID, snapshotid);
			values.put(KEY_TAGNAME, tagname);
			
			return values;
		}
		
		/**
		 * TagController builds these values for insert, the existence check and delete, so this
		 * pair is how a tag is identified.
		 */
		public static final ContentValues getContentValues(Tag tag){
			return getContentValues(
					tag.getSnapshotID(),
					tag.getTagname());
		}
		
		public static final String[] getColumns(){
			return new String[]{
					KEY_ROWID,
					KEY_SNAPSHOTID,
					KEY_TAGNAME		
			};
		}
	}
	
	/**
	 * Links a snapshot ID to a collection ID with a timestamp. collectionID is not null, so a
	 * snapshot without a collection ID cannot be inserted.
	 */
	final public static class SnapshotTable {
		
		static final String TABLE_NAME = "Snapshots";
		
		public static final String KEY_ROWID = "_id";
		public static final String KEY_SNAPSHOTID = "snapshotID";		
		public static final String KEY_TIMESTAMP = "timestamp";
		public static final String KEY_COLLECTION_ID = "collectionID";
		
		static final String CREATE_TABLE_STATEMENT = "create table "+ TABLE_NAME +
								" ("+KEY_ROWID+" integer primary key autoincrement, " +
								
								KEY_SNAPSHOTID+" text not null, " +
								
								KEY_TIMESTAMP+" integer not null, " +
								KEY_COLLECTION_ID+" text not null" +
								");";
		
		public static final ContentValues getContentValues(
				String snapshotid,				
				long timestamp, String collectionID){
			
			ContentValues values = new ContentValues();
			
			values.put(KEY_SNAPSHOTID, snapshotid);			
			
			values.put(KEY_TIMESTAMP, timestamp);
			values.put(KEY_COLLECTION_ID, collectionID);
			
			return values;
		}
		
		public static final ContentValues getContentValues(Snapshot snapshot){
			String collectionID = snapshot.getCollectionID();
			return getContentValues(
					snapshot.getID(),					
					snapshot.getTimestamp(),
					collectionID);
		}
		
		public static final String[] getColumns(){
			return new String[]{
					KEY_ROWID,
					KEY_SNAPSHOTID,		
					KEY_TIMESTAMP,
					KEY_COLLECTION_ID
			};
		}

	}
	
	/**
	 * A collection row holds its own string ID, a name and a timestamp; CollectionDbAdapter sorts
	 * by the timestamp or by the name.
	 */
	final public static class CollectionTable {
		
		static final String TABLE_NAME = "Collections";
		
		public static final String KEY_ROWID = "_id";
		public static final String KEY_COLLECTION_ID = "collectionID";
		public static final String KEY_NAME = "name";
		public static final String KEY_TIMESTAMP = "timestamp";
		
		static final String CREATE_TABLE_STATEMENT = "create table "+ TABLE_NAME +
				" ("+KEY_ROWID+" integer primary key autoincrement, " +					
					
					KEY_COLLECTION_ID+" text not null, " +
					KEY_NAME+" text not null, " +
					KEY_TIMESTAMP+" integer not null" +
					");";
		
		public static final ContentValues getContentValues(
				String collectionid,
				String collectionname,
				long collectiontimestamp){
			
			ContentValues values = new ContentValues();
			
			values.put(KEY_COLLECTION_ID, collectionid);
			values.put(KEY_NAME, collectionname);
			values.put(KEY_TIMESTAMP, collectiontimestamp);
			
			return values;
		}
		
		public static final ContentValues getContentValues(Collection collection){
			return getContentValues(
					collection.getID(),
					collection.getName(),
					collection.getTimestamp());
		}
		
		public static final String[] getColumns(){
			return new String[]{
					KEY_ROWID,
					KEY_COLLECTION_ID,
					KEY_NAME,
					KEY_TIMESTAMP
			};
		}

	}
	
	/**
	 * One row per received packet of a snapshot. lastPacketSeq and totalByteArrayLength describe
	 * the whole snapshot and repeat on every row, which is why the controller can read them from
	 * any single packet. packetByteArray holds that packet's slice of the snapshot bytes.
	 */
	public final static class SnapshotPacketTable {
		
		static final String TABLE_NAME = "SnapshotPackets";
		
		public static final String KEY_ROWID = "_id";
		public static final String KEY_SNAPSHOTID = "snapshotID";
		public static final String KEY_LAST_SEQ = "lastPacketSeq";
		public static final String KEY_SEQ = "packetSeq";
		public static final String KEY_TOTAL_BYTES_LEN = "totalByteArrayLength";
		public static final String KEY_PACKET_BYTES = "packetByteArray";
		public static final String KEY_TIMESTAMP = "timestamp";
		
		/**
		 * packetSeq carries no uniqueness constraint, so a packet inserted twice is stored as two
		 * rows.
		 */
		static final String CREATE_TABLE_STATEMENT = "create table "+ TABLE_NAME +
											" ("+KEY_ROWID+" integer primary key autoincrement, " +
											
											KEY_SNAPSHOTID+" text not null, " +
													
											KEY_SEQ+" integer not null, " +
											KEY_LAST_SEQ+" integer not null, " +
											KEY_TOTAL_BYTES_LEN+" integer not null, " +
											KEY_PACKET_BYTES+" blob not null, " +
											KEY_TIMESTAMP+" integer not null" +											
											");";
		
		public static final ContentValues getContentValues(
				String snapshotid,
				int packetSeq,
				int lastPacketSeq,
				int totalByteArrayLength,
				byte[] blob,
				long timestamp
				){
			
			ContentValues values = new ContentValues();
			
			values.put(KEY_SNAPSHOTID, snapshotid);
			values.put(KEY_SEQ, packetSeq);
			values.put(KEY_LAST_SEQ, lastPacketSeq);
			values.put(KEY_TOTAL_BYTES_LEN, totalByteArrayLength);
			// The byte array is stored as a blob. The timestamp is whatever the packet carries,
			// and hasSnapshotPacketRecievingTimedOut compares it with the current time in
			// milliseconds.
			values.put(KEY_PACKET_BYTES, blob);
			values.put(KEY_TIMESTAMP, timestamp);
			
			return values;
		}
		
		/**
		 * Copies the public fields of Network.SnapshotPacket, the same fields that
		 * retrievePacketsForSnapshot fills back from a row.
		 */
		public static final ContentValues getContentValues(Network.SnapshotPacket snapshotPacket){
			return getContentValues(
					snapshotPacket.snapshotID,
					snapshotPacket.packetSequence,
					snapshotPacket.lastSequence,
					snapshotPacket.totalByteArrayLength,					
					snapshotPacket.packetByteArray,
					snapshotPacket.timestamp
					);
		}
		
		public static final String[] getColumns(){
			return new String[]{
					KEY_ROWID,
					KEY_SNAPSHOTID,
					KEY_SEQ,
					KEY_LAST_SEQ,
					KEY_TOTAL_BYTES_LEN,
					KEY_PACKET_BYTES,
					KEY_TIMESTAMP
			};
		}
	}
	
}
