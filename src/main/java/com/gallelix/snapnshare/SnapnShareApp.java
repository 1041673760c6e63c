/*
 * Android Application subclass that holds the session state shared across the app: the current
 * user and collection, the host address, connected users, chat history, the server or client role,
 * the search query and the unread counters. onCreate initialises config, preferences, the picture
 * directory and sounds when the process starts. endCollaboration resets the collaboration part of
 * this state in one call.
 */
package com.gallelix.snapnshare;

import android.app.Application;
import android.util.Log;

import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyIpAddressValidator;
import com.gallelix.snapnshare.utils.MyPicDirectory;
import com.gallelix.snapnshare.utils.MyPrefs;
import com.gallelix.snapnshare.utils.SoundManager;

import java.util.ArrayList;

public class SnapnShareApp extends Application {

	private Network.ChatUser currentUser=null;
	private Collection currentCollection=null;
	private String hostIp=null;
	private Network.ChatUser[] connectedChatUsers=null;
	/**
	 * Starts as an empty list, not null, so the add methods work before any setter is called.
	 */
	private ArrayList<Network.ChatMessage> chatTextMessages=new ArrayList<Network.ChatMessage>();
	
	private boolean isServer = false; //if true = server start else client
	private String searchQuery = ""; //initial query string
	private String tmpHostIp=null;
	
	//unread notifiers for snapshot and chat messages
	private int unreadSnapshotCount=0;
	private int unreadChatMessageCount=0;
	
	private Collection currentNonCollaborationCollection=null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// APP_CONTEXT is assigned before the other helpers run. The sound setup calls getInstance,
		// then initSounds, then loadSounds, in that order.
		MyConfig.APP_CONTEXT = this.getApplicationContext();
		MyPrefs.loadPrefs(this.getApplicationContext());
		MyPicDirectory.createPicDir();
		SoundManager.getInstance();
		SoundManager.initSounds(this.getApplicationContext());
		SoundManager.loadSounds();
		
	}
	
	public Network.ChatUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(Network.ChatUser currentUser) {
		this.currentUser = currentUser;
	}

	public Collection getCurrentCollection() {
		return currentCollection;
	}

	public void setCurrentCollection(Collection currentCollection) {
		this.currentCollection = currentCollection;
	}

	public String getHostIp() {
		return hostIp;
	}
	
	
	/**
	 * Some Additional Checking added to make sure hostIP is a valid IP
	 * @param hostIp
	 */
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
		if (hostIp != null
				&& hostIp.length() > 0
				&& MyIpAddressValidator.validate(hostIp)
				&& !hostIp.equals("0.0.0.0")) { //ip is not a 0.0.0.0
			this.tmpHostIp=hostIp;
		}
		
	}

	public Network.ChatUser[] getConnectedChatUsers() {
		return connectedChatUsers;
	}

	public void setConnectedChatUsers(Network.ChatUser[] connectedChatUsers) {
		this.connectedChatUsers = connectedChatUsers;
	}

	public ArrayList<Network.ChatMessage> getChatTextMessages() {
		// Returns the live list, not a copy, so callers see later additions.
		return chatTextMessages;
	}

	public void setChatTextMessages(
			ArrayList<Network.ChatMessage> chatTextMessages) {
		this.chatTextMessages = chatTextMessages;
	}

	
	public void addChatTextMessages(int index,Network.ChatMessage chatmsg) {
		// The index must be between 0 and the current size, or ArrayList throws
		// IndexOutOfBoundsException.
		this.chatTextMessages.add(index, chatmsg);
	}
	
	public void addChatTextMessages(Network.ChatMessage chatmsg) {
		this.chatTextMessages.add(chatmsg);
	}
	
	public void clearChatTextMessages(Network.ChatMessage chatmsg) {
		// Clears the list in place, so anyone holding it sees it empty, unlike endCollaboration,
		// which swaps in a new list.
		this.chatTextMessages.clear();
	}

	public boolean isServer() {
		return isServer;
	}

	public void setServer(boolean isServer) {
		this.isServer = isServer;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public String getTmpHostIp() {
		// Holds the last accepted host address, which endCollaboration does not clear.
		return tmpHostIp;
	}

	public int getUnreadSnapshotCount() {
		return unreadSnapshotCount;
	}

	public void resetUnreadSnapshotCount() {
		this.unreadSnapshotCount = 0;
	}
	
	
	public void incrementUnreadSnapshotCount() {
		// Neither counter has an upper bound, and only the reset methods return them to 0.
		this.unreadSnapshotCount++;
	}
	
	public int getUnreadChatMessageCount() {
		return unreadChatMessageCount;
	}

	public void resetUnreadChatMessageCount() {
		this.unreadChatMessageCount = 0;
	}
	
	public void incrementUnreadChatMessageCount() {
		this.unreadChatMessageCount++;
	}

	public Collection getCurrentNonCollaborationCollection() {
		return currentNonCollaborationCollection;
	}

	public void setCurrentNonCollaborationCollection(
			Collection currentNonCollaborationCollection) {
		this.currentNonCollaborationCollection = currentNonCollaborationCollection;
	}
	
	/**
	 * END COLLABORATION
	 * 
	 * currentCollection
	 * hostIp
	 * connectedChatUsers
	 * chatTextMessages
	 * isServer
	 * unreadSnapshotCount
	 * unreadChatMessageCount
	 */
		
	public void endCollaboration(){
		// The chat list is replaced, not cleared, so references obtained earlier keep the old
		// messages. currentUser, searchQuery, tmpHostIp and currentNonCollaborationCollection are
		// left as they are.
		this.currentCollection=null;
		this.hostIp=null;
		this.connectedChatUsers=null;
		this.chatTextMessages= new ArrayList<Network.ChatMessage>();
		this.isServer=false;
		
		this.resetUnreadChatMessageCount();
		this.resetUnreadSnapshotCount();
		
		Log.w("SnapnShare","END COLLABORATION!");
	}
	
	
	
	
}
