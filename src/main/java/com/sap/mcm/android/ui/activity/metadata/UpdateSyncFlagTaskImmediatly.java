/*
 * Switches synchronization on or off in the background for a list of selected objects. Items
 * already in the requested state are skipped. Folders are updated recursively, and documents are
 * updated one by one.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.os.AsyncTask;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.util.List;

import org.slf4j.Logger;

public class UpdateSyncFlagTaskImmediatly extends AsyncTask<List<McmObject>, Void, Boolean> {
    private static final Logger logger = LogManager.getLogger(UpdateSyncFlagTaskImmediatly.class);
    private boolean syncEnabled;

    public UpdateSyncFlagTaskImmediatly(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;

    }

    @Override
    protected Boolean doInBackground(List<McmObject>... params) {
        boolean result = false;
        try {
            List<McmObject> selectedItems = params[0];
            for (McmObject item : selectedItems) {
                // Objects whose type is neither Folder nor Document are left unchanged.
                if (item.isSynchronized() != syncEnabled) {
                    if (item.getObjectType() == McmObjectType.Folder) {
                        McmFolder folder = (McmFolder) item;
                        folder.updateSynchronizedRecursively(syncEnabled);
                        if (syncEnabled) {
                            // When sync is enabled, the folder's children are refreshed so newly
                            // synchronized content is fetched.
                            folder.refreshChildren(true, true);
                        }
                    } else if (item.getObjectType() == McmObjectType.Document) {
                        McmDocument document = (McmDocument) item;
                        // Disabling is always applied. Enabling a document is skipped when its
                        // policy disables sync.
                        if (!syncEnabled || document.getPolicy() == null || !document.getPolicy().isSyncDisabled()) {
                            document.setSynchronized(syncEnabled);
                            document.update();
                            if (syncEnabled) {
                                document.refresh();
                            } else {
                                // When sync is turned off, any pending download of the document is
                                // cancelled.
                                document.requestDownloadCancel();
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return result;

    }

}
