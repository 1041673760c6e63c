package com.gallelix.snapnshare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.esotericsoftware.kryonet.Client;
import com.gallelix.snapnshare.collaboration.CreateCollaborationActivity;
import com.gallelix.snapnshare.collaboration.JoinCollaborationActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plays what Android does for the app (services, the Wi-Fi address, the next screen)
 * and the other phones of a collaboration (KryoNet peers).
 */
public class Phone {

	private static final long WAIT_MS = 20000;
	public static final String HOST_IP = "127.0.0.1";
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The updates ChatClientService has told its screens, in order; read on the main thread. */
	public static final List<Integer> updates = new ArrayList<>();

	public static SnapnShareApp app() {
		return (SnapnShareApp) RuntimeEnvironment.getApplication();
	}

	public static void setWifiIp(String ip) throws IOException {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper and the services until the condition holds; fails after 20 s. */
	public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		idleUntil(what, condition, WAIT_MS);
	}

	public static void idleUntil(String what, BooleanSupplier condition, long waitMs) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMs;
		while (true) {
			playSystem();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Creates, starts, binds and destroys the services the app asked for, as Android would.
	 * Robolectric records a bind as a start too, and keeps starts and stops apart, so this runs
	 * before a screen that binds is followed by a stop (openNext does it).
	 */
	public static void playSystem() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				ServiceController<? extends Service> controller = name.equals(ChatClientService.class.getName())
						? Robolectric.buildService(ChatClientService.class, intent)
						: Robolectric.buildService(ChatServerService.class, intent);
				IBinder binder = controller.get().onBind(intent);
				shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), name), binder);
				if (binder != null) {
					listen(binder);
				}
				controller.create();
				services.put(name, controller);
			}
			services.get(name).startCommand(0, 1);
		}
	}

	/**
	 * Registers with ChatClientService as its screens do, before it starts to connect, so that
	 * updates records each update it tells them (arg1 of MSG_SET_INT_VALUE).
	 */
	private static void listen(IBinder service) {
		Message register = Message.obtain(null, ChatClientService.MSG_REGISTER_CLIENT);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				updates.add(msg.arg1);
			}
		});
		try {
			new Messenger(service).send(register);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean isRunning(Class<? extends Service> service) {
		return services.containsKey(service.getName());
	}

	/** Opens the screen the app started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openNext(Class<T> expected) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			fail("Expected " + expected.getSimpleName() + " to be started, got " + intent);
		}
		T screen = Robolectric.buildActivity(expected, intent).setup().get();
		playSystem();
		return screen;
	}

	/** The view on that screen showing this text, as a user finds a button or a list row. */
	public static View viewWithText(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty()) {
			fail("No view shows " + text);
		}
		return found.get(0);
	}

	/** The texts that a grid's or list's rows show in the view with this id. */
	public static List<String> rowTexts(AbsListView list, int textId) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	/** Taps the row of a grid or list that shows this text. */
	public static void tapItem(AbsListView list, String text, boolean longPress) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				if (longPress) {
					list.showContextMenuForChild(list.getChildAt(i));
				} else if (!list.getChildAt(i).performClick()) {
					list.performItemClick(list.getChildAt(i), i, 0);
				}
				return;
			}
		}
		fail("No row shows " + text);
	}

	/**
	 * Hosts a collaboration from the Create screen as a user would, on this phone's Wi-Fi address
	 * HOST_IP, then opens the peers screen as the chooser does on its OK result.
	 */
	public static ShowConnectedPeersActivity host(String name, String collaboration) throws Exception {
		setWifiIp(HOST_IP);
		CreateCollaborationActivity create = Robolectric.buildActivity(CreateCollaborationActivity.class).setup().get();
		((EditText) create.findViewById(R.id.peers_et_alias)).setText(name);
		((EditText) create.findViewById(R.id.peers_et_collaboration_name)).setText(collaboration);
		viewWithText(create, "Create Collaboration").performClick();
		idleUntil("the host's client to connect", create::isFinishing);
		MyActivityOpener.navigateToActivity(app(), "ShowPeers");
		return openNext(ShowConnectedPeersActivity.class);
	}

	/** What another phone received over the network. */
	public static class Endpoint {
		public final List<Object> received = new ArrayList<>();

		protected Listener recorder() {
			return new Listener() {
				public void received(Connection connection, Object object) {
					synchronized (received) {
						received.add(object);
					}
					answer(connection, object);
				}
			};
		}

		protected void answer(Connection connection, Object object) {
		}

		/** The last message of that type received, or null. */
		public Network.ChatMessage lastOfType(int type) {
			return (Network.ChatMessage) last(o -> o instanceof Network.ChatMessage && ((Network.ChatMessage) o).type == type);
		}

		public Network.ChatUser[] lastUsers() {
			Network.UpdateUsers users = (Network.UpdateUsers) last(o -> o instanceof Network.UpdateUsers);
			return users == null ? null : users.users;
		}

		public Object last(java.util.function.Predicate<Object> kind) {
			synchronized (received) {
				for (int i = received.size() - 1; i >= 0; i--) {
					if (kind.test(received.get(i))) {
						return received.get(i);
					}
				}
			}
			return null;
		}
	}

	/** Another phone of the collaboration: a KryoNet client that registers like ChatClientService. */
	public static class Peer extends Endpoint {
		public final Client client = new Client();
		public final Network.ChatUser user = new Network.ChatUser();

		public Peer(String name, String ip, String hostIp) throws IOException {
			user.name = name;
			user.ip = ip;
			Network.register(client);
			client.addListener(recorder());
			client.start();
			client.connect(5000, hostIp, Network.port);
			Network.RegisterUser register = new Network.RegisterUser();
			register.user = user;
			client.sendTCP(register);
		}

		/**
		 * Sends a snapshot's packets as ChatClientService does: 1 KB each, lastSequence the index
		 * of the final one, in the order of the sequence numbers given (all when none).
		 */
		public List<Network.SnapshotPacket> sendSnapshot(String snapshotID, byte[] bytes, int... sequences) {
			List<Network.SnapshotPacket> packets = new ArrayList<>();
			int last = (bytes.length + 1023) / 1024 - 1;
			for (int i = 0; i <= last; i++) {
				Network.SnapshotPacket packet = new Network.SnapshotPacket();
				packet.snapshotID = snapshotID;
				packet.totalByteArrayLength = bytes.length;
				packet.packetSequence = i;
				packet.lastSequence = last;
				packet.packetByteArray = java.util.Arrays.copyOfRange(bytes, i * 1024, Math.min(bytes.length, (i + 1) * 1024));
				packets.add(packet);
			}
			if (sequences.length == 0) {
				sequences = java.util.stream.IntStream.rangeClosed(0, last).toArray();
			}
			for (int i : sequences) {
				Network.ChatMessage message = message(ChatClientService.MSG_SET_SNAPSHOT_PACKET);
				message.snapshotPacket = packets.get(i);
				client.sendTCP(message);
			}
			return packets;
		}

		/** A message of that type from this phone, to fill in and send. */
		public Network.ChatMessage message(int type) {
			Network.ChatMessage message = new Network.ChatMessage();
			message.type = type;
			message.user = user;
			return message;
		}
	}

	/**
	 * The phone that hosts, when this one joins: a KryoNet server that, like ChatServerService,
	 * answers a registration with the users and the collection.
	 */
	public static class Host extends Endpoint {
		public final Server server = new Server();
		public final Network.ChatUser user = new Network.ChatUser();
		public final Network.CollectionPacket collection = new Network.CollectionPacket();

		public Host(String name, String collectionID, String collectionName) throws IOException {
			user.name = name;
			user.ip = HOST_IP;
			collection.id = collectionID;
			collection.name = collectionName;
			collection.timestamp = 1L;
			Network.register(server);
			server.addListener(recorder());
			server.bind(Network.port);
			server.start();
		}

		@Override
		protected void answer(Connection connection, Object object) {
			if (object instanceof Network.RegisterUser) {
				Network.UpdateUsers users = new Network.UpdateUsers();
				users.users = new Network.ChatUser[] { user, ((Network.RegisterUser) object).user };
				connection.sendTCP(users);
				Network.ChatMessage message = new Network.ChatMessage();
				message.type = ChatClientService.MSG_SET_COLLECTION;
				message.user = user;
				message.collectionPacket = collection;
				connection.sendTCP(message);
			}
		}
	}

	/** Joins the host at HOST_IP from the Join screen as a user would, from this phone's address. */
	public static JoinCollaborationActivity join(String name, String ip) throws Exception {
		setWifiIp(ip);
		JoinCollaborationActivity join = Robolectric.buildActivity(JoinCollaborationActivity.class).setup().get();
		((EditText) join.findViewById(R.id.peers_join_collaboration_et_alias)).setText(name);
		((EditText) join.findViewById(R.id.peers_et_host_ip)).setText(HOST_IP);
		viewWithText(join, "Join Collaboration").performClick();
		return join;
	}
}
