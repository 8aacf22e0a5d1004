/*
 * Carries a request to cancel a document download, identified by a repository id and a document id
 * that are final and set once.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.model.McmDocument;

public class RequestDocumentDownloadCancelEvent extends Event {
  private final String repositoryId;
  private final String documentId;

  public RequestDocumentDownloadCancelEvent(McmDocument document) {
    this(document.getRepositoryId(), document.getId());
    // Only the document-based constructor ends the performance-tracking interaction step; building
    // the event from raw ids skips it.
    PerformanceManager.getInstance().stopInteractionStep(
        "Document Download Cancelled");
  }

  public RequestDocumentDownloadCancelEvent(String repositoryId,
      String documentId) {
    super();
    this.repositoryId = repositoryId;
    this.documentId = documentId;
  }

  @Override
  public EventType getEventType() {
    return EventType.RequestDocumentDownloadCancel;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getDocumentId() {
    return documentId;
  }
}
