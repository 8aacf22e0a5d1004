/*
 * Uploads a locally changed document to its CMIS repository, unless the server copy has changed
 * since the last sync, in which case the local content is kept as a separate conflict copy
 * instead. execute fetches the remote Document and asks isDocumentOutDated, which compares content
 * hashes or falls back to modification dates. If the server copy is newer,
 * uploadNewDocumentUsingOldDocument moves the local file to a new sibling document and requests
 * its upload. Otherwise updateDocumentOnServer streams the encrypted file to the server while a
 * helper thread publishes progress. execute must run first, because processErrorsIfAny and
 * postExecute use the document, connection, thread state and stream it stores.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.security.EncryptedFileInputStream;
import com.sap.mcm.android.storageprovider.StorageProviderUtility;
import com.sap.mcm.android.sync.IContentOperation;
import com.sap.mcm.android.sync.IContentThreadState;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.CmisUtil;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ContentStreamHash;
import org.slf4j.Logger;

public class DocumentUpdateOperation implements IContentOperation {
  private McmDocument document;

  private RepositoryConnection connection;

  private Document newDocument;

  /**
   * Kept as a field so the progress thread can poll it and postExecute can close it when the
   * upload threw before its own close.
   */
  private EncryptedFileInputStream inputStream;

  private IContentThreadState threadState;

  private static final Logger logger = LogManager
      .getLogger(DocumentUpdateOperation.class);

  /**
   * Serves both as the polling sleep of the progress thread and as the threshold it compares
   * against.
   */
  private static final int IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS = 500;

  public DocumentUpdateOperation() {
  }

  /**
   * Expects the document to be a McmDocumentImpl and its id to resolve on the server to a CMIS
   * Document, since both are cast without a check.
   */
  public void execute(McmDocument document, RepositoryConnection connection,
      IContentThreadState threadState) throws ApplicationLockedException {

    this.threadState = threadState;
    this.document = document;
    this.connection = connection;

    logger.info("Starting to update document {} on server with the document",
        document.getName());

    Document remoteDocument = (Document) CmisUtil.getCmisObject(
        document.getId(), connection.getSession());

    boolean documentOutDated = isDocumentOutDated(remoteDocument, document);
    if (documentOutDated) {
      logger.info("documentOutDated: " + document.getName());
      ((McmDocumentImpl) document).setUpdatePending(false);
      document.update();
      logger.info("isdocumentupdatepending : " + document.isUpdatePending());
      // Reports the original as Completed with 0 bytes so its update ends for listeners even
      // though nothing was sent.
      threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(
          document, 0, TransferStatus.Completed, TransferDirection.update));
      threadState.getCurrentDownloadStatus().publish();
      uploadNewDocumentUsingOldDocument(document);

    } else {
      logger.info("documentIsNotOutDated: " + document.getName());
      updateDocumentOnServer(remoteDocument, (McmDocumentImpl) document);
    }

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

    // Resolved again by the document's repository id; only this connection's object factory builds
    // the content stream.
    final RepositoryConnection connection = getRepositoryConnection(document
        .getRepositoryId());

    // The cast requires an encrypted stream, because the progress thread reads its
    // getTotalBytesRead counter.
    inputStream = (EncryptedFileInputStream) document.getInputStream();
    ContentStream contentStream = connection
        .getSession()
        .getObjectFactory()
        .createContentStream(document.getName(),
            document.getContentLength(), document.getMimeType(),
            inputStream);

    // Polls the encrypted stream's read counter while the upload consumes it, and publishes the
    // byte count as progress. It ends once contentLength bytes have been read or when stopThread
    // interrupts its sleep. With a content length of 0 the loop never runs.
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

              // Publishes only when the counter has moved since the last publish; for example,
              // reading 8192 after one sleep with lastBytesRead at 0 publishes 8192 and records
              // it.
              if (lastBytesRead != bytesRead) {
                // check if the newdocument is null,if the newdocument is not
                // null then we can stop the thread
                if (newDocument != null) {
                  break;
                }
                // lastInProgressUpdate stays 0, so this difference is the current epoch time and
                // passes the check; the pacing comes from the sleep below.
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

    // stopThread sits in finally so the progress thread ends whether setContentStream returns or
    // throws.
    try {
      // The OpenCMIS flags are overwrite and refresh; overwrite replaces existing server content,
      // and refresh reloads the object so the mapping below reads post-upload properties.
      remoteDocument.setContentStream(contentStream,
          true, true);
    } finally {
      RepositoryConnection.stopThread(thread);
    }

    // Runs after the refresh so the local record takes the server's new state; the file timestamp
    // is then aligned with the resulting modified date.
    CmisObjectMapper.mapDocument(remoteDocument, document);

    document.setUpdatePending(false);
    FileUtility.setLastModifiedDate(document.getContentPath(), document
        .getModifiedDate());

    // The stored hash is what the next isDocumentOutDated compares; when the server reports none,
    // the previous hash is left unchanged.
    ContentStreamHash contentStreamHash = ContentHashSupport
        .getContentStreamHash(remoteDocument);
    if (contentStreamHash != null)
      document.setFileHashValue(contentStreamHash.getHash());

    document.update();

    // The stream is closed and Completed published once the upload returns, even when the server
    // returned no object id.
    FileUtility.closeStream(inputStream);
    // set state to completed
    threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(
        document, document.getContentLength(), TransferStatus.Completed,
        TransferDirection.update));
    threadState.getCurrentDownloadStatus().publish();
  }
  /**
   * Closes the stream when execute did not reach its own close, such as after a failed upload.
   */
  public void postExecute() {
    if (inputStream != null) {
      FileUtility.closeStream(inputStream);
    }
  }

  /**
   * Three cases: with an error and no requeue, a failure status is set (not published here) and
   * local content is restored from the server; with requeue, the task is only requeued and local
   * edits stay; with no error and no requeue, nothing happens.
   */
  public void processErrorsIfAny(CmisErrorType err, boolean willRequeue) {

    if (willRequeue == false && err != null) {
      logger.info("the task can not be reineuqued");
      // the task can not be reineuqued
      threadState
          .setCurrentDownloadStatus(new DocumentDownloadStatusEvent(document,
              0, CmisErrorTransferStatusMapper.map(err),
              TransferDirection.update));
      // Uses the connection stored by execute, so this path needs execute to have run.
      rollbackDocumentContents(document);
    }

    if (willRequeue) {
      threadState.requeueCurrentTaskIfPossible();
    }

  }

  /**
   * Restores the local copy to the server's current content: it fetches the document, copies its
   * stream into the local output stream 4096 bytes at a time, then persists the record.
   * ApplicationLockedException and IOException are logged, not thrown, and both streams are closed
   * either way.
   */
  private void rollbackDocumentContents(McmDocument doc) {
    OutputStream outStream = null;
    InputStream inStream = null;

    try {
      logger.info("Doing rollback when upload failed for a file : "
          + doc.getName());
      Document cmisDoc = (Document) CmisUtil.getCmisObject(doc.getId(),
          connection.getSession());
      // The length is set from the server before copying so that the persisted record matches the
      // bytes written.
      doc.setContentLength(cmisDoc.getContentStreamLength());

      outStream = doc.getOutputStream();
      inStream = cmisDoc.getContentStream().getStream();

      int BUFFER_SIZE = 4096;
      byte[] buffer = new byte[BUFFER_SIZE];

      int bytesRead = 0;
      while ((bytesRead = inStream.read(buffer)) != -1) {
        outStream.write(buffer, 0, bytesRead);
      }

      // Persisted only after the whole stream is copied; an IOException mid-copy skips it.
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

  public RepositoryConnection getRepositoryConnection(String repoId) {
    return RepositoryManager.getInstance().getConnection(repoId);
  }

  /**
   * Returns true only when the network is connected, local content exists, and either the hashes
   * differ or the local content date is earlier than the server's modification date. For example,
   * a local date of 09:00 and a remote one of 10:00 with no stored hash gives true.
   */
  private boolean isDocumentOutDated(Document cmisDocument, McmDocument document) {
    boolean isOutDated = false;

    // when offline, the document is not treated as outdated
    if (!ApplicationManager.getInstance().isNetworkConnected()) {
      logger.info("in offline");
    }
    else {

      boolean contentExists = document.contentExists();
      logger.info("document content exists :" + contentExists);
      boolean isOutDatedContent = false;

      if (contentExists) {
        ContentStreamHash hash = ContentHashSupport.getContentStreamHash(cmisDocument);

        // If content hash exists explicitly use it for comparision
        if (document.getFileHashValue() != null && !document.getFileHashValue().isEmpty() &&
            hash != null) {
          logger.info("performing hash comparison for document: " + document.getName());
          logger.info("remote hash : " + hash.getHash());
          logger.info("local hash : " + document.getFileHashValue());

          if (!document.getFileHashValue().equals(hash.getHash())) {
            isOutDatedContent = true;
          } else {
            isOutDatedContent = false;
          }

        } else {
          // Fallback, if no hash exist check content-last modified date
          Date fileDate = document.getContentLastModifiedDate();
          Date remoteDate = cmisDocument.getLastModificationDate().getTime();
          logger.info("performing date comparison for document: " + document.getName());
          logger.info("file timestamp : " + fileDate.toString());
          logger.info("remote document time stamp : " + remoteDate.toString());
          logger.info("local document time stamp : " + document.getModifiedDate().toString());

          // Both dates pass through DateUtility.getTimeNoMillis before the strict less-than, so
          // equal results count as current.
          if (DateUtility.getTimeNoMillis(fileDate) < DateUtility.getTimeNoMillis(remoteDate)) {
            isOutDatedContent = true;
          } else {
            isOutDatedContent = false;
          }

        
        }

      }

      if(contentExists && isOutDatedContent) {
        isOutDated = true;
      }
    }

    return isOutDated;
  }

  /**
   * Creates a sibling document in the same folder under a name from computeTargetName, with the
   * original's MIME type, length and IV. It then moves the local file to the sibling's content
   * path and publishes an upload request for it. The IV is copied because the encrypted bytes are
   * moved as they are, not re-encrypted.
   */
  private void uploadNewDocumentUsingOldDocument(McmDocument document) {

    logger.info("creating conflict copy for this document" + document.getName());

    McmFolder folder = PersistenceFactory.getMetadataPersistence().getFolder(
        document.getRepositoryId(), document.getParentId());
    String newDocName = StorageProviderUtility.computeTargetName(document.getName(), null);
    logger.info("Creating new document: " + newDocName);

    McmDocumentImpl newDoc =
        (McmDocumentImpl) folder.createChildDocument(newDocName);

    newDoc.setMimeType(document.getMimeType());
    newDoc.setMimeTypesDisplayName(document.getMimeTypesDisplayName());
    newDoc.setContentLength(document.getContentLength());
    newDoc.setIV(document.getIV());
    newDoc.create();

    logger.info("old document content exists " + document.contentExists());

    if (document.contentExists()) {
      String newPath = document.getContentPath();
      File file = new File(newPath);
      // The file is stamped with the new document's modified date before it is moved to the new
      // path.
      file.setLastModified(newDoc.getModifiedDate().getTime());

      File file2 = new File(newDoc.getContentPath());

      // The content is moved rather than copied, so the original document's path no longer holds
      // it.
      file.renameTo(file2);

      // Publish the creation event for this new document.
      RequestDocumentUploadEvent requestDocumentUploadEvent =
          new RequestDocumentUploadEvent(newDoc, folder);
      // An upload request goes out only when there was local content to move; otherwise the new
      // document stays empty.
      EventManager.getDefault().publish(requestDocumentUploadEvent);
    }
  }

}
