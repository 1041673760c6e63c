/*
 * Tests how packet bookkeeping finds missing sequence numbers and builds the acknowledgement that
 * asks for them again. It also checks that stopping a download's timeout watch at once keeps it
 * stopped.
 */
package com.gallelix.snapnshare.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.entity.SnapshotNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnapshotPacketRangeTest {

	/**
	 * Stores one packet per sequence number, with the timestamp equal to the sequence. It returns
	 * the ID so that the call can be nested in an assertion.
	 */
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
	public void theMissingRangeStartsAtTheFirstGapAndEndsPastIt() throws InterruptedException {
		// Sequences 0, 1, 4, 5 out of 0..5 give [2, 5]; 0..2 gives [3, 6]; 0..4 gives [5, 6]. A
		// complete set gives [0, 0].
		assertArrayEquals(new int[] { 2, 5 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("gap", 5, 0, 1, 4, 5)));
		assertArrayEquals(new int[] { 3, 6 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("tail", 5, 0, 1, 2)));
		assertArrayEquals(new int[] { 5, 6 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("last", 5, 0, 1, 2, 3, 4)));
		// The packets arrive out of order here (2, 0, 1), which shows the check does not depend on
		// arrival order.
		assertArrayEquals(new int[] { 0, 0 }, SnapshotPacketController.getSnapshotPacketMissingRange(received("all", 2, 2, 0, 1)));
		assertFalse(SnapshotPacketController.areAllSnapshotPacketsReceived("last"));
		assertTrue(SnapshotPacketController.areAllSnapshotPacketsReceived("all"));

		// The acknowledgement carries the ID, destination and range exactly as they were passed
		// in.
		Network.SnapshotPacketAck ack = SnapshotPacketController.requestForMissingSnapshotPackets("gap", "127.0.0.2", 2, 5);
		assertEquals("gap", ack.snapshotID);
		assertEquals("127.0.0.2", ack.ackPacketDestIp);
		assertEquals(2, ack.startOfMissingSeqNum);
		assertEquals(5, ack.endOfMissingSeqNum);

		// A download's 15 s watch, stopped as soon as it starts (a disconnect), stays stopped;
		// a few of them, since the worker threads race with the stop.
		List<SnapshotNotification> watches = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			watches.add(new SnapshotNotification("tail", i, "", 5, 2, 0L, null));
			watches.get(i).onReceiverDisconnected();
		}
		// Gives the monitor threads time to start or finish before each one is checked.
		Thread.sleep(300);
		for (SnapshotNotification watch : watches) {
			assertFalse(watch.isSnapshotPacketTimeoutMonitorThreadRunning());
		}
	}
}
