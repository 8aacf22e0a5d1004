/*
 * Stores document content as encrypted files in synced, cached and downloaded directories, and
 * makes plain copies in an unencrypted directory so the content can be opened. Each document's
 * path is built from its repository id and sanitized id, in the synced or cached area depending on
 * its synchronized flag. Downloads are written as flat "repositoryId,id" files and then moved into
 * that area. The directory fields are shared state: the unencrypted one is fixed in the
 * constructor, while refreshDirectoryPaths recomputes the other three on setting or SD card
 * events, so a path built earlier can point at the old location. Writers check that a resolved
 * path stays inside its base directory, and the trim methods enforce count, size and age limits.
 */
package com.sap.mcm.android.persistence.impl;

import android.content.Context;
import android.os.CancellationSignal;
import android.text.format.Formatter;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.SdCardManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.ImageBrandingManager;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.content.AttachmentPathHandler;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.DocumentContentChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.persistence.ContentPersistence;
import com.sap.mcm.android.persistence.FileCopyListener;
import com.sap.mcm.android.security.EncryptedFileInputStream;
import com.sap.mcm.android.security.EncryptedFileOutputStream;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.slf4j.Logger;

/**
 * EncryptedContentPersistence provides methods to encrypt/decrypt Cached,
 * Synced, Downloaded and Unencrypted documents.<br>
 * The documents are stored in the device's internal storage (and optionally on an SD card). 
 * The subdirectories are used to organize the files according to the following hierarchy. 
 * <ul>
 *   <li>/synced/{repositoryId}/{id}</li>
 *   <li>/cached/{repositoryId}/{id}</li>
 *   <li>/downloaded/{repositoryId},{id}</li>
 * </ul>
 */
public class EncryptedContentPersistence implements ContentPersistence, EventSubscriber {
    /** Logger */
    private static final Logger logger = LogManager.getLogger(EncryptedContentPersistence.class);
    /**
     * Joins repository id and document id into one file name, so each download is a single file
     * directly under the downloaded directory rather than a nested path.
     */
    private static final String FILENAME_SEPARATOR = ",";
    /**
     * Chunk size used by every copy loop in this class.
     */
    private static final int IO_BUFFER_SIZE = 4096;
    /**
     * Minimum gap between progress callbacks during an asynchronous unencrypted copy.
     */
    private static final int ON_FILE_COPY_STATUS_UPDATE_THROTTLE_TIME_MILLIS = 500;
    
    /**
     * Set by refreshDirectoryPaths and may switch between internal storage and the SD card at
     * runtime; it is null if the SD card is chosen but its app directory cannot be resolved.
     */
    private String syncedDirectory;
    private String cachedDirectory;
    private String downloadedDirectory;
    /**
     * Always on internal storage and set only once, in the constructor, so SD card changes never
     * move unencrypted copies.
     */
    private String unencryptedDirectory;
    private Context context = ApplicationManager.getInstance();

    public EncryptedContentPersistence() {
        // Passing false keeps plain-text copies off removable storage, whatever the SD card
        // settings are.
        unencryptedDirectory = getDataDirectory("unencrypted", false);
        logger.debug("Unencrypted documents directory is {}", unencryptedDirectory);
        // Must run before any path is built, because every path builder reads the synced, cached
        // and downloaded fields that it fills in.
        refreshDirectoryPaths();
        // Registers for the two events that onEvent handles, so the storage locations follow
        // setting and SD card changes without recreating the object.
        EventManager.getDefault().subscribe(this, new EventType[]{EventType.SettingChanged, EventType.SdCardStateChanged});
    }

    /**
     * Determines if the content for the document exists in either cache or synchronized storage.
     * @param document the document
     * @return <code>true</code> if the document content exists, and <code>false</code> otherwise
     */
	public boolean contentExists(McmDocument document) {
		// Checks only the area matching the document's current synchronized flag, so content still
		// sitting in the other area, or only in the downloaded area, counts as absent.
		File file = new File(getContentPath(document));
		return file.exists();
	}

	/**
	 * Retrieves the <code>Date</code> when the document content was last modified.
	 * @param document the document
	 * @return The <code>Date</code> when the document content was last modified, or
	 * <code>null</code> if the document content does not exist.
	 */
	public Date getContentLastModifiedDate(McmDocument document) {
	    Date date = null;
	    File file = new File(getContentPath(document));
        // File.lastModified returns 0 for a missing file, so the existence check is what makes the
        // result null instead of the 1970 epoch.
        if (file.exists()) {
            date = new Date(file.lastModified());
        }
	    return date;
	}
	
	/**
	 * Gets the fully qualified path of the file containing the document content.
	 * @param document the document
	 * @return the fully qualified path of the file containing the document content.
	 */
    public String getContentPath(McmDocument document) {
        String path;
        // The synchronized flag alone selects the area; moveContent must be called after the flag
        // changes so that the file follows this choice.
        if (document.isSynchronized()) {
            path = getSyncedDocumentPath(document);
        }
        else {
            path = getCachedDocumentPath(document);
        }
        return path;
    }
    
    /**
     * Moves the document content to either the cached or synchronized storage area.
     * @param document the document whose content is to be moved
     */
    public void moveContent(McmDocument document) {
        // Both paths are built up front because the direction of the move depends on the
        // synchronized flag.
        String cachedDocumentPath = getCachedDocumentPath(document);
        String syncedDocumentPath = getSyncedDocumentPath(document);

        if (document.isSynchronized()) {
        	FileUtility.moveFile(cachedDocumentPath, syncedDocumentPath);
        }
        else if (SettingsManager.getInstance().getLong("cache.size.maximum") != 0) {
        	FileUtility.moveFile(syncedDocumentPath, cachedDocumentPath);
        }
    }

    public void moveContentAfterDownload(McmDocument document) {
        // Called once a download written through getDownloadOutputStream is complete, to move it
        // from the flat downloaded name to the document's content path.
        String downloadedDocumentPath = getDownloadedPath(document);
        String contentPath = getContentPath(document);
        // Checked before the move, because after the move the target exists in both cases and
        // Insert could no longer be told apart from Update.
        boolean contentExisted = new File(contentPath).exists();
        boolean moved = FileUtility.moveFile(downloadedDocumentPath, contentPath);
        // Send event
        if (moved) {
            // Example: a document with no earlier content produces Insert, and a re-download over
            // existing content produces Update; no event is sent if the move fails.
            ChangeType changeType = contentExisted ? ChangeType.Update : ChangeType.Insert;
            DocumentContentChangedEvent event = new DocumentContentChangedEvent(document, changeType);
            event.publish();
        }
    }
    
    /**
     * Gets an encrypted input stream that can be used to read the document 
     * content from cached or synchronized storage.
     * @param document the document to be read
     * @return the input stream
     * @throws ApplicationLockedException the application is locked
     */
    public InputStream getInputStream(McmDocument document)
    throws ApplicationLockedException {
        // Reads from the same area getContentPath selects, so the document's synchronized flag
        // must match where the file actually is.
        String path = getContentPath(document);
        InputStream inputStream = null;
        try {
            // The cipher uses the document's own IV, so content can only be read back with the IV
            // it was written with.
            Cipher cipher = EncryptionManager.getInstance().createCipher(Cipher.DECRYPT_MODE,
                    document.getIV());
            inputStream = new EncryptedFileInputStream(new File(path), cipher);
        }
        catch (FileNotFoundException ex) {
            // A missing file is logged and null is returned, so callers must check for null before
            // reading.
            logger.error("Could not read document " + path, ex);
        }
        return inputStream;
    }
    
    /**
     * Gets an encrypted output stream that can be used to save the document 
     * content in cached or synchronized storage.
     * @param document the document to be saved
     * @return the output stream
     * @throws ApplicationLockedException the application is locked
     * @throws IOException 
     */
    public OutputStream getOutputStream(McmDocument document)
    throws ApplicationLockedException, IOException {
        String path = getContentPath(document);
        // Chooses the base directory the same way getContentPath chooses the area, so the
        // containment check compares the path with its own root.
        String baseDirectory = document.isSynchronized() ? syncedDirectory : cachedDirectory;
        // A document id that, after sanitizing, still resolves outside the storage root (for
        // example through "..") is refused before any directory or file is created.
        if (!isWithinDirectory(path, baseDirectory)) {
            throw new IOException("Document path is outside of its storage directory: " + path);
        }
        String parentDirectoryPath = FileUtility.getParentDirectory(path);
        // The per-repository directory may not exist yet for the first document of a repository.
        FileUtility.makeDirectory(parentDirectoryPath);
        // The last argument is false, so any existing content is replaced rather than extended.
        OutputStream outputStream = new EncryptedFileOutputStream(new File(path), document.getIV(),
        		false);
        return outputStream;
    }
    
    /**
     * Gets an encrypted output stream that can be used to save the document 
     * content in downloaded storage.
     * @param document the document to be saved
     * @param append <code>true</code> to append to an existing partial download, 
     * and <code>false</code> to start a new file
     * @return the output stream
     * @throws ApplicationLockedException the application is locked
     * @throws IOException 
     */
    public OutputStream getDownloadOutputStream(McmDocument document, boolean append)
    throws ApplicationLockedException, IOException {
        // Downloads always go to the flat downloaded file, whatever the document's synchronized
        // flag is.
        String path = getDownloadedPath(document);
        if (!isWithinDirectory(path, downloadedDirectory)) {
            throw new IOException("Document path is outside of its storage directory: " + path);
        }
        String parentDirectoryPath = FileUtility.getParentDirectory(path);
        FileUtility.makeDirectory(parentDirectoryPath);

        // These three checks decide whether the file is written as plain bytes instead of
        // encrypted.
        boolean isBrandingImage = ImageBrandingManager.getInstance().isBrandingImage(document);
        int mappingIconIndex = MimeTypeMappingManager.getInstance().indexOfMappingIcon(document);
        boolean isJSONMappingFile = MimeTypeMappingManager.getInstance().isMappingFile(document);
        // indexOfMappingIcon returns -1 when the document is not a mapping icon.
        boolean isAMDIconFile = mappingIconIndex != -1;
        // Do not encrypt image branding and mime type mappings.
        OutputStream outputStream;
        if (isBrandingImage) {
            logger.info("Branding image file {}({}) is not encrypted", document.getName(), document
                            .getId());
            // The plain FileOutputStream opens the file from the start, so the append flag only
            // affects the encrypted branch.
            outputStream = new FileOutputStream(path);
        }
        else if (isAMDIconFile || isJSONMappingFile) {
            outputStream = new FileOutputStream(path);
        }
        else {
            // With append true an interrupted download is continued at the end of the existing
            // partial file, using the same IV as before.
            outputStream = new EncryptedFileOutputStream(new File(path), document.getIV(), append);
        }
        return outputStream;
    }
    

    /**
     * Example: repository "R1" and id "42" give downloadedDirectory/R1,42, assuming
     * getValidDocumentId leaves "42" unchanged.
     */
    public String getDownloadedPath(McmDocument document) {
        StringBuilder path = new StringBuilder();
        path.append(downloadedDirectory);
        path.append(File.separator);
        path.append(document.getRepositoryId());
        path.append(FILENAME_SEPARATOR);
        path.append(StringUtility.getValidDocumentId(document.getId()));
        return path.toString();
    }
    
    /**
     * The document id gets its own directory holding a file with the document's real name, so
     * deleteUnencrypted(String) can remove the copy by deleting that one parent directory.
     */
    public String getUnencryptedPath(McmDocument document) {
        StringBuilder path = new StringBuilder();
        path.append(unencryptedDirectory);
        path.append(File.separator);
        path.append(document.getRepositoryId());
        path.append(File.separator);
        path.append(StringUtility.getValidDocumentId(document.getId()));
        path.append(File.separator);
        path.append(document.getName());
        return path.toString();
    }
    
    /**
     * Initiates the copying of the cached or synchronized document to a temporary, unencrypted
     * location. This method returns immediately, and completion is signaled by a call to
     * {@link FileCopyListener#onFileCopyCompleted(McmDocument, FileCopyListener.FileCopyResult)}
     * @param document the document to be copied
     * @param listener the listener interface that is used for progress and completion callbacks.
     */
    public void copyUnencrypted(final McmDocument document, final FileCopyListener listener) {
        // Containment and directory creation are done on the calling thread so setup failures are
        // reported before any thread starts.
        String path = getUnencryptedPath(document);
        logger.debug("Starting to copy {} to {}", document.getName(), path);
        String parentDirectoryPath = FileUtility.getParentDirectory(path);
        
        // The short-circuit skips creating directories when the path escapes the unencrypted root,
        // for example through a document name containing "..".
        boolean creationSuccess = isWithinDirectory(path, unencryptedDirectory)
                && FileUtility.makeDirectory(parentDirectoryPath);
        // On a setup failure the listener gets FILE_COPY_ERROR immediately, on the calling thread,
        // and no copy is started.
        if (!creationSuccess) {
            try {
                // A listener exception is caught and logged so it cannot reach the caller of
                // copyUnencrypted.
                listener.onFileCopyCompleted(document, FileCopyListener.FileCopyResult.FILE_COPY_ERROR);
            }
            catch (RuntimeException ex) {
                //Ignore app errors, just log them
                logger.error("Failed to call onFileCopyCompleted", ex);
            }
            return;
        }
        
        try {
            // Opened before the thread starts so a failure to create the file is reported on this
            // thread; the worker thread owns the stream from then on and closes it.
            final OutputStream os = new FileOutputStream(path);
            // The copy runs on its own thread, so progress and completion callbacks arrive on that
            // thread, not on the caller's.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    internalCopyUnencrypted(document, os, listener);
                }
            });
            // The document name in the thread name helps identify the copy in thread dumps and
            // logs.
            thread.setName("copyUnencryptedThread-" + document.getName());
            thread.start();
        }
        catch (FileNotFoundException ex) {
            // The thread is never started here, so the listener receives exactly one completion
            // call from this catch block.
            logger.error("Failed to create output file " + path, ex);
            FileCopyListener.FileCopyResult result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
            try {
                listener.onFileCopyCompleted(document, result);
            }
            catch (RuntimeException ex2) {
                //Ignore app errors, just log them
                logger.error("Failed to call onFileCopyCompleted", ex2);
            }
        }
    }

    /**
     * Decrypts the content into the already opened output stream, reports throttled progress,
     * closes both streams, cleans up on failure, and always ends with one onFileCopyCompleted
     * call.
     */
    private void internalCopyUnencrypted(McmDocument document,
            OutputStream outputStream, FileCopyListener listener) {
        InputStream is = null;
        long bytesTransferred = 0;
        boolean cancelled = false;
        Exception ex = null;

        try {
            // Starting at 0 makes the first chunk always report progress, because the current time
            // is far more than 500 ms past the epoch.
            long lastProgressCallTimestamp = 0;
            long start = System.nanoTime();
            is = getInputStream(document);
            byte[] buf = new byte[IO_BUFFER_SIZE];
            for (;;) {
                int bytesRead = is.read(buf);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buf, 0, bytesRead);
                bytesTransferred += bytesRead;

                long currentTime = System.currentTimeMillis();
                // Example: chunks written at 0, 300 and 600 ms after the first report give
                // callbacks at the first and third chunk only.
                if (currentTime - lastProgressCallTimestamp > ON_FILE_COPY_STATUS_UPDATE_THROTTLE_TIME_MILLIS) {
                    lastProgressCallTimestamp = currentTime;
                    boolean continueTransfer = listener.onFileCopyProgress(document,
                            bytesTransferred);
                    // Returning false from onFileCopyProgress stops the copy; the partial output
                    // is then removed below and the result is FILE_COPY_CANCEL.
                    if (!continueTransfer) {
                        cancelled = true;
                        break;
                    }
                }
            }

            if (cancelled) {
                logger.debug("Copying file {} was cancelled by user", document.getName());
            }
            else if (logger.isDebugEnabled()) {
                start = System.nanoTime() - start;
                // The elapsed time is measured with nanoTime and converted to whole milliseconds.
                long millis = start / 1000000;
                Context context = ApplicationManager.getInstance().getContext();
                String numBytes = Formatter.formatFileSize(context, bytesTransferred);
                // A copy shorter than 1 ms gives millis 0, and this branch avoids dividing by
                // zero.
                if (millis != 0) {
                    // Example: 8,192,000 bytes in 2000 ms give 8,192,000,000 / 2000 = 4,096,000
                    // bytes per second.
                    long bytesPerSecond = (bytesTransferred * 1000) / millis;
                    String rate = Formatter.formatFileSize(context, bytesPerSecond);
                    logger.debug(String.format("Copying file %s took %d ms (%s @ %s/s)",
                            document.getName(), millis, numBytes, rate));
                }
                else {
                    logger.debug(String.format("Copying file %s took %d ms (%s)",
                            document.getName(), millis, numBytes));
                }
            }
        }
        catch (IOException | ApplicationLockedException | RuntimeException ex2) {
            ex = ex2;
            logger.error("Failed to make unencrypted copy", ex2);
        }
        finally {
            // Both streams are closed in finally whatever the outcome, before the partial file is
            // deleted below.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex2) {
                    logger.warn("Failed to close input stream", ex2);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex3) {
                    logger.warn("Failed to close output stream", ex3);
                }
            }
        }

        // Cancellation is checked first below, so a copy stopped by the listener is reported as
        // cancelled rather than as an error.
        boolean success = !cancelled && ex == null;

        if (!success) {
        	// Removes the whole per-document directory so no partial plain-text copy is left
        	// behind.
        	deleteUnencrypted(document);
        }

        FileCopyListener.FileCopyResult result;
        if (success) {
        	result = FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS;
        }
        else if (cancelled) {
        	result = FileCopyListener.FileCopyResult.FILE_COPY_CANCEL;
        }
        else {
        	result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
        }
        
        try {
            // Called in every path through this method, after cleanup, so the listener sees a
            // final file state.
            listener.onFileCopyCompleted(document, result);
        }
        catch (RuntimeException ex2) {
            //Ignore app errors, just log them
            logger.error("Failed to call onFileCopyCompleted", ex2);
        }
    }

    /**
     * Deletes the unencrypted copy of the file.
     * @param document the document
     */
    public void deleteUnencrypted(McmDocument document) {
        // The path is rebuilt from the document, so this also works for copies made earlier, as
        // long as the document name has not changed.
        String path = getUnencryptedPath(document);
        // Refusing paths outside the root matters because the deletion below removes a whole
        // directory.
        if (isWithinDirectory(path, unencryptedDirectory)) {
            deleteUnencrypted(path);
        }
        else {
            logger.warn("Unencrypted path is outside of its storage directory: {}", path);
        }
    }

    /**
     * Example: base /x/cached and path /x/cached/R1/42 give true; /x/cached2/f and /x/cached
     * itself give false because the base must be followed by a separator. Canonical paths resolve
     * ".." and symbolic links before the comparison.
     */
    private static boolean isWithinDirectory(String path, String baseDirectory) {
        try {
            // String.valueOf turns a null base into the text "null", so a null directory field
            // yields a relative path instead of an exception.
            String base = new File(String.valueOf(baseDirectory)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException ex) {
            // If either path cannot be canonicalized it is treated as outside.
            return false;
        }
    }

    /**
     * Deletes the parent of the given file, which in the unencrypted layout is the per-document id
     * directory, so the file and anything beside it are removed.
     */
    private void deleteUnencrypted(String path) {
        String parentDirectory = FileUtility.getParentDirectory(path);
        FileUtility.deleteDirectory(parentDirectory);
    }

    /**
     * Deletes the document content from cached, synchronized or downloaded storage.
     * @param document the document whose content is to be deleted
     */
    public void deleteContent(McmDocument document) {
        boolean isDeleted = false;
        // The else-if chain stops at the first successful delete, so at most one of the three
        // copies is removed per call.
        if (FileUtility.deleteFile(getCachedDocumentPath(document))) {
            isDeleted = true;
        } 
        else if (FileUtility.deleteFile(getSyncedDocumentPath(document))) {
            isDeleted = true;
        } 
        else if (FileUtility.deleteFile(getDownloadedPath(document))) {
            isDeleted = true;
        } 
        // Send event only if something was deleted
        if (isDeleted) {
        	logger.info("deleted the document content :" + document.getName());
            DocumentContentChangedEvent event = new DocumentContentChangedEvent(document, ChangeType.Delete);
            event.publish();
        }
    }

    /**
     * Deletes the document content from cached and synchronized storage for a specific repository.
     * @param repository the repository
     */
    public void deleteRepositoryContents(McmRepository repository) {
    	// Covers only the synced and cached areas; downloaded files are flat "repositoryId,id"
    	// names and are not removed here.
    	FileUtility.deleteDirectory(getRepositoryDirectory(repository.getId(), true));
        FileUtility.deleteDirectory(getRepositoryDirectory(repository.getId(), false));
    }

    /**
     * Deletes all documents from cached, synchronized, downloaded and unencrypted storage.
     */
    public void deleteAllContent() {
    	logger.info("Deleting all application content ...");
        // Only the directories currently in the fields are deleted, so content left in an earlier
        // SD card or internal location is not reached.
        FileUtility.deleteDirectory(syncedDirectory);
        FileUtility.deleteDirectory(cachedDirectory);
        FileUtility.deleteDirectory(downloadedDirectory);
        FileUtility.deleteDirectory(unencryptedDirectory);
        logger.info("Deleting all application content completed");
    }

	/**
	 * Same layout as the synced path, so moveContent only swaps the root directory.
	 */
	private String getCachedDocumentPath(McmDocument document) {
		StringBuilder path = new StringBuilder();
		path.append(cachedDirectory);
		path.append(File.separator);
		path.append(document.getRepositoryId());
		path.append(File.separator);
		path.append(StringUtility.getValidDocumentId(document.getId()));
		return path.toString();
	}

	private String getSyncedDocumentPath(McmDocument document) {
	    StringBuilder path = new StringBuilder();
	    path.append(syncedDirectory);
	    path.append(File.separator);
	    path.append(document.getRepositoryId());
	    path.append(File.separator);
	    path.append(StringUtility.getValidDocumentId(document.getId()));
	    return path.toString();
	}

	/**
	 * Returns the per-repository directory in the synced or cached area; used for deleting a
	 * repository and for measuring the cache.
	 */
	private String getRepositoryDirectory(String repositoryId, boolean synced) {
	    StringBuilder path = new StringBuilder();
	    String directoryName = synced ? syncedDirectory : cachedDirectory;
	    path.append(directoryName);
        path.append(File.separator);
        path.append(repositoryId);
        return path.toString();
	}

    /**
     * Recomputes the three switchable roots from the two removable storage settings and the SD
     * card's availability; files already stored are not moved.
     */
    private void refreshDirectoryPaths() {
        // We only use the sd card directory if the user has enabled use of
        // the sd card, the sd card is available, and the option for removable
        // storage is not disabled.
        boolean useSdCard = false;
        
        boolean removableDisabled = SettingsManager.getInstance().getBool("device.removableStorage.disabled");
        boolean userEnabled = SettingsManager.getInstance().getBool("device.removableStorage.userEnabled");
        // Settings are checked first so the SD card is only queried when both settings allow it.
        if (!removableDisabled && userEnabled) {
        	SdCardManager sdManager = SdCardManager.getInstance();
            if (sdManager.isSdCardAvailable(context)) {
                useSdCard = true;
            }
        }
        
        // All three roots move together, so synced, cached and downloaded content always sits on
        // the same storage.
        if (useSdCard) {
            syncedDirectory = getDataDirectory("synced", true);
            cachedDirectory = getDataDirectory("cached", true);
            downloadedDirectory = getDataDirectory("downloaded", true);
        }
        else {
            syncedDirectory = getDataDirectory("synced", false);
            cachedDirectory = getDataDirectory("cached", false);
            downloadedDirectory = getDataDirectory("downloaded", false);
        }
        
        logger.debug("Synced documents directory is {}", syncedDirectory);
        logger.debug("Cached documents directory is {}", cachedDirectory);
        logger.debug("Downloaded documents directory is {}", downloadedDirectory);
    }

	/**
	 * Returns the directory currently in use for one of the four names; any other name logs a
	 * warning and returns null.
	 */
	public String getDataDirectory(String directoryName) {
		String path;
		if ("synced".equals(directoryName)) {
			path = syncedDirectory;
		}
		else if ("cached".equals(directoryName)) {
			path = cachedDirectory;
		}
		else if ("downloaded".equals(directoryName)) {
			path = downloadedDirectory;
		}
		else if ("unencrypted".equals(directoryName)) {
			path = unencryptedDirectory;
		}
		else {
			logger.warn("Invalid argument to getDataDirectory: {}", directoryName);
			path = null;
		}
		return path;
	}

    /**
     * Computes where a storage area would be without changing any field; refreshDirectoryPaths and
     * the constructor store the results.
     */
    public String getDataDirectory(String directoryName, boolean useSdCard) {
        String path;
        if (useSdCard) {
            SdCardManager sdCardManager = SdCardManager.getInstance();
            String sdCardPath = sdCardManager.getSdCardAppDirPath(context);
            
            // An SD card app directory that cannot be resolved gives a null path, which is stored
            // as-is by refreshDirectoryPaths.
            if (sdCardPath == null) {
                path = null;
            }
            else {
                // Synced content goes under a "files" directory and every other area under
                // "cache", on the SD card just as on internal storage.
                String parentDirName = "synced".equals(directoryName) ? "files" : "cache";
                path = sdCardPath + File.separator + parentDirName + File.separator + directoryName;
            }
        }
        else {
            if (directoryName.equals("synced")) {
                // Synced content lives in the app's files directory, while cached, downloaded and
                // unencrypted live in the cache directory, which Android may clear when storage
                // runs low.
                path = context.getFilesDir().getAbsolutePath() + File.separator + directoryName;
            }
            else {
                path = context.getCacheDir().getAbsolutePath() + File.separator + directoryName;
            }
        }
        return path;
    }

    public void trimPartialDownloads() {
        File dir = new File(downloadedDirectory);
        if (dir.exists()) {
            // A value of 0 or less turns trimming of partial downloads off.
            int maxFilesLeft = SettingsManager.getInstance().getInt("internal.maxPartialDownloads");
            if (maxFilesLeft > 0) {
                // Lists the flat "repositoryId,id" files written by getDownloadOutputStream, so
                // each file is one partial or pending download.
                File[] files = dir.listFiles();
                if (files.length > maxFilesLeft) {
                    // Sorts newest first by comparing rhs with lhs, so the files kept are the most
                    // recently modified.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                        }
                    });
                    
                    // Example: with a limit of 3 and 5 files, indexes 3 and 4, the two oldest, are
                    // deleted.
                    for (int i = maxFilesLeft; i < files.length; i++) {
                        File file = files[i];
                        if (file.delete()) {
                            logger.info("Deleted partial download {}", file.getName());
                        }
                        else {
                            logger.warn("Failed to delete partial download {}", file.getName());
                        }
                    }
                }
            }
        }
    }

    public void trimCache() {
    	// A limit of -1 means the cache is unbounded; 0 empties it; any positive value is a byte
    	// limit.
    	long maxCacheSize = SettingsManager.getInstance().getLong("cache.size.maximum");
    	if (maxCacheSize == -1) {
    		logger.debug("Cache trim not performed due to no limit specified for cache");
    	}
    	else {
    		logger.debug("Trimming cache ...");
    		long start = System.currentTimeMillis();
    		
    		// Get the current cache size
    		McmRepositoryList repositoryList = McmRepositoryFactory.getRepositories();
    		// Only plain files directly inside each known repository's cached directory are
    		// counted and can be deleted; synced content is never touched.
    		long currentCacheSize = 0;
    		ArrayList<File> ret = new ArrayList<File>();
    		for(McmRepository repo:repositoryList){
    			String repoPath = getRepositoryDirectory(repo.getId(), false);
    			File repoDir = new File(repoPath);
    			if(repoDir.exists()) {
    				File[] files = repoDir.listFiles();
        			for (File f:files) {
        				if(f.isFile()){
        					currentCacheSize += f.length();
        					ret.add(f);
        				}
        			}
    			}
    		}
    		
    		// Make sure we're over the max size (or 0) before trimming
    		if (currentCacheSize > maxCacheSize) {
    			logger.info("Max Cache Size limit reached, trimming cache.");
    			// Sorting is only needed for a positive limit, where the oldest files must go
    			// first; with 0 everything is deleted and order does not matter.
    			if(maxCacheSize > 0){
    				Collections.sort(ret, new Comparator<File>() {
    					@Override
    					public int compare(File f1, File f2) {
    						Long lastMod = Long.valueOf(f1.lastModified());
    						return lastMod.compareTo(f2.lastModified());
    					}
    				});
    			}
    			
    			// Example: limit 100 MB with files of 60, 50 and 30 MB (oldest first) gives 140
    			// MB; deleting the 60 MB file brings it to 80 MB and the loop stops.
    			for (int i = 0; i < ret.size() && currentCacheSize > maxCacheSize; i++) {
                    File file = ret.get(i);
                    logger.debug("Deleting cache file {}", file.getName());
                    long filesize = file.length();
                    boolean deleted = file.delete();
                    // The total only drops when a delete succeeds, so a file that cannot be
                    // deleted makes the loop move on to the next oldest.
                    if(deleted)
                    	currentCacheSize-=filesize;
                }
    		}
    		
    		long elapsed = System.currentTimeMillis() - start;
    		logger.debug("Trimming cache took {} ms", elapsed);
    	}
	}
    
    public void trimUnencrypted() {
        logger.debug("Trimming unencrypted files ...");
    	long start = System.currentTimeMillis();
        
    	// The setting is treated as minutes and converted to milliseconds below; for example 30
    	// becomes 1,800,000 ms.
    	long maxLifespanMillis = SettingsManager.getInstance().getLong("internal.deleteUnencryptedAfter");
    	maxLifespanMillis *= 60 * 1000;
        // Files last modified before this cutoff count as old.
        long minLastModified = System.currentTimeMillis() - maxLifespanMillis;
        List<String> oldFiles = FileUtility.findOldFiles(unencryptedDirectory, minLastModified);
        
        for (String path : oldFiles) {
        	// Each old file is removed through its parent directory, matching how
        	// deleteUnencrypted clears one document's copy.
        	deleteUnencrypted(path);
        }
        
        long elapsed = System.currentTimeMillis() - start;
		logger.debug("Trimming unencrypted took {} ms", elapsed);
    }

    public void trimAttachments() {
        logger.debug("Trimming attachment files ...");
    	long start = System.currentTimeMillis();
        
    	// Same minute-to-millisecond conversion as trimUnencrypted, applied to the attachments
    	// directory.
    	long maxLifespanMillis = SettingsManager.getInstance().getLong("internal.deleteAttachmentAfter");
    	maxLifespanMillis *= 60 * 1000;
        long minLastModified = System.currentTimeMillis() - maxLifespanMillis;
        List<String> oldFiles = FileUtility.findOldFiles(AttachmentPathHandler.getAttachmentsDirectory(), minLastModified);
        
        for (String path : oldFiles) {
        	// Deletion is left to AttachmentPathHandler, which owns the attachments layout.
        	AttachmentPathHandler.deleteAttachment(path);
        }
        
        long elapsed = System.currentTimeMillis() - start;
		logger.debug("Trimming attachments took {} ms", elapsed);
    }

	@Override
	public void onEvent(Event event) {
		// Only the two removable storage settings trigger a refresh; contains also matches any
		// setting name that includes one of them.
		if (event.getEventType() == EventType.SettingChanged) {
		    SettingChangedEvent settingChangedEvent = (SettingChangedEvent)event;
		    String name = settingChangedEvent.getName();
		    if ((name != null) && (name.contains("device.removableStorage.disabled") || 
		    		name.contains("device.removableStorage.userEnabled"))) {
		        refreshDirectoryPaths();
		    }
		} 
		else if (event.getEventType() == EventType.SdCardStateChanged) {
		    // Any SD card state change refreshes the roots, so a removed card switches storage
		    // back to internal directories.
		    refreshDirectoryPaths();
		}
	}

	public boolean moveOldversionedFiletoCorrectPath(McmDocument document) {
		// A null result means the document has no older object id, and nothing is moved.
		String versionedDocId = VersionHandler.getOldObjectIdForNewVersionedDocument(document.getId());
		boolean isMoved = false;
		if (versionedDocId != null) {
			String path;
			// The old file is looked for in the same area the document's current synchronized flag
			// selects.
			if (document.isSynchronized()) {
				path = syncedDirectory + File.separator
						+ document.getRepositoryId() + File.separator
						+ StringUtility.getValidDocumentId(versionedDocId);
			} else {
				path = cachedDirectory + File.separator
						+ document.getRepositoryId() + File.separator
						+ StringUtility.getValidDocumentId(versionedDocId);
			}
			// Moves the content stored under the old id to the path for the current id, so a new
			// version reuses the content already on the device.
			isMoved = FileUtility.moveFile(path, getContentPath(document));
		}
		return isMoved;
	}

	/**
	 * Synchronous counterpart to copyUnencrypted: it copies on the caller's thread and returns the
	 * result instead of calling a listener.
	 */
	@Override
	public FileCopyListener.FileCopyResult copyToUnencryptedStorage(McmDocument document, CancellationSignal cancellationSignal) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
        boolean cancelled = false;
        Exception ex = null;

    	String path = getUnencryptedPath(document);
        String parentDirectoryPath = FileUtility.getParentDirectory(path);
        
        // The directory is only created for a path inside the unencrypted root; an outside path
        // becomes an IOException in the try block below, giving an error result.
        boolean pathInside = isWithinDirectory(path, unencryptedDirectory);
        if (pathInside) {
            FileUtility.makeDirectory(parentDirectoryPath);
        }
		try {
            if (!pathInside) {
                throw new IOException("Unencrypted path is outside of its storage directory: " + path);
            }
            inputStream = getInputStream(document);
            outputStream = new FileOutputStream(path);
            
            byte[] buf = new byte[IO_BUFFER_SIZE];
            // The cancellation signal is not read during the loop, so a cancel request takes
            // effect only when the copy ends.
            if (inputStream != null) {
	            for (;;) {
	                int bytesRead = inputStream.read(buf);
	                if (bytesRead == -1) {
	                    break;
	                }
	                outputStream.write(buf, 0, bytesRead);
	            }
            }
        }
        catch (IOException | ApplicationLockedException | RuntimeException ex2) {
            ex = ex2;
            logger.error("Failed to make unencrypted copy", ex2);
        }
        finally {
			// Checked in finally, so a signal cancelled at any time before the copy ends gives
			// FILE_COPY_CANCEL even if all bytes were written.
			if (cancellationSignal != null && cancellationSignal.isCanceled()) {
				cancelled = true;
			}
			
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex2) {
                    logger.warn("Failed to close input stream", ex2);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex3) {
                    logger.warn("Failed to close output stream", ex3);
                }
            }
        }

        // As in internalCopyUnencrypted, a cancel takes precedence over an error in the result.
        boolean success = (!cancelled && ex == null);

        if (!success) {
        	// Cancelled or failed copies remove the per-document directory so no partial
        	// plain-text file remains.
        	deleteUnencrypted(document);
        }

        FileCopyListener.FileCopyResult result;
        if (success) {
        	result = FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS;
        }
        else if (cancelled) {
        	result = FileCopyListener.FileCopyResult.FILE_COPY_CANCEL;
        }
        else {
        	result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
        }

        return result;
	}

	/**
	 * Reverse direction: reads a plain file and writes it into the document's encrypted content
	 * through the document's own output stream.
	 */
	@Override
	public FileCopyListener.FileCopyResult copyToEncryptedStorage(McmDocument document,
			File file, CancellationSignal cancellationSignal) {
		logger.info("copying content to encrypted storage :" + document.getName());
		InputStream inputStream = null;
		OutputStream outputStream = null;
		// Error is the default result; it only becomes success when the whole loop finishes.
		FileCopyListener.FileCopyResult result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
		// The signal is checked once, before anything is opened; a cancel after that point does
		// not stop the copy.
		if (cancellationSignal != null &&  cancellationSignal.isCanceled()) {
			result = FileCopyListener.FileCopyResult.FILE_COPY_CANCEL;
		} else {
			try {
				inputStream = new FileInputStream(file);
				outputStream = document.getOutputStream();
				byte[] buf = new byte[IO_BUFFER_SIZE];
				for (;;) {
					int bytesRead = inputStream.read(buf);
					if (bytesRead == -1) {
						break;
					}
					outputStream.write(buf, 0, bytesRead);
				}
	
				result = FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS;
			} catch (RuntimeException | ApplicationLockedException | IOException ex) {
				logger.error("Error while copyToEncryptedStorage ", ex);
			} finally {
				// The output stream is closed first so the encrypted data is written out before
				// the timestamp is set.
				FileUtility.closeStream(outputStream);
				FileUtility.closeStream(inputStream);
				
				// Runs in finally, so the file's modification time is set to the document's
				// modified date whether or not the copy succeeded.
				FileUtility.setLastModifiedDate(document.getContentPath(), document.getModifiedDate());
			}
			if (result == FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS) {
				logger.info("document content path :" + document.getContentPath());
				logger.info("did content copied to encrypted storage :" + document.contentExists());
			}
		}
		return result;
	}
}
