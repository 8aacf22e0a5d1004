/*
 * Wraps the performance agent in a lazily created singleton that allows one interaction step at a
 * time. Starting a step also opens a "Total" EndToEnd interval, and stopping the step closes it
 * first. The inProgress flag is read and changed under the instance lock. While
 * performanceAgentEnabled is false, as declared here, the constructor creates no agent and every
 * tracking call returns without effect. The write counter and time-period accumulators work
 * regardless of that flag.
 */
package com.sap.mcm.android.app;

import com.sap.mcm.android.log.LogManager;
import com.sap.performance.android.lib.PerformanceAgent;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;

import org.slf4j.Logger;

/**
 * Encapsulation of the performance tracking framework
 *
 */
public class PerformanceManager {
	
	
    private static final Logger logger = LogManager.getLogger(PerformanceManager.class);

	private static PerformanceManager instance;
	/**
	 * Static and set only by the constructor when tracking is enabled; every tracking method
	 * checks it for null.
	 */
	private static PerformanceAgent performanceAgent;
	
	private final boolean performanceAgentEnabled = false;
	
	private int performanceWriteCounter = 0;
	
	private long performanceTimeStamp = 0;
	private long performanceTimePeriod = 0;

	/**
	 * True from a successful startInteractionStep until stopInteractionStep; intervals start and
	 * stop only while it is true.
	 */
	private boolean inProgress = false;

	/**
	 * Internal constuctor
	 */
	private PerformanceManager() {
		if(isPerformanceAgentEnabled()) {
			performanceAgent = PerformanceAgentImpl.getInstance();
			performanceAgent.setContext(ApplicationManager.getInstance().getApplicationContext());
			performanceAgent.setApplicationName(ApplicationManager.getInstance().getApplicationVersion());
		}
	}
	
	/**
	 * @return static instance
	 */
	public static PerformanceManager getInstance() {
		if(instance == null) {
			instance = new PerformanceManager();
		}
		return instance;
	}
	
	/**
	 * Start interaction step if none currently active
	 * @param name
	 */
	public void startInteractionStep(String name) {
		try {
			synchronized (this) {
				// A start while a step is active is ignored, so steps never nest.
				if (performanceAgent != null && isPerformanceAgentEnabled() && !inProgress) {
					performanceAgent.startInteractionStep(name);
					inProgress = true;
					logger.debug("Interaction step '{}' started.", name);
				} else
					return;
			}
			// Runs after inProgress is set, so startInterval's guard passes; it takes the lock
			// again.
			startInterval("Total",IntervalsType.EndToEnd);
		} catch (Exception e) {
			logger.error("Exception caught while tracking PerformanceManager StartInteracationStep call + '{}'", e);
		}
	}

	/**
	 * Start interval if an interaction step is active
	 * @param name
	 * @param type
	 */
	public void startInterval(String name, IntervalsType type) {
		try {
			synchronized (this) {
				if (performanceAgent != null && isPerformanceAgentEnabled() && inProgress) {
					performanceAgent.startInterval(name, type);
					String strType = type.toString();
					logger.debug("Interval '{}' of '{}' type started.", name, strType);
					
				}
			}
		} catch (Exception e) {
			logger.error("Exception caught while tracking PerformanceManager startInterval call + '{}'", e);
		}
	}
	
	/**
	 * Stop interaction step if currently active
	 * @param name
	 */
	public void stopInteractionStep(String name) {
		try {
			synchronized (this) {
				if (performanceAgent != null && isPerformanceAgentEnabled() && inProgress) {
					// Must come before inProgress is cleared, otherwise stopInterval would log a
					// warning and skip; the nested lock is reentrant.
					stopInterval("Total");
					inProgress = false;
					logger.debug("Interaction step '{}' stopped", name);
				} else
					return;
			}
			// The agent's step is stopped only after the lock is released, on the path where the
			// guard passed.
			performanceAgent.stopInteractionStep();
		} catch (Exception e) {
			logger.error("Exception caught while tracking PerformanceManager stopInteractionStep call +'{}'", e);
		}
	}

	/**
	 * Stop interval if an interaction step is active
	 * @param name
	 */
	public void stopInterval(String name) {
		try {
			synchronized (this) {
				// The warning is only logged when tracking is enabled.
				if(isPerformanceAgentEnabled()) {
					if (performanceAgent != null && inProgress) {
						performanceAgent.stopInterval(name);
						logger.debug("Interval '{}' stopped.", name);
					} else {
						logger.warn("'{}' interval stop requested but Perfomance Agent null or not in progress.", name);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception caught while tracking PerformanceManager stopInterval call + '{}'", e);
		}
	}

	/**
	 * @return inProgress
	 */
	public boolean getInProgress() {
		return inProgress;
	}
	
	public void resetPerformanceWriteCounter() {
		// Counts persistence writes between reset and print; increment and reset are not
		// synchronized.
		performanceWriteCounter = 0;
	}
	
	public void printPerformanceWriteCounter() {
		logger.debug("Performance persistence writes: '{}'", Integer.toString(performanceWriteCounter));
	}
	
	public void incrementPerformanceWriteCounter() {
		performanceWriteCounter++;
	}
	
	public void setCurrentTimeStamp(long timeStamp) {
		// Stores a caller-supplied time unchanged so getPreviousTimeStamp can hand it back for the
		// next measurement.
		performanceTimeStamp = timeStamp;
	}
	
	public long getPreviousTimeStamp() {
		return performanceTimeStamp;
	}
	
	public void resetTimePeriod() {
		performanceTimePeriod = 0;
	}
	
	public void addTimeInterval(long interval) {
		// Sums measured durations, e.g. resetTimePeriod then adding 12 and 30 makes
		// printTimePeriod log 42.
		performanceTimePeriod += interval;
	}
	
	public void printTimePeriod() {
		logger.debug("Performance persistence write time (ms): '{}'", performanceTimePeriod);
	}
	

	
	private boolean isPerformanceAgentEnabled() {
		return performanceAgentEnabled;
	}
}
