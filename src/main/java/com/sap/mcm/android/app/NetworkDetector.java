package com.sap.mcm.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.NetworkState;
import com.sap.mcm.android.event.NetworkStateChangedEvent;
import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * Class which observes network events such as when the network becomes
 * available.
 */
public class NetworkDetector extends BroadcastReceiver {

	private static final Logger logger = LogManager.getLogger(NetworkDetector.class);


	@Override
	public void onReceive(Context context, Intent intent) {

		// Connecting counts as connected, so Connected can be published before the link carries
		// traffic.
		if(isNetworkConnected(context)) {
			logger.debug("network connected or connecting");
			NetworkStateChangedEvent event = new NetworkStateChangedEvent(NetworkState.Connected);
			// An event is published on every broadcast, even when the state hasn't changed, so
			// subscribers may see the same state repeatedly.
			EventManager.getDefault().publish(event);

		} else {
			logger.debug("network not connected");
			NetworkStateChangedEvent event = new NetworkStateChangedEvent(NetworkState.Disconnected);
			EventManager.getDefault().publish(event);
		}
	}

	/**
	 * Looks only at the active default network, whatever its type.
	 */
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as disconnected.
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());

	}
	
	/**
	 * Returns true if any Wifi network connection is applicable otherwise false.
	 */
	public boolean isWifiConnected(Context context)
	{
		final ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 

		final android.net.NetworkInfo wifi = connManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI); 

		// check for wifi without checking any mobile connection (e.g. GPRS), which is still "connecting" when the device has wifi 

		return wifi != null && wifi.isConnected();
	}
}
