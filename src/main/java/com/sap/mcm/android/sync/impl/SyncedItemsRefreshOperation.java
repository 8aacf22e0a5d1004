/*
 * Fetches the task's objects from the server and reconciles them with local metadata through
 * MetadataSyncEngine, holding the connection's monitor for the whole step. If the metadata thread
 * has been asked to stop, the task goes back to the head of the queue and execute returns false;
 * otherwise it returns true.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * This class is responsible for refreshing the synced items: it fetches the
 * task's objects from the server and syncs them with the local metadata,
 * unless a stop of the metadata thread was requested.
 */
public class SyncedItemsRefreshOperation implements IMetaDataOperation {

    @Override
    public boolean execute(MetadataTask taskInProgress, RepositoryConnection connection, IMetadataThreadState metadataThreadState)
            throws ApplicationLockedException {

        // Holding the connection's monitor keeps other code that locks the same connection from
        // interleaving with this fetch and sync.
        synchronized (connection) {
            McmObjectType objectType = taskInProgress.getObjectType();
            List<String> objectIds = taskInProgress.getObjectIds();
            MetadataTaskType taskType = taskInProgress.getMetadataTaskType();
            // The server fetch runs before the stop check, so a task that is requeued has already
            // made its server calls.
            Iterable<CmisObject> remoteObjects = CmisUtil.getCmisObjects(objectType, objectIds, connection.getSession());
            boolean state = true;
            if (metadataThreadState.isStoprequested()) {
                // The task is put at the head of the queue, not the tail, so it stays ahead of
                // tasks queued after it.
                connection.getMetadataQueue().addFirst(taskInProgress);
                state = false;
            } else {
                MetadataSyncEngine metadataSyncEngine = new MetadataSyncEngine(connection);
                metadataSyncEngine.syncObjects(objectIds, objectType, remoteObjects, taskInProgress.getPriority(), taskType);
            }
            return state;
        }
    }

    @Override
    public boolean handleException(MetadataTask taskInProgress, Exception exception) {
        return false;
    }

    @Override
    public boolean isRequeNeeded() {
        return true;
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus metadataTaskStatus) {
        fireStatusEvent(task, metadataTaskStatus, null);
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus metadataTaskStatus, CmisErrorType errorType) {
        if (task != null) {
            // The event carries only the task type, status and error type; no repository or object
            // ids are included.
            MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(MetadataTaskType.SyncedItemsRefresh, metadataTaskStatus, errorType);
            event.publish();
        }
    }
}
