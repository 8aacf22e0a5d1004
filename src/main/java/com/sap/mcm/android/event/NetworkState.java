package com.sap.mcm.android.event;

/**
 * Carried by NetworkStateChangedEvent.
 */
public enum NetworkState {
	Connected, Disconnected
}
