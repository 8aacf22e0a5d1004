/*
 * Supports action handlers that need document content on the device before they can act.
 * downloadAllRequiredContent sorts the selected documents into those already stored and those
 * still to fetch, adding up the size of the ones to fetch. When automatic sync is not allowed on
 * the current network and that total exceeds the cellular threshold, it asks for confirmation in
 * an OK/Cancel alert before requesting any download. The downloading flag is shared by that
 * method, the alert callback and the download helpers, and reports whether downloads were
 * requested. queueAction records an action and a copy of its objects on the invoker state so they
 * can run once downloads finish.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.Alert;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class AbstractActionHandler {
	private static final Logger logger = LogManager
			.getLogger(AbstractActionHandler.class);
	protected Activity activity = null;
	private List<McmObject> downloadedObjects = new ArrayList<McmObject>();
	private boolean downloading;

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	/**
	 * Returns true when at least one download was requested or a confirmation alert is still open.
	 * Returns false when every selected document already has content or the list holds no
	 * documents; objects that are not documents are ignored.
	 */
	protected boolean downloadAllRequiredContent(List<McmObject> selectedObjects) {
		// Reset first so a value left by an earlier call, or set through setDownloading, does not
		// leak into this result.
		downloading = false;

		ApplicationManager applicationManager = ApplicationManager
				.getInstance();
		boolean downloadAllowedOnNetwork = applicationManager
				.isAutomaticSyncAllowed();

		final ArrayList<McmObject> documentsToBeDownloaded = new ArrayList<McmObject>();
		long totalSizeOfDocumentListToBeDownloaded = 0;

		// Iterate thro each object and prepare the list of files that needs to be downloaded
		for (McmObject object : selectedObjects) {
			if (object.getObjectType() == McmObjectType.Document) {
				McmDocument document = (McmDocument) object;
				if (!document.contentExists()) {				
					documentsToBeDownloaded.add(document);
					
					//For files that needs to be downloaded, 
					//check for the file size. This will be using if Download over cellular is not supported
					totalSizeOfDocumentListToBeDownloaded += document.getContentLength();
				} else {										
					downloadedObjects.add(document);				
				}
			}
		}

		//To check if download over cellular is supported
		if (!downloadAllowedOnNetwork) {			
			if (applicationManager
					.isFileSizeExceedingCellularNetworkThreshold(totalSizeOfDocumentListToBeDownloaded)) {
				//Download is prevented. So get user confirmation with threshold set at settings
				downloading = true;
				Alert.show(activity, R.string.title_network_usage, activity
						.getString(R.string.text_network_usage,
								SettingsManager.getInstance().getInt("fileSizeThreshold")),
						Alert.AlertButtons.ALERT_OK_CANCEL				
						, false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									downloadAllDocuments(documentsToBeDownloaded);
								} else if (which == DialogInterface.BUTTON_NEGATIVE) {
									// After Cancel the documents stay missing, so the flag is
									// cleared; the true already returned to the caller is not
									// revised.
									downloading = false;
								}

							}

						});
			} else {				
				// Within the threshold, or with an empty list, downloads are requested at once.
				downloadAllDocuments(documentsToBeDownloaded);
			}
		} else {			
			downloadAllDocuments(documentsToBeDownloaded);
		}
		
		return downloading;
	}

	/**
	 * The flag is set after the request is made, without checking whether the request took effect.
	 */
	private void downloadDocument(McmDocument document) {
		document.requestDownload();
		downloading = true;
	}

	private void downloadAllDocuments(List<McmObject> documentsList) {
		for (McmObject obj : documentsList) {
			McmDocument document = (McmDocument) obj;
			downloadDocument(document);
			// Documents are recorded at request time, not when their download completes.
			downloadedObjects.add(document);
		}
	}

	protected void queueAction(ActionType action, List<McmObject> objects,
			IActionHandlerInvokerState actionHandlerInvoker) {
		synchronized (this) {
			actionHandlerInvoker.setQueuedAction(action);
			// The list is copied so later changes to the caller's list do not alter the queued
			// objects.
			actionHandlerInvoker.setQueuedObjects(new ArrayList<McmObject>(
					objects));
		}

		// Names are joined only when debug logging is on, so the loop costs nothing otherwise.
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			for (McmObject object : objects) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(object.getName());
			}
			logger.debug("Queued action {} on objects {}", action, buf);
		}
	}

	/**
	 * ActionHandlerInvoker calls this once every queued document has content.
	 */
	public void performActionAfterDownload(List<McmObject> selectedObjects) {
		// Empty by default so that subclasses that do not need downloaded
		// content do not have to implement it
	}
}
