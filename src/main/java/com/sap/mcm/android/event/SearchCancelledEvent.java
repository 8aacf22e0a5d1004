/*
 * Signals that a search in a given folder was cancelled, identified only by its folder id.
 */
package com.sap.mcm.android.event;

public class SearchCancelledEvent extends Event {
  private String folderId;

  public SearchCancelledEvent(String folderId) {
    this.folderId = folderId;
  }

  @Override
  public EventType getEventType() {
    return EventType.SearchCancelled;
  }

  public String getFolderId() {
    return folderId;
  }

  @Override
  public String toString() {
    return "SearchCancelled(folder=" + folderId + ")";
  }
}
