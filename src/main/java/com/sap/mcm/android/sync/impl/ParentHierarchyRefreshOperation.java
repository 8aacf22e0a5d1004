/*
 * Runs a parent-hierarchy refresh for the task's object ids by handing them to an
 * UpdateParentHierarchyTask and waiting for its Boolean result, which becomes the execute outcome.
 * Status events reuse the ObjectRefresh task type, one per object id.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class ParentHierarchyRefreshOperation implements IMetaDataOperation {

    private static final Logger logger = LogManager
	    .getLogger(ParentHierarchyRefreshOperation.class);

    @Override
    public boolean execute(MetadataTask taskInProgress,
	    RepositoryConnection connection,
	    IMetadataThreadState metadataThreadState)
	    throws ApplicationLockedException {
	List<String> objectIds = taskInProgress.getObjectIds();

	UpdateParentHierarchyTask task = new UpdateParentHierarchyTask(
		objectIds, connection);
	task.execute();
	// Starts as false, so an interrupted or failed wait reports the task as not successful.
	Boolean allSuccessful = Boolean.FALSE;
	try {
	    // get() waits for the task's result; an interruption or execution failure is only logged
	    // and the false default stands.
	    allSuccessful = task.get();
	} catch (InterruptedException e) {
	    logger.error(e.getLocalizedMessage(), e);
	} catch (ExecutionException e) {
	    logger.error(e.getLocalizedMessage(), e);
	}

	return allSuccessful;
    }

    /**
     * Returns false without any other action, leaving recovery to the caller.
     */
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
	// A null task publishes nothing; otherwise one event is published for each object id.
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
