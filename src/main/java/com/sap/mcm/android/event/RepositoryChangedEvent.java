/*
 * Pairs the changed repository with its kind of change under event type RepositoryChanged. Both
 * are fixed in the constructor and only read afterwards, so listeners receive exactly what the
 * sender passed.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmRepository;

/**
 * A repository was inserted, updated or deleted in the local store.
 */
public class RepositoryChangedEvent extends Event {
	private McmRepository repository;
	private ChangeType changeType;

	public RepositoryChangedEvent(McmRepository repository, ChangeType changeType) {
		this.repository = repository;
		this.changeType = changeType;
	}

	@Override
	public EventType getEventType() {
		return EventType.RepositoryChanged;
	}

	public McmRepository getRepository() {
		return repository;
	}

	public ChangeType getChangeType() {
		return changeType;
	}
}
