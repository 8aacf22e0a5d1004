/*
 * Lists the documents of beacon regions, shows a proximity icon on each row, and sorts rows by
 * beacon distance in the My Surroundings repository. Each item's object carries its beacon data as
 * properties keyed "__beacon_distance" and "__beacon_proximity". getView reads the proximity value
 * for the icon, and the two comparators built in the constructor read the distance through
 * getDistance. sort uses those comparators only for the PROXIMITY criterion in the MySurroundings
 * repository type and otherwise defers to the base adapter. The two replaceWith overloads swap out
 * the whole item set and notify once at the end.
 */
package com.sap.mcm.android.ui.activity.beacons;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectProperty;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.FolderStackItem;
import com.sap.mcm.android.ui.activity.RepositoryAdapter;
import com.sap.mcm.android.ui.activity.RepositoryListItem;
import com.sap.mcm.android.ui.activity.sorting.SortingCriteriaEnum;
import com.sap.mcm.android.util.Proximity;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;

/** Specific adapter class implementing customized behavior for beacon documents repository */
public class BeaconDocumentRegionsRepositoryAdapter extends RepositoryAdapter {

	/**
	 * Class local instance of the Logger
	 */
    private static final Logger logger = LogManager.getLogger(BeaconDocumentRegionsRepositoryAdapter.class);
    
    /** Comparator instances for beacon distance sorting */
    private Comparator<RepositoryListItem> proximityComparatorUp;
    private Comparator<RepositoryListItem> proximityComparatorDown; 
    
    /** Constructor */
    public BeaconDocumentRegionsRepositoryAdapter(Context context, RepositoryAdapterListener repositoryAdapterListener, McmRepositoryType repositoryType) {
    	super(context, repositoryAdapterListener, repositoryType);
    	// Both comparators hold this adapter so they can call its getDistance; they are created
    	// once and reused for every proximity sort.
    	proximityComparatorUp = new ProximityComparatorUp(this);
    	proximityComparatorDown = new ProximityComparatorDown(this);
    	logger.trace("new instance created");
    }

    /** Replaces the list items collection of the adapter with the items of all given lists */
	public void replaceWith(Collection<List<RepositoryListItem>> collections) {
        // Clears first so items from an earlier call do not remain; the lists are then appended in
        // the collection's iteration order.
        clear();
        for (List<RepositoryListItem> list : collections) {
            addAll(list);
        }
        notifyDataSetChanged();
	}
    
    /** Replaces the list items collection to the adapter */
	public void replaceWith(List<RepositoryListItem> collections) {
        clear();
        addAll(collections);
        notifyDataSetChanged();
	}
	
    /** Handle view for an item in the list */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View resultView = super.getView(position, convertView, parent);
        
        // Fill the column that displays the proximity indication
        ImageView result =  (ImageView) resultView.findViewById (R.id.image_document_proximity_status);
        // Only layouts that contain the proximity image get an icon; rows without it are returned
        // unchanged.
        if (result != null) {
        	RepositoryListItem item = getItem(position);
        	
	        McmObject object = item.getObject();
        	if (object != null) {
        			
	    		Proximity prox = getProximity(object);
	    		
	    		// Made visible first because a recycled convertView may still be hidden from an
	    		// earlier row whose proximity was unknown; the default branch hides it again.
	    		result.setVisibility(View.VISIBLE);
	    		
	    		switch (prox) {
					case Immediate:
						result.setImageResource(R.drawable.icon_ibeacon_immediate);
						break;
					case Near:
						result.setImageResource(R.drawable.icon_ibeacon_near);
						break;
					case Far:
						result.setImageResource(R.drawable.icon_ibeacon_far);
						break;
					default:
						result.setVisibility(View.GONE);
						break;
				}				
        	}
        }
        return resultView;
    }

	protected double getDistance(McmObject object) {
		
		// Double.MAX_VALUE marks a missing distance. Any exception while reading, such as a null
		// object, null properties or a non-Double value, leaves it in place, so such items sort
		// after every measured one in ascending order.
		double result = Double.MAX_VALUE;
		try {
			
			List<McmObjectProperty> list = object.getProperties().getProperties();
			for (McmObjectProperty property : list) {
				
				if (property.getId().equals("__beacon_distance")) {
					result = (Double) property.getValue();
					break;
				}
			}
			
		} catch (Exception e) {}
		
		return result;
	}

	protected Proximity getProximity(McmObject object) {

		// Unknown is kept when properties are null, the key is absent or reading fails; getView
		// then falls to its default branch and hides the icon.
		Proximity result = Proximity.Unknown;
		try {
			
			McmObjectProperties props = object.getProperties();
			if (props != null) {
				List<McmObjectProperty> list = props.getProperties();
				for (McmObjectProperty property : list) {
					
					if (property.getId().equals("__beacon_proximity")) {			
						result =  (Proximity) property.getValue();
						break;
					}						
				}
			}
			
		} catch (Exception e) {}
		
		return result;
	}    

	@Override
	public void applySortingToTopFolderStackItem(Stack<FolderStackItem> folderStack, View view, Activity activity) {
		
    	// Reapply current sort 
		// Make sure sorting is applied only when there are folder items 
		if (!folderStack.isEmpty()) {   	
			// Guarded because the base call works on the top item of the stack, which an empty
			// stack does not have.
			super.applySortingToTopFolderStackItem(folderStack, view, activity);
		}
	}

	@Override
	public void sort(SortingCriteriaEnum sortType, boolean sortOrder) {

		if (getRepositoryType().equals(McmRepositoryType.MySurroundings)) {
			
			if (sortType.equals(SortingCriteriaEnum.PROXIMITY)) {
				
				// A true order means ascending. For example, distances 2.5, none and 0.8 sort as
				// 0.8, 2.5, none with the up comparator, and as none, 2.5, 0.8 with the down
				// comparator.
				if (sortOrder) {
					
					sort(proximityComparatorUp);
				} else {
					
					sort(proximityComparatorDown);
				}
			} else {
				
				super.sort(sortType, sortOrder);
			}
		} else {
			
			super.sort(sortType, sortOrder);
		}
    }
}
