/*
 * Maps a tag name to a target class and optional intent flags, and builds the Intent that opens
 * that class.
 */
package com.gallelix.snapnshare.entity;

import android.content.Context;
import android.content.Intent;

public class TagClassPair {

	private String tagName;
	private Class<?> classObject;
	private int[] intentFlags = null;
	
	public TagClassPair(String tagName, Class<?> classObject) {
		super();
		this.tagName = tagName;
		this.classObject = classObject;
	}
	/**
	 * Keeps the given array itself, so later changes to that array show up in getIntentFlags and
	 * getIntent.
	 */
	public TagClassPair(String tagName, Class<?> classObject, int[] intentFlags) {
		super();
		this.tagName = tagName;
		this.classObject = classObject;
		this.intentFlags = intentFlags;
	}

	public String getTagName() {
		return tagName;
	}

	public Class<?> getClassObject() {
		return classObject;
	}

	public int[] getIntentFlags() {
		return intentFlags;
	}
	
	public Intent getIntent(Context context){
		Intent i = new Intent(context, this.classObject);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//need this flag to show activity within service
		// A null array adds nothing beyond FLAG_ACTIVITY_NEW_TASK; otherwise each listed flag is
		// OR'd into the intent.
		if(this.intentFlags != null){
			for( int j=0; j < intentFlags.length; j++ ){
				i.addFlags(intentFlags[j]);
			}
		}
		return i;
	}
	
}
