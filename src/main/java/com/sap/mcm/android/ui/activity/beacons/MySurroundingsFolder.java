/*
 * Root folder of the My Surroundings repository. Its children are copied from a static buffer in
 * BeaconDocumentRegionsFragment rather than fetched, so refreshing it does nothing.
 */
package com.sap.mcm.android.ui.activity.beacons;

import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectListImpl;

/**
 * The Class MySurroundingsFolder represents the root folder of the My Surroundings repository.
 */
public class MySurroundingsFolder extends McmFolderImpl {

	private static final long serialVersionUID = 1;
	
    private McmRepository repository;
    
    /**
     * The repository must already have its id set, because that id is copied into the folder here.
     */
    MySurroundingsFolder(String id, McmRepository repository, String name, String description) {
    	this.setId(id);
    	this.setName(name);
    	this.setDescription(description);
    	this.repository = repository;
    	this.setRepositoryId(repository.getId());
    }
    
    @Override
    public McmRepository getRepository() {
    	
    	return repository;
    }

	@Override
	public McmObjectList getChildren() {
		
		McmObjectListImpl result;
		
		// Copies under the buffer's own lock, so the caller gets a separate list that later
		// changes to the buffer do not alter; this holds only if writers lock the same object.
		synchronized (BeaconDocumentRegionsFragment.rootFolderChildrenBuffer) {
			
			result = new McmObjectListImpl();
			result.addAll(BeaconDocumentRegionsFragment.rootFolderChildrenBuffer);
		}
		
		return result;
	}

	@Override
	public void refreshChildren(boolean forceRefresh, boolean refreshAllDescendents) {
		
		// No refresh
	}
}
