/*
 * Displays one collection as a thumbnail grid plus one enlarged snapshot. onCreate reads the
 * collection and snapshot IDs from the intent and loads the snapshots. It then shows the requested
 * snapshot, or the first one, and fills the grid through ThumbnailAdapter. Clicks on the grid and
 * the view-toggle button both go through showSnapshot's record of the snapshot on screen, so
 * switching views keeps it.
 */
package com.gallelix.snapnshare.collection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyActivityOpener;

import java.util.ArrayList;

/**
 * Shows the snapshots of one collection, newest first, as thumbnails, with the selected one
 * shown large. The collection and the snapshot to show come in the launching intent.
 */
public class CollectionGalleryActivity extends Activity {

	/**
	 * The application object; it holds the collaboration's current collection and its
	 * unread-snapshot count.
	 */
	private SnapnShareApp SessionStore;
	private String mSelectedCollectionID = null;
	/**
	 * Starts as the intent's value and is then kept equal to the snapshot on screen by
	 * showSnapshot.
	 */
	private String mSelectedSnapshotID = null;
	/**
	 * The same list backs the enlarged view, the grid and the click handler, so grid positions are
	 * list indices.
	 */
	private ArrayList<Snapshot> mSnapshots = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionStore = (SnapnShareApp) getApplicationContext();
		setContentView(R.layout.collection_gallery);

		// Either extra may be absent and read as null. A null snapshot ID falls through to the
		// first snapshot below.
		mSelectedCollectionID = getIntent().getStringExtra("selectedCollectionID");
		mSelectedSnapshotID = getIntent().getStringExtra("selectedSnapshotID");

		// Opening the collaboration's collection reads its unread snapshots.
		if (SessionStore.getCurrentCollection() != null
				&& SessionStore.getCurrentCollection().getID().equals(mSelectedCollectionID)) {
			// Any other collection leaves the unread count alone.
			SessionStore.resetUnreadSnapshotCount();
		}

		mSnapshots = SnapshotController.retrieveSnapshots(mSelectedCollectionID);
		// With no snapshots, the placeholder is shown and the method returns before the grid gets
		// an adapter or a click listener.
		if (mSnapshots.size() < 1) {
			findViewById(R.id.collection_gallery_no_snapshots).setVisibility(View.VISIBLE);
			return;
		}

		// Defaults to index 0, so an ID that is missing or null shows the first snapshot. Example:
		// for IDs [c, b, a] and "b", index 1 is shown; for "z", index 0.
		int selected = 0;
		for (int i = 0; i < mSnapshots.size(); i++) {
			if (mSnapshots.get(i).getID().equals(mSelectedSnapshotID)) {
				selected = i;
			}
		}
		showSnapshot(mSnapshots.get(selected));

		GridView thumbnails = (GridView) findViewById(R.id.collection_gallery_thumbnails);
		thumbnails.setAdapter(new ThumbnailAdapter());
		thumbnails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// The position maps straight into mSnapshots because the adapter serves the list
				// in its own order.
				showSnapshot(mSnapshots.get(pos));
			}
		});
	}

	private void showSnapshot(Snapshot snapshot) {
		// Recorded first, so the toggle button passes on the snapshot that is actually shown.
		mSelectedSnapshotID = snapshot.getID();
		((TextView) findViewById(R.id.snapshot_tv_title)).setText(snapshot.getID());
		((ImageView) findViewById(R.id.collection_gallery_image)).setImageBitmap(snapshot.getBmpImage(true));
	}

	private class ThumbnailAdapter extends BaseAdapter {
		public int getCount() {
			return mSnapshots.size();
		}

		public Object getItem(int pos) {
			return mSnapshots.get(pos);
		}

		/**
		 * The position doubles as the item ID.
		 */
		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when the grid offers one, and creates a new ImageView only
			// when it does not.
			ImageView iv = (convertView == null) ? new ImageView(CollectionGalleryActivity.this) : (ImageView) convertView;
			iv.setImageBitmap(mSnapshots.get(position).getBmpThumbnail());
			return iv;
		}
	}

	// Method to toggle between Collection Snapshot Views
	public void collection_snapshot_view_toggle(View v) {
		// The button's label is passed as the tag that tells the toggle which view to open.
		String tag = ((Button) v).getText().toString();
		MyActivityOpener.collectionActivityToggle(tag, mSelectedCollectionID, mSelectedSnapshotID);
	}

	/**
	 * The action-bar buttons share the app-wide navigation helper.
	 */
	public void actionbar_btn_clicked(View v) {
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}
}
