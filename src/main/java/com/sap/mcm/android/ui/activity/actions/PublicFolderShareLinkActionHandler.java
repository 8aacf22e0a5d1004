/*
 * Shares a link to the first selected folder through an app chooser. handle builds the share
 * intent, shows the chooser and starts the chosen app unless the user cancels; if content is
 * required it also starts downloads and queues the action while they run.
 * performActionAfterDownload only logs, so the link is shared once, from handle. The action is
 * refused while any selected object has an upload pending.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.content.Intent;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.IntentChooserDialog;
import com.sap.mcm.android.util.UiUtility;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PublicFolderShareLinkActionHandler extends AbstractActionHandler implements IActionHandler {

	private static final Logger logger = LogManager
			.getLogger(PublicFolderShareLinkActionHandler.class);

	public PublicFolderShareLinkActionHandler(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handle(
			final ArrayList<McmObject> selectedObjects,
			final boolean requiresDocumentContents,
			final IActionHandlerInvokerState handlerState) {
		// The first object must be a folder.
		Intent intent = UiUtility.INSTANCE
				.getIntentForShareLinkToPublicFolder((McmFolder) selectedObjects
						.get(0));
		// With no intent no chooser is shown, but the download step below still runs.
		if (intent != null) {
			String title = activity.getResources().getString(R.string.title_share_link_in);
			IntentChooserDialog.show(this.activity, intent, title,
					new IntentChooserDialog.IntentChooserDialogListener() {
						@Override
						public void onIntentChooserResult(final Intent chosenIntent,
								final boolean cancel) {
							// A cancelled chooser starts nothing.
							if (!cancel) {
								PublicFolderShareLinkActionHandler.this.activity.startActivity(chosenIntent);
							}
						}
					});
		}
		// The action is queued only while a download is still running after the request.
		if (requiresDocumentContents) {
			downloadAllRequiredContent(selectedObjects);
			if (isDownloading()) {
				queueAction(ActionType.ACTION_PUBLIC_FOLDER_SHARE_LINK,
						selectedObjects, handlerState);
			}
		}
	}

	@Override
	public boolean isActionAllowed(final List<McmObject> selectedObjects) {
        boolean shareLinkAllowed = true;
        // Stops at the first object with a pending upload; an empty selection is allowed.
        for (final McmObject selectedObject : selectedObjects) {
            if (selectedObject.isUploadPending()) {
                shareLinkAllowed = false;
                break;
            }
        }
        return shareLinkAllowed;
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
			logger.debug("Performing action {} on objects {}",
					ActionType.ACTION_PUBLIC_FOLDER_SHARE_LINK,
					buf);
		}
	}

	@Override
	public Integer getID() {
		return R.id.menu_copy_link_for_shared_folder;
	}
}
