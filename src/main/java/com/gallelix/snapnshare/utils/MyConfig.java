package com.gallelix.snapnshare.utils;

import android.content.Context;
import android.os.Environment;

public class MyConfig 
{
	/**
	 * Must be set to the application context before MyActivityOpener, MyPrefs or MyUnreadMessage
	 * is loaded, since their static fields cast it.
	 */
	public static Context APP_CONTEXT = null;
	
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String APP_TAG = "SnapnShare";
	
	// Time lapse after which the wait for more snapshot packets stops.
	public static final long WAIT_FOR_SNAPSHOT_PACKET_INTERVAL = 15000;
	
	// Time after which a response from the chat client service is considered too late.
	public static final long WAIT_FOR_RESPONSE_FROM_CHATCLIENTSERVICE_TOO_LONG = 15000;
	
	public static final long RETRY_RECONNECT_INTERVAL = 6000;
	
	private static final String PIC_DIR = 
			"/snapnshare/";
	/**
	 * Ends with "/", so file names are appended directly, as in PIC_DIR_PATH + "x.png". The path
	 * is evaluated once, at class load.
	 */
	public static final String PIC_DIR_PATH = Environment.getExternalStorageDirectory().toString()+PIC_DIR;

	// desired shrunk picture size.
	// Note PIC_WIDTH < PIC_HEIGHT is portrait
	public static final int PIC_WIDTH = 640;
	public static final int PIC_HEIGHT = 480;
	public static final int PIC_COMPRESSION = 75;
	
	public static final int SNAPSHOT_PACKET_BYTES_LEN = 1024;
}
