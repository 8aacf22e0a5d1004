package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.sync.IMetaDataOperation;

/**
 * {@link IMetaDataOperation} instances factory.
 */
public abstract class MetaDataOperationsFactory {

	/**
	 * Returns the {@link IMetaDataOperation} that will perform the operation according to
	 * the specified type of metadata task.
	 * 
	 * @param metaDataTaskType The type of {@link MetadataTask}
	 */
	public static IMetaDataOperation getOperation(MetadataTaskType metaDataTaskType) {
		// Every call returns a new operation. Any unlisted type, or null, yields null, and
		// MetadataDownloadThread uses the result unchecked, so each new task type needs a branch
		// here.
		return 	(metaDataTaskType == MetadataTaskType.CreateFolderItem) ? new FolderCreateOperation() :
				(metaDataTaskType == MetadataTaskType.PublicFolderItemCreate) ? new PublicFolderCreateOperation() : 
				(metaDataTaskType == MetadataTaskType.DeleteItems) ? new DeleteOperation() :
				(metaDataTaskType == MetadataTaskType.RenameItem) ? new RenameOperation() :
				(metaDataTaskType == MetadataTaskType.ObjectRefresh) ? new ObjectsRefreshOperation() :
				(metaDataTaskType == MetadataTaskType.SyncedItemsRefresh) ? new SyncedItemsRefreshOperation() :
				(metaDataTaskType == MetadataTaskType.SearchItems) ? new SearchOperation() :
				(metaDataTaskType == MetadataTaskType.ObjectParentHierarchyRefresh) ? new ParentHierarchyRefreshOperation() :
				(metaDataTaskType == MetadataTaskType.UpdateProperties) ? new UpdatePropertiesOperation() :
				(metaDataTaskType == MetadataTaskType.ShareDocuments) ? new ShareDocumentsOperation() :null;
	}
}
