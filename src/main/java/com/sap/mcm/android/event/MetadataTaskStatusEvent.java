package com.sap.mcm.android.event;

import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.MetadataTaskType;

/**
 * The state of a metadata task. objectId is the object the task worked on (for a created folder
 * its new server id); oldFolderId is the id the object had before, when the task replaced a
 * locally created object by the server's one. The error type is null unless the task reports one.
 */
public class MetadataTaskStatusEvent extends Event {
	private MetadataTaskType taskType;
	private MetadataTaskStatus taskStatus;
	private String repositoryId;
	private String objectId;
	private String oldFolderId;
	private CmisErrorType cmisErrorType;

	public MetadataTaskStatusEvent(MetadataTaskType taskType, MetadataTaskStatus taskStatus, CmisErrorType cmisErrorType) {
		this(taskType, taskStatus, null, null, null, cmisErrorType);
	}

	public MetadataTaskStatusEvent(MetadataTaskType taskType, MetadataTaskStatus taskStatus, String repositoryId,
			String objectId) {
		this(taskType, taskStatus, repositoryId, objectId, null, null);
	}

	public MetadataTaskStatusEvent(MetadataTaskType taskType, MetadataTaskStatus taskStatus, String repositoryId,
			String objectId, CmisErrorType cmisErrorType) {
		this(taskType, taskStatus, repositoryId, objectId, null, cmisErrorType);
	}

	public MetadataTaskStatusEvent(MetadataTaskType taskType, MetadataTaskStatus taskStatus, String repositoryId,
			String objectId, String oldFolderId) {
		this(taskType, taskStatus, repositoryId, objectId, oldFolderId, null);
	}

	public MetadataTaskStatusEvent(MetadataTaskType taskType, MetadataTaskStatus taskStatus, String repositoryId,
			String objectId, String oldFolderId, CmisErrorType cmisErrorType) {
		this.taskType = taskType;
		this.taskStatus = taskStatus;
		this.repositoryId = repositoryId;
		this.objectId = objectId;
		this.oldFolderId = oldFolderId;
		this.cmisErrorType = cmisErrorType;
	}

	@Override
	public EventType getEventType() {
		return EventType.MetadataTaskStatus;
	}

	public MetadataTaskType getTaskType() {
		return taskType;
	}

	public MetadataTaskStatus getTaskStatus() {
		return taskStatus;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getOldFolderId() {
		return oldFolderId;
	}

	public CmisErrorType getCmisErrorType() {
		return cmisErrorType;
	}

	public void setCmisErrorType(CmisErrorType cmisErrorType) {
		this.cmisErrorType = cmisErrorType;
	}
}
