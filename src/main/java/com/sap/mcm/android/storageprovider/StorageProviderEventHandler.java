package com.sap.mcm.android.storageprovider;

import android.content.Context;
import android.provider.DocumentsContract;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.NetworkState;
import com.sap.mcm.android.event.NetworkStateChangedEvent;
import com.sap.mcm.android.event.RepositoryRefreshCompletedEvent;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * Turns the app's events into what the document provider's clients see: refreshed listings,
 * finished downloads, a new refresh when the network returns.
 */
public class StorageProviderEventHandler {

	private static final Logger logger = LogManager.getLogger(StorageProviderEventHandler.class);

	/**
	 * When the refresh of the folder being listed ends, the picker is told to query its children
	 * again, through the URI the listing's cursor watches.
	 */
	public void handleFolderRefresh(Event event, Context context, McmFolder currentFolder) {
		MetadataTaskStatusEvent statusEvent = (MetadataTaskStatusEvent) event;
		MetadataTaskStatus status = statusEvent.getTaskStatus();
		boolean finished = status == MetadataTaskStatus.Completed || status == MetadataTaskStatus.Failed;
		if (finished && currentFolder != null && currentFolder.getId().equals(statusEvent.getObjectId())) {
			logger.debug("Refresh of {} ended: {}", currentFolder.getName(), status);
			context.getContentResolver().notifyChange(
					DocumentsContract.buildChildDocumentsUri(StorageProviderManager.AUTHORITY, currentFolder.getId()), null);
		}
	}

	/**
	 * A completed refresh of the repositories may change what the root shows.
	 */
	public void handleRepositoryRefresh(Event event, Context context) {
		RepositoryRefreshCompletedEvent refreshEvent = (RepositoryRefreshCompletedEvent) event;
		if (refreshEvent.getTaskStatus() == MetadataTaskStatus.Completed) {
			StorageProviderNotificationsFactory.notifyRoot(context.getContentResolver());
		}
	}

	/**
	 * Releases the provider thread waiting for the document's download once the transfer stops,
	 * whether it completed or not; a download that did not complete is reported to the user.
	 */
	public void handleDocumentDownloadStatus(Event event, Context context, CountDownLatch signal, McmDocument currentDocument) {
		DocumentDownloadStatusEvent statusEvent = (DocumentDownloadStatusEvent) event;
		TransferStatus status = statusEvent.getStatus();
		if (currentDocument == null || !currentDocument.getId().equals(statusEvent.getDocumentId())) {
			return;
		}
		if (status == TransferStatus.Queued || status == TransferStatus.Starting || status == TransferStatus.InProgress) {
			return;
		}
		if (status != TransferStatus.Completed && statusEvent.getDirection() == TransferDirection.download) {
			logger.info("Download of {} ended with {}", currentDocument.getName(), status);
			StorageProviderNotificationsFactory.showMessage(R.string.document_download_failed, context);
		}
		if (signal != null) {
			signal.countDown();
		}
	}

	/**
	 * A returning network refreshes the folder being listed.
	 */
	public void handleNetworkState(Event event, McmFolder currentFolder) {
		NetworkStateChangedEvent networkEvent = (NetworkStateChangedEvent) event;
		if (networkEvent.getNetworkState() == NetworkState.Connected && currentFolder != null
				&& StorageProviderUtility.isCredentialsValid()) {
			currentFolder.refreshChildren(true, false);
		}
	}
}
