/*
 * Joins a server that accepts the connection but never sends users. It opens two peers screens
 * that wait for the users. The first is destroyed while loading, and its 15 s timeout must not end
 * the collaboration. The second stays open, gives up after its 15 s, and stops the client service,
 * which clears the host IP.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.esotericsoftware.kryonet.Server;
import com.gallelix.snapnshare.collaboration.JoinCollaborationActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PeersLoadingTest {

	@Test
	public void peersThatNeverLoadEndTheCollaborationFromAnOpenScreenOnly() throws Exception {
		// A host that takes the connection but never sends its users.
		Server silent = new Server();
		// Registering the same classes lets KryoNet accept the client; with no listener added, the
		// server never replies.
		Network.register(silent);
		silent.bind(Network.port);
		silent.start();
		JoinCollaborationActivity join = Phone.join("Bob", "127.0.0.2");
		Phone.idleUntil("the join to connect", join::isFinishing);

		// A screen left while it loads: its dialog closes and its 15 s end nothing.
		ActivityController<ShowConnectedPeersActivity> left = Robolectric.buildActivity(ShowConnectedPeersActivity.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Destroying the screen closes its dialog; the time is noted to measure its 15 s from
		// here.
		left.pause().stop().destroy();
		long leftAt = System.currentTimeMillis();
		assertFalse(loading.isShowing());

		// The open screen starts 6 s later, so its own 15 s ends near 21 s.
		Phone.idleUntil("6 s", () -> System.currentTimeMillis() - leftAt > 6000);
		ShowConnectedPeersActivity open = Robolectric.buildActivity(ShowConnectedPeersActivity.class).setup().get();
		// At 18 s the destroyed screen's 15 s has passed but the open screen's has not.
		Phone.idleUntil("the left screen's 15 s", () -> System.currentTimeMillis() - leftAt > 18000);
		// The host IP is still set, so the destroyed screen's timeout ended nothing.
		assertNotNull(Phone.app().getHostIp());

		// The open screen gives up after its 15 s and stops the client.
		Phone.idleUntil("the open screen to give up", open::isFinishing);
		// playSystem carries out the stop the app requested, so isRunning reflects it.
		Phone.playSystem();
		assertFalse(Phone.isRunning(ChatClientService.class));
		assertNull(Phone.app().getHostIp());
	}
}
