package com.gallelix.snapnshare.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CommentController;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.entity.ChatMsgEntity;
import com.gallelix.snapnshare.entity.Comment;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyEllipsis;
import com.gallelix.snapnshare.utils.MyToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows and edits the comments of one snapshot, picked by the IDs in the launching intent. While
 * ChatClientService is running it binds to it, so new comments reach other clients and their
 * comments refresh this list.
 */
public class CollectionSnapshotCommentActivity extends Activity {

	private SnapnShareApp SessionStore;
	private String mSelectedCollectionID = null;
	private String mSelectedSnapshotID = null;
	private Snapshot mSelectedSnapshot = null;
	private ArrayList<Comment> mComments = null;
	/**
	 * The adapter holds this same list instance. It is cleared and refilled in place, never
	 * replaced, or the adapter would stop seeing changes.
	 */
	private List<ChatMsgEntity> mCommentList = new ArrayList<ChatMsgEntity>();
	private CommentsArrayAdapter mAdapter = null;

	// ChatService Related
	private boolean mIsBound;
	private Messenger mService = null;
	/**
	 * The same Messenger is sent as replyTo on connect, unbind and send, so the service sees one
	 * reply target for this activity.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	// / SERVICE HANDLER
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Only MSG_SET_INT_VALUE with arg1 CHAT_SNAPSHOT_COMMENT_UPDATED triggers a refresh. Other
			// arg1 values are ignored and other what values go to the default handler.
			switch (msg.what) {
			case ChatClientService.MSG_SET_INT_VALUE:
				// Update if any new comment

				int whatUpdated = msg.arg1;

				switch (whatUpdated) {

				case ChatClientService.CHAT_SNAPSHOT_COMMENT_UPDATED:
					refreshListView();
					break;
				}

				break;

			default:
				super.handleMessage(msg);

			}
		}
	}

	/**
	 * Row N shows mCommentList entry N. This matches mComments entry N because refreshListView
	 * copies comments in order.
	 */
	private class CommentsArrayAdapter extends ArrayAdapter<ChatMsgEntity> {

		private final static String tag = "CommentsArrayAdapter";
		private ImageView chatImg;
		private TextView chatMsg;
		private TextView chatUser;
		private List<ChatMsgEntity> chatMsgs = new ArrayList<ChatMsgEntity>();

		public CommentsArrayAdapter(Context context, int textViewResourceId,
				List<ChatMsgEntity> objects) {
			super(context, textViewResourceId, objects);
			chatMsgs = objects;
		}

		public int getCount() {
			return chatMsgs.size();
		}

		public ChatMsgEntity getItem(int index) {
			return chatMsgs.get(index);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				Log.d(tag, "Starting XML Row Inflation ... ");
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.chat_msg_item, parent, false);
				Log.d(tag, "Successfully completed XML Row Inflation!");
			}

			// Captured so the click listener looks up the comment for this row's position.
			final int pos = position;

			ChatMsgEntity chatMsgItem = getItem(pos);

			chatImg = (ImageView) row.findViewById(R.id.chat_msg_item_img_icon);
			chatMsg = (TextView) row.findViewById(R.id.chat_msg_item_tv_msg);
			chatUser = (TextView) row.findViewById(R.id.chat_msg_item_tv_user);

			chatMsg.setText(chatMsgItem.getMsg());
			chatImg.setImageResource(chatMsgItem.getImg());
			chatUser.setText(chatMsgItem.getUsername());

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// When there are no comments the single row is the placeholder, so the click
					// does nothing instead of opening a delete dialog.
					if (mComments == null || mComments.size() == 0
							|| mComments.get(pos) == null)
						return;

					Comment item = mComments.get(pos);

					showListItemControlDialog(item);

				}
			});

			return row;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SessionStore = (SnapnShareApp) getApplicationContext();
		setContentView(R.layout.collection_snapshot_comments);
		// Calls finish() when either ID is missing. mSelectedSnapshot then stays null and
		// refreshListView would fail on it.
		getDataFromIntent();

		// No snapshot was selected; the activity is already closing
		if (isFinishing())
			return;

		// Add first comment entry: No comments for snapshot.
		mCommentList.add(new ChatMsgEntity(" ", "No comments for snapshot.",
				"", R.drawable.ic_comment_item));
		// The placeholder added above is replaced at once by refreshListView.
		mAdapter = new CommentsArrayAdapter(this, R.layout.chat_msg_item,
				mCommentList);
		ListView lv = (ListView) findViewById(R.id.collection_snapshot_comments_lv_msg);
		lv.setAdapter(mAdapter);

		// Retrieve and bind snapshot comment to listview
		refreshListView();

		// Bind to ChatService if it is running
		CheckIfServiceIsRunning();
	}

	private void getDataFromIntent() {

		Bundle extras = getIntent().getExtras();
		if (extras == null) {

			MyToast.showToast(getApplicationContext(),
					"Please select a snapshot!");
			finish();

		} else {

			mSelectedCollectionID = extras.getString("selectedCollectionID");
			mSelectedSnapshotID = extras.getString("selectedSnapshotID");

			if (mSelectedSnapshotID == null || mSelectedSnapshotID.length() < 1
					|| mSelectedCollectionID == null
					|| mSelectedCollectionID.length() < 1) {

				MyToast.showToast(getApplicationContext(),
						"Please select a snapshot!");
				finish();

			} else {

				// Able to retrieve snapshot ID & Collection ID
				mSelectedSnapshot = SnapshotController
						.retrieveSnapshotByID(mSelectedSnapshotID);
			}
		}
	}

	// Method to toggle between Collection Snapshot Views
	public void collection_snapshot_view_toggle(View v) {

		String tag = ((Button) v).getText().toString();

		MyActivityOpener.collectionActivityToggle(tag, mSelectedCollectionID,
				mSelectedSnapshotID);

	}

	/**
	 * Rebuilds the rows from the snapshot's comments on every call. With none it shows one
	 * placeholder row, so the list is never empty.
	 */
	private void refreshListView() {

		mComments = mSelectedSnapshot.getComments();
		int len = mComments.size();

		mCommentList.clear();

		if (len >= 1) {

			for (int i = 0; i < len; i++) {

				Comment comment = mComments.get(i);

				// The timestamp is the raw epoch milliseconds from Date.getTime() as text, e.g.
				// "1700000000000".
				ChatMsgEntity cme = new ChatMsgEntity(comment.getUsername(),
						comment.getMsg(), String.valueOf(comment.getTimestamp()),
						R.drawable.ic_comment_item);
				mCommentList.add(cme);
			}

			mAdapter.notifyDataSetChanged();

		} else {
			ChatMsgEntity cme = new ChatMsgEntity(" ",
					"No comments for snapshot.", "",
					R.drawable.ic_comment_item);
			mCommentList.add(cme);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void add_comment_btn_clicked(View v) {

		// Before a name was ever entered there is no current user, and the comment has no name.
		String username = SessionStore.getCurrentUser() == null ? "" : SessionStore.getCurrentUser().name;
		EditText etMsg = ((EditText) findViewById(R.id.collection_snapshot_comments_et_comment));
		String msg = etMsg.getText().toString().trim();

		// Input that is empty or only whitespace is ignored: nothing is stored, cleared or sent.
		if (msg.length() >= 1) {
			long timestamp = new Date().getTime();

			Comment comment = new Comment(username, msg, timestamp,
					mSelectedSnapshotID);
			// Stored locally and shown before broadcasting, so the comment appears even when no
			// service is bound.
			CommentController.insertComment(comment);

			refreshListView();
			etMsg.setText("");

			// Send comment to other clients
			sendCommentToService(comment);
		}
	}

	// Method to display a dialog containing operations which user
	// can perform on the selected Snapshot Comment list view item
	private void showListItemControlDialog(final Comment item) {

		final String items[] = { "Delete" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MyEllipsis.getEllipsis(item.getMsg(), 23));
		builder.setIcon(R.drawable.ic_comment_item_orange);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				if (items[pos].equals("Delete")) {
					showDeleteCommentConfirmationDialog(item);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// Method to display a dialog asking the user to confirm deletion
	// of the selected Snapshot Comment
	private void showDeleteCommentConfirmationDialog(final Comment item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete")
				.setMessage(
						"Delete comment, '"
								+ MyEllipsis.getEllipsis(item.getMsg(), 23)
								+ "'.")
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean retval;
						retval = CommentController.deleteComment(item);

						if (retval == true) {
							MyToast.showToast(getApplicationContext(),
									"Comment Deleted");
						} else {
							MyToast.showToast(getApplicationContext(),
									"An error occured, comment was NOT deleted!");
						}

						// Refreshes whether or not the delete succeeded, so the list matches what
						// is stored.
						refreshListView();
					}
				})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void actionbar_btn_clicked(View v) {
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}

	private void CheckIfServiceIsRunning() {
		// If the service is running when the activity starts, we want to
		// automatically bind to it.
		if (ChatClientService.isRunning()) {
			doBindService();
		}
	}

	void doBindService() {
		// Establish a connection with the service, using an explicit
		// class name for the specific service implementation.
		bindService(new Intent(CollectionSnapshotCommentActivity.this,
				ChatClientService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set as soon as binding is requested, before onServiceConnected, so senders must also
		// check that mService is not null.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// Sent with the same replyTo as MSG_REGISTER_CLIENT on connect, before the
					// connection is dropped.
					Message msg = Message.obtain(null, ChatClientService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unbind failures are only logged so they cannot break teardown.
			doUnbindService();
		} catch (Throwable t) {
			Log.e(getClass().getName(), "Failed to unbind from the service", t);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; wrap the binder in a Messenger to talk to it.
			mService = new Messenger(service);

			// We want to monitor the service for as long as we are
			// connected to it.
			try {
				Message msg = Message.obtain(null, ChatClientService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);

			} catch (RemoteException e) {
				// In this case the service has crashed before we could even
				// do anything with it, so there is no need to do anything here.
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
		}
	};

	private void sendCommentToService(Comment comment) {

		if (!mIsBound || mService == null)
			return;

		try {

			// The Comment rides in Message.obj with what MSG_SET_SNAPSHOT_COMMENT. The call returns
			// silently when not bound or not yet connected, so the comment then stays local.
			Message msg = Message.obtain(null, ChatClientService.MSG_SET_SNAPSHOT_COMMENT, comment);
			msg.replyTo = mMessenger;
			mService.send(msg);

		} catch (RemoteException e) {
			// There is nothing special we need to do if the service has crashed.
		}

	}

}
