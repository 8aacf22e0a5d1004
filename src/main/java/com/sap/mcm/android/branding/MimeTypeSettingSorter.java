package com.sap.mcm.android.branding;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the mapping rules for the searches of MimeTypeMappingManager: the rules naming object ids
 * (weight bit 1) come first, since the id search stops at the first rule without one; within each
 * group the heavier, more specific rules come first. Rules of equal weight keep their order from
 * icons.json.
 */
public class MimeTypeSettingSorter implements Comparator<MimeTypeMapping> {

	public void sort(List<MimeTypeMapping> mappingSettings) {
		Collections.sort(mappingSettings, this);
	}

	@Override
	public int compare(MimeTypeMapping lhs, MimeTypeMapping rhs) {
		int lhsObjectId = lhs.getWeight() & 1;
		int rhsObjectId = rhs.getWeight() & 1;
		if (lhsObjectId != rhsObjectId) {
			return rhsObjectId - lhsObjectId;
		}
		return rhs.getWeight() - lhs.getWeight();
	}
}
