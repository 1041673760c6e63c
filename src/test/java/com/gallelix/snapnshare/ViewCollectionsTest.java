/*
 * Drives the collections screen through Robolectric and checks the results in its grid and in the
 * controllers. Three lookup helpers find a grid cell by its title text and read that cell's count
 * label or the resource its icon was built from. One test then runs the screen in order: it checks
 * the starting cells, creates a collection, deletes one together with its stored data, and opens
 * another. Later steps rely on state left by earlier ones, so the steps must stay in this order.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.collection.ViewCollectionsActivity;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.controller.CommentController;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.controller.TagController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewCollectionsTest {

	/**
	 * Scans only the grid's current child views, so a cell that is not laid out cannot be found. A
	 * missing title fails the test with an AssertionError rather than returning null.
	 */
	private static View cell(GridView grid, String name) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((TextView) grid.getChildAt(i).findViewById(R.id.collection_grid_item_text)).getText().toString().equals(name)) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("No cell for " + name);
	}

	private static String count(GridView grid, String name) {
		return ((TextView) cell(grid, name).findViewById(R.id.collection_grid_item_num)).getText().toString();
	}

	private static int icon(GridView grid, String name) {
		// Compares the drawable by the resource ID it was created from, which is how the enabled
		// and disabled icons are told apart.
		return shadowOf(((ImageView) cell(grid, name).findViewById(R.id.collection_grid_item_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void collectionsAreListedCreatedDeletedAndOpened() {
		ViewCollectionsActivity screen = Robolectric.buildActivity(ViewCollectionsActivity.class).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.collection_collaborations_gv);
		// The screen starts with two cells, shown by the count of 2 checked below: a collection
		// holding 10 items and the "New Collection" cell with 0 and the disabled icon.
		assertEquals("10", count(grid, "Getting Started"));
		assertEquals("0", count(grid, "New Collection"));
		assertEquals(R.drawable.ic_collection, icon(grid, "Getting Started"));
		assertEquals(R.drawable.ic_collection_disabled, icon(grid, "New Collection"));

		EditText name = (EditText) screen.findViewById(R.id.collection_et_collection_name);
		// A name of only spaces must not create anything, so the collection count stays at 2.
		name.setText("   ");
		Phone.viewWithText(screen, "New Collection").performClick();
		assertEquals(2, CollectionController.retrieveAllCollections().size());
		name.setText("Holiday");
		Phone.viewWithText(screen, "New Collection").performClick();
		assertEquals("Collection Created", ShadowToast.getTextOfLatestToast());
		// Runs queued main-thread work so the grid adapter shows the new collection before its
		// count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("0", count(grid, "Holiday"));

		// The ID is saved before deletion because afterwards the collection can no longer be
		// looked up. Sorted alphabetically, "Getting Started" comes before "Holiday" and "New
		// Collection", so it is index 0.
		String gettingStarted = CollectionController.retrieveAllCollectionsByAlphaOrder().get(0).getID();
		Phone.tapItem(grid, "Getting Started", true);
		// The first item of the long-press menu opens a confirmation dialog, whose message must
		// name the collection.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Getting Started"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Collection Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid.getAdapter().getCount());
		// Deleting the collection also clears its snapshots and the tags and comments of its slide
		// image.
		assertEquals(0, SnapshotController.retrieveSnapshots(gettingStarted).size());
		assertEquals(0, TagController.retrieveTags("Getting_Started_Slide1.png").size());
		assertEquals(0, CommentController.retrieveComments("Getting_Started_Slide1.png").size());

		ShadowLooper.idleMainLooper();
		Phone.tapItem(grid, "Holiday", false);
		CollectionGalleryActivity gallery = Phone.openNext(CollectionGalleryActivity.class);
		// With "Getting Started" gone, "Holiday" sorts first, so the opened gallery must have
		// received Holiday's ID.
		assertEquals(CollectionController.retrieveAllCollectionsByAlphaOrder().get(0).getID(),
				gallery.getIntent().getStringExtra("selectedCollectionID"));
	}
}
