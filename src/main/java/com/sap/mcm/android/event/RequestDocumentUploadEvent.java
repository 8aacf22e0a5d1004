/*
 * Carries a request to upload a document into a folder, holding both the document object and its
 * ids read at construction.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;

public class RequestDocumentUploadEvent extends Event {
  private String repositoryId;
  private String documentId;
  private McmDocument document;
  private McmFolder folder;

  public McmDocument getDocument() {
    return document;
  }

  public McmFolder getFolder() {
    return folder;
  }

  public RequestDocumentUploadEvent(McmDocument document, McmFolder folder) {
    // The ids are captured here once, while getDocument returns the held reference itself.
    this.repositoryId = document.getRepositoryId();
    this.documentId = document.getId();
    this.document = document;
    this.folder = folder;
  }

  @Override
  public EventType getEventType() {
    return EventType.RequestDocumentUpload;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getDocumentId() {
    return documentId;
  }
}
