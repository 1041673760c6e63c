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
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.controller.TagController;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.entity.Tag;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and edits the tags of one snapshot, picked by the IDs in the launching intent. While
 * ChatClientService is running it binds to it, so tags are shared with other clients and theirs
 * refresh this list.
 */
public class CollectionSnapshotTagActivity extends Activity {

	private String mSelectedCollectionID = null;
	private String mSelectedSnapshotID = null;
	private Snapshot mSelectedSnapshot = null;
	private ArrayList<Tag> mTags = null;
	/**
	 * The adapter holds this same list instance. It is cleared and refilled in place so
	 * notifyDataSetChanged picks up the changes.
	 */
	private List<String> mTagsList = new ArrayList<String>();
	private CollectionSnapshotTagsArrayAdapter mAdapter = null;
	private EditText mEtTagName;

	// ChatService Related
	private boolean mIsBound;
	private Messenger mService = null;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	// / SERVICE HANDLER
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ChatClientService.MSG_SET_INT_VALUE:
				// Update if any new tag

				int whatUpdated = msg.arg1;

				// Only arg1 CHAT_SNAPSHOT_TAGS_UPDATED triggers a refresh. Other arg1 values are
				// ignored.
				switch (whatUpdated) {

				case ChatClientService.CHAT_SNAPSHOT_TAGS_UPDATED:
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
	 * Row N shows mTagsList entry N. This matches mTags entry N because refreshListView copies tag
	 * names in order.
	 */
	private class CollectionSnapshotTagsArrayAdapter extends
			ArrayAdapter<String> {

		private final static String tag = "TagsArrayAdapter";
		private ImageView img;
		private TextView tagname;
		private List<String> tags = new ArrayList<String>();

		public CollectionSnapshotTagsArrayAdapter(Context context,
				int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			tags = objects;
		}

		public int getCount() {
			return tags.size();
		}

		public String getItem(int index) {
			return tags.get(index);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				Log.d(tag, "Starting XML Row Inflation ... ");
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.collection_snapshot_tag_item,
						parent, false);
				Log.d(tag, "Successfully completed XML Row Inflation!");
			}

			final int pos = position;

			String tag = getItem(pos);

			img = (ImageView) row
					.findViewById(R.id.collection_snapshot_tag_item_img_icon);
			tagname = (TextView) row
					.findViewById(R.id.collection_snapshot_tag_item_tv_tagname);

			tagname.setText(tag);
			img.setImageResource(R.drawable.ic_tag_item);

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// With no tags the only row is the placeholder text, so a click on it opens no
					// dialog.
					if (mTags == null || mTags.size() == 0
							|| mTags.get(pos) == null)
						return;

					Tag item = mTags.get(pos);

					showListItemControlDialog(item);

				}
			});

			return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_snapshot_tags);
		// Calls finish() when either ID is missing. The rest of setup is skipped because
		// mSelectedSnapshot would be null.
		getDataFromIntent();

		// No snapshot was selected; the activity is already closing
		if (isFinishing())
			return;

		// Add first tag entry: No tags for this snapshot.
		mTagsList.add("No tags for this snapshot.");
		mAdapter = new CollectionSnapshotTagsArrayAdapter(this,
				R.layout.collection_snapshot_tag_item, mTagsList);
		ListView lv = (ListView) findViewById(R.id.collection_snapshot_tags_lv_tagitems);
		lv.setAdapter(mAdapter);

		// Retrieve and bind snapshot tags to listview
		refreshListView();

		mEtTagName = (EditText) findViewById(R.id.collection_snapshot_tags_et_tagname);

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

	/**
	 * Rebuilds from the snapshot's tags on every call. With none it shows one placeholder row.
	 */
	private void refreshListView() {

		mTags = mSelectedSnapshot.getTags();
		int len = mTags.size();

		mTagsList.clear();

		if (len >= 1) {
			for (int i = 0; i < len; i++) {

				Tag tag = mTags.get(i);

				mTagsList.add(tag.getTagname());
			}

			mAdapter.notifyDataSetChanged();
		} else {

			mTagsList.add("No tags for this snapshot.");
			mAdapter.notifyDataSetChanged();

		}
	}

	// Method to toggle between Collection Snapshot Views
	public void collection_snapshot_view_toggle(View v) {

		String tag = ((Button) v).getText().toString();

		MyActivityOpener.collectionActivityToggle(tag, mSelectedCollectionID,
				mSelectedSnapshotID);

	}

	public void add_tag_btn_clicked(View v) {

		String tagname = mEtTagName.getText().toString().trim();

		// Names that are empty or only whitespace are ignored.
		if (tagname.length() >= 1) {

			Tag tag = new Tag(tagname, mSelectedSnapshotID);
			// The field is cleared before the existence check, so a duplicate name is discarded
			// too.
			mEtTagName.setText("");

			// Duplicates are rejected with a toast and are neither stored nor sent to the service.
			if (TagController.doesTagExist(tag)) {
				MyToast.showToast(getApplicationContext(), "Tag Exists");
			} else {
				TagController.insertTag(tag);
				refreshListView();

				//Send tag to other clients
				sendTagToService(tag);
			}
		}
	}

	/**
	 * Only fills the name field with the chosen tag. The tag is added when the user presses add.
	 * With no stored tags the dialog has no entries.
	 */
	public void bkmrk_tags_btn_clicked(View v) {

		ArrayList<String> allTags = TagController.retrieveAllTagNames();

		int len = allTags.size();
		final String items[] = new String[len];

		for (int i = 0; i < len; i++) {
			items[i] = allTags.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select A Tag");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				mEtTagName.setText(items[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Method to display a dialog containing operations which user
	// can perform on the selected Snapshot Tag list view item
	private void showListItemControlDialog(final Tag item) {

		final String items[] = { "Delete" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.getTagname());
		builder.setIcon(R.drawable.ic_tag_item_orange);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				if (items[pos].equals("Delete")) {
					showDeleteTagConfirmationDialog(item);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// Method to display a dialog asking the user to confirm deletion
	// of the selected Snapshot Tag
	private void showDeleteTagConfirmationDialog(final Tag item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete")
				.setMessage("Delete tag, '" + item.getTagname() + "'.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean retval;
						retval = TagController.deleteTag(item);

						if (retval == true) {
							MyToast.showToast(getApplicationContext(),
									"Tag Deleted");
						} else {
							MyToast.showToast(getApplicationContext(),
									"An error occured, tag was NOT deleted!");
						}

						// Refreshes whether or not the delete succeeded.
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
		bindService(new Intent(CollectionSnapshotTagActivity.this,
				ChatClientService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set before onServiceConnected runs, so mService may still be null while this is true.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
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

	private void sendTagToService(Tag tag) {

		if (!mIsBound || mService == null)
			return;

		try {

			// The Tag rides in Message.obj with what MSG_SET_SNAPSHOT_TAG. The call returns silently
			// when not connected, so the tag then stays local.
			Message msg = Message.obtain(null, ChatClientService.MSG_SET_SNAPSHOT_TAG, tag);
			msg.replyTo = mMessenger;
			mService.send(msg);

		} catch (RemoteException e) {
			// There is nothing special we need to do if the service has crashed.
		}

	}

}
