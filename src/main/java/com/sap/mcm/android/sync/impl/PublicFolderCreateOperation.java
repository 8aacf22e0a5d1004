/*
 * Creates a shared folder that exists only locally on the server, then swaps the local record for
 * one that carries the server id. execute loads the folder named by the task's first id and
 * proceeds only if it is not pending deletion and its parent is found and already uploaded; a
 * parent still awaiting upload makes the task requeue until the attempt limit.
 * createSharedFolderOnServer posts the folder under the repository root and retries with new names
 * on name clashes. After creation the task's id list holds the new server id first and the old id
 * after it, which fireStatusEvent reads to report both.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectImpl;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.slf4j.Logger;

/**
 * This operation encapsulates all the CMIS calls related to a publicFolder
 * creation
 * 
 * 
 */
public class PublicFolderCreateOperation implements IMetaDataOperation {

    private static final Logger logger = LogManager
	    .getLogger(PublicFolderCreateOperation.class);

    /**
     * The main method that is responsible for creating a SharedFolder on the
     * server. It publishes a PublicFolderItemCreate event after creation.
     */
    @Override
    public boolean execute(MetadataTask taskInProgress,
	    RepositoryConnection connection,
	    IMetadataThreadState metadataThreadState)
	    throws ApplicationLockedException {

	McmObjectType objectType = taskInProgress.getObjectType();
	List<String> ids = taskInProgress.getObjectIds();
	McmRepository localRepository = McmRepositoryFactory
		.getRepository(taskInProgress.getRepositoryId());
	McmFolder publicFolder = null;
	// Only Folder tasks with at least one id are handled; anything else leaves publicFolder null
	// and execute just returns true.
	if (ids.size() > 0 && objectType == McmObjectType.Folder) {
	    // the first id of the task is the id of the public folder
	    publicFolder = localRepository.getFolder(ids.get(0));
	}

	if (publicFolder != null) {
	    String parentId = publicFolder.getParentId();
	    // The parent id may be a local id rather than a repository id, so getParent tries both
	    // lookups.
	    McmFolder parent = getParent(localRepository, parentId);
	    if (publicFolder.isDeletePending() || parent==null) {
		// no need to create shared folder as shared folder is
		// submitted for deletion or its parent has been deleted
	    } else {

		// A shared folder is created only once its parent exists on the server; while the parent
		// is still upload-pending the task is deferred instead.
		if (!parent.isUploadPending()) {
		    processPublicFolderCreation((McmFolderImpl) publicFolder,
			    taskInProgress, connection);
		} else {
		    logger.info("Create Shared folder task requed",
			    taskInProgress);
		    logger.info(
			    "Create Shared folder task requed for folder {} and its parent is {}",
			    publicFolder.getName(), parent.getName());
		    // Attempts are counted on the task; once the incremented count exceeds
		    // internal.maxAttempts, e.g. 4 with a limit of 3, the task is dropped without requeue.
		    taskInProgress.incrementAttempts();
		    int maxAttempts = SettingsManager.getInstance().getInt(
			    "internal.maxAttempts");
		    if (taskInProgress.getAttempts() <= maxAttempts) {
			connection.getMetadataQueue().enqueue(
				taskInProgress);
			logger.debug("Requeued failed task {}", taskInProgress);
		    }
		}
	    }
	    if(parent==null) {
		logger.info("should not happen :folder {} parent is null", publicFolder.getName());
	    }
	}
	// Returns true in every branch, including skips, deferrals and dropped tasks.
	return true;
    }

    /**
     * Looks the parent up by repository id first and falls back to the local id; returns null if
     * neither matches.
     */
    private McmFolder getParent(McmRepository localRepository, String parentId) {
	McmFolder parent = localRepository.getFolder(parentId);
	if (parent ==null) {
	   parent = localRepository.getFolderByLocalId(parentId);
	}
	return parent;
    }

    private void processPublicFolderCreation(McmFolderImpl sharedFolder,
	    MetadataTask taskInProgress, RepositoryConnection connection)
	    throws ApplicationLockedException {
	Folder cmisFolder = null;
	// Only folders still marked upload-pending are created; otherwise cmisFolder stays null and
	// nothing is changed.
	if (sharedFolder.isUploadPending()) {
	    cmisFolder = createSharedFolderOnServer(sharedFolder, connection);
	}
	// The task's id list is changed in place so that later status events for this task report the
	// new server id at index 0 and the old id appended after it.
	if (cmisFolder != null) {

	    // the task keeps the new remote id first and the old object id
	    // second.
	    taskInProgress.getObjectIds().set(0, cmisFolder.getId());
	    // cover the old object id too.
	    taskInProgress.getObjectIds().add(sharedFolder.getId());

	    // for a shared folder the folder items are not refreshed we
	    // just map and store it in db
	    McmFolderImpl newFolder = new McmFolderImpl();
	    // The new record copies repository, parent, sync flag and local id from the old one;
	    // mapFolder then fills the server properties, and upload-pending is cleared because the
	    // folder now exists remotely.
	    newFolder.setRepositoryId(sharedFolder.getRepositoryId());
	    newFolder.setParentId(sharedFolder.getParentId());
	    newFolder.setSynchronized(sharedFolder.isSynchronized());
	    newFolder.setLocalId(sharedFolder.getLocalId());

	    CmisObjectMapper.mapFolder(cmisFolder, newFolder);
	    newFolder.setUploadPending(false);

	    // correct the parent id of all the children.
	    McmObjectList children = getChildren(sharedFolder);
	    // Children still point at the old id, so each is re-parented to the new server id and
	    // saved.
	    for (McmObject object : children) {
		((McmObjectImpl) object).setParentId(cmisFolder.getId());
		object.update();
		logger.debug("child parent id updated" + object.getName());

	    }
	    logger.debug(
		    "Swapping shared FOLDER, creating new folder, deleting old folder : "
			    + sharedFolder.getName());
	    // The event is built before the swap with the new server id and the old id, and published
	    // only after the new record is created and the old one deleted.
	    MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(
		    MetadataTaskType.PublicFolderItemCreate,
		    MetadataTaskStatus.InProgress, newFolder.getRepositoryId(),
		    cmisFolder.getId(), sharedFolder.getId());
	    newFolder.create();
	    sharedFolder.delete();
	    EventManager.getDefault().publish(event);
	}

    }

    /**
     * Children may be linked by the folder's local id instead of its id, so an empty result
     * triggers a local-id lookup.
     */
    private McmObjectList getChildren(McmFolderImpl sharedFolder) {
	McmObjectList children = sharedFolder.getChildren();
	if (children.size() == 0) {
	    children = sharedFolder.getChildrenByLocalId();
	}
	return children;
    }

    /**
     * Creates the folder directly under the repository root folder, not under the local parent.
     * The loop repeats until creation succeeds: each CmisNameConstraintViolationException gives
     * the local folder a new incremented name and updates cmis:name before the next try; any other
     * exception leaves the method.
     */
    public Folder createSharedFolderOnServer(McmFolderImpl publicFolder,
	    RepositoryConnection connection)
	    throws ApplicationLockedException {

	Map<String, Object> properties = getObjectProperties(
		publicFolder.getId(), publicFolder.getRepository().getId());

	McmFolder rootMcmFolder = McmRepositoryFactory.getRepository(
		publicFolder.getRepositoryId()).getRootFolder();
	Folder rootFolder = (Folder) CmisUtil.getCmisObject(
		rootMcmFolder.getId(), connection.getSession());

	Folder newFolder = null;
	// retry with an incremented name while the name is already taken
	while (newFolder == null) {
	    // The "*" filter on the session's default context asks for all properties of the created
	    // folder, which mapFolder later copies into the new local record.
	    try {
		// request all properties of the created folder
		connection.getSession().getDefaultContext()
			.setFilterString("*");
		newFolder = rootFolder.createFolder(properties);
	    } catch (CmisNameConstraintViolationException exception) {
		logger.error("Exception creating shared folder {}", publicFolder,
			exception);
		publicFolder.generateUniqueIncrementedName();
		properties.put("cmis:name", publicFolder.getName());
	    }
	}
	logger.info("Created new shared FOLDER on server: {} ",
		publicFolder.getName());

	return newFolder;
    }

    /**
     * Reloads the folder from the local repository, maps it to CMIS properties, then sets the
     * type: servers at 1.2 or newer get mcm:share with two secondary types, older servers get
     * mcm:sharedFolder.
     */
    public Map<String, Object> getObjectProperties(String folderId,
	    String repoId) {
	Map<String, Object> properties;
	McmRepository localRepository = McmRepositoryFactory
		.getRepository(repoId);
	McmFolderImpl publicFolder = (McmFolderImpl) localRepository
		.getFolder(folderId);
	properties = CmisObjectMapper.mapFolder(publicFolder);

	if (!ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
	    properties.put("cmis:objectTypeId", "mcm:share");
	    List<String> secondaryIdsList = new ArrayList<String>();
	    secondaryIdsList.add("mcm:sharedObject");
	    secondaryIdsList.add("mcm:publicLink");
	    properties.put("cmis:secondaryObjectTypeIds", secondaryIdsList);
	} else {
	    properties.put("cmis:objectTypeId", "mcm:sharedFolder");
	}
	return properties;
    }

    /**
     * Returns false without any other action.
     */
    @Override
    public boolean handleException(MetadataTask taskInProgress,
	    Exception exception) {
	// Nothing to do when there is an exception in PublicFolderCreate
	// Operation, all errors are handled inside the PublicFolderCreate
	// Operation itself
	return false;
    }

    @Override
    public boolean isRequeNeeded() {
	return true;
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status) {
	fireStatusEvent(task, status, null);
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status,
	    CmisErrorType cmisErrorType) {
	if (task != null) {
	    List<String> objectIds = task.getObjectIds();
	    // An empty id list publishes nothing; with a single id the old-folder id is sent as an
	    // empty string.
	    if (objectIds.size() != 0) {
		String folderId = objectIds.get(0);
		String oldFolderId = "";
		if (objectIds.size() > 1) {
		    oldFolderId = objectIds.get(1);
		}
		MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(
			MetadataTaskType.PublicFolderItemCreate, status,
			task.getRepositoryId(), folderId, oldFolderId,
			cmisErrorType);
		event.publish();
	    }
	}
    }
}
