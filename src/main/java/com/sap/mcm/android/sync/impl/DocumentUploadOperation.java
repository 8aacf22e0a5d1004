package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.security.EncryptedFileInputStream;
import com.sap.mcm.android.sync.IContentOperation;
import com.sap.mcm.android.sync.IContentThreadState;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.CmisUtil;
import com.sap.mcm.android.util.FileUtility;

import java.io.File;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.slf4j.Logger;

/**
 * Uploads a locally created document to the server, then replaces the temporary local record with
 * one mapped from the created server document.
 */
public class DocumentUploadOperation implements IContentOperation {

	private static final int IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS = 500;
	private static final Logger logger = LogManager.getLogger(DocumentUploadOperation.class);

	private IContentThreadState threadState;
	private McmDocument document;
	private RepositoryConnection connection;
	private Document newDocument;
	private EncryptedFileInputStream inputStream;
	private Folder cmisParentFolder;

	/**
	 * Executes the task to upload the document to the server
	 * 
	 */
	@Override
	public void execute(McmDocument document, RepositoryConnection connection, IContentThreadState threadState) throws ApplicationLockedException {

		this.threadState = threadState;
		this.document = document;
		this.connection = connection;

		// Update the status of the download to in progress
		this.threadState.setCurrentDownloadStatus( //
				new DocumentDownloadStatusEvent(document, 0, TransferStatus.InProgress, TransferDirection.upload));

		// The parent id may be a server id, or the local id of a folder not yet uploaded, so the
		// lookup tries both.
		McmRepository localRepository = McmRepositoryFactory.getRepository(connection.getRepositoryId());
		McmFolder parentFolder = getParentFolder(document, localRepository);

		logger.info("Folder Rertrieved {} for folder id {} in repository {} ", parentFolder, document.getParentId());

		// create file on server
		logger.info("Starting to create document {} on server with the document", document.getName());

		if (parentFolder != null) {
			// A document can only be created under a folder that already exists on the server.
			// Otherwise the task is requeued to wait for the folder upload.
			if (!parentFolder.isUploadPending()) {
				cmisParentFolder = (Folder) CmisUtil.getCmisObject(parentFolder.getId(), connection.getSession());
				createDocumentOnServer(cmisParentFolder, (McmDocumentImpl) document);
			} else {
				// the parent folder is not on the server yet
				logger.info("attempt made to reque the task");
				threadState.requeueCurrentTaskIfPossible();
			}
		} else {
			logger.error("This should not happen since we maintain local-id for an object {} in the database ", document.getParentId());
		}

	} // execute

	/**
	 * Tries the id as a server id first, then as a local id. Returns null if neither matches.
	 */
	private McmFolder getParentFolder(McmDocument document, McmRepository repository) {
		McmFolder parentFolder = repository.getFolder(document.getParentId());
		if (parentFolder == null) {
			parentFolder = repository.getFolderByLocalId(document.getParentId());
		}
		return parentFolder;
	}

	private Document createDocumentOnServer(final Folder parentFolder, final McmDocumentImpl document) throws ApplicationLockedException {
		logger.info("Creating a file on server with file name : " + document.getName());
		// TODO see if you can update the name of file locally
		Map<String, Object> properties = getDocumentProperties(document);
		ContentStream contentStream = null;

		threadState.setCurrentDownloadStatus(new DocumentDownloadStatusEvent(document, 0, TransferStatus.InProgress, TransferDirection.upload));
		threadState.getCurrentDownloadStatus().publish();

		newDocument = null;

		// Create document on server
		logger.info("Starting to create document {} on server", document.getName());

		RepositoryConnection connection = getRepositoryConnection(document.getRepositoryId());
		// The progress thread below reads getTotalBytesRead from this stream, so the stream must
		// be an EncryptedFileInputStream.
		inputStream = (EncryptedFileInputStream) document.getInputStream();
		contentStream = connection.getSession().getObjectFactory().createContentStream(document.getName(), document.getContentLength(), document.getMimeType(),
				inputStream);

		// Start thread to publish update status events based off the content length
		// of the document and how many bytes have been uploaded so far.
		Thread progressBarTask = new Thread("UploadTask") {

			@Override
			public void run()
			{
				try
				{
					// TODO: Make this block inside the file input stream read so we don't have to keep constantly polling how
					// many bytes we read.
					// Ensure that progress bar is updated at minimum at every interval in case the file is very large

					long lastInProgressUpdate = 0;
					long bytesTransferedForLastInProgress = 0;

					long timeSinceLastUpdate = System.currentTimeMillis() - lastInProgressUpdate;
					long contentLength = document.getContentLength();

					if (inputStream != null)
					{
						long totalBytesRead = inputStream.getTotalBytesRead();

						// Polling ends when all bytes have been read, on cancel, once the main
						// thread has set newDocument, or when stopThread interrupts the sleep.
						while (contentLength > totalBytesRead)
						{
							if (threadState.isCancelRequested())
							{
								//Publish status cancel event so the download cache background thread doesn't keep waiting.
								inputStream.close();
								DocumentDownloadStatusEvent status = new DocumentDownloadStatusEvent(document, totalBytesRead, TransferStatus.Cancelled,
										TransferDirection.upload);
								status.publish();
								threadState.setCurrentDownloadStatus(status);
								return;
							}

							// Once newDocument is set, the Completed event is being sent, so no
							// further InProgress events are published.
							if ((newDocument == null) && (inputStream != null))
							{
								// Only update if it hasn't been updated recently
								// (within last half second)
								// or there is a different amount of bytes that
								// have been processed
								if ((bytesTransferedForLastInProgress != totalBytesRead) && (timeSinceLastUpdate > IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS))
								{
									DocumentDownloadStatusEvent status = new DocumentDownloadStatusEvent(document, totalBytesRead, TransferStatus.InProgress,
											TransferDirection.upload);
									status.publish();
									threadState.setCurrentDownloadStatus(status);
									lastInProgressUpdate = System.currentTimeMillis();
									bytesTransferedForLastInProgress = totalBytesRead;
								}
							}
							else
								break;

							// Reads the field again because a name clash replaces inputStream with
							// a fresh stream for the renamed document.
							if (inputStream != null) totalBytesRead = inputStream.getTotalBytesRead();
							Thread.sleep(IN_PROGRESS_STATUS_UPDATE_THROTTLE_TIME_MILLIS);
						} // while(bytesReadInStream < contentLength)
					} // inputStream != null
				} catch (InterruptedException e)
				{
					// stopped by stopThread
				} catch (Exception e)
				{
					logger.error("exception occurred in the upload progress", e);
				}
			}
		};
		// The upload itself runs on this thread while progressBarTask only reports progress.
		progressBarTask.start();
		// Retry with a new unique name until the document is created
		while (newDocument == null)
		{
			try
			{
				// Repeats until the server accepts a name. Only a name clash is retried; any other
				// exception propagates.
				newDocument = parentFolder.createDocument(properties, contentStream, null);
				logger.info("Created DOCUMENT on server: {}", newDocument.getName());
			} catch (CmisNameConstraintViolationException exception)
			{
				// The old stream may already be partly read, so it is closed and a new one is
				// opened for the renamed document.
				FileUtility.closeStream(inputStream);
				logger.error("Exception creating document " + document + " in folder {}.", parentFolder, exception);
				document.generateUniqueIncrementedName();
				properties.put(PropertyIds.NAME, document.getName());
				// get new content stream
				inputStream = (EncryptedFileInputStream) document.getInputStream();
				contentStream = connection.getSession().getObjectFactory()
						.createContentStream(document.getName(), document.getContentLength(), document.getMimeType(), inputStream);
			} catch (RuntimeException exception)
			{
				RepositoryConnection.stopThread(progressBarTask);
				throw exception;
			}
		}

		// map remote object to new document object.
		if (newDocument != null) {

			// Stops the progress thread before the Completed event so a late InProgress event
			// cannot replace it.
			RepositoryConnection.stopThread(progressBarTask);

			FileUtility.closeStream(inputStream);
			logger.info("Closing of stream has started");
			logger.info("Sending of completed status event for Download status started");

			// The completed size is the server's content length, not the local byte count.
			DocumentDownloadStatusEvent status = new DocumentDownloadStatusEvent(document, newDocument.getContentStreamLength(), TransferStatus.Completed, TransferDirection.upload);
			status.publish();
			threadState.setCurrentDownloadStatus(status);

			logger.info("Sending of completed status event for Download status finished");

			logger.info("Created new DOCUMENT on server: {}", newDocument.getName());
			processNewDocument(document, newDocument);
		}
		return newDocument;
	}

	public RepositoryConnection getRepositoryConnection(String repoId) {
		RepositoryManager objRepositoryManager = RepositoryManager.getInstance();
		return objRepositoryManager.getConnection(repoId);
	}

	/**
	 * Builds the local record for the created document, keeping repository, parent, uuid and IV,
	 * then deletes the temporary record. Returns null when newDocument is null.
	 */
	public McmDocumentImpl processNewDocument(McmDocumentImpl document, Document newDocument) {
		McmDocumentImpl mcmDocument = null;
		logger.info("Mapping the properties of local file and file on server");
		if (newDocument != null) {
			mcmDocument = new McmDocumentImpl();
			mcmDocument.setRepositoryId(document.getRepositoryId());
			mcmDocument.setParentId(document.getParentId());

			McmRepository repository = document.getRepository();

			McmFolder parentFolder = getParentFolder(document, repository);

			// The new record is synchronized if either the temporary document or its parent was.
			mcmDocument.setSynchronized(document.isSynchronized() || parentFolder.isSynchronized());

			// The IV is kept so that the stored encrypted content, moved below, can still be read.
			mcmDocument.setIV(document.getIV());

			CmisObjectMapper.mapDocument(newDocument, mcmDocument);
			mcmDocument.setUuid(document.getUuid());
			mcmDocument.setUploadPending(false);

			// The new record is created before its content is moved and before the temporary
			// record is deleted.
			mcmDocument.create();

			updateDocumentInStoredSpace(document, mcmDocument);

			// create new item and discard old one
			document.delete();

			logger.info("Temp document deleted : {}", document.getName());
		}
		return mcmDocument;

	}

	/**
	 * Moves the stored content of the temporary document to the path of the created document.
	 */
	private boolean updateDocumentInStoredSpace(McmDocumentImpl document, McmDocumentImpl createdDocument) {
		// Returns false when there is no local content or the rename fails.
		boolean bStatus = false;
		if (document.contentExists()) {
			logger.info("document should be renamed with remote id : {}", createdDocument.getName());

			String contentPath = document.getContentPath();
			File file = new File(contentPath);

			// The file takes the server's modified date before it is moved to the new record's
			// path.
			file.setLastModified(createdDocument.getModifiedDate().getTime());

			File newFile = new File(createdDocument.getContentPath());

			bStatus = file.renameTo(newFile);
		}
		return bStatus;
	}

	@Override
	public void postExecute() {
		// Closes the last stream opened, which after renames is the stream of the final attempt.
		if (inputStream != null) FileUtility.closeStream(inputStream);
	}

	@Override
	public void processErrorsIfAny(CmisErrorType error, boolean requeTask) {

		// The upload may have reached the server despite the error. An existing object under the
		// parent prevents a requeue and so prevents a duplicate. This decision overrides the
		// requeTask argument.
		if (error != null && CmisErrorHandler.shouldRequeueTask(error)) {
			if (CmisUtil.checkIfCmisObjectExistsUnderParent(connection, cmisParentFolder, document)) {
				requeTask = false;
				logger.debug("Object exist so requeuing should not be done");
			} else {
				requeTask = true;
			}
			threadState.setCurrentDownloadStatus( //
					new DocumentDownloadStatusEvent(document, 0, CmisErrorTransferStatusMapper.map(error), TransferDirection.upload));
		}

		// If the task is not requeued, delete the local copy of the
		// document
		if (!requeTask && error != null) {
			logger.info("the task can not be reineuqued");
			threadState.setCurrentDownloadStatus( //
					new DocumentDownloadStatusEvent(document, 0, CmisErrorTransferStatusMapper.map(error), TransferDirection.upload));

			if (document != null && !(error.equals(CmisErrorType.ERROR_QUOTA_EXCEEDED))) {
				document.delete(); // Quota Exception Scenario : document
									// record in local database should persist
									// till quota exception remains and shall be
									// deleted with the next retry.
			}
		}

		if (requeTask) {
			threadState.requeueCurrentTaskIfPossible();
		}

	}

	public Map<String, Object> getDocumentProperties(McmDocumentImpl document) {
		return CmisObjectMapper.mapNewDocument(document);
	}
}
