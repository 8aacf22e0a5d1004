/*
 * Stand-in for the performance agent library (com.sap.performance.android.lib), which no registry
 * serves: the kinds of interval the app's PerformanceManager and its callers time.
 */
package com.sap.performance.android.lib.intervals;

public enum IntervalsType {
	EndToEnd, HttpRequest, Parsing, PersistenceRead, PersistenceWrite, Unzip
}
