package com.gallelix.snapnshare.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.arrayadapter.ChatMsgArrayAdapter;
import com.gallelix.snapnshare.entity.ChatMsgEntity;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyUnreadMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows chat messages kept in SessionStore. It talks to ChatClientService through Messengers while
 * bound, and redraws the list when the service reports an update.
 */
public class ChatClientActivity extends Activity {
	private static final String TAG = "ChatClientActivity";
	private SnapnShareApp SessionStore;
	private boolean mIsBound;
	private Messenger mService = null;
	/**
	 * Passed as replyTo in every message to the service, so the service can push updates back to
	 * IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private ServiceConnection mConnection = new ServiceConnection() {
	    // Called when the connection with the service is established
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Registration is sent as soon as the binder arrives. If it throws RemoteException,
	        // mService stays set and nothing else happens.
	        mService = new Messenger(service);

	        try {
	            // register this client with the service
	            Message msg = Message.obtain(null, ChatClientService.MSG_REGISTER_CLIENT);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even do anything with it
	        }
	    }
        // Called when the connection with the service disconnects unexpectedly
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};
	private List<ChatMsgEntity> mChatMsgList = new ArrayList<ChatMsgEntity>();
	private ChatMsgArrayAdapter mAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionStore = (SnapnShareApp) getApplicationContext();
		setContentView(R.layout.chat_client);
        // Placeholder row. refreshListView only clears the list when the store has at least one
        // message, so this row stays while the store is empty.
        mChatMsgList.add(new ChatMsgEntity("", "No Chat Messages", "", R.drawable.ic_chat_msg_item));
        mAdapter = new ChatMsgArrayAdapter(getApplicationContext(), R.layout.chat_msg_item, mChatMsgList);
		ListView myListView = (ListView)findViewById(R.id.chat_lv_msg);
		myListView.setAdapter(mAdapter);
		// Loads messages already in SessionStore before any update arrives from the service.
		refreshListView();
		restoreMe(savedInstanceState);
		// Binds only to a service that is already running. This screen never starts it on its own.
		CheckIfServiceIsRunning();
		//reset unread chat message count to 0
		SessionStore.resetUnreadChatMessageCount();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	private void updateUnreadCount(){
		TextView tv_s = (TextView)findViewById(R.id.unread_snapshot_count);
		MyUnreadMessage.setUnreadMessage(ChatClientService.SNAPSHOT_COMPILED, tv_s);
	}

	private void restoreMe(Bundle state){

	}

	private void CheckIfServiceIsRunning(){
		//If the service is running when the activity starts, we want to automatically bind to it.
		if (ChatClientService.isRunning()) {
			doBindService();
		}
	}

	private class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        // Only MSG_SET_INT_VALUE is handled here. Its sub-code is in arg1, and arg1 values
	        // other than CHAT_CHATMSG_UPDATED and SNAPSHOT_COMPILED are ignored.
	        switch (msg.what) {
	            case ChatClientService.MSG_SET_INT_VALUE: // broadcast update from the client service
	                int whatUpdated = msg.arg1;
	                switch(whatUpdated){
	                	case ChatClientService.CHAT_CHATMSG_UPDATED: // chat messages updated
	                		Log.d(TAG, "Chat Msg Update Received: " + SessionStore.getChatTextMessages().toString());
	                		refreshListView();
	                		break;
	                	case ChatClientService.SNAPSHOT_COMPILED: // unread count changed
	                		updateUnreadCount();
	                		break;
	                }
	                break;
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}

	/**
	 * Sends only when bound and the connection has arrived. In any other state nothing is sent,
	 * and the caller still clears the input box.
	 */
	private void sendChatMessageToService(Network.ChatMessage chatmsg){
		// Send message to ChatClientService.
	    if (mIsBound) {
	        if (mService != null) {
	            try {
	                Message msg = Message.obtain(null, ChatClientService.MSG_SET_CHAT_MSG, chatmsg);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	    }
	}

	void doBindService() {
		// Establish a connection with the service. We use an explicit class name because we want a specific service implementation that we know will be running in our own process (and thus won't be supporting component replacement by other applications).
		bindService(new Intent(this, ChatClientService.class), mConnection,
		    Context.BIND_AUTO_CREATE);
	    // Set right after bindService, before onServiceConnected runs. So mService can still be
	    // null while mIsBound is true, which is why both send paths check for null.
	    mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
		    // If we have received the service, and hence registered with it, then now is the time to unregister.
		    if (mService != null) {
		        try {
		            Message msg = Message.obtain(null, ChatClientService.MSG_UNREGISTER_CLIENT);
		            msg.replyTo = mMessenger;
		            mService.send(msg);
		        } catch (RemoteException e) {
		         // There is nothing special we need to do if the service has crashed.
		        }
		    }
		    // Detach our existing connection.
		    unbindService(mConnection);
		    // Cleared so a second call, for example from onDestroy, does nothing.
		    mIsBound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUnreadCount();
	}

	@Override
	protected void onDestroy() {
	   super.onDestroy();
	   // Any failure while unbinding is logged instead of escaping onDestroy.
	   try {
	        doUnbindService();
	   } catch (Throwable t) {
	        Log.e(this.getClass().getName(), "Failed to unbind from the service", t);
	   }
	}
	
	public void chat_client_btn_send_clicked(View v){
		EditText etChatMsg = (EditText) this.findViewById(R.id.chat_client_et_msg);
		String chatmsg = etChatMsg.getText().toString();
		// Empty input sends nothing. The text is not trimmed, so whitespace-only text is still
		// sent.
		if(chatmsg.length() >= 1){
			Network.ChatMessage chatmsgobj = new Network.ChatMessage();
			chatmsgobj.text = chatmsg;
			chatmsgobj.user = SessionStore.getCurrentUser();
			sendChatMessageToService(chatmsgobj);
			etChatMsg.setText("");
		}
	}
	
	private void refreshListView(){
		// Rebuilds the whole display list from SessionStore on every update. Each message needs a
		// non-null user for cm.user.name.
		ArrayList<Network.ChatMessage> myChatMessages = SessionStore.getChatTextMessages() ;
		int len = myChatMessages.size();
		if(len >= 1){
			// Cleared first so the list mirrors the store without duplicates. This also removes
			// the placeholder row.
			mChatMsgList.clear();
			Network.ChatMessage cm;
			ChatMsgEntity cme;
			for(int i=0;i<len;i++){
				cm = myChatMessages.get(i);
				cme = new ChatMsgEntity(cm.user.name, cm.text, "", R.drawable.ic_chat_msg_item);
				mChatMsgList.add(cme);
			}
			// Needed because the adapter reads mChatMsgList directly.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Event handler for action bar buttons
	 * @param v
	 */
	public void actionbar_btn_clicked(View v){
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}
}
