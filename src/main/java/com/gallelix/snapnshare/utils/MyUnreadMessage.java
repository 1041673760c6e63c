package com.gallelix.snapnshare.utils;

import android.view.View;
import android.widget.TextView;

import com.gallelix.snapnshare.SnapnShareApp;

public class MyUnreadMessage 
{
	private static SnapnShareApp SessionStore = (SnapnShareApp)MyConfig.APP_CONTEXT;
	
	/**
	 * Any other updateType shows 0. The badge is hidden at zero and shown above zero, while a
	 * negative count leaves visibility unchanged.
	 */
	public static void setUnreadMessage(int updateType, TextView textview)
	{
		int unread = 0;
		// 99: snapshot received, 92: chat message received
		if(updateType == 99)
		{
			unread = SessionStore.getUnreadSnapshotCount();
		}
		else if(updateType == 92)
		{
			unread = SessionStore.getUnreadChatMessageCount();
		}
		
		String count = String.valueOf(unread);
		
		textview.setText(count);
		
		if(unread	== 0)
		{
			textview.setVisibility(View.INVISIBLE);
		}
		else if(unread > 0)
		{
			textview.setVisibility(View.VISIBLE);
		}					
	}
}
