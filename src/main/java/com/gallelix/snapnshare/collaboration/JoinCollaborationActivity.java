/*
 * Joins a collaboration hosted at a typed IP address, with this device as a client. The join
 * handler checks the name and IP and stores them in the SnapnShareApp session. It then restarts
 * ChatClientService and starts a timeout timer while a progress dialog shows. The service answers
 * by broadcast, which is heard only between onResume and onPause: CHAT_CONNECTED finishes with
 * RESULT_OK, and CHAT_CONNECTION_IOEXCEPTION ends the collaboration and offers a retry. If neither
 * arrives before the timer elapses, the timer's worker thread checks
 * ChatClientService.isConnected() itself and either finishes or ends the collaboration.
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
import android.view.View;
import android.widget.EditText;

import com.gallelix.snapnshare.ChatClientService;
import com.gallelix.snapnshare.Network;
import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.entity.Prefs;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyConfig;
import com.gallelix.snapnshare.utils.MyIpAddressValidator;
import com.gallelix.snapnshare.utils.MyNetwork;
import com.gallelix.snapnshare.utils.MyPrefs;
import com.gallelix.snapnshare.utils.MyToast;

public class JoinCollaborationActivity extends Activity
{
    /**
     * Application object cast to SnapnShareApp; it holds the session values (host IP, current
     * user, server flag) that this screen writes before starting the client service.
     */
    private SnapnShareApp SessionStore;
    private Context mContext;
    private EditText mEtMyName;
    private EditText mEtMyHostIp;
    /**
     * Read once in onCreate. Joining replaces the session's current user but not this field, so a
     * retry compares the typed name with the value from onCreate.
     */
    private Network.ChatUser mCurrentUser;
    private Receiver mReceiver;
    private ProgressDialog mProgressDialog;
    /**
     * One timer object per activity, reused across joins; each startRunning runs it on a fresh
     * worker thread.
     */
    private TakingTooLongThread takingTooLongThread = new TakingTooLongThread();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SessionStore = (SnapnShareApp) getApplicationContext();
        setContentView(R.layout.peers_join_collaboration);
        mContext = this;
        mEtMyName = (EditText) findViewById(R.id.peers_join_collaboration_et_alias);
        mCurrentUser = SessionStore.getCurrentUser();
        if (mCurrentUser != null)
            mEtMyName.setText(mCurrentUser.name);

        mEtMyHostIp = (EditText) findViewById(R.id.peers_et_host_ip);
        // Prefills the host field only when the session has a temporary host IP stored.
        if(SessionStore.getTmpHostIp() != null)
        {
            mEtMyHostIp.setText(SessionStore.getTmpHostIp());
        }
    }

    protected void onResume()
    {
        super.onResume();
        // A new receiver on each resume, and the same instance is unregistered in onPause, so
        // broadcasts sent while the screen is paused are not seen here.
        mReceiver = new Receiver();
        registerReceiver(mReceiver, new IntentFilter(ChatClientService.BROADCAST_FILTER));
    }

    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    public void actionbar_btn_clicked(View v)
    {
        MyActivityOpener.navigateToActivity(getApplicationContext(), v);
    }

    /**
     * Button handler; the View argument is not read, which is why the Retry dialog can call it
     * with null.
     */
    public void join_collaboration_via_ip(View v)
    {
        String hostIp = mEtMyHostIp.getText().toString().trim();
        String username = mEtMyName.getText().toString().trim();

        // Name is checked before IP, so an empty name and a bad IP give only the name message; an
        // IP must be non-empty and pass MyIpAddressValidator.
        if (username.length() < 1)
            MyToast.showToast(getApplicationContext(), "Please a enter name.");
        else if (hostIp.length() < 1 || !MyIpAddressValidator.validate(hostIp))
            MyToast.showToast(getApplicationContext(), "Please enter valid IP Address.");
        else
        {
            // Preferences are written only when there was no current user or the typed name
            // differs from that user's name.
            if (mCurrentUser == null || !username.equals(mCurrentUser.name))
            {
                Prefs myPrefs = new Prefs();
                myPrefs.setMyName(username);
                MyPrefs.savePrefs(getApplicationContext(), myPrefs);
            }
            SessionStore.setHostIp(hostIp);

            showProgressDialog();

            SessionStore.setServer(false); //i am a client.
            Network.ChatUser cu = new Network.ChatUser();
            // The user record carries this device's own IP, while the host's IP went into
            // setHostIp above.
            cu.ip = MyNetwork.getMyIp(getApplicationContext());
            cu.name = username;
            SessionStore.setCurrentUser(cu);

            // Stopping first shuts down a client that is already running, so the started service
            // begins after the new host IP and user are in the session.
            stopService(new Intent(this, ChatClientService.class));
            startService(new Intent(this, ChatClientService.class));

            // Give up on the connection after 15 seconds
            takingTooLongThread.startRunning();
        }
    }

    private void showProgressDialog()
    {
        mProgressDialog = ProgressDialog.show(this, "", "Connecting. Please wait...", true);
    }

    private void closeProgressDialog()
    {
        // The null check covers a join that never started; isShowing covers a dialog already
        // closed by the timer or by an earlier broadcast.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }


    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Always true for this receiver, since it is registered with only this filter.
            if (action.equals(ChatClientService.BROADCAST_FILTER))
            {
                Log.i("SnapnShare", "br received: " + ChatClientService.BROADCAST_FILTER);
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    // A missing "UPDATE" key reads as 0 through Bundle.getInt.
                    int update = intent.getExtras().getInt("UPDATE");
                    handleBroadcastUpdate(update);
                }
            }
        }
    }

    /**
     * Codes other than SERVICE_STARTED, CHAT_CONNECTION_IOEXCEPTION and CHAT_CONNECTED are
     * ignored. On SERVICE_STARTED the timeout is started only if it is not already counting.
     */
    private void handleBroadcastUpdate(int whatUpdated)
    {
        switch (whatUpdated)
        {
            case ChatClientService.SERVICE_STARTED:
                if(!takingTooLongThread.isRunning())
                {
                    takingTooLongThread.startRunning();
                }
                break;

            // The timer is stopped before the alert is shown, so its worker does not later end the
            // collaboration or finish the activity on its own.
            case ChatClientService.CHAT_CONNECTION_IOEXCEPTION: // connection error
                if(takingTooLongThread.isRunning())
                {
                    takingTooLongThread.stopRunning();
                }
                Log.w("SnapnShare", "CHAT_CONNECTION_IOEXCEPTION");
                SessionStore.endCollaboration();
                closeProgressDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Attention")
                        .setMessage("Could not share collaboration due to network error. Check if you have entered the correct IP address and connected to wireless network.")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry reruns the whole join with the fields' current contents,
                                // so it restarts the client service and the timer again.
                                join_collaboration_via_ip(null);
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
                break;

            // The connection came before the timeout: the pending timer is cancelled so it cannot
            // call finish a second time.
            case ChatClientService.CHAT_CONNECTED: // connected
                if(takingTooLongThread.isRunning())
                {
                    takingTooLongThread.stopRunning();
                }
                closeProgressDialog();
                setResult(RESULT_OK);
                finish();
                break;

        }
    }

    /**
     * Used only as a Runnable: its own start() is never called. Each startRunning wraps it in a
     * new Thread, and myThread marks which worker is the current one.
     */
    private class TakingTooLongThread extends Thread //runnable
    {
        /**
         * Volatile because run reads it on the worker thread without holding the lock.
         */
        private volatile Thread myThread;
        private boolean isRunning = false;

        public synchronized void startRunning()
        {
            // An older timer still waiting is stopped first. The flag is set before the new one
            // starts, so a SERVICE_STARTED that arrives at once sees it.
            stopRunning();
            isRunning = true;
            myThread = new Thread(this);
            myThread.start();
        }

        public synchronized void stopRunning()
        {
            // The field is cleared before the interrupt, so the interrupted worker no longer
            // counts as current.
            Thread tmpThread = myThread;
            myThread = null;
            isRunning = false;
            if (tmpThread != null) // avoid race conds
                tmpThread.interrupt();
        }

        public synchronized boolean isRunning()
        {
            return isRunning;
        }

        public void run()
        {
            Thread thisThread = Thread.currentThread();
            // A worker that was replaced before it began running returns at once. For example,
            // after two quick startRunning calls, the first worker finds myThread pointing at the
            // second and does nothing.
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
                    // Reached only when the full wait passed without an interrupt. If the service
                    // is connected, the screen finishes; otherwise the collaboration is ended and
                    // the screen stays open with the dialog gone.
                    closeProgressDialog();
                    if(!ChatClientService.isConnected())
                    {
                        Log.w("SnapnShare", "connection is taking too long might have timed out");
                        SessionStore.endCollaboration();
                    }
                    else
                    {
                        setResult(RESULT_OK);
                        finish();
                    }

                }
                catch (InterruptedException x)
                {
                    // The interrupt comes from stopRunning. The flag is set again and the worker
                    // exits without touching the dialog, leaving the outcome to the broadcast
                    // handler.
                    thisThread.interrupt();
                }
            }
        }
    }
}
