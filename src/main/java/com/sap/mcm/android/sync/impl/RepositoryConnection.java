package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.DocumentDownloadStatus;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.RepositoryManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.slf4j.Logger;

/**
 * The Class RepositoryConnection stores information about connections to a
 * specific repository such as the CMIS Session and the queues and background
 * threads user for that Repository.
 *
 */
public class RepositoryConnection
{
	/**
	 * Each connection owns one metadata thread, two content threads and the two queues they read
	 * from. The thread fields are null while stopped.
	 */
	private static final Logger logger = LogManager.getLogger(RepositoryConnection.class);

	private final String repositoryId;

	/** The CMIS session. disconnect() clears it without the monitor, as its callers may hold RepositoryManager's connections. */
	private volatile Session session;

	/** The metadata queue where metadata refresh tasks are stored. */
	private final MetadataQueue metadataQueue;

	/** The content queue where content download tasks are stored. */
	private final ContentQueue contentQueue;

	/** The metadata thread reads tasks from the metadata queue and executes them */
	private MetadataDownloadThread metadataThread;

	/** The content thread reads tasks from the content queue and executes them */
	private ContentDownloadThread contentThread1;

	private ContentDownloadThread contentThread2;

	/**
	 * Maps a folder id to the time in milliseconds when a single-folder refresh was last queued.
	 * Every access is inside synchronized (recentFolderList).
	 */
	private Map<String, Long> recentFolderList;

	/**
	 * Instantiates a new repository connection. This will create the queues and
	 * background threads needed for the connection.
	 *
	 * @param repositoryId the repository id
	 */
	public RepositoryConnection(String repositoryId)
	{
		// All fields are assigned before startThreads() runs, because the new threads receive this
		// connection and may read the queues straight away.
		this.repositoryId = repositoryId;

		// Create queues used for download tasks
		metadataQueue = new MetadataQueue();
		contentQueue = new ContentQueue();
        this.recentFolderList = new HashMap<String, Long>();


		// Create the background threads for processing content/metadata tasks
		// in background
		startThreads();
	}

	/**
	 * Gets the repository id.
	 *
	 * @return the repository id
	 */
	public String getRepositoryId()
	{
		return repositoryId;
	}

	/**
	 * Gets the content queue which holds the content download tasks for this
	 * repository connection.
	 *
	 * @return the content queue
	 */
	public ContentQueue getContentQueue()
	{
		return contentQueue;
	}

	/**
	 * Gets the metadata queue which holds the metadata refresh tasks for this
	 * repository connection.
	 *
	 * @return the metadata queue
	 */
	public MetadataQueue getMetadataQueue()
	{
		return metadataQueue;
	}

	/**
	 * Gets the number of large downloads currently running in the content
	 * thread(s).
	 *
	 * @return the large content download count
	 */
	public int getCurrentLargeContentDownloadCount()
	{
		// The result is 0, 1 or 2, one for each content thread that exists and reports a large
		// download.
		int count = 0;
		if (contentThread1 != null && contentThread1.isLargeDownloadInProgress())
		{
			count++;
		}
		if (contentThread2 != null && contentThread2.isLargeDownloadInProgress())
		{
			count++;
		}
		return count;
	}

	/**
	 * Gets the CMIS session associated with this connection, and initializes it
	 * if not already done.
	 *
	 * @return the session
	 * @throws ApplicationLockedException the application locked exception
	 */
	public synchronized Session getSession() throws ApplicationLockedException
	{
		// The session is created lazily under the object lock, so concurrent callers share one
		// session. reconnect() holds the same lock while it replaces the session.
		Session current = session;
		if (current == null)
		{
			current = connect();
		}

		return current;
	}

	/**
	 * Reconnect by creating new CMIS session.
	 *
	 * @throws ApplicationLockedException the application locked exception
	 */
	public synchronized void reconnect() throws ApplicationLockedException
	{
		// The old session is cleared first, so connect() always builds a new one instead of
		// returning cached state.
		disconnect();
		connect();
	}

	/**
	 * Connect by creating a new CMIS session.
	 *
	 * @return the new session
	 * @throws ApplicationLockedException the application locked exception
	 */
	private Session connect() throws ApplicationLockedException
	{
		// If the application is locked, the exception propagates before the assignment and session
		// stays null.
		Session created = RepositoryManager.getInstance().createSession(repositoryId);
		session = created;
		return created;
	}

	/**
	 * Disconnect the current CMIS session.
	 */
	public void disconnect()
	{
		Session current = session;
		session = null;
		if (current != null)
		{
			// Clear the cached repository info
			if (logger.isDebugEnabled())
			{
				logger.debug("Destroyed CMIS session {} for repository {}", Integer.toHexString(current.hashCode()), repositoryId);
			}
			current.clear();
		}
	}

	/**
	 * Start the background metadata and content threads.
	 */
	public void startThreads()
	{
		// Conditions are checked in order. The first failing one is logged and no thread is
		// started, so startThreads() has to be called again once that condition changes.
		if (!ApplicationManager.getInstance().isNetworkConnected())
		{
			logger.warn("Cannot start threads while network is disconnected. Threads will start when connected.");
		}
        else if(!ApplicationManager.getInstance().isCredentialsValid())
        {
            logger.warn("Cannot start threads while credentials are invalid. Threads will start when valid credentials.");
        }
		else if (EncryptionManager.getInstance().isLocked())
		{
			logger.warn("Cannot start threads while application is locked. Threads will start when unlocked.");
		}
		else
		{
			logger.debug("Starting threads for repository " + repositoryId);
			startMetadataThread();
			startContentThreads();
		}
	}

	/**
	 * Start metadata thread.
	 */
	private void startMetadataThread()
	{
		// Start the thread which handles metadata inbound refresh/sync
		if (metadataThread == null || !metadataThread.isAlive())
		{
			// A thread is only replaced when missing or dead, so repeated calls never run two
			// metadata threads. The log line below is written either way.
			metadataThread = new MetadataDownloadThread(this);
			metadataThread.setName("metadataThread-" + repositoryId);
			metadataThread.setDaemon(true);
			metadataThread.start();
		}

		logger.debug("Started metadata refresh thread for repository " + repositoryId);
	}

	/**
	 * Start content threads.
	 */
	public void startContentThreads()
	{
		// Start the content threads which handle download and upload of files
		// in background
		if (contentThread1 == null || !contentThread1.isAlive())
		{
			// The same rule applies to each content thread: an alive thread is kept, so a second
			// call starts nothing new.
			contentThread1 = new ContentDownloadThread(this);
			contentThread1.setName("contentThread1-" + repositoryId);
			contentThread1.setDaemon(true);
			contentThread1.start();
		}

		logger.debug("Started content thread 1 for repository " + repositoryId);

		if (contentThread2 == null || !contentThread2.isAlive())
		{
			contentThread2 = new ContentDownloadThread(this);
			contentThread2.setName("contentThread2-" + repositoryId);
			contentThread2.setDaemon(true);
			contentThread2.start();
		}

		logger.debug("Started content thread 2 for repository  " + repositoryId);
	}

	/**
	 * Stop the background metadata and content threads.
	 */
	public void stopThreads()
	{
		stopMetadataThread();
		stopContentThreads();
	}

	/**
	 * Stop metadata thread.
	 */
	private void stopMetadataThread()
	{
		logger.debug("Stopping metadata threads for repository " + repositoryId);
		if (metadataThread != null)
		{
			// The stop request is set before stopThread() interrupts and joins. The field is
			// nulled after the join, so the next start creates a new thread.
			metadataThread.requestStop();
			stopThread(metadataThread);
			metadataThread = null;
		}
	}

	/**
	 * Stop content threads.
	 */
	public void stopContentThreads()
	{
		logger.debug("Stopping content threads for repository " + repositoryId);

		if (contentThread2 != null)
		{
			// Each content thread is asked to stop, interrupted and joined before the next one is
			// touched, so this returns only after both have ended.
			contentThread2.requestStop();
			stopThread(contentThread2);
			contentThread2 = null;
		}

		if (contentThread1 != null)
		{
			contentThread1.requestStop();
			stopThread(contentThread1);
			contentThread1 = null;
		}
	}

	/**
	 * Stops a thread by interrupting it and waiting to finish.
	 *
	 * @param thread the thread
	 */
	public static void stopThread(Thread thread)
	{
		if (thread != null && thread.isAlive())
		{
			// Interrupt thread as it is sleeping in wait loop
			logger.debug("Interrupting thread " + thread.getName());
			thread.interrupt();

			// Wait for thread to finish before returning
			logger.debug("Waiting for thread " + thread.getName());
			try
			{
				// join() has no timeout, so the caller blocks until the thread exits. If the
				// caller is interrupted, the wait ends early with only an error logged, and the
				// thread may still be running.
				thread.join();
			}
			catch (InterruptedException ex)
			{
				logger.error("Failed to wait for thread to stop", ex);
			}
		}
	}

    /**
     * Check if a folder refresh task was recently executed for the specified folder.
     * The refresh throttle setting controls how many minutes until a folder can be refreshed again.
     *
     * @param folderId the folder id
     * @return true if a metadata refresh was recently executed for this folder
     */
    public boolean isRecentFolderRefresh(String folderId)
    {
        Calendar c = Calendar.getInstance();
        Long currentTime = c.getTimeInMillis();

        long lCurrentTime = currentTime.longValue();

        // Default to 1 minute
        int folderRefreshThrottleInMillis = 60 * 1000;
        // A negative setting keeps the 1 minute default and 0 turns throttling off. For example, a
        // setting of 5 gives 5 * 60 * 1000 = 300000 ms. The product is an int, so settings above
        // 35791 minutes overflow.
        int refreshThrottleInMinutes = SettingsManager.getInstance().getInt("internal.folderRefreshThrottleInMinutes");
        if (refreshThrottleInMinutes >= 0)
        {
            folderRefreshThrottleInMillis = refreshThrottleInMinutes * 60 * 1000;
        }

        // Cleanup any expired items from map
        synchronized (recentFolderList)
        {
            Iterator<Map.Entry<String, Long>> it = recentFolderList.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Long> existingItem = it.next();
                Long lastMetadataRefresh = existingItem.getValue();

                // Expired entries are dropped on every check, so the map only holds folders
                // refreshed within the current window.
                if ((lCurrentTime - lastMetadataRefresh.longValue()) > folderRefreshThrottleInMillis)
                {
                    it.remove();
                }
            }

            // Check if item exists and has not expired
            if (recentFolderList.containsKey(folderId))
            {
                Long lastMetadataRefresh = recentFolderList.get(folderId);
                // An entry exactly throttle-old is neither removed above nor reported as recent.
                // For example, with a throttle of 60000 ms, a refresh 30000 ms ago gives true; at
                // 90000 ms ago the entry was removed above and false is returned.
                if ((currentTime - lastMetadataRefresh.longValue()) < folderRefreshThrottleInMillis)
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Add the folder id to a set of items refreshed recently.
     *
     * @param folderId the folder id
     */
    private void addRecentFolderRefresh(String folderId)
    {

        Calendar c = Calendar.getInstance();
        Long currentTime = c.getTimeInMillis();

        synchronized (recentFolderList)
        {
            // Remove if already exists since we want to renew expiry time
            if (recentFolderList.containsKey(folderId))
            {
                recentFolderList.remove(folderId);
            }

            // Add folder to map with current time
            recentFolderList.put(folderId, currentTime);
        }
    }

	/**
	 * Queue a metadata refresh task for processing in background thread.
	 *
	 * @param task the task
	 */
	public void queue(MetadataTask task)
	{

        // Store recent folder refresh items
        if (task.getObjectType() == McmObjectType.Folder &&
            task.getMetadataTaskType() == MetadataTaskType.ObjectRefresh &&
                task.getObjectIds().size() == 1)
        {
            // Add folder to internal set so that immediate refreshes can be throttled
            addRecentFolderRefresh(task.getObjectIds().get(0));
        }

		// Only a folder ObjectRefresh naming exactly one id is recorded for throttling. The time
		// recorded is when the task was queued, not when it runs.
		metadataQueue.enqueue(task);
	}

	/**
	 * Queue a content download task for processing in background thread.
	 *
	 * @param task the task
	 */
	public void queue(ContentTask task)
	{

		// If the task is already enqueued or currently in progress, then we should not enqueue duplicate download
		// requests as this could potentially result in overwriting a file which is currently open by the user.
		//
		// So here we check whether the document is going to be downloaded again, and if so, will skip the duplicate
		// request entirely.

		DocumentDownloadStatus status = getDownloadStatus(task.getDocumentId());



		// Queued, InProgress and Paused block a second request. A null status or any other status
		// lets the task be enqueued again.
		if (status != null && (status.getStatus() == TransferStatus.Queued
                || status.getStatus() == TransferStatus.InProgress
                || status.getStatus() == TransferStatus.Paused))
        {
            logger.debug("Document already queued or in progress therefore enqueue skipped");
        }
		else
		{

			contentQueue.enqueue(task);

            // Get the document in order to send the document to listener
            McmRepository repository = McmRepositoryFactory.getRepository(task.getRepositoryId());
            // The task is already enqueued at this point. The document stays null when the
            // repository is unknown, and the event is still published with it. Task types other
            // than the four below are enqueued without any event.
            McmDocument document = null;

            if (repository != null)
            {
                document = repository.getDocument(task.getDocumentId());
            }

            if (ContentTaskType.DocumentDownload.equals(task.getContentTaskType()))
            {
                DocumentDownloadStatusEvent event = new DocumentDownloadStatusEvent(document, 0L, TransferStatus.Queued, TransferDirection.download);
                event.publish();

            }
            else if (ContentTaskType.DocumentUpload.equals(task.getContentTaskType()))
            {
                DocumentDownloadStatusEvent event = new DocumentDownloadStatusEvent(document, 0L, TransferStatus.Queued, TransferDirection.upload);
                event.publish();
            }
            else if (ContentTaskType.DocumentUpdateWithOverwite.equals(task.getContentTaskType()) ||
                    ContentTaskType.DocumentUpdate.equals(task.getContentTaskType()))
            {
                DocumentDownloadStatusEvent event = new DocumentDownloadStatusEvent(document, 0L, TransferStatus.Queued, TransferDirection.update);
                event.publish();
            }

		}
	}

	public void cancelContentDownload(McmDocument document)
	{
		// Only the first match is acted on. A running transfer is only asked to cancel and no
		// event is published here. A queued task is removed and a Cancelled event is published.
		if (contentThread1 != null && document.getId().equals(contentThread1.getDownloadIdInProgress()))
		{
			logger.debug("Found download in {}, requesting cancel, id={}", contentThread1.getName(), document.getId());
			contentThread1.requestCancel();
		}
		else if (contentThread2 != null && document.getId().equals(contentThread2.getDownloadIdInProgress()))
		{
			logger.debug("Found download in {}, requesting cancel, id={}", contentThread2.getName(), document.getId());
			contentThread2.requestCancel();
		}
		else if (contentQueue != null)
		{
			boolean success = contentQueue.removeTask(document.getId());

			if (success)
			{
				logger.debug("Found download in Content Download Queue and successfully removed, id={}", document.getId());

				// Publish status event to indicate the task was cancelled
                DocumentDownloadStatusEvent event = new DocumentDownloadStatusEvent(document, 0L, TransferStatus.Cancelled);
                event.publish();
			}
			else
			{
				logger.debug("Document download not in progress and not found in content download queue, id={}", document.getId());
			}
		}
	}

	/**
	 * Running content threads are asked first, so an in-progress transfer wins over a queued copy,
	 * and terminated threads are ignored. Returns null when the document is nowhere, or when its
	 * queued task has a type not handled below.
	 */
	public DocumentDownloadStatus getDownloadStatus(String documentId)
	{
		if (contentThread1 != null && contentThread1.getState() != Thread.State.TERMINATED)
		{
			DocumentDownloadStatusEvent event = contentThread1.getCurrentDownloadStatus();
            // documentId must not be null here, since equals is called on it once a thread reports
            // a current transfer.
            if (event != null && documentId.equals(event.getDocumentId()))
			{
                return new DocumentDownloadStatus(event.getRepositoryId(), event.getDocumentId(), event.getCompletedBytes(), event.getStatus(), event.getDirection());
			}
		}

		if (contentThread2 != null && contentThread2.getState() != Thread.State.TERMINATED)
		{
			DocumentDownloadStatusEvent event = contentThread2.getCurrentDownloadStatus();
            if (event != null && documentId.equals(event.getDocumentId()))
			{
                return new DocumentDownloadStatus(event.getRepositoryId(), event.getDocumentId(), event.getCompletedBytes(), event.getStatus(), event.getDirection());
			}
		}

		if (contentQueue != null)
		{
			ContentTask task = contentQueue.findTask(documentId);
			if (task != null)
			{
				logger.debug("success found queued download for id="+documentId);
				ContentTaskType contentTaskType = task.getContentTaskType();
				DocumentDownloadStatus status = null;
				if (contentTaskType.equals(ContentTaskType.DocumentDownload))
                {
                    status = new DocumentDownloadStatus(this.getRepositoryId(), documentId, 0L, TransferStatus.Queued, TransferDirection.download);
                }
                else if (contentTaskType.equals(ContentTaskType.DocumentUpload))
                {
                    status = new DocumentDownloadStatus(this.getRepositoryId(), documentId, 0L, TransferStatus.Queued, TransferDirection.upload);
                }
                else if (contentTaskType.equals(ContentTaskType.DocumentUpdateWithOverwite) ||
                        contentTaskType.equals(ContentTaskType.DocumentUpdate))
                {
                    status = new DocumentDownloadStatus(this.getRepositoryId(), documentId, 0L, TransferStatus.Queued, TransferDirection.update);
                }
                return status;
			}
			else
			{
				logger.debug("document not queued or in progress ="+documentId);
				return null;
			}
		}

		return null;
	}

	/**
	 * Gets whether a folder refresh task is currently in the metadata queue or being
	 * processed by the metadata thread.
	 *
	 * @param folderId the folder id
	 * @return whether the folder refresh task is queued/in progress.
	 */
	public MetadataTaskStatus getFolderRefreshStatus(String folderId)
	{
		// The queue only counts while a metadata thread exists and has not terminated. Otherwise
		// only the task in progress is checked, and null means neither matched.
		if (metadataQueue != null && metadataThread != null &&
				metadataThread.getState() != Thread.State.TERMINATED &&
				metadataQueue.isFolderQueued(folderId))
		{
			logger.debug("Found folder refresh task in metadata queue " + folderId);
			return MetadataTaskStatus.Queued;
		}
		else if (metadataThread != null)
		{
			MetadataTask task = metadataThread.getTaskInProgress();
			// Any folder task whose id list contains folderId matches, whatever its task type.
			if (task != null && task.getObjectType() == McmObjectType.Folder &&
					task.getObjectIds().contains(folderId))
			{
				logger.debug("Found folder refresh task in metadata thread " + folderId);
				return MetadataTaskStatus.InProgress;
			}
		}

		return null;
	}

	/**
	 * Gets whether a particular metadata refresh task type is currently in the metadata queue or being
	 * processed by the metadata thread.
	 *
	 * @return whether a task of the given type is queued/in progress.
	 */
	public boolean containsTaskType(MetadataTaskType taskType)
	{
		// Same rule as getFolderRefreshStatus(): queued tasks count only while the metadata thread
		// has not terminated.
		if (metadataQueue != null && metadataThread != null &&
				metadataThread.getState() != Thread.State.TERMINATED &&
				metadataQueue.containsTaskType(taskType))
		{
			logger.debug("Found task type in metadata queue " + taskType.name());
			return true;
		}
		else if (metadataThread != null)
		{
			MetadataTask task = metadataThread.getTaskInProgress();
			if (task != null && task.getMetadataTaskType() == taskType)
			{
				return true;
			}
		}

		return false;
	}
}
