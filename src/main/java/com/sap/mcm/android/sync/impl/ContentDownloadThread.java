/*
 * Runs one worker that repeatedly takes content tasks from the connection's shared ContentQueue,
 * looks up the task's document, and executes the operation for the task's type. It passes itself
 * to the operation as the IContentThreadState, so the operation can poll the stop and cancel
 * flags, set the status event and requeue the task. After each task it calls processErrorsIfAny,
 * then publishes the status event, then calls postExecute, in that order. The loop runs while no
 * stop is requested, encryption is unlocked, the network is connected and credentials are valid.
 * When it exits, every task still queued is drained and reported as Paused.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.IContentOperation;
import com.sap.mcm.android.sync.IContentThreadState;
import com.sap.mcm.android.sync.RepositoryManager;

import java.util.ArrayList;

import org.slf4j.Logger;

public class ContentDownloadThread extends Thread implements IContentThreadState {

	/**
	 * 1024 * 1024 = 1048576 bytes; a task of exactly this length counts as small, because large
	 * means strictly greater at the size check and dequeue(long) accepts lengths up to and
	 * including it.
	 */
	private static final long SMALL_FILE_MAX_SIZE = 1024 * 1024L; // 1 Mb
	/**
	 * Once the connection's large download count reaches this value, only small tasks are
	 * dequeued.
	 */
	private static final int MAX_LARGE_FILE_CONCURRENT_DOWNLOAD_ALLOWED = 1;
	private static final Logger logger = LogManager.getLogger(ContentDownloadThread.class);
	private ContentTask task = null;
	private RepositoryConnection connection = null;
	/**
	 * Volatile so a flag written by another thread through requestStop or requestCancel is seen by
	 * the run loop and by operations polling isStopRequested or isCancelRequested.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean cancelRequested = false;
	private boolean reenqueueTask;
	private boolean fullyDownloaded;
	private boolean isLargeDownloadInProgress = false;
	/**
	 * Mapped error of the last failed task, null when the operation returned normally; it is
	 * handed to processErrorsIfAny.
	 */
	private CmisErrorType error;
	private DocumentDownloadStatusEvent downloadStatusEvent = null;
	
	public boolean isFullyDownloaded() {
		return fullyDownloaded;
	}

	public ContentDownloadThread(RepositoryConnection connection) {
		this.connection = connection;
	}
	public void requestStop() {
		this.stopRequested = true;
	}
	public void requestCancel() {
		this.cancelRequested = true;
	}
	/**
	 * Returns the document id of the status event set for the current task, or null between tasks,
	 * since the event is cleared on each iteration.
	 */
	public String getDownloadIdInProgress(){
		String documentIdInProgress = null;
		if(downloadStatusEvent != null){
			documentIdInProgress = downloadStatusEvent.getDocumentId();
		}
		return documentIdInProgress;
	}
	public boolean isLargeDownloadInProgress(){
		return isLargeDownloadInProgress;
	}
	@Override
	public DocumentDownloadStatusEvent getCurrentDownloadStatus(){
		return downloadStatusEvent;
	}
	@Override
	public void run() {
		logger.debug("[{}] Content thread for repository {} started", getName(), connection.getRepositoryId());
		// The queue is both the task source and the monitor that enqueue notifies, so the wait and
		// the final drain synchronize on it.
		ContentQueue queue = this.connection.getContentQueue();
		while(!this.stopRequested && !EncryptionManager.getInstance().isLocked()
				&& ApplicationManager.getInstance().isNetworkConnected() == true && ApplicationManager.getInstance().isCredentialsValid() == true) {
			// Per-task state is reset so the getters report nothing while this thread waits for
			// work.
			this.task = null;
			isLargeDownloadInProgress = false;
			downloadStatusEvent = null;
			try {
				while(true) {
					synchronized(queue) {
						// Below the limit the head task is taken whatever its size; at the limit
						// dequeue(long) scans for the first task of at most 1 MB, and larger tasks
						// stay queued.
						if (connection.getCurrentLargeContentDownloadCount() < MAX_LARGE_FILE_CONCURRENT_DOWNLOAD_ALLOWED) {
							this.task = queue.dequeue();
							logger.info("file of large size has been dequeued");
						} else {
							this.task = queue.dequeue(SMALL_FILE_MAX_SIZE);
							logger.info("file of small size has been dequeued");
						}

						if(this.task == null) {
							logger.info("waiting for the content queue");
							// Releases the queue lock until enqueue calls notifyAll, then retries
							// the dequeue with the large-download count read again.
							queue.wait();
							continue;
						}
						
						if(this.task.getContentLength() > SMALL_FILE_MAX_SIZE){
							isLargeDownloadInProgress = true;
						}

						logger.debug("[{}] Content task available for download.  Document size is {}.", getName(), (isLargeDownloadInProgress ? "Large" : "Small"));
						break;
					}
				}
			} catch(InterruptedException e) {
				// An interrupt abandons the wait and rechecks the outer loop conditions.
				logger.debug("[{}] Content thread was interrupted", getName());
				continue;
			}
			// If a stop is requested or credentials turn invalid after dequeuing, the else branch
			// puts the task back instead of running it.
			if(ApplicationManager.getInstance().isCredentialsValid() == true && !stopRequested) {
				if (this.task == null) continue;
				logger.info("task of {} type is supposed to be executed::", this.task.getContentTaskType());
				IContentOperation operation = ContentOperationsFactory.getOperation(task.getContentTaskType());
				McmRepository repository = McmRepositoryFactory.getRepository(connection.getRepositoryId());
				
				// A missing repository or document drops the task without publishing any event.
				if (repository == null) {
					logger.error("[{}] Failed to get repository " + connection.getRepositoryId(), getName());
					continue;
				}
				
				McmDocument document = repository.getDocument(this.task.getDocumentId());
				if(document == null) {
					logger.error("[{}] Failed to get document " + this.task.getDocumentId(), getName());
					continue;
				}
				logger.debug("[" + getName() + "] Starting to download document {} from repository {}", document, repository.getName());
				//Using a try-catch inside the thread so that we can keep the thread running
				cancelRequested = false;
				// Per-task flags are cleared before execution so results from the previous task
				// cannot reach processErrorsIfAny.
				reenqueueTask = false;
				this.error = null;
				try {
					CertificateManager certMgr = CertificateManager.getInstance();
					// A certificate that exists but is not loaded is extracted from the key chain
					// before the operation runs.
					if (certMgr.certificateExists() && certMgr.getCertificate() == null) {
						RepositoryManager.getInstance().extractKeyFromKeyChain();
					}
					if(operation != null){
						// execute may call setCurrentDownloadStatus, requeueCurrentTaskIfPossible
						// and the flag getters on this thread object.
						operation.execute(document, connection, this);
					}
						
				} catch(Exception e) {
					this.error = CmisErrorHandler.mapException(e);

					// A cancel that maps to ERROR_NONE skips error handling, publishing and
					// postExecute for this task.
					if (cancelRequested && this.error.equals(CmisErrorType.ERROR_NONE)) {
						continue;
					}

					logger.error(String.format("[%s] Error %s in content thread processing task %s", getName(), error, task), e);
					ExceptionHandler.handle(this.error);
					// Records a status built from the mapped error, with 0 as the second argument,
					// so the publish below reports the failure.
					downloadStatusEvent = new DocumentDownloadStatusEvent(document,0, CmisErrorTransferStatusMapper.map(error));
					
					if(CmisErrorHandler.requiresReconnect(this.error)){
						try {
							connection.reconnect();
						} catch (ApplicationLockedException e1){
							logger.warn("Cannot reconnect session, application is locked");
							// A failed reconnect puts the current task back and leaves the outer
							// loop, so the remaining queue is reported as paused below.
							queue.enqueue(task);
							break;
						} catch (Exception err) {
							logger.error("Failed to reconnect session for repository {}", connection.getRepositoryId(), err);
							queue.enqueue(task);
							break;
						}
					}
					// High priority tasks are never flagged for requeue; the flag only reaches
					// processErrorsIfAny.
					if ((task.getPriority() != QueuePriority.High) && CmisErrorHandler.shouldRequeueTask(this.error)) {
						reenqueueTask = true;
					}
				}
				// downloadStatusEvent is normally set by now, either by the operation via
				// setCurrentDownloadStatus or by the catch block above; it may still be null.
				if (downloadStatusEvent != null && downloadStatusEvent.getStatus()!=TransferStatus.Completed && downloadStatusEvent.getStatus()!=TransferStatus.Cancelled
						&& operation!=null) {
					// Only unfinished transfers, those neither Completed nor Cancelled, get error
					// processing.
					operation.processErrorsIfAny(this.error, reenqueueTask);
				}
				if (downloadStatusEvent != null)
					downloadStatusEvent.publish();
				// State is cleared before postExecute so the getters no longer report the finished
				// task.
				this.task = null;
				isLargeDownloadInProgress = false;
				downloadStatusEvent = null;
				if(operation != null)
					operation.postExecute();
			}
			else{
				// The task returns to the queue; if a stop was requested the loop then ends and
				// the drain below reports the task as Paused.
				queue.enqueue(task);
			}
		}
		cancelRequested = false;
		isLargeDownloadInProgress = false;
		downloadStatusEvent = null;
		// Tasks are collected under the queue lock, and their Paused events are published only
		// after the lock is released.
		ArrayList<ContentTask> tasksToPause = new ArrayList<ContentTask>();
		synchronized(queue) {
			while(true) {
				ContentTask  t = queue.dequeue();
				if(t == null) {
					break;
				}
				tasksToPause.add(t);
			}
		}
		for (ContentTask t : tasksToPause) {
			firePausedDownloadStatusEvent(t);
		}
		logger.debug("[{}] Content thread for repository {} stopped", getName(), connection.getRepositoryId());
	}

	/**
	 * Publishes a Paused event, with 0 as its second argument, for one drained task; if its
	 * repository or document cannot be found, this is logged and no event is sent.
	 */
	private void firePausedDownloadStatusEvent(ContentTask task) {
		McmRepository repository = McmRepositoryFactory.getRepository(connection.getRepositoryId());
		
		if (repository == null) {
			logger.error("[{}] Failed to get repository " + connection.getRepositoryId(), getName());
			return;
		}
		
		McmDocument document = repository.getDocument(task.getDocumentId());
		if(document == null) {
			logger.error("[{}] Failed to get document " + task.getDocumentId(), getName());
			return;
		}
		DocumentDownloadStatusEvent s = new DocumentDownloadStatusEvent(document,0, TransferStatus.Paused);
		s.publish();
	}
	@Override
	public boolean isStopRequested() {
		return stopRequested;
	}
	@Override
	public boolean isCancelRequested() {
		return cancelRequested;
	}
	
	@Override
	public void requeueCurrentTaskIfPossible() {
		// Does nothing when there is no current task or no connection.
		if(this.task == null || this.connection == null) return;
		task.incrementAttempts();
		// The attempt count includes this call, so with internal.maxAttempts set to 3 the task is
		// requeued on the first three calls and dropped on the fourth.
		int max = SettingsManager.getInstance().getInt("internal.maxAttempts");
		if(task.getAttempts() > max)
			return;
		logger.info("Renequeuing the task again", task);
		ContentQueue queue = this.connection.getContentQueue();
		// enqueue applies the queue's priority placement and duplicate handling to the requeued
		// task.
		if(queue != null)
			queue.enqueue(task);
	}

	@Override
	public void setCurrentDownloadStatus(
			DocumentDownloadStatusEvent downloadStatusEvent) {
		// Called by the running operation; run reads this event afterwards to decide on error
		// processing and publishing.
		this.downloadStatusEvent = downloadStatusEvent;
		logger.debug("ContentDownload Thread {} status changed {}", this.getName(), downloadStatusEvent);
	}
}
