package com.sap.mcm.android.ui.activity.operations;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.ui.activity.IMetaDataUIOperation;
import com.sap.mcm.android.ui.activity.RepositoryFragment;
import com.sap.mcm.android.util.UiUtility;

import org.slf4j.Logger;

/**
 * This class is specific to handle completion and failure of Create folder operations.
 * Used for notifying the user on error contexts and handling them accordingly.
 */
public class FolderCreateUIOperation implements IMetaDataUIOperation {
    private static final Logger logger = LogManager.getLogger(FolderCreateUIOperation.class);
    private static final String SPACE = " ";

    /**
     * On completion, move the view to the new folder if the user is inside the folder it replaces,
     * then report any name conflict. On failure, only the unauthorized error reaches the user.
     */
    @Override
    public void handleOperationStatus(RepositoryFragment fragment,
            MetadataTaskStatusEvent taskStatusEvent, McmFolder currentFolder) {
        switch (taskStatusEvent.getTaskStatus()) {
            case Completed:
                String oldFolderId = taskStatusEvent.getOldFolderId();
                // Only when the user is inside the folder this event replaces. The folder stack
                // then moves to the folder with the event's object ID.
                if ((oldFolderId != null) && (currentFolder != null) && (oldFolderId.equals(currentFolder.getId()))) {
                    updateCurrentFolderIfChanged(fragment, oldFolderId, taskStatusEvent.getObjectId(),
                            ChangeType.Update, currentFolder);
                }
                //If there was a name conflict, show error to the user and delete the old folder
                if ((taskStatusEvent.getCmisErrorType() != null) && (taskStatusEvent.getCmisErrorType()
                        == CmisErrorType.ERROR_FOLDER_WITH_SAME_NAME_EXIST)) {
                    // A completed create can still carry this error type. Both folders are looked
                    // up by ID in the event's repository.
                    McmRepository repo = McmRepositoryFactory.getRepositories().getById(taskStatusEvent.getRepositoryId());
                    McmFolder newFolder = repo.getFolder(taskStatusEvent.getObjectId());
                    // If the new folder is not found, nothing happens: no toast, no delete and no
                    // refresh.
                    if (newFolder != null) {
                        String name = newFolder.getName();
                        McmFolder oldFolder = repo.getFolder(taskStatusEvent.getOldFolderId());
                        Activity activity = fragment.getActivity();
                        if (oldFolder != null) {
                            String tempName = oldFolder.getName();
                            showCreateFolderConflictToast(activity, name, tempName);
                            oldFolder.delete();
                        } else {
                            //Old folder not found: take the old folder name from the new name up to its last space
                            int lastIndex = name.lastIndexOf(SPACE);
                            // For example, "Reports 2" has its last space at index 7, so the old
                            // name is "Reports". A name with no space (-1) or only a leading space
                            // (0) gets no toast.
                            if (lastIndex > 0) {
                                String tempName = name.substring(0, lastIndex);
                                showCreateFolderConflictToast(activity, name, tempName);
                            }
                        }
                        // The refresh runs whether or not a toast was shown.
                        UiUtility.INSTANCE.onRefresh(currentFolder, repo, activity);
                    }
                }
                break;
            case Failed:
                // A failure with no error type is ignored. Switching on a null enum would throw.
                if (taskStatusEvent.getCmisErrorType() != null) {
                    switch (taskStatusEvent.getCmisErrorType()) {
                        case ERROR_UNAUTHORIZED:
                            Toast.makeText(fragment.getActivity(),
                                    R.string.not_authorized_for_action, Toast.LENGTH_SHORT).show();
                            logger.debug("Create folder request failed because of access restriction");
                            break;
                        // Server-unavailable is only logged, with no toast.
                        case ERROR_SERVER_UNAVAILABLE:
                            // Server is unavailable
                            logger.debug("Create folder request failed because as server is unavailable");
                            break;
                        default:
                            //Other errors are silently ignored
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * This method is used to update the folder stack for a case where updated folder is
     * same as current folder.
     *
     * @param fragment    UI fragment of the repository.
     * @param oldFolderId old folder ID.
     * @param changeType  granular Change type.
     * @param newFolderId newFolder ID.
     * @param currentFolder current folder of the UI fragment
     */
    private void updateCurrentFolderIfChanged(RepositoryFragment fragment, String oldFolderId,
            String newFolderId, ChangeType changeType, McmFolder currentFolder) {
        //If folder was updated and current folder ID is same as old folder, update the stack
        if (currentFolder.getId().equals(oldFolderId)
                && changeType == ChangeType.Update) {
            // The only caller passes Update after the same ID check. The new folder is looked up
            // in the current folder's repository, not the event's. If it is missing, the stack is
            // left unchanged and an error is logged.
            McmRepository localRepository = McmRepositoryFactory.getRepository(currentFolder.getRepositoryId());
            McmFolder folder = localRepository.getFolder(newFolderId);
            if (folder != null) {
                fragment.updateFolderStackAndRefreshList(folder);
            } else {
                logger.error("Folder should not be null");
            }
        }
    }

    /**
     * showCreateFolderConflictToast is used to show create folder conflict error.
     *
     * @param activity      Activity
     * @param newFolderName new folder name.
     * @param oldFolderName old folder name.
     */
    private void showCreateFolderConflictToast(Activity activity, String newFolderName,
            String oldFolderName) {
        // The conflict string takes the old name as its first argument and the new name as its
        // second.
        String infoMessage = String.format(
                ApplicationManager.getInstance().getResources().getString(R.string.info_create_folder_conflict),
                oldFolderName, newFolderName);
        Toast.makeText(activity, infoMessage, Toast.LENGTH_LONG).show();
        logger.debug("Create folder name conflict", newFolderName);
    }
}
