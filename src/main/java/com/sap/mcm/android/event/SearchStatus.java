/*
 * States a search can report: still running, finished, or failed.
 */
package com.sap.mcm.android.event;

public enum SearchStatus {
  InProgress, Completed, Failed
}
