/*
 * Drives the join screen through its checks: a blank name, an invalid IP address, and a host that
 * is not yet listening. The retry dialog then connects once a host is started. Afterwards the test
 * checks the collection and users the host sent, the registration the host received, and the peers
 * screen.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.gallelix.snapnshare.collaboration.JoinCollaborationActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.utils.MyActivityOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoinCollaborationTest {

	@Test
	public void joinChecksItsFieldsRetriesAndConnectsToTheHost() throws Exception {
		// Phone.join fills the alias with a single space and the host field with HOST_IP; a blank
		// name is rejected with a toast.
		JoinCollaborationActivity join = Phone.join(" ", "127.0.0.2");
		assertEquals("Please a enter name.", ShadowToast.getTextOfLatestToast());
		((EditText) join.findViewById(R.id.peers_join_collaboration_et_alias)).setText("Bob");
		((EditText) join.findViewById(R.id.peers_et_host_ip)).setText("300.1.2.3");
		Phone.viewWithText(join, "Join Collaboration").performClick();
		assertEquals("Please enter valid IP Address.", ShadowToast.getTextOfLatestToast());
		// No service was started, so validation stopped the join before any connection was
		// attempted.
		assertNull(shadowOf(Phone.app()).peekNextStartedService());

		// Nothing listens at the host's address yet.
		((EditText) join.findViewById(R.id.peers_et_host_ip)).setText(Phone.HOST_IP);
		// HOST_IP is valid, but no server is bound yet, so this connection attempt is expected to
		// fail.
		Phone.viewWithText(join, "Join Collaboration").performClick();
		// The progress dialog shows first; the retry dialog comes when the connection fails.
		Phone.idleUntil("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not share collaboration due to network error."));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();

		// The host starts while the retry dialog is still showing, so pressing retry finds a
		// listener.
		Phone.Host ann = new Phone.Host("Ann", "trip-1", "Trip");
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idleUntil("the join to connect", join::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
		// CHAT_COLLECTION_RECEIVED is recorded in Phone.updates by the messenger registered when
		// playSystem bound the client service.
		Phone.idleUntil("the host's collection and users", () -> Phone.updates.contains(ChatClientService.CHAT_COLLECTION_RECEIVED)
				&& Phone.app().getConnectedChatUsers() != null);
		// The joined collaboration's current collection is the one the host sent, "trip-1".
		assertEquals("trip-1", Phone.app().getCurrentCollection().getID());
		// The received collection is expected to have been stored, so the controller can look it
		// up by ID.
		assertEquals("Trip", CollectionController.retrieveCollection("trip-1").getName());
		// The host records every object it receives; the last RegisterUser carries the alias and
		// the Wi-Fi address that join set.
		Network.RegisterUser registered = (Network.RegisterUser) ann.last(o -> o instanceof Network.RegisterUser);
		assertEquals("Bob", registered.user.name);
		assertEquals("127.0.0.2", registered.user.ip);

		MyActivityOpener.navigateToActivity(Phone.app(), "ShowPeers");
		ShowConnectedPeersActivity peers = Phone.openNext(ShowConnectedPeersActivity.class);
		assertEquals("Connected to " + Phone.HOST_IP, ((TextView) peers.findViewById(R.id.peers_tv_ip)).getText().toString());
		// The host answers with the users array {host, registrant}, so the grid lists Ann before
		// Bob.
		assertEquals(List.of("Ann", "Bob"), Phone.rowTexts((GridView) peers.findViewById(R.id.collection_peers_gv), R.id.peers_grid_item_text));
	}
}
