/*
 * Stand-in for the performance agent library (com.sap.performance.android.lib), which no registry
 * serves: it records the interaction steps and the intervals it is given, with their durations,
 * and keeps the finished steps in memory.
 */
package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps timings in memory on one shared instance. A started step collects named intervals, which
 * are ignored while no step is open. Stopping the step ends every interval still open at the same
 * time and stores the step.
 */
public class PerformanceAgentImpl implements PerformanceAgent {

	/** One recorded interval of an interaction step. */
	public static class Interval {
		public final String name;
		public final IntervalsType type;
		public final long start;
		public long end = -1;

		Interval(String name, IntervalsType type, long start) {
			this.name = name;
			this.type = type;
			this.start = start;
		}
	}

	/** One recorded interaction step with its intervals. */
	public static class InteractionStep {
		public final String name;
		public final long start;
		public long end = -1;
		public final List<Interval> intervals = new ArrayList<Interval>();

		InteractionStep(String name, long start) {
			this.name = name;
			this.start = start;
		}
	}

	private static PerformanceAgentImpl instance;

	private Context context;
	private String applicationName;
	private InteractionStep current;
	private final Map<String, Interval> openIntervals = new LinkedHashMap<String, Interval>();
	private final List<InteractionStep> finished = new ArrayList<InteractionStep>();

	public static synchronized PerformanceAgentImpl getInstance() {
		if (instance == null) {
			instance = new PerformanceAgentImpl();
		}
		return instance;
	}

	@Override
	public synchronized void setContext(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void setApplicationName(String name) {
		this.applicationName = name;
	}

	@Override
	public synchronized void startInteractionStep(String name) {
		current = new InteractionStep(name, System.currentTimeMillis());
		openIntervals.clear();
	}

	@Override
	public synchronized void stopInteractionStep() {
		if (current == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (Interval interval : openIntervals.values()) {
			interval.end = now;
		}
		openIntervals.clear();
		current.end = now;
		finished.add(current);
		current = null;
	}

	@Override
	public synchronized void startInterval(String name, IntervalsType type) {
		if (current == null) {
			return;
		}
		Interval interval = new Interval(name, type, System.currentTimeMillis());
		current.intervals.add(interval);
		openIntervals.put(name, interval);
	}

	@Override
	public synchronized void stopInterval(String name) {
		Interval interval = openIntervals.remove(name);
		if (interval != null) {
			interval.end = System.currentTimeMillis();
		}
	}
}
