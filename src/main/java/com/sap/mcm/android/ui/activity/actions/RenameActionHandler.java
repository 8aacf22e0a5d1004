/*
 * Renames the first selected object through a rename dialog, picking a file or folder title by
 * object type. Versioned documents are refused with a short toast and a log entry. Because it
 * implements the handler interface directly, nothing is downloaded or queued, and
 * performActionAfterDownload only logs.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.RenameItemsDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class RenameActionHandler implements IActionHandler {

	private static final Logger logger = LogManager.getLogger(RenameActionHandler.class);

	private Activity activity;

	public RenameActionHandler(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handle(
			final ArrayList<McmObject> selectedObjects,
			final boolean requiresDocumentContents,
			final IActionHandlerInvokerState handlerState) {
		// Logged before any checks, so refused renames are recorded too.
		UIInteractionLogger.INSTANCE.info(logger, "rename triggered");
		// Only the first object is renamed, even when more are selected.
		McmObject selectedObject = selectedObjects.get(0);
		if (selectedObject.getObjectType() == McmObjectType.Document) {
			// Versioned documents get a toast and no dialog.
			boolean isVersioned = VersionHandler.isVersionedDocument(selectedObject);

			// rename of versioned documents is not allowed
			if (isVersioned) {
				Toast.makeText(activity, R.string.rename_not_allowed, Toast.LENGTH_SHORT)
						.show();
				UIInteractionLogger.INSTANCE
						.info(logger, "rename ignored for versioned document");
			} else {
				RenameItemsDialog.show(activity, R.string.dialog_rename_file_title, true,
						selectedObjects.get(0));
			}
		} else if (selectedObject.getObjectType() == McmObjectType.Folder) {
			// Objects that are neither documents nor folders get no dialog.
			RenameItemsDialog.show(activity, R.string.dialog_rename_folder_title, true,
					selectedObjects.get(0));
		}
	}

	/**
	 * Allowed if the first selected object, the one handle renames, allows updating
	 * properties. An empty selection is not allowed.
	 */
	@Override
	public boolean isActionAllowed(final List<McmObject> selectedObjects) {
		boolean isEnabled = false;
		if (!selectedObjects.isEmpty()) {
			isEnabled = selectedObjects.get(0).isUpdatePropertiesAllowed();
		}
		return isEnabled;
	}

	@Override
	public void performActionAfterDownload(final List<McmObject> selectedObjects) {
		// Logs the names joined by ", ", such as "a.txt, b.txt"; no rename happens here.
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			for (McmObject object : selectedObjects) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(object.getName());
			}
			logger.debug("Performing action {} on objects {}",
					ActionType.ACTION_RENAME,
					buf);
		}
	}

	@Override
	public Integer getID() {
		return R.id.menu_rename;
	}

}
