package com.sap.mcm.android.sync.impl;

/**
 * Kinds of metadata tasks.
 */
public enum MetadataTaskType {

	// Refresh of the synced items
	SyncedItemsRefresh,

    // Creation of a public folder item
    PublicFolderItemCreate,
    
    // Refresh of the folder items
    ObjectRefresh,
    
    // Refresh that also includes the parent hierarchy
    ObjectParentHierarchyRefresh,
    
    // Creation of a folder item on the server
    CreateFolderItem,
    
    // Deletion of items on the server
    DeleteItems,
    
    // Renaming of an item on the server
    RenameItem,
    
    // Search for items on the server
    SearchItems,

    // Update of document properties like favorite, read and unread on the server
    UpdateProperties,

    // Sharing of documents
    ShareDocuments,

}
