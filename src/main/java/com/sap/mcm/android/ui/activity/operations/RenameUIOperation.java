/*
 * Tells the user when a rename task fails for lack of authorization, with a short toast in the
 * fragment's activity. Every other task status, a failure without an error type, and any other
 * error type pass without a message. The event is not checked against the current folder, so a
 * failed rename of any object can show the toast.
 */
package com.sap.mcm.android.ui.activity.operations;

import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.ui.activity.IMetaDataUIOperation;
import com.sap.mcm.android.ui.activity.RepositoryFragment;

import org.slf4j.Logger;

/**
 * This class is specific to handle failure of Rename operations.
 * Used for notifying the user on different error contexts and handling them.
 */
public class RenameUIOperation implements IMetaDataUIOperation {
    private static final Logger logger = LogManager.getLogger(RenameUIOperation.class);

    @Override
    public void handleOperationStatus(RepositoryFragment fragment,
            MetadataTaskStatusEvent taskStatusEvent, McmFolder currentFolder) {
        switch (taskStatusEvent.getTaskStatus()) {
            case Failed:
                CmisErrorType cmisErrorType = taskStatusEvent.getCmisErrorType();
                // A failure without an error type stays silent, and this null check also keeps the
                // enum switch from throwing.
                if (cmisErrorType != null) {
                    switch (cmisErrorType) {
                        case ERROR_UNAUTHORIZED:
                            Toast.makeText(fragment.getActivity(),
                                    R.string.not_authorized_for_action, Toast.LENGTH_SHORT).show();
                            logger.debug("Rename request failed because of access restriction");
                            break;
                        // Server unavailability also lands here, so it is not even logged.
                        default:
                            //Other errors are silently ignored
                    }
                }
                break;
            default:
                break;
        }
    }
}
