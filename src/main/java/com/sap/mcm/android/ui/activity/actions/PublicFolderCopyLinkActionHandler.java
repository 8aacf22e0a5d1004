/*
 * Copies a shareable link to the first selected folder as soon as handle runs. If content is
 * required it starts the downloads and queues the action while they run; the later
 * performActionAfterDownload only logs, so the link is copied once. The action is refused while
 * any selected object still has an upload pending.
 */
package com.sap.mcm.android.ui.activity.actions;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.util.UiUtility;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PublicFolderCopyLinkActionHandler extends AbstractActionHandler implements
		IActionHandler {

	private static final Logger logger = LogManager
			.getLogger(PublicFolderCopyLinkActionHandler.class);

	@Override
	public void handle(
			final ArrayList<McmObject> selectedObjects,
			final boolean requiresDocumentContents,
			final IActionHandlerInvokerState handlerState) {
		// The first object must be a folder; the link is copied before any download starts.
		UiUtility.INSTANCE.copyLinkToPublicFolder((McmFolder) selectedObjects.get(0));
		if (requiresDocumentContents) {
			downloadAllRequiredContent(selectedObjects);
			if (isDownloading()) {
				queueAction(ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK,
						selectedObjects, handlerState);
			}
		}
	}

	@Override
	public boolean isActionAllowed(final List<McmObject> selectedObjects) {
        boolean copyLinkAllowed = true;
        // Stops at the first object with a pending upload; an empty selection is allowed.
        for (final McmObject selectedObject : selectedObjects) {
            if (selectedObject.isUploadPending()) {
                copyLinkAllowed = false;
                break;
            }
        }
        return copyLinkAllowed;
	}

	@Override
	public void performActionAfterDownload(final List<McmObject> selectedObjects) {
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			for (McmObject object : selectedObjects) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(object.getName());
			}
			// Logs the names joined by ", ", such as "Reports, Drafts"; nothing else happens after
			// the download.
			logger.debug("Performing action {} on objects {}",
					ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK,
					buf);
		}
	}

	@Override
	public Integer getID() {
		return R.id.menu_copy_link_for_shared_folder;
	}
}
