/*
 * Runs the open-in-another-app action for one document: handle shows an app chooser, and its
 * result either opens local content at once or queues the action and requests a download. When the
 * download finishes, performActionAfterDownload reuses the intent kept in the static queuedIntent.
 * Opening goes through a decrypt dialog; on success the document is recorded in the invoker state
 * for later deletion and the viewer is started for a result. isActionAllowed gates the action and
 * shows an alert for most refusals.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.persistence.FileCopyListener;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.ActivityCodes;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.DecryptDialog;
import com.sap.mcm.android.ui.dialog.OpenInDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Action Handler implementation for «Open In» action .
 */
public class OpenInActionHandler extends AbstractActionHandler implements IActionHandler,
		OpenInDialog.OpenInDialogListener {

	private static final Logger logger = LogManager.getLogger(OpenInActionHandler.class);

	/**
	 * Static, so every instance shares it: it holds the app intent chosen before a download, and
	 * the last one queued is the one performActionAfterDownload opens.
	 */
	private static Intent queuedIntent;
	/**
	 * Saved by handle and read later by the decrypt callback and by queueAction, so handle must
	 * run before either.
	 */
	private IActionHandlerInvokerState handlerInvokerState;

	public OpenInActionHandler(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handle(
			final ArrayList<McmObject> selectedObjects,
			final boolean requiresDocumentContents,
			final IActionHandlerInvokerState handlerState) {
		this.handlerInvokerState = handlerState;
		McmDocument document = (McmDocument) selectedObjects.get(0);
		// Only the first selected object is used and it must be a document; the chooser reports
		// back through onOpenInDialogResult.
		OpenInDialog.show(this.activity, document, this);
	}

	@Override
	public boolean isActionAllowed(final List<McmObject> selectedObjects) {
        // Any object with a pending upload refuses the action with no alert.
        boolean openInAllowed = false;
        for (final McmObject object : selectedObjects) {
            if (object.isUploadPending()) {
                return openInAllowed;
            }
        }
		final McmDocument document = (McmDocument) selectedObjects.get(0);
		final DocumentPolicy policy = document.getPolicy();
		// Checks run in order and only the first failing one shows its alert: policy, then
		// offline, then invalid credentials, then no viewer. The network and credential checks
		// only refuse when the content is not already stored locally.
		if (policy.isOpenInDisabled()) {
			String msg = activity.getResources()
					.getString(R.string.error_open_not_allowed, policy.getDisplayName());
			com.sap.mcm.android.ui.dialog.Alert.show(this.activity, msg);
		} else if (!ApplicationManager.getInstance().isNetworkConnected()
				&& !document.contentExists()) {
			com.sap.mcm.android.ui.dialog.Alert.show(this.activity,
					R.string.error_cannot_perform_action_when_offline);
        } else if (!ApplicationManager.getInstance().isCredentialsValid()
                && !document.contentExists() ) {
            com.sap.mcm.android.ui.dialog.Alert.show(this.activity,
                    R.string.error_cannot_perform_action_when_credentials_invalid);
		} else if (!OpenInDialog.externalViewerExists(document)) {
			com.sap.mcm.android.ui.dialog.Alert.show(this.activity, R.string.error_no_external_viewer);
		} else {
            openInAllowed = true;
		}
        return openInAllowed;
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
					ActionType.ACTION_OPEN_IN,
					buf);
		}

		// Opens the first document with the intent saved before the download; if none was saved,
		// openDocumentExternally does nothing.
		McmDocument document = (McmDocument) selectedObjects.get(0);
		openDocumentExternally(document, queuedIntent);
	}

	private void openDocumentExternally(final McmDocument document, final Intent targetIntent) {
		// Does nothing unless there is an intent and the content is local. The read flag is set
		// and saved only when it changes.
		if (targetIntent != null && document.contentExists()) {
			if (!document.isRead()) {
				document.setIsRead(true);
				document.update();
			}
			decryptAndOpenDocument(document, ActivityCodes.REQUEST_OPEN_IN, targetIntent);
		}
	}

	private void decryptAndOpenDocument(final McmDocument document, final int requestCode,
			final Intent intent) {
		DecryptDialog.show(activity, document, new DecryptDialog.DecryptDialogListener() {
			@Override
			public void onDecryptCompleted(final List<McmDocument> documents,
					FileCopyListener.FileCopyResult result) {
				// A null result is treated as a copy error, so the error alert is shown and no
				// viewer is opened.
				if (result == null) {
					// Any error should open an error dialog and not open the
					// viewer.
					result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
				}
				// With no activity on screen no viewer is started, and a successful decrypted copy
				// is deleted at once rather than left on disk.
				if (!ApplicationManager.getInstance().isAnActivityVisible()) {
					// Delete unencrypted file so that stale file is not left
					// behind.
					if (result == FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS && document != null) {
						document.deleteUnencrypted();
					}
				} else if (result == FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS) {
					// Replaces any earlier list, so only this document is marked for deletion of
					// its decrypted copy.
					handlerInvokerState.setDocumentsToDelete(new ArrayList<McmDocument>(1));
					handlerInvokerState.getDocumentsToDelete().add(document);
					PerformanceManager.getInstance().stopInteractionStep(
							"List item Clicked: " + document.getName());
					activity.startActivityForResult(intent, requestCode);
					// The log line reads the intent's component, so the intent is expected to name
					// one.
					logger.debug(String.format("Opening document %s with MIME type %s in %s",
							document.getName(), document.getMimeType(), intent.getComponent()
									.getClassName()));
				} else if (result == FileCopyListener.FileCopyResult.FILE_COPY_ERROR) {
					com.sap.mcm.android.ui.dialog.Alert.show(activity,
							R.string.error_copy_unencrypted_failed);
					logger.error("Error while preparing this file for viewing", document);
				}
			}
		});
	}

	@Override
	public void onOpenInDialogResult(final Intent intent, final McmDocument document) {
		// A null intent ends the action with nothing done.
		if (intent != null) {
			if (document.contentExists()) {
				openDocumentExternally(document, intent);
			} else {
				ApplicationManager applicationManager = ApplicationManager.getInstance();
				final boolean downloadAllowedOnNetwork = applicationManager.isAutomaticSyncAllowed();
				// When automatic sync is not allowed on the current network, only files over the
				// cellular size limit need the user's consent; smaller ones download straight
				// away.
				if (!downloadAllowedOnNetwork) {
					//For Cellular, we check the size of the document and then check if user is allowed to download.
					if (applicationManager.isFileSizeExceedingCellularNetworkThreshold(document
							.getContentLength())) {
						// Set before the alert so the handler reports a download in progress while
						// the user decides; Cancel clears it again.
						setDownloading(true);
						Alert.show(activity,
								R.string.title_network_usage,
								activity.getString(R.string.text_network_usage),
								Alert.AlertButtons.ALERT_OK_CANCEL,
								false,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface paramDialog,
											final int paramWhich) {
										if (paramWhich == DialogInterface.BUTTON_POSITIVE) {
											completeOpenInAction(intent, document);
										} else if (paramWhich == DialogInterface.BUTTON_NEGATIVE) {
											logger.warn("Unable to download "
													+ document.getName()
													+ " since file size is greater than specified limit.");
											setDownloading(false);
										}
									}
								});
					} else {
						completeOpenInAction(intent, document);
					}
				} else {
					//Download is allowed on the current network.
					completeOpenInAction(intent, document);
				}

			}
		}
	}

	private void completeOpenInAction(final Intent intent, final McmDocument document) {
		// The intent and the queued action are stored before the download is requested, so
		// performActionAfterDownload can find the intent when it runs.
		queuedIntent = intent;
		queueAction(document);
		document.requestDownload();
	}

	private void queueAction(final McmDocument document) {
		List<McmObject> selectedDocuments = new ArrayList<McmObject>(1);
		selectedDocuments.add(document);
		queueAction(ActionType.ACTION_OPEN_IN, selectedDocuments, handlerInvokerState);
	}

	@Override
	public Integer getID() {
		return R.id.menu_open_in;
	}
}
