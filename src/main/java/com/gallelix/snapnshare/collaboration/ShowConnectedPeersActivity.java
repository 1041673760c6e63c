/*
 * Shows the peers of the current collaboration in a grid, with a status line for the host address
 * and badges for unread chat messages and snapshots. On create it builds the grid at once, shows a
 * disconnected panel, or, when no peer list exists yet, shows a progress dialog and starts a
 * timeout thread. If the chat client service is running, the screen binds to it and registers a
 * Messenger; the service's messages then refresh the badges, show the disconnected panel, or build
 * and refresh the grid. If the timeout passes with still no peer list, the collaboration is torn
 * down and the screen closes.
 */
package com.gallelix.snapnshare.collaboration;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.ChatServerService;
import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyNetwork;
import com.gallelix.snapnshare.utils.MyToast;
import com.gallelix.snapnshare.utils.MyUnreadMessage;

public class ShowConnectedPeersActivity extends Activity {

	private SnapnShareApp SessionStore;
	private ProgressDialog mProgressDialog;
	/**
	 * Created once per activity; each startRunning call hands its run method to a new worker
	 * thread.
	 */
	private TakingTooLongThread takingTooLongThread = new TakingTooLongThread();
	private ImageAdapter mAdapter;
	
	// Services
	private boolean flag_initialized = false;
	/**
	 * Set as soon as binding is requested, not when the connection arrives, so doUnbindService
	 * also unbinds when onServiceConnected never ran.
	 */
	private boolean mIsBound;
	private Messenger mService = null;
	/**
	 * The handler is created with the activity, so it is tied to the looper of the thread that
	 * builds the activity, and service updates that reach it may touch views.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, ChatClientService.MSG_REGISTER_CLIENT);
				// replyTo is the address the service uses to send later updates back to
				// IncomingHandler.
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected - process crashed.
			mService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object holds the session state that the services and this screen share.
		SessionStore = (SnapnShareApp) getApplicationContext();
		
		setContentView(R.layout.peers_show_connected_peers);
		// A null list means no peer update has been received yet. Only then does the timeout run.
		if (SessionStore.getConnectedChatUsers() == null) {
			showProgressDialog();
			takingTooLongThread.startRunning();
		} else {
			// A known host address with the client service not connected shows the disconnected
			// panel. flag_initialized stays false, so a later peer update builds the grid.
			if(SessionStore.getHostIp() != null && !ChatClientService.isConnected()){
				showDisconnected();
			}
			else{
				initializeLayout();
			}
		}
		// Binding is attempted in every branch, so updates can change any of the three starting
		// states.
		CheckIfServiceIsRunning();
	}

	/**
	 * Called on resume and whenever the service reports a new chat message or a compiled snapshot.
	 */
	private void updateUnreadCount(){
		TextView tv_cm = (TextView) findViewById(R.id.unread_chat_message_count);
		MyUnreadMessage.setUnreadMessage(ChatClientService.CHAT_CHATMSG_UPDATED, tv_cm);
		TextView tv_s = (TextView) findViewById(R.id.unread_snapshot_count);
		MyUnreadMessage.setUnreadMessage(ChatClientService.SNAPSHOT_COMPILED, tv_s);
	}
	
	private void initializeLayout(){
		// Set first, so that later peer updates only refresh the adapter and do not build the
		// layout again.
		flag_initialized = true;
		GridView myGridView = (GridView) findViewById(R.id.collection_peers_gv);
		showConnectionStatus();
		// The adapter takes its copy of the user list when it is created and again on every
		// notifyDataSetChanged.
		mAdapter = new ImageAdapter(this);
		myGridView.setAdapter(mAdapter);
		// Grid cells react to no click.
		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
			}
		});
		// Stopping the timeout here keeps it from ending the collaboration once the layout exists.
		if(takingTooLongThread.isRunning()){
			takingTooLongThread.stopRunning();
		}
		// The layout can be built by a peer update before the timeout fires, so the dialog is
		// closed here as well.
		closeProgressDialog();
	}

	private void showConnectionStatus(){
		if(SessionStore.getHostIp() != null){
			TextView myTvIp = (TextView) findViewById(R.id.peers_tv_ip);
			String myHostIp = SessionStore.getHostIp();
			if(SessionStore.isServer()){
				if(myHostIp.equals("0.0.0.0")){
					myTvIp.setText("Collaboration not shared with others.");
				}
				else {
					myTvIp.setText("Collaboration open on " + myHostIp);
				}
			}
			else if (myHostIp != null && ChatClientService.isConnected()){
				myTvIp.setText("Connected to " +  myHostIp);
			}
			else if (myHostIp != null && !ChatClientService.isConnected()){
				myTvIp.setText("Disconnected from " +  myHostIp);
			}
		}
	}	
	
	/**
	 * Hides the grid and shows the panel. The message depends on whether the device is on a
	 * wireless network.
	 */
	private void showDisconnected(){
		GridView myGridView = (GridView) findViewById(R.id.collection_peers_gv);
		myGridView.setVisibility(View.GONE);
		LinearLayout myDisconnectedLayout = (LinearLayout) findViewById(R.id.collection_peers_disconnected_layout);
		TextView myDisconnectedMsg = (TextView) findViewById(R.id.collection_peers_disconnected_msg);
		if(MyNetwork.isConnectedToWireless(getApplicationContext())){
			myDisconnectedMsg.setText("Collaborator may be disconnected or have ended the collaboration.");
		}
		else{
			myDisconnectedMsg.setText("Please check you wireless connection.");
		}
		myDisconnectedLayout.setVisibility(View.VISIBLE);
		showConnectionStatus();
	}
	
	private void hideDisconnected(){
		GridView myGridView = (GridView) findViewById(R.id.collection_peers_gv);
		LinearLayout myDisconnectedLayout = (LinearLayout) findViewById(R.id.collection_peers_disconnected_layout);
		// Acts only when the panel state differs, so repeated peer updates do not rewrite the
		// status line each time.
		if(myGridView.getVisibility() != View.VISIBLE || myDisconnectedLayout.getVisibility() != View.GONE){
			showConnectionStatus();
			myGridView.setVisibility(View.VISIBLE);
			myDisconnectedLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared action-bar handler. The clicked view is passed on to pick the destination.
	 */
	public void actionbar_btn_clicked(View v) {
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}

	public void view_current_collection_clicked(View v) {
		// Does nothing when no collection is current.
		if (SessionStore.getCurrentCollection() != null) {
			Intent intent = new Intent(getApplicationContext(),
					CollectionGalleryActivity.class);
			intent.putExtra("selectedCollectionID", SessionStore
					.getCurrentCollection().getID());
			startActivity(intent);
		}
	}

	public void send_ip_via_text_clicked(View v) {
		if (SessionStore.getHostIp() != null) {
			// The host address is put into the text so the recipient can join with it.
			String textMsg = "Hi, I would like to collaborate with you on Snap 'n Share via IP Address: "
					+ SessionStore.getHostIp() + " .";
			// Opens an SMS composer with the body prefilled through the "sms_body" extra.
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("sms:"));
	        intent.setType("vnd.android-dir/mms-sms");
	        intent.putExtra("sms_body", textMsg);
	        startActivity(intent);
		}
	}
	
	public void end_collaboration_clicked(View v) {
		showEndCollaborationConfirmationDialog();
	}

	/**
	 * Both the client and the server service are stopped, whichever role this device had. Then the
	 * session is cleared and Home is opened.
	 */
	private void endCollaboration() {
		Intent intent = new Intent(getApplicationContext(), ChatClientService.class);
		stopService(intent);
		Intent intent2 = new Intent(getApplicationContext(), ChatServerService.class);
		stopService(intent2);
		SessionStore.endCollaboration();
		MyToast.showToast(getApplicationContext(), "Collaboration Ended");
		MyActivityOpener.navigateToActivity(getApplicationContext(), "Home");
	}
	
	private void showProgressDialog() {
		// If showing fails, mProgressDialog stays null, and closeProgressDialog allows for that.
		try {
			mProgressDialog = ProgressDialog.show(this, "",
					"Loading. Please wait...", true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	private void closeProgressDialog() {
		if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Gives one grid cell per entry of the connected-user list, each labelled with the user's
	 * name.
	 */
	public class ImageAdapter extends BaseAdapter {
		Context MyContext;
		public ImageAdapter(Context _MyContext) {
			MyContext = _MyContext;
		}
		// The count and the rows come from the list taken at the last change notice: the service
		// replaces the session store's list on its own thread, before the notice arrives.
		Network.ChatUser[] users = SessionStore.getConnectedChatUsers();
		public void notifyDataSetChanged() {
			users = SessionStore.getConnectedChatUsers();
			super.notifyDataSetChanged();
		}
		public int getCount() {
			return users.length;
		}
		public Object getItem(int pos) {
			// Cells carry no item object or id. The grid works by position alone.
			return null;
		}
		public long getItemId(int pos) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View MyView = convertView;
			// A recycled view is reused. A new cell is inflated only when none is given.
			if (convertView == null) {
				LayoutInflater myLayoutInflator = getLayoutInflater();
				MyView = myLayoutInflator.inflate(
						R.layout.peers_grid_item, null);
			}
			TextView tv = (TextView) MyView
					.findViewById(R.id.peers_grid_item_text);
			// Null entries show an empty label instead of failing.
			if (users != null && users[position] != null) {
				tv.setText(users[position].name);
			} else {
				tv.setText("");
			}
			return MyView;
		}
	}
	
	
	/**
	 * Binds only to a service that is already running, so this screen never starts the client
	 * service itself.
	 */
	private void CheckIfServiceIsRunning() {
		if (ChatClientService.isRunning()) {
			doBindService();
		}
	}

	void doBindService() {
		bindService(new Intent(this, ChatClientService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		// Unregistering before unbinding stops the service from sending to the messenger of an
		// activity that is gone.
		if (mIsBound) {
			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, ChatClientService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only MSG_SET_INT_VALUE carries an update, with its kind in arg1. Unknown kinds are
			// ignored.
			case ChatClientService.MSG_SET_INT_VALUE:
				int whatUpdated = msg.arg1;
				switch (whatUpdated) {
				// New chat messages and compiled snapshots both just refresh the two badges.
				case ChatClientService.CHAT_CHATMSG_UPDATED:
					updateUnreadCount();
					break;
				case ChatClientService.SNAPSHOT_COMPILED:
					updateUnreadCount();
					break;
				case ChatClientService.CHAT_DISCONNECTED:
					// A disconnect shows the panel but leaves the grid and flag_initialized as
					// they are, so a later peer update can hide the panel again.
					showDisconnected();
					break;
				case ChatClientService.CHAT_PEERS_UPDATED:
					// A peer update hides the panel, builds the layout the first time only, and
					// makes the adapter read the list again.
					hideDisconnected();
					if(!flag_initialized){
						initializeLayout();
					}
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
				break;
			default:
				// Any other message type goes to the base Handler.
				super.handleMessage(msg);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Badges are read again each time the screen comes to the front.
		updateUnreadCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A timeout still pending must not end the collaboration for a screen that is gone.
		takingTooLongThread.stopRunning();
		// Closes a progress dialog still showing, so it does not outlive the activity.
		closeProgressDialog();
		// Any failure while unbinding is logged and not thrown again, so destroy completes.
		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e(getClass().getName(), "Failed to unbind from the service", t);
		}
	}
	
	/**
	 * Not cancelable, so the back key does not close it. Only "Ok" ends the collaboration.
	 */
	private void showEndCollaborationConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("End Collaboration")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("Stop sharing and disconnect from this collaboration.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						endCollaboration();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	private class TakingTooLongThread extends Thread{
		/**
		 * Volatile so that the worker sees the null that stopRunning writes from another thread.
		 */
		private volatile Thread myThread;
		private boolean isRunning = false;
		
		public TakingTooLongThread() {
			
		}	
		
		public synchronized void startRunning(){
			// This object is never started itself; it only supplies run() to a fresh thread, and
			// myThread marks which thread is the live one. The flag is set before it starts, so a
			// peer update that arrives at once stops it.
			isRunning = true;
			myThread = new Thread(this);
			myThread.start();
		}
		
		public synchronized void stopRunning(){
			// The old thread is kept in a local before the field is cleared, so the interrupt
			// still reaches it after myThread becomes null.
			Thread tmpThread = myThread;
            myThread = null;
            isRunning = false;
            if (tmpThread != null) {
            	tmpThread.interrupt();
            }
		}
		
		public synchronized boolean isRunning(){
			return isRunning;
		}
		
		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			// Checked once, at the start: a worker that is no longer the live one by then returns
			// without sleeping.
			if(myThread == thisThread){
				try {
					// stopRunning interrupts this sleep. The catch below then returns without
					// touching the session.
					Thread.sleep(MyConfig.WAIT_FOR_RESPONSE_FROM_CHATCLIENTSERVICE_TOO_LONG);
					closeProgressDialog();
					// If the list is still null after the wait, the current collection is deleted,
					// both services are stopped, the collaboration is ended and the screen is
					// closed. Otherwise the layout is built on the UI thread.
					if(SessionStore.getConnectedChatUsers() == null){
						Log.w("SnapnShare", "It is taking too long to load connected peers");
						if (SessionStore.getCurrentCollection() != null
								&& SessionStore.getCurrentCollection().getID() != null) {
							CollectionController.deleteCollection(SessionStore.getCurrentCollection().getID());
						}
						stopService(new Intent(getApplicationContext(), ChatClientService.class));
						stopService(new Intent(getApplicationContext(), ChatServerService.class));
						SessionStore.endCollaboration();
						// Closes the screen after the teardown, since it has no collaboration left
						// to show.
						finish();
					} else {
						// The list arrived during the wait. The layout touches views, so it is
						// built on the UI thread.
						runOnUiThread(new Runnable() {
				        	public void run() {
				        		initializeLayout();
				        	}
					    });
					}
				} catch (InterruptedException e) {
					// Restores the interrupted status that the catch cleared.
					thisThread.interrupt();
				} 
			}
		}
	}
}
