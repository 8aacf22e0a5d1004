package com.sap.mcm.android.model;

import com.sap.mcm.android.event.SearchType;
import com.sap.mcm.android.model.impl.McmObjectListImpl;

import java.io.Serializable;
import java.util.Iterator;

/**
 * The Class SearchResultsData.
 */
public class SearchResultsData implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays Offline until addAll or setSearchType assigns another type.
	 */
	private SearchType searchType = SearchType.Offline;
	
	/** The folder results. */
	private McmObjectListImpl folderResults;

	/** The files results. */
	private McmObjectListImpl filesResults;

	/**
	 * Instantiates a new search results data.
	 */
	public SearchResultsData() {
		// Both lists are created only here and never reassigned, so the getters never return null.
		folderResults = new McmObjectListImpl();
		filesResults = new McmObjectListImpl();
	}

	/**
	 * Adds the object to the folder or file results, depending on its kind.
	 *
	 * @param mcmObject the mcm object
	 */
	public void add(McmObject mcmObject) {
		// Objects that are neither folders nor documents, and null, are silently dropped.
		if (mcmObject instanceof McmFolder) {
			folderResults.add(mcmObject);
		} else if (mcmObject instanceof McmDocument) {
			filesResults.add(mcmObject);
		}
	}
	
	/**
	 * Adds all objects of the list and sets the search type.
	 *
	 * @param list the list
	 * @param searchType the search type
	 */
	public void addAll(McmObjectList list, SearchType searchType) {
		// Results add to those already held; earlier entries are not cleared. The source order is
		// kept.
		Iterator<McmObject> iterator = list.iterator();
		while (iterator.hasNext()) {
			McmObject mcmObject = iterator.next();
			add(mcmObject);
		}
		// Set after the items, even for an empty list; it replaces any earlier type.
		setSearchType(searchType);
	}

	/**
	 * Gets the files results.
	 *
	 * @return the files results
	 */
	public McmObjectListImpl getFilesResults() {
		// Returns the live list, so changes made by callers alter these results.
		return filesResults;
	}

	/**
	 * Gets the folder results.
	 *
	 * @return the folder results
	 */
	public McmObjectListImpl getFolderResults() {
		return folderResults;
	}

	/**
	 * Removes the object with the given id from the folder and file results.
	 *
	 * @param docId the doc id
	 */
	public void remove(String docId) 
	{
		
		// The id's kind is not known here, so it is removed from both lists.
		folderResults.remove(docId);
		filesResults.remove(docId);

	}

	/**
	 * Adds the mcm object  at the first position in list.
	 *
	 * @param mcmObject the mcm object
	 */
	public void addFirst(McmObject mcmObject) {
		// The same drop rule as add applies: anything other than a folder or a document is
		// ignored.
		if (mcmObject instanceof McmFolder) {
			folderResults.addFirst(mcmObject);
		} else if (mcmObject instanceof McmDocument) {
			filesResults.addFirst(mcmObject);
		}
	}

	/**
	 * Gets the search type.
	 *
	 * @return the search type
	 */
	public SearchType getSearchType() {
		return searchType;
	}

	/**
	 * Sets the search type.
	 *
	 * @param searchType the new search type
	 */
	public void setSearchType(SearchType searchType) {
		this.searchType = searchType;
	}
	
}
