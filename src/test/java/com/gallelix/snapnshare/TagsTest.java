/*
 * Exercises the tag screen for the first Getting Started slide. It adds a tag and reads the rows
 * back, checks that a duplicate and a blank name are refused, picks a name from the known-tags
 * dialog and deletes a row. It ends with the shared check that the screen closes when opened
 * without a snapshot.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.gallelix.snapnshare.collection.CollectionSnapshotTagActivity;
import com.gallelix.snapnshare.controller.TagController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsTest extends SnapshotScreenTest {

	@Test
	public void tagsOfASnapshotAreAddedPickedAndDeleted() {
		Phone.viewWithText(gallery(), "Show Tags").performClick();
		CollectionSnapshotTagActivity tags = Phone.openNext(CollectionSnapshotTagActivity.class);
		ListView list = (ListView) tags.findViewById(R.id.collection_snapshot_tags_lv_tagitems);
		EditText name = (EditText) tags.findViewById(R.id.collection_snapshot_tags_et_tagname);
		int nameId = R.id.collection_snapshot_tag_item_tv_tagname;
		assertEquals(List.of("Getting Started"), Phone.rowTexts(list, nameId));

		name.setText("Sunset");
		Phone.viewWithText(tags, "Add").performClick();
		assertEquals(List.of("Getting Started", "Sunset"), Phone.rowTexts(list, nameId));
		name.setText("Sunset");
		Phone.viewWithText(tags, "Add").performClick();
		// A second "Sunset" is refused with a toast rather than added as a duplicate row.
		assertEquals("Tag Exists", ShadowToast.getTextOfLatestToast());
		name.setText("  ");
		Phone.viewWithText(tags, "Add").performClick();
		// The whitespace-only name adds nothing, so only the preset tag and Sunset are stored.
		assertEquals(2, TagController.retrieveTags(SLIDE).size());

		Phone.viewWithText(tags, "Known Tags").performClick();
		AlertDialog known = ShadowAlertDialog.getLatestAlertDialog();
		// The known-tags dialog lists nine names, "Adding Tags" first; picking one only fills the
		// name field, and no row is added.
		assertEquals(9, shadowOf(known).getItems().length);
		assertEquals("Adding Tags", shadowOf(known).getItems()[0].toString());
		shadowOf(known).clickOnItem(0);
		assertEquals("Adding Tags", name.getText().toString());

		delete(list, "Sunset");
		assertEquals("Tag Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Getting Started"), Phone.rowTexts(list, nameId));
		// Runs both cases from SnapshotScreenTest: a null collection, and an empty snapshot ID.
		closesWithoutASnapshot(CollectionSnapshotTagActivity.class);
	}
}
