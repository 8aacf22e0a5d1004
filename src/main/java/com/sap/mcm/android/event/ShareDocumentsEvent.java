/*
 * Announces that documents were shared into a folder, holding the folder plus its repository and
 * folder ids copied at construction. Its event type is DocumentsShared, and the folder must be
 * non-null.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;

public class ShareDocumentsEvent extends Event {
  private McmFolder sharedFolder;
  private String repositoryId;
  private String folderId;

  public ShareDocumentsEvent(McmFolder sharedFolder) {
    this.sharedFolder = sharedFolder;
    this.repositoryId = sharedFolder.getRepositoryId();
    this.folderId = sharedFolder.getId();
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getFolderId() {
    return folderId;
  }

  public McmFolder getSharedFolder() {
    return sharedFolder;
  }

  @Override
  public EventType getEventType() {
    return EventType.DocumentsShared;
  }
}
