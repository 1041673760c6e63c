/*
 * Runs a snapshot through both directions of sharing between Ann, the host, and a simulated peer,
 * Bob. Ann's capture goes through the take-snapshot screen and a camera result; it is stored in
 * her collection and reaches Bob as numbered packets that join back into a JPEG. Bob's packets,
 * sent in two bursts and again with the first packet last, are stored by Ann. She shows them as a
 * download notification, rebuilds the file and counts it as unread until the shared gallery is
 * opened. Every stage waits with idleUntil, since packets arrive asynchronously.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.controller.SnapshotPacketController;
import com.gallelix.snapnshare.snapshot.TakeSnapshotActivity;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SnapshotShareTest {

	/**
	 * Selects the packet messages Bob received for one snapshot and sorts them by packetSequence
	 * so they can be joined; the stream is taken while holding the received list's monitor.
	 */
	private static List<Network.SnapshotPacket> packetsAt(Phone.Peer peer, String snapshotID) {
		synchronized (peer.received) {
			return peer.received.stream().filter(o -> o instanceof Network.ChatMessage
					&& ((Network.ChatMessage) o).type == ChatClientService.MSG_SET_SNAPSHOT_PACKET)
					.map(o -> ((Network.ChatMessage) o).snapshotPacket).filter(p -> p.snapshotID.equals(snapshotID))
					.sorted(Comparator.comparingInt(p -> p.packetSequence)).collect(Collectors.toList());
		}
	}

	/**
	 * Concatenates payloads in list order, so the packets must already be sorted by sequence for
	 * the bytes to form the file.
	 */
	private static byte[] joined(List<Network.SnapshotPacket> packets) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		packets.forEach(p -> bytes.write(p.packetByteArray, 0, p.packetByteArray.length));
		return bytes.toByteArray();
	}

	@Test
	public void aSnapshotIsSentInPacketsAndOneReceivedIsRebuiltAndCounted() throws Exception {
		ShowConnectedPeersActivity peers = Phone.host("Ann", "Trip");
		String collection = Phone.app().getCurrentCollection().getID();
		Phone.Peer bob = new Phone.Peer("Bob", "127.0.0.2", Phone.HOST_IP);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.installMediaScanner();

		// Ann takes a snapshot: it is stored, sent in packets and her gallery opens at it.
		peers.getWindow().getDecorView().findViewWithTag("Snapshot").performClick();
		// The Snapshot button only starts the take-snapshot screen; its intent is read back and
		// built here, and that screen then starts the camera intent read next.
		Intent takeIntent = shadowOf(Phone.app()).getNextStartedActivity();
		ActivityController<TakeSnapshotActivity> take = Robolectric.buildActivity(TakeSnapshotActivity.class, takeIntent).setup();
		Intent camera = shadowOf(Phone.app()).getNextStartedActivity();
		// Camera.takePhoto writes a picture to the path the camera intent names in EXTRA_OUTPUT.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Camera.takePhoto(photo);
		Phone.playSystem();
		// The result is delivered between stop and restart, matching the lifecycle an activity
		// goes through around a camera round trip.
		take.pause().stop();
		shadowOf(take.get()).receiveResult(camera, Activity.RESULT_OK, null);
		take.restart().start().resume();
		Phone.idleUntil("Snapshot Sent", () -> "Snapshot Sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(collection, SnapshotController.retrieveSnapshotByID(photo.getName()).getCollectionID());
		CollectionGalleryActivity gallery = Phone.openNext(CollectionGalleryActivity.class);
		assertEquals(photo.getName(), ((TextView) gallery.findViewById(R.id.snapshot_tv_title)).getText().toString());
		Phone.idleUntil("all packets at Bob", () -> {
			List<Network.SnapshotPacket> got = packetsAt(bob, photo.getName());
			// Complete once the count equals the last sequence plus one: lastSequence 5 needs six
			// packets, numbered 0 to 5.
			return !got.isEmpty() && got.size() == got.get(0).lastSequence + 1;
		});
		List<Network.SnapshotPacket> sent = packetsAt(bob, photo.getName());
		assertTrue(sent.size() > 2);
		byte[] jpeg = joined(sent);
		assertEquals(sent.get(0).totalByteArrayLength, jpeg.length);
		// A JPEG begins with FF D8, so the joined payload starts the file in the right order.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		// Bob shares one: Ann stores the packets, shows the download, rebuilds the file.
		File bobsPhoto = File.createTempFile("bob", ".jpg");
		Camera.takePhoto(bobsPhoto);
		byte[] bytes = Files.readAllBytes(bobsPhoto.toPath());
		// Index of the final 1024-byte packet: a 3000-byte file gives (3000 - 1) / 1024 = 2, so
		// packets 0 to 2.
		int last = (bytes.length - 1) / 1024;
		// Sends every packet but the last, so the download stays open and its notification's
		// progress can be read mid-way.
		bob.sendSnapshot("pic_bob.jpg", bytes, java.util.stream.IntStream.range(0, last).toArray());
		NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Phone.idleUntil("the download's progress", () -> {
			List<Notification> shown = shadowOf(notifications).getAllNotifications();
			// After packets 0 to last-1 arrive, the progress bar should equal last, the number
			// received.
			return shown.size() == 1 && ((ProgressBar) shown.get(0).contentView.apply(Phone.app(), new FrameLayout(Phone.app()))
					.findViewById(R.id.status_progress)).getProgress() == last;
		});
		// The final packet completes the file, which must then be counted, written and filed under
		// Ann's collection.
		bob.sendSnapshot("pic_bob.jpg", bytes, last);
		TextView unreadSnapshots = (TextView) peers.findViewById(R.id.unread_snapshot_count);
		Phone.idleUntil("Bob's snapshot counted on the peers screen", () -> unreadSnapshots.getText().toString().equals("1"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(MyConfig.PIC_DIR_PATH + "pic_bob.jpg").toPath()));
		assertEquals(collection, SnapshotController.retrieveSnapshotByID("pic_bob.jpg").getCollectionID());
		assertEquals(1, Phone.app().getUnreadSnapshotCount());
		Phone.idleUntil("the download notification to go", () -> shadowOf(notifications).getAllNotifications().isEmpty());
		// The pool is read from SoundManager's static field so the shadow can report which raw
		// resources were played.
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.download_received));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.download_complete));

		// Packets may be handled out of order: a snapshot whose first packet comes last completes too.
		bob.sendSnapshot("pic_bob2.jpg", bytes, java.util.stream.IntStream.rangeClosed(1, last).toArray());
		// No signal comes before the first packet: the count is read under the controller's lock,
		// which its writes take too.
		Phone.idleUntil("all but the first packet stored", () -> SnapshotPacketController.getRecievedNumOfPacketsForSnapshot("pic_bob2.jpg") == last);
		// Packet 0 arrives last and completes the second snapshot, raising the unread count from 1
		// to 2.
		bob.sendSnapshot("pic_bob2.jpg", bytes, 0);
		Phone.idleUntil("Bob's second snapshot counted", () -> unreadSnapshots.getText().toString().equals("2"));
		assertTrue(SnapshotController.doesSnapshotExist("pic_bob2.jpg"));

		// The Collection route leads to the shared gallery, which reads the unread snapshots.
		gallery.getWindow().getDecorView().findViewWithTag("Collection").performClick();
		CollectionGalleryActivity shared = Phone.openNext(CollectionGalleryActivity.class);
		assertEquals(collection, shared.getIntent().getStringExtra("selectedCollectionID"));
		// Opening the shared gallery reads the unread snapshots, taking the count from 2 back to
		// 0.
		assertEquals(0, Phone.app().getUnreadSnapshotCount());
	}
}
