/*
 * Holds one queued unit of work: the repository and document it targets, the content length, the
 * priority, the operation type and a retry counter. Only incrementAttempts changes a task after
 * construction.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;

public class ContentTask {

	private String repositoryId;
	private String documentId;
	/**
	 * Compared against the 1 MB limit to classify the task as a small or large download.
	 */
	private long contentLength;
	/**
	 * High places the task at the front of the queue, Low at the back.
	 */
	private QueuePriority priority;
	private ContentTaskType contentTaskType;
	/**
	 * Starts at 0 and only grows; requeueing stops once it exceeds internal.maxAttempts.
	 */
	private int attempts;
	/**
	 * Set only by the document-based constructor and null otherwise.
	 */
	private McmFolder folder;

	public McmFolder getFolder() {
		return folder;
	}
	public ContentTaskType getContentTaskType() {
		return contentTaskType;
	}

	public ContentTask(McmDocument document, QueuePriority priority, ContentTaskType contentTaskType, McmFolder folder) {
		// Copies the repository id, document id and content length at construction, so later
		// changes to the document do not update the task.
		this(document.getRepositoryId(), document.getId(), document.getContentLength(), priority, contentTaskType);
		this.folder = folder;
	}

	public ContentTask(String repositoryId, String documentId, long contentLength, QueuePriority priority, ContentTaskType contentTaskType) {
		this.repositoryId = repositoryId;
		this.documentId = documentId;
		this.contentLength = contentLength;
		this.priority = priority;
		this.contentTaskType = contentTaskType;
	}
	
	public String getRepositoryId() {
		return repositoryId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public long getContentLength() {
		return contentLength;
	}

	public QueuePriority getPriority() {
		return priority;
	}
	
	public int getAttempts() {
		return attempts;
	}
	
	public void incrementAttempts() {
		attempts++;
	}

	@Override
	public String toString() {
		// Leaves out priority, type, attempts and folder.
		return "ContentTask(repositoryId=" + this.repositoryId + ", documentId=" + this.documentId + ", contentLength=" + this.contentLength + ")";
	}
	
}
