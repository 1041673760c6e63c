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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.controller.CommentController;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.controller.TagController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyToast;
import com.gallelix.snapnshare.utils.MyUnreadMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Main activity that allows viewing of collections
 * 
 */
public class ViewCollectionsActivity extends Activity {
	private SnapnShareApp SessionStore;
	private ArrayList<Collection> mAllCollections = null;
	private GridView mGridView;
	private ImageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionStore = (SnapnShareApp) getApplicationContext();
		setContentView(R.layout.collection_collaborations);

		// load all collections and display them onscreen
		mAllCollections = CollectionController.retrieveAllCollections();

		// exit if there's no collections
		if (mAllCollections.size() < 1) {
			MyToast.showToast(getApplicationContext(), "You have no collections.");
			finish();
		} else {

			mGridView = (GridView) findViewById(R.id.collection_collaborations_gv);
			mAdapter = new ImageAdapter(this);
			mGridView.setAdapter(mAdapter);

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					String collectionid = mAllCollections.get(pos).getID();
					Intent intent = new Intent(getApplicationContext(), CollectionGalleryActivity.class);
					intent.putExtra("selectedCollectionID", collectionid);
					startActivity(intent);
				}
			});
			// Register the context menu for the grid view.
			registerForContextMenu(mGridView);

			// ---bind to the service in case its not binded yet---
			CheckIfServiceIsRunning();
		}

	}

	private void updateUnreadCount() {
		TextView tv_cm = (TextView) findViewById(R.id.unread_chat_message_count);
		MyUnreadMessage.setUnreadMessage(ChatClientService.CHAT_CHATMSG_UPDATED, tv_cm);
	}

	/**
	 * onResume is is always called after onStart, even if userApp's not paused
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateUnreadCount();
		if (null != mAdapter)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// we know that it's the menu item that's been long pressed so we can
		// just cast the menuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// we don't want the active collection to have an option to be deleted
		if (SessionStore.getCurrentCollection() == null
				|| !mAllCollections.get(info.position).getID().equals(SessionStore.getCurrentCollection().getID())) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.collection, menu);
			menu.setHeaderTitle("Collection Menu");
			menu.setHeaderIcon(R.drawable.ic_collection_72);

		}
	}

	/**
	 * This is called when a context menu item is clicked. The method operates
	 * on the collection that's selected to be deleted.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// we know that it's the menu item that's been long pressed so we can
		// just cast the menuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == R.id.menu_item_collection_delete) {
			showDeleteCollectionConfirmationDialog(mAllCollections.get(info.position));
		}

		return super.onContextItemSelected(item);
	}

	private void showDeleteCollectionConfirmationDialog(final Collection collection) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("Delete everything in '" + collection.getName() + "'.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// step 1 - delete all photos for this collection
						String collectionid = collection.getID();

						// step 1.1 - delete all tags and comments for each
						// snapshot
						ArrayList<Snapshot> snapshotsToDel = SnapshotController.retrieveSnapshots(collectionid);
						final int snapshotsCount = snapshotsToDel.size();
						for (int i = 0; i < snapshotsCount; i++) {
							String snapshotid = snapshotsToDel.get(i).getID();

							// delete all tags for snapshot
							TagController.deleteTagsForSnapshot(snapshotid);
							// delete all comments for snapshot
							CommentController.deleteCommentsForSnapshot(snapshotid);

						}

						// step 1.2 - delete all snapshots for collection
						SnapshotController.deleteSnapshotsForCollection(collectionid);

						// step 1.3 - delete this collection entity itself
						boolean retval = CollectionController.deleteCollection(collectionid);

						mAllCollections = CollectionController.retrieveAllCollections();
						mAdapter.notifyDataSetChanged();

						if (retval) {
							MyToast.showToast(getApplicationContext(), "Collection Deleted");
						} else {
							MyToast.showToast(getApplicationContext(), "An error occured, collection was NOT deleted!");
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * An adapter to display custom grid view for collections. Each collection
	 * gets a thumbnail picture, as well as name and number of pictures
	 * underneath the thumbnail.
	 */
	public class ImageAdapter extends BaseAdapter {
		Context MyContext;

		public ImageAdapter(Context _MyContext) {
			MyContext = _MyContext;
		}

		public int getCount() {
			return mAllCollections.size();
		}

		public Object getItem(int pos) {
			return mAllCollections.get(pos);
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View myView = convertView;

			if (null == convertView) {
				LayoutInflater li = getLayoutInflater();
				myView = li.inflate(R.layout.collection_grid_item, null);
			}

			TextView tvText = (TextView) myView.findViewById(R.id.collection_grid_item_text);
			TextView tvNum = (TextView) myView.findViewById(R.id.collection_grid_item_num);
			ImageView iv = (ImageView) myView.findViewById(R.id.collection_grid_item_image);

			Collection c = mAllCollections.get(position);

			tvText.setText(c.getName());

			//display number of snapshots for each collection
			int snapshotCount = CollectionController.getNumberOfSnapshots(c.getID());
			tvNum.setText(String.valueOf(snapshotCount));

			// mark active collection, and points to references in Resource
			final Collection currCollection = SessionStore.getCurrentCollection();

			if (currCollection != null) {
				if (c.getID().equals(currCollection.getID())) {
					iv.setImageResource(R.drawable.ic_collection_active);
				} else if (snapshotCount > 0) {
					iv.setImageResource(R.drawable.ic_collection);
				} else {
					iv.setImageResource(R.drawable.ic_collection_disabled);
				}
			} else {
				if (snapshotCount > 0) {
					iv.setImageResource(R.drawable.ic_collection);
				} else {
					iv.setImageResource(R.drawable.ic_collection_disabled);
				}
			}

			return myView;
		}
	}

	public void new_collection_btn_clicked(View v) {
		// get user's input
		EditText etCollectionName = (EditText) findViewById(R.id.collection_et_collection_name);
		String collectionName = etCollectionName.getText().toString().trim();

		if (collectionName.length() >= 1) {

			// create a new collection entity
			String collectionID = UUID.randomUUID().toString();
			Collection collection = new Collection(collectionID, collectionName, new Date().getTime());

			// save collection to db
			CollectionController.insertCollection(collection);

			mAllCollections = CollectionController.retrieveAllCollections();
			mAdapter.notifyDataSetChanged();

			MyToast.showToast(getApplicationContext(), "Collection Created");

			// clear edit text
			etCollectionName.setText("");
		}
	}

	/**
	 * action bar buttons navigation
	 */
	public void actionbar_btn_clicked(View v) {
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}

	/*
	 * -----------CHAT-----------
	 */

	// for inter-activity communications with chat service
	private boolean mIsBound;
	private Messenger mService = null;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	// determine if the service is running
	private void CheckIfServiceIsRunning() {
		if (ChatClientService.isRunning()) {
			doBindService();
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// register this activity's messenger with the service
				Message msg = Message.obtain(null, ChatClientService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected - process crashed.
			mService = null;
		}
	};

	/** Binds the activity to the chat service */
	void doBindService() {
		bindService(new Intent(this, ChatClientService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/** Release the connection to the chat service */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and registered with it, then now
			// is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, ChatClientService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed
				}
			}
			// Detach our existing connection
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ChatClientService.MSG_SET_INT_VALUE: {
				// update notification; arg1 tells what was updated
				int whatUpdated = msg.arg1;

				switch (whatUpdated) {
				case ChatClientService.CHAT_CHATMSG_UPDATED:
					updateUnreadCount();
					break;
				case ChatClientService.CHAT_COLLECTION_RECEIVED:
					mAdapter.notifyDataSetChanged();
					break;
				case ChatClientService.SNAPSHOT_COMPILED:
					mAdapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e(getClass().getName(), "Failed to unbind from the service", t);
		}
	}

}
