package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;

import java.util.HashSet;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * Refreshes the metadata of the task's objects from the server. Returns true after a sync, or when
 * the shared root folder was the only requested object. Returns false when a stop request
 * re-enqueues the task.
 */
public class ObjectsRefreshOperation implements IMetaDataOperation {

    @Override
    public boolean execute(MetadataTask taskInProgress,
	    RepositoryConnection connection,
	    IMetadataThreadState metadataThreadState)
	    throws ApplicationLockedException {
	boolean isTaskRequeRequired = false;

	McmObjectType objectType = taskInProgress.getObjectType();
	List<String> ids = taskInProgress.getObjectIds();
	// for public documents on servers from 1.2 on, the shared root folder
	// is synced separately from the other objects
	if (McmRepositoryFactory.getRepository(connection.getRepositoryId()).getRepositoryType() == McmRepositoryType.PublicDocuments
		&& ids.contains("shared")
		&& !ApplicationManager.getInstance()
			.isConnectedToServerOlderThan1_2()) {
	    // first check if there is a shutdown request.
	    if (metadataThreadState.isStoprequested()) {
		// Put back at the head of the queue so the task is taken first when processing resumes.
		// Nothing has been synced at this point.
		connection.getMetadataQueue().addFirst(taskInProgress);
		return isTaskRequeRequired;
	    }
	    refreshSharedRootFolderForSharedUserRole("shared",
		    taskInProgress, connection);
	    // Removed so the shared root is not fetched and synced a second time as an ordinary object
	    // below.
	    ids.remove("shared");
	    // Only the shared root was requested, so no further server call is needed.
	    if (ids.isEmpty()) {
		return true;
	    }
	}

	MetadataTaskType taskType = taskInProgress.getMetadataTaskType();
	// get the remote CMISObjects from the server
	Iterable<CmisObject> remoteObjects = CmisUtil.getCmisObjects(
		objectType, ids, connection.getSession());

	// Checked again because the remote fetch above can take time. On a stop request the fetched
	// objects are dropped and the whole task runs again later.
	if (metadataThreadState.isStoprequested()) {
	    // re-enqueue the task at the beginning
	    connection.getMetadataQueue().addFirst(taskInProgress);
	} else {

	    MetadataSyncEngine metadataSyncEngine = new MetadataSyncEngine(
		    connection);
	    metadataSyncEngine.syncObjects(ids, objectType, remoteObjects,
		    taskInProgress.getPriority(), taskType);
	    isTaskRequeRequired = true;
	}

	return isTaskRequeRequired;
    }

    /**
     * Syncs the shared root folder with its current local children and an empty set.
     */
    private void refreshSharedRootFolderForSharedUserRole(
	    String sharedUserRootFolderId, MetadataTask taskInProgress,
	    RepositoryConnection connection)
	    throws ApplicationLockedException {
	MetadataTaskType taskType = taskInProgress.getMetadataTaskType();
	McmRepository repository = McmRepositoryFactory
		.getRepository(connection.getRepositoryId());
	McmFolderImpl folder = (McmFolderImpl) repository
		.getFolder(sharedUserRootFolderId);
	MetadataSyncEngine metadataSyncEngine = new MetadataSyncEngine(
		connection);
	metadataSyncEngine.syncSharedRootFolder(
		taskInProgress.getPriority(), taskType,
		connection.getSession(), folder, folder.getChildren(),
		new HashSet<String>());
    }

    @Override
    public boolean handleException(MetadataTask taskInProgress, Exception exception) {
	// Nothing to do when there is an exception in refresh operation, all
	// errors are handled inside the refresh operation.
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
	// Publishes one ObjectRefresh event per object id. A null task publishes nothing.
	if (task != null) {
	    // TODO combine the folder Id and objects Id on task. that way it
	    // will be all simple and generic.
	    for (String object : task.getObjectIds()) {
		MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(
			MetadataTaskType.ObjectRefresh, status,
			task.getRepositoryId(), object, cmisErrorType);
		event.publish();
	    }
	}
    }
}
