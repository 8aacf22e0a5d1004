package com.sap.mcm.android.ui.activity;

/**
 * Marker interface.
 */
public interface ViewContainer {

}
