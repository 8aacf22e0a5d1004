package com.sap.mcm.android.event;

import com.sap.mcm.android.sync.impl.CmisErrorType;

/**
 * The list of repositories was refreshed from the server; the error type is null on success.
 */
public class RepositoryRefreshCompletedEvent extends Event {
	private MetadataTaskStatus taskStatus;
	private CmisErrorType cmisErrorType;

	public RepositoryRefreshCompletedEvent(MetadataTaskStatus taskStatus, CmisErrorType cmisErrorType) {
		this.taskStatus = taskStatus;
		this.cmisErrorType = cmisErrorType;
	}

	@Override
	public EventType getEventType() {
		return EventType.RepositoryRefreshCompleted;
	}

	public MetadataTaskStatus getTaskStatus() {
		return taskStatus;
	}

	public CmisErrorType getCmisErrorType() {
		return cmisErrorType;
	}
}
