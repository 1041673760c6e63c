/*
 * Models one picture with its comment and tag lists and the ID of its collection. The image is
 * either held in memory through setBmpImage or loaded on demand from a file named by the ID under
 * MyConfig.PIC_DIR_PATH. Loading uses a two-pass BitmapFactory decode that shrinks the image.
 * Comments and tags are not kept in sync here: each getter reloads them from CommentController or
 * TagController by ID and replaces the stored list, which toString then prints.
 */
package com.gallelix.snapnshare.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallelix.snapnshare.controller.CommentController;
import com.gallelix.snapnshare.controller.TagController;
import com.gallelix.snapnshare.utils.MyConfig;

import java.util.ArrayList;

public class Snapshot {

	private long databaseID;
	private String ID;	
	private Bitmap bmpImage;
	private long timestamp;
	/**
	 * Both lists start empty and change only when getComments or getTags runs.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private ArrayList<Tag> tags = new ArrayList<Tag>();
	private String collectionID;
	
	public Snapshot(long databaseID, String ID, long timestamp,
			String collectionID) {
		super();
		this.databaseID = databaseID;
		this.ID = ID;
		this.timestamp = timestamp;
		this.collectionID = collectionID;
	}
	/**
	 * Leaves collectionID null and databaseID at 0.
	 */
	public Snapshot(String ID, long timestamp) {
		this.ID = ID;
		this.timestamp = timestamp;
	}
	
	public Snapshot(String ID, long timestamp, String collectionID) {
		super();
		this.ID = ID;
		this.timestamp = timestamp;
		this.collectionID = collectionID;
	}
	
	public long getDatabaseID() {
		return databaseID;
	}
	public void setDatabaseID(long databaseID) {
		this.databaseID = databaseID;
	}
	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	
	/**
	 * With true, decodes the stored file scaled toward MyConfig.PIC_WIDTH by PIC_HEIGHT; with
	 * false, returns whatever setBmpImage last stored, which may be null.
	 */
	public Bitmap getBmpImage(boolean isFromInternalStorage) {
		if (isFromInternalStorage)
		{
			String internalStoragePath = MyConfig.PIC_DIR_PATH + this.ID;

			int desireHeight = MyConfig.PIC_HEIGHT;
			int desireWidth = MyConfig.PIC_WIDTH;

			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options(); 
			// The first pass only reads outWidth and outHeight; it allocates no pixels and returns
			// a null bitmap.
			bmpFactoryOptions.inJustDecodeBounds = true;
			bmpFactoryOptions.inTargetDensity = 75;
			Bitmap bmp = BitmapFactory.decodeFile(internalStoragePath, bmpFactoryOptions);
			
			int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)desireHeight);
			int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)desireWidth);
			
			// The larger ratio wins so both sides fit within the target; when both ratios are 1 or
			// less, inSampleSize keeps its default and the image is decoded at full size.
			if (heightRatio > 1 || widthRatio > 1)
			{
				if (heightRatio > widthRatio)
				{
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else 
				{
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}

			bmpFactoryOptions.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(internalStoragePath, bmpFactoryOptions);
			
			return bmp;
		} else
		{
			return bmpImage;
		}
	}

	/**
	 * Uses the same two-pass decode as getBmpImage(true), but with a fixed 100 by 100 target; for
	 * a file 300 wide and 450 high the ratios are 3 and ceil(4.5)=5, so inSampleSize is 5.
	 */
	public Bitmap getBmpThumbnail() {
		String internalStoragePath = MyConfig.PIC_DIR_PATH + this.ID;
		
		int desireHeight = 100;
		int desireWidth = 100;

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options(); 
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(internalStoragePath, bmpFactoryOptions);
		
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)desireHeight);
		int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)desireWidth);
		
		if (heightRatio > 1 || widthRatio > 1)
		{
			if (heightRatio > widthRatio)
			{
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else 
			{
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(internalStoragePath, bmpFactoryOptions);
		
		return bmp;
	}
	
	public void setBmpImage(Bitmap bmpImage) {
		this.bmpImage = bmpImage;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Each call queries CommentController again, so the list is fresh, but every repeated call
	 * repeats the lookup.
	 */
	public ArrayList<Comment> getComments() {
		comments = CommentController.retrieveComments(ID);
		return comments;
	}

	public ArrayList<Tag> getTags() {
		tags = TagController.retrieveTags(ID);
		return tags;
	}
	public String getCollectionID() {
		return collectionID;
	}
	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}

	@Override
	public String toString() {
		return "Snapshot [" + (ID != null ? "ID=" + ID + ", " : "")
				+ (bmpImage != null ? "bmpImage=" + bmpImage + ", " : "")
				+ (collectionID != null ? "collectionID=" + collectionID + ", "
						: "")
				+ (comments != null ? "comments=" + comments + ", " : "")
				+ (tags != null ? "tags=" + tags + ", " : "") + "timestamp="
				+ timestamp + "]";
	}
	

	
}
