package com.sap.mcm.android.ui.activity.actions;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This handler will allow the creation of new document from the current object, after downloading all the required content.
 * The handler will queue itself for downloading all required content.
 */
public class CreateActionHandler extends AbstractActionHandler implements IActionHandler {
    private static final Logger logger = LogManager.getLogger(CreateActionHandler.class);

    @Override
    public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents, IActionHandlerInvokerState handlerInvokerState) {
        // Nothing happens unless contents are required and a download is still running. Only then
        // is the action queued. There is no immediate run.
        if (requiresDocumentContents) {
            downloadAllRequiredContent(selectedObjects);
            if (isDownloading()) {
                queueAction(ActionType.ACTION_CREATE, selectedObjects, handlerInvokerState);
            }
        }
    }

    @Override
    public boolean isActionAllowed(List<McmObject> selectedObjects) {
        // Check if any of the objects on which this is to be performed
        // is in upload pending state. In that case then the action is not allowed.
        boolean actionAllowed = true;
        // An empty selection is allowed. One upload-pending object blocks the whole action.
        for (McmObject obj : selectedObjects) {
            if (obj.isUploadPending()) {
                // is upload pending then abort
                actionAllowed = false;
                break;
            }
        }
        return actionAllowed;
    }

    @Override
    public void performActionAfterDownload(List<McmObject> selectedObjects) {
        // The name list is built only when debug logging is on. This method does nothing else.
        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            for (McmObject s : selectedObjects) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(s.getName());
            }
            logger.debug("Performing action {} on objects {}", ActionType.ACTION_CREATE, buf);
        }
    }

    @Override
    public Integer getID() {
        return R.id.menu_create;
    }
}
