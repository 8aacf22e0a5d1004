package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.sap.mcm.android.R;
import com.sap.mcm.android.ui.activity.IActionHandler;

/**
 * A popup window for contextual actions for a repository list item.
 */
public class ContextualActionsPopup implements PopupMenu.OnMenuItemClickListener {
    private PopupMenu popup;
    private Menu menu;
    private ContextualActionsProvider contextualActionsProvider;

    /**
     * Creates a new ContextualActionsPopup object for the ContextualActionsProvider.
     * 
     * @param contextualActionsProvider ContextualActionsProvider used to provide the actions for the repository list item
     * @param context Current context
     * @param anchor The popup will be anchored to the given view
     */
    public ContextualActionsPopup(ContextualActionsProvider contextualActionsProvider, Context context, View anchor) {
        this.contextualActionsProvider = contextualActionsProvider;
        popup = new PopupMenu(context, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        menu = popup.getMenu();
        // Items start in the state declared by the contextual_actions menu. show() only enables
        // and reveals items and never hides them, so an item enabled by an earlier show stays
        // enabled.
        inflater.inflate(R.menu.contextual_actions, menu);
        popup.setOnMenuItemClickListener(this);
    }

    /**
     * Shows the popup with the allowed actions
     */
    public void show() {
        // Before showing the popup, query the provider to get the active actions
        // and display them
    	IActionHandler[] enabledActions = contextualActionsProvider.getEnabledActions();
        
    	// Enable and show the item for each enabled handler
        for (IActionHandler handler : enabledActions) {
            // A handler whose ID has no matching item in this menu is skipped.
            MenuItem item = menu.findItem(handler.getID());
            if (item != null) {
                item.setEnabled(true);
                item.setVisible(true);
            }
        }
        popup.show();
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();

        // runAction always returns true, so every click is reported as handled, even for IDs with
        // no handler.
        boolean actionRunStatus = contextualActionsProvider.runAction(itemId);
        return actionRunStatus;
    }
}
