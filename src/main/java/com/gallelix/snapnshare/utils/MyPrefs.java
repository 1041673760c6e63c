/*
 * Persists the user's name and current non-collaboration collection ID in private shared
 * preferences. On load it rebuilds the matching session state in the application object.
 * SessionStore is read once at class load, so MyConfig.APP_CONTEXT must be set before first use.
 */
package com.gallelix.snapnshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Prefs;

public class MyPrefs {

	private static final String MY_PREFS = "SnapnsharePrefs";
	private static SharedPreferences mySharedPerference;
	private static SharedPreferences.Editor myEditor;
	
	private static SnapnShareApp SessionStore = (SnapnShareApp) MyConfig.APP_CONTEXT;
	
	public static void savePrefs(Context context, Prefs myPrefs) 
	{
		mySharedPerference = context.getSharedPreferences(MY_PREFS,Context.MODE_PRIVATE);
		myEditor = mySharedPerference.edit();

		// Null fields are skipped, so they keep whatever value was stored earlier rather than
		// clearing it.
		if (myPrefs.getMyName() != null) 
		{
			myEditor.putString("MyName", myPrefs.getMyName());
		}
		if (myPrefs.getMyCurrentNonCollaborationCollectionID() != null) 
		{
			myEditor.putString("MyCurrentNonCollaborationCollectionID", myPrefs.getMyCurrentNonCollaborationCollectionID());
		}
		myEditor.commit();
	}

	public static void loadPrefs(Context context) 
	{
		SharedPreferences mySharedPerference = context.getSharedPreferences(MY_PREFS,Context.MODE_PRIVATE);
		
		if (mySharedPerference != null) 
		{
			String myName = mySharedPerference.getString("MyName", "");
			// An empty string is the default for a missing key, so an empty name counts as never
			// saved. The IP is not stored; it is read fresh from Wi-Fi on each load.
			if(myName.length() > 0)
			{
				Network.ChatUser currentUser = new Network.ChatUser();
				currentUser.name = myName;
				currentUser.ip = MyNetwork.getMyIp(context);
				SessionStore.setCurrentUser(currentUser);
			}
			
			String currentNonCollaborationCollectionID = mySharedPerference.getString("MyCurrentNonCollaborationCollectionID", "");
			if(currentNonCollaborationCollectionID.length() > 0)
			{
				Collection collection = CollectionController.retrieveCollection(currentNonCollaborationCollectionID);
				SessionStore.setCurrentNonCollaborationCollection(collection);
			}
			
		}
	}
}
