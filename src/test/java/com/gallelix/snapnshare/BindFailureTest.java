/*
 * Tests the create screen's error path. A plain ServerSocket holds Network.port, so the chat
 * server's bind fails and the retry dialog appears. Before that, the test checks that an empty
 * name stops creation. Afterwards it checks that declining the retry deletes the collection that
 * was already made.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.gallelix.snapnshare.collaboration.CreateCollaborationActivity;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.entity.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindFailureTest {

	@Test
	public void namesAreRequiredAndATakenPortGivesTheRetryDialogWhoseNoDeletesTheCollection() throws Exception {
		// try-with-resources keeps the port busy for the whole test and frees it afterwards, even
		// when an assertion fails.
		try (ServerSocket taken = new ServerSocket(Network.port)) {
			Phone.setWifiIp(Phone.HOST_IP);
			CreateCollaborationActivity create = Robolectric.buildActivity(CreateCollaborationActivity.class).setup().get();
			Phone.viewWithText(create, "Create Collaboration").performClick();
			assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
			// The missing name is caught before any service starts.
			assertNull(shadowOf(Phone.app()).peekNextStartedService());
			((EditText) create.findViewById(R.id.peers_et_alias)).setText("Host");
			((EditText) create.findViewById(R.id.peers_et_collaboration_name)).setText("Trip");
			Phone.viewWithText(create, "Create Collaboration").performClick();
			// Waits until the bind thread has failed and its broadcast has produced the dialog
			// whose message ends with "Retry?".
			Phone.idleUntil("the retry dialog", () -> {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().endsWith("Retry?");
			});
			// The server service has started, since the failure came from its bind, while the
			// client service has not started.
			assertTrue(Phone.isRunning(ChatServerService.class));
			assertTrue(!Phone.isRunning(ChatClientService.class));
			// The collection is created before the bind is attempted, so it exists while the
			// dialog is shown.
			assertTrue(collectionNames().contains("Trip"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// "No" closes the dialog and removes the collection, but leaves the create screen
			// open.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(!dialog.isShowing());
			assertTrue(!create.isFinishing());
			assertTrue(!collectionNames().contains("Trip"));
		}
	}

	/**
	 * Lists the stored collection names in alphabetical order, the order the controller returns
	 * them.
	 */
	private static List<String> collectionNames() {
		List<String> names = new ArrayList<>();
		for (Collection collection : CollectionController.retrieveAllCollectionsByAlphaOrder())
			names.add(collection.getName());
		return names;
	}
}
