package com.sap.mcm.android.event;

/**
 * A snapshot of the transfer state of one document, as RepositoryConnection reports it for a
 * document that is queued or being transferred.
 */
public class DocumentDownloadStatus {
	private final String repositoryId;
	private final String documentId;
	private final long completedBytes;
	private final TransferStatus status;
	private final TransferDirection direction;

	public DocumentDownloadStatus(String repositoryId, String documentId, long completedBytes, TransferStatus status,
			TransferDirection direction) {
		this.repositoryId = repositoryId;
		this.documentId = documentId;
		this.completedBytes = completedBytes;
		this.status = status;
		this.direction = direction;
	}

	public long getCompletedBytes() {
		return completedBytes;
	}

	public TransferStatus getStatus() {
		return status;
	}

	public TransferDirection getDirection() {
		return direction;
	}
}
