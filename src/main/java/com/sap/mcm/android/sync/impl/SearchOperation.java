/*
 * Runs an online full-text search against the CMIS repository and turns each hit into a local
 * document or folder record, publishing the results as events in batches. execute reads the folder
 * id, search term and optional result type from the task's object ids. It listens for cancellation
 * events while performOnlineSearch builds the statement with getOnlineSAPSearchQuerry, walks the
 * hits, creates or updates local records and publishes every full batch as InProgress. execute
 * then publishes whatever is left with Completed status. If the task fails before it completes,
 * handleException or fireStatusEvent start an OfflineSearchEngine on the same parameters instead,
 * and isTaskComplete stops that from happening more than once.
 */
package com.sap.mcm.android.sync.impl;

import android.os.AsyncTask;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.SearchCancelledEvent;
import com.sap.mcm.android.event.SearchResultsGeneratedEvent;
import com.sap.mcm.android.event.SearchStatus;
import com.sap.mcm.android.event.SearchType;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectListImpl;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.FileUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.slf4j.Logger;

/**
 * This class is responsible for carrying out online search for files and
 * folders. It queries the repository and generates the search results
 * 
 */
public class SearchOperation implements EventSubscriber, IMetaDataOperation {

    private static final Logger logger = LogManager.getLogger(SearchOperation.class);

    /**
     * Number of results collected before an InProgress batch is published. For example, 23 hits
     * give two InProgress events of 10 each and then a Completed event with 3. Exactly 20 hits end
     * with a Completed event that carries an empty list.
     */
    private static final int BATCH_SIZE = 10;

    /**
     * Argument 1 is the folder id, placed in single quotes. Argument 2 is the CMIS type table.
     * Argument 3 is the search term, inserted unquoted exactly as given.
     */
    private static final String SAPSEARCH_QUERRY = "SAPSEARCH INTREE '%1$s' FORTYPE %2$s SEARCHTERM %3$s"; //$NON-NLS-1$

    /**
     * Compared case-insensitively with the optional third search parameter; it switches both the
     * queried table and the published result type to folders.
     */
    private static final String FOLDERS = "Folders"; //$NON-NLS-1$

    /**
     * Compared case-insensitively with the optional third search parameter; it only changes the
     * published result type to Document, because documents are already the default table.
     */
    private static final String FILES = "Files"; //$NON-NLS-1$

    /**
     * Only cancellations are received; the subscription exists just while execute runs.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = new EventType[] {
        EventType.SearchCancelled
    };

    /**
     * Extension key on the local repository whose value is the server-side folder id that is
     * searched in place of a public-documents root folder.
     */
    private static final String CMIS_REPOSITORY_ROOT_FOLDER_ID = "cmisRepositoryId";

    /**
     * Set once the online search finishes in execute, or once an offline search has been started;
     * while it is set, failures no longer start an offline search.
     */
    private boolean isTaskComplete = false;

    private String query;

    private String resultType;

    /**
     * Also used by onEvent to match cancellations and by fireStatusEvent as the folder reported in
     * a failure event.
     */
    private String folderId;

    /**
     * Set by onEvent and read between hits, so a cancellation takes effect at the next hit rather
     * than mid-request.
     */
    private boolean isSearchCanceled = false;

    /**
     * Always returns true. Object ids must hold the folder id at index 0 and the term at index 1,
     * with an optional result type at index 2. With fewer than two ids nothing runs and
     * isTaskComplete stays false. Exceptions from the search still propagate, after the listener
     * has been removed.
     */
    @Override
    public boolean execute(final MetadataTask taskInProgress, final RepositoryConnection connection, final IMetadataThreadState metadataThreadState)
        throws ApplicationLockedException {
        // Subscribing before the query starts lets a cancellation that arrives during the server
        // call be seen; the finally block removes the listener even when the search throws.
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        try {
        List<String> searchParameters = taskInProgress.getObjectIds();
        McmRepository localRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());

        if (searchParameters.size() >= 2) {
            folderId = searchParameters.get(0);
            query = searchParameters.get(1);
            resultType = null;
            if (searchParameters.size() >= 3) {
                resultType = searchParameters.get(2);
            }
            // The folder attached to the Completed event is looked up separately;
            // performOnlineSearch attaches its own lookup to the InProgress batches.
            McmFolder folder = localRepository.getFolder(folderId);
            McmObjectList list = performOnlineSearch(connection, localRepository, folderId, query, resultType);
            // A null list means the search was cancelled. The second check catches a cancellation
            // that arrives after the loop has finished but before the final batch is published.
            if (list != null) {
                if (!isSearchCanceled) {
                    publishSearchResults(query, resultType, folder, list, SearchStatus.Completed);
                }
            }
            isTaskComplete = true;
        }
        } finally {
            EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        }
        return true;
    }

    /**
     * This method publishes the search results
     * 
     * @param query
     * @param resultType
     * @param folder
     * @param mcmObjectList
     * @param searchStatus
     */
    public void publishSearchResults(final String query, final String resultType, final McmFolder folder, final McmObjectList mcmObjectList,
        final SearchStatus searchStatus) {
        // Once cancelled, every later call publishes nothing, including batches from a loop that
        // is still running.
        if (!isSearchCanceled) {
            // A null or unrecognised result type is reported as the generic Object type.
            McmObjectType searchResultType = McmObjectType.Object;
            if (resultType != null) {
                if (FILES.equalsIgnoreCase(resultType)) {
                    searchResultType = McmObjectType.Document;
                } else if (FOLDERS.equalsIgnoreCase(resultType)) {
                    searchResultType = McmObjectType.Folder;
                }
            }
            SearchResultsGeneratedEvent searchResultsEvent = new SearchResultsGeneratedEvent(SearchType.Online, searchResultType, query, folder,
                mcmObjectList, searchStatus);
            // The folder must be non-null, because its name is read for this log line.
            logger.debug("Online Search Results generated for folder {} with query {}", searchResultsEvent.getFolder().getName(), searchResultsEvent.getQuery());
            EventManager.getDefault().publish(searchResultsEvent);
        }
    }

    /**
     * This method performs the Online Search
     * 
     * @param connection
     * @param localRepository
     * @param folderId
     * @param query
     * @param resultType
     * @return
     * @throws ApplicationLockedException
     */
    public McmObjectListImpl performOnlineSearch(final RepositoryConnection connection, final McmRepository localRepository, final String folderId,
        final String query, final String resultType) throws ApplicationLockedException {
        // Returns the last partial batch, which may be empty, or null when the search is cancelled
        // before or during iteration. Batches that have already been published stay published.
        logger.debug("[Online Search]starts");
        McmFolder parentFolder = localRepository.getFolder(folderId);
        Session session = connection.getSession();
        // This changes the session's shared default context, so every later object fetch through
        // this session also carries allowable actions, not only this search.
        session.getDefaultContext().setIncludeAllowableActions(true);
        List<CmisObject> cmisObjects = new ArrayList<CmisObject>();
        McmObjectListImpl mcmObjectList = new McmObjectListImpl();
        logger.debug("[Online Search]Querry Created");
        String tableName = "cmis:document";
        if (resultType != null && FOLDERS.equalsIgnoreCase(resultType)) {
            tableName = "cmis:folder";
        }
        String folderToSearch = parentFolder.getId();
        // For the root folder of a public-documents repository, the local id is replaced by the
        // server folder id stored under the extension key.
        boolean isPublicRoot = localRepository.getRepositoryType().equals(McmRepositoryType.PublicDocuments) && parentFolder.isRootFolder();
        if (isPublicRoot) {
            folderToSearch = localRepository.getExtension(CMIS_REPOSITORY_ROOT_FOLDER_ID);
        }
        String statement = getOnlineSAPSearchQuerry(query, tableName, folderToSearch);
        // The false argument limits the search to latest versions only.
        ItemIterable<QueryResult> querryResult = session.query(statement, false);
        if (!isSearchCanceled) {
            querryResult.getTotalNumItems();
            logger.debug("[Online Search]Results generated");
            // Each hit yields only its object id; the full object is fetched with a separate
            // getObject call, which means one more server request per hit.
            for (QueryResult hit : querryResult) {
                String objectId = (String) hit.getPropertyValueByQueryName("cmis:objectId");
                CmisObject cmisObject = session.getObject(session.createObjectId(objectId));
                cmisObjects.add(cmisObject);
                // A cancellation found here discards the current unpublished batch.
                if (!isSearchCanceled) {
                    if (cmisObject instanceof Document) {
                        Document cmisDoc = (Document) cmisObject;
                        McmDocumentImpl resultDocument;
                        // There are three cases. An object not stored locally is mapped and
                        // created. One that matches its local record keeps that record. One that
                        // differs has its local record remapped and updated.
                        McmDocument document = localRepository.getDocument(cmisDoc.getId());
                        if (document != null) {
                            boolean fEqual = CmisObjectMapper.isEqual(document, cmisDoc);
                            boolean parentEqual = true;

                            List<Folder> parents = cmisDoc.getParents();
                            // Only the first server parent is compared, and only when both sides
                            // have a parent. A multi-filed document whose first parent matches
                            // counts as unmoved.
                            if (!parents.isEmpty() && document.getParentId() != null) {
                                String serverParentId = (parents.get(0)).getId();
                                String localParentId = document.getParentId();
                                if (!localParentId.equals(serverParentId)) {
                                    parentEqual = false;
                                }
                            }
                            if (fEqual) {
                                resultDocument = (McmDocumentImpl) document;
                                // The metadata matches but the document now sits under another
                                // parent, so only the parent id is blanked and saved. The record
                                // then no longer lists the old folder as its parent.
                                if (!parentEqual) {
                                    ((McmDocumentImpl) document).setParentId(""); //$NON-NLS-1$ 
                                    ((McmDocumentImpl) document).update();
                                }
                            } else {
                                // The server copy differs, so the downloaded local file is
                                // removed. The document is marked unread only if the server time
                                // is strictly later: a server time of 10:05 against a local time
                                // of 10:00 marks it unread, while equal times keep the read flag.
                                FileUtility.deleteFile(document.getDownloadedPath());
                                Calendar serverModificationDate = cmisDoc.getLastModificationDate();
                                Date localModificationDate = document.getModifiedDate();
                                if (serverModificationDate.getTime().getTime() > localModificationDate.getTime()) {
                                    document.setIsRead(false);
                                }
                                CmisObjectMapper.mapDocument(cmisDoc, (McmDocumentImpl) document);
                                ((McmDocumentImpl) document).update();
                                resultDocument = (McmDocumentImpl) document;
                            }
                        } else {
                            // The new record takes its repository id from the folder being
                            // searched, not from the hit.
                            resultDocument = CmisObjectMapper.mapDocument(cmisDoc);
                            resultDocument.setRepositoryId(parentFolder.getRepositoryId());
                            resultDocument.create();
                        }
                        mcmObjectList.add(resultDocument);
                    } else if (cmisObject instanceof Folder) {
                        Folder cmisFolder = (Folder) cmisObject;
                        McmFolderImpl resultFolder;
                        McmFolder folder = localRepository.getFolder(cmisFolder.getId());
                        if (folder != null) {
                            boolean fEqual = CmisObjectMapper.isEqual(folder, cmisFolder);
                            boolean parentEqual = true;
                            // The local parent id must be non-null here, because equals is called
                            // on it directly.
                            String serverParentId = cmisFolder.getParentId();
                            String localParentId = folder.getParentId();
                            if (!localParentId.equals(serverParentId)) {
                                parentEqual = false;
                            }
                            if (fEqual) {
                                resultFolder = (McmFolderImpl) folder;
                                if (!parentEqual) {
                                    ((McmFolderImpl) folder).setParentId("");
                                    ((McmFolderImpl) folder).update();
                                }
                            } else {
                                CmisObjectMapper.mapFolder(cmisFolder, (McmFolderImpl) folder);
                                ((McmFolderImpl) folder).update();
                                resultFolder = (McmFolderImpl) folder;
                            }
                        } else {
                            resultFolder = CmisObjectMapper.mapFolder(cmisFolder);
                            resultFolder.setRepositoryId(parentFolder.getRepositoryId());
                            resultFolder.create();
                        }
                        mcmObjectList.add(resultFolder);
                    }
                    // When the batch reaches BATCH_SIZE it is published and replaced with a fresh
                    // list, so the next hits start a new batch.
                    if (mcmObjectList.size() >= BATCH_SIZE) {
                        publishSearchResults(query, resultType, parentFolder, mcmObjectList, SearchStatus.InProgress);
                        mcmObjectList = new McmObjectListImpl();
                    }
                } else {
                    logger.debug("[Online Search]Search cancelled");
                    return null;
                }
            }
            logger.debug("[Online Search]Results processed");
        } else {
            // A cancellation that arrives while the query runs stops the search before any hit is
            // processed.
            mcmObjectList = null;
            logger.debug("[Online Search]Search cancelled");
        }
        return mcmObjectList;
    }

    /**
     * This method return the querry for online search
     * 
     * @param query
     * @param tableName
     * @param id
     * @return
     */
    public String getOnlineSAPSearchQuerry(final String query, final String tableName, final String id) {
        // Escape single quotes in the folder id for the quoted INTREE literal
        String foldersInTree = id.replace("'", "\\'");
        StringBuilder statement = new StringBuilder();
        // Locale.US keeps the formatting independent of the device locale. id must be non-null,
        // since replace is called on it.
        Formatter formatter = new Formatter(statement, Locale.US);
        // The term goes in without quoting or escaping, so any quoting must already be part of
        // query. For example, query budget, table cmis:document and id f1 give a statement ending
        // in INTREE 'f1' FORTYPE cmis:document SEARCHTERM budget.
        formatter.format(SAPSEARCH_QUERRY, foldersInTree, tableName, query);
        formatter.close();
        return statement.toString();
    }

    /**
     * Always returns true. An exception before completion switches the search to the offline
     * engine with the same folder and term; the result type is not passed on.
     */
    @Override
    public boolean handleException(final MetadataTask taskInProgress, final Exception exception) {
        if (!this.isTaskComplete) {
            triggerOfflineSearch(taskInProgress);
        }
        return true;
    }

    /**
     * This method triggers offline search
     * 
     * @param taskInProgress
     */
    private void triggerOfflineSearch(final MetadataTask taskInProgress) {
        List<String> searchParameters = taskInProgress.getObjectIds();
        McmRepository localRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
        if (searchParameters.size() >= 2) {
            McmFolder folder = localRepository.getFolder(searchParameters.get(0));
            String query = searchParameters.get(1);
            OfflineSearchEngine searchTask = new OfflineSearchEngine(folder, query);
            // Runs on AsyncTask's shared thread pool, so this returns at once and the results come
            // from the offline engine. Marking the task complete blocks a second fallback.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            this.isTaskComplete = true;
        }
    }

    /**
     * A search task is never put back in the queue.
     */
    @Override
    public boolean isRequeNeeded() {
        return false;
    }

    /**
     * Only Failed is acted on; other statuses are only logged. Before completion, a failure
     * becomes an offline search instead of a failure event.
     */
    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus metadataTaskStatus) {
        if (metadataTaskStatus == MetadataTaskStatus.Failed) {
            if (!this.isTaskComplete) {
                triggerOfflineSearch(task);
            } else {
                fireStatusEvent(task, metadataTaskStatus, null);
            }
        }
        logger.debug("status", task, metadataTaskStatus);
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus metadataTaskStatus, CmisErrorType errorType) {
        if (metadataTaskStatus == MetadataTaskStatus.Failed) {
            if (!this.isTaskComplete) {
                triggerOfflineSearch(task);
            } else {
                // The event reports the folder id stored by the last execute call.
                MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(MetadataTaskType.SearchItems, metadataTaskStatus, task.getRepositoryId(),
                    folderId, errorType);
                event.publish();
            }
        }
        logger.debug("status", task, errorType);
    }

    @Override
    public void onEvent(final Event event) {
        EventType eventType = event.getEventType();
        switch (eventType) {
            case SearchCancelled:
                SearchCancelledEvent searchCancelledEvent = (SearchCancelledEvent) event;
                // Only cancellations for the folder this search runs in are honoured;
                // cancellations for other searches are ignored.
                if (searchCancelledEvent.getFolderId().equals(folderId)) {
                    this.isSearchCanceled = true;
                }
                break;
            default:
                break;
        }

    }

}
