/*
 * Runs the collaboration's KryoNet server inside an Android service. onCreate registers the shared
 * message classes, attaches the listener and starts the update thread, then binds the port on a
 * separate thread and reports the outcome as a broadcast. The listener keeps the
 * connection-to-user map and picks each message's recipients by its type: everyone, everyone but
 * the sender, or only the peers whose registered IP matches a destination. The helper methods
 * build the user list and user notices, and route messages by IP, from that same map.
 */
package com.gallelix.snapnshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.gallelix.snapnshare.entity.Collection;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Hosts a collaboration: a KryoNet server that every peer's ChatClientService, the host's own
 * included, connects to. It keeps the registered users, hands each newcomer the current
 * collection, and relays chat, tags, comments and snapshot packets between the peers.
 */
public class ChatServerService extends Service {

	/**
	 * The application object; it supplies the current collection handed to each newcomer.
	 */
	private SnapnShareApp SessionStore;
	/**
	 * Action of the status broadcasts; the int extra "UPDATE" carries SERVER_STARTED or the client
	 * service's IO-exception code.
	 */
	public static final String BROADCAST_FILTER = "com.gallelix.snapnshare.ChatServerService.BroadcastFilter";
	public static final int SERVER_STARTED = 70;
	private static final String TAG = "ChatServerService";

	/**
	 * Created in onCreate and stopped in onDestroy; it is null before onCreate.
	 */
	private Server server;
	// The user each connection registered as, in the order they joined. Only KryoNet's update
	// thread touches it.
	private LinkedHashMap<Connection, Network.ChatUser> mUsers = new LinkedHashMap<Connection, Network.ChatUser>();

	/**
	 * Runs on KryoNet's update thread, so sends here do not block the UI, and no other thread
	 * touches mUsers.
	 */
	private Listener serverNetworkListener = new Listener() {
		public void received(Connection connection, Object object) {
			if (object instanceof Network.RegisterUser) {
				Network.ChatUser user = ((Network.RegisterUser) object).user;
				Log.d(TAG, "Register User: " + user.toString());
				// A connection that registers again keeps its first place in the join order,
				// because LinkedHashMap.put on an existing key does not move it.
				mUsers.put(connection, user);
				// The list goes to all connections, the newcomer included, so everyone sees the
				// same users in join order. Example: the host registers, then Bob joins, and Bob
				// receives [Host, Bob].
				server.sendToAllTCP(getUpdateUsers());

				// The newcomer gets the collection's id, name and timestamp only. Snapshots travel
				// later as snapshot packets.
				Collection collection = SessionStore.getCurrentCollection();
				Network.ChatMessage collectionMessage = new Network.ChatMessage();
				collectionMessage.type = ChatClientService.MSG_SET_COLLECTION;
				collectionMessage.collectionPacket = new Network.CollectionPacket();
				collectionMessage.collectionPacket.id = collection.getID();
				collectionMessage.collectionPacket.name = collection.getName();
				collectionMessage.collectionPacket.timestamp = collection.getTimestamp();
				connection.sendTCP(collectionMessage);

				// Only the others get the connected notice; the newcomer already has the full user
				// list.
				server.sendToAllExceptTCP(connection.getID(), getUserMessage(ChatClientService.MSG_SET_USER_CONNECTED, user));
			} else if (object instanceof Network.ChatMessage) {
				Network.ChatMessage chatmsg = (Network.ChatMessage) object;
				switch (chatmsg.type) {
				case ChatClientService.MSG_SET_CHAT_MSG:
					// Chat lines go back to the sender as well. Each phone shows its own line when
					// this echo arrives.
					server.sendToAllTCP(chatmsg);
					break;
				case ChatClientService.MSG_SET_SNAPSHOT_COMMENT:
				case ChatClientService.MSG_SET_SNAPSHOT_TAG:
					// Tags and comments are not echoed, so the sender does not store its own tag
					// or comment a second time.
					server.sendToAllExceptTCP(connection.getID(), chatmsg);
					break;
				case ChatClientService.MSG_SET_SNAPSHOT_PACKET:
					// A resend goes only to the peer that asked for it.
					if (chatmsg.snapshotPacket.packetDestIp != null) {
						// The packet is delivered to every registered connection whose user IP
						// equals the destination. No match means no delivery.
						sendToIp(chatmsg.snapshotPacket.packetDestIp, chatmsg);
					} else {
						// A packet without a destination is broadcast to every connection except
						// the one that sent it.
						server.sendToAllExceptTCP(connection.getID(), chatmsg);
					}
					break;
				case ChatClientService.MSG_SET_SNAPSHOT_PACKET_ACK:
					// Acks go back to the peer named in the ack.
					sendToIp(chatmsg.snapshotPacketAck.ackPacketDestIp, chatmsg);
					break;
				}
			}
		}

		// A connection that never registered has no entry, so remove returns null and nothing is
		// announced.
		public void disconnected(Connection connection) {
			Network.ChatUser user = mUsers.remove(connection);
			if (user != null) {
				Log.w(TAG, "User disconnected: " + user.toString());
				// The shrunken list goes out first, then the notice naming who left. Both go to
				// all remaining connections.
				server.sendToAllTCP(getUpdateUsers());
				server.sendToAllTCP(getUserMessage(ChatClientService.MSG_SET_USER_DISCONNECTED, user));
			}
		}
	};

	/**
	 * Binding happens here, not in onCreate, so the socket setup stays off the main thread.
	 */
	private Thread serverBindThread = new Thread("My Server Bind Thread") {
		public void run() {
			try {
				// Fails with IOException when the port is already taken. The catch turns that into
				// the error broadcast, which the create screen answers with a retry dialog.
				server.bind(Network.port);
				sendBroadcast(SERVER_STARTED);
			} catch (IOException ex) {
				Log.e(TAG, "IOException occured:" + ex.toString());
				sendBroadcast(ChatClientService.CHAT_CONNECTION_IOEXCEPTION);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		SessionStore = (SnapnShareApp) getApplicationContext();
		Log.i(TAG, "Chat Server Service Started.");
		// The order matters. Classes must be registered before any object is serialized, and the
		// listener must be attached before the bind thread opens the port, so the first
		// connection's events are not missed.
		server = new Server();
		Network.register(server);
		server.addListener(serverNetworkListener);
		server.start();
		// The bind thread is a field and can be started only once per service instance.
		serverBindThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		server.stop();
		Log.i(TAG, "Chat Server Service Stopped.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY; // run until explicitly stopped.
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service; it is only started and stopped.
		return null;
	}

	/**
	 * Wraps an update code in an intent with the BROADCAST_FILTER action and the "UPDATE" extra.
	 */
	private void sendBroadcast(int update) {
		Intent intent = new Intent(BROADCAST_FILTER);
		intent.putExtra("UPDATE", update);
		sendBroadcast(intent);
	}

	private Network.UpdateUsers getUpdateUsers() {
		Network.UpdateUsers updateUsers = new Network.UpdateUsers();
		// Copies the users into an array in join order. An empty map gives a zero-length array.
		updateUsers.users = mUsers.values().toArray(new Network.ChatUser[mUsers.size()]);
		return updateUsers;
	}

	private Network.ChatMessage getUserMessage(int type, Network.ChatUser user) {
		Network.ChatMessage chatmsg = new Network.ChatMessage();
		chatmsg.type = type;
		chatmsg.user = user;
		return chatmsg;
	}

	/**
	 * Scans every registered user rather than stopping at the first match, so two users reporting
	 * the same IP both receive the message.
	 */
	private void sendToIp(String ip, Network.ChatMessage chatmsg) {
		for (Connection connection : mUsers.keySet()) {
			if (mUsers.get(connection).ip.equals(ip)) {
				connection.sendTCP(chatmsg);
			}
		}
	}
}
