package com.sap.mcm.android.app;

import android.content.Context;

import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.persistence.ContentPersistence;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.FileUtility;

import org.slf4j.Logger;

/**
 * Used to manage document storage.
 */
public abstract class DocumentStorageManager {
	private static final Logger logger = LogManager.getLogger(DocumentStorageManager.class);
	
	
	
	/**
	 * Return an indication as whether the use of SD card storage is enabled.
	 * @return true if enabled, false otherwise.
	 */
	public static boolean isSdCardEnabled() {
		// True means documents currently live on the SD card. moveDocumentStorage flips this
		// value.
		return SettingsManager.getInstance().getBool("device.removableStorage.userEnabled");
	}
	
	/**
	 * Method used to determine whether sd card storage is available.
	 * @param context Application context.
	 * @return true if available, false otherwise.
	 */
	public static boolean isSdCardAvailable(Context context) {
		// Requires both that no setting disables removable storage and that the card is actually
		// present.
		return (!SettingsManager.getInstance().getBool("device.removableStorage.disabled"))
				&& SdCardManager.getInstance().isSdCardAvailable(context);		
	}
	
	/**
	 * Used to get disk usage.
	 * @return - application disk size usage.
	 */
	public static long getDiskUsage() {
		ContentPersistence persistence = PersistenceFactory.getContentPersistence();
		
		String syncedPath = persistence.getDataDirectory("synced");
		String cachedPath = persistence.getDataDirectory("cached");
		String downloadedPath = persistence.getDataDirectory("downloaded");
		
		// Counts only synced, cached and downloaded data in the currently selected location.
		return (FileUtility.getDirectorySize(syncedPath) + FileUtility.getDirectorySize(cachedPath) + FileUtility.getDirectorySize(downloadedPath));
	}
	
	/**
	 * Moves all documents from one storage location to another.
	 * 
	 * Note that this method requires the repository threads to be stopped so 
	 * that it can properly take care of copying any downloaded files too.
	 */
	public static void moveDocumentStorage() {
		// The current setting names the source, and the destination is always the other location.
		// All copying runs on the calling thread.
		boolean isSdCardEnabled = isSdCardEnabled();
		
		if (isSdCardEnabled) {
			logger.debug("Moving documents from SD card to internal storage ...");
		} else {
			logger.debug("Moving documents from internal storage to SD card ...");
		}
		
		// First obtain current directories in use.
		ContentPersistence persistence = PersistenceFactory.getContentPersistence();
		
		// Obtain the directory of the current storage location based on the current setting.
		String syncedSourcePath = persistence.getDataDirectory("synced", isSdCardEnabled);
		String syncedDestinationPath = persistence.getDataDirectory("synced", !isSdCardEnabled);

		String cachedSourcePath = persistence.getDataDirectory("cached", isSdCardEnabled);
		String cachedDestinationPath = persistence.getDataDirectory("cached", !isSdCardEnabled);
				
		String downloadedSourcePath = persistence.getDataDirectory("downloaded", isSdCardEnabled);
		String downloadedDestinationPath = persistence.getDataDirectory("downloaded", !isSdCardEnabled);
		
		// Stop repository threads.
		logger.debug("Stopping any running content threads ...");
		// Must happen before copying so no thread writes or downloads files mid-move.
		RepositoryManager.getInstance().stopRepositoryContentThreads();
		
		// Clear out any data in the destination before we copy to it.
		logger.debug("Clearing out any old data in the destination storage location ...");
		// Cleared first so files left from an earlier move are not mixed into the copy.
		FileUtility.deleteDirectory(syncedDestinationPath);
		FileUtility.deleteDirectory(cachedDestinationPath);
		FileUtility.deleteDirectory(downloadedDestinationPath);
		
		// Now copy the entire contents of the directories within the destination storage location.
		logger.debug("Copying documents from source to destination storage location ...");

		FileUtility.copyDirectory(syncedSourcePath, syncedDestinationPath);
		FileUtility.copyDirectory(cachedSourcePath, cachedDestinationPath);
		FileUtility.copyDirectory(downloadedSourcePath, downloadedDestinationPath);
		
		// Update the setting which indicates whether SD card storage is enabled
		// after copying (this is how the persistence layer will know to change its
		// locations to match this change).
		SettingsManager.getInstance().setBool("device.removableStorage.userEnabled", !isSdCardEnabled);
		
		// Now lastly delete the source location.
		logger.debug("Deleting documents from source storage location ...");
		// Deleted after the setting switch, so persistence already points at the destination.
		FileUtility.deleteDirectory(syncedSourcePath);
		FileUtility.deleteDirectory(cachedSourcePath);
		FileUtility.deleteDirectory(downloadedSourcePath);
		
		// Restart threads
		logger.debug("Starting content threads back up ...");
		// Restarted last so the threads pick up the new location.
		RepositoryManager.getInstance().startRepositoryContentThreads();
	}
}
