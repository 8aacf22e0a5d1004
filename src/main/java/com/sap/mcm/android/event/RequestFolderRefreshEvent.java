/*
 * Carries a request to refresh one folder, keeping the repository id and folder id read from it at
 * construction; the folder must be non-null.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;

public class RequestFolderRefreshEvent extends Event {
  private String repositoryId;
  private String folderId;

  public RequestFolderRefreshEvent(McmFolder folder) {
    this.repositoryId = folder.getRepositoryId();
    this.folderId = folder.getId();
  }

  @Override
  public EventType getEventType() {
    return EventType.RequestFolderRefresh;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getFolderId() {
    return folderId;
  }
}
