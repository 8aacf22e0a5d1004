package com.sap.mcm.android.event;

/**
 * Carried by ApplicationStateChangedEvent.
 */
public enum ApplicationState {
	Started, InForeground, InvalidCredentials
}
