/*
 * Holds a sort criterion and a primitive order flag with plain accessors; the flag starts false
 * and the criterion null until set.
 */
package com.sap.mcm.android.ui.activity.sorting;

public class SortStatus {

	private SortingCriteriaEnum sortType;
	private boolean sortOrder;

	public SortingCriteriaEnum getSortType() {
		return sortType;
	}

	public void setSortType(SortingCriteriaEnum sortType) {
		this.sortType = sortType;
	}

	public boolean isSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(boolean sortOrder) {
		this.sortOrder = sortOrder;
	}

}
