/*
 * Shares the selected objects by opening the shared-folder picker dialog. If content is required,
 * handle starts the downloads; while one is running the share is queued and run later through
 * performActionAfterDownload, otherwise it runs at once. The action is refused while any selected
 * object has an upload pending.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.SelectSharedFolderDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class is the implementation of the share action in different screens.
 */
public class ShareActionHandler extends AbstractActionHandler implements IActionHandler {

    private static final Logger logger = LogManager.getLogger(ShareActionHandler.class);


    public ShareActionHandler(final Activity activity) {
        this.activity = activity;

    }

    @Override
    public void handle(
            final ArrayList<McmObject> selectedObjects,
            final boolean requiresDocumentContents,
            final IActionHandlerInvokerState handlerState) {
        // Stays true when no content is needed or no download is running after the request, so the
        // share then runs at once.
        boolean sharePerformed = true;
        if (requiresDocumentContents) {
            downloadAllRequiredContent(selectedObjects);
            if (isDownloading()) {
                // Queued for later; the dialog opens when the download completes, not now.
                queueAction(ActionType.ACTION_SHARE, selectedObjects, handlerState);
                sharePerformed = false;
            }
        }
        if (sharePerformed) {
            performActionAfterDownload(selectedObjects);
        }
    }

    private void shareDocuments(final List<McmObject> selectedObjects) {
        // The picker is always opened with long press turned off.
        boolean isLongPressApplicable = false;
        SelectSharedFolderDialog.show(activity, isLongPressApplicable, selectedObjects);

    }

    @Override
    public boolean isActionAllowed(final List<McmObject> selectedObjects) {
        boolean shareAllowed = true;
        // Stops at the first object with a pending upload; an empty selection is allowed.
        for (final McmObject selectedObject : selectedObjects) {
            if (selectedObject.isUploadPending()) {
                shareAllowed = false;
                break;
            }
        }
        return shareAllowed;
    }

    @Override
    public void performActionAfterDownload(final List<McmObject> selectedObjects) {
        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            for (McmObject object : selectedObjects) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(object.getName());
            }
            // Logs the names joined by ", ", such as "a.pdf, b.doc", before opening the picker.
            logger.debug("Performing action {} on objects {}",
                    ActionType.ACTION_SHARE,
                    buf);
        }
        shareDocuments(selectedObjects);
    }

    @Override
    public Integer getID() {
        return R.id.menu_share;
    }
}
