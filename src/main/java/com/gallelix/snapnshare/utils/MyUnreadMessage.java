/*
 * Updates an unread-count badge from the session counters for snapshot or chat updates.
 */
package com.gallelix.snapnshare.utils;

import android.view.View;
import android.widget.TextView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.SnapnShareApp;

public class MyUnreadMessage 
{
	private static SnapnShareApp SessionStore = (SnapnShareApp)MyConfig.APP_CONTEXT;
	
	public static void setUnreadMessage(int updateType, TextView textview)
	{
		// Any other update type shows 0 and hides the badge.
		int unread = 0;
		if(updateType == ChatClientService.SNAPSHOT_COMPILED)
		{
			unread = SessionStore.getUnreadSnapshotCount();
		}
		else if(updateType == ChatClientService.CHAT_CHATMSG_UPDATED)
		{
			unread = SessionStore.getUnreadChatMessageCount();
		}
		
		String count = String.valueOf(unread);
		
		textview.setText(count);
		
		if(unread	== 0)
		{
			// INVISIBLE keeps the badge's layout space, so surrounding views do not shift.
			textview.setVisibility(View.INVISIBLE);
		}
		else if(unread > 0)
		{
			textview.setVisibility(View.VISIBLE);
		}					
	}
}
