package com.sap.mcm.android.ui.activity.actions;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Action handler that marks the selected documents as unread.
 */
public class MarkAsUnReadActionHandler extends AbstractActionHandler implements IActionHandler {

	private static final Logger logger = LogManager.getLogger(MarkAsUnReadActionHandler.class);

	@Override
	public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents,
			IActionHandlerInvokerState handlerInvokerState) {
		for (McmObject selectedObject : selectedObjects) {
			// Objects that are not documents, such as folders, are skipped.
			if (selectedObject instanceof McmDocument) {
				logger.info("Marking document as unread for: " + selectedObject.getName());
				McmDocument document = (McmDocument) selectedObject;
				// The flag is set before update(), so the stored document includes it.
				document.setIsRead(false);
				document.update();
			}
		}
	}

	@Override
	public boolean isActionAllowed(List<McmObject> selectedObjects) {
		// The action panel offers it only where it applies.
		return true;
	}

	@Override
	public void performActionAfterDownload(List<McmObject> selectedObjects) {
		// Nothing to do: this handler never queues itself for a download
	}

	@Override
	public Integer getID() {
		return R.id.menu_mark_as_unread;
	}
}
