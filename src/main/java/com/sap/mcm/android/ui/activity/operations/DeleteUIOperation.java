/*
 * Reacts to delete task status events for a repository fragment, but only when the event concerns
 * the folder currently shown. It first compares the event's object ID with the current folder's
 * ID, then branches on the task status and on the CMIS error type. Only an unauthorized failure
 * reaches the user, as a toast; an unavailable server is just logged.
 */
package com.sap.mcm.android.ui.activity.operations;

import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.ui.activity.IMetaDataUIOperation;
import com.sap.mcm.android.ui.activity.RepositoryFragment;

import org.slf4j.Logger;

/**
 * This class is specific to handle failure events of Delete operations.
 * Used for notifying the user about different errors and handling them at each error context.
 */
public class DeleteUIOperation implements IMetaDataUIOperation {
    private static final Logger logger = LogManager.getLogger(DeleteUIOperation.class);

    @Override
    public void handleOperationStatus(RepositoryFragment fragment,
            MetadataTaskStatusEvent taskStatusEvent, McmFolder currentFolder) {
        String id = taskStatusEvent.getObjectId();
        String oldFolderId = taskStatusEvent.getOldFolderId();
        // Acts only when the event's object ID matches the current folder's ID. A null ID or a
        // null current folder short-circuits the check, so equals is never called on null.
        if ((id != null) && (currentFolder != null) && ((id.equals(currentFolder.getId()))
                || (oldFolderId != null) && (id.equals(currentFolder.getId())))) {
            switch (taskStatusEvent.getTaskStatus()) {
                case Failed:
                    // A failure without an error type shows no message, and this null check also
                    // keeps the enum switch below from throwing.
                    if (taskStatusEvent.getCmisErrorType() != null) {
                        switch (taskStatusEvent.getCmisErrorType()) {
                            case ERROR_UNAUTHORIZED:
                                Toast.makeText(fragment.getActivity(),
                                        R.string.not_authorized_for_action, Toast.LENGTH_SHORT).show();
                                logger.debug("Delete Object request failed because of access restriction");
                                break;
                            // The user gets no toast here; only the debug log records that the
                            // server was unavailable.
                            case ERROR_SERVER_UNAVAILABLE:
                                //Server is unavailable
                                logger.debug("Delete Item request failed because as server is unavailable");
                                break;
                            default:
                                //Other errors are silently ignored
                        }
                    }
                    break;
            }
        }
    }
}
