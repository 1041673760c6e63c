/*
 * Pairs a tag name with the ID of the snapshot it labels; Snapshot.getTags returns lists of these.
 */
package com.gallelix.snapnshare.entity;

public class Tag {

	private String tagname;
	private String snapshotID;
	
	public Tag(String tagname, String snapshotID) {
		this.tagname = tagname;
		this.snapshotID = snapshotID;
	}
	
	public String getTagname() {
		return tagname;
	}
	
	public void setTagname(String tagname) {
		this.tagname = tagname;
	}
	
	public String getSnapshotID() {
		return snapshotID;
	}
	
	public void setSnapshotID(String snapshotID) {
		this.snapshotID = snapshotID;
	}
	
	
}
