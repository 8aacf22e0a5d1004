package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

/**
 * The metadata of a document was inserted, updated or deleted in the local store.
 */
public class DocumentChangedEvent extends Event {
	private McmDocument document;
	private ChangeType changeType;

	public DocumentChangedEvent(McmDocument document, ChangeType changeType) {
		this.document = document;
		this.changeType = changeType;
	}

	@Override
	public EventType getEventType() {
		return EventType.DocumentChanged;
	}

	public McmDocument getDocument() {
		return document;
	}

	public ChangeType getChangeType() {
		return changeType;
	}
}
