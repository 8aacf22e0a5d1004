/*
 * Runs one background loop per repository connection. The loop dequeues metadata tasks, gets an
 * operation for each from MetaDataOperationsFactory, executes it and fires status events. It
 * continues only while no stop is requested, encryption is unlocked, the network is connected and
 * credentials are valid. On failure the error is mapped to a CmisErrorType and dispatched; the
 * task may then be requeued at the front up to "internal.maxAttempts" times, or the session may be
 * reconnected. When the loop ends, every task still queued is reported as Paused.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.sync.RepositoryManager;

import org.slf4j.Logger;

/**
 * Thread responsible for executing metadata tasks.
 */
public class MetadataDownloadThread extends Thread implements IMetadataThreadState {
	private static final Logger logger = LogManager.getLogger(MetadataDownloadThread.class);
	
	private RepositoryConnection connection = null;

	/**
	 * The field is volatile so a stop requested from another thread is seen by the loop condition.
	 * It is only checked between tasks, and through isStoprequested by operations.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * This is null between tasks and after the loop ends, so getTaskInProgress can return null.
	 */
	private MetadataTask taskInProgress = null;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            Connection to a Cmis repository
	 */
	public MetadataDownloadThread(RepositoryConnection connection) {
		this.connection = connection;
	}

	/**
	 * Request the metadata thread to stop.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Returns the current task in progress.
	 */
	public MetadataTask getTaskInProgress() {
		return taskInProgress;
	}

	/**
	 * Executes the metadata thread routine.
	 */
	@Override
	public void run() {
		logger.debug("Metadata thread for repository {} started", connection.getRepositoryId());

		// If any of these conditions fails, the loop ends and the queued tasks are marked Paused
		// below.
		while (!stopRequested && !EncryptionManager.getInstance().isLocked()
				&& ApplicationManager.getInstance().isNetworkConnected()
				&& ApplicationManager.getInstance().isCredentialsValid()) {
			taskInProgress = null;

			try {
				// On interrupt the loop skips to re-checking its conditions, so requestStop
				// followed by an interrupt ends a waiting thread.
				taskInProgress = connection.getMetadataQueue().dequeue();
			} catch (InterruptedException e) {
				logger.debug("Metadata thread for repository {} was interrupted", connection.getRepositoryId());
				continue;
			}

			// Credentials may have become invalid while waiting. In that case the task goes back
			// to the front so it is not lost, and the loop condition then ends the thread.
			if (!ApplicationManager.getInstance().isCredentialsValid() || stopRequested) {
				connection.getMetadataQueue().addFirst(taskInProgress);
				continue;
			}
			
			// A task with no object ids is dropped without any status event.
			if (taskInProgress == null || taskInProgress.getObjectIds().size() == 0){
				continue;
			}
			
			MetadataTaskType metadataTaskType =  taskInProgress.getMetadataTaskType(); 
			IMetaDataOperation operation = MetaDataOperationsFactory.getOperation(metadataTaskType);			

			logger.debug("Processing task {}", taskInProgress);
			operation.fireStatusEvent(taskInProgress, MetadataTaskStatus.InProgress);

			boolean isExecuted = true;
			try {
				CertificateManager certManager = CertificateManager.getInstance();
				// If a certificate is recorded but not loaded, the key is restored before the
				// operation needs it.
				if (certManager.certificateExists() && (certManager.getCertificate() == null)) {
					RepositoryManager.getInstance().extractKeyFromKeyChain();
				}
				// The thread passes itself so the operation can poll isStoprequested.
				isExecuted = operation.execute(taskInProgress, connection, this);
				if (isExecuted) {
					// A successful ObjectRefresh fires no Completed event here.
					if (metadataTaskType != MetadataTaskType.ObjectRefresh) {
						operation.fireStatusEvent(taskInProgress, MetadataTaskStatus.Completed);
					} else {
						continue;
					}
				} else {
					// A task that could not be executed stops the thread
					break;
				}
			} catch (Exception e) {
				CmisErrorType error = CmisErrorHandler.mapException(e);
				if (logger.isErrorEnabled()) {
					logger.error(String.format("Error %s in metadata thread processing task %s", error, taskInProgress), e);
				}

				// Dispatch exception for handling
				ExceptionHandler.handle(error);
				
				// For repositories other than MyDocuments, the operation may handle the
				// unauthorized error first. Otherwise credentials are marked invalid, which ends
				// the loop at its next check.
				if(error == CmisErrorType.ERROR_UNAUTHORIZED) {
					boolean errorHandled = false;
					
					McmRepository myDocRepo = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.MyDocuments);
					if ((myDocRepo != null) && (!taskInProgress.getRepositoryId().equals(myDocRepo.getId()))) {
						errorHandled = operation.handleException(taskInProgress, e);
					}
					
					if (!errorHandled) {
						ApplicationManager.getInstance().setIsCredentialsValid(false);
						
						ApplicationStateChangedEvent appStateEvent = new ApplicationStateChangedEvent(ApplicationState.InvalidCredentials);
						appStateEvent.publish();
					}
				}

				// requeue task, if possible
				boolean requeuedTask = false;
				boolean statusFailedFired = false;
				
				// A failed search is passed to the operation and ends this iteration, with no
				// requeue, Failed event or reconnect.
				if(taskInProgress != null && taskInProgress.getObjectIds().size() > 0 &&
						taskInProgress.getMetadataTaskType() == MetadataTaskType.SearchItems){
					operation.handleException(taskInProgress, e);
					continue;
				}else if (taskInProgress != null && taskInProgress.getObjectIds().size() > 0) {
					// A requeue needs isRequeNeeded. It then always applies to create, delete and
					// rename tasks, and to other tasks only when they are not High priority and
					// the error allows it.
					if(operation.isRequeNeeded() && (taskInProgress.getMetadataTaskType() == MetadataTaskType.PublicFolderItemCreate 
													|| taskInProgress.getMetadataTaskType() == MetadataTaskType.CreateFolderItem
													|| taskInProgress.getMetadataTaskType() == MetadataTaskType.DeleteItems
													|| taskInProgress.getMetadataTaskType() == MetadataTaskType.RenameItem
													||  (taskInProgress.getPriority() != QueuePriority.High && CmisErrorHandler.shouldRequeueTask(error)))) {
						taskInProgress.incrementAttempts();
						int maxAttempts = SettingsManager.getInstance().getInt("internal.maxAttempts");
						// With maxAttempts 3, a task is requeued after failures one to three; the
						// fourth failure fires Failed.
						if (taskInProgress.getAttempts() <= maxAttempts) {
							connection.getMetadataQueue().addFirst(taskInProgress);
							requeuedTask = true;
							logger.debug("Requeued failed task {}", taskInProgress);
						}
					}
				}

				if (!requeuedTask) {
					operation.fireStatusEvent(taskInProgress, MetadataTaskStatus.Failed, error);
					statusFailedFired = true;
				}

				// reconnect to repository, if needed
				if (CmisErrorHandler.requiresReconnect(error)) {
					try {
						logger.debug("Reconnecting session for repository {}", connection.getRepositoryId());
						connection.reconnect();
					} catch (ApplicationLockedException alle) {
						
						if (!statusFailedFired) {
							operation.fireStatusEvent(taskInProgress, MetadataTaskStatus.Failed, error);
						}
						logger.warn("Cannot reconnect session, application is locked");
						break;
					} catch (Exception ex) {
						if (!statusFailedFired) {
							operation.fireStatusEvent(taskInProgress, MetadataTaskStatus.Failed, error);
						}
						logger.error("Failed to reconnect session for repository {}", connection.getRepositoryId(), ex);
						break;
					}
				}
			}
		}

		// This also reports any task requeued just before a break as Paused.
		taskInProgress = null;
		for (MetadataTask task : connection.getMetadataQueue()) {
			IMetaDataOperation operation = MetaDataOperationsFactory.getOperation(task.getMetadataTaskType());
			operation.fireStatusEvent(task, MetadataTaskStatus.Paused);
		}

		logger.debug("Metadata thread for repository {} stopped", connection.getRepositoryId());
	}

	/**
	 * Gets a value indicating whether the operation should be stopped.
	 * @return A flag indicating whether the operation should be stopped.
	 */
	@Override
	public boolean isStoprequested() {
		return stopRequested;
	}
}
