/*
 * Orders mixed serializable items for sorting by handing each pair to one of two delegates chosen
 * by the runtime types of both sides. Two repositories go to the repository comparator, which
 * compares names ignoring case. Two MCM objects go to the name-based object comparator built with
 * a true flag. Any other pair counts as equal.
 */
package com.sap.mcm.android.model;

import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnName;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator class used to compare MCM objects.
 * 
 */
public class McmComparator implements Comparator<Serializable> {
	/**
	 * Both delegates are created once in the constructor and reused by every compare call.
	 */
	private McmRepositoryComparator repositoryComparator;
	private McmObjectComparatorBasedOnName objectComparator;
	
	public McmComparator() {
		this.repositoryComparator = new McmRepositoryComparator();
		this.objectComparator = new McmObjectComparatorBasedOnName(true);
	}

	@Override
	public int compare(Serializable lhs, Serializable rhs) {
		// instanceof is false for null, so a null on either side skips both branches and yields 0.
		if (lhs instanceof McmRepository && rhs instanceof McmRepository) {
			// Compare Repositories
			return this.repositoryComparator.compare((McmRepository) lhs, (McmRepository) rhs);
		}
		else if(lhs instanceof McmObject && rhs instanceof McmObject) {
			// Compare MCM objects
			return this.objectComparator.compare((McmObject) lhs, (McmObject) rhs);
		}

		// For example, a repository compared with a folder matches neither branch, so the pair is
		// treated as equal.
		return 0;	//not comparable
	}
}
