package com.sap.mcm.android.ui.dialog;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Orders shared folder members by display name, in the collator order of the device locale.
 */
public class McmAceObjectsComparator implements Comparator<MembersData> {

	private final Collator collator = Collator.getInstance(Locale.getDefault());

	/**
	 * Sorts the members by display name, A to Z; members without a name go last.
	 *
	 * @param members the list to sort in place
	 */
	public static void sortByName(List<MembersData> members) {
		Collections.sort(members, new McmAceObjectsComparator());
	}

	@Override
	public int compare(MembersData lhs, MembersData rhs) {
		String lhsName = lhs.getDisplayName();
		String rhsName = rhs.getDisplayName();
		if (lhsName == null || rhsName == null) {
			return lhsName == rhsName ? 0 : (lhsName == null ? 1 : -1);
		}
		return collator.compare(lhsName, rhsName);
	}
}
