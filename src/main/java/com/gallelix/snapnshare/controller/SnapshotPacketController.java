/*
 * Keeps the packets of an incoming snapshot in the SnapshotPackets table, reports whether they are
 * complete, stale or have gaps, and joins them into a picture file. Every method is static and
 * synchronized on the class. Each method that touches the database opens the one shared adapter,
 * uses it and closes it before returning, so these calls never interleave their open and close
 * steps. compileBitmapFromSnapshotPackets needs every packet stored first, because it reads the
 * total length from one packet and copies only sequences 0 up to the packet count.
 */
package com.gallelix.snapnshare.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.gallelix.snapnshare.Network.SnapshotPacket;
import com.gallelix.snapnshare.Network.SnapshotPacketAck;
import com.gallelix.snapnshare.database.DbEntity;
import com.gallelix.snapnshare.database.DbEntity.SnapshotPacketTable;
import com.gallelix.snapnshare.database.SnapshotPacketDbAdapter;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyPicDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SnapshotPacketController {
	
	//***************************************************** static variables
	private static Context mContext = MyConfig.APP_CONTEXT;
	/**
	 * Both static fields are set once when the class initialises, so MyConfig.APP_CONTEXT must
	 * already hold the context by the first call, and the adapter keeps that context for every
	 * later open().
	 */
	private static SnapshotPacketDbAdapter mDbAdapter = new SnapshotPacketDbAdapter(mContext);
	
	//****************************************************** static method
	public static synchronized ArrayList<SnapshotPacket> retrievePacketsForSnapshot(String snapshotid){
		ArrayList<SnapshotPacket> retval = new ArrayList<SnapshotPacket>();
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.fetchPacketsForSnapshot(snapshotid);
		
		// Each row becomes one SnapshotPacket, in the order the cursor returns them.
		// getSnapshotPacketMissingRange compares list index with sequence, so it reads this order
		// as ascending sequence.
		if(cursor!=null && cursor.getCount()>0) {
			SnapshotPacket item;
			cursor.moveToFirst();
			do {
				item = new SnapshotPacket();
				item.lastSequence = cursor.getInt(cursor.getColumnIndex(SnapshotPacketTable.KEY_LAST_SEQ));
				item.packetByteArray = cursor.getBlob(cursor.getColumnIndex(SnapshotPacketTable.KEY_PACKET_BYTES));
				item.packetSequence = cursor.getInt(cursor.getColumnIndex(SnapshotPacketTable.KEY_SEQ));
				// The ID comes from the argument, not from a column.
				item.snapshotID = snapshotid;
				item.timestamp = cursor.getLong(cursor.getColumnIndex(SnapshotPacketTable.KEY_TIMESTAMP));
				item.totalByteArrayLength = cursor.getInt(cursor.getColumnIndex(SnapshotPacketTable.KEY_TOTAL_BYTES_LEN));
				retval.add(item);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		mDbAdapter.close();
		
		return retval;
	}
	
	public static synchronized boolean isSnapshotPacketReceived(String snapshotID, int packetSeq){
		boolean retval = false;
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.fetchSnapshotPacket(snapshotID, packetSeq);
		// True when at least one row matches the pair, so a sequence inserted twice still reads as
		// received.
		if(cursor.getCount()>0){
			retval = true;
		}
		cursor.close();
		mDbAdapter.close();

		return retval;
	}
	
	/**
	 * Returns whether the picture file was written.
	 */
	public static synchronized boolean compileBitmapFromSnapshotPackets(String snapshotid){
		// retrieve packets for this snapshot
		ArrayList<SnapshotPacket> receivedSnapshotPackets = retrievePacketsForSnapshot(snapshotid);
		
		// assume all the packets are here, no repeated sequence number, no missing sequence number.
		// merge packet byte array into a big byte array
		SnapshotPacket sp = receivedSnapshotPackets.get(0);
		// Precondition: at least one packet is stored, since get(0) above throws on an empty list.
		// The first packet's totalByteArrayLength sizes the buffer, and its snapshotID names the
		// file; if the copied bytes outrun the buffer, arraycopy throws IndexOutOfBoundsException.
		int len = receivedSnapshotPackets.size();
		byte[] snapshotByteArray = new byte[sp.totalByteArrayLength];
		int byteArrayLenCopied = 0;
		// For each sequence j from 0 to count-1, this scans for the packet holding j and appends
		// its bytes at the running offset, so storage order does not matter. Example: stored
		// sequences 2 (50 bytes), 0 (100) and 1 (100), with a total of 250: j=0 fills 0..99, j=1
		// fills 100..199 and j=2 fills 200..249. The break keeps only the first packet found for a
		// sequence.
		for(int j=0; j<len; j++){
			for(int k=0; k<len; k++){
				SnapshotPacket tempspK = receivedSnapshotPackets.get(k);
				if(tempspK.packetSequence==j){
					System.arraycopy(tempspK.packetByteArray, 0, snapshotByteArray, byteArrayLenCopied, tempspK.packetByteArray.length);
					byteArrayLenCopied += tempspK.packetByteArray.length;
					break;
				}
			}
		}
		// save byte array into a file named after the snapshot
		MyPicDirectory.createPicDir();
		FileOutputStream bf;
		try {
			Log.d("SnapnShare","Write file: "+sp.snapshotID);
			// The write goes ahead only when isInsideDir finds that the file resolves strictly
			// below the picture directory. Otherwise the IOException is logged below and false is
			// returned.
			File picDir = new File(MyConfig.PIC_DIR_PATH+"/");
			File picFile = new File(MyConfig.PIC_DIR_PATH+"/"+sp.snapshotID);
			if(!isInsideDir(picDir, picFile)){
				throw new IOException("Snapshot file outside picture directory: "+sp.snapshotID);
			}
			bf = new FileOutputStream(picFile);
			// finally closes the stream even when write throws; that IOException still reaches the
			// outer catch, so the method returns false.
			try {
				bf.write(snapshotByteArray);
			} finally {
				bf.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("SnapnShare",e.toString());
		}
		return false;
	}
	
	/**
	 * Compares canonical paths, which resolve '..' segments. The trailing separator stops a
	 * sibling such as /a/pics2/x from matching /a/pics, and the length check rejects the directory
	 * itself; for example, the ID '../x' canonicalises to /a/x and fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if(!dirPath.endsWith(File.separator)){
			dirPath += File.separator;
		}
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath) && filePath.length() > dirPath.length();
	}
	
	/**
	 * Returns [start, end] of the first gap found, or [0, 0] when none is detected or no packets
	 * are stored. Example: sequences 0, 1, 4 mismatch at index 2 and give [2, 5]. With no mismatch
	 * and fewer packets than lastSequence+1, the tail is returned instead: sequences 0, 1, 2 with
	 * lastSequence 5 give [3, 6].
	 */
	public static synchronized int[] getSnapshotPacketMissingRange(String snapshotid){
		int[] missingRange = new int[2];
		
		ArrayList<SnapshotPacket> receivedSnapshotPackets = retrievePacketsForSnapshot(snapshotid);
		int myReceivedSnapshotPacketCount = receivedSnapshotPackets.size();
		SnapshotPacket tempSnapshotPacket = null;
		for(int i=0; i<myReceivedSnapshotPacketCount; i++){
			tempSnapshotPacket = receivedSnapshotPackets.get(i);
			if(i!=tempSnapshotPacket.packetSequence){
				missingRange[0] = i;
				missingRange[1] = tempSnapshotPacket.packetSequence+1;
				break;
			}
		}
		// lastSequence comes from the last packet examined. [0, 0] doubles as the no-gap marker,
		// so the tail check runs only when the loop set nothing.
		if(tempSnapshotPacket!=null){
			if(missingRange[0]==0 && missingRange[1]==0){
				if(myReceivedSnapshotPacketCount<=tempSnapshotPacket.lastSequence){
					missingRange[0] = myReceivedSnapshotPacketCount;
					missingRange[1] = tempSnapshotPacket.lastSequence+1;
				}
			}
		}
		
		return missingRange;
	}
	
	/**
	 * Only fills a SnapshotPacketAck with the range and the sender address; nothing is sent and
	 * the database is not touched.
	 */
	public static synchronized SnapshotPacketAck requestForMissingSnapshotPackets(String snapshotid, String senderIp, int fromPacketSeq, int toPacketSeq){
		SnapshotPacketAck spa = new SnapshotPacketAck();
		
		spa.snapshotID = snapshotid;
		spa.startOfMissingSeqNum = fromPacketSeq;
		spa.endOfMissingSeqNum = toPacketSeq;
		spa.ackPacketDestIp = senderIp;
		
		return spa;
	}

	public static synchronized boolean hasSnapshotPacketRecievingTimedOut(String snapshotid){
		boolean retval = false;
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.fetchLatestPacketForSnapshot(snapshotid);
		if(cursor.getCount()>0){
			// Date.getTime() is in milliseconds, so the stored timestamp and the interval are
			// compared as millisecond values. The result is true only when the gap is strictly
			// greater, and false when no packet is stored.
			long nowTimestamp = (new Date()).getTime();
			long latestTimestamp = cursor.getLong(cursor.getColumnIndex(SnapshotPacketTable.KEY_TIMESTAMP));
			
			if(nowTimestamp-latestTimestamp>MyConfig.WAIT_FOR_SNAPSHOT_PACKET_INTERVAL){
				retval = true;
			}
		}
		cursor.close();
		mDbAdapter.close();
		return retval;
	}
	
	public static synchronized boolean areAllSnapshotPacketsReceived(String snapshotid){
		boolean retval = false;
		
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.fetchEarliestPacketForSnapshot(snapshotid);
		if(cursor.getCount()>0){
			// The expected count comes from the earliest packet's lastSequence: lastSequence 9
			// needs exactly 10 counted rows, so any other count, higher or lower, returns false.
			int myLastSeq = cursor.getInt(cursor.getColumnIndex(SnapshotPacketTable.KEY_LAST_SEQ));
			int myNumReceivedPackets = mDbAdapter.fetchNumberOfReceivedPacketsForSnapshot(snapshotid);
			if(myNumReceivedPackets==(myLastSeq+1)){
				Log.w("SnapnShare", "myNumReceivedPackets="+String.valueOf(myNumReceivedPackets)+", myLastSeq="+String.valueOf(myLastSeq));
				retval = true;
			}
		}
		
		cursor.close();
		mDbAdapter.close();		
		return retval;
	}
	
	public static synchronized int getRecievedNumOfPacketsForSnapshot(String snapshotid){
		mDbAdapter.open();
		int retval = mDbAdapter.fetchNumberOfReceivedPacketsForSnapshot(snapshotid);
		mDbAdapter.close();
		return retval;
	}
	
	public static synchronized long insertSnapshotPacket(SnapshotPacket snapshotPacket){
		mDbAdapter.open();
		
		ContentValues values = DbEntity.SnapshotPacketTable.getContentValues(snapshotPacket);
		
		// Returns the new row ID from the adapter's insert.
		long retval = mDbAdapter.createEntry(values);
		
		mDbAdapter.close();
		
		return retval;
	}
	
	public static synchronized boolean deleteSnapshotPacketsForSnapshot(String snapshotid){
		mDbAdapter.open();
		
		boolean retval = mDbAdapter.deletePacketsForSnapshot(snapshotid);
		
		mDbAdapter.close();
		
		return retval;
	}
}
