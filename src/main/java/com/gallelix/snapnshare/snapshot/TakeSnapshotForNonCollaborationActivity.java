/*
 * Captures one photo into the selected non-collaboration collection. onCreate checks that a
 * collection is selected and that external storage is writable, then starts the camera with a
 * fresh file path. onActivityResult marks the capture, and onResume, which Android runs after the
 * result is delivered, stores a Snapshot record and opens the collection gallery. The file name
 * and the taken flag are kept in the saved-state bundle, so a capture that finishes after the
 * activity was recreated is still recorded. Storage problems are shown as a dialog whose id is the
 * MyPicDirectory status code.
 */
package com.gallelix.snapnshare.snapshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyPicDirectory;
import com.gallelix.snapnshare.utils.MyToast;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class TakeSnapshotForNonCollaborationActivity extends Activity
{
	/**
	 * Application object holding the session, including the current non-collaboration collection
	 * read in onCreate and processTakenSnapshot.
	 */
	private SnapnShareApp SessionStore;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Request code matched in onActivityResult to recognise the camera's reply.
	 */
	private static final int CAMERA_PIC_REQUEST = 1346;
	/**
	 * File the camera was told to write; only launchCamera sets it, so it is null after the
	 * activity is recreated.
	 */
	private String mFileName;
	/**
	 * Set when the camera returned a picture; processTakenSnapshot consumes it once and then
	 * clears it.
	 */
	private boolean mSnapshotTaken = false;
	/**
	 * Name actually used for the stored snapshot; kept across recreation under the
	 * "mPreviousFileName" bundle key.
	 */
	private String mPreviousFileName;
		
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.i(MyConfig.APP_TAG,"TakeSnapshot: On Create Entered!");
        super.onCreate(savedInstanceState);
        
        SessionStore = (SnapnShareApp) getApplicationContext();
        setContentView(R.layout.take_snapshot_for_non_collaboration);
        
        if (SessionStore.getCurrentNonCollaborationCollection() == null)
		{
        	MyToast.showToast(getApplicationContext(), "Please select a collection.");
        	// finish() does not return from onCreate; the else branch below is what keeps the
        	// camera from starting.
        	this.finish();
		}
        else
        {
        	int writeable = MyPicDirectory.getStorageAvailability(true);
        	if (writeable != MyPicDirectory.STORAGE_AVAILABLE) 
        	{
    			// The status code doubles as the dialog id handled in onCreateDialog;
    			// STORAGE_AVAILABLE never gets here because this branch excludes it.
    			showDialog(writeable);
        	} 
        	else 
        	{
    			restoreMe(savedInstanceState);
    			// A non-null bundle means the activity was recreated after the camera had already
    			// been launched, so launching again would start a second capture.
    			if (savedInstanceState == null) {
    				launchCamera();
    			}
        	}
        }
    }
	
	/**
	 * Creates the picture folder, picks a unique "pic_<uuid>.jpg" name and passes its file Uri as
	 * EXTRA_OUTPUT, so the camera writes the full image to that path.
	 */
	private void launchCamera() 
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		MyPicDirectory.createPicDir();
		mFileName = "pic_" + UUID.randomUUID().toString()
				+ ".jpg";
		Log.d(MyConfig.APP_TAG, "mFileName=" + mFileName);
		Uri imageCaptureUri = Uri.fromFile(new File(MyConfig.PIC_DIR_PATH, mFileName));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);

		startActivityForResult(intent, CAMERA_PIC_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == CAMERA_PIC_REQUEST) 
		{
			if (resultCode == Activity.RESULT_CANCELED) 
			{
				finish();
			} 
			else 
			{
				// After recreation mFileName is null but mPreviousFileName was restored from the
				// bundle, so the restored name is kept instead of overwritten.
				if (mPreviousFileName == null)
				{
					mPreviousFileName = mFileName;
				}
				Log.d(MyConfig.APP_TAG, mPreviousFileName);
	       		// Only flags the capture; the record is written in onResume, which runs after this
	       		// callback.
	       		mSnapshotTaken = true;
	       	}
		}
	}
	
	public void actionbar_btn_clicked(View view) {
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(MyConfig.APP_TAG, "TakeSnapshot: onRestoreInstanceState Entered!");
		// Reads the same bundle that onCreate already gave to restoreMe, so the fields end with
		// the same values.
		restoreMe(savedInstanceState);
	}
    
	@Override
    protected void onDestroy()
    {
    	Log.i(MyConfig.APP_TAG,"TakeSnapshot: On destroy Entered!");
        super.onDestroy();
        if(mProgressDialog != null)
        {
        	if(mProgressDialog.isShowing())
        	{
        		mProgressDialog.dismiss();
        	}
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// mFileName is null once the activity has been recreated, so the restored
		// mPreviousFileName is saved again; otherwise a second process death would lose the name.
		if (mFileName != null) {
			outState.putString("mPreviousFileName", mFileName);
		} else {
			outState.putString("mPreviousFileName", mPreviousFileName);
		}
		outState.putBoolean("mSnapshotTaken", mSnapshotTaken);
	}
	
	private void restoreMe(Bundle state) {

		if (state != null) {
			mPreviousFileName = state.getString("mPreviousFileName");
			mSnapshotTaken = state.getBoolean("mSnapshotTaken");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		processTakenSnapshot();
	}

	/**
	 * Does nothing unless a capture was flagged. The Snapshot is built from the file name, the
	 * current time in milliseconds and the collection ID, and the file name is also sent as
	 * selectedSnapshotID. The flag is cleared before navigating, so a later onResume cannot insert
	 * the same picture twice.
	 */
	private void processTakenSnapshot() {

		Log.d(MyConfig.APP_TAG, "IN processTakenSnapshot");
		if (mSnapshotTaken) {
			Snapshot snapshot = new Snapshot(mPreviousFileName, new Date().getTime(),
					SessionStore.getCurrentNonCollaborationCollection().getID());
			SnapshotController.insertSnapshot(snapshot);
			mSnapshotTaken = false;

			MyToast.showToast(getApplicationContext(), "Snapshot Stored");
			
			Collection collection = SessionStore.getCurrentNonCollaborationCollection();
			
			if(collection != null)
			{
				String collectionid = collection.getID();
				if(collectionid.length() > 0)
				{
					Intent intent = new Intent(getApplicationContext(), CollectionGalleryActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("selectedCollectionID", collectionid);
					intent.putExtra("selectedSnapshotID", mPreviousFileName);
					startActivity(intent);					
				}
			}
			
			// RESULT_OK tells a caller that started this activity for a result that a snapshot was
			// stored.
			setResult(Activity.RESULT_OK);
			this.finish();
		}
	}
	
	/**
	 * Builds one alert per storage status code, and every Ok button finishes the activity because
	 * no picture can be saved. An unmatched id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog retDialog;
		ImageView image = new ImageView(this);
		retDialog = null;
		switch (id) {
		case MyPicDirectory.STORAGE_NOT_WRITABLE:
			image.setImageResource(R.drawable.storage);
			retDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Attention")
					.setView(image)
					.setMessage(
							"There is not enough storage space on SD Card.")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int whichButton) 
								{
									TakeSnapshotForNonCollaborationActivity.this.finish();
								}
							}
					).create();
			break;
		case MyPicDirectory.STORAGE_NOT_MOUNTED:
			image.setImageResource(R.drawable.usb);
			retDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Attention")
					.setView(image)
					.setMessage(
							"Please unmount device from USB connection.")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int whichButton) 
								{
									TakeSnapshotForNonCollaborationActivity.this.finish();
								}
							}
					).create();
			break;
		case MyPicDirectory.STORAGE_UNAVAILABLE:
			image.setImageResource(R.drawable.error_256);
			retDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Attention")
					.setView(image)
					.setMessage(
							"Unable to access SD Card directory.")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int whichButton) 
								{
									TakeSnapshotForNonCollaborationActivity.this.finish();
								}
							}
					).create();
			break;
		default:
			break;
		}
		return retDialog;
	}
}
