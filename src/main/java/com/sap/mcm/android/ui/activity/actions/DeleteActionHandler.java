/*
 * Handles delete for selected repository objects. isActionAllowed enables the action when at least
 * one object permits deletion. handle either refuses with a toast when any object is versioned, or
 * opens the confirmation dialog for the whole selection. No content download is used, so
 * performActionAfterDownload only logs.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.DeleteItemsDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Deletion action handler. Shows up the dialog for asking for confirmation of the action.
 * No downloading is required here.
 */
public class DeleteActionHandler extends AbstractActionHandler implements IActionHandler {
    private static final Logger logger = LogManager.getLogger(DeleteActionHandler.class);
    
    public DeleteActionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents, IActionHandlerInvokerState handlerInvokerState) {
        UIInteractionLogger.INSTANCE.info(logger, "delete triggered");
        // The loop checks every object and does not stop at the first hit, so one versioned
        // document in the selection blocks the delete for all of them.
        boolean documentContainsVersions = false;
        for (McmObject mcmObject : selectedObjects) {
            if (VersionHandler.isVersionedDocument(mcmObject)) {
                documentContainsVersions = true;
            }
        }
        // Example: with three selected documents, one of them versioned, the delete_not_allowed
        // toast is shown and no dialog opens.
        if (documentContainsVersions) {
            Toast.makeText(activity, R.string.delete_not_allowed, Toast.LENGTH_SHORT).show();
            UIInteractionLogger.INSTANCE.info(logger, "delete ignored for versioned document");
        } else {
            // The dialog receives the full selection, including any object whose own
            // isDeleteObjectAllowed is false.
            DeleteItemsDialog.show(activity, R.string.dialog_delete_title, true, selectedObjects);
        }
    }

    @Override
    public boolean isActionAllowed(List<McmObject> selectedObjects) {
        // The flag starts false, so an empty list disables the action, while a single object that
        // allows deletion is enough to enable it.
        boolean actionAllowed = false;
        // allowed if deletion is allowed for at least one of the objects
        for (McmObject mcmObject : selectedObjects) {
            if (mcmObject.isDeleteObjectAllowed()) {
                actionAllowed = true;
            }
        }
        return actionAllowed;
    }

    @Override
    public void performActionAfterDownload(List<McmObject> selectedObjects) {
        // Names are joined with ", " only when debug logging is on, so the string building is
        // skipped otherwise.
        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            for (McmObject s : selectedObjects) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(s.getName());
            }
            logger.debug("Performing action {} on objects {}", ActionType.ACTION_DELETE, buf);
        }
    }

    @Override
    public Integer getID() {
        // ContextualActionsProvider stores this handler under this ID and uses the same ID to find
        // the clicked popup menu item.
        return R.id.menu_delete;
    }
}
