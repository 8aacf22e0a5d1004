package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.dialog.ActionType;

import java.util.ArrayList;

/**
 * The Interface IActionHandlerInvokerState. Contains operations that are required by the Action handlers to perform operation.
 * Implemented by the modules that allows fetching list of changed objects. The parameters can be initialized by the invoker module and
 * read by the action handlers to perform get respective actions
 */
public interface IActionHandlerInvokerState {

    /**
     * Updates the object to be taken up for perform action.
     * 
     * @param mcmObjects the objects to queue
     */
    void setQueuedObjects(ArrayList<McmObject> mcmObjects);

    /**
     * Gets the queued objects.
     * 
     * @return the queued objects
     */
    ArrayList<McmObject> getQueuedObjects();

    /**
     * Gets the queued action.
     * 
     * @return the actionType
     */
    ActionType getQueuedAction();

    /**
     * Sets the queued action.
     * 
     * @param actionType the actionType
     */
    void setQueuedAction(ActionType actionType);

    /**
     * Sets the documents to be deleted.
     * 
     * @param arrayList the arrayList
     */
    void setDocumentsToDelete(ArrayList<McmDocument> arrayList);

    /**
     * Gets the list of document to delete
     * 
     * @return arrayList with McmDocuments to delete
     */
    ArrayList<McmDocument> getDocumentsToDelete();
}
