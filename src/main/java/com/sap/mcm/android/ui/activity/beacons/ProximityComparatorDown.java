package com.sap.mcm.android.ui.activity.beacons;

import com.sap.mcm.android.ui.activity.RepositoryListItem;

import java.util.Comparator;

/**
 * Compares two objects, has information on Beacon proximity to user.
 * Sorts the objects based on their proximity, from far to Immediate
 */
final class ProximityComparatorDown implements Comparator<RepositoryListItem> {
	
	private final BeaconDocumentRegionsRepositoryAdapter beaconDocumentRegionsRepositoryAdapter;

	ProximityComparatorDown(BeaconDocumentRegionsRepositoryAdapter beaconDocumentRegionsRepositoryAdapter) {
		this.beaconDocumentRegionsRepositoryAdapter = beaconDocumentRegionsRepositoryAdapter;
	}

	@Override
	public int compare(RepositoryListItem first, RepositoryListItem second) {
		double aDist = beaconDocumentRegionsRepositoryAdapter.getDistance(first.getObject());
		double bDist = beaconDocumentRegionsRepositoryAdapter.getDistance(second.getObject());
		
		// The arguments are reversed so the farthest item comes first. Items with no distance
		// (Double.MAX_VALUE) therefore lead the list.
		return (Double.compare(bDist, aDist));
	}
}
