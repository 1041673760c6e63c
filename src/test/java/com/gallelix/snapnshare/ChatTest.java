/*
 * Tests chat between the hosting phone and a bare KryoNet peer. Phone.host starts a collaboration;
 * the peer sends a line, and the host's collections screen shows it as an unread badge. Opening
 * the chat screen clears the count, and the host's own reply reaches the peer. The peer's received
 * list is read under its own lock because the network thread appends to it.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.snapnshare.chat.ChatClientActivity;
import com.gallelix.snapnshare.collection.ViewCollectionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Counts every chat line the peer has received, its own echoed lines included.
	 */
	private static long chats(Phone.Peer peer) {
		synchronized (peer.received) {
			return peer.received.stream().filter(o -> o instanceof Network.ChatMessage
					&& ((Network.ChatMessage) o).type == ChatClientService.MSG_SET_CHAT_MSG).count();
		}
	}

	@Test
	public void chatLinesReachEveryPhoneAndCountAsUnreadElsewhere() throws Exception {
		Phone.host("Ann", "Trip").getWindow().getDecorView().findViewWithTag("Collection").performClick();
		ViewCollectionsActivity collections = Phone.openNext(ViewCollectionsActivity.class);
		TextView badge = (TextView) collections.findViewById(R.id.unread_chat_message_count);
		// No chat line has arrived yet, so the badge is hidden.
		assertEquals(View.INVISIBLE, badge.getVisibility());

		Phone.Peer bob = new Phone.Peer("Bob", "127.0.0.2", Phone.HOST_IP);
		Network.ChatMessage hi = bob.message(ChatClientService.MSG_SET_CHAT_MSG);
		hi.text = "hi";
		bob.client.sendTCP(hi);
		// Bob's line is relayed back to everyone, the host included; its arrival outside the chat
		// screen raises the unread count to 1.
		Phone.idleUntil("the unread badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		collections.getWindow().getDecorView().findViewWithTag("Chat").performClick();
		ChatClientActivity chat = Phone.openNext(ChatClientActivity.class);
		// Opening the chat screen marks every line read.
		assertEquals(0, Phone.app().getUnreadChatMessageCount());
		ListView lines = (ListView) chat.findViewById(R.id.chat_lv_msg);
		assertEquals(List.of("hi"), Phone.rowTexts(lines, R.id.chat_msg_item_tv_msg));

		EditText text = (EditText) chat.findViewById(R.id.chat_client_et_msg);
		// An empty message is not sent: Bob later holds exactly 2 lines, his own "hi" echoed back
		// and "hello".
		text.setText("");
		Phone.viewWithText(chat, "Send").performClick();
		text.setText("hello");
		Phone.viewWithText(chat, "Send").performClick();
		Phone.idleUntil("hello on both phones", () -> "hello".equals(bob.lastOfType(ChatClientService.MSG_SET_CHAT_MSG).text)
				&& Phone.rowTexts(lines, R.id.chat_msg_item_tv_msg).equals(List.of("hello", "hi")));
		assertEquals(2, chats(bob));
		// The host's own line, sent while the chat screen is open, adds nothing to the unread
		// count.
		assertEquals(0, Phone.app().getUnreadChatMessageCount());
	}
}
