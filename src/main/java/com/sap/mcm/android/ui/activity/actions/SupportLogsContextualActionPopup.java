/*
 * Shows a popup menu, anchored to a view, that lists the support-log actions and sends a tapped
 * item back to the provider. The constructor inflates the support-logs menu into the popup and
 * registers this object as its click listener. showActions then asks the provider which handlers
 * apply, turns on the items with matching IDs and displays the popup. Each click is logged as a
 * user interaction, and the provider's result is returned as the click result.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;

import org.slf4j.Logger;

/**
 * Class to handle showing of pop up menu based on contextual actions for support logs
 */
public class SupportLogsContextualActionPopup implements PopupMenu.OnMenuItemClickListener {
	private static final Logger logger = LogManager.getLogger(SupportLogsContextualActionPopup.class);
	private PopupMenu popupMenu;
	private Menu menu;
	private SupportLogsContextualActionProvider supportLogsContextualActionProvider;
	
	
	/** 
	 * @param contextualActionProvider contains all contextual actions for support logs
	 */
	public SupportLogsContextualActionPopup(SupportLogsContextualActionProvider contextualActionProvider, Context context, View anchorView) {
		supportLogsContextualActionProvider = contextualActionProvider;
		popupMenu = new PopupMenu(context, anchorView);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menu = popupMenu.getMenu();		
		menuInflater.inflate(R.menu.support_logs_contextual_actions, menu);		
        popupMenu.setOnMenuItemClickListener(this);
	}
	
	/**
	 * Method to display all actions which needs to be enabled for contextual actions
	 */
	protected void showActions(){
		ISupportLogsActionHandler[] enabledActions = supportLogsContextualActionProvider.getEnabledActions();
		for (ISupportLogsActionHandler iSupportActionHandler : enabledActions) {
			// Handler IDs double as menu item IDs, so a handler whose ID has no item in the
			// inflated menu is skipped.
			MenuItem menuItem =  menu.findItem(iSupportActionHandler.getID());
			if(menuItem!=null){
				menuItem.setEnabled(true);
				menuItem.setVisible(true);
			}
		}
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		UIInteractionLogger.INSTANCE.info(logger, "User clicked '"+ item.getTitle().toString() +"'");
		boolean actionRunStatus = supportLogsContextualActionProvider.executeAction(item);
		// executeAction always reports true, so the popup treats every item click as handled.
		return actionRunStatus;	
	}

}
