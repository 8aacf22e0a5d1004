/*
 * Reports search results to listeners, pairing the result list with the query, folder, result
 * object type, whether the search ran offline or online, and a status of in progress, completed or
 * failed. Every value is stored as given, without checks.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;

public class SearchResultsGeneratedEvent extends Event {
  private SearchType searchType;
  private String query;
  private McmObjectList searchResults;
  private McmFolder folder;
  private McmObjectType resultType;
  private SearchStatus status;

  /**
   * The parameter order differs from the field order: the result type comes second and the result
   * list fifth, so callers must match positions carefully.
   */
  public SearchResultsGeneratedEvent(final SearchType searchType,
      final McmObjectType resultsType, final String query,
      final McmFolder folder, final McmObjectList searchResults,
      SearchStatus status) {
    this.searchType = searchType;
    this.query = query;
    this.searchResults = searchResults;
    this.folder = folder;
    this.resultType = resultsType;
    this.status = status;
  }

  @Override
  public EventType getEventType() {
    return EventType.SearchResultsGenerated;
  }

  public SearchType getSearchType() {
    return searchType;
  }

  public String getQuery() {
    return query;
  }

  public McmObjectList getSearchResults() {
    return searchResults;
  }

  public McmFolder getFolder() {
    return folder;
  }

  public McmObjectType getResultType() {
    return resultType;
  }

  public SearchStatus getStatus() {
    return status;
  }
}
