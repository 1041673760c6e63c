/*
 * Simulates a second phone, Bob, sending a tag and a comment for one slide of Ann's hosted
 * collection over TCP. Both of Ann's open screens, tags and comments, must refresh to show them.
 * Ann then adds a comment herself, and the test waits until Bob receives it with her name and the
 * slide's ID. Messages cross threads, so each check polls with idleUntil instead of asserting at
 * once.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.gallelix.snapnshare.collection.CollectionSnapshotCommentActivity;
import com.gallelix.snapnshare.collection.CollectionSnapshotTagActivity;
import com.gallelix.snapnshare.utils.MyActivityOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedTagsAndCommentsTest {

	private static final String SLIDE = "Getting_Started_Slide4.png";

	@Test
	public void tagsAndCommentsFromAnotherPhoneRefreshTheOpenScreensAndGoOut() throws Exception {
		Phone.host("Ann", "Trip");
		String collection = Phone.app().getCurrentCollection().getID();
		// Both screens are opened and kept before any message arrives, so the refresh is seen on
		// lists that are already showing.
		MyActivityOpener.collectionActivityToggle("Show Tags", collection, SLIDE);
		CollectionSnapshotTagActivity tags = Phone.openNext(CollectionSnapshotTagActivity.class);
		MyActivityOpener.collectionActivityToggle("Comments", collection, SLIDE);
		CollectionSnapshotCommentActivity comments = Phone.openNext(CollectionSnapshotCommentActivity.class);
		ListView tagList = (ListView) tags.findViewById(R.id.collection_snapshot_tags_lv_tagitems);
		ListView commentList = (ListView) comments.findViewById(R.id.collection_snapshot_comments_lv_msg);
		// Bob uses an address different from the host's, so his messages arrive as those of a
		// separate peer.
		Phone.Peer bob = new Phone.Peer("Bob", "127.0.0.2", Phone.HOST_IP);

		Network.ChatMessage tag = bob.message(ChatClientService.MSG_SET_SNAPSHOT_TAG);
		tag.tagPacket = new Network.TagPacket();
		tag.tagPacket.snapshotID = SLIDE;
		tag.tagPacket.tagname = "Beach";
		bob.client.sendTCP(tag);
		Network.ChatMessage comment = bob.message(ChatClientService.MSG_SET_SNAPSHOT_COMMENT);
		comment.commentPacket = new Network.CommentPacket();
		comment.commentPacket.snapshotID = SLIDE;
		comment.commentPacket.comment = "Lovely";
		bob.client.sendTCP(comment);
		Phone.idleUntil("both lists to refresh", () -> Phone.rowTexts(tagList, R.id.collection_snapshot_tag_item_tv_tagname).equals(List.of("Beach"))
				&& Phone.rowTexts(commentList, R.id.chat_msg_item_tv_msg).equals(List.of("Lovely")));
		// The comment row names the sender carried in the message, here Bob, not Ann.
		assertEquals(List.of("Bob"), Phone.rowTexts(commentList, R.id.chat_msg_item_tv_user));

		((EditText) comments.findViewById(R.id.collection_snapshot_comments_et_comment)).setText("Thanks");
		Phone.viewWithText(comments, "Add").performClick();
		// Waits until at least one comment message has reached Bob, then reads the latest one.
		Phone.idleUntil("Ann's comment at Bob", () -> bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_COMMENT) != null);
		Network.ChatMessage received = bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_COMMENT);
		assertEquals("Thanks", received.commentPacket.comment);
		assertEquals(SLIDE, received.commentPacket.snapshotID);
		assertEquals("Ann", received.user.name);
	}
}
