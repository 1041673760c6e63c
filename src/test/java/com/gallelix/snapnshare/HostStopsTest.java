/*
 * Plays a host that stops while this phone is joined, and checks what the peers screen shows. The
 * host comes back on the same address and the client reconnects. Once the collaboration is ended,
 * the client no longer dials. The peers screen, its views and the client service are shared across
 * all three stages, so their order matters.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.utils.MyActivityOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HostStopsTest {

	@Test
	public void whenTheHostStopsTheJoinerShowsItAndReconnects() throws Exception {
		// Phone.Host binds a KryoNet server on Network.port and answers each registration with the
		// user list and the collection.
		Phone.Host ann = new Phone.Host("Ann", "trip-1", "Trip");
		Phone.join("Bob", "127.0.0.2");
		// The user list arriving shows the host's answer reached the app, so the peers screen has
		// data to bind.
		Phone.idleUntil("the host's users", () -> Phone.app().getConnectedChatUsers() != null);
		MyActivityOpener.navigateToActivity(Phone.app(), "ShowPeers");
		ShowConnectedPeersActivity peers = Phone.openNext(ShowConnectedPeersActivity.class);
		View disconnected = peers.findViewById(R.id.collection_peers_disconnected_layout);
		View grid = peers.findViewById(R.id.collection_peers_gv);
		TextView status = (TextView) peers.findViewById(R.id.peers_tv_ip);
		// This waits for the status text to be filled, so later checks see text set by the service
		// rather than the initial empty text.
		Phone.idleUntil("the peers screen to bind", () -> status.getText().length() > 0);

		// Stopping the server drops Bob's connection, which the peers screen should show as a
		// disconnection.
		ann.server.stop();
		Phone.idleUntil("the disconnected note", () -> disconnected.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals("Collaborator may be disconnected or have ended the collaboration.",
				((TextView) peers.findViewById(R.id.collection_peers_disconnected_msg)).getText().toString());
		assertEquals("Disconnected from " + Phone.HOST_IP, status.getText().toString());

		// The client retries every 6 s: a host back on the same address gets it again.
		Phone.Host back = new Phone.Host("Ann", "trip-1", "Trip");
		// The 15000 ms limit leaves room for two 6 s retry intervals plus connect time; both the
		// registration and the grid reappearing are required.
		Phone.idleUntil("the client to reconnect", () -> back.last(o -> o instanceof Network.RegisterUser) != null
				&& grid.getVisibility() == View.VISIBLE, 15000);
		assertEquals(View.GONE, disconnected.getVisibility());
		assertEquals("Connected to " + Phone.HOST_IP, status.getText().toString());

		// Ending the collaboration stops the client for good: it does not dial the host again.
		AtomicInteger dials = new AtomicInteger();
		// The listener is added after the reconnect, so only connections made after this point are
		// counted.
		back.server.addListener(new Listener() {
			public void connected(Connection connection) {
				dials.incrementAndGet();
			}
		});
		Phone.viewWithText(peers, "End Collaboration").performClick();
		// This confirms the end-collaboration dialog with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long ended = System.currentTimeMillis();
		// The looper and services keep running for 3 s, so any dial the client made in that window
		// would reach the counting listener.
		Phone.idleUntil("3 s after the end", () -> System.currentTimeMillis() - ended > 3000);
		// isRunning reads Phone's own service map, which playSystem clears when the app stops a
		// service.
		assertFalse(Phone.isRunning(ChatClientService.class));
		assertEquals(0, dials.get());
	}
}
