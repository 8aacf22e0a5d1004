package com.sap.mcm.android.event;

import java.util.List;

/**
 * Asks for the deletion on the server of objects already marked delete pending in one repository.
 */
public class DeleteItemsEvent extends Event {
	private String repositoryId;
	private List<String> objectIdsForDelete;

	public DeleteItemsEvent(String repositoryId, List<String> objectIdsForDelete) {
		this.repositoryId = repositoryId;
		this.objectIdsForDelete = objectIdsForDelete;
	}

	@Override
	public EventType getEventType() {
		return EventType.DeleteItem;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public List<String> getObjectIdsForDelete() {
		return objectIdsForDelete;
	}
}
