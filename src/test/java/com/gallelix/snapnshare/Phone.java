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
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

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
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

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
		long end = System.currentTimeMillis() + WAIT_MS;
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

	/** Creates, starts, binds and destroys the services the app asked for, as Android would. */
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
				controller.create();
				shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), name),
						controller.get().onBind(intent));
				services.put(name, controller);
			}
			services.get(name).startCommand(0, 1);
		}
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
		return Robolectric.buildActivity(expected, intent).setup().get();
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

	/** Another phone of the collaboration: a KryoNet client that registers like ChatClientService. */
	public static class Peer {
		public final Client client = new Client();
		public final List<Object> received = new ArrayList<>();
		public final Network.ChatUser user = new Network.ChatUser();

		public Peer(String name, String ip, String hostIp) throws IOException {
			user.name = name;
			user.ip = ip;
			Network.register(client);
			client.addListener(new Listener() {
				public void received(Connection connection, Object object) {
					synchronized (received) {
						received.add(object);
					}
				}
			});
			client.start();
			client.connect(5000, hostIp, Network.port);
			Network.RegisterUser register = new Network.RegisterUser();
			register.user = user;
			client.sendTCP(register);
		}

		public Network.ChatMessage message(int type) {
			Network.ChatMessage message = new Network.ChatMessage();
			message.type = type;
			message.user = user;
			return message;
		}

		/** The last message of that type this phone received, or null. */
		public Network.ChatMessage lastOfType(int type) {
			synchronized (received) {
				for (int i = received.size() - 1; i >= 0; i--) {
					Object o = received.get(i);
					if (o instanceof Network.ChatMessage && ((Network.ChatMessage) o).type == type) {
						return (Network.ChatMessage) o;
					}
				}
			}
			return null;
		}

		public Network.ChatUser[] lastUsers() {
			synchronized (received) {
				for (int i = received.size() - 1; i >= 0; i--) {
					if (received.get(i) instanceof Network.UpdateUsers) {
						return ((Network.UpdateUsers) received.get(i)).users;
					}
				}
			}
			return null;
		}
	}
}
