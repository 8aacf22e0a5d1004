package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.CreatePublicFolderSelectFolderDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Make public action handler. On invocation downloads the required
 * content for the current object and then performs the make public action.
 * The handler will queue itself for downloading all the required content.
 */
public class MakePublicActionHandler extends AbstractActionHandler implements IActionHandler {
    private static final Logger logger = LogManager.getLogger(MakePublicActionHandler.class);

    public MakePublicActionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents, IActionHandlerInvokerState handlerState) {
        // Case 1 : try to download all the required content for the given set
        // of objects.
        // Case 2 : Start can be immediate in case download not needed.
        boolean allDocumentsReady = true;
        // Without requiresDocumentContents, the folder dialog opens at once with the selection as
        // given.
        if (requiresDocumentContents) {
            downloadAllRequiredContent(selectedObjects);
            if (isDownloading()) {
                // the action is performed once the download has completed
                queueAction(ActionType.ACTION_MAKE_PUBLIC, selectedObjects, handlerState);
                // This skips the immediate run below, so the action is not performed twice.
                allDocumentsReady = false;
            }
        }
        if (allDocumentsReady) {
            performActionAfterDownload(selectedObjects);
        }
    }
    
    /**
     * Make the documents present in the list public.
     * 
     * @param objectList
     */
    private void makePublic(List<McmObject> objectList) {
        // Every selected object is passed on, folders included. The email action differs: it keeps
        // only documents.
        CreatePublicFolderSelectFolderDialog.show(activity, objectList);
    }

    @Override
    public boolean isActionAllowed(List<McmObject> selectedObjects) {
        boolean actionAllowed = true;
        // the make public action is not allowed while any of the objects
        // has pending un-uploaded changes.
        for (McmObject object : selectedObjects) {
            // One upload-pending object blocks the whole selection. An empty selection is allowed.
            if (object.isUploadPending()) {
                // if upload pending, cannot perform the action
                actionAllowed = false;
                break;
            }
        }
        return actionAllowed;
    }

    @Override
    public void performActionAfterDownload(List<McmObject> selectedObjects) {
        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            for (McmObject obj : selectedObjects) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(obj.getName());
            }
            logger.debug("Performing action {} on objects {}", ActionType.ACTION_MAKE_PUBLIC, buf);
        }
        makePublic(selectedObjects);
    }

    @Override
    public Integer getID() {
        // This handler is bound to the share menu item.
        return R.id.menu_share;
    }
}
