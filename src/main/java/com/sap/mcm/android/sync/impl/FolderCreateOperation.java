/*
 * Runs a queued metadata task that creates a locally made folder on the server and swaps the local
 * record for one built from the server's answer. execute resolves the folder from the task's first
 * object id and its parent by server id or local id. It uploads only when the parent is already on
 * the server, otherwise requeueing with a bounded attempt count. After creation,
 * processFolderCreation rewrites the task's ids, reparents children to the server id and publishes
 * a completion event. handleException rolls back by deleting the local folders and clears the
 * requeue flag that isRequeNeeded reports.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;

public class FolderCreateOperation implements IMetaDataOperation {

	private static final Logger logger = LogManager.getLogger(FolderCreateOperation.class);
	/**
	 * Starts true and is set false only by handleException.
	 */
	private boolean isRequeNeeded = true;

	public FolderCreateOperation() {
	}

	/**
	 * @throws ApplicationLockedException
	 */
	@Override
	public boolean execute(MetadataTask taskInProgress,
			RepositoryConnection connection,
			IMetadataThreadState metadataThreadState) throws ApplicationLockedException {

		McmObjectType objectType = taskInProgress.getObjectType();
		List<String> objectIds = taskInProgress.getObjectIds();
		McmRepository localRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
		McmFolder folder = null;
		// Only the first object id is used, and only for Folder tasks; an empty list or another
		// type leaves folder null, so nothing runs and true is returned.
		if (objectIds.size() > 0 && objectType == McmObjectType.Folder) {
			folder = localRepository.getFolder(objectIds.get(0));
		}
		if (folder != null) {
			String parentId = folder.getParentId();
			McmFolder parent = getParent(localRepository, parentId);
			/*** It is not sure if parent might be updated at this point of time */
			if (!folder.isDeletePending() && folder.isUploadPending() && parent != null) {
				if (!parent.isUploadPending()) {
					processFolderCreation(taskInProgress, connection, (McmFolderImpl) folder, parent);
				} else {
					logger.info("Create Folder task requed", taskInProgress);
					logger.info("Create Folder task requed for folder {} and its parent is {}", folder.getName(), parent.getName());
					taskInProgress.incrementAttempts();
					int maxAttempts = SettingsManager.getInstance().getInt("internal.maxAttempts");
					// With a maximum of 3, attempts 1 to 3 are enqueued again and the fourth is
					// dropped without any event.
					if (taskInProgress.getAttempts() <= maxAttempts) {
						connection.getMetadataQueue().enqueue(taskInProgress);
						logger.debug("Requeued failed task {}", taskInProgress);
					}

				}
			}
			if (parent == null) {
				logger.error("should not happen : folder {} parent is null", folder.getName());
			}
		}
		// Returns true on every path, including requeue, drop and missing parent.
		return true;
	}

	/**
	 * A parent that is not yet on the server is stored under its local id, so lookup by server id
	 * falls back to lookup by local id.
	 */
	private McmFolder getParent(McmRepository localRepository, String parentId) {
		McmFolder parent = localRepository.getFolder(parentId);
		if (parent == null) {
			parent = localRepository.getFolderByLocalId(parentId);
		}
		return parent;
	}

	private void processFolderCreation(MetadataTask taskInProgress, RepositoryConnection connection, McmFolderImpl folder, McmFolder parent)
			throws ApplicationLockedException {
		Folder cmisFolder = null;
		if (folder.isUploadPending()) {
			cmisFolder = createFolderOnServer(folder, taskInProgress, connection);
		}
		// A null result means the parent was not found on the server; that case goes to the
		// requeue branch below.
		if (cmisFolder != null) {
			folder.setUploadPending(false);
			/* UPDATE THE FIRST LOCAL ID WITH SERVER ID FOR THE CHILDREN DOWLOAD TASK IF IS IN QUEUE */
			taskInProgress.getObjectIds().set(0, cmisFolder.getId());
			// A task holding [localId] becomes [serverId, localId]; fireStatusEvent then reports
			// the local id as parentObjectId, and a later handleException sees both ids.
			taskInProgress.getObjectIds().add(folder.getId()); // supports retry logic
			// The replacement record keeps the local id, uuid and sync flag of the old one;
			// mapFolder then fills in the server's properties.
			McmFolderImpl newFolder = new McmFolderImpl();
			newFolder.setRepositoryId(folder.getRepositoryId());
			newFolder.setParentId(parent.getId());
			newFolder.setSynchronized(folder.isSynchronized());
			newFolder.setLocalId(folder.getLocalId());

			newFolder.setUuid(folder.getUuid());
			CmisObjectMapper.mapFolder(cmisFolder, newFolder);
			newFolder.setUploadPending(false);
			McmObjectList children = getChildren(folder);

			// Children that pointed at the local id are reparented to the server id and saved one
			// by one.
			for (McmObject object : children) {
				((McmObjectImpl) object).setParentId(cmisFolder.getId());
				object.update();
				// update the status
				logger.debug("{} parent-id is updated ", object.getName());

			}

			// Is Folder Name is being chaged
			boolean wasRenameRequired = false;

			// The folder is re-read from the repository; a name differing from the server's name
			// means the upload was renamed to avoid a clash.
			McmFolderImpl storedFolder = (McmFolderImpl) folder.getRepository().getFolder(folder.getId());
			if (storedFolder != null && !newFolder.getName().equals(storedFolder.getName())) {
				folder = storedFolder;
				if (!newFolder.getName().equals(folder.getName())) {
					wasRenameRequired = true;
				}
			}

			logger.debug("Swapping FOLDER, creating new folder, deleting old folder : " + folder.getName());

			MetadataTaskStatusEvent metadataTaskStatusEvent = new MetadataTaskStatusEvent( //
					MetadataTaskType.CreateFolderItem, //
					MetadataTaskStatus.Completed, //
					newFolder.getRepositoryId(), //
					cmisFolder.getId(), // parent Id of the object also the
										// Server Id
					folder.getId() // local Id of this new object
			);

			// On rename the old record is detached by clearing its parent id instead of being
			// deleted, and the event carries a same-name warning.
			if (wasRenameRequired) {
				// this is a warning type and does not harm further processing
				metadataTaskStatusEvent.setCmisErrorType(CmisErrorType.ERROR_FOLDER_WITH_SAME_NAME_EXIST);
				folder.setParentId(""); // detach the old folder from its parent
				folder.update();

			} else {
				// Swap these items
				folder.delete();
			}
			// The new record is created only after the old one is detached or deleted.
			newFolder.create();

			// Send the notification that the creation has been completed
			EventManager eventManager = EventManager.getDefault();
			eventManager.publish(metadataTaskStatusEvent);

		} else {
			taskInProgress.incrementAttempts();
			int maxAttempts = SettingsManager.getInstance().getInt("internal.maxAttempts");
			if (taskInProgress.getAttempts() <= maxAttempts) {
				connection.getMetadataQueue().enqueue(taskInProgress);
				logger.debug("Requeued failed task {}", taskInProgress);
			}

		}
	}

	private McmObjectList getChildren(McmFolderImpl folder) {
		// Children are looked up by folder id first and by local id only when none are found.
		McmObjectList children = folder.getChildren();
		if (children.size() == 0) {
			children = folder.getChildrenByLocalId();
		}
		return children;
	}

	/**
	 * Creates the folder on the server, renaming it until its name is unique in the parent folder.
	 * 
	 * @param folder
	 * @return the created folder, or null if the parent folder is not found on the server
	 */
	public Folder createFolderOnServer(McmFolderImpl folder, MetadataTask taskInProgress, RepositoryConnection connection) throws ApplicationLockedException {

		// Properties come from the stored record, so its current name is the first name tried on
		// the server.
		Map<String, Object> properties = getObjectProperties(folder.getRepositoryId(), folder.getId());
		Folder newFolder = null;
		Folder rootFolder;
		try {

			String parentId = folder.getParentId();
			McmRepository localRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
			McmFolder parent = getParent(localRepository, parentId);

			// Resolves the parent's server object; if it is missing, null is returned and the
			// caller requeues.
			rootFolder = (Folder) CmisUtil.getCmisObject(parent.getId(), connection.getSession());
			if (rootFolder == null) {
				return null;
			}
		} catch (CmisObjectNotFoundException exception) {
			return newFolder;
		}
		// A name clash makes the folder take a new incremented name and retry; any other exception
		// leaves the method.
		while (newFolder == null) {
			try {
				newFolder = rootFolder.createFolder(properties);
			} catch (CmisNameConstraintViolationException exception) {
				logger.error("Exception creating folder {}", folder, exception);
				folder.generateUniqueIncrementedName();
				properties.put(org.apache.chemistry.opencmis.commons.PropertyIds.NAME, folder.getName());
			}
		}

		logger.info("Created new FOLDER on server: {} ", folder.getName());
		folder.setName(folder.getName());
		return newFolder;
	}

	/**
	 * Gets the object-type and name properties for a folder.
	 * 
	 * @return
	 */
	public Map<String, Object> getObjectProperties(String repoId, String folderId) {
		McmRepository localRepository = McmRepositoryFactory.getRepository(repoId);
		McmFolderImpl folder = (McmFolderImpl) localRepository.getFolder(folderId);
		Map<String, Object> properties = new HashMap<String, Object>();
		// The CMIS base folder type id and the name are the only properties sent.
		properties.put(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value());
		properties.put(PropertyIds.NAME, folder.getName());

		return properties;
	}

	@Override
	public boolean handleException(MetadataTask taskInProgress, Exception exception) {
		// Rollback: each object id that resolves to a local folder is deleted and its parent id
		// collected.
		McmRepository repository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
		List<String> parentIds = new ArrayList<String>();
		for (String objectId : taskInProgress.getObjectIds()) {
			McmFolder folder = repository.getFolder(objectId);
			if (folder != null) {
				folder.delete();
				parentIds.add(folder.getParentId());
			}
		}
		isRequeNeeded = false;
		// When folders were deleted, the task's ids are replaced by their parent ids, so later
		// status events refer to the parents.
		if (parentIds.size() > 0) {
			taskInProgress.getObjectIds().clear();
			taskInProgress.getObjectIds().addAll(parentIds);
		}
		logger.debug("Rolled back create folder request as user unauthorized", exception);
		return true;
	}

	@Override
	public boolean isRequeNeeded() {

		return isRequeNeeded;
	}

	@Override
	public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status) {
		fireStatusEvent(task, status, null);
	}

	@Override
	public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status, CmisErrorType cmisErrorType) {
		if (task != null) {
			List<String> objectIds = task.getObjectIds();
			// The first id is reported as the object and the second, if present, as its parent; a
			// task with no ids publishes nothing.
			if (objectIds.size() != 0) {
				String objectId = objectIds.get(0);
				String parentObjectId = "";
				if (objectIds.size() > 1) {
					parentObjectId = objectIds.get(1);
				}
				MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(MetadataTaskType.CreateFolderItem, status, task.getRepositoryId(), objectId, parentObjectId,
						cmisErrorType);
				event.publish();
			}
		}
	}

}
