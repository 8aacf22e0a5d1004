package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Interface IActionHandler.
 */
public interface IActionHandler {
    /**
     * Check whether the action is allowed to be performed on a group of objects.
     * @param items the list of items
     * @return true, if action is allowed.
     */
    boolean isActionAllowed(List<McmObject> items);

    /**
     * Handle an action.
     * 
     * @param items the items
     * @param isAllAutoDownloadAllowed the is all auto download allowed
     * @param invokerState Reference to the state object that is passed to the action handler.
     */
    void handle(ArrayList<McmObject> items,
        boolean isAllAutoDownloadAllowed,
        IActionHandlerInvokerState invokerState);

    /**
     * Perform action after download.
     * 
     * @param items the items
     */
    void performActionAfterDownload(List<McmObject> items);

    /**
     * Determines the id of the associated menu item.
     * 
     * @return The id of the associated menu item.
     */
    Integer getID();
}
