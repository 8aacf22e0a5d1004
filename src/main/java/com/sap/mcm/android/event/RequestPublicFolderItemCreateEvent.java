/*
 * Carries a request to create an item in a folder, holding the folder reference plus its
 * repository and folder ids captured when built.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;

public class RequestPublicFolderItemCreateEvent extends Event {
  private String repositoryId;
  private String folderId;
  private McmFolder folder;

  public RequestPublicFolderItemCreateEvent(McmFolder folder) {
    this.folder = folder;
    // The ids are copies taken now, so getFolderId reflects the folder's id at construction time.
    this.repositoryId = folder.getRepositoryId();
    this.folderId = folder.getId();
  }

  @Override
  public EventType getEventType() {
    return EventType.RequestPublicFolderItemCreate;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getFolderId() {
    return folderId;
  }

  public McmFolder getFolder() {
    return folder;
  }
}
