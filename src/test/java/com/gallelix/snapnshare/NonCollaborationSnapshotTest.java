/*
 * Picks "New Collection" on the snapshot chooser and checks the choice is shown, kept in the app
 * and saved to preferences. It then takes a snapshot twice. The first time, storage is not mounted
 * and a dialog closes the screen. The second time, storage is mounted, the camera result is played
 * back, and the test checks the stored snapshot, the gallery that opens, and the OK results passed
 * back to the chooser.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.snapshot.SelectExistingCollectionForNonCollaborationActivity;
import com.gallelix.snapnshare.snapshot.TakeSnapshotForNonCollaborationActivity;
import com.gallelix.snapnshare.utils.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NonCollaborationSnapshotTest {

	@Test
	public void aSnapshotIsStoredInTheChosenCollectionAndShown() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.getWindow().getDecorView().findViewWithTag("Snapshot").performClick();
		SelectExistingCollectionForNonCollaborationActivity chooser = Phone.openNext(SelectExistingCollectionForNonCollaborationActivity.class);
		// The tap selects the collection without leaving the chooser.
		Phone.tapItem((GridView) chooser.findViewById(R.id.select_existing_collection_for_non_collaboration_gv), "New Collection", false);
		TextView chosen = (TextView) chooser.findViewById(R.id.select_existing_collection_for_non_collaboration_tv_collection);
		// The label keeps the first 9 characters and adds "...", so "New Collection" shows as "New
		// Colle...".
		assertEquals("New Colle...", chosen.getText().toString());
		Collection collection = Phone.app().getCurrentNonCollaborationCollection();
		assertEquals("New Collection", collection.getName());
		// The choice is persisted in SnapnsharePrefs under
		// "MyCurrentNonCollaborationCollectionID", as well as held by the app.
		assertEquals(collection.getID(), Phone.app().getSharedPreferences("SnapnsharePrefs", Context.MODE_PRIVATE)
				.getString("MyCurrentNonCollaborationCollectionID", null));

		// Robolectric's storage starts unmounted.
		Phone.viewWithText(chooser, "Take Snapshot").performClick();
		TakeSnapshotForNonCollaborationActivity unmounted = Phone.openNext(TakeSnapshotForNonCollaborationActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With storage unmounted, the screen shows this message instead of starting the camera.
		assertEquals("Please unmount device from USB connection.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the finish triggered by the dialog button run before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(unmounted.isFinishing());

		// Storage is now reported as mounted, so the second attempt goes on to the camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.installMediaScanner();
		Phone.viewWithText(chooser, "Take Snapshot").performClick();
		// The intent is kept because it is needed later to deliver the take screen's result to the
		// chooser.
		Intent takeIntent = shadowOf(Phone.app()).getNextStartedActivity();
		ActivityController<TakeSnapshotForNonCollaborationActivity> take =
				Robolectric.buildActivity(TakeSnapshotForNonCollaborationActivity.class, takeIntent).setup();
		// Setting up the take screen immediately starts the image-capture intent.
		Intent camera = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write into this file, taken from the EXTRA_OUTPUT Uri.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// getParent returns the directory without its trailing slash, so "/" is appended before
		// comparing with PIC_DIR_PATH.
		assertEquals(MyConfig.PIC_DIR_PATH, photo.getParent() + "/");
		Camera.takePhoto(photo);
		// Pausing and stopping before the result, and restarting after it, mimics the camera app
		// covering the take screen.
		take.pause().stop();
		shadowOf(take.get()).receiveResult(camera, Activity.RESULT_OK, null);
		take.restart().start().resume();

		assertEquals("Snapshot Stored", ShadowToast.getTextOfLatestToast());
		// The stored snapshot's ID is the photo's file name.
		assertEquals(photo.getName(), SnapshotController.retrieveSnapshots(collection.getID()).get(0).getID());
		// After storing, the take screen opens the gallery on the new snapshot.
		CollectionGalleryActivity gallery = Phone.openNext(CollectionGalleryActivity.class);
		assertEquals(photo.getName(), ((TextView) gallery.findViewById(R.id.snapshot_tv_title)).getText().toString());
		// The take screen returns OK to its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(take.get()).getResultCode());
		// Feeding that OK to the chooser makes the chooser finish too.
		shadowOf(chooser).receiveResult(takeIntent, Activity.RESULT_OK, null);
		assertTrue(chooser.isFinishing());
	}
}
