/*
 * Launches the camera to shoot a photo into the app's picture directory under a random file name,
 * records it as a snapshot of the current collection and hands it to ChatClientService over a
 * Messenger. The photo is not processed in onActivityResult, which only sets mSnapshotTaken;
 * onServiceConnected registers this client and then calls processTakenSnapshot. Binding happens
 * only when the service is already running, in onCreate and in every onResume, and is undone in
 * onPause. mPreviousFileName and mSnapshotTaken survive recreation through the saved state. When
 * the service reports the snapshot sent, IncomingHandler shows a toast, opens the collection
 * gallery and finishes.
 */
package com.gallelix.snapnshare.snapshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyPicDirectory;
import com.gallelix.snapnshare.utils.MyToast;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class TakeSnapshotActivity extends Activity {
    
    /**
     * Request code used to pick out the camera result in onActivityResult.
     */
    private static final int CAMERA_PIC_REQUEST = 1337;

	private SnapnShareApp SessionStore;
	
	/**
	 * mFileName is set by launchCamera in this instance, and mPreviousFileName is the name
	 * actually used for the snapshot, restored from saved state after recreation.
	 */
	private String mPreviousFileName;
	private String mFileName;
	private boolean mSnapshotTaken = false;
	
	private ProgressDialog mProgressDialog;
	
	/* Messenger to the ChatClientService, set while connected */
	private Messenger mService = null;
	/**
	 * Set true as soon as bindService is called, before any connection; mService, by contrast, is
	 * non-null only while connected.
	 */
	private boolean mIsBound;
	// Target we publish for clients to send messages to IncomingHandler.
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			Log.i("SnapnShare", "mService is set!!");
			try {
				// register with the service, then hand over any taken snapshot
				Message msg = Message.obtain(null, ChatClientService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				// Registration is sent first so the service has replyTo for this client before the
				// snapshot message arrives.
				processTakenSnapshot();
			} catch (RemoteException e) {
				Log.e("SnapnShare", e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With mService null, sendSnapshotToService and doUnbindService skip sending.
			mService = null;
			Log.w("SnapnShare", "ChatClientService disconnected from TakeSnapshotActivity");
		}
	};
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SnapnShare", "TakeSnapshot: On Create Entered!");
        super.onCreate(savedInstanceState);
        
        SessionStore = (SnapnShareApp) getApplicationContext(); // fetch session state  
        
        setContentView(R.layout.take_snapshot);
        
        int storageStatus = MyPicDirectory.getStorageAvailability(true);

        // Only STORAGE_AVAILABLE goes ahead. Any other value is used as the dialog id;
        // onCreateDialog builds dialogs only for the three storage problems and returns null
        // otherwise.
        if (storageStatus!=MyPicDirectory.STORAGE_AVAILABLE) {
        	// The storage status value is passed as the dialog ID, so onCreateDialog picks the
        	// matching dialog.
        	showDialog(storageStatus); // show an error dialog to notify user of error
        } else {
        	// Saved flags are restored before binding, so a photo taken before recreation is still
        	// known when onServiceConnected calls processTakenSnapshot.
        	restoreMe(savedInstanceState);
        	CheckIfServiceIsRunning();
        	
        	// if activity created for the first time, launch camera
            if (savedInstanceState==null) launchCamera();            
        }
    }
    
	private void launchCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // CREATE PicDirectory if first time for keeping pics
        MyPicDirectory.createPicDir();
        
        // generate picture name
        mFileName = "pic_"+UUID.randomUUID().toString()+".jpg";
        // The UUID makes each photo name unique, such as pic_ followed by the random UUID and
        // .jpg.
        Log.d("SnapnShare","mFileName="+mFileName);
        
        // set which location to save pictures
        Uri imageCaptureUri = Uri.fromFile(new File(MyConfig.PIC_DIR_PATH, mFileName));
        
        // send renamed path as extra
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
        
        // The camera writes to the file given in EXTRA_OUTPUT, and this activity only records that
        // a result came back.
        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == CAMERA_PIC_REQUEST) {
	        // A cancelled capture closes the screen without creating a snapshot.
	        if (resultCode == RESULT_CANCELED) {
	        	finish();
	        } else {
	        	// A name already restored from saved state wins; after recreation mFileName is
	        	// null because launchCamera is not rerun, and the bundle held the name saved
	        	// earlier.
	        	if (mPreviousFileName==null) mPreviousFileName = mFileName;
	        	Log.d("SnapnShare",mPreviousFileName);
	        	// onActivityResult runs before onResume, whose bind leads to onServiceConnected
	        	// and then processTakenSnapshot, which consumes this flag.
	        	mSnapshotTaken = true;
	        }
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("SnapnShare", "TakeSnapshot: On pause Entered!");
		
		try {
			// Unbinding on every pause means launching the camera drops the connection, and
			// onResume binds again afterwards.
			doUnbindService();
		} 
		catch (Throwable t) {
		    Log.e("SnapnShare", "Failed to unbind from the service", t);
		}
	
	}
	
    @Override
  	protected void onRestoreInstanceState (Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	Log.i("SnapnShare", "TakeSnapshot: onRestoreInstanceState Entered!");
    	// Reapplies the same bundle values that onCreate already restored.
    	restoreMe(savedInstanceState);
  	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("SnapnShare", "TakeSnapshot: On resume Entered!");
	
		// Rebinding here is what delivers a photo taken while paused to the service.
		CheckIfServiceIsRunning();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("SnapnShare", "TakeSnapshot: On destroy Entered!");
		super.onDestroy();
		
		try {
			// After onPause has unbound, mIsBound is false and this call does nothing.
			doUnbindService();
		} 
		catch (Throwable t) {
		    Log.e("SnapnShare", "Failed to unbind from the service", t);
		}
		
		if (mProgressDialog!=null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The name of the photo started in this instance is preferred; without one, the restored
	    // name is carried forward again.
	    if(mFileName != null){
	    	outState.putString("mPreviousFileName", mFileName);
	    } else {
	    	outState.putString("mPreviousFileName", mPreviousFileName);
	    }
	    outState.putBoolean("mSnapshotTaken", mSnapshotTaken);
	}
	
	private void restoreMe(Bundle state) {
	    if (state!=null) {
	    	mPreviousFileName = state.getString("mPreviousFileName");
	    	mSnapshotTaken = state.getBoolean("mSnapshotTaken");
	    }
	}
	
	private void processTakenSnapshot(){
		Log.d("SnapnShare", "IN processTakenSnapshot");
		// The flag is cleared after processing, so later reconnects do not insert or send the same
		// snapshot twice.
		if(mSnapshotTaken == true){
    	   // The snapshot takes the file name, the current time in milliseconds and the current
    	   // collection's ID, so a current collection must be set in the session.
    	   Snapshot snapshot = new Snapshot(mPreviousFileName, new Date().getTime(), SessionStore.getCurrentCollection().getID());
    	   
    	   SnapshotController.insertSnapshot(snapshot);
    	   
           sendSnapshotToService(snapshot);
           mSnapshotTaken = false;
		}
	}
	
	private void sendSnapshotToService(Snapshot snapshotObj){

		Log.d("SnapnShare","Send Snapshot to service: " + snapshotObj.toString());
		
		// If the activity is not bound or not yet connected, nothing is sent, though the snapshot
		// was already inserted locally.
		if(mIsBound) {
			Log.d("SnapnShare","1");
			if (mService != null) {
				Log.d("SnapnShare","2");
		        try {
		        	Log.d("SnapnShare","3");
		            Message msg = Message.obtain(null, ChatClientService.MSG_SET_SNAPSHOT);
		            msg.obj = snapshotObj;
		            msg.replyTo = mMessenger;
		            mService.send(msg);
		            Log.d("SnapnShare","4");
		        } catch (RemoteException e) {
		            // There is nothing special we need to do if the service has crashed.
		        	Log.e("SnapnShare", e.toString());
		        }
		    }
		}
		
	}
    
    public void actionbar_btn_clicked(View v) {
        MyActivityOpener.navigateToActivity(getApplicationContext(), v);
    }
    
    private void CheckIfServiceIsRunning() {
        //If the service is running when the activity starts, we want to automatically bind to it.
        if (ChatClientService.isRunning()) {
        	Log.d("SnapnShare","chatclientservice is running");
        	doBindService();
        }
    }
    
    void doBindService() {
        // Establish a connection with the service, using an explicit class name.
        bindService(new Intent(this, 
                ChatClientService.class), mConnection, Context.BIND_AUTO_CREATE);

        // The flag is set without waiting for onServiceConnected, so unbinding works even before
        // the connection arrives.
        mIsBound = true;
        
    	Log.d("SnapnShare", "doBindService(); mConnection="+mConnection.toString());

    }

    void doUnbindService() {
        // MSG_UNREGISTER_CLIENT is sent only if connected, and always before unbindService. The
        // mIsBound guard makes the unbind in onDestroy a no-op after onPause.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, ChatClientService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Stays null for any ID other than the three storage cases.
    	Dialog retDialog = null;
    	ImageView image = new ImageView(this);
    	
	   switch (id) {
	   	// Each storage dialog's Ok button finishes the activity, since no photo can be saved.
	   	case MyPicDirectory.STORAGE_NOT_WRITABLE : {
	   		image.setImageResource(R.drawable.storage);
	   		  
	   		retDialog = 
		   		new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Attention")
	        .setView(image)
	        .setMessage("There is not enough storage space on SD Card.")
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }        
	        })
	        .create();
	   		}
	   		break;   	
	   	case MyPicDirectory.STORAGE_NOT_MOUNTED : {
	   		image.setImageResource(R.drawable.usb);
	   		
	   		retDialog = 
		   		new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Attention")
	        .setView(image)
	        .setMessage("Please unmount device from USB connection.")
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }        
	        })
	        .create();
	   		}
	   		break; 
	   	case MyPicDirectory.STORAGE_UNAVAILABLE : {
	   		// for now, just problem with sd card
	   		image.setImageResource(R.drawable.error_256);
	   		
	   		retDialog = 
		   		new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Attention")
	        .setView(image)
	        .setMessage("Unable to access SD Card.")
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }        
	        })
	        .create();
	   		}
	   		break; 
     }
	 return retDialog;
    }

    
    /**
     * Receives the service's replies through mMessenger, and the Handler is tied to the thread
     * that created the activity.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case ChatClientService.MSG_SET_INT_VALUE:
	        		int whatUpdated = msg.arg1;
	            	switch(whatUpdated){
		            	case ChatClientService.MSG_SET_SNAPSHOT_SENT:
		            		// Only MSG_SET_SNAPSHOT_SENT is handled. Any other arg1 under
		            		// MSG_SET_INT_VALUE is ignored.
		            		Log.e("C","TAKESNAPSHOTACTIVITY: "+ TakeSnapshotActivity.this.getTaskId() + " " + mPreviousFileName +", snapshot sent update received!");
		            		MyToast.showToast(getApplicationContext(), "Snapshot Sent");
		            		
		                	// navigate to CollectionGallery if not already
		                	Collection collection = SessionStore.getCurrentCollection();
		                	// The gallery opens only for a current collection with a non-empty ID,
		                	// and the activity finishes either way.
		                	if (collection!=null) {
		                		String collectionid = collection.getID();		                	
			                	if (collectionid.length()>0) {
			                    	Intent intent = new Intent(getApplicationContext(), CollectionGalleryActivity.class);
			        	    	    // These flags bring an existing gallery to the front and clear
			        	    	    // activities above it instead of stacking a new one.
			        	    	    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			        	    	    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        	    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	    	    intent.putExtra("selectedCollectionID", collectionid);
			        	    	    // The photo's file name is passed as the snapshot ID, the same
			        	    	    // value the Snapshot was built with.
			        	    	    intent.putExtra("selectedSnapshotID", mPreviousFileName);
			        	    	    startActivity(intent);
			                	}
		                	}
		                	finish();
	            		break;
	            	}
	            	break;
                default:
                    // Message types other than MSG_SET_INT_VALUE go to the default Handler.
                    super.handleMessage(msg);
            }
        }
    }
}
