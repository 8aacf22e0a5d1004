package com.sap.mcm.android.event;

/**
 * What happened to the object an event tells of.
 */
public enum ChangeType {
	Insert, Update, Delete
}
