package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;

/**
 * A folder was created locally and waits to be created on the server. The ids are read from the
 * folder when the event is built.
 */
public class CreateFolderItemEvent extends Event {
	private McmFolder folder;
	private String repositoryId;
	private String folderId;

	public CreateFolderItemEvent(McmFolder folder) {
		this.folder = folder;
		this.repositoryId = folder.getRepositoryId();
		this.folderId = folder.getId();
	}

	@Override
	public EventType getEventType() {
		return EventType.CreateFolderItem;
	}

	public McmFolder getFolder() {
		return folder;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getFolderId() {
		return folderId;
	}
}
