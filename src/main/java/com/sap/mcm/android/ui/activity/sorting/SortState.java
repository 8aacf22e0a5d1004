/*
 * Holds a sort criterion and a boxed ascending flag as one mutable, Serializable value.
 * SortController keeps a reference to it and changes it in place on each sort.
 */
package com.sap.mcm.android.ui.activity.sorting;

import java.io.Serializable;

public class SortState implements Serializable {

	private static final long serialVersionUID = 1L;

	private SortingCriteriaEnum sortType;
	/**
	 * true selects the criterion's ascending label, false its descending label.
	 */
	private Boolean sortOrderIsAscending;

	public SortState(SortingCriteriaEnum sortType, Boolean sortOrderIsAscending) {
		this.sortType = sortType;
		this.sortOrderIsAscending = sortOrderIsAscending;
	}

	public SortingCriteriaEnum getSortType() {
		return sortType;
	}

	public Boolean getSortOrderIsAscending() {
		return sortOrderIsAscending;
	}

	public void setSortType(SortingCriteriaEnum sortType) {
		this.sortType = sortType;
	}

	public void setSortOrderIsAscending(Boolean sortOrderIsAscending) {
		this.sortOrderIsAscending = sortOrderIsAscending;
	}

}
