/*
 * Carries a request to update a document's content, capturing the document's repository, parent
 * folder and id when built, plus a caller-supplied folder and overwrite flag; the event type is
 * always RequestDocumentContentUpdate.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;

public class RequestDocumentContentUpdateEvent extends Event {
  private String repositoryId;
  private String folderId;
  private String documentId;
  private boolean overwrite;
  private McmFolder folder;

  public McmFolder getFolder() {
    return folder;
  }

  public RequestDocumentContentUpdateEvent(McmDocument document,
      McmFolder folder, final boolean overwrite) {
    this.overwrite = overwrite;
    repositoryId = document.getRepositoryId();
    // folderId comes from the document's parent id, not from the folder argument, so the two may
    // differ.
    folderId = document.getParentId();
    documentId = document.getId();
    this.folder = folder;

  }

  @Override
  public EventType getEventType() {
    return EventType.RequestDocumentContentUpdate;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getFolderId() {
    return folderId;
  }

  public String getDocumentId() {
    return documentId;
  }

  public boolean isOverwrite() {
    return overwrite;
  }
}
