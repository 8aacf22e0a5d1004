package com.sap.mcm.android.sorter;

import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryComparator;

import java.util.Collections;
import java.util.List;

/**
 * Sorts repositories by name, ignoring case, as {@link McmRepositoryComparator} compares them.
 */
public class McmRepositoryComparatorBasedOnName extends McmRepositoryComparator {

	/**
	 * Sorts the given list in place; repositories with equal names keep their order.
	 */
	public static void sortByRepositoryName(List<McmRepository> repositories) {
		Collections.sort(repositories, new McmRepositoryComparatorBasedOnName());
	}
}
