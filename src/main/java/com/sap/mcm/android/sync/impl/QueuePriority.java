package com.sap.mcm.android.sync.impl;

/**
 * This class is responsible to store the available priority levels for the
 * metadata tasks.
 * 
 */
public enum QueuePriority {

	/**
	 * Declaration order gives Low ordinal 0 and High ordinal 1.
	 */
	Low, High
}
