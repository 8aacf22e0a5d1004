/*
 * Uploads the locally modified documents of a shared folder to the server and swaps each one's
 * local record for one mapped from the newly created server document. execute finds the folder by
 * server id or by local id and passes it to processPublicFolderCreation. That method puts the task
 * back in the metadata queue while the folder itself still awaits upload, up to the
 * internal.maxAttempts setting. For each pending document, createSharedDocumentOnServer builds
 * CMIS properties, marks the document as shared in a form that depends on the server's age, and
 * retries with an incremented name when the name clashes. A failure on one document is logged and
 * that document skipped; a constraint error also publishes a Failed status event with a quota
 * error.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;

/**
 * This class is responsible for sharing all the modified documents under a
 * shared folder with the server. It does not handle the deletion of the shared
 * folder.
 */
public class ShareDocumentsOperation implements IMetaDataOperation {
    private static final Logger logger = LogManager.getLogger(ShareDocumentsOperation.class);

    /**
     * Always returns true, even when no folder is found and nothing is done.
     */
    @Override
    public boolean execute(MetadataTask taskInProgress, RepositoryConnection connection, IMetadataThreadState metadataThreadState)
            throws ApplicationLockedException {
        McmObjectType objectType = taskInProgress.getObjectType();
        List<String> objectIds = taskInProgress.getObjectIds();
        McmRepository localRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
        McmFolder publicFolder = null;
        // Index 0 is treated as a server id only for folder tasks; in every other case, or when
        // that lookup finds nothing, it is looked up as a local id.
        if (objectIds.size() > 0 && objectType == McmObjectType.Folder) {
            publicFolder = localRepository.getFolder(objectIds.get(0));
        }
        if (publicFolder == null) {
            publicFolder = localRepository.getFolderByLocalId(objectIds.get(0));
        }
        if (publicFolder != null) {
            processPublicFolderCreation((McmFolderImpl) publicFolder, taskInProgress, connection);
        }
        return true;
    }

    /**
     * This method is responsible for getting the shared folder created on the
     * server and for handling all the modified documents inside the folder
     * 
     * @param sharedFolder
     * @param taskInProgress
     * @param connection
     * @throws ApplicationLockedException
     */
    private void processPublicFolderCreation(McmFolderImpl sharedFolder, MetadataTask taskInProgress, RepositoryConnection connection)
            throws ApplicationLockedException {
        Folder cmisFolder = null;
        McmObjectList children = null;

        // Documents can only be created inside the folder once the folder exists on the server, so
        // an upload-pending folder sends the task back to the queue.
        if (!sharedFolder.isUploadPending()) {
            cmisFolder = (Folder) CmisUtil.getCmisObject(sharedFolder.getId(), connection.getSession());
            children = getChildren(sharedFolder);
        } else {
            logger.info("sharedocumenst task requed", taskInProgress);
            // Attempts are counted before the comparison. With maxAttempts 3, attempts 1 to 3
            // requeue the task; on attempt 4, children stays null and the method returns below, so
            // the task is dropped.
            taskInProgress.incrementAttempts();
            SettingsManager settingsManager = SettingsManager.getInstance();
            int maxAttempts = settingsManager.getInt("internal.maxAttempts"); //$NON-NLS-1$
            if (taskInProgress.getAttempts() <= maxAttempts) {
                connection.getMetadataQueue().enqueue(taskInProgress);
                logger.debug("Requeued failed task {}", taskInProgress);
                return;
            }
        }

        // Reached only when the requeue limit has been exceeded; the other branch always assigns
        // children.
        if (children == null) {
            logger.error("should not happen:since getChildren method returns empty list it can be not be null");
            return;
        }

        // Only documents still awaiting upload are sent; folders and documents already on the
        // server are left alone.
        for (McmObject child : children) {
            // Process only modified documents
            if (child.isUploadPending() && child.getObjectType() == McmObjectType.Document) {
                Document sharedDocument = null;
                try {
                    PerformanceManager.getInstance().startInterval("CMIS Processing Documents", IntervalsType.HttpRequest);
                    sharedDocument = createSharedDocumentOnServer(cmisFolder, (McmDocumentImpl) child, taskInProgress);
                } catch (CmisObjectNotFoundException e) {
                    logger.warn("CMIS create document returned CmisObjectNotFoundException, therefore original document has been moved - document: "
                            + child.getName());
                    child.delete();
                    continue;
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    continue;
                } finally {
                    PerformanceManager.getInstance().stopInterval("CMIS Processing Documents");
                }
                // Repository, parent and sync flag are copied from the old child before mapping.
                // The new record is created before the old one is deleted, so if create throws,
                // the old record survives.
                if (sharedDocument != null) {
                    McmDocumentImpl newDocument = new McmDocumentImpl();
                    newDocument.setRepositoryId(child.getRepositoryId());
                    newDocument.setParentId(child.getParentId());
                    newDocument.setSynchronized(child.isSynchronized());

                    CmisObjectMapper.mapDocument(sharedDocument, newDocument);
                    newDocument.setUploadPending(false);

                    logger.debug("Swapping shared DOCUMENT, creating new document, deleting old document : " + child.getName());
                    newDocument.create();
                    child.delete();
                } else {
                    logger.error("CMIS create document returned NULL document, this is not expected to ever happen: " + child.getName());
                }
            }
        }
        PerformanceManager.getInstance().stopInterval("CMIS Processing Documents");
    }

    /**
     * Falls back to a lookup by local id when the lookup by server id returns no children, and
     * returns whatever that second lookup gives.
     */
    private McmObjectList getChildren(McmFolderImpl sharedFolder) {
        McmObjectList children = sharedFolder.getChildren();
        if (children.size() == 0) {
            children = sharedFolder.getChildrenByLocalId();
        }
        return children;
    }

    /**
     * This method will create an online shared document on the server
     * 
     * @param sharedFolder
     * @param sharedDocument
     * @param taskInProgress
     * @return created server shared document
     */
    private Document createSharedDocumentOnServer(final Folder sharedFolder, final McmDocumentImpl sharedDocument, final MetadataTask taskInProgress) {
        // Older servers get a dedicated object type; newer ones keep the regular type and receive
        // the copied-object secondary type.
        Map<String, Object> properties = CmisObjectMapper.mapDocument(sharedDocument);
        /*
         * Servers older than 1.2 get the shared document object type, newer
         * ones the copied object secondary type
         */
        if ((ApplicationManager.getInstance().isConnectedToServerOlderThan1_2())) {
            properties.put("cmis:objectTypeId", "mcm:sharedDocument");
        } else {
            List<String> secondaryIdsList = new ArrayList<String>();
            secondaryIdsList.add("mcm:copiedObject");
            properties.put("cmis:secondaryObjectTypeIds", secondaryIdsList);
        }
        Document newDocument = null;
        // Only a name clash leads to another try. Each retry gives the local document the next
        // incremented name and copies it into cmis:name. Every other outcome leaves the loop, and
        // a null return means the document was not created.
        while (newDocument == null) {
            try {
                newDocument = sharedFolder.createDocument(properties, null, null);
                logger.info("Created new shared DOCUMENT on server: {}", newDocument.getName());
            } catch (CmisNameConstraintViolationException exception) {
                logger.error("Exception creating shared document " + sharedDocument + " in folder {}.", sharedFolder, exception);
                sharedDocument.generateUniqueIncrementedName();
                properties.put("cmis:name", sharedDocument.getName());
            } catch (CmisConstraintException exception) {
                logger.error("Exception uploading shared document " + sharedDocument + " in folder {}.", sharedFolder, exception.getMessage());
                fireStatusEvent(taskInProgress, MetadataTaskStatus.Failed, CmisErrorType.ERROR_QUOTA_EXCEEDED);
                break;
            } catch (CmisObjectNotFoundException exception) {
                // Rethrown so the general handler below does not absorb it, which lets the caller
                // delete the local child.
                throw exception;
            } catch (Exception e) {
                logger.error("exception while creating shared document::", e.getMessage());
                break;
            }
        }
        return newDocument;
    }

    @Override
    public boolean handleException(MetadataTask taskInProgress, Exception exception) {
        // Returns false for every exception.
        return false;
    }

    @Override
    public boolean isRequeNeeded() {
        // Always true, unlike the search operation.
        return true;
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus metadataTaskStatus) {
        fireStatusEvent(task, metadataTaskStatus, null);
    }

    /**
     * Publishes only for a non-null task with at least one object id. The folder id comes from
     * index 0 and the old folder id from index 1, or is empty when there is only one id.
     */
    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus metadataTaskStatus, CmisErrorType errorType) {
        if (task != null) {
            List<String> objectIds = task.getObjectIds();
            String folderId = "";
            String oldFolderId = "";
            if (objectIds.size() != 0) {
                folderId = objectIds.get(0);
                if (objectIds.size() > 1) {
                    oldFolderId = objectIds.get(1);
                }
                MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(MetadataTaskType.PublicFolderItemCreate, metadataTaskStatus,
                        task.getRepositoryId(), folderId, oldFolderId, errorType);
                event.publish();
            }
        }
    }
}
