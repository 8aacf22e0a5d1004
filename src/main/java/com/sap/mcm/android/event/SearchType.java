/*
 * Distinguishes searches run offline from those run online.
 */
package com.sap.mcm.android.event;

public enum SearchType {
  Offline, Online
}
