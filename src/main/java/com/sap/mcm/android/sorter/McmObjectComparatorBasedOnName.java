package com.sap.mcm.android.sorter;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * The MCM Object Comparator - Comparator used to sort Mobile Integration objects by name.
 */
public class McmObjectComparatorBasedOnName implements Comparator<McmObject> {

	private Collator collator;

	private boolean isAscendingSortOrder;

	public McmObjectComparatorBasedOnName(boolean isAscendingSortOrder) {
		this.isAscendingSortOrder = isAscendingSortOrder;
		collator = Collator.getInstance(Locale.getDefault());
	}

	/**
	 * Null objects compare equal to anything. Objects of the same type are ordered by name in
	 * collator order, reversed for descending order. Folders come before documents in both
	 * directions.
	 */
	@Override
	public int compare(McmObject lhs, McmObject rhs) {
		int returnValue = 0;

		if (lhs != null && rhs != null) {
			if (lhs.getObjectType() == rhs.getObjectType()) {
				if (isAscendingSortOrder) {
					returnValue = collator.compare(lhs.getName(), rhs.getName());
				} else {
					returnValue = collator.compare(rhs.getName(), lhs.getName());
				}
			} else if (lhs.getObjectType() == McmObjectType.Folder) {
				returnValue = -1;
			} else if (rhs.getObjectType() == McmObjectType.Folder) {
				returnValue = 1;
			}
		}

		return returnValue;
	}
}
