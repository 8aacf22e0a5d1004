package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmObject;

/**
 * An object was renamed locally and waits to be renamed on the server. Only its repository and
 * object ids are kept, read when the event is built.
 */
public class RenameItemEvent extends Event {
	private String repositoryId;
	private String objectId;

	public RenameItemEvent(McmObject mcmObject) {
		this.repositoryId = mcmObject.getRepositoryId();
		this.objectId = mcmObject.getId();
	}

	@Override
	public EventType getEventType() {
		return EventType.RenameItem;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getObjectId() {
		return objectId;
	}
}
