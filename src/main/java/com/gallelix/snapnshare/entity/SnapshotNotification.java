/*
 * Tracks one incoming snapshot transfer shown as a tray notification: its progress counts, its
 * sender, the time of its latest packet and two helper threads. The constructor starts a timeout
 * monitor at once. While SnapshotPacketController reports missing packets, the monitor checks how
 * long ago latestPacketTimestamp was; past MyConfig.WAIT_FOR_SNAPSHOT_PACKET_INTERVAL, it starts
 * the injected request thread and ends itself. Disconnect callbacks stop the monitor, and
 * reconnect callbacks ask for missing packets and start it again. The timestamp changes only
 * through its setter.
 */
package com.gallelix.snapnshare.entity;

import android.app.Notification;
import android.util.Log;

import com.gallelix.snapnshare.ChatClientService.ReqeustMissingSnapshotPacketsThread;
import com.gallelix.snapnshare.Network.ChatUser;
import com.gallelix.snapnshare.controller.SnapshotPacketController;
import com.gallelix.snapnshare.utils.MyConfig;

import java.util.Date;

//this class represents a system tray notification
//for a particular snapshot being received
public class SnapshotNotification {
	
	private int notificationID;
	private String notificationTitle;
	private int totalProgress = 0;
	private int currentProgress = 0;
	private String snapshotID;
	/**
	 * Supplied by setRequestMissingPacketsThread; requestMissingPackets and the monitor's timeout
	 * branch both dereference it, so it must be set before either of them runs.
	 */
	private ReqeustMissingSnapshotPacketsThread requestMissingPacketsThread;
	private SnapshotPacketTimeoutMonitorThread snapshotPacketTimeoutMonitorThread;
	private ChatUser snapshotPacketSender = null;
	/**
	 * A value of 0 means no packet time is known yet, which turns off the timeout check in the
	 * monitor.
	 */
	private long latestPacketTimestamp;
	
	public SnapshotNotification(String snapshotID, int notificationID, String notificationTitle, int totalProgress, int currentProgress, long latestPacketTimestamp, ChatUser sender) {
		super();
		this.snapshotID = snapshotID;
		this.notificationID = notificationID;
		this.notificationTitle = notificationTitle;
		this.totalProgress = totalProgress;
		this.currentProgress = currentProgress;
		this.latestPacketTimestamp = latestPacketTimestamp;
		this.snapshotPacketSender = sender;
		// The monitor starts here, before any request thread can have been injected.
		this.snapshotPacketTimeoutMonitorThread = new SnapshotPacketTimeoutMonitorThread();
		this.snapshotPacketTimeoutMonitorThread.startRunning();
	}
	
	public boolean isSnapshotPacketTimeoutMonitorThreadRunning(){
		return this.snapshotPacketTimeoutMonitorThread.isRunning();
	}
	
	public void stopSnapshotPacketTimeoutMonitorThread(){
		this.snapshotPacketTimeoutMonitorThread.stopRunning();
	}
	
	public void onReceiverDisconnected(){
		Log.w("SnapnShare", "onReceiverDisconnected: " + this.snapshotID);
		this.snapshotPacketTimeoutMonitorThread.stopRunning();
	}
	
	/**
	 * Requests missing packets first, then restarts the monitor; startRunning does nothing if the
	 * monitor is still running.
	 */
	public void onReceiverReconnected(){
		Log.i("SnapnShare", "onReceiverReconnected: " + this.snapshotID);
		this.requestMissingPackets();
		this.snapshotPacketTimeoutMonitorThread.startRunning();
	}
	
	/**
	 * Calls snapshotPacketSender.toString(), so the sender must be non-null here and in
	 * onSenderReconnected.
	 */
	public void onSenderDisconnected(){
		Log.w("SnapnShare", "onSenderDisconnected: " + this.snapshotPacketSender.toString()+ " for " + this.snapshotID);		
		this.snapshotPacketTimeoutMonitorThread.stopRunning();
	}
	
	public void onSenderReconnected(){
		Log.i("SnapnShare", "onSenderReconnected: " + this.snapshotPacketSender.toString() + " for " +this.snapshotID);
		this.requestMissingPackets();
		this.snapshotPacketTimeoutMonitorThread.startRunning();
	}
	
	public void requestMissingPackets(){
		//start the requestMissingPacketsThread
		this.requestMissingPacketsThread.startRunning();
	}
	
	public void setRequestMissingPacketsThread(ReqeustMissingSnapshotPacketsThread reqThread){
		this.requestMissingPacketsThread = reqThread;
	}
	
	public String getSnapshotID() {
		return snapshotID;
	}

	public void setSnapshotID(String snapshotID) {
		this.snapshotID = snapshotID;
	}

	public Notification notification;

	public int getNotificationID() {
		return notificationID;
	}
	public void setNotificationID(int notificationID) {
		this.notificationID = notificationID;
	}
	public String getNotificationTitle() {
		return notificationTitle;
	}
	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}
	public int getTotalProgress() {
		return totalProgress;
	}
	
	public long getLatestPacketTimestamp() {
		return latestPacketTimestamp;
	}

	public void setLatestPacketTimestamp(long latestPacketTimestamp) {
		this.latestPacketTimestamp = latestPacketTimestamp;
	}
	
	public void setTotalProgress(int totalProgress) {
		this.totalProgress = totalProgress;
	}
	public int getCurrentProgress() {
		return currentProgress;
	}
	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}
	public ChatUser getSnapshotPacketSender() {
		return snapshotPacketSender;
	}

	public void setSnapshotPacketSender(ChatUser snapshotPacketSender) {
		this.snapshotPacketSender = snapshotPacketSender;
	}
	
	/**
	 * Used only as a Runnable: startRunning wraps this object in a new Thread each time, and
	 * myThread names the current worker, so one monitor object can be stopped and restarted many
	 * times.
	 */
	public class SnapshotPacketTimeoutMonitorThread extends Thread{
		private volatile Thread myThread;
		private boolean isRunning = false;

		public SnapshotPacketTimeoutMonitorThread(){
		}

		/**
		 * Does nothing while the flag says a worker is running. The flag is set here, before the
		 * worker starts, so a quick stop or second start sees it.
		 */
		public synchronized void startRunning(){
			if(!this.isRunning){
				this.isRunning = true;
				this.myThread = new Thread(this);
				this.myThread.start();
			}
		}

		public synchronized void stopRunning(){
			if(this.isRunning){
				Log.w("SnapnShare", "Stop SnapshotPacketTimeoutMonitorThread");
				// Clearing myThread before the interrupt makes the worker's loop test fail and
				// turns its later workerStopped call into a no-op.
				Thread tmpThread = this.myThread;
				this.myThread = null;
				tmpThread.interrupt();
				this.isRunning = false;
			}
		}

		public synchronized boolean isRunning(){
			return this.isRunning;
		}

		/**
		 * Clears the flag only for the current worker, so a worker that was stopped cannot clear
		 * the flag of one that a later startRunning began.
		 */
		private synchronized void workerStopped(Thread worker){
			if(this.myThread == worker){
				this.isRunning = false;
			}
		}

		public void run(){

			Thread thisThread = Thread.currentThread();
			Log.i("SnapnShare", "IN SnapshotPacketTimeoutMonitorThread for: " + snapshotID);

			// The worker leaves this loop once stopRunning or a later restart has replaced
			// myThread.
			while(thisThread == this.myThread){

				// Example: if the latest packet is older than the interval, the request thread
				// starts, and this worker marks itself stopped and sets its own interrupt flag.
				// The next sleep then throws at once, the catch sets the flag again and breaks,
				// and the 0.1 s sleep below throws too, which ends run.
				while(!SnapshotPacketController.areAllSnapshotPacketsReceived(snapshotID)){
					Log.d("SnapnShare", "Not all packets were received");
					//check the timestamp of the latest Snapshot Packet received
					if(latestPacketTimestamp != 0 && (new Date().getTime() - latestPacketTimestamp) > MyConfig.WAIT_FOR_SNAPSHOT_PACKET_INTERVAL){
						//start the requestMissingPacketsThread
						requestMissingPacketsThread.startRunning();
						workerStopped(thisThread);
						thisThread.interrupt();
					}
					Log.w("SnapnShare", "we've received a snapshot packet within the past 15s,  so wait for 15s..");
					//wait for another 15 seconds
					try{
						Thread.sleep(MyConfig.WAIT_FOR_SNAPSHOT_PACKET_INTERVAL);
					}catch(InterruptedException e){
						e.printStackTrace();
						workerStopped(thisThread);
						thisThread.interrupt();
						break;
					}
				}
				
				// Once every packet is in, the worker keeps polling here every 0.1 s until it is
				// stopped.
				try{
					Thread.sleep(100/*0.1 second*/);
				}catch(InterruptedException e){
					e.printStackTrace();
					workerStopped(thisThread);
					thisThread.interrupt();
					break;
				}
			}

			workerStopped(thisThread);
		}

	}
	
	
	
}
