/*
 * Network state checks built on the Wi-Fi and connectivity system services.
 */
package com.gallelix.snapnshare.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

public class MyNetwork {

	public static String getMyIp(Context context) 
	{
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		Log.d(context.getClass().getName(), "Wifi IP: "
				+ String.valueOf(ipAddress));
		return Formatter.formatIpAddress(ipAddress);
	}
	
	public static boolean isConnectedToWireless(Context context) 
	{
		boolean retval = false;
		if (!getMyIp(context).equals("0.0.0.0")) {
			retval = true;
		}
		return retval;
	}
	
	public static boolean isConnectedToInternet(Context context)
	{	 
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();		

	    // check if a network connection is available
	    if (networkInfo == null) return false;

	    if (!networkInfo.isConnected()) return false;
	    
	    // Looks only at the active network's reported state; no traffic is sent to confirm that
	    // the internet is reachable.
	    return networkInfo.isAvailable();            
	}

}
