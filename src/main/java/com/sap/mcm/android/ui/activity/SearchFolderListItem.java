package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmFolder;

/**
 * <code>SearchFolderListItem</code> is a container for a folder object.
 */
public class SearchFolderListItem extends FolderListItem {

    /**
     * Generated serial version UID for searchFolderListItem.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance from a given folder.
     * 
     * @param folder a given folder.
     * 
     */
    public SearchFolderListItem(final McmFolder folder) {
        // Adds no state to FolderListItem; only the subclass type differs.
        super(folder);
    }
}
