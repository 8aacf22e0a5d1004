/*
 * Wraps a folder as a repository list entry whose list item type is Folder.
 */
package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmFolder;

public class FolderListItem extends RepositoryListItem {
	private static final long serialVersionUID = 1L;

    public FolderListItem(McmFolder folder){
    	super(folder);
    }
	
	@Override
	public eListItemType getListItemType() {
		return eListItemType.Folder;
  	}

}
