package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.CollectionController;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tag and comment screen tests share: the Getting Started gallery, opening without a
 * snapshot and deleting a row.
 */
abstract class SnapshotScreenTest {

	static final String SLIDE = "Getting_Started_Slide1.png";

	static CollectionGalleryActivity gallery() {
		Intent intent = new Intent(Phone.app(), CollectionGalleryActivity.class)
				.putExtra("selectedCollectionID", CollectionController.retrieveAllCollectionsByAlphaOrder().get(0).getID());
		return Robolectric.buildActivity(CollectionGalleryActivity.class, intent).setup().get();
	}

	/** Opened without a collection, or with an empty snapshot, the screen says so and closes. */
	static void closesWithoutASnapshot(Class<? extends Activity> screen) {
		for (String[] ids : new String[][] { { null, SLIDE }, { "c", "" } }) {
			Intent intent = new Intent(Phone.app(), screen).putExtra("selectedCollectionID", ids[0]).putExtra("selectedSnapshotID", ids[1]);
			assertTrue(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
			assertEquals("Please select a snapshot!", ShadowToast.getTextOfLatestToast());
		}
	}

	/** Taps the row, chooses Delete and confirms with Ok. */
	static void delete(ListView list, String row) {
		Phone.tapItem(list, row, false);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
