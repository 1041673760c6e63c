/*
 * Lists every stored collection in a grid, and a tap on one makes this device the host for it.
 * reopenCollaboration stores the name, this device's IP as host IP, the chosen collection and the
 * server flag in the SnapnShareApp session, restarts the server service, and shows a progress
 * dialog while a timer runs. Two receivers, one for each service's broadcast filter, feed a single
 * handler. The server's start signal is chained into the client service, and the client's results
 * decide whether the screen finishes with RESULT_OK or offers a retry. The grid adapter reads the
 * same list that onCreate loads.
 */
package com.gallelix.snapnshare.collaboration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.ChatServerService;
import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Prefs;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyNetwork;
import com.gallelix.snapnshare.utils.MyPrefs;
import com.gallelix.snapnshare.utils.MyToast;

import java.util.ArrayList;

/**
 * Reopens an existing collection as a collaboration hosted on this device. It starts
 * ChatServerService, starts ChatClientService on SERVER_STARTED, and waits for a result broadcast
 * or 15 seconds.
 */
public class SelectExistingCollectionActivity extends Activity
{
    private SnapnShareApp SessionStore;
    private EditText mEtMyName;
    private ProgressDialog mProgressDialog;
    private Network.ChatUser mCurrentUser;
    private Context mContext;
    private GridView mGridView;
    private ImageAdapter mAdapter;
    /**
     * Loaded once in onCreate. The adapter and the click listener both index into it by position,
     * so it has to stay unchanged while the grid is shown.
     */
    private ArrayList<Collection> mAllCollections = null;
    private Receiver mClientReceiver;
    /**
     * Same receiver class as mClientReceiver, but registered for the server service's filter, so
     * both services' codes reach handleBroadcastUpdate.
     */
    private Receiver mServerReceiver;
    private TakingTooLongThread takingTooLongThread = new TakingTooLongThread();
    /**
     * Set by a grid tap. reopenCollaboration refuses to proceed while it is null, and Retry reuses
     * the last value.
     */
    private Collection mSelectedCollection = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SessionStore = (SnapnShareApp) getApplicationContext();
        setContentView(R.layout.peers_select_existing_collection);
        mContext = this;

        mAllCollections = CollectionController.retrieveAllCollections();
        // With no collections the screen shows a message and finishes, and none of the views, the
        // adapter or the click listener are set up.
        if (mAllCollections.size() < 1)
        {
            MyToast.showToast(getApplicationContext(), "You have no collections.");
            finish();
        }
        else
        {
            mEtMyName = (EditText) findViewById(R.id.peers_select_existing_collection_et_alias);
            mCurrentUser = SessionStore.getCurrentUser();
            if (mCurrentUser != null)
            {
                mEtMyName.setText(mCurrentUser.name);
            }
            RelativeLayout myWirelessNotConnectedLayout = (RelativeLayout) findViewById(R.id.peers_wireless_not_connected_note);
            // The wireless note is decided once, at creation, and is not updated if the connection
            // changes later.
            if(!MyNetwork.isConnectedToWireless(getApplicationContext()))
            {
                myWirelessNotConnectedLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                myWirelessNotConnectedLayout.setVisibility(View.GONE);
            }

            mGridView = (GridView) findViewById(R.id.collection_collaborations_gv);
            mAdapter = new ImageAdapter(this);
            mGridView.setAdapter(mAdapter);

            // mGridView on click
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int pos, long id)
                {
                    // The grid position indexes mAllCollections directly; this matches because the
                    // adapter draws tile n from element n of the same list.
                    mSelectedCollection = mAllCollections.get(pos);
                    reopenCollaboration();
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientReceiver = new Receiver();
        mServerReceiver = new Receiver();
        // Both receivers are registered on each resume and unregistered in onPause, so codes
        // broadcast while the screen is paused are missed.
        registerReceiver(mServerReceiver, new IntentFilter(ChatServerService.BROADCAST_FILTER));
        registerReceiver(mClientReceiver, new IntentFilter(ChatClientService.BROADCAST_FILTER));
    }

    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mClientReceiver);
        unregisterReceiver(mServerReceiver);
    }

    public void actionbar_btn_clicked(View v)
    {
        MyActivityOpener.navigateToActivity(getApplicationContext(), v);
    }

    /**
     * Runs on every tile tap and on Retry. It checks the selection and name, stores the session
     * values, restarts the server service and starts the timer.
     */
    public void reopenCollaboration()
    {
        if (mSelectedCollection == null)
        {
            MyToast.showToast(getApplicationContext(), "Please select a collection.");
        }
        else
        {
            String username = mEtMyName.getText().toString().trim();

            if (username.length() < 1)
            {
                MyToast.showToast(getApplicationContext(), "Please enter a name.");
            }
            else
            {
                // Preferences are written only when there was no current user or the typed name
                // differs from the name read in onCreate.
                if (mCurrentUser == null || !username.equals(mCurrentUser.name))
                {
                    Prefs myPrefs = new Prefs();
                    myPrefs.setMyName(username);
                    MyPrefs.savePrefs(getApplicationContext(), myPrefs);
                }
                // Here the host IP is this device's own address, and the current user then takes
                // that same IP from the session.
                SessionStore.setHostIp(MyNetwork.getMyIp(getApplicationContext()));

                showProgressDialog();

                Network.ChatUser cu = new Network.ChatUser();
                cu.ip = SessionStore.getHostIp();
                cu.name = username;
                SessionStore.setCurrentUser(cu);
                // The collection is put in the session before the server service is started.
                SessionStore.setCurrentCollection(mSelectedCollection);
                // The server flag is set after the old server is stopped and before the new one
                // starts.
                stopService(new Intent(this, ChatServerService.class));
                SessionStore.setServer(true);
                startService(new Intent(this, ChatServerService.class));
                // The timer starts at server start, so a later SERVICE_STARTED from the client
                // does not restart it while it is still counting. One wait therefore covers both
                // the server starting and the client connecting.
                takingTooLongThread.startRunning();
            }
        }
    }

    private void showProgressDialog()
    {
        try
        {
            // If show throws, the exception is only logged and mProgressDialog keeps its previous
            // value, which may be null or an already dismissed dialog; closeProgressDialog copes
            // with both.
            mProgressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    private void closeProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unlike the join screen there is no action check: both receivers pass every update
            // with extras to the same handler, and a missing "UPDATE" key reads as 0.
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                int update = intent.getExtras().getInt("UPDATE");
                handleBroadcastUpdate(update);
            }
        }
    }

    private void handleBroadcastUpdate(int whatUpdated)
    {
        Log.d("SnapnShare", "inside handleBroadcastUpdate(" + whatUpdated + ")");
        switch (whatUpdated)
        {
            // SERVICE_STARTED, CHAT_CONNECTION_IOEXCEPTION and CHAT_CONNECTED are handled the same
            // way as in JoinCollaborationActivity; any other code is ignored.
            case ChatServerService.SERVER_STARTED:
                // should now start client service
                Intent clientIntent = new Intent(getApplicationContext(), ChatClientService.class);
                // The client service is started without stopping it first, unlike the server
                // service in reopenCollaboration.
                startService(clientIntent);
                break;

            case ChatClientService.SERVICE_STARTED:
                if (!takingTooLongThread.isRunning())
                {
                    takingTooLongThread.startRunning();
                }
                break;

            case ChatClientService.CHAT_CONNECTION_IOEXCEPTION: // connection error

                if (takingTooLongThread.isRunning())
                {
                    takingTooLongThread.stopRunning();
                }
                Log.w("SnapnShare", "CHAT_CONNECTION_IOEXCEPTION");
                // The collaboration is ended before the dialog closes and the retry alert appears.
                SessionStore.endCollaboration();
                closeProgressDialog();
                showRetryAlertDialog();
                break;

            case ChatClientService.CHAT_CONNECTED: // connected
                if (takingTooLongThread.isRunning())
                {
                    takingTooLongThread.stopRunning();
                }
                closeProgressDialog();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void showRetryAlertDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Could not share collaboration due to network error. Check if you are connected to wireless network. Retry?")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry calls reopenCollaboration again with the same selected collection
                        // and the name field's current text.
                        reopenCollaboration();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private class TakingTooLongThread extends Thread
    {
        private volatile Thread myThread;
        /**
         * Guarded by the synchronized methods and the synchronized block in run; cleared by
         * stopRunning or when a current worker's wait ends.
         */
        private boolean isRunning = false;

        public synchronized void startRunning()
        {
            // An older timer still waiting is stopped first. The flag is set before the new one
            // starts, so a SERVICE_STARTED that arrives at once sees it.
            stopRunning();
            isRunning = true;
            // Each start uses a new worker thread that runs this object's run, and myThread
            // remembers it so older workers can tell they have been replaced.
            myThread = new Thread(this);
            myThread.start();
        }

        public synchronized void stopRunning()
        {
            // The field is cleared before the interrupt, so the interrupted worker no longer
            // matches myThread.
            Thread tmpThread = myThread;
            myThread = null;
            isRunning = false;
            if (tmpThread != null)
            {
                tmpThread.interrupt();
            }
        }

        public synchronized boolean isRunning()
        {
            return isRunning;
        }

        public void run()
        {
            Thread thisThread = Thread.currentThread();
            // A worker that was replaced before it began running exits without sleeping.
            if (myThread == thisThread)
            {
                try
                {
                    Thread.sleep(MyConfig.WAIT_FOR_RESPONSE_FROM_CHATCLIENTSERVICE_TOO_LONG);
                    // The wait is over, so a later SERVICE_STARTED starts a new one.
                    synchronized (this)
                    {
                        if (myThread == thisThread)
                            isRunning = false;
                    }
                    // Reached only when the full wait passes uninterrupted. The dialog closes
                    // either way; then the screen finishes if the client is connected, or the
                    // collaboration is ended and the screen stays open.
                    closeProgressDialog();
                    // Success is judged by the client service even here, because this activity
                    // also starts ChatClientService on SERVER_STARTED.
                    if (!ChatClientService.isConnected())
                    {
                        Log.w("SnapnShare", "connection is taking too long might have timed out");
                        SessionStore.endCollaboration();
                    }
                    else
                    {
                        setResult(RESULT_OK);
                        finish();
                    }

                } catch (InterruptedException x)
                {
                    // An interrupt means stopRunning cancelled this wait. The flag is set again
                    // and the worker exits without closing the dialog or finishing the screen.
                    thisThread.interrupt();
                }
            }
        }
    }

    public class ImageAdapter extends BaseAdapter
    {
        Context MyContext;

        public ImageAdapter(Context _MyContext)
        {
            MyContext = _MyContext;
        }

        public int getCount()
        {
            // One tile per loaded collection.
            return mAllCollections.size();
        }

        @Override
        public Object getItem(int pos) {
            return mAllCollections.get(pos);
        }

        public long getItemId(int pos) {
            // Every item reports id 0; the click listener uses the position instead.
            return 0;
        }

        // inflate a grid item for each collection
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused as it is, and only its texts and icon are rebound below.
            View myView = convertView;
            if (convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                myView = inflater.inflate(R.layout.collection_grid_item, null);
            }

            TextView tvText = (TextView) myView.findViewById(R.id.collection_grid_item_text);
            TextView tvNum = (TextView) myView.findViewById(R.id.collection_grid_item_num);
            ImageView iv = (ImageView) myView.findViewById(R.id.collection_grid_item_image);

            Collection c = mAllCollections.get(position);
            tvText.setText(c.getName());

            // The snapshot count is fetched from CollectionController each time a tile is bound.
            int snapshotCount = CollectionController.getNumberOfSnapshots(c.getID());
            tvNum.setText(String.valueOf(snapshotCount));

            Collection currCollection = SessionStore.getCurrentCollection();
            // The session's current collection always gets the active icon, whatever its count.
            // Any other collection shows the normal icon with one or more snapshots and the
            // disabled icon with 0; for example, a non-current collection with 0 snapshots appears
            // disabled.
            if (currCollection != null && c.getID().equals(currCollection.getID()))
            {
                iv.setImageResource(R.drawable.ic_collection_active);
            }
            else
            {
                if (snapshotCount > 0)
                {
                    iv.setImageResource(R.drawable.ic_collection);
                }
                else
                {
                    iv.setImageResource(R.drawable.ic_collection_disabled);
                }
            }
            return myView;
        }
    }

}
