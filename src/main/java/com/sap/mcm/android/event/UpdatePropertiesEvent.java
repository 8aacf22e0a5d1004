/*
 * Requests a properties update for one McmObject, keeping only the repository id and object id
 * read at construction, so the object must be non-null.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmObject;

public class UpdatePropertiesEvent extends Event {
  private String repositoryId;
  private String objectId;

  public UpdatePropertiesEvent(McmObject object) {
    this.repositoryId = object.getRepositoryId();
    this.objectId = object.getId();
  }

  @Override
  public EventType getEventType() {
    return EventType.UpdateProperties;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getObjectId() {
    return objectId;
  }

}
