package com.sap.mcm.android.sync.impl;

import android.content.Context;
import android.text.format.Formatter;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceKey;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.branding.ImageBrandingManager;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.event.UIUpdateMimeTypeMappingEvent;
import com.sap.mcm.android.event.UpdateBrandingImageEvent;
import com.sap.mcm.android.event.UpdateMimeTypeMappingEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.sync.IContentOperation;
import com.sap.mcm.android.sync.IContentThreadState;
import com.sap.mcm.android.util.FileUtility;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ContentStreamHash;
import org.slf4j.Logger;

/**
 * Concrete implementation of {@link IContentOperation} that implements downloading a document in chunks and
 * supports resuming partially downloaded documents.
 */
public class DocumentDownloadOperation implements IContentOperation {
    /**
     * Bytes per read. Stop and cancel are checked after each read.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024; // 4k

    /** Logger instance for this class */
    private static final Logger logger = LogManager.getLogger(DocumentDownloadOperation.class);
    
    /** Flag to indicate whether resume on partial downloads is enabled. */
    private static final boolean RESUME_ENABLED = true;

    /** Input stream to read chunked data from */
    private InputStream input;

    /** Output stream to write data to */
    private OutputStream output;

    /** Interface that enables interaction with the thread that spawned this thread */
    private IContentThreadState threadState;
   
    
    /**
     * Helper object that represents the object id of a CMIS node. Used to wrap the
     * document ID from {@link McmDocument#getId()}.
     */
    private class StaticObjectId implements ObjectId {
        /** Document ID */
        private final String id;

        /**
         * Constructor to create the object id for the document ID passed in.
         * @param id ID of the document
         */
        public StaticObjectId(final String id){
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }
    };


    /**
     * In-progress events are published at most once per 500 ms. Cancel checks are not throttled.
     */
    private static final int IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS = 500; 

    @Override
    public void execute(final McmDocument item, final RepositoryConnection connection, final IContentThreadState currentThreadState) throws ApplicationLockedException {
        // Kept in a field because writeIntoOutputStream and processErrorsIfAny use it.
        threadState = currentThreadState;
        threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(item, 0, TransferStatus.Starting));
        
        long timer = System.nanoTime();
        try {
            // Opened with true here. compareDocWithRemote reopens with false when the download
            // restarts from zero.
            output = item.getDownloadOutputStream(true);
            
            ObjectId objectId     = getObjectId(item);
            Session session         = connection.getSession();
            Document remoteDocument = (Document) session.getObject(objectId);
            // The length of the partial file is the resume offset. A missing file gives 0, so the
            // download starts fresh.
            long completed          = new File(item.getDownloadedPath()).length();
            
            if (completed > 0) {
                // May reset completed to 0 and replace this.output.
                completed = compareDocWithRemote(item, remoteDocument, completed, output);
            }            
            threadState.getCurrentDownloadStatus().setCompletedBytes(completed);
            threadState.getCurrentDownloadStatus().publish();
            
            final ContentStream contentStream;
            // With a null length argument, the stream runs from the offset to the end.
            if(completed > 0) {
                contentStream = fetchContentStream(item, session, objectId, completed);
            } else {
                // Get the file contents from start
                contentStream = session.getContentStream(objectId);
            }
            
            // expectedLength is only used in the incomplete-download warning.
            long expectedLength = contentStream.getLength();
            if( expectedLength == -1) {
                // CMIS server didn't provide/comply with the content length. Use the CMIS metadata content length
                expectedLength = item.getContentLength();
            } 
            
            // Download the file contents
            input = contentStream.getStream();
            
            // Update the status
            threadState.getCurrentDownloadStatus().setStatus(TransferStatus.InProgress);
            
            // Start measuring the interval 
            PerformanceManager.getInstance().startInterval(PerformanceKey.IntervalName.downloadDoc(item.getName()),IntervalsType.HttpRequest);
            // 0 makes the first read publish immediately.
            long lastInProgressUpdate = 0;

            // The actual download
            final byte[] buffer = new byte[IO_BUFFER_SIZE];
            // Returns early on stop or cancel, so completed can be below the full length.
            completed = writeIntoOutputStream(input, item, completed,
                    lastInProgressUpdate, buffer);

            // Release open streams and file pointers
            FileUtility.closeStream(output);
            // Nulled so postExecute does not close it again. input stays open until postExecute.
            output = null;

            boolean fullyDownloaded = false;

            // Ensure that the downloaded content size matches the
            // remoteDocument's content stream size for this
            // completion to be considered complete/correct
            threadState
                    .setCurrentDownloadStatus(new DocumentDownloadStatusEvent(
                            item,
                            completed,
                            threadState.getCurrentDownloadStatus().getStatus()));

            // Judged against the remote length, and completed includes the resumed bytes. For
            // example, 600 bytes resumed plus 400 read equals a remote length of 1000.
            if( completed == remoteDocument.getContentStreamLength()) {
                fullyDownloaded = true;
            }

            // Stop the interval and report it
            PerformanceManager.getInstance().stopInterval(PerformanceKey.IntervalName.downloadDoc(item.getName()));
            
            // Stop or cancel wins even if every byte arrived. The file is then not moved out of
            // the download path.
            if(threadState.isStopRequested() || threadState.isCancelRequested()) {
                // We were requested to stop/cancel. Indicate cancellation while retaining the state as incomplete
                threadState.getCurrentDownloadStatus().setStatus(TransferStatus.Cancelled);
            } else if (fullyDownloaded) {
                // Set the download status as completed
                threadState.getCurrentDownloadStatus().setStatus(TransferStatus.Completed);
                threadState.getCurrentDownloadStatus().setCompletedBytes(completed);

                if (logger.isDebugEnabled()) {
                    // Nanoseconds to milliseconds: 2,500,000,000 ns becomes 2500 ms. The rate is
                    // 1000 * bytes / ms, so 1,000,000 bytes in 2500 ms gives 400,000 bytes per
                    // second.
                    timer = (System.nanoTime() - timer) / (1000 * 1000);
                    Context context = ApplicationManager.getInstance()
                            .getContext();

                    String fileSizeText = Formatter.formatFileSize(context,
                            completed);
                    String transferRateText = Formatter.formatFileSize(context,
                            ((1000 * completed) / timer));
                    logger.debug(String.format(
                            "Downloading file %s took %d ms (%s @ %s/s)",
                            item.getName(), timer, fileSizeText,
                            transferRateText));
                }

                // Move the temporary file to the now accessible path
                item.reload();
                item.moveContentAfterDownload();

                // Synchronize the last modified timestamp of the content file
                // with the document's modified date
                FileUtility.setLastModifiedDate(item.getContentPath(),
                        item.getModifiedDate());

                // After the file has been downloaded, retrieve and persist
                // its file hash value if available.
                ContentStreamHash contentStreamHash = ContentHashSupport
                        .getContentStreamHash(remoteDocument);
                // Only stored when the server supplies a hash. Otherwise no extra update is made.
                if (contentStreamHash != null) {
                    item.setFileHashValue(contentStreamHash.getHash());
                    item.update();
                }

                // Check if item is a brand icon
                checkAndPublishBrandingEvent(item);
                
                // Check if item is a mime type mapping XML 
                checkAndPublishMimeTypeMappingEvent(item);
            } else {
                // The partial file stays at the download path. A later execute takes its length as
                // the resume offset unless it has been trimmed first.
                logger.warn("Incomplete download. Expecting {} bytes but received {}", expectedLength, completed);
                // Incomplete download
                threadState.getCurrentDownloadStatus().setStatus(TransferStatus.Incomplete);
            }
        } catch (IOException e) {
            // Logged and marked incomplete. postExecute closes the streams.
            logger.error(e.getLocalizedMessage(), e);
            threadState.getCurrentDownloadStatus().setStatus(TransferStatus.Incomplete);
        }
    }

    /**
     * Get object id for the given document
     * @param item document to get the object id for
     * @return object id wrapping the document ID
     */
    public ObjectId getObjectId(final McmDocument item) {
        final ObjectId objectId = new StaticObjectId(item.getId());
        return objectId;
    }
    
    
    /**
     * Check if the downloaded file is branding file and publish event.
     * @param item
     */
    private void checkAndPublishBrandingEvent(final McmDocument item) {
        boolean isBrandingImage = ImageBrandingManager.getInstance().isBrandingImage(item);
        if (isBrandingImage) {
            UpdateBrandingImageEvent updateBrandingImageEvent = new UpdateBrandingImageEvent(item);
            updateBrandingImageEvent.publish();
        }
    }
    
    
    /**
     * Check if the downloaded file is mime type mapping file or mime type mapping icon and publish event.
     * @param item
     */
    private void checkAndPublishMimeTypeMappingEvent(final McmDocument item) {
        boolean isMappingFile = MimeTypeMappingManager.getInstance().isMappingFile(item);
        if (isMappingFile) {
            UpdateMimeTypeMappingEvent updateMimeTypeMappingEvent = new UpdateMimeTypeMappingEvent(item);
            updateMimeTypeMappingEvent.publish();
        } else {
           // indexOfMappingIcon returns -1 for a non-icon. A mapping file never also raises the icon
           // event.
           if (MimeTypeMappingManager.getInstance().indexOfMappingIcon(item) != -1) {
               UIUpdateMimeTypeMappingEvent uiupdateMimeTypeMappingEvent = new UIUpdateMimeTypeMappingEvent(item);
               uiupdateMimeTypeMappingEvent.publish();
           }
        }
    }
    
    /**
     * Compare the partially downloaded document with the remote one and restart the
     * download from the beginning if it is out of date
     * @param item
     * @param remoteDocument
     * @param completed
     * @param output
     * @return number of bytes already downloaded, 0 if the download has to start afresh
     * @throws IOException
     * @throws ApplicationLockedException
     */
    public long compareDocWithRemote(final McmDocument item, final Document remoteDocument, long completed,
            OutputStream output)
                throws IOException, ApplicationLockedException {
        logger.debug("Checking if partially downloaded document {} is out of date", item.getName());

        // If the document is equal to the remote one, the partial download can be resumed
        if (!CmisObjectMapper.isEqual(item, remoteDocument)) {
            logger.debug("Partially downloaded document {} is out of date deleting", item.getName());
            // Release resources and start afresh
            output.close();
            // The stream is closed before its file is deleted.
            FileUtility.deleteFile(item.getDownloadedPath());
            
            // Before starting a new download, let's check if the local file is modified or not.
            Date localModifiedDate = item.getModifiedDate();
            GregorianCalendar lastModificationDate = remoteDocument.getLastModificationDate();
            long remoteModifiedTime = lastModificationDate.getTime().getTime();
            // A newer remote version marks the item unread. Equal times keep the read state.
            if(remoteModifiedTime > localModifiedDate.getTime()) {
                //Remote file is newer. Mark it as unread.
                item.setIsRead(false);
            }
            
            // Local metadata is overwritten with the remote values before persisting.
            CmisObjectMapper.mapDocument(remoteDocument, (McmDocumentImpl) item);
            item.update();
            
            // Replaces the field that writeIntoOutputStream writes to. The output parameter still
            // refers to the closed stream.
            this.output = item.getDownloadOutputStream(false);
            completed = 0;
        }
        return completed;
    }

    /**
     * Issues a resume request to the server after download by
     * querying for the content stream to resume data from {@code completed} bytes.
     * 
     * @param item item to resume download for
     * @param session Session with the server
     * @param objectId Technical object ID of the file to fetch contents for
     * @param completed Number of completed bytes (indicates resume index)
     * @return content stream starting at the resume index
     */
    private ContentStream fetchContentStream(final McmDocument item, final Session session, final ObjectId objectId, long completed) {
        logger.debug("Resuming download of document {} from {} bytes", item.getName(), completed);
        ContentStream contentStream = session.getContentStream(objectId, null , BigInteger.valueOf(completed), null);
        return contentStream;
    }
    
    /**
     * Writes the data fetched from the input stream to the output stream
     * @param input InputStream that delivers fetched data
     * @param item Item downloaded
     * @param completed Completed bytes
     * @param lastInProgressUpdate Long indicating last update time of status
     * @param buffer Buffer to use
     * @return Number of bytes written successfully 
     */
    private long writeIntoOutputStream(final InputStream input, final McmDocument item, long completed, long lastInProgressUpdate, final byte[] buffer) throws IOException {
        int n;
        // A read may return fewer bytes than the buffer holds, so only n bytes are written.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            completed += n;
            
            threadState.getCurrentDownloadStatus().setCompletedBytes(completed);
            
            // The current read is written before this check, so the count at cancellation includes
            // it.
            if (threadState.isStopRequested() || threadState.isCancelRequested()) {
                logger.info("Cancelled download of {} at {} bytes", item, completed);
                break;
            } else if (System.currentTimeMillis() - lastInProgressUpdate > IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS) {
                threadState.getCurrentDownloadStatus().publish();
                // The parameter is a copy, so the throttle time is not kept between calls.
                lastInProgressUpdate = System.currentTimeMillis();
            }
        }
        
        
        return completed;
    }
    

    @Override
    public void postExecute()
    {
        // Release open streams and file pointers
        if (input != null) {
            // output may already be null after a successful download.
            FileUtility.closeStream(input);
        }

        if (output != null) {
            FileUtility.closeStream(output);
        }
    }


    @Override
    public void processErrorsIfAny(final CmisErrorType error, final boolean reenqueueTask) {
        // Partial downloads are trimmed on every error, before the requeue decision.
        PersistenceFactory.getContentPersistence().trimPartialDownloads();
        
        // Check if we have to "retry" this task
        if( reenqueueTask ) {
            threadState.requeueCurrentTaskIfPossible();
        }
    }
}
