/*
 * Carries a request to download one document, keyed by immutable repository and document ids.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

public class RequestDocumentDownloadEvent extends Event {
  private final String repositoryId;
  private final String documentId;

  public RequestDocumentDownloadEvent(McmDocument document) {
    // Delegates to the id constructor, so the document must be non-null, and only its ids are
    // kept, not the object itself.
    this(document.getRepositoryId(), document.getId());
  }

  public RequestDocumentDownloadEvent(String repositoryId, String documentId) {
    super();
    this.repositoryId = repositoryId;
    this.documentId = documentId;
  }

  @Override
  public EventType getEventType() {
    return EventType.RequestDocumentDownload;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getDocumentId() {
    return documentId;
  }
}
