/*
 * Carries a request to refresh one document, keeping only the repository id and document id copied
 * from the document when the event is built.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

public class RequestDocumentRefreshEvent extends Event {
  private String repositoryId;
  private String documentId;

  public RequestDocumentRefreshEvent(McmDocument document) {
    super();
    this.repositoryId = document.getRepositoryId();
    this.documentId = document.getId();
  }

  @Override
  public EventType getEventType() {
    return EventType.RequestDocumentRefresh;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getDocumentId() {
    return documentId;
  }
}
