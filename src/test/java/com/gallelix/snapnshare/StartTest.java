/*
 * Launches the home screen the way the launcher does and checks what app startup has prepared. The
 * app context is recorded, and the five main buttons carry their labels as tags. Ten Getting
 * Started slides exist as non-empty files, and exactly two collections are present, the first
 * holding those ten snapshots.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.utils.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsHomeWithGettingStartedReady() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(Phone.app(), MainActivity.class);
		MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		// assertSame requires the config to hold the application object itself, not another
		// context.
		assertSame(Phone.app(), MyConfig.APP_CONTEXT);
		for (String tag : new String[] { "Snapshot", "Collection", "Peers", "Chat", "Search" }) {
			assertEquals(tag, ((Button) home.getWindow().getDecorView().findViewWithTag(tag)).getText().toString());
		}
		for (int i = 1; i <= 10; i++) {
			assertTrue(new File(MyConfig.PIC_DIR_PATH + "Getting_Started_Slide" + i + ".png").length() > 0);
		}
		ArrayList<Collection> collections = CollectionController.retrieveAllCollectionsByAlphaOrder();
		// Alphabetical order puts "Getting Started" before "New Collection", so index 0 is the
		// collection whose ten snapshots are counted below.
		assertEquals(2, collections.size());
		assertEquals("Getting Started", collections.get(0).getName());
		assertEquals("New Collection", collections.get(1).getName());
		assertEquals(10, SnapshotController.retrieveSnapshots(collections.get(0).getID()).size());
	}
}
