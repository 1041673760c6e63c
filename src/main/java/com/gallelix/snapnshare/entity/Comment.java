package com.gallelix.snapnshare.entity;

/**
 * A comment written by a user on one snapshot, identified by the snapshot's string ID.
 */
public class Comment {

	private String username;
	private String msg;
	private long timestamp;
	private String snapshotID;

	public Comment(String username, String msg, long timestamp, String snapshotID) {
		this.username = username;
		this.msg = msg;
		this.timestamp = timestamp;
		this.snapshotID = snapshotID;
	}

	public String getUsername() {
		return username;
	}

	public String getMsg() {
		return msg;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSnapshotID() {
		return snapshotID;
	}
}
