/*
 * Hosts a new collaboration from this device. After both names are checked, it saves a changed
 * name to preferences and records this device's IP as host. It then stores a new collection with a
 * random ID and restarts the chat server service. Broadcasts from the server and client services
 * move the flow on: server started leads to starting the client, client connected returns
 * RESULT_OK, and a connection failure ends the collaboration and offers a retry. A timer thread
 * limits the wait; if it expires without a connection, the stored collection is deleted and the
 * collaboration is ended.
 */
package com.gallelix.snapnshare.collaboration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.ChatServerService;
import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Prefs;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyNetwork;
import com.gallelix.snapnshare.utils.MyPrefs;
import com.gallelix.snapnshare.utils.MyToast;

import java.util.Date;
import java.util.UUID;

public class CreateCollaborationActivity extends Activity {
	private EditText mEtMyName;
	private Network.ChatUser mCurrentUser;
	private Context mContext;
	/**
	 * Both receivers are the same class and send every update to handleBroadcastUpdate. There is
	 * one per broadcast filter.
	 */
	private Receiver mClientReceiver;
	private Receiver mServerReceiver;
	private ProgressDialog mProgressDialog;
	private SnapnShareApp SessionStore;
	/**
	 * One timer object serves the whole activity. Each startRunning call launches a fresh thread
	 * for it.
	 */
	private TakingTooLongThread takingTooLongThread = new TakingTooLongThread();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionStore = (SnapnShareApp) getApplicationContext();
		setContentView(R.layout.peers_create_collaboration);
		mContext = this;
		mEtMyName = ((EditText) this.findViewById(R.id.peers_et_alias));
		mCurrentUser = SessionStore.getCurrentUser();
		// mCurrentUser keeps the value read here. create_collaboration later stores a new user in
		// the session but does not update this field.
		if(mCurrentUser != null)
			mEtMyName.setText(mCurrentUser.name);
		RelativeLayout myWirelessNotConnectedLayout = (RelativeLayout)this.findViewById(R.id.peers_wireless_not_connected_note);
		if(!MyNetwork.isConnectedToWireless(getApplicationContext()))
			myWirelessNotConnectedLayout.setVisibility(RelativeLayout.VISIBLE);
		else
			myWirelessNotConnectedLayout.setVisibility(RelativeLayout.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// New receivers are built on each resume, so the pair unregistered in onPause is always
		// the pair registered here. Broadcasts sent while the screen is paused are not received.
		mClientReceiver = new Receiver();
		mServerReceiver = new Receiver();
		registerReceiver(mServerReceiver, new IntentFilter(ChatServerService.BROADCAST_FILTER));
		registerReceiver(mClientReceiver, new IntentFilter(ChatClientService.BROADCAST_FILTER));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mClientReceiver);
		unregisterReceiver(mServerReceiver);
	}

	public void actionbar_btn_clicked(View v) {
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}

	public void create_collaboration(View v) {
		String username = mEtMyName.getText().toString().trim();
		String collaborationName = ((EditText) this.findViewById(R.id.peers_et_collaboration_name)).getText().toString().trim();
		// Both names are trimmed first, so a name made only of spaces counts as empty and triggers
		// the toast.
		if (username.length() >= 1 && collaborationName.length() >= 1) {
			// Preferences are written only when the name changed. For example, with a stored
			// "Ann", typing "Ann" writes nothing, while typing "Bob" saves a new Prefs holding
			// just that name.
			if (mCurrentUser == null || !username.equals(mCurrentUser.name)) {
				// no current user or it is a different name
				Prefs myPrefs = new Prefs();
				myPrefs.setMyName(username);
				MyPrefs.savePrefs(getApplicationContext(), myPrefs);
			}
			//this device hosts the collaboration
			SessionStore.setHostIp(MyNetwork.getMyIp(getApplicationContext()));
			showProgressDialog();
			//create the current chat user
			Network.ChatUser cu = new Network.ChatUser();
			cu.ip = SessionStore.getHostIp();
			cu.name = username;
			SessionStore.setCurrentUser(cu);
			// Every attempt, including a Retry, creates and inserts a collection with a new random
			// ID.
			String collaborationID = UUID.randomUUID().toString();
			SessionStore.setCurrentCollection(new Collection(collaborationID, collaborationName, new Date().getTime()));
			CollectionController.insertCollection(SessionStore.getCurrentCollection());
			//start the ChatServerService
			stopService(new Intent(CreateCollaborationActivity.this, ChatServerService.class));// Stop the service if already running so that we can start with the desired host IP
			// The server flag is set before the service starts.
			SessionStore.setServer(true);
			startService(new Intent(CreateCollaborationActivity.this, ChatServerService.class));

			// The timer starts right after the server is requested. startRunning stops any earlier
			// timer first.
			takingTooLongThread.startRunning();
		} else {
			MyToast.showToast(getApplicationContext(), "Please enter a name.");
		}
	}

	private void showProgressDialog() {
		try {
			mProgressDialog = ProgressDialog.show(this, "", "Creating. Please wait...", true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Extras without an "UPDATE" key give getInt's default of 0.
				int update = intent.getExtras().getInt("UPDATE");
				handleBroadcastUpdate(update);
			}
		}
	}

	private void handleBroadcastUpdate(int whatUpdated) {
		Log.d("SnapnShare", "inside handleBroadcastUpdate(" + whatUpdated + ")");
		// Constants from both services share one switch, so their values must be distinct or the
		// class will not compile.
		switch (whatUpdated) {
			case ChatServerService.SERVER_STARTED: // server is up, start the client
				Intent clientIntent = new Intent(getApplicationContext(), ChatClientService.class);
				startService(clientIntent);
				break;
			case ChatClientService.SERVICE_STARTED:
			// A timer that is still pending is not restarted, so SERVICE_STARTED never extends a
			// wait that is already running.
			if(!takingTooLongThread.isRunning()){
				takingTooLongThread.startRunning();
			}
				break;
			case ChatClientService.CHAT_CONNECTED: // client connected
				if(takingTooLongThread.isRunning()){
					takingTooLongThread.stopRunning();
				}
				closeProgressDialog();
				// RESULT_OK tells the calling screen to go on to the peers view.
				setResult(RESULT_OK);
				finish();
				break;
			case ChatClientService.CHAT_CONNECTION_IOEXCEPTION: // connection failed
				if(takingTooLongThread.isRunning()){
					takingTooLongThread.stopRunning();
				}
				Log.w("SnapnShare", "CHAT_CONNECTION_IOEXCEPTION");
				// The collaboration is ended before the retry dialog is offered; its No deletes the
				// collection that this attempt stored.
				Collection failedCollection = SessionStore.getCurrentCollection();
				SessionStore.endCollaboration();
				closeProgressDialog();
				showRetryAlertDialog(failedCollection);
				break;
		}
	}
	
	/**
	 * Retry calls create_collaboration with a null view; that is fine because the method never
	 * reads it. It rereads both text fields, so any edits made since the failure are used.
	 */
	private void showRetryAlertDialog(final Collection failedCollection){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Could not share collaboration due to network error. Check if you are connected to wireless network. Retry?")
		.setCancelable(false)
		.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				create_collaboration(null);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				//delete collaboration from Collection
				CollectionController.deleteCollection(failedCollection.getID());
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Although this class extends Thread, it is never started itself. It is the Runnable for each
	 * new thread in myThread. myThread marks the current timer, so a replaced thread sees a
	 * mismatch and does no cleanup.
	 */
	private class TakingTooLongThread extends Thread{
	    private volatile Thread myThread;
	    private boolean isRunning = false;
		
		public synchronized void startRunning(){
			// An older timer still waiting is stopped first. The flag is set before the new one
			// starts, so a SERVICE_STARTED that arrives at once sees it.
			stopRunning();
			isRunning = true;
			myThread = new Thread(this);
			myThread.start();
		}
		
		/**
		 * Clearing myThread before the interrupt means the old thread either exits at its identity
		 * check or ends in the catch block, skipping the timeout work.
		 */
		public synchronized void stopRunning(){
			Thread tmpThread = myThread;
			myThread = null;
			isRunning = false;
			if(tmpThread != null)
				tmpThread.interrupt();
		}
		
		/**
		 * Synchronized so the UI thread sees the flag that the timer thread clears.
		 */
		public synchronized boolean isRunning(){
			return isRunning;
		}
		
		@Override
		public void run(){
			Thread thisThread = Thread.currentThread();
			
			// If the timer was stopped or replaced before this thread got to run, it exits without
			// waiting.
			if(myThread == thisThread){
				try {
					// sleep is static, so it pauses the thread running this method, not this
					// object.
					sleep(MyConfig.WAIT_FOR_RESPONSE_FROM_CHATCLIENTSERVICE_TOO_LONG);
					// The wait is over, so a later SERVICE_STARTED starts a new one.
					synchronized (this) {
						if(myThread == thisThread)
							isRunning = false;
					}
					closeProgressDialog();
					// The outcome after the wait depends only on the client's state. If it is not
					// connected, the collection is deleted (when it has an ID) and the
					// collaboration ends. If it is connected, the wait counts as a success.
					if(!ChatClientService.isConnected()){
						Log.w("SnapnShare", "connection is taking too long might have timed out");
		                if(SessionStore.getCurrentCollection() != null && SessionStore.getCurrentCollection().getID() != null)
		                	CollectionController.deleteCollection(SessionStore.getCurrentCollection().getID());
						SessionStore.endCollaboration();						
					}
					else{
						//set result to ok
						setResult(RESULT_OK);
						finish();
					}
				} catch (InterruptedException e) {
					// Sets the interrupt flag again. The thread then ends without touching the
					// dialog or the collection.
					thisThread.interrupt();
				}
			}
		}
	}
}
