package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.ui.activity.operations.DeleteUIOperation;
import com.sap.mcm.android.ui.activity.operations.FolderCreateUIOperation;
import com.sap.mcm.android.ui.activity.operations.ObjectsRefreshUIOperation;
import com.sap.mcm.android.ui.activity.operations.PublicFolderCreateUIOperation;
import com.sap.mcm.android.ui.activity.operations.RenameUIOperation;
import com.sap.mcm.android.ui.activity.operations.SearchUIOperation;

/**
 * Factory class to get ui operations for metadata operations.
 *
 */
public abstract class MetaDataUIOperationsFactory {
    /**
     * Gets the UI operation for the given metadata task type.
     * @param taskType
     * @return UI operation to be used for the given metadata operation type.
     */
    public static IMetaDataUIOperation getUIOperation(MetadataTaskType taskType) {
        // Each call returns a new operation for the given task type. Any other type, including
        // null, yields null, so callers must check the result.
        return taskType == MetadataTaskType.CreateFolderItem ? 
                new FolderCreateUIOperation() :  taskType == MetadataTaskType.PublicFolderItemCreate ? 
                        new PublicFolderCreateUIOperation() : taskType == MetadataTaskType.DeleteItems ? 
                                new DeleteUIOperation() : taskType == MetadataTaskType.RenameItem ? 
                                        new RenameUIOperation() : taskType == MetadataTaskType.ObjectRefresh ? 
                                                new ObjectsRefreshUIOperation() : taskType == MetadataTaskType.SearchItems ? 
                                                        new SearchUIOperation() : null;
    }
}
