/*
 * Kind of transfer: new upload, download, or content update.
 */
package com.sap.mcm.android.event;

public enum TransferDirection {
  upload, download, update
}
