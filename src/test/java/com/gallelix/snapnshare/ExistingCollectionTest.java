/*
 * Reopens the alphabetically first stored collection as a hosted collaboration from the
 * select-existing screen. It then checks that a KryoNet peer joining this phone receives that
 * collection's ID and name.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;

import com.gallelix.snapnshare.collaboration.SelectExistingCollectionActivity;
import com.gallelix.snapnshare.controller.CollectionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExistingCollectionTest {

	@Test
	public void anExistingCollectionIsReopenedAsACollaboration() throws Exception {
		// The host serves on the Wi-Fi address, and Bob later dials HOST_IP, so both must be the
		// same address.
		Phone.setWifiIp(Phone.HOST_IP);
		// The ID is read before the screen runs, so it can be compared with the collaboration's
		// current collection afterwards.
		String gettingStarted = CollectionController.retrieveAllCollectionsByAlphaOrder().get(0).getID();
		SelectExistingCollectionActivity existing = Robolectric.buildActivity(SelectExistingCollectionActivity.class).setup().get();
		((EditText) existing.findViewById(R.id.peers_select_existing_collection_et_alias)).setText("Ann");
		Phone.tapItem((GridView) existing.findViewById(R.id.collection_collaborations_gv), "Getting Started", false);
		// idleUntil runs playSystem, which creates the services the screen asked for; the screen
		// finishes only after they are up.
		Phone.idleUntil("the host to come up", existing::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(existing).getResultCode());
		assertEquals(gettingStarted, Phone.app().getCurrentCollection().getID());

		// The peer connects and sends a RegisterUser; the test expects the host to answer with a
		// MSG_SET_COLLECTION message.
		Phone.Peer bob = new Phone.Peer("Bob", "127.0.0.2", Phone.HOST_IP);
		Phone.idleUntil("Bob to get the collection", () -> bob.lastOfType(ChatClientService.MSG_SET_COLLECTION) != null);
		assertEquals(gettingStarted, bob.lastOfType(ChatClientService.MSG_SET_COLLECTION).collectionPacket.id);
		assertEquals("Getting Started", bob.lastOfType(ChatClientService.MSG_SET_COLLECTION).collectionPacket.name);
	}
}
