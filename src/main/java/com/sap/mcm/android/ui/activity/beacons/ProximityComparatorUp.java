package com.sap.mcm.android.ui.activity.beacons;

import com.sap.mcm.android.ui.activity.RepositoryListItem;

import java.util.Comparator;

/**
 * Compares two objects, has information on Beacon proximity to user.
 * Sorts the objects based on their proximity, from Immediate to far
 */
final class ProximityComparatorUp implements Comparator<RepositoryListItem> {
	
	private final BeaconDocumentRegionsRepositoryAdapter beaconDocumentRegionsRepositoryAdapter;

	ProximityComparatorUp(BeaconDocumentRegionsRepositoryAdapter beaconDocumentRegionsRepositoryAdapter) {
		this.beaconDocumentRegionsRepositoryAdapter = beaconDocumentRegionsRepositoryAdapter;
	}

	@Override
	public int compare(RepositoryListItem first, RepositoryListItem second) {
		double aDist = beaconDocumentRegionsRepositoryAdapter.getDistance(first.getObject());
		double bDist = beaconDocumentRegionsRepositoryAdapter.getDistance(second.getObject());
		
		// Ascending distance puts the nearest item first. Items with no distance get
		// Double.MAX_VALUE and end up last.
		return (Double.compare(aDist, bDist));
	}
}
