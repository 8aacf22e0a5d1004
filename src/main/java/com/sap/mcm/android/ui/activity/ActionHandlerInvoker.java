/*
 * Links the action panel dialogs to the action handlers and holds an action queued until its
 * downloads finish. onActionClicked builds a handler, rejects empty selections and, except for
 * delete and rename, objects still waiting to upload. It may first ask about SD-card storage and
 * check free disk space, then calls handle, which can queue an action and objects through the
 * IActionHandlerInvokerState setters. onDocumentDownloadStatus watches download events; once every
 * queued document has content it runs performActionAfterDownload and clears the queue, and a
 * failed download also clears it. The queued action, queued objects and documentsToDelete survive
 * activity recreation through saveInstanceState and the constructor, and onActivityResult removes
 * unencrypted copies after another activity returns.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.DocumentStorageManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.ui.dialog.ActionPanelDialog;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.LinkActionPanelDialog;
import com.sap.mcm.android.util.FileUtility;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ActionHandlerInvoker implements ActionPanelDialog.ActionPanelDialogListener,
		LinkActionPanelDialog.LinkActionPanelDialogListener, IActionHandlerInvokerState {
	private static final Logger logger = LogManager
			.getLogger(ActionHandlerInvoker.class);
	private static final String KEY_QUEUED_ACTION = "queuedAction";
	private static final String KEY_QUEUED_OBJECTS = "queuedObjects";
	private static final String KEY_DOCUMENTS_TO_DELETE = "documentsToDelete";
	private final Activity activity;
	private ActionType queuedAction;
	private ArrayList<McmObject> queuedObjects;
	private ArrayList<McmDocument> documentsToDelete;
	private IActionHandler currentActionHandler = null;

	@SuppressWarnings("unchecked")
	public ActionHandlerInvoker(Activity activity, Bundle saveInstanceState) {
		this.activity = activity;

		// The handler itself is not saved, so it is rebuilt from the restored action type.
		if (saveInstanceState != null) {
			int restoredActionIndex = saveInstanceState.getInt(KEY_QUEUED_ACTION,
					-1);
			if (restoredActionIndex != -1) {
				// The action is saved as its ordinal, so restoring by index relies on ActionType
				// keeping the same order; -1 means nothing was queued.
				queuedAction = ActionType.values()[restoredActionIndex];
				currentActionHandler = ActionHandlerFactory.getActionHandler(
						queuedAction, activity);
				queuedObjects = (ArrayList<McmObject>) saveInstanceState
						.getSerializable(KEY_QUEUED_OBJECTS);
			}

			documentsToDelete = (ArrayList<McmDocument>) saveInstanceState
					.getSerializable(KEY_DOCUMENTS_TO_DELETE);
		}
	}

	/**
	 * Queued objects are written only with an action, matching the constructor, which reads them
	 * only when an action index is present.
	 */
	public void saveInstanceState(Bundle outState) {
		synchronized (this) {
			if (queuedAction != null) {
				outState.putInt(KEY_QUEUED_ACTION, queuedAction.ordinal());
				outState.putSerializable(KEY_QUEUED_OBJECTS, queuedObjects);
			}
		}

		if (documentsToDelete != null) {
			outState.putSerializable(KEY_DOCUMENTS_TO_DELETE, documentsToDelete);
		}
	}

	/**
	 * requestCode and resultCode do not affect the cleanup; every return triggers it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("Returned from launching another activity ({})",
				requestCode);

		if (documentsToDelete == null) {			
			logger.error("The documentsToDelete is null. Unencrypted files will not be cleaned up.");
		} else {
			long cacheSize = SettingsManager.getInstance().getLong(
					"cache.size.maximum");
			try {
				// A cache maximum of 0 is treated as caching disabled.
				boolean isCacheSizeZero = (cacheSize == 0) ? true : false;
				for (McmDocument document : documentsToDelete) {
					// Content is removed only when caching is off and the document is not
					// synchronized; any other document keeps its content.
					if (isCacheSizeZero && !document.isSynchronized()) {
						logger.debug("document deleted as cache is disabled and document is not synchronized",
								document);
						// Delete only if not synchronized as synchronized
						// files need to be stored in downloaded folder
						document.deleteContent();
					}
					// The unencrypted copy is deleted for every document, whatever the cache
					// setting.
					document.deleteUnencrypted();
					logger.debug("Document deleted as open/open in actions are completed",
							document);
				}
			} catch (Exception e) {
				logger.error(
						"Failed to clear out unencrypted files after returning from activity",
						e);
			}
			// Cleared so a later activity result does not repeat the cleanup.
			documentsToDelete = null;
		}
	}

	public void onDocumentDownloadStatus(DocumentDownloadStatusEvent event) {
		TransferStatus status = event.getStatus();
		// Intermediate statuses are ignored; only final statuses go on.
		if (status == TransferStatus.Queued || status == TransferStatus.Starting
				|| status == TransferStatus.InProgress) {
			return;
		}

		ActionType action = null;
		List<McmObject> objects = null;
		// Action and objects are read together under the lock so they belong to the same queued
		// request.
		synchronized (this) {
			action = queuedAction;
			objects = queuedObjects;
		}

		if (action == null) {
			return;
		}

		// Determine if the document is part of the current action
		boolean isCurrentAction = false;
		String documentId = event.getDocumentId();
		// The event is matched by document id against the queued documents only; other object
		// types are skipped.
		for (McmObject object : objects) {
			if (object.getObjectType() != McmObjectType.Document) {
				continue;
			}
			McmDocument document = (McmDocument) object;
			if (document.getId().equals(documentId)) {
				isCurrentAction = true;
				break;
			}
		}
		if (!isCurrentAction) {
			return;
		}

		// Each completion rechecks all queued documents, e.g. with three queued, the first two
		// completions find content missing and return; the third runs the action. Statuses that
		// are neither completed nor failed leave the queue in place.
		if (status == TransferStatus.Completed) {
			// Determine if all of the queued objects have been downloaded.
			boolean allDownloaded = true;
			for (McmObject object : objects) {
				if (object.getObjectType() != McmObjectType.Document) {
					continue;
				}
				McmDocument document = (McmDocument) object;
				if (!document.contentExists()) {
					allDownloaded = false;
					break;
				}
			}

			// Perform the queued action if all of the documents have been
			// downloaded.
			if (allDownloaded) {
				logger.debug("Executing queued action");
				// Uses the handler from the latest onActionClicked, or the one rebuilt in the
				// constructor.
				currentActionHandler.performActionAfterDownload(objects);
				clearQueuedAction();
			}
		} else if (status.isFailedDownload()) {
			//Clear the queued action if the download fails
			clearQueuedAction();
		}
	}

	public void showActionPanelDialog(List<McmObject> objects) {
		ActionPanelDialog.show(activity, objects, this);
	}

	public void showActionPanelDialog(List<McmObject> objects,
			McmRepositoryType type) {
		ActionPanelDialog.show(activity, objects, this, type);
	}

	public void showLinkActionPanelDialog(List<McmObject> objects) {
		LinkActionPanelDialog.show(activity, objects, this);
	}

	/**
	 * The flag lets logging happen outside the lock and only when something was actually cleared.
	 */
	public void clearQueuedAction() {
		boolean clearedFlag = false;
		synchronized (this) {
			if (queuedAction != null) {
				queuedAction = null;
				queuedObjects = null;
				clearedFlag = true;
			}
		}

		if (clearedFlag) {
			logger.debug("Cleared queued action");
		}
	}

	@Override
	public void onActionClicked(final ActionType action,
			final ArrayList<McmObject> selectedObjects,
			final boolean requiresDocumentContents) {
		logger.info("[USER INTERACTION] User clicked action: {}", action.toString());
		currentActionHandler = ActionHandlerFactory.getActionHandler(action,
				activity);

		if (selectedObjects.size() == 0) {
			logger.warn("Unable to execute action since there are no objects selected");
			return;
		}

		// Delete and rename may act on objects still waiting to upload.
		if (action != ActionType.ACTION_DELETE
				&& action != ActionType.ACTION_RENAME) {
			// Abort if any of the objects is pending upload
			for (McmObject object : selectedObjects) {
				if (object.isUploadPending()) {
					logger.warn("Unable to execute action since all objects are pending upload.");
					return;
				}
			}
		}

		// Any action queued earlier is dropped before the new one is handled.
		clearQueuedAction();

		if (currentActionHandler.isActionAllowed(selectedObjects)) {
			if (requiresDocumentContents) {
				// Ask the user about moving document storage to the SD card
				// if available and we haven't asked yet.
				final SettingsManager settings = SettingsManager.getInstance();
				// The prompt appears only while the setting is missing and an SD card is present;
				// a No answer stores false so it is not asked again, and either answer re-enters
				// this method with the same arguments.
				if (!settings.settingExists("device.removableStorage.userEnabled")
						&& DocumentStorageManager.isSdCardAvailable(activity
								.getApplicationContext())) {
					Alert.show(activity, R.string.title_use_sd_card,
							R.string.text_use_sd_card,
							Alert.AlertButtons.ALERT_YES_NO,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										DocumentStorageManager
												.moveDocumentStorage();
										logger.info("[USER INTERACTION] User enabled Removable Storage.");
									} else {
										settings.setBool(
												"device.removableStorage.userEnabled",
												false);
										logger.info("[USER INTERACTION] User disabled Removable Storage.", action.toString());
									}
									onActionClicked(action,
											selectedObjects,
											requiresDocumentContents);
								}
							});
					return;
				}

				// Determine if we already have enough space to download all of
				// the documents.
				long requiredSpace = 0;
				// Only documents without content count, e.g. two missing documents of 3 MB and 5
				// MB require 8 MB.
				for (McmObject object : selectedObjects) {
					if (object.getObjectType() == McmObjectType.Document) {
						McmDocument document = (McmDocument) object;
						if (!document.contentExists()) {
							requiredSpace += document.getContentLength();
						}
					}
				}

				String downloadedDir = PersistenceFactory.getContentPersistence()
						.getDataDirectory("downloaded");
				long availableSpace = FileUtility.getAvailableSize(downloadedDir);
				// Free space is measured on the downloaded-content directory, where downloads are
				// stored.
				if (availableSpace < requiredSpace) {
					logger.warn("Can't perform" + action.toString() + ". Not enough space on the disk.");
					Alert.show(activity,
							R.string.error_not_enough_disk_space);
					return;
				}				
			}

			// Invoke the selected action handler
			currentActionHandler.handle(selectedObjects, requiresDocumentContents,
									this);
		}
		
	}

	@Override
	public ActionType getQueuedAction() {
		return queuedAction;
	}

	/**
	 * Handlers set this through queueAction, inside their own lock.
	 */
	@Override
	public void setQueuedAction(ActionType action) {
		queuedAction = action;
	}

	@Override
	public ArrayList<McmObject> getQueuedObjects() {
		return queuedObjects;
	}

	@Override
	public void setQueuedObjects(ArrayList<McmObject> objects) {
		queuedObjects = objects;
	}

	@Override
	public ArrayList<McmDocument> getDocumentsToDelete() {
		return documentsToDelete;
	}

	@Override
	public void setDocumentsToDelete(ArrayList<McmDocument> objects) {
		// onActivityResult consumes this list and then sets it to null.
		documentsToDelete = objects;
	}
}
