/*
 * Repository of type MySurroundings with the fixed id "mysurroundings". Its root folder is a
 * MySurroundingsFolder created in the constructor; a lookup of "root" returns that folder, and
 * every other folder id goes to the base implementation.
 */
package com.sap.mcm.android.ui.activity.beacons;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmRepositoryImpl;

/** 
 * A Hybrid version of McmRepository
 * 
 * It rides on the base implementation, but returns its own root folder
 * holding the documents of the surrounding beacons
 */
class MySurroundingsRepository extends McmRepositoryImpl {

	private static final long serialVersionUID = 1L;
	
    private static final String REPOSITORY_ID = "mysurroundings";

    MySurroundingsFolder mySurroundingsRootFolder;
    
    MySurroundingsRepository() {
    	
    	ApplicationManager appMgr = ApplicationManager.getInstance();
    	
    	// The id is set before the folder is created, because the folder constructor copies
    	// getId() into its repository id.
    	setId(REPOSITORY_ID);
    	setName(appMgr.getText(R.string.repository_type_mysurroundings_short).toString());
    	setRepositoryType(McmRepositoryType.MySurroundings);
    	
		String name = appMgr.getText(R.string.repository_type_mysurroundings_short).toString();
		String desc = appMgr.getText(R.string.repository_type_mysurroundings_long).toString();
		this.mySurroundingsRootFolder = new MySurroundingsFolder("root", this, name, desc);
    }
    
    @Override
    public McmFolder getRootFolder() {
    	
    	return mySurroundingsRootFolder;
    }

	@Override
	public McmFolder getFolder(String folderId) {
	
		// Only the exact id "root" maps to the local folder; a null id goes to the base lookup.
		return ("root".equals(folderId) ? mySurroundingsRootFolder : super.getFolder(folderId));
	}

}
