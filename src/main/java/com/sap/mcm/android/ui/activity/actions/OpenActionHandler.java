package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.content.Intent;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.MimeTypes;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.persistence.FileCopyListener;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.activity.viewers.ViewImageActivity;
import com.sap.mcm.android.ui.activity.viewers.ViewSLCActivity;
import com.sap.mcm.android.ui.activity.viewers.ViewVideoActivity;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.DecryptDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Action handler for «Open»: downloads the document if its content is not on the device yet,
 * decrypts it and shows it in the in-app viewer for its type (image, video or audio, SLC).
 */
public class OpenActionHandler extends AbstractActionHandler implements IActionHandler {

	private static final Logger logger = LogManager.getLogger(OpenActionHandler.class);

	/**
	 * Request code of the viewer; on its return the invoker deletes the decrypted copy.
	 */
	private static final int OPEN_REQUEST_CODE = 1;

	private IActionHandlerInvokerState handlerInvokerState;

	public OpenActionHandler(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the first selected document. Its content is downloaded first when missing (after the
	 * user agrees above the cellular limit); the open is then queued and runs from
	 * {@link #performActionAfterDownload}.
	 */
	@Override
	public void handle(final ArrayList<McmObject> selectedObjects, final boolean requiresDocumentContents,
			final IActionHandlerInvokerState handlerState) {
		this.handlerInvokerState = handlerState;
		downloadAllRequiredContent(selectedObjects);
		if (isDownloading()) {
			queueAction(ActionType.ACTION_OPEN, selectedObjects, handlerState);
		} else {
			performActionAfterDownload(selectedObjects);
		}
	}

	/**
	 * Returns false with no alert if any selected object has an upload pending. Otherwise the
	 * checks run in order: policy, offline without local content, invalid credentials without
	 * local content. The first one that fails shows its alert and returns false.
	 */
	@Override
	public boolean isActionAllowed(final List<McmObject> selectedObjects) {
		for (final McmObject object : selectedObjects) {
			if (object.isUploadPending()) {
				return false;
			}
		}
		boolean openAllowed = false;
		final McmDocument document = (McmDocument) selectedObjects.get(0);
		final DocumentPolicy policy = document.getPolicy();
		if (policy != null && policy.isOpenDisabled()) {
			Alert.show(activity, activity.getResources().getString(R.string.error_open_not_allowed,
					policy.getDisplayName()));
		} else if (!ApplicationManager.getInstance().isNetworkConnected() && !document.contentExists()) {
			Alert.show(activity, R.string.error_cannot_perform_action_when_offline);
		} else if (!ApplicationManager.getInstance().isCredentialsValid() && !document.contentExists()) {
			Alert.show(activity, R.string.error_cannot_perform_action_when_credentials_invalid);
		} else {
			openAllowed = true;
		}
		return openAllowed;
	}

	@Override
	public void performActionAfterDownload(final List<McmObject> selectedObjects) {
		setDownloading(false);
		McmDocument document = (McmDocument) selectedObjects.get(0);
		if (document.contentExists()) {
			openDocument(document);
		}
	}

	/**
	 * Marks the document read, decrypts it and starts its viewer once the copy is ready.
	 */
	private void openDocument(final McmDocument document) {
		final Intent viewerIntent = createViewerIntent(document);
		if (viewerIntent == null) {
			logger.warn("No in-app viewer for {} of type {}", document.getName(), document.getMimeType());
			Alert.show(activity, R.string.error_no_external_viewer);
			return;
		}
		if (!document.isRead()) {
			document.setIsRead(true);
			document.update();
		}
		DecryptDialog.show(activity, document, new DecryptDialog.DecryptDialogListener() {
			@Override
			public void onDecryptCompleted(final List<McmDocument> documents, FileCopyListener.FileCopyResult result) {
				if (result == null) {
					// Any error opens an error dialog and not the viewer.
					result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
				}
				if (!ApplicationManager.getInstance().isAnActivityVisible()) {
					// Nothing to show the document in: the decrypted copy is not left behind.
					if (result == FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS) {
						document.deleteUnencrypted();
					}
				} else if (result == FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS) {
					if (handlerInvokerState != null) {
						// The invoker deletes the decrypted copy when the viewer returns.
						handlerInvokerState.setDocumentsToDelete(new ArrayList<McmDocument>(1));
						handlerInvokerState.getDocumentsToDelete().add(document);
					}
					PerformanceManager.getInstance().stopInteractionStep("List item Clicked: " + document.getName());
					logger.debug("Opening document {} with MIME type {} in {}", document.getName(),
							document.getMimeType(), viewerIntent.getComponent().getShortClassName());
					activity.startActivityForResult(viewerIntent, OPEN_REQUEST_CODE);
				} else if (result == FileCopyListener.FileCopyResult.FILE_COPY_ERROR) {
					Alert.show(activity, R.string.error_copy_unencrypted_failed);
					logger.error("Error while preparing {} for viewing", document.getName());
				}
			}
		});
	}

	/**
	 * The in-app viewer for the document's type, null when the app has none.
	 */
	private Intent createViewerIntent(final McmDocument document) {
		String mimeType = document.getMimeType();
		Intent intent = null;
		if (MimeTypes.isSupportedImageType(mimeType)) {
			intent = ViewImageActivity.createIntent(activity, document);
		} else if (MimeTypes.isSupportedVideoType(mimeType)) {
			intent = ViewVideoActivity.createIntent(activity, document, false);
		} else if (MimeTypes.isSupportedAudioType(mimeType)) {
			intent = ViewVideoActivity.createIntent(activity, document, true);
		} else if (MimeTypes.isSupportedArchiveType(mimeType, document.getName())
				|| MimeTypes.isSupportedSLCType(mimeType)) {
			intent = ViewSLCActivity.createIntent(activity, document);
		}
		return intent;
	}

	/**
	 * Open has no menu item of its own; it runs when a document row is tapped.
	 */
	@Override
	public Integer getID() {
		return null;
	}
}
