/*
 * Central navigation helper that turns a tag string, usually taken from a clicked view's tag, into
 * an Intent and starts it. The tag is first checked against session state held in the application
 * object. That check can refuse the move with a toast or redirect to another tag. The tag is then
 * looked up in a fixed tag-to-activity table, and a few extra rules retarget the intent.
 * collectionActivityToggle is a separate path that switches between the tag, gallery and comment
 * screens of one snapshot.
 */
package com.gallelix.snapnshare.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.gallelix.snapnshare.MainActivity;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.chat.ChatClientActivity;
import com.gallelix.snapnshare.collaboration.ChooseCollaborationActivity;
import com.gallelix.snapnshare.collaboration.CreateCollaborationActivity;
import com.gallelix.snapnshare.collaboration.JoinCollaborationActivity;
import com.gallelix.snapnshare.collaboration.ShowConnectedPeersActivity;
import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.collection.CollectionSnapshotCommentActivity;
import com.gallelix.snapnshare.collection.CollectionSnapshotTagActivity;
import com.gallelix.snapnshare.collection.ViewCollectionsActivity;
import com.gallelix.snapnshare.entity.TagClassPair;
import com.gallelix.snapnshare.search.SearchActivity;
import com.gallelix.snapnshare.snapshot.SelectExistingCollectionForNonCollaborationActivity;
import com.gallelix.snapnshare.snapshot.TakeSnapshotActivity;

/*
 * * ADD your new Activity here..
 */

public class MyActivityOpener {

	/**
	 * Searched linearly by tag name and the first match wins, so each tag should appear only once.
	 * Some entries also carry an array of Intent flags.
	 */
	private static TagClassPair[] tagClassPairs =
	{ new TagClassPair("Home", MainActivity.class,
			new int[] { Intent.FLAG_ACTIVITY_CLEAR_TOP }),
			new TagClassPair("Search", SearchActivity.class),
			new TagClassPair("Peers", ChooseCollaborationActivity.class,
					new int[] { Intent.FLAG_ACTIVITY_CLEAR_TOP }),
			new TagClassPair("Snapshot", TakeSnapshotActivity.class,
					new int[] { Intent.FLAG_ACTIVITY_NO_ANIMATION }),
			new TagClassPair("Chat", ChatClientActivity.class),
			new TagClassPair("Collection", ViewCollectionsActivity.class,
					new int[] { Intent.FLAG_ACTIVITY_CLEAR_TOP }),
			new TagClassPair("ShowPeers", ShowConnectedPeersActivity.class,
					new int[] { Intent.FLAG_ACTIVITY_CLEAR_TOP }),
			new TagClassPair("JoinCollaboration", JoinCollaborationActivity.class),
			new TagClassPair("CreateCollaboration", CreateCollaborationActivity.class),
			new TagClassPair("SnapshotForNonCollaboration", SelectExistingCollectionForNonCollaborationActivity.class) };

	/**
	 * Read once when the class is loaded, so MyConfig.APP_CONTEXT must already hold the
	 * application object by then; a null context leaves this null.
	 */
	private static SnapnShareApp SessionStore = (SnapnShareApp) MyConfig.APP_CONTEXT;

	public static void navigateToActivity(Context context, View view) {

		// A view without a tag is ignored silently, with no toast.
		if (view == null || view.getTag() == null) {
			return;
		}
		String tagName = view.getTag().toString();
		navigateToActivity(context, tagName);
	}

	public static void navigateToActivity(Context context, String tagName) {

		navigateToActivity(context, tagName, null);
	}

	public static void navigateToActivity(Context context, String tagName,
			int[] flags) {

		// Redirects pass null flags, so any flags given by the caller are dropped. Peers and
		// ShowPeers point at each other under opposite getHostIp results, so for one host value
		// only a single hop happens.
		if (tagName.equals("Chat")) {
			// Only can go to Chat Activity if there is an ongoing collaboration
			if (SessionStore.getCurrentCollection() == null) {
				MyToast.showToast(context, "No Ongoing Collaboration");
				return;
			}
		} else if (tagName.equals("Snapshot")) {
			if (SessionStore.getCurrentCollection() == null) {
				navigateToActivity(context, "SnapshotForNonCollaboration", null);
				return;
			}
		} else if (tagName.equals("ShowPeers")) {
			if (SessionStore.getHostIp() == null)
			{
				MyToast.showToast(context, "No Ongoing Collaboration");
				navigateToActivity(context, "Peers", null);
				return;
			}
		} else if (tagName.equals("Peers")) {
			if (SessionStore.getHostIp() != null) {
				navigateToActivity(context, "ShowPeers", null);
				return;
			}
		}

		Intent intent = null;

		int count = tagClassPairs.length;
		for (int i = 0; i < count; i++) {
			if (tagClassPairs[i].getTagName().equals(tagName)) {
				intent = tagClassPairs[i].getIntent(context);
				break;
			}
		}

		if (intent == null) {
			MyToast.showToast(context, "Nothing to open for " + tagName);
		} else {
			if (flags != null) {
				for (int j = 0; j < flags.length; j++) {
					intent.addFlags(flags[j]);
				}
			}
			
			// When a collaboration is running and unread snapshots are waiting, the Collection tag
			// opens that collection's gallery instead of the collection list; the flags already
			// added stay on the intent.
			if (tagName.equals("Collection")
					&& SessionStore.getCurrentCollection() != null) 
			{
				if(SessionStore.getUnreadSnapshotCount() > 0)
				{
					String collectionid = SessionStore.getCurrentCollection().getID();
					if(collectionid != null && collectionid.length() > 0)
					{
						intent.setClass(context,  CollectionGalleryActivity.class);
						intent.putExtra("selectedCollectionID", collectionid);
					}	
				}
			}

			context.startActivity(intent);
		}
	}

	/**
	 * Example: tag "Comments" with snapshot ID "s1" opens CollectionSnapshotCommentActivity. Tag
	 * "Snapshot" opens the gallery even with no snapshot ID. Any other tag without an ID gives the
	 * toast, and an unlisted tag with an ID does nothing.
	 */
	public static void collectionActivityToggle(String tag,
			String selectedCollectionID, String selectedSnapshotID) {

		Intent intent = new Intent();
		int index = -1;
		Context context = MyConfig.APP_CONTEXT;

		if (tag.equals("Snapshot") || (selectedSnapshotID != null && selectedSnapshotID.length() >= 1)) 
		{
			String[] tagNames = { "Show Tags", "Snapshot", "Comments" };
			Class<?> activityClasses[] = {
					CollectionSnapshotTagActivity.class,
					CollectionGalleryActivity.class,
					CollectionSnapshotCommentActivity.class };

			int j = 0;
			for (; j < tagNames.length; j++) {
				if (tag.equals(tagNames[j])) {
					index = j;
					break;
				}
			}

			if (index > -1) {
				intent.setClass(context, activityClasses[index]);
				// NEW_TASK is needed because the activity is started from the application context
				// rather than from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("selectedCollectionID", selectedCollectionID);
				intent.putExtra("selectedSnapshotID", selectedSnapshotID);
				context.startActivity(intent);
			}
		} 
		else 
		{
			MyToast.showToast(context, "Please select a snapshot!");
		}
	}
}
