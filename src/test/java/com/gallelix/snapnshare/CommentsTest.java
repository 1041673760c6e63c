/*
 * Tests the comment screen of a snapshot, opened from the gallery screen that the base class
 * prepares. It adds comments before and after a user is set, including a blank one. It then checks
 * the stored count, that the author's name appears on the row, and that deleting a row updates
 * both the store and the list. Last, it checks that the screen closes when opened without a
 * snapshot.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.gallelix.snapnshare.collection.CollectionSnapshotCommentActivity;
import com.gallelix.snapnshare.controller.CommentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends SnapshotScreenTest {

	@Test
	public void commentsOfASnapshotAreAddedUnderTheUsersNameAndDeleted() {
		Phone.viewWithText(gallery(), "Comments").performClick();
		CollectionSnapshotCommentActivity comments = Phone.openNext(CollectionSnapshotCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.collection_snapshot_comments_lv_msg);
		EditText text = (EditText) comments.findViewById(R.id.collection_snapshot_comments_et_comment);
		// The slide starts with one stored comment.
		assertEquals(List.of("How to get started?"), Phone.rowTexts(list, R.id.chat_msg_item_tv_msg));

		// A fresh install: no name was ever entered.
		text.setText("First!");
		Phone.viewWithText(comments, "Add").performClick();
		// From here on, comments are written under the name of this current user.
		Network.ChatUser user = new Network.ChatUser();
		user.name = "Ann";
		Phone.app().setCurrentUser(user);
		text.setText("Nice slide");
		Phone.viewWithText(comments, "Add").performClick();
		text.setText(" ");
		Phone.viewWithText(comments, "Add").performClick();
		// The store grows from one comment to three, so two of the three attempted adds are
		// stored.
		assertEquals(3, CommentController.retrieveComments(SLIDE).size());
		// The row is found by its text, so the check does not depend on the list's order.
		int row = Phone.rowTexts(list, R.id.chat_msg_item_tv_msg).indexOf("Nice slide");
		assertEquals("Ann", Phone.rowTexts(list, R.id.chat_msg_item_tv_user).get(row));

		// Deleting updates the store and the list together, and a toast confirms it.
		delete(list, "Nice slide");
		assertEquals("Comment Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, CommentController.retrieveComments(SLIDE).size());
		assertEquals(2, Phone.rowTexts(list, R.id.chat_msg_item_tv_msg).size());
		closesWithoutASnapshot(CollectionSnapshotCommentActivity.class);
	}
}
