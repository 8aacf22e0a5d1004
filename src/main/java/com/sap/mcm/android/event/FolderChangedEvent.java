package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;

/**
 * The metadata of a folder was inserted, updated or deleted in the local store.
 */
public class FolderChangedEvent extends Event {
	private McmFolder folder;
	private ChangeType changeType;

	public FolderChangedEvent(McmFolder folder, ChangeType changeType) {
		this.folder = folder;
		this.changeType = changeType;
	}

	@Override
	public EventType getEventType() {
		return EventType.FolderChanged;
	}

	public McmFolder getFolder() {
		return folder;
	}

	public ChangeType getChangeType() {
		return changeType;
	}
}
