/*
 * Uploads a document's local content to its CMIS repository and replaces the server content
 * without checking whether the server copy changed. execute fetches the remote Document and hands
 * it to updateDocumentOnServer. That method streams the encrypted local file while a helper thread
 * publishes read progress, then maps the server state back, stores the content hash and publishes
 * Completed. processErrorsIfAny either requeues the task or restores local content from the
 * server, using the connection that execute stored. postExecute closes the stream if it is still
 * open.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.security.EncryptedFileInputStream;
import com.sap.mcm.android.sync.IContentOperation;
import com.sap.mcm.android.sync.IContentThreadState;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.CmisUtil;
import com.sap.mcm.android.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ContentStreamHash;
import org.slf4j.Logger;

public class DocumentUpdateOperationWithOverwrite implements IContentOperation {
  private McmDocument document;

  private RepositoryConnection connection;

  private Document newDocument; // Once the new document is found
  // then stop the
  // DocumentUpdateOperation tread

  private EncryptedFileInputStream inputStream;

  /**
   * Holds the status channel that execute stores; every progress, completion and error status goes
   * through it.
   */
  private IContentThreadState threadState;

  private static final Logger logger = LogManager
      .getLogger(DocumentUpdateOperationWithOverwrite.class);

  /**
   * Used both as the progress thread's sleep interval and as its throttle threshold.
   */
  private static final int IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS = 500;

  public DocumentUpdateOperationWithOverwrite() {
  }

  public void execute(McmDocument document, RepositoryConnection connection,
      IContentThreadState threadState) throws ApplicationLockedException {

    this.threadState = threadState;
    this.document = document;
    this.connection = connection;

    logger.info("Starting to update document {} on server with the document",
        document.getName());

    // The casts here and below require a CMIS Document on the server and a McmDocumentImpl
    // locally.
    Document cmisDocument = (Document) CmisUtil.getCmisObject(
        document.getId(), connection.getSession());

    logger.info("documentIsNotOutDated: " + document.getName());
    updateDocumentOnServer(cmisDocument, (McmDocumentImpl) document);

  }

  private void updateDocumentOnServer(Document remoteDocument,
      McmDocumentImpl document) throws ApplicationLockedException {

    logger.info("Replacing the contents on server for file: "
        + document.getName());
    // we don't know how much we've transferred at this point, so use 0
    // progress indicates we're in-progress
    threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(
        document, 0, TransferStatus.InProgress, TransferDirection.update));
    threadState.getCurrentDownloadStatus().publish();

    final RepositoryConnection connection = getRepositoryConnection(document
        .getRepositoryId());

    // Must be an EncryptedFileInputStream, because the progress thread polls its getTotalBytesRead
    // counter.
    inputStream = (EncryptedFileInputStream) document.getInputStream();
    ContentStream contentStream = connection
        .getSession()
        .getObjectFactory()
        .createContentStream(document.getName(),
            document.getContentLength(), document.getMimeType(),
            inputStream);

    // Polls the encrypted stream's read counter during the upload and publishes progress until
    // contentLength bytes have been read or stopThread interrupts its sleep. A 0-byte document
    // publishes nothing here.
    Thread thread = new Thread("DocumentUpdateTask") {
      public void run() {
        try {
          // update progress to the threadstate
          long lastInProgressUpdate = 0;
          long lastBytesRead = 0; // in bytes
          long timeSinceLastInProgress =
              System.currentTimeMillis() - lastInProgressUpdate;
          long contentLength = document.getContentLength();

          if (inputStream != null) {
            long bytesRead = inputStream.getTotalBytesRead();
            while (contentLength > bytesRead) {

              // A new event is published only when the counter has moved; a stalled upload
              // publishes nothing until more bytes are read.
              if (lastBytesRead != bytesRead) {
                // check if the newdocument is null,if the newdocument is not
                // null then we can stop the thread
                if (newDocument != null) {
                  break;
                }
                if (timeSinceLastInProgress > IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS) {
                  threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(
                      document, bytesRead, TransferStatus.InProgress,
                      TransferDirection.update));
                  threadState.getCurrentDownloadStatus().publish();
                  long now = System.currentTimeMillis();
                  lastBytesRead = bytesRead;

                }
              }
              bytesRead = inputStream.getTotalBytesRead();
              Thread.sleep(IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS);
            }

          }

        } catch (InterruptedException e) {
          // stopped by stopThread
        } catch (Exception e) {
          logger.error(
              "exception occurred in the update document content progress", e);
        }
      }
    };

    thread.start();

    // The progress thread is stopped in finally, so it never outlives a failed upload.
    try {
      // The flags ask OpenCMIS to overwrite existing content and to refresh the object, so the
      // mapping below sees the server's new properties.
      remoteDocument.setContentStream(contentStream,
          true, true);
    } finally {
      RepositoryConnection.stopThread(thread);
    }

    CmisObjectMapper.mapDocument(remoteDocument, document);

    document.setUpdatePending(false);
    FileUtility.setLastModifiedDate(document.getContentPath(), document
        .getModifiedDate());

    // The hash is saved for later comparisons; when the server supplies none, the previously
    // stored value stays.
    ContentStreamHash contentStreamHash = ContentHashSupport
        .getContentStreamHash(remoteDocument);
    if (contentStreamHash != null)
      document.setFileHashValue(contentStreamHash.getHash());

    document.update();

    // The stream is closed and Completed published once the upload returns, even when the server
    // returned no object id; the monitor is already stopped.
    FileUtility.closeStream(inputStream);
    // set state to completed
    threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(
        document, document.getContentLength(), TransferStatus.Completed,
        TransferDirection.update));
    threadState.getCurrentDownloadStatus().publish();
  }


  /**
   * Catches a stream left open when the upload threw before the close in updateDocumentOnServer.
   */
  public void postExecute() {
    if (inputStream != null) {
      FileUtility.closeStream(inputStream);
    }
  }

  /**
   * When there is an error and the task is not requeued, it sets a failure status and restores the
   * server content locally; when it is requeued, it only requeues and keeps local edits.
   */
  public void processErrorsIfAny(CmisErrorType err, boolean willRequeue) {

    if (willRequeue == false && err != null) {
      logger.info("the task can not be reineuqued");
      // the task can not be reineuqued
      threadState
          .setCurrentDownloadStatus(new DocumentDownloadStatusEvent(document,
              0, CmisErrorTransferStatusMapper.map(err),
              TransferDirection.update));
      rollbackDocumentContents(document);
    }

    if (willRequeue) {
      threadState.requeueCurrentTaskIfPossible();
    }

  }

  /**
   * Overwrites the local content with the server's current stream in 4096-byte chunks, then
   * persists the record. Lock and I/O failures are logged rather than thrown, and both streams are
   * closed in finally.
   */
  private void rollbackDocumentContents(McmDocument doc) {
    OutputStream outStream = null;
    InputStream inStream = null;

    try {
      logger.info("Doing rollback when upload failed for a file : "
          + doc.getName());
      Document cmisDoc = (Document) CmisUtil.getCmisObject(doc.getId(),
          connection.getSession());
      // The length comes from the server copy so the record matches the restored bytes.
      doc.setContentLength(cmisDoc.getContentStreamLength());

      outStream = doc.getOutputStream();
      inStream = cmisDoc.getContentStream().getStream();

      int BUFFER_SIZE = 4096;
      byte[] buffer = new byte[BUFFER_SIZE];

      int bytesRead = 0;
      while ((bytesRead = inStream.read(buffer)) != -1) {
        outStream.write(buffer, 0, bytesRead);
      }

      doc.update();
    } catch (ApplicationLockedException e) {
      logger.error("Rollback of document content update failed for : {}",
          doc.getName(), e);
    } catch (IOException e) {
      logger.error("Rollback of document content update failed for : {}",
          doc.getName(), e);
    } finally {
      FileUtility.closeStream(outStream);
      FileUtility.closeStream(inStream);

    }

  }

  /**
   * Looks up the connection by repository id, which can differ from the connection passed to
   * execute.
   */
  public RepositoryConnection getRepositoryConnection(String repoId) {
    return RepositoryManager.getInstance().getConnection(repoId);
  }

}
