/*
 * Clicks each action-bar button, found by its view tag, and checks which screen each one starts.
 * It does this first with no collaboration, then during one. Each check pops the next started
 * intent, so clicks and checks must stay paired in order.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gallelix.snapnshare.chat.ChatClientActivity;
import com.gallelix.snapnshare.collaboration.ChooseCollaborationActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.collection.ViewCollectionsActivity;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.search.SearchActivity;
import com.gallelix.snapnshare.snapshot.SelectExistingCollectionForNonCollaborationActivity;
import com.gallelix.snapnshare.snapshot.TakeSnapshotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Action-bar buttons carry tags such as "Chat" or "Home", so each one is found by its tag.
	 */
	private static void click(Activity screen, String tag) {
		screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	/**
	 * This pops the next started-activity intent, or returns null when nothing was started since
	 * the last call.
	 */
	private static Intent next() {
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	@Test
	public void actionBarButtonsOpenTheirScreensAndRedirect() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		click(home, "Chat");
		// With no collaboration, Chat starts nothing and shows a toast instead.
		assertNull(next());
		assertEquals("No Ongoing Collaboration", ShadowToast.getTextOfLatestToast());

		click(home, "Snapshot");
		assertEquals(SelectExistingCollectionForNonCollaborationActivity.class.getName(), next().getComponent().getClassName());
		click(home, "Collection");
		assertEquals(ViewCollectionsActivity.class.getName(), next().getComponent().getClassName());
		click(home, "Peers");
		assertEquals(ChooseCollaborationActivity.class.getName(), next().getComponent().getClassName());
		click(home, "Search");
		Intent search = next();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

		// The search screen is built from the captured intent so its own action bar can be
		// clicked.
		SearchActivity searchScreen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		click(searchScreen, "Home");
		Intent homeIntent = next();
		assertEquals(MainActivity.class.getName(), homeIntent.getComponent().getClassName());
		// This checks that the CLEAR_TOP bit is set in the home intent's flags.
		assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// During a collaboration: Peers shows the peers, Snapshot takes one, Chat opens, and
		// Collection with unread snapshots goes to that collection's gallery.
		Phone.app().setHostIp("127.0.0.1");
		Phone.app().setCurrentCollection(new Collection("c1", "Shared", 1L));
		click(searchScreen, "Peers");
		assertEquals(ShowConnectedPeersActivity.class.getName(), next().getComponent().getClassName());
		click(searchScreen, "Snapshot");
		assertEquals(TakeSnapshotActivity.class.getName(), next().getComponent().getClassName());
		click(searchScreen, "Chat");
		assertEquals(ChatClientActivity.class.getName(), next().getComponent().getClassName());
		click(searchScreen, "Collection");
		// With no unread snapshots, Collection still goes to the collection list.
		assertEquals(ViewCollectionsActivity.class.getName(), next().getComponent().getClassName());
		// One unread snapshot is enough to make Collection open the current collection's gallery,
		// passing "c1" as "selectedCollectionID".
		Phone.app().incrementUnreadSnapshotCount();
		click(searchScreen, "Collection");
		Intent gallery = next();
		assertEquals(CollectionGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("c1", gallery.getStringExtra("selectedCollectionID"));

		// ShowPeers without a host goes to choosing a collaboration, with a toast.
		Phone.app().endCollaboration();
		com.gallelix.snapnshare.utils.MyActivityOpener.navigateToActivity(Phone.app(), "ShowPeers");
		assertEquals(ChooseCollaborationActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("No Ongoing Collaboration", ShadowToast.getTextOfLatestToast());
	}
}
