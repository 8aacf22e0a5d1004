/*
 * Walks every cached repository on a background thread and republishes request events for work
 * still pending locally: creation of new folders, deletions, uploads of new documents and content
 * updates of modified ones. Uploads and updates are taken from the folder given to the
 * constructor, or from each repository's root folder when that is null. Before an upload is
 * requested, the server is asked whether a document with the same name already sits at the parent
 * folder's path; if so, the local pending copy is deleted instead of being uploaded. The first
 * exception ends the whole run, so later repositories are skipped, and it is only logged.
 */
package com.sap.mcm.android.sync.impl;

import android.os.AsyncTask;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.DeleteItemsEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RefreshEvent;
import com.sap.mcm.android.event.RequestDocumentContentUpdateEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.slf4j.Logger;

/**
 * The Class RequeuePendingTasks re-queues any pending tasks. This is handled
 * as a background async task.
 *
 */
public class RequeuePendingTasks extends AsyncTask<Void, Void, Void>
{

	private static final Logger logger = LogManager.getLogger(RequeuePendingTasks.class);

	/**
	 * Folder whose pending documents are re-queued in every repository; null selects each
	 * repository's root folder instead.
	 */
	private McmFolder parentFolder = null;

	/**
	 * When true, a RefreshEvent is published once per processed repository, not once per run.
	 */
	private boolean refreshUI;

	public RequeuePendingTasks(McmFolder parentFolder, boolean refreshUI)
	{
		this.parentFolder = parentFolder;
		this.refreshUI = refreshUI;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			logger.info("Starting to re-enqueue pending tasks");

			// Iterate all repositories and re-queue any pending tasks found
			McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
			// Repositories without a root folder id are skipped entirely, so none of their pending
			// folders, deletions, uploads or updates are re-queued in this run.
			for (McmRepository mcmRepository : repositories)
			{
				// Skip repositories whose root folder is not known yet
				String rootFolderId = mcmRepository.getRootFolderId();
				if (rootFolderId == null || rootFolderId.isEmpty())
				{
					continue;
				}

				// Re-queue folders which were pending upload, including ones pending deletion
				List<McmFolder> uploadFolders = mcmRepository.getUploadPendingFolders(true);
				for (McmFolder newFolder: uploadFolders)
				{
					// Folders pending deletion, without a parent id or whose parent no longer
					// exists are not re-enqueued.
					if (newFolder.isDeletePending())
						continue;

					// A folder is re-queued only when its parent id is set and that parent is
					// still in the local repository; the parentFolder here is a local lookup,
					// distinct from the field.
					if (newFolder.getParentId() != null && !newFolder.getParentId().isEmpty())
					{
						McmFolder parentFolder = mcmRepository.getFolder(newFolder.getParentId());
						if (parentFolder != null)
						{
							// Generate a create remote folder request.
							if (newFolder.isUploadPending())
							{
								CreateFolderItemEvent requestEvent = new CreateFolderItemEvent(newFolder);
								EventManager.getDefault().publish(requestEvent);
							}
						}
					}
				}

				// Re-queue items that were pending deletion
				List<McmObject> deleteFolders = mcmRepository.getDeletePendingObjects();
                // All pending deletions of a repository, folders or documents alike, go out as a
                // single DeleteItemsEvent carrying their ids; nothing is published when the list
                // is empty.
                if (deleteFolders.size() > 0) {

                    List<String> itemList = new ArrayList<>();
                    for (McmObject folder : deleteFolders) {
                        itemList.add(folder.getId());
                    }
                    DeleteItemsEvent requestEvent = new DeleteItemsEvent(mcmRepository.getId(), itemList);
                    EventManager.getDefault().publish(requestEvent);
                }

				// Re-queue new documents for upload.
                requeForDocumentUploads(mcmRepository);

				// Re-queue any modified document content for sync with the cloud.
                requeForDocumentUpdates(mcmRepository);

				// If we are refreshing the UI, then publish a refresh event to notify the listeners.
				if (refreshUI)
				{
					RefreshEvent event = new RefreshEvent(false, true);
					EventManager.getDefault().publish(event);
				}
			}
		}
		catch (Exception e)
		{
			// Catching here means one failing repository stops the loop, and the task still
			// returns null normally.
			logger.error("error while requeuing pending tasks", e);
		}

		return null;
	}

    /**
     * Only documents directly under the chosen folder are read, so pending uploads in other
     * folders wait for another run with that folder.
     */
    private void requeForDocumentUploads(McmRepository mcmRepository) {
        McmFolder mcmParentFolder;
        List<McmDocument> uploadDocuments;
        // Retrieve the documents pending upload in the given parent folder, or in the root folder if none.
        if (parentFolder != null)
        {
            uploadDocuments = mcmRepository.getUploadPendingDocuments(parentFolder.getId());
            mcmParentFolder = parentFolder;
        }
        else
        {
            uploadDocuments = mcmRepository.getUploadPendingDocuments(mcmRepository.getRootFolderId());
            mcmParentFolder = mcmRepository.getRootFolder();
        }

        // Add any remaining documents that are pending upload
        if (uploadDocuments.size() > 0) {

            List<String> itemList = new ArrayList<>();
            for (McmDocument document : uploadDocuments) {
                itemList.add(document.getId());
                // The CMIS folder is fetched again for each document; it is null when the fetch
                // throws a CMIS error or the application is locked.
                Folder cmisFolder = getCmisFolder(mcmParentFolder, mcmRepository);
                // The size check runs first, so the server lookup, and its possible local delete,
                // only happen for documents the current network allows to transfer.
                if (ApplicationManager.getInstance().isDataTransferAllowedOnConnectedNetwork(document.getContentLength()) && !isCmisObjectExist(cmisFolder, document, mcmRepository)) {
                    RequestDocumentUploadEvent fileUpload = new RequestDocumentUploadEvent(document, mcmParentFolder);
                    EventManager.getDefault().publish(fileUpload);
                }
            }
        }
    }

    /**
     * Mirrors the upload path but does no server existence check, so every pending update that
     * passes the network size check is requested again.
     */
    private void requeForDocumentUpdates(McmRepository mcmRepository)
    {
        // Re-queue any modified document content for sync with the cloud.
        List<McmDocument> updateDocuments;
        McmFolder mcmParentFolder;

        if (parentFolder != null)
        {
            updateDocuments = mcmRepository.getUpdatePendingDocuments(parentFolder.getId());
            mcmParentFolder = parentFolder;
        }
        else
        {
            updateDocuments = mcmRepository.getUpdatePendingDocuments(mcmRepository.getRootFolderId());
            mcmParentFolder = mcmRepository.getRootFolder();
        }

        // Add any remaining documents that are modified and pending sync with server
        if (updateDocuments.size() > 0)
        {
            List<String> itemList = new ArrayList<>();
            for (McmDocument document : updateDocuments)
            {
                itemList.add(document.getId());
                if (ApplicationManager.getInstance().isDataTransferAllowedOnConnectedNetwork(document.getContentLength()))
                {
                    RequestDocumentContentUpdateEvent contentUpdateEvent = new RequestDocumentContentUpdateEvent(document, mcmParentFolder, false);
                    EventManager.getDefault().publish(contentUpdateEvent);
                }
            }
        }
    }

    /**
     * Returns true only when the server has an object at the parent folder's path with the
     * document's name; as a side effect it then refreshes that object, reloads the local parent's
     * children and deletes the local pending document.
     */
    private boolean isCmisObjectExist(Folder parentFolder, McmDocument documentToBeUpdated, McmRepository repository)
    {
        CmisObject documentObject = null;
        boolean result = false;
        try
        {
            RepositoryConnection connection = RepositoryManager.getInstance().getConnection(repository.getId());
            documentObject = connection.getSession()
                    .getObjectByPath(parentFolder.getPath(), documentToBeUpdated.getName());
            if (documentObject != null)
            {
                documentObject.refresh();
                String parentFolderid = documentToBeUpdated.getParentId();
                documentToBeUpdated.getRepository().getFolder(parentFolderid).refreshChildren(true, true);
                documentToBeUpdated.delete();
                result = true;
            }
        }
        catch (Exception e)
        {
            // Every exception lands here, including a lookup that finds no object and a null
            // parent folder, so the caller treats the document as not on the server and uploads
            // it.
            logger.info("Object is not found then we are good to go", documentObject);
            result = false;
        }
        return result;
    }

    /**
     * Returns the server folder matching the local folder id, or null when the session cannot be
     * obtained or the CMIS call fails.
     */
    private Folder getCmisFolder(McmFolder mcmFolder, McmRepository repository)
    {

        RepositoryConnection connection = RepositoryManager.getInstance().getConnection(repository.getId());
        Folder folder = null;
        try
        {
            // Fetch the CMIS folder including its allowable actions
            Session session = connection.getSession();
            PerformanceManager.getInstance().startInterval("CMIS Get Object", IntervalsType.HttpRequest);
            OperationContext defaultContext = session.getDefaultContext();
            // The session's default operation context is the one changed here, so the
            // allowable-actions setting also applies to later calls on this session that use that
            // default context.
            defaultContext.setIncludeAllowableActions(true);

            // The cast assumes the id names a folder on the server; a non-folder object would
            // throw ClassCastException, which the catch below does not handle.
            folder = (Folder) session.getObject(mcmFolder.getId(), defaultContext);
            PerformanceManager.getInstance().stopInterval("CMIS Get Object");
        }
        catch (CmisBaseException | ApplicationLockedException e)
        {
            logger.info("Folder is not found in cmis", mcmFolder);
        }
        return folder;
    }

}
