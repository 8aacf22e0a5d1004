package com.sap.mcm.android.event;

/**
 * The state of a metadata task, carried by MetadataTaskStatusEvent.
 */
public enum MetadataTaskStatus {
	Queued, InProgress, Paused, Completed, Failed
}
