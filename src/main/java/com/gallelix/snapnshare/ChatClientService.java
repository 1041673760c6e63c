/*
 * Runs a background Android service that keeps a kryonet TCP client connected to the chat host
 * named in the application session, and links it to app screens that bind through a Messenger.
 * Screens register with MSG_REGISTER_CLIENT and hand over chat messages, comments, tags and
 * snapshots; each is wrapped in a Network.ChatMessage whose type field tells peers how to handle
 * it. Incoming messages are dispatched on that type to store users, chat text, collections,
 * comments, tags and snapshot packets in the session or the database, and each change is announced
 * to registered screens. Snapshots travel as JPEG chunks: the receiver tracks each download in a
 * pending list with a progress notification, compiles the picture once every packet is stored, and
 * can ask the sender to resend a missing range. A disconnect starts a reconnect loop and tells
 * pending downloads about link changes on either side.
 */
package com.gallelix.snapnshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.controller.CommentController;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.controller.SnapshotPacketController;
import com.gallelix.snapnshare.controller.TagController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Comment;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.entity.SnapshotNotification;
import com.gallelix.snapnshare.entity.Tag;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyNetwork;
import com.gallelix.snapnshare.utils.SoundManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Nearly every handler starts a new thread, so shared state is guarded in two ways: mClients by
 * the lock of its synchronized list, and the pending-download list by the service monitor, which
 * every method that reads or changes that list holds, directly or through its caller.
 */
public class ChatClientService extends Service{
	
	/**
	 * The application object cast to the app's own type; it holds the current user, host IP,
	 * current collection, chat list and unread counters that this service reads and updates.
	 */
	private SnapnShareApp SessionStore;
	
	/**
	 * Static so screens can ask through isRunning() and isConnected() without binding; isConnected
	 * turns true after registration with the host is sent or a reconnect returns, and false on
	 * disconnect.
	 */
	private static boolean isRunning = false;
	public static boolean isConnected = false;
	
	/**
	 * Handler add and remove go through this list's own lock, the same lock tellUiToRefresh holds
	 * while it sends.
	 */
	private List<Messenger> mClients = Collections.synchronizedList(new ArrayList<Messenger>());		// Keeps track of all current registered clients.
	private final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
	public static final String BROADCAST_FILTER = "com.gallelix.snapnshare.ChatClientService.BroadcastFilter";
	
	private Client client;
	private static final String TAG = "ChatClientService";
	private static NotificationManager mNotificationManager;
	
	/**
	 * Update codes 86 to 99 reach screens as arg1 of a MSG_SET_INT_VALUE message; only the three
	 * connection codes also go out as a broadcast.
	 */
	public static final int SERVICE_STARTED = 86;
	public static final int CHAT_DISCONNECTED = 87;
	public static final int CHAT_CONNECTION_IOEXCEPTION = 89;
	public static final int CHAT_PEERS_UPDATED = 91;
	public static final int CHAT_CHATMSG_UPDATED = 92;
	public static final int CHAT_SNAPSHOT_COMMENT_UPDATED = 93;
	public static final int CHAT_SNAPSHOT_TAGS_UPDATED = 94;
	public static final int CHAT_SNAPSHOT_PACKET_RECEIVED= 95;
	public static final int CHAT_COLLECTION_RECEIVED = 96;
	public static final int CHAT_SNAPSHOT_PACKET_ACK_RECEIVED = 97;
	public static final int CHAT_CONNECTED= 98;
	public static final int SNAPSHOT_COMPILED = 99;
	/**
	 * Codes 1 to 15 serve twice: as the what of messages from screens, and as the type of a
	 * Network.ChatMessage on the wire, which received() switches on.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;	// Message type for client activities registering themselves.
	public static final int MSG_UNREGISTER_CLIENT = 2;	// Message type for client activities un-registering themselves.
	public static final int MSG_SET_INT_VALUE = 3;
	public static final int MSG_SET_STRING_VALUE = 4;
	public static final int MSG_SET_CHAT_MSG = 5;
	public static final int MSG_SET_CHAT_PEER = 6;
	public static final int MSG_SET_SNAPSHOT_COMMENT = 7;
	public static final int MSG_SET_SNAPSHOT_TAG = 8;
	public static final int MSG_SET_COLLECTION = 9;
	public static final int MSG_SET_SNAPSHOT_PACKET = 10;
	public static final int MSG_SET_SNAPSHOT_PACKET_ACK = 11;
	public static final int MSG_SET_SNAPSHOT = 12;
	public static final int MSG_SET_SNAPSHOT_SENT = 13;
	public static final int MSG_SET_USER_CONNECTED = 14;
	public static final int MSG_SET_USER_DISCONNECTED = 15;
	
	/**
	 * Guarded by the service monitor; an entry lives from packet 0 of a download until its picture
	 * is compiled or compiling fails.
	 */
	private ArrayList<SnapshotNotification> mPendingSnapshots = new ArrayList<SnapshotNotification>(); // currently pending snapshots to be received
	private int mNotificationCount = 0; // downloads started, so each notification has its own id
	/**
	 * Set just before each reconnect attempt and cleared if it fails; the first user list received
	 * after a successful reconnect finds it set, tells pending downloads, and clears it.
	 */
	private boolean flag_fireOnReceiverReconnected = false;
	private volatile boolean isStopped = false; // set by onDestroy; ends the reconnect retries
	
	private Listener clientNetworkListener = new Listener () {
		// Sends this device's IP and current user name to the host as a RegisterUser, then tells
		// screens and marks the link up, in that order, on a new thread rather than the
		// listener's.
		public void connected (Connection connection) {
			new Thread ( new Runnable() {
				public void run() {
					Network.RegisterUser newreguser = new Network.RegisterUser();
					Network.ChatUser newchatuser = new Network.ChatUser();
					newchatuser.ip=MyNetwork.getMyIp (getApplicationContext());
					newchatuser.name=SessionStore.getCurrentUser().name;
					newreguser.user = newchatuser;
					client.sendTCP(newreguser);
					tellUiToRefresh(CHAT_CONNECTED);
					isConnected = true;
					Log.d(TAG,"Register Me:"+newreguser.toString());
			}
			} ).start();
		}			
		public void received (Connection connection, Object object) {
			// The host's user list; it is also the first sign after a reconnect that the link
			// works again, which is why the reconnect event is fired from here.
			if (object instanceof Network.UpdateUsers){
				//If Peers was received
                Network.UpdateUsers upusers = (Network.UpdateUsers)object;
                Log.d(TAG, "Networkly Received Users: "+upusers.toString());
                
                if(flag_fireOnReceiverReconnected)
                {
                	new Thread( new Runnable() { public void run() {fireOnReceiverReconnected();} } ).start();
                	flag_fireOnReceiverReconnected = false;
                }
                                
                addUsers(upusers);
				Log.d(TAG, "addUsers(..)");
			} 
			else if (object instanceof Network.ChatMessage){
					// If ChatMessage was received.
					final Network.ChatMessage chatmsg = (Network.ChatMessage) object;
					// The type set by the sending side picks the handler; an unknown type falls
					// through the switch and is dropped.
					switch (chatmsg.type) {
						case (MSG_SET_CHAT_MSG): {
		                	addChatMessage(chatmsg);
		                	Log.d(TAG, "addChatMessage(networkly received chatmsg)");
		                    break;
		                }
						case (MSG_SET_COLLECTION) : {
							// Only the first collection is taken; while one is current, later ones
							// are logged and ignored.
							if(SessionStore.getCurrentCollection() == null)
							{
								addCollection(chatmsg);
								Log.d(TAG, "addCollection(networkly received chatmsg)");
							}
							else
							{
								Log.w(TAG,"networkly received chatmsg of type collection; a collection is already in place.");
							}
							break;
						}
						case (MSG_SET_SNAPSHOT_COMMENT) : {
		                	addSnapshotComment(chatmsg);
		                	Log.d(TAG, "addSnapshotComment(networkly received chatmsg)");
		                    break;
		                }
						case (MSG_SET_SNAPSHOT_TAG) : {
		                	addSnapshotTag(chatmsg);
		                	Log.d(TAG, "addSnapshotTag(networkly received chatmsg)");
		                    break;
		                }
						case (MSG_SET_SNAPSHOT_PACKET) : {
		                	// addSnapshotPacket is synchronized, so these per-packet threads store
		                	// packets one at a time, in whatever order they win the lock.
		                	new Thread ( new Runnable() { public void run() {addSnapshotPacket(chatmsg);} } ).start();
		                	break;
		                }
						case (MSG_SET_SNAPSHOT_PACKET_ACK) : {
		                	Log.d(TAG, "Add Networkly Received Snapshot Packet Ack: "+chatmsg.snapshotPacketAck.toString());
		                	resendSnapshotPackets(chatmsg);
		                    break;
		                }
						
						// These two events concern another peer, a possible snapshot sender, and
						// go to the downloads whose sender has that IP.
						case (MSG_SET_USER_CONNECTED) : {
							final Network.ChatUser user = chatmsg.user;
							new Thread ( new Runnable() { public void run() {fireOnSenderReconnected(user);} } ).start();
							break;
						}
						case (MSG_SET_USER_DISCONNECTED) : {
							final Network.ChatUser disconnectedUser = chatmsg.user;
							new Thread ( new Runnable() { public void run() {fireOnSenderDisconnected(disconnectedUser);} } ).start();
							break;
						}
					}
				}
			}
			// Marks the link down, tells screens, then on a new thread tells pending downloads and
			// retries the connection until it succeeds or the service stops.
			public void disconnected (Connection c) {
				Log.w(TAG, "I am  disconnected.");
				isConnected = false;
				tellUiToRefresh(CHAT_DISCONNECTED);
				
				new Thread()
				{
					@Override
					public void run() {
						
						fireOnReceiverDisconnected();
						
						// Retries every 6 seconds until a reconnect succeeds or the service is
						// stopped. isConnected is set only after reconnect() returns without an
						// exception.
						while(!isConnected() && !isStopped)
						{
					        try {
					        	Log.d(TAG,"Reconnecting..");
					        	// Raised before the attempt so the user list that follows a
					        	// successful reconnect fires the receiver-reconnected event.
					        	flag_fireOnReceiverReconnected = true;
								client.reconnect();
								isConnected=true;
								Log.i(TAG, "Reconnected!");
							}
					        catch (IOException ex)  
					        {
					        	flag_fireOnReceiverReconnected = false;
					        	Log.e(TAG, ex.toString());
					        	Log.d(TAG,"Try reconnecting in 6 sec...");
					        	
					        	// Waits MyConfig.RETRY_RECONNECT_INTERVAL between attempts; an
					        	// interrupt only cuts the wait short and the loop goes on.
					        	try { Thread.sleep(MyConfig.RETRY_RECONNECT_INTERVAL); } catch (InterruptedException e1) {e1.printStackTrace();}
					        	
					        }
						}										
					}
					
				}.start();
				
			}
	};
	
	/**
	 * One-shot first connection to the host stored in the session; later connections go through
	 * reconnect() in disconnected().
	 */
	private Thread clientConnectThread = new Thread("My Connect Thread"){
	public void run() {
		Log.d(TAG, "My Connect Thread Started with Id:"+getId());
		try {
			Log.d(TAG,"Server at "+SessionStore.getHostIp()+":"+Network.port+" connected to Client '" + SessionStore.getCurrentUser().toString());
			// No host IP is reported to screens with the same code as a failed connect; otherwise
			// connect waits up to 5000 ms on Network.port.
			if(SessionStore.getHostIp()==null){
				tellUiToRefresh(CHAT_CONNECTION_IOEXCEPTION);
			}
			else
			client.connect( 5000, SessionStore.getHostIp(), Network.port );
		} catch (IOException ex) {
			tellUiToRefresh(CHAT_CONNECTION_IOEXCEPTION);
			Log.e(TAG, "IOException occured:"+ex.toString());
		}
	}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: the connect thread and listener read the host IP and current user from
		// this session object.
		SessionStore = (SnapnShareApp)getApplicationContext();
		Log.i(TAG, "Chat Client Service Started.");
		isRunning = true;
		mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		sendBroadcast(SERVICE_STARTED);
		
		// Construct myself a kryonet client.
		client =new Client();
		// start() runs the client's update thread; classes are registered with its serializer and
		// the listener attached before connecting, so the first exchange can be decoded and
		// handled.
		client.start();
		
		// Register myself to the kryonet client.
		Network.register ( client );
		// The connect thread is a field built with the service, and a Thread can be started only
		// once, so this runs once per service instance.
		client.addListener( clientNetworkListener);
		
		// Start the myself kryoClient thread to connect it to the server. (Calls only once)
		clientConnectThread.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the client ends its update thread. A reconnect thread from disconnected() ends
		// once it sees isStopped.
		isStopped = true;
		// Set before stopping, so a reconnect loop woken by the resulting disconnect sees
		// isStopped and ends.
		client.stop(); // Stop the client from running.
		Log.i(TAG, "Chat Client Service Stopped.");
		isRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Chat Client Service Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Screens bind here and talk to IncomingHandler through this Messenger; they must send
		// MSG_REGISTER_CLIENT with replyTo to receive updates.
		return mMessenger.getBinder();
	}
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	public static boolean isConnected() {
		return isConnected;
	}
		
	private void sendBroadcast(int update)
	{
		Intent intent = new Intent(BROADCAST_FILTER);
		intent.putExtra("UPDATE", update);
		sendBroadcast(intent);
	}
	
	/**
	 * Every update code goes to registered screens; connection codes also go as a broadcast for
	 * receivers that are not bound.
	 */
	private void tellUiToRefresh(int whatUpdated){
		switch (whatUpdated){
		case CHAT_DISCONNECTED: //falling through
		case CHAT_CONNECTION_IOEXCEPTION: //falling through
		case CHAT_CONNECTED: { sendBroadcast(whatUpdated); break; }
		default: break;
		}
		
		// Walking backwards lets dead clients be removed without skipping the next entry. The
		// list is held, so a screen that registers or unregisters meanwhile waits.
		synchronized (mClients) {
			for (int i=mClients.size()-1; i>=0; i--) {
				try {
					// The code travels in arg1; arg2 is always 0.
					mClients.get(i).send(Message.obtain(null, MSG_SET_INT_VALUE, whatUpdated, 0));
				} catch (RemoteException e) {
					mClients.remove(i); // If the client is dead, remove it.
				}
			}
		}
	}
	
	private void addUsers(final Network.UpdateUsers users)
	{
		// The array is cloned so the session store does not share the received packet's
		// array. It is stored on the receiving thread, so user lists are kept in the order they
		// arrive.
		SessionStore.setConnectedChatUsers( users.users.clone() );
		// Screens are told on a separate thread, so the kryonet listener thread does not wait on
		// screen sends.
		new Thread( new Runnable() {
			public void run() {
				tellUiToRefresh ( CHAT_PEERS_UPDATED );
			}
		}
		).start();
	}
	
	private void addChatMessage(final Network.ChatMessage chatmsg)
	{
		new Thread( new Runnable() {
			public void run() {

				// Index 0 keeps the newest message first; if that insert throws
				// IndexOutOfBoundsException the message is appended instead.
				try
				{
					SessionStore.addChatTextMessages ( 0 , chatmsg ); //Add new message to beg of list ( the bottom in layout)
				}
				catch (IndexOutOfBoundsException e)
				{
					SessionStore.addChatTextMessages( chatmsg );
				}
				
				// Own messages are told apart by IP, not by name; only messages from other IPs
				// raise the unread count and play sound 1.
				if(!chatmsg.user.ip.equals( SessionStore.getCurrentUser().ip))
				{
					SessionStore.incrementUnreadChatMessageCount();
					SoundManager.playSound(1);
				}
				
				tellUiToRefresh ( CHAT_CHATMSG_UPDATED );

			}
		}
		).start();
	}
	
	private void addCollection (final Network.ChatMessage chatmsg)
	{
		new Thread(
				new Runnable(){
					public void run() {
						
						// The collection from the packet becomes the session's current one even if
						// it is already in the database.
						Collection collection = new Collection(chatmsg.collectionPacket.id
								, chatmsg.collectionPacket.name
								, chatmsg.collectionPacket.timestamp );
						
						SessionStore.setCurrentCollection( collection );

						// Inserted only when its id is new, so receiving the same collection again
						// adds no second row.
						if(!CollectionController.doesCollectionExist(chatmsg.collectionPacket.id))
							CollectionController.insertCollection( collection );
						
						tellUiToRefresh( CHAT_COLLECTION_RECEIVED );
					}
				}).start();
	}

	private void addSnapshotComment (final Network.ChatMessage chatmsg)
	{
		new Thread(	new Runnable(){
				public void run() {
					
					// The comment is credited to the name of the user who sent the message, not to
					// anything inside the comment packet.
					Comment comment = new Comment(chatmsg.user.name
							, chatmsg.commentPacket.comment
							, chatmsg.commentPacket.timestamp
							, chatmsg.commentPacket.snapshotID);
					CommentController.insertComment(comment);
					tellUiToRefresh( CHAT_SNAPSHOT_COMMENT_UPDATED );
					
				}
			}).start();	
	}
	
	private void addSnapshotTag (final Network.ChatMessage chatmsg)
	{
		new Thread(	new Runnable(){
			public void run() {
							
				// A tag holds only its name and snapshot id; the packet timestamp is not stored.
				Tag tag = new Tag( chatmsg.tagPacket.tagname
									, chatmsg.tagPacket.snapshotID);
						
				TagController.insertTag(tag);
				tellUiToRefresh( CHAT_SNAPSHOT_TAGS_UPDATED );
				
			}
		}).start();	
	}
	
	/**
	 * Stores one received chunk of a snapshot and advances its download. A chunk is ignored when
	 * the snapshot is already compiled or that (snapshotID, packetSequence) is already stored, so
	 * resent or duplicate packets are harmless. Synchronized on the service, like the other
	 * methods that touch the pending list.
	 */
	private synchronized void addSnapshotPacket(Network.ChatMessage chatMessage)
	{
		Network.SnapshotPacket sp = chatMessage.snapshotPacket; //The packet received
							
		boolean snapshotExists = SnapshotController.doesSnapshotExist(sp.snapshotID);
		boolean snapshotPacketReceived = SnapshotPacketController.isSnapshotPacketReceived(sp.snapshotID, sp.packetSequence);
		
		if ( !snapshotExists && !snapshotPacketReceived)
		{																
			Log.d(TAG,"Add Snapshot Packet: "+sp.toString());
			//Get the snapshotPacket to persist into db:
			sp.timestamp = new Date().getTime();
			SnapshotPacketController.insertSnapshotPacket(sp);
			
			//Now update snapshot pending notification
			SnapshotNotification sn = getSnapshotNotification(sp.snapshotID);
			//No pending notification yet: start one on the first packet. The check below then
			//also covers the packets handled before this first one.
			if (sn == null && sp.packetSequence == 0)
			{
				addSnapshotNotification(sp, chatMessage.user);
				sn = getSnapshotNotification(sp.snapshotID);
			}
			if (sn != null)
			{
				final SnapshotNotification pendingNotification;
				final int progress;
				
				pendingNotification = sn;
				sn.setLatestPacketTimestamp(sp.timestamp);
				// Progress is the count of stored packets for this snapshot, not this packet's
				// sequence number; with 3 of 5 stored, the bar shows 3.
				progress = SnapshotPacketController.getRecievedNumOfPacketsForSnapshot(sp.snapshotID);
				
				// The notification update and completion check run off the lock, so the next
				// packet can be stored meanwhile.
				new Thread ( new Runnable() {
					public void run() {
						
						updateSnapshotNotification(sp.snapshotID, progress);
						if(SnapshotPacketController.areAllSnapshotPacketsReceived(sp.snapshotID))
						{
							pendingNotification.stopSnapshotPacketTimeoutMonitorThread();
							allSnapshotPacketsReceived(sp.snapshotID);
						}
						
					}
				}).start();
			}
		}
	}
	
	/**
	 * Re-checks under the service lock whether the snapshot is already stored, so when two packet
	 * threads both see every packet received, a later caller that finds it stored does nothing.
	 */
	private synchronized void allSnapshotPacketsReceived(String snapshotid)
	{
		if(!SnapshotController.doesSnapshotExist(snapshotid))
		{
			Log.i(TAG, "All packets received!");
			if(!SnapshotPacketController.compileBitmapFromSnapshotPackets(snapshotid))
			{
				// The picture file was not written: the download ends without a snapshot.
				removeSnapshotNotification(snapshotid);
				return;
			}
			
			// Filed under the session's current collection, so a collection must have been
			// received before the last packet arrives.
			Snapshot snapshot = new Snapshot(snapshotid
				, new Date().getTime()
				, SessionStore.getCurrentCollection().getID());
			
			SnapshotController.insertSnapshot(snapshot);
			removeSnapshotNotification(snapshotid);
			
			SessionStore.incrementUnreadSnapshotCount();
			SoundManager.playSound(3);
			
			tellUiToRefresh( SNAPSHOT_COMPILED );
		}
	}
	
	private void addSnapshotNotification(Network.SnapshotPacket sp, Network.ChatUser cu)
	{ 
		// Each download gets the base id plus a running count: the first uses NOTIFICATION_ID, the
		// third NOTIFICATION_ID+2, so notifications never replace one another within a service
		// instance.
		SnapshotNotification sn = new SnapshotNotification(sp.snapshotID
				, NOTIFICATION_ID+mNotificationCount++
				, "Downloading snapshot from "+cu.name+".."
				, sp.lastSequence
				, sp.packetSequence
				, sp.timestamp
				, cu);
		
		// The missing-packet requester targets the sender's IP, taken from the chat message that
		// carried packet 0.
		sn.setRequestMissingPacketsThread(new ReqeustMissingSnapshotPacketsThread(sp.snapshotID, cu.ip));
		sn.notification = makeNotification(sn, cu);
		
		mNotificationManager.notify(sn.getNotificationID(), sn.notification);
		SoundManager.playSound(2);
		// Added last; only from here does getSnapshotNotification find this download.
		mPendingSnapshots.add(sn);
	}
	
	/**
	 * Ends a download: fills the bar to its total, then cancels the notification and drops the
	 * entry. Does nothing if the snapshot has no pending entry.
	 */
	private synchronized void removeSnapshotNotification(String snapshotID)
	{	
		SnapshotNotification sn = getSnapshotNotification(snapshotID);
		if (sn!=null)
		{
			// Progress equal to the total always passes the stale-count check in
			// updateSnapshotNotification.
			updateSnapshotNotification (snapshotID, sn.getTotalProgress());
			mNotificationManager.cancel( sn.getNotificationID() );
			mPendingSnapshots.remove( sn );
		}
	}
	
	private synchronized void updateSnapshotNotification(String snapshotID, int progress)
	{
		SnapshotNotification sn = getSnapshotNotification(snapshotID);
		// The updates come from one thread per packet, in any order: an older count is dropped.
		if ( sn != null && progress >= sn.getCurrentProgress())
		{
			sn.setCurrentProgress(progress);
			// Only the RemoteViews bar changes; notify() with the same id then redraws the
			// existing notification.
			sn.notification.contentView.setProgressBar(R.id.status_progress, sn.getTotalProgress(), progress, false);
	        mNotificationManager.notify( sn.getNotificationID(), sn.notification );
		}
	}
	
	/**
	 * Linear search by snapshot id; the first match wins, and null means no pending download.
	 */
	private synchronized SnapshotNotification getSnapshotNotification(String snapshotID)
	{
		SnapshotNotification sn;
		for( int i=0; i <mPendingSnapshots.size(); i++)
		{
			sn = mPendingSnapshots.get(i);
			if(sn.getSnapshotID().equals(snapshotID))
			{
				return sn;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the download-progress notification from a custom layout; tapping it opens
	 * MainActivity, and the ongoing flag keeps it listed until removeSnapshotNotification cancels
	 * it.
	 */
	private Notification makeNotification(SnapshotNotification sn, Network.ChatUser cu)
	{
		Intent intent = new Intent(ChatClientService.this, MainActivity.class); // Create intent that handles notification click
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0); 
 
        Notification notification = new Notification(  // Create notification
                android.R.drawable.stat_sys_download,
                "Snapshot received from "+cu.name+".",
                System.currentTimeMillis());
 
        notification.flags |= Notification.FLAG_ONGOING_EVENT; // not a onclick event since we are just displaying the progress
 
        notification.contentView =
                new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.download_progress);
 
        notification.contentIntent = pendingIntent;
        notification.contentView.setImageViewResource(R.id.status_icon,
                R.drawable.ic_launcher_snapnshare);
        
        notification.contentView.setTextViewText(R.id.status_text
        		, sn.getNotificationTitle());
        
        // Starts at the download's current progress, which is the value given when it was created.
        notification.contentView.setProgressBar(R.id.status_progress
        		, sn.getTotalProgress()
                , sn.getCurrentProgress()
                , false);
        
        return notification;
	}
	
	/**
	 * Handler of incoming messages from clients.
	 */
	private class IncomingHandler extends Handler {
		/**
		 * The handler is created with the service, so messages run on that thread's Looper; slow
		 * work is handed to new threads by the send methods.
		 */
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {				
				// replyTo is the screen's own Messenger; tellUiToRefresh sends to it and drops it
				// if the send fails.
				case MSG_REGISTER_CLIENT: { mClients.add(msg.replyTo); break;}
				case MSG_UNREGISTER_CLIENT: { mClients.remove(msg.replyTo); break; }
				// Accepted but ignored.
				case MSG_SET_CHAT_PEER: { break;}
				case MSG_SET_CHAT_MSG: {sendChatMessage(msg.obj); break;}
				case MSG_SET_SNAPSHOT_COMMENT: { 
												sendSnapshotComment(msg.obj);
												break; 
											}
				case MSG_SET_SNAPSHOT_TAG:{ 
											sendSnapshotTag(msg.obj); break; 
										  }
				case MSG_SET_SNAPSHOT:{ sendSnapshot( msg.obj ); break; }
				// Other codes, including MSG_SET_INT_VALUE, go to the default Handler.
				default: super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Turns a Tag from a screen into a TagPacket and sends it typed MSG_SET_SNAPSHOT_TAG, which
	 * peers route to addSnapshotTag; any other object is dropped.
	 */
	private void sendSnapshotTag(final Object obj)
	{
		new Thread(new Runnable () 
		{
			public void run() 
			{
				if(obj instanceof Tag)
				{
					Tag tag = (Tag) obj;
					Network.TagPacket tp = new Network.TagPacket();

					tp.snapshotID = tag.getSnapshotID();
					tp.tagname = tag.getTagname();
					// The send time is stamped here; the Tag object carries none.
					tp.timestamp = new Date().getTime();
					
					Network.ChatMessage chatMessage = new Network.ChatMessage();
					chatMessage.tagPacket = tp;
					chatMessage.text = "TAG PACKET";
					chatMessage.type = MSG_SET_SNAPSHOT_TAG;
					chatMessage.user = SessionStore.getCurrentUser();
					Log.d(TAG, "Send Chat Message: "+chatMessage.toString());
					client.sendTCP(chatMessage);
				}
			}
		}).start();
	}
	
	/**
	 * Turns a Comment into a CommentPacket typed MSG_SET_SNAPSHOT_COMMENT, credited on the
	 * receiving side to this user's name; any other object is dropped.
	 */
	private void sendSnapshotComment(final Object obj)
	{
		
		new Thread(new Runnable () 
		{
			public void run() 
			{
				if(obj instanceof Comment)
				{
					Comment comment = (Comment) obj;
					Network.CommentPacket cp = new Network.CommentPacket();

					cp.snapshotID = comment.getSnapshotID();
					cp.comment = comment.getMsg();
					cp.timestamp = new Date().getTime();
					
					Network.ChatMessage chatMessage = new Network.ChatMessage();
					chatMessage.commentPacket = cp;
					chatMessage.text = "COMMENT PACKET";
					chatMessage.type = MSG_SET_SNAPSHOT_COMMENT;
					chatMessage.user = SessionStore.getCurrentUser();
					Log.d(TAG, "Send Chat Message: "+chatMessage.toString());
					client.sendTCP(chatMessage);
				}
			}
		}).start();
	}
	
	
	/**
	 * Forwards a ready-made ChatMessage unchanged, so the screen must have set its type and user;
	 * other objects are dropped.
	 */
	private void sendChatMessage(final Object obj)
	{
		
		new Thread(new Runnable () 
		{
			public void run() 
			{
				Log.d(TAG, "Chat Client Service: About To Send Chat Message");
				if(obj instanceof Network.ChatMessage)
				{
					Log.d(TAG, "Chat Client Service: Received Object is instance of ChatMessage");
					Network.ChatMessage chatMessage = (Network.ChatMessage) obj;
					Log.d(TAG, "Send Chat Message: "+chatMessage.toString());
					client.sendTCP(chatMessage);
				}
				
			}
		}).start();
	}
	
	/**
	 * Moves snapshot encoding off the handler thread, then calls the Snapshot overload below.
	 */
	private void sendSnapshot(final Object obj)
	{
		new Thread(new Runnable () 
		{
			public void run() 
			{
				Log.d(TAG, "Chat Client Service: About To Send Snapshot Packet");
				if(obj instanceof Snapshot)
				{
					Snapshot s = (Snapshot) obj;
					sendSnapshot(s);
				}
				
			}
		}).start();
	}
	
	/**
	 * Compresses the picture to JPEG and sends it in chunks of at most SNAPSHOT_PACKET_BYTES_LEN
	 * bytes, each carrying its sequence, the last sequence and the total length so the receiver
	 * can reassemble it and detect gaps. A null snapshot or unloadable bitmap sends nothing.
	 */
	private void sendSnapshot (Snapshot mySnapshot)
	{
		if ( mySnapshot != null ) { 
			Bitmap bitmap = mySnapshot.getBmpImage(true);
			
			if ( bitmap == null ){ return; }
			else
			{
				//Prepare Bitmap into Byte Array:
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Resends in resendSnapshotPackets compress again with the same quality and chunk
				// size, so sequence numbers mean the same byte ranges.
				bitmap.compress(Bitmap.CompressFormat.JPEG, MyConfig.PIC_COMPRESSION, stream);
				byte[] myByte = stream.toByteArray();
				
				int sequence = 0; // What packet number
				int totalByteArrayLength = myByte.length;// What is the total byte length
				int packetLen = MyConfig.SNAPSHOT_PACKET_BYTES_LEN; // Max bytes for a packet
				int i;
				
				Log.d("SnapnShare","Total Snapshot Bitmap Byte Length ="+ String.valueOf(totalByteArrayLength));
				// For each packet, split bitmap into packet size chunks
				for (i=0; i < totalByteArrayLength;i+=packetLen)
				{
				
					// The last chunk may be shorter than the max packet size
					int splitLen = packetLen;
					// For 2500 bytes and chunks of 1000, i runs 0, 1000, 2000 with lengths 1000,
					// 1000 and 500.
					if(totalByteArrayLength -i < packetLen)
					{
						splitLen = totalByteArrayLength -i;
					}
					
					Network.SnapshotPacket snapshotPacketObj= new Network.SnapshotPacket();
					
					//This is part of the Byte Array
					snapshotPacketObj.snapshotID = mySnapshot.getID();
					snapshotPacketObj.totalByteArrayLength = totalByteArrayLength;
					snapshotPacketObj.packetSequence = sequence++;
					// Index of the final chunk: 2500/1000 - 1 = 1, plus 1 for the 500-byte
					// remainder gives 2, matching sequences 0 to 2; for exactly 2000 bytes it
					// stays 1.
					snapshotPacketObj.lastSequence = totalByteArrayLength/packetLen - 1;
					if(totalByteArrayLength%packetLen > 0)
						snapshotPacketObj.lastSequence += 1;
					
					//Put the packet into byte array
					byte[] packetByteArray = new byte[splitLen];
					System.arraycopy(myByte, i, packetByteArray ,0 , splitLen);
					snapshotPacketObj.packetByteArray = packetByteArray.clone();
					snapshotPacketObj.timestamp = new Date().getTime();
					// Each chunk is sent on its own thread, so chunks may reach the socket in any
					// order; the receiver works by sequence number.
					sendSnapshotPackets(snapshotPacketObj);
					
				}
				
				// Sent once every chunk's thread is started, not when sending finishes; this code
				// goes only to screens, not as a broadcast.
				tellUiToRefresh(MSG_SET_SNAPSHOT_SENT);
			}
		}
		else{ return; /*No Snapshot*/ }
	}
	
	/**
	 * Wraps one chunk as a MSG_SET_SNAPSHOT_PACKET message from the current user and sends it over
	 * TCP on a new thread.
	 */
	private void sendSnapshotPackets(final Network.SnapshotPacket sp)
	{
		new Thread(new Runnable () 
		{
			public void run() 
			{
				Network.ChatMessage cm = new Network.ChatMessage();
				cm.snapshotPacket = sp;
				cm.text = "SNAPSHOT_PACKET";
				cm.type = MSG_SET_SNAPSHOT_PACKET;
				cm.user= SessionStore.getCurrentUser();
				Log.d(TAG, "About to send sp: "+sp.toString());
				client.sendTCP(cm);
			} 
		}).start();
	}
	
		
	/**
	 * Sends a request for missing chunks, typed MSG_SET_SNAPSHOT_PACKET_ACK, which the sender
	 * handles in resendSnapshotPackets.
	 */
	private void sendSnapshotPacketAck(final Network.SnapshotPacketAck spa)
	{
		new Thread(new Runnable () 
		{
			public void run() 
			{
				Network.ChatMessage cm = new Network.ChatMessage();
				cm.snapshotPacketAck = spa;
				cm.text = "SNAPSHOT_PACKET_ACK";
				cm.type = MSG_SET_SNAPSHOT_PACKET_ACK;
				cm.user= SessionStore.getCurrentUser();
				client.sendTCP(cm);
				
				Log.w(TAG,"Req for missing range! "+spa.startOfMissingSeqNum+","+spa.endOfMissingSeqNum);
			} 
		}).start();
	}
	
	/**
	 * Answers a missing-range request by re-encoding the stored snapshot and resending sequences
	 * startOfMissingSeqNum up to, not including, endOfMissingSeqNum, addressed to the requester's
	 * IP. Nothing is sent if the snapshot is not stored here, its picture cannot be loaded, or the
	 * start is outside the snapshot.
	 */
	private void resendSnapshotPackets(final Network.ChatMessage chatMessage)
	{
		final Network.SnapshotPacketAck spa = chatMessage.snapshotPacketAck; //The packet received
		
		new Thread(new Runnable () 
		{
			public void run() 
			{
				Snapshot snapshot = SnapshotController.retrieveSnapshotByID(spa.snapshotID);
						
				if ( snapshot != null) 
				{ 
					Bitmap bitmap = snapshot.getBmpImage(true);
					// As in sendSnapshot, a picture that cannot be loaded sends nothing.
					if ( bitmap == null ){ return; }
					
					//Prepare Bitmap into Byte Array:
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, MyConfig.PIC_COMPRESSION, stream);
					byte[] myByte = stream.toByteArray();
					
					int sequence = 0; // What packet number
					int totalByteArrayLength = myByte.length;// What is the total byte length
					int packetLen = MyConfig.SNAPSHOT_PACKET_BYTES_LEN; // Max bytes for a packet
					// Ceiling division: 2500 bytes in chunks of 1000 gives (2500+999)/1000 = 3
					// packets.
					int numOfPackets = (totalByteArrayLength + packetLen - 1) / packetLen;
					
					// Ignore a range that does not start inside this snapshot
					if(spa.startOfMissingSeqNum < 0 || spa.startOfMissingSeqNum >= numOfPackets)
						return;
					
					// With start 1 and end 3: countStart 1000, countEnd 3000, clamped below to
					// 2500, so chunks 1000..1999 (sequence 1) and 2000..2499 (sequence 2) are
					// resent; an end of 0 or past the packet count means to the end.
					int countStart = spa.startOfMissingSeqNum * packetLen;
					int countEnd = (spa.endOfMissingSeqNum > 0 && spa.endOfMissingSeqNum <= numOfPackets)
							? spa.endOfMissingSeqNum * packetLen : totalByteArrayLength;
					int i;

			        Log.d("SnapnShare","myByte.length="+String.valueOf(totalByteArrayLength));	
					
					// If invalid range given
					if(countEnd <= 0 || countEnd > totalByteArrayLength)
						countEnd = totalByteArrayLength;
					
					// Numbering resumes at the first missing sequence, so resent chunks keep their
					// original numbers.
					sequence = spa.startOfMissingSeqNum;
								
					// For each packet, split bitmap into packet size chunks
					for (i=countStart; i < countEnd;i+=packetLen)
					{
						
						// The last chunk may be shorter than the max packet size
						int splitLen = packetLen;
						if(totalByteArrayLength -i < packetLen)
						{
							splitLen = totalByteArrayLength -i;
						}
						
						Network.SnapshotPacket snapshotPacketObj= new Network.SnapshotPacket();
						
						//This is part of the Byte Array
						snapshotPacketObj.snapshotID = snapshot.getID();
						// Unlike the first send, resent chunks carry the requester's IP as
						// destination.
						snapshotPacketObj.packetDestIp = chatMessage.user.ip;
						snapshotPacketObj.totalByteArrayLength = totalByteArrayLength;
						snapshotPacketObj.packetSequence = sequence++;
						snapshotPacketObj.lastSequence = totalByteArrayLength/packetLen - 1;
						if(totalByteArrayLength%packetLen > 0)
							snapshotPacketObj.lastSequence += 1;
						
						snapshotPacketObj.timestamp =  new Date().getTime() ;
						
						//Put the packet into byte array
						byte[] packetByteArray = new byte[splitLen];
						System.arraycopy(myByte, i, packetByteArray ,0 , splitLen);
						snapshotPacketObj.packetByteArray = packetByteArray.clone();
						
						sendSnapshotPackets(snapshotPacketObj);
						
					} 
					
				}
				else { return; /*No Snapshot*/ }
			} 
		}).start();
	}
	
	/**
	 * Tells every pending download that this device lost its link to the host.
	 */
	private synchronized void fireOnReceiverDisconnected()
	{		
		Log.w(TAG,"fireOnReceiverDisconnected");
		SnapshotNotification sn;
		ArrayList<SnapshotNotification> myPendingSnapshots = mPendingSnapshots;
		// Synchronized like the methods that add and remove pending snapshots, so the list does not
		// change during the loop.
		int myPendingSnapshotsLen = myPendingSnapshots.size();
		
		for( int i=0 ; i<myPendingSnapshotsLen; i++ ){
			sn = myPendingSnapshots.get(i);
			sn.onReceiverDisconnected();
		}
		
	}
	
	/**
	 * Counterpart of fireOnReceiverDisconnected, fired from the first user list received after a
	 * reconnect.
	 */
	private synchronized void fireOnReceiverReconnected()
	{		
		Log.i(TAG,"fireOnReceiverReconnected");
		SnapshotNotification sn;
		ArrayList<SnapshotNotification> myPendingSnapshots = mPendingSnapshots;
		int myPendingSnapshotsLen = myPendingSnapshots.size();
		
		for( int j=0 ; j<myPendingSnapshotsLen; j++ )
		{
			sn = myPendingSnapshots.get(j);
			sn.onReceiverReconnected();
		}

	}
	
	/**
	 * Only downloads whose sender has the IP of the peer that left are told.
	 */
	private synchronized void fireOnSenderDisconnected(Network.ChatUser cu)
	{
		Log.w(TAG,"fireOnSenderDisconnected: "+cu.toString());
		SnapshotNotification sn;
		ArrayList<SnapshotNotification> myPendingSnapshots = mPendingSnapshots;
		int myPendingSnapshotsLen = myPendingSnapshots.size();
		
		for( int i=0 ; i<myPendingSnapshotsLen; i++ )
		{
			sn = myPendingSnapshots.get(i);
			Log.w(TAG, sn.getSnapshotPacketSender().toString()+" == "+cu.toString());
			
			// Senders are matched by IP, as own chat messages are, not by name.
			if( sn.getSnapshotPacketSender().ip.equals(cu.ip) )
			{
				Log.w(TAG,"YES!");
				sn.onSenderDisconnected();
			}
		}
	}
	
	private synchronized void fireOnSenderReconnected(Network.ChatUser cu)
	{
		Log.i(TAG,"fireOnSenderReconnected: "+cu.toString());
		SnapshotNotification sn;
		ArrayList<SnapshotNotification> myPendingSnapshots = mPendingSnapshots;
		int myPendingSnapshotsLen = myPendingSnapshots.size();
		
		for( int j=0 ; j<myPendingSnapshotsLen; j++ )
		{
			sn = myPendingSnapshots.get(j);
			
			// Downloads whose packet-timeout monitor is still running are skipped; only those with
			// it stopped are told the sender is back.
			if(!sn.isSnapshotPacketTimeoutMonitorThreadRunning())
			{
				if( sn.getSnapshotPacketSender().ip.equals(cu.ip) )
				{
					sn.onSenderReconnected();
				}
			}
		}
	}

	/**
	 * This is the base for download notification ids. Each download adds its own number to it.
	 */
	private static final int NOTIFICATION_ID = 2130903051; 
	
	
	/**
	 * Asks the sender of one snapshot for the range of chunks not yet stored, sending the request
	 * only while connected. Built per download in addSnapshotNotification and started through
	 * startRunning.
	 */
	public class ReqeustMissingSnapshotPacketsThread extends Thread
	{
		private volatile Thread myThread;
		private String snapshotID;
		private String destIP;
		private boolean isRunning=false;
		
		public ReqeustMissingSnapshotPacketsThread(String snapshotID, String destIP)
		{
			this.snapshotID = snapshotID;
			this.destIP = destIP;
		}
    	
    	/**
    	 * Runs this object as the Runnable of a fresh Thread each call, so the request can be
    	 * repeated; a Thread object itself could be started only once.
    	 */
    	public void startRunning()
    	{
    		myThread = new Thread(this);
    		myThread.start();
    	}
    	
    	public boolean isRunning ()
    	{
    		return this.isRunning;
    	}
    	
		@Override
		public void run() {
			
			Log.i(TAG, "IN ReqeustMissingSnapshotPacketsThread for: "+snapshotID);
			isRunning = true;
			Log.w(TAG, "Not all packets were received for"+snapshotID);
    	
			// The controller works out the missing range; element 0 is its start and element 1 its
			// end, and both go into the ack.
			int[] missingRange = SnapshotPacketController.getSnapshotPacketMissingRange(snapshotID);
			Network.SnapshotPacketAck spa = SnapshotPacketController.requestForMissingSnapshotPackets(snapshotID, destIP, missingRange[0], missingRange[1]);
	        
	        // With no link the request is logged and dropped, not queued; a later run must ask
	        // again.
	        if(isConnected())
	        {
		    	Log.w(TAG, "Send missing packet request from="+missingRange[0]+", to="+missingRange[1]);
		    	sendSnapshotPacketAck(spa);
	        }
	        else
	        {
	        	Log.w(TAG, "Cant send missing packets request as i'm not connected");
	        }
	        
	        // Cleared only when run returns normally, after the request is sent or dropped.
	        isRunning = false;
		}
		
	}
}
