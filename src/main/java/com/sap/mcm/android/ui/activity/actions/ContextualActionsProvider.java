package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.RepositoryListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is to keep track of which action(IActionHandlers)
 * are available for which types of objects. For different types of objects where the popup window is invoked, different
 * actions can apply. So when that window comes up the actions shown should be based on what actions are appropriate
 * for the list item in context.
 */
public class ContextualActionsProvider {
    private Context context;
    private View currentView;
    private RepositoryListItem repositoryListItem;
    private SparseArray<IActionHandler> actionsMap = new SparseArray<IActionHandler>();
    
    private DeleteActionHandler deleteActionHandler;
    private MarkForOfflineActionHandler markForOfflineActionHandler;
    private UnMarkForOfflineActionHandler unMarkForOfflineActionHandler;
    private SelectItemActionHandler selectItemActionHandler;
    private RenameActionHandler renameActionHandler;
    private OpenPropertiesActionHandler openPropertiesActionHandler;

    /**
     * Creates a new ContextualActionsProvider for the current RepositoryListItem and View.
     * 
     * @param repoListItem Current {@link RepositoryListItem}
     * @param currentView Current active {@link View}
     */
    public ContextualActionsProvider(RepositoryListItem repoListItem, View currentView) {
        this.repositoryListItem = repoListItem;
        this.context = currentView.getContext();
        this.currentView = currentView;
        initializeActionsList();
    }

    /**
     * Initializes the actions map by instantiating those objects up front.
     * 
     */
    private void initializeActionsList() {
        // The view's context must be an Activity. The delete and rename handlers cast it, so any
        // other context throws ClassCastException from the constructor.
        deleteActionHandler = new DeleteActionHandler((Activity) context);
        renameActionHandler = new RenameActionHandler((Activity) context);
        markForOfflineActionHandler = new MarkForOfflineActionHandler(context);
        unMarkForOfflineActionHandler = new UnMarkForOfflineActionHandler(context);
        selectItemActionHandler = new SelectItemActionHandler(repositoryListItem, currentView);
        openPropertiesActionHandler = new OpenPropertiesActionHandler(context);

        // Handlers are keyed by menu item ID. Two handlers with the same ID would leave only the
        // later one in the map.
        actionsMap.put(deleteActionHandler.getID(), deleteActionHandler);
        actionsMap.put(markForOfflineActionHandler.getID(), markForOfflineActionHandler);
        actionsMap.put(unMarkForOfflineActionHandler.getID(), unMarkForOfflineActionHandler);
        actionsMap.put(selectItemActionHandler.getID(), selectItemActionHandler);
        actionsMap.put(renameActionHandler.getID(), renameActionHandler);
        actionsMap.put(openPropertiesActionHandler.getID(), openPropertiesActionHandler);
    }

    /**
     * Returns all the actions (IActionHandler) available for performing on the selected object.
     * 
     * @return the allowed action handlers
     */
    public IActionHandler[] getEnabledActions() {
        Collection<IActionHandler> enabledActionHandler = new ArrayList<IActionHandler>();
        McmObject obj = repositoryListItem.getObject();

        for (int i = 0; i < actionsMap.size(); i++) {
            int key = actionsMap.keyAt(i);
            // get the IActionHandler for the actionId
            IActionHandler handler = actionsMap.get(key);
            // TODO for now all actions using this are single select ones
            // But the code should be modified in case we want to do this with multiple items

            List<McmObject> objList = new ArrayList<McmObject>();
            // Each handler gets a new one-element list holding the current item's object. A
            // handler that changes its list cannot affect the others.
            objList.add(obj);
            if (handler.isActionAllowed(objList)) {
                enabledActionHandler.add(handler);
            }
        }

        // The order is SparseArray key order, which is ascending ID, not insertion order. An empty
        // array means no action applies and the popup shows nothing new.
        return enabledActionHandler.toArray(new IActionHandler[enabledActionHandler.size()]);
    }

    /**
     * Runs the action specified by the itemId
     * 
     * @param itemId Id corresponding to the action to be run
     * @return always true
     */
    public boolean runAction(int itemId) {
    	
        // An unknown ID is ignored, but true is still returned.
        IActionHandler handler = actionsMap.get(itemId);
        ArrayList<McmObject> objList = new ArrayList<McmObject>();
        objList.add(repositoryListItem.getObject());
        
        if (handler != null) {
        	
            // Handlers run with requiresDocumentContents false and no invoker state, so they are
            // never asked to fetch document content first.
            handler.handle(objList, false, null);
        }
        return true;
    }
}
