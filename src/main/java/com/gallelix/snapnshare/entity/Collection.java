/*
 * Plain data holder for a named collection: an app-level string ID, a display name, a timestamp
 * and a separate numeric database ID.
 */
package com.gallelix.snapnshare.entity;

public class Collection {

	private long databaseID;
	private String ID;
	private String name;
	private long timestamp;

	public Collection(long databaseID, String ID, String name, long timestamp) {
		super();
		this.databaseID = databaseID;
		this.ID = ID;
		this.name = name;
		this.timestamp = timestamp;
	}
	/**
	 * Leaves databaseID at 0, so a collection built this way has no database row ID until
	 * setDatabaseID is called.
	 */
	public Collection(String ID, String name, long timestamp) {
		super();
		this.ID = ID;
		this.name = name;
		this.timestamp = timestamp;
	}
	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getDatabaseID() {
		return databaseID;
	}
	public void setDatabaseID(long databaseID) {
		this.databaseID = databaseID;
	}
	/**
	 * A null ID or name is left out of the text rather than printed as null.
	 */
	@Override
	public String toString() {
		return "Collection [databaseID=" + databaseID + ", " + (ID != null ? "ID=" + ID + ", " : "") + (name != null ? "name=" + name + ", " : "") + "timestamp=" + timestamp + "]";
	}
	
	
}
