/*
 * One serializable entry of a folder navigation stack. It holds the folder, a scroll position and
 * offset set later through setters, and either a search query with results or a sort state. The
 * first two constructors build browse entries whose sort state comes from SortController for the
 * folder's repository type. The third builds a search entry without a sort state.
 */
package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.SearchResultsData;
import com.sap.mcm.android.ui.activity.sorting.SortController;
import com.sap.mcm.android.ui.activity.sorting.SortState;

import java.io.Serializable;

public class FolderStackItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private final McmFolder folder;
	private int position;
	private int offset;
	private SearchResultsData searchResults;
	private String searchQuery;
	private SortState sortState;
	
	public FolderStackItem(McmFolder folder) {
		this.folder = folder;
		searchResults = null;
		searchQuery = null;
		// The folder and its repository must be non-null here, or this line throws.
		SortController sortController = SortController.getInstance(folder.getRepository().getRepositoryType(), folder, null);
		sortState = sortController.getSortState();
	}

	public FolderStackItem(McmFolder folder, SortState sortState) {
		this.folder = folder;
		searchResults = null;
		searchQuery = null;
		SortController sortController = SortController.getInstance(folder.getRepository().getRepositoryType(), folder, sortState);
		// If no controller is returned, sortState stays null.
		if(sortController!=null){
			this.sortState=sortController.getSortState();
		}		
	}

	public FolderStackItem(McmFolder folder, String searchQuery, SearchResultsData searchResults) {
		this.folder = folder;
		this.searchQuery = searchQuery;
		this.searchResults = searchResults;
		this.sortState = null;
	}
	
	public McmFolder getFolder() {
		return folder;	
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Only non-null results mark a search entry; a query alone does not.
	 */
	public boolean isSearchResult() {
		return searchResults != null;
	}
	
	public SearchResultsData getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(SearchResultsData searchResults) {
		this.searchResults = searchResults;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}	
	
	public SortState getSortState() {
		return sortState;
	}
}
