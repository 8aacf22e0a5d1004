/*
 * Stand-in for the performance agent library (com.sap.performance.android.lib), which no registry
 * serves: the agent interface with the members the app's PerformanceManager calls.
 */
package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.IntervalsType;

public interface PerformanceAgent {

	void setContext(Context context);

	void setApplicationName(String name);

	void startInteractionStep(String name);

	void stopInteractionStep();

	void startInterval(String name, IntervalsType type);

	void stopInterval(String name);
}
