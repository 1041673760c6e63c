/*
 * Holds one search hit: the collection and snapshot IDs it refers to, the matched text and an int
 * type code.
 */
package com.gallelix.snapnshare.entity;

public class SearchItem {

	/**
	 * These are the expected values for the type field, but neither the constructor nor setType
	 * checks that type is one of these three.
	 */
	public static final int TYPE_COMMENT = 31;
	public static final int TYPE_TAG = 32;
	public static final int TYPE_COLLECTION = 33;

	private String collectionID;
	private String snapshotID;
	private String text;
	private int type;
	
	public SearchItem(String collectionID, String snapshotID, String text,
			int type) {
		super();
		this.collectionID = collectionID;
		this.snapshotID = snapshotID;
		this.text = text;
		this.type = type;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}

	public String getSnapshotID() {
		return snapshotID;
	}

	public void setSnapshotID(String snapshotID) {
		this.snapshotID = snapshotID;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Null IDs and null text are left out, and type is never printed.
	 */
	@Override
	public String toString() {
		return "SearchItem [" + (collectionID != null ? "collectionID="
				+ collectionID + ", " : "")
				+ (snapshotID != null ? "snapshotID=" + snapshotID + ", " : "")
				+ (text != null ? "text=" + text : "") + "]";
	}
	
	
}
