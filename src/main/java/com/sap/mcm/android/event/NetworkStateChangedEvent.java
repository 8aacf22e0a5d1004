/*
 * Carries a connectivity change as event type NetworkStateChanged; the storage provider's handler
 * refreshes its listed folder on Connected.
 */
package com.sap.mcm.android.event;

public class NetworkStateChangedEvent extends Event {
	private NetworkState networkState;

	public NetworkStateChangedEvent(NetworkState networkState) {
		this.networkState = networkState;
	}

	@Override
	public EventType getEventType() {
		return EventType.NetworkStateChanged;
	}

	public NetworkState getNetworkState() {
		return networkState;
	}
}
