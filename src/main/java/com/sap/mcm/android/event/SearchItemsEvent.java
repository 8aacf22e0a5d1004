/*
 * Carries a search request: the repository, the folder to search in, the query text and the object
 * type wanted in the results. All four are stored as passed without checks, and its event type is
 * Search rather than a name matching the class.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObjectType;

public class SearchItemsEvent extends Event {
  private String repositoryId;
  private McmFolder folder;
  private String query;
  private McmObjectType searchResultType;

  public SearchItemsEvent(final String repositoryId, final McmFolder folder,
      final McmObjectType searchResultType, final String query) {
    this.repositoryId = repositoryId;
    this.folder = folder;
    this.query = query;
    this.searchResultType = searchResultType;
  }

  @Override
  public EventType getEventType() {
    return EventType.Search;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public McmFolder getFolder() {
    return folder;
  }

  public String getQuery() {
    return query;
  }

  public McmObjectType getSearchResultType() {
    return searchResultType;
  }
}
