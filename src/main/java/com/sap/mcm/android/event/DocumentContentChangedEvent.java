/*
 * Tells the subscribers of DocumentContentChanged events which document's stored content changed
 * and whether it was an insert, update or delete; both values are set once by the constructor and
 * only read afterwards.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

/**
 * The stored content of a document was inserted, updated or deleted.
 */
public class DocumentContentChangedEvent extends Event {
	private McmDocument document;
	private ChangeType changeType;

	public DocumentContentChangedEvent(McmDocument document, ChangeType changeType) {
		this.document = document;
		this.changeType = changeType;
	}

	@Override
	public EventType getEventType() {
		return EventType.DocumentContentChanged;
	}

	public McmDocument getDocument() {
		return document;
	}

	public ChangeType getChangeType() {
		return changeType;
	}
}
