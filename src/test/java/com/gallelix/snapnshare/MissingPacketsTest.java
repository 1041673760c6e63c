/*
 * Hosts a collaboration on this phone with two KryoNet peers, Bob and Carol. First, Bob asks this
 * phone for a packet of one of its snapshots, and only Bob receives the resend. Then Bob sends a
 * photo with packet 2 withheld. This phone asks Bob alone for the gap, and the test checks the
 * reassembled file matches byte for byte. Carol must see neither the request nor any addressed
 * packet.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.utils.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MissingPacketsTest {

	@Test
	public void missingPacketsAreAskedForAndResentToTheAskerAlone() throws Exception {
		// Phone.host returns the peers screen, whose unread count is checked at the end.
		ShowConnectedPeersActivity peers = Phone.host("Ann", "Trip");
		Phone.Peer bob = new Phone.Peer("Bob", "127.0.0.2", Phone.HOST_IP);
		Phone.Peer carol = new Phone.Peer("Carol", "127.0.0.3", Phone.HOST_IP);

		// Bob asks Ann, the sender of a snapshot, for its first packet: only Bob gets it.
		Network.ChatMessage ask = bob.message(ChatClientService.MSG_SET_SNAPSHOT_PACKET_ACK);
		ask.snapshotPacketAck = new Network.SnapshotPacketAck();
		ask.snapshotPacketAck.ackPacketDestIp = Phone.HOST_IP;
		ask.snapshotPacketAck.snapshotID = "Getting_Started_Slide3.png";
		// The missing range counts from the start up to but not including the end, so 0 to 1 asks
		// for packet 0 alone.
		ask.snapshotPacketAck.startOfMissingSeqNum = 0;
		ask.snapshotPacketAck.endOfMissingSeqNum = 1;
		bob.client.sendTCP(ask);
		Phone.idleUntil("the resent packet at Bob", () -> bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_PACKET) != null);
		Network.SnapshotPacket resent = bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_PACKET).snapshotPacket;
		assertEquals(0, resent.packetSequence);
		// The resent packet is addressed to the asker, Bob, through packetDestIp.
		assertEquals("127.0.0.2", resent.packetDestIp);

		// Ann misses packet 2 of Bob's snapshot: after 15 s of silence she asks Bob for it.
		File photo = File.createTempFile("bob", ".jpg");
		Camera.takePhoto(photo);
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// This is the index of the last 1 KB packet; for a 3000-byte photo, (3000 - 1) / 1024 = 2,
		// which matches the count in sendSnapshot.
		int last = (bytes.length - 1) / 1024;
		// Every packet index from 0 to last is sent except 2.
		int[] allBut2 = java.util.stream.IntStream.rangeClosed(0, last).filter(i -> i != 2).toArray();
		List<Network.SnapshotPacket> packets = bob.sendSnapshot("pic_gap.jpg", bytes, allBut2);
		// The 45 s limit covers the 15 s of silence plus the time to send the request.
		Phone.idleUntil("Ann's request", () -> bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_PACKET_ACK) != null, 45000);
		Network.SnapshotPacketAck request = bob.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_PACKET_ACK).snapshotPacketAck;
		assertEquals("pic_gap.jpg", request.snapshotID);
		assertEquals("127.0.0.2", request.ackPacketDestIp);
		assertEquals(2, request.startOfMissingSeqNum);
		// The test expects the request to run up to 4, so the loop below resends packets 2 and 3.
		assertEquals(4, request.endOfMissingSeqNum);
		// The request goes only to the snapshot's sender, not to every peer.
		assertNull(carol.lastOfType(ChatClientService.MSG_SET_SNAPSHOT_PACKET_ACK));

		// The end index is exclusive, so i runs from start to end - 1.
		for (int i = request.startOfMissingSeqNum; i < request.endOfMissingSeqNum; i++) {
			Network.ChatMessage again = bob.message(ChatClientService.MSG_SET_SNAPSHOT_PACKET);
			again.snapshotPacket = packets.get(i);
			// The packets are addressed to the host so they reach Ann; the same packet objects
			// were built by sendSnapshot.
			again.snapshotPacket.packetDestIp = Phone.HOST_IP;
			bob.client.sendTCP(again);
		}
		Phone.idleUntil("the snapshot counted on the peers screen",
				() -> ((TextView) peers.findViewById(R.id.unread_snapshot_count)).getText().toString().equals("1"));
		assertTrue(SnapshotController.doesSnapshotExist("pic_gap.jpg"));
		// The stored file must equal the original bytes, which confirms the resent packets filled
		// the gap in the right places.
		assertArrayEquals(bytes, Files.readAllBytes(new File(MyConfig.PIC_DIR_PATH + "pic_gap.jpg").toPath()));
		// Carol must have received no packet with a destination set, neither Ann's resend to Bob
		// nor Bob's resends.
		assertNull(carol.last(o -> o instanceof Network.ChatMessage && ((Network.ChatMessage) o).snapshotPacket != null
				&& ((Network.ChatMessage) o).snapshotPacket.packetDestIp != null));
	}
}
