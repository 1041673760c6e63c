/*
 * Walks from the home screen through the collection list into the gallery of "Getting Started",
 * and from there to the tag list. It then opens the gallery directly by intent, once at a chosen
 * snapshot and once for a collection with no snapshots. The direct launches use the extras
 * "selectedCollectionID" and "selectedSnapshotID".
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.collection.CollectionSnapshotTagActivity;
import com.gallelix.snapnshare.collection.ViewCollectionsActivity;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.entity.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Reads the title of the snapshot on show; the empty-gallery check expects "" here.
	 */
	private static String title(CollectionGalleryActivity gallery) {
		return ((TextView) gallery.findViewById(R.id.snapshot_tv_title)).getText().toString();
	}

	@Test
	public void galleryShowsTheCollectionsSnapshotsAndSwitchesToTags() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Action-bar buttons are found by their view tag rather than by text.
		home.getWindow().getDecorView().findViewWithTag("Collection").performClick();
		ViewCollectionsActivity collections = Phone.openNext(ViewCollectionsActivity.class);
		Phone.tapItem((GridView) collections.findViewById(R.id.collection_collaborations_gv), "Getting Started", false);

		CollectionGalleryActivity gallery = Phone.openNext(CollectionGalleryActivity.class);
		// The test expects "Getting Started" to hold 10 snapshots, with the gallery opening on the
		// first slide.
		assertEquals(10, ((GridView) gallery.findViewById(R.id.collection_gallery_thumbnails)).getAdapter().getCount());
		assertEquals("Getting_Started_Slide1.png", title(gallery));
		// The cast needs a BitmapDrawable in the image view; a non-null bitmap means the snapshot
		// image was actually set.
		assertNotNull(((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.collection_gallery_image)).getDrawable()).getBitmap());

		Phone.viewWithText(gallery, "Show Tags").performClick();
		CollectionSnapshotTagActivity tags = Phone.openNext(CollectionSnapshotTagActivity.class);
		ListView tagList = (ListView) tags.findViewById(R.id.collection_snapshot_tags_lv_tagitems);
		// The tag list is expected to show exactly one tag, the collection's own name.
		assertEquals(1, tagList.getAdapter().getCount());
		assertEquals("Getting Started", tagList.getAdapter().getItem(0));

		// Index 0 of the alphabetical list is taken as "Getting Started", the same collection the
		// gallery showed above.
		String gettingStarted = CollectionController.retrieveAllCollectionsByAlphaOrder().get(0).getID();
		Intent intent = new Intent(Phone.app(), CollectionGalleryActivity.class)
				.putExtra("selectedCollectionID", gettingStarted)
				.putExtra("selectedSnapshotID", "Getting_Started_Slide5.png");
		// With "selectedSnapshotID" set, the gallery opens on that snapshot instead of the first,
		// here Slide5.
		assertEquals("Getting_Started_Slide5.png", title(Robolectric.buildActivity(CollectionGalleryActivity.class, intent).setup().get()));

		// The test expects the second collection in alphabetical order to have no snapshots.
		Collection empty = CollectionController.retrieveAllCollectionsByAlphaOrder().get(1);
		intent = new Intent(Phone.app(), CollectionGalleryActivity.class).putExtra("selectedCollectionID", empty.getID());
		CollectionGalleryActivity emptyGallery = Robolectric.buildActivity(CollectionGalleryActivity.class, intent).setup().get();
		// With no snapshots, the "no snapshots" view is visible and the title stays empty.
		assertEquals(View.VISIBLE, emptyGallery.findViewById(R.id.collection_gallery_no_snapshots).getVisibility());
		assertEquals("", title(emptyGallery));
	}
}
