package com.sap.mcm.android.model;

import java.util.Comparator;

/**
 * Comparator class used to compare title of repositories.
 * 
 */
public class McmRepositoryComparator implements Comparator<McmRepository> {

	@Override
	public int compare(McmRepository lhs, McmRepository rhs) {
		// Case-insensitive by name. A null name on either side throws NullPointerException.
		return lhs.getName().compareToIgnoreCase(rhs.getName()); // case insensitive
	}
}
