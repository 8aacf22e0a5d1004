package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

/**
 * The transfer state of one document: queued, running (with the bytes done so far), paused or
 * ended. A content thread keeps its current event and publishes it again as the byte count grows.
 * The ids are read from the document when the event is built; a null document (one no longer in
 * its repository) gives null ids. A content operation moves its current event on with setStatus
 * and setCompletedBytes before publishing it again.
 */
public class DocumentDownloadStatusEvent extends Event {
	private McmDocument document;
	private String repositoryId;
	private String documentId;
	private String parentId;
	private volatile long completedBytes;
	private volatile TransferStatus status;
	private TransferDirection direction;

	public DocumentDownloadStatusEvent(McmDocument document, long completedBytes, TransferStatus status) {
		this(document, completedBytes, status, TransferDirection.download);
	}

	public DocumentDownloadStatusEvent(McmDocument document, long completedBytes, TransferStatus status,
			TransferDirection direction) {
		this.document = document;
		if (document != null) {
			this.repositoryId = document.getRepositoryId();
			this.documentId = document.getId();
			this.parentId = document.getParentId();
		}
		this.completedBytes = completedBytes;
		this.status = status;
		this.direction = direction;
	}

	@Override
	public EventType getEventType() {
		return EventType.DocumentDownloadStatus;
	}

	public McmDocument getDocument() {
		return document;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getParentId() {
		return parentId;
	}

	public long getCompletedBytes() {
		return completedBytes;
	}

	public void setCompletedBytes(long completedBytes) {
		this.completedBytes = completedBytes;
	}

	public TransferStatus getStatus() {
		return status;
	}

	public void setStatus(TransferStatus status) {
		this.status = status;
	}

	public TransferDirection getDirection() {
		return direction;
	}
}
