/*
 * Holds the user's display name and the ID of the collection used outside a collaboration. Each
 * setter only stores its value; a field left null stays unwritten when MyPrefs saves.
 */
package com.gallelix.snapnshare.entity;

/**
 * The preferences MyPrefs saves. A field left null is not written.
 */
public class Prefs {

	private String myName;
	private String myCurrentNonCollaborationCollectionID;

	public String getMyName() {
		return myName;
	}

	public void setMyName(String myName) {
		this.myName = myName;
	}

	public String getMyCurrentNonCollaborationCollectionID() {
		return myCurrentNonCollaborationCollectionID;
	}

	public void setMyCurrentNonCollaborationCollectionID(String myCurrentNonCollaborationCollectionID) {
		this.myCurrentNonCollaborationCollectionID = myCurrentNonCollaborationCollectionID;
	}
}
