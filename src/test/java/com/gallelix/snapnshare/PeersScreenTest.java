/*
 * Hosts a collaboration as Ann and checks the peers screen: its status text, opening the current
 * collection's gallery, and the SMS intent carrying the host IP. Ending the collaboration then
 * stops both services, clears the collection and host IP, and returns to the home screen.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PeersScreenTest {

	@Test
	public void peersScreenShowsTheHostOpensTheCollectionSendsTheIpAndEnds() throws Exception {
		ShowConnectedPeersActivity peers = Phone.host("Ann", "Trip");
		// The host's status line names the address it serves on, HOST_IP.
		assertEquals("Collaboration open on " + Phone.HOST_IP, ((TextView) peers.findViewById(R.id.peers_tv_ip)).getText().toString());

		Phone.viewWithText(peers, "View Current Collection").performClick();
		CollectionGalleryActivity gallery = Phone.openNext(CollectionGalleryActivity.class);
		// The gallery is opened for the collaboration's current collection.
		assertEquals(Phone.app().getCurrentCollection().getID(), gallery.getIntent().getStringExtra("selectedCollectionID"));

		Phone.viewWithText(peers, "Send IP via Text").performClick();
		Intent sms = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS body must contain the host IP so a joiner can type it in.
		assertTrue(sms.getStringExtra("sms_body").contains(Phone.HOST_IP));

		Phone.viewWithText(peers, "End Collaboration").performClick();
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work queued by the dialog button before services are processed.
		ShadowLooper.idleMainLooper();
		// playSystem applies the stops the app asked for, so isRunning reads false.
		Phone.playSystem();
		assertFalse(Phone.isRunning(ChatClientService.class));
		assertFalse(Phone.isRunning(ChatServerService.class));
		assertNull(Phone.app().getCurrentCollection());
		assertNull(Phone.app().getHostIp());
		// openNext fails unless the home screen was the next screen started.
		Phone.openNext(MainActivity.class);
	}
}
