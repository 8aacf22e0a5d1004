package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Action handler for «Navigate»: shows the folder that holds the selected object, with the object
 * selected in it. The documents views do the navigation when they receive the
 * {@link NavigateToEvent}.
 */
public class NavigateActionHandler implements IActionHandler {

	private static final Logger logger = LogManager.getLogger(NavigateActionHandler.class);

	private final Activity activity;

	public NavigateActionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents,
			IActionHandlerInvokerState handlerInvokerState) {
		if (!isActionAllowed(selectedObjects)) {
			return;
		}
		McmObject object = selectedObjects.get(0);
		logger.info("Navigating from {} to {}", activity.getClass().getSimpleName(), object.getName());
		new NavigateToEvent(object, true).publish();
	}

	/**
	 * Navigation goes to exactly one object.
	 */
	@Override
	public boolean isActionAllowed(List<McmObject> selectedObjects) {
		return selectedObjects != null && selectedObjects.size() == 1;
	}

	@Override
	public void performActionAfterDownload(List<McmObject> selectedObjects) {
		// Nothing to do: navigation needs no document content
	}

	@Override
	public Integer getID() {
		return R.id.menu_navigate;
	}
}
