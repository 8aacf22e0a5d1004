/*
 * Lists the sort criteria, each tied to three string resource ids: its display name, the label for
 * ascending order and the label for descending order. SortController reads these ids to build the
 * sort-by label, the order label and the dialog options. The ascending flag picks a label rather
 * than a literal direction. MODIFICATION_DATE, CREATION_DATE and EXPIRATION_DATE show latest-first
 * when ascending, SIZE shows largest-first, and PROXIMITY shows closest-first. Several constants
 * share the same label resources, for example NAME and OWNER.
 */
package com.sap.mcm.android.ui.activity.sorting;

import com.sap.mcm.android.R;

public enum SortingCriteriaEnum {
	NAME(R.string.sorting_type_name, R.string.sorting_criteria_a_z, R.string.sorting_criteria_z_a),
	TYPE(R.string.sorting_type_type_of_file, R.string.sorting_criteria_ascending,
			R.string.sorting_criteria_descending), OWNER(R.string.sorting_type_owner, R.string.sorting_criteria_a_z,
			R.string.sorting_criteria_z_a), MODIFICATION_DATE(R.string.sorting_type_modification_date,
			R.string.sorting_criteria_latest_first, R.string.sorting_criteria_oldest_first),
	CREATION_DATE(R.string.sorting_type_creation_date, R.string.sorting_criteria_latest_first,
			R.string.sorting_criteria_oldest_first), EXPIRATION_DATE(R.string.sorting_type_expiration_date,
			R.string.sorting_criteria_latest_first, R.string.sorting_criteria_oldest_first),
	PUBLIC_LINK(R.string.sorting_type_public_link, R.string.sorting_criteria_ascending,
			R.string.sorting_criteria_descending), SIZE(R.string.sorting_type_size,
			R.string.sorting_criteria_largest_first, R.string.sorting_criteria_smallest_first),
	PROXIMITY(R.string.sorting_type_proximity, R.string.sorting_criteria_closest_first,
			R.string.sorting_criteria_farthest_first);

	private final int displayTextId;
	private final int ascendingOrderText;
	private final int descendingOrderText;

	/**
	 * Each argument is an Android string resource id, passed later to Activity.getString.
	 */
	private SortingCriteriaEnum(final int displayTextId, final int ascendingOrderText, final int descendingOrderText) {
		this.displayTextId = displayTextId;
		this.ascendingOrderText = ascendingOrderText;
		this.descendingOrderText = descendingOrderText;
	}

	public int getDisplayTextId() {
		return displayTextId;
	}

	public int getAscendingOrderText() {
		return ascendingOrderText;
	}

	public int getDescendingOrderText() {
		return descendingOrderText;
	}
}
