package com.gallelix.snapnshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.CollectionController;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the tag and comment screen tests share: the Getting Started gallery and deleting a row. */
abstract class SnapshotScreenTest {

	static final String SLIDE = "Getting_Started_Slide1.png";

	static CollectionGalleryActivity gallery() {
		Intent intent = new Intent(Phone.app(), CollectionGalleryActivity.class)
				.putExtra("selectedCollectionID", CollectionController.retrieveAllCollectionsByAlphaOrder().get(0).getID());
		return Robolectric.buildActivity(CollectionGalleryActivity.class, intent).setup().get();
	}

	/** Taps the row, chooses Delete and confirms with Ok. */
	static void delete(ListView list, String row) {
		Phone.tapItem(list, row, false);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
