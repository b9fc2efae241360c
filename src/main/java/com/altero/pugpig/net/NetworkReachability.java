/*
 * Maps the device's active network to one of three states. Ethernet counts as Wifi, and every
 * other connected type counts as Mobile.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class NetworkReachability {

	public enum State { NotReachable, Wifi, Mobile }

	/**
	 * The kind of network the device is connected through now.
	 */
	public static State networkReachabilityState() {
		ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// A missing network and one that is not yet connected both give NotReachable.
		if (network == null || !network.isConnected()) {
			return State.NotReachable;
		}
		return (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_ETHERNET)
				? State.Wifi : State.Mobile;
	}
}
