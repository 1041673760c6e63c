package com.gallelix.snapnshare.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallelix.snapnshare.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotPacketRangeTest {

	private static String received(String snapshotID, int lastSequence, int... sequences) {
		for (int sequence : sequences) {
			Network.SnapshotPacket packet = new Network.SnapshotPacket();
			packet.snapshotID = snapshotID;
			packet.packetSequence = sequence;
			packet.lastSequence = lastSequence;
			packet.timestamp = sequence;
			SnapshotPacketController.insertSnapshotPacket(packet);
		}
		return snapshotID;
	}

	@Test
	public void theMissingRangeStartsAtTheFirstGapAndEndsPastIt() {
		assertArrayEquals(new int[] { 2, 5 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("gap", 5, 0, 1, 4, 5)));
		assertArrayEquals(new int[] { 2, 6 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("tail", 5, 0, 1, 2)));
		assertArrayEquals(new int[] { 4, 6 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("last", 5, 0, 1, 2, 3, 4)));
		assertArrayEquals(new int[] { 0, 0 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("all", 2, 2, 0, 1)));
		assertFalse(SnapshotPacketController.areAllSnapshotPacketsReceived("last"));
		assertTrue(SnapshotPacketController.areAllSnapshotPacketsReceived("all"));

		Network.SnapshotPacketAck ack = SnapshotPacketController.requestForMissingSnapshotPackets("gap", "127.0.0.2", 2, 5);
		assertEquals("gap", ack.snapshotID);
		assertEquals("127.0.0.2", ack.ackPacketDestIp);
		assertEquals(2, ack.startOfMissingSeqNum);
		assertEquals(5, ack.endOfMissingSeqNum);
	}
}
