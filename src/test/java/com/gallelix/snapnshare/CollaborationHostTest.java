/*
 * Tests a whole collaboration from the host's side on the loopback interface. It creates the
 * collaboration through the Home, chooser and create screens, then drives two extra bare KryoNet
 * peers, Bob and Carol. Each step waits with Phone.idleUntil, because the server, the client
 * service and the peers each deliver on their own threads. The steps build on one another: chat
 * needs the host's client connected, tags need the tag screen bound, and the leave check needs
 * Carol joined.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.gallelix.snapnshare.chat.ChatClientActivity;
import com.gallelix.snapnshare.collaboration.ChooseCollaborationActivity;
import com.gallelix.snapnshare.collaboration.CreateCollaborationActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.collection.CollectionSnapshotTagActivity;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.controller.TagController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollaborationHostTest {

	/**
	 * A snapshot ID used for tags throughout; the tag screen is opened on it with the collection
	 * ID "any".
	 */
	private static final String SLIDE = "Getting_Started_Slide1.png";

	@Test
	public void hostCreatesASecondPhoneJoinsChatsSharesTagsAndLeaves() throws Exception {
		// The host's Wi-Fi address is the loopback one, which the peers connect to.
		Phone.setWifiIp("127.0.0.1");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.getWindow().getDecorView().findViewWithTag("Peers").performClick();
		ChooseCollaborationActivity chooser = Phone.openNext(ChooseCollaborationActivity.class);
		Phone.viewWithText(chooser, "Create Collaboration").performClick();
		// The create screen is built from the intent the chooser launched, so it can return its
		// result to the chooser.
		Intent createIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		CreateCollaborationActivity create = Robolectric.buildActivity(CreateCollaborationActivity.class, createIntent).setup().get();
		((EditText) create.findViewById(R.id.peers_et_alias)).setText("Host");
		((EditText) create.findViewById(R.id.peers_et_collaboration_name)).setText("Trip");
		Phone.viewWithText(create, "Create Collaboration").performClick();

		// The create screen finishes only once the host's own client has connected to the new
		// server.
		Phone.idleUntil("the host's client to connect", create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The collection now current on the host has been stored under the entered name.
		assertEquals("Trip", CollectionController.retrieveCollection(Phone.app().getCurrentCollection().getID()).getName());
		// Handing the create screen's result to the chooser opens the peers grid.
		shadowOf(chooser).receiveResult(createIntent, Activity.RESULT_OK, null);
		ShowConnectedPeersActivity peers = Phone.openNext(ShowConnectedPeersActivity.class);
		GridView grid = (GridView) peers.findViewById(R.id.collection_peers_gv);
		// Only the host is registered so far.
		Phone.idleUntil("the host in the peers grid", () -> Phone.rowTexts(grid, R.id.peers_grid_item_text).equals(List.of("Host")));

		Phone.Peer bob = new Phone.Peer("Bob", "127.0.0.2", "127.0.0.1");
		// Bob receives the collection, sent only to him, and the user list; the list is sent again
		// on each join, so the test waits for the one with both names.
		Phone.idleUntil("Bob to get the collection and both users", () -> bob.lastOfType(ChatClientService.MSG_SET_COLLECTION) != null
				&& bob.lastUsers() != null && bob.lastUsers().length == 2);
		assertEquals("Trip", bob.lastOfType(ChatClientService.MSG_SET_COLLECTION).collectionPacket.name);
		assertEquals(Phone.app().getCurrentCollection().getID(), bob.lastOfType(ChatClientService.MSG_SET_COLLECTION).collectionPacket.id);
		// The order is the join order kept by the server's LinkedHashMap.
		assertArrayEquals(new String[] { "Host", "Bob" }, Arrays.stream(bob.lastUsers()).map(u -> u.name).toArray());
		Phone.idleUntil("both in the host's peers grid", () -> Phone.rowTexts(grid, R.id.peers_grid_item_text).equals(List.of("Host", "Bob")));

		// A chat line from either phone reaches both.
		peers.getWindow().getDecorView().findViewWithTag("Chat").performClick();
		ChatClientActivity chat = Phone.openNext(ChatClientActivity.class);
		ListView lines = (ListView) chat.findViewById(R.id.chat_lv_msg);
		((EditText) chat.findViewById(R.id.chat_client_et_msg)).setText("hello");
		// Send is pressed only once the chat screen has bound to the client service; a click
		// before that would find nothing to send through.
		Phone.idleUntil("the chat screen to bind", () -> !shadowOf(Phone.app()).getBoundServiceConnections().isEmpty());
		Phone.viewWithText(chat, "Send").performClick();
		Phone.idleUntil("hello on both phones", () -> bob.lastOfType(ChatClientService.MSG_SET_CHAT_MSG) != null
				&& Phone.rowTexts(lines, R.id.chat_msg_item_tv_msg).contains("hello"));
		// Bob's copy names the host as sender, which shows the line came through the server.
		assertEquals("Host", bob.lastOfType(ChatClientService.MSG_SET_CHAT_MSG).user.name);
		Network.ChatMessage hi = bob.message(ChatClientService.MSG_SET_CHAT_MSG);
		hi.text = "hi";
		bob.client.sendTCP(hi);
		// Newest first: Bob's "hi" sits above the host's "hello".
		Phone.idleUntil("hi on the host", () -> Phone.rowTexts(lines, R.id.chat_msg_item_tv_msg).equals(List.of("hi", "hello")));
		assertEquals("Bob", Phone.rowTexts(lines, R.id.chat_msg_item_tv_user).get(0));

		// A tag sent by Bob is stored by the host and shown on its tag screen; one added on the
		// host reaches Bob and is stored once on the host.
		Intent tagsIntent = new Intent(Phone.app(), CollectionSnapshotTagActivity.class)
				.putExtra("selectedCollectionID", "any").putExtra("selectedSnapshotID", SLIDE);
		CollectionSnapshotTagActivity tags = Robolectric.buildActivity(CollectionSnapshotTagActivity.class, tagsIntent).setup().get();
		((EditText) tags.findViewById(R.id.collection_snapshot_tags_et_tagname)).setText("From Host");
		// Waits until the tag screen has bound too, which brings the bound connections to at least
		// three.
		Phone.idleUntil("the tag screen to bind", () -> shadowOf(Phone.app()).getBoundServiceConnections().size() >= 3);
		ListView tagRows = (ListView) tags.findViewById(R.id.collection_snapshot_tags_lv_tagitems);
		Network.ChatMessage tag = bob.message(ChatClientService.MSG_SET_SNAPSHOT_TAG);
		tag.tagPacket = new Network.TagPacket();
		tag.tagPacket.snapshotID = SLIDE;
		tag.tagPacket.tagname = "From Bob";
		// The server relays Bob's tag to everyone but Bob, so it reaches the host, which stores
		// and lists it.
		bob.client.sendTCP(tag);
		Phone.idleUntil("Bob's tag on the host's tag screen",
				() -> Phone.rowTexts(tagRows, R.id.collection_snapshot_tag_item_tv_tagname).contains("From Bob"));
		// The tag typed on the host goes through the server to Bob.
		Phone.viewWithText(tags, "Add").performClick();
		Phone.idleUntil("the host's tag at Bob", () -> bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_TAG) != null);
		assertEquals("From Host", bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_TAG).tagPacket.tagname);
		// A chat line sent after the tag comes back after anything the server echoed before it.
		((EditText) chat.findViewById(R.id.chat_client_et_msg)).setText("done");
		Phone.viewWithText(chat, "Send").performClick();
		Phone.idleUntil("done on the host", () -> Phone.rowTexts(lines, R.id.chat_msg_item_tv_msg).contains("done"));
		// The server does not echo tags to their sender, so the host holds its own tag once; a
		// second copy would make this 2.
		long stored = TagController.retrieveTags(SLIDE).stream().filter(t -> t.getTagname().equals("From Host")).count();
		assertEquals(1, stored);

		// Peers that come and go are announced to the others.
		Phone.Peer carol = new Phone.Peer("Carol", "127.0.0.3", "127.0.0.1");
		Phone.idleUntil("Carol announced to Bob", () -> bob.lastOfType(ChatClientService.MSG_SET_USER_CONNECTED) != null);
		assertEquals("Carol", bob.lastOfType(ChatClientService.MSG_SET_USER_CONNECTED).user.name);
		// Closing Bob's client triggers the server's disconnected handler, which sends the
		// remaining users a new list and the notice naming Bob.
		bob.client.close();
		Phone.idleUntil("Bob's leaving announced to Carol", () -> carol.lastOfType(ChatClientService.MSG_SET_USER_DISCONNECTED) != null);
		assertEquals("Bob", carol.lastOfType(ChatClientService.MSG_SET_USER_DISCONNECTED).user.name);
		Phone.idleUntil("Bob to leave the host's grid", () -> Phone.rowTexts(grid, R.id.peers_grid_item_text).equals(List.of("Host", "Carol")));
	}
}
