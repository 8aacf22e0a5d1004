/*
 * Holds one handler each for enabling, disabling and sharing support logs, keyed by handler ID,
 * which is also the menu item ID. It picks which handlers apply from the support-log setting. The
 * popup calls getEnabledActions to decide which items to show and passes clicked items to
 * executeAction. That method runs the matching handler with the context taken from the anchor view
 * at construction.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.sap.mcm.android.app.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class provide all the actions for dropdown based on enable and disable support logs property
 */
public class SupportLogsContextualActionProvider {
	private DisableSupportLogsActionHandler disableSupportLogsActionHandler;
	private EnableSupportLogsActionHandler enableSupportLogsActionHandler;
	private ShareLogsActionHandler shareLogsActionHandler;
	/**
	 * Keyed by getID(), and put replaces any earlier handler stored under the same ID.
	 */
	private SparseArray<ISupportLogsActionHandler> supportLogsActionsMap = new SparseArray<ISupportLogsActionHandler>();
	private Context context;

	public SupportLogsContextualActionProvider(View anchorView) {
		context = anchorView.getContext();
		initializeActions();
	}

	private void initializeActions() {
		enableSupportLogsActionHandler = new EnableSupportLogsActionHandler();
		disableSupportLogsActionHandler = new DisableSupportLogsActionHandler();
		shareLogsActionHandler = new ShareLogsActionHandler();

		supportLogsActionsMap.put(enableSupportLogsActionHandler.getID(), enableSupportLogsActionHandler);
		supportLogsActionsMap.put(disableSupportLogsActionHandler.getID(), disableSupportLogsActionHandler);
		supportLogsActionsMap.put(shareLogsActionHandler.getID(), shareLogsActionHandler);
	}

	protected ISupportLogsActionHandler[] getEnabledActions() {
		Collection<ISupportLogsActionHandler> actions = new ArrayList<ISupportLogsActionHandler>();
		// When the setting is true, the result holds every handler except enable, which here is
		// disable and share. When it is false, the result holds only the enable handler.
		boolean isSupportLogsActionHandlerEnabled = SettingsManager.getInstance().getBool("support.log.is.enabled");
		Integer supportLogsActionHandlerId = 0;
		// SparseArray keeps its keys sorted, so the returned array is in ascending ID order rather
		// than insertion order.
		for (int i = 0; i < supportLogsActionsMap.size(); i++) {
			Integer key = supportLogsActionsMap.keyAt(i);
			ISupportLogsActionHandler iSupportLogsActionHandler = supportLogsActionsMap.get(key);
			supportLogsActionHandlerId = iSupportLogsActionHandler.getID();
			if (isSupportLogsActionHandlerEnabled == true && !supportLogsActionHandlerId.equals(enableSupportLogsActionHandler.getID())) {
				actions.add(iSupportLogsActionHandler);
			} else if (isSupportLogsActionHandlerEnabled == false && supportLogsActionHandlerId.equals(enableSupportLogsActionHandler.getID())) {
				actions.add(iSupportLogsActionHandler);
			}
		}
		return actions.toArray(new ISupportLogsActionHandler[actions.size()]);
	}

	protected boolean executeAction(MenuItem item) {
		boolean actionRunStatus = true;
		int menuItemID = item.getItemId();
		// An item ID with no registered handler does nothing, but the method still returns true.
		ISupportLogsActionHandler actionHandler = supportLogsActionsMap.get(menuItemID);
		if (actionHandler != null) {
			actionHandler.handle(context);

		}
		return actionRunStatus;
	}

}
