/*
 * Tests the collaboration chooser. Without a Wi-Fi address, a dialog offers the Wi-Fi settings and
 * the chooser closes whichever button is pressed. With an address, the three buttons each launch
 * their screen for a result. A successful result from the existing-collection screen opens the
 * peers screen, closes the chooser and plays the connected sound.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.provider.Settings;

import com.gallelix.snapnshare.collaboration.ChooseCollaborationActivity;
import com.gallelix.snapnshare.collaboration.CreateCollaborationActivity;
import com.gallelix.snapnshare.collaboration.JoinCollaborationActivity;
import com.gallelix.snapnshare.collaboration.SelectExistingCollectionActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChooseCollaborationTest {

	/**
	 * Clicks the labelled button and returns the intent that the chooser started for a result.
	 */
	private static Intent next(Activity chooser, String button) {
		Phone.viewWithText(chooser, button).performClick();
		return shadowOf(chooser).getNextStartedActivityForResult().intent;
	}

	/**
	 * Checks that the latest dialog is the Wi-Fi prompt, presses the given button and runs the
	 * queued main-thread work, so the button's effects are visible.
	 */
	private static void answer(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please turn on your Wi-Fi.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void withoutWifiADialogElseTheThreeWaysToCollaborate() throws Exception {
		// No Wi-Fi address has been set yet, so the prompt appears on creation.
		ChooseCollaborationActivity noWifi = Robolectric.buildActivity(ChooseCollaborationActivity.class).setup().get();
		answer(DialogInterface.BUTTON_POSITIVE);
		// "Yes" opens the system Wi-Fi settings before closing the chooser.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
		assertTrue(noWifi.isFinishing());
		noWifi = Robolectric.buildActivity(ChooseCollaborationActivity.class).setup().get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(noWifi.isFinishing());

		// With an address set, the new chooser shows no prompt; getLatestAlertDialog still returns
		// the earlier, now closed, dialog.
		Phone.setWifiIp(Phone.HOST_IP);
		ChooseCollaborationActivity chooser = Robolectric.buildActivity(ChooseCollaborationActivity.class).setup().get();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(CreateCollaborationActivity.class.getName(), next(chooser, "Create Collaboration").getComponent().getClassName());
		assertEquals(JoinCollaborationActivity.class.getName(), next(chooser, "Join Collaboration").getComponent().getClassName());
		Intent existing = next(chooser, "Existing Collection");
		assertEquals(SelectExistingCollectionActivity.class.getName(), existing.getComponent().getClassName());

		// The screen that connected has set the host's address.
		Phone.app().setHostIp(Phone.HOST_IP);
		// The chooser is handed the result that the existing-collection screen would return.
		shadowOf(chooser).receiveResult(existing, Activity.RESULT_OK, null);
		assertEquals(ShowConnectedPeersActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(chooser.isFinishing());
		// The sound pool is a private static field of SoundManager, so it is read by reflection to
		// ask the shadow which sounds were played.
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.connected));
	}
}
