/*
 * Moves the repository fragment to a newly created public folder while its creation is still in
 * progress. This happens only when the folder on screen is the one the event names as the old
 * folder. The new folder is looked up in its repository by the event's object ID, and navigation
 * is skipped if the repository or the folder is missing.
 */
package com.sap.mcm.android.ui.activity.operations;

import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.ui.activity.IMetaDataUIOperation;
import com.sap.mcm.android.ui.activity.RepositoryFragment;

import org.slf4j.Logger;

/**
 * This class is specific to handle progress events of public folder creation.
 * Used for navigating to the created folder when the current folder is the one being replaced.
 */
public class PublicFolderCreateUIOperation implements IMetaDataUIOperation {
    private static final Logger logger = LogManager.getLogger(PublicFolderCreateUIOperation.class);

    @Override
    public void handleOperationStatus(RepositoryFragment fragment,
            MetadataTaskStatusEvent taskStatusEvent, McmFolder currentFolder) {
        // Only InProgress events act here; completed or failed events of this task are ignored by
        // this handler.
        if (currentFolder != null && currentFolder.getId().equals(taskStatusEvent.getOldFolderId())
                && taskStatusEvent.getTaskStatus() == MetadataTaskStatus.InProgress) {
            // Any exception from the lookup or the navigation is logged instead of being passed to
            // the caller.
            try {
                McmRepository repo = McmRepositoryFactory.getRepository(taskStatusEvent.getRepositoryId());
                if (repo != null) {
                    McmFolder newFolder = repo.getFolder(taskStatusEvent.getObjectId());
                    if (newFolder != null) {
                        fragment.navigateToFolder(newFolder);
                    }
                }
            } catch (Exception exception) {
                logger.error("Failed to handle FolderChanged event", exception);
            }
        }
    }
}
