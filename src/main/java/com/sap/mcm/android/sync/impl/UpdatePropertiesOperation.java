/*
 * Pushes locally changed properties of a document or folder to the CMIS server, then refreshes the
 * local copy from the server's state. execute walks the task's ids, and the first id found both on
 * the server and in the local repository goes to performUpdate. performUpdate guards against
 * overwriting a server-side change: it compares change tokens when the local object has one, and
 * modification dates otherwise. update collects the changed properties, sends them, maps the
 * remote object back onto the local one and saves it; a refused or failed update publishes a
 * Failed status event. handleException overwrites local edits with each object's current server
 * state.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectProperty;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.slf4j.Logger;

public class UpdatePropertiesOperation implements IMetaDataOperation {

    private static final Logger logger = LogManager.getLogger(UpdatePropertiesOperation.class);
    /**
     * Set in execute and read by handleException, so handleException depends on execute having run
     * first on the same instance.
     */
    private RepositoryConnection repoConnection;
    /**
     * An empty list means the properties are taken from the local object's changed flags; update
     * fills it on first use, and later calls on this instance then send that same list.
     */
    private List<McmObjectProperty> changedObjectProperties;

    public UpdatePropertiesOperation() {
        this.changedObjectProperties = Collections.emptyList();
    }

    public UpdatePropertiesOperation(List<McmObjectProperty> changedObjectProperties) {
        this.changedObjectProperties = changedObjectProperties;
    }

    @Override
    public boolean execute(MetadataTask taskInProgress, RepositoryConnection connection, IMetadataThreadState metadataThreadState)
            throws ApplicationLockedException {
        this.repoConnection = connection;
        McmRepository mcmRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
        List<String> objectIds = taskInProgress.getObjectIds();

        // Ids missing on the server, unreachable, or absent locally are skipped; if no id
        // qualifies, Completed is published and true is returned.
        for (String objectId : objectIds) {
            try {
                CmisObject remoteObject = CmisUtil.getCmisObject(objectId , connection.getSession());
                Map<String, Object> properties = new HashMap<>();
                // The id is looked up as a document first, and as a folder only when no document
                // has this id.
                McmObject mcmLocalObject = (McmObject) mcmRepository.getDocument(objectId);
                //get Folder
                if(mcmLocalObject == null){
                    mcmLocalObject = (McmObject) mcmRepository.getFolder(objectId);
                }
                if (remoteObject != null && mcmLocalObject != null) {
                    // only the first object found both locally and on the server is updated
                    return performUpdate(taskInProgress, remoteObject, properties, mcmLocalObject);
                }
            } catch (CmisObjectNotFoundException cmisObjNotFound) {
                logger.debug("Error while renaming object", cmisObjNotFound);
                continue;
            } catch (CmisConnectionException connectionException) {
                logger.debug("Repository not reachable", connectionException);
                continue;
            }
        }
        fireStatusEvent(taskInProgress, MetadataTaskStatus.Completed);
        return true;
    }

    private boolean performUpdate(MetadataTask taskInProgress, CmisObject remoteObject, Map<String, Object> properties,
            McmObject mcmLocalObject) {
        boolean updateProperties;
        // A stored change token takes precedence; the timestamp comparison is used only when the
        // local object has no token.
        if (mcmLocalObject.getChangeToken() != null) {
            updateProperties = doUpdateUsingChangeTokenComparison(taskInProgress, remoteObject, properties, mcmLocalObject);
        } else {
            updateProperties = doUpdateUsingTimeStampComparision(taskInProgress, remoteObject, properties, mcmLocalObject);
        }
        return updateProperties;
    }

    private boolean doUpdateUsingTimeStampComparision(MetadataTask taskInProgress, CmisObject remoteObject,
            Map<String, Object> properties, McmObject mcmLocalObject) {
        // Example: a remote modification at 10:00 against a local modified date of 10:05 passes
        // because 10:00 <= 10:05, and equal times also pass; a remote time of 10:10 means the
        // server changed later, so the update is refused and reported as Failed.
        Date lastModificationDateCmis = remoteObject.getLastModificationDate().getTime();
        Date modifiedDateMcm = mcmLocalObject.getModifiedDate();
        if (lastModificationDateCmis.getTime() <= modifiedDateMcm.getTime()) {
            return update(taskInProgress, remoteObject, properties, mcmLocalObject);
        } else {
            return logMessageAndReturn(taskInProgress, mcmLocalObject, "Update properties ignored as ",
                    " {} was updated on server", null);
        }
    }

    private boolean doUpdateUsingChangeTokenComparison(MetadataTask taskInProgress, CmisObject remoteObject,
            Map<String, Object> properties, McmObject mcmLocalObject) {
        boolean updateProperties;
        // The remote token must equal the stored one exactly; a null remote token compares
        // unequal, so the update is refused.
        boolean isChangeTokenEqual = mcmLocalObject.getChangeToken().equals(remoteObject.getChangeToken());
        if (isChangeTokenEqual) {
            updateProperties = update(taskInProgress, remoteObject, properties, mcmLocalObject);
        } else {
            logger.debug("Local Change token" + mcmLocalObject.getChangeToken() + " Remote Change token:"
                    + remoteObject.getChangeToken() + "object "+ mcmLocalObject.getName() );
            updateProperties = logMessageAndReturn(taskInProgress, mcmLocalObject,
                    "Update properties ignored as ", " {} was updated on server", null);
        }
        return updateProperties;
    }

    private boolean update(MetadataTask taskInProgress, CmisObject remoteObject, Map<String, Object> properties,
            McmObject mcmLocalObject) {
        boolean updateProperties;
        // Properties passed to the constructor are used as they are; otherwise the local object's
        // properties flagged isChanged are gathered.
        if(changedObjectProperties.size()==0){
            changedObjectProperties = new ArrayList<McmObjectProperty>();
            McmObjectProperties mcObjectProperties = mcmLocalObject.getProperties(true);
            if (mcObjectProperties == null) {
                // A missing local property set returns false, but this path fires no Failed event.
                return false;
            }
            List<McmObjectProperty> localMcmObjectProperties = mcObjectProperties.getProperties();
            for (McmObjectProperty mcmObjectProperty : localMcmObjectProperties) {
                if (mcmObjectProperty.isChanged()) {
                    changedObjectProperties.add(mcmObjectProperty);
                }
            }
        }
        if(changedObjectProperties.size()==0){
            logger.debug("No properties to update");
            // When nothing has changed this counts as success, and the server is never contacted.
            return true;
        }
        try {
            for (McmObjectProperty changedObjectProperty : changedObjectProperties) {
                Object newValue = changedObjectProperty.getValue();
                // Null values are left out of the map, so a property changed to null is not sent
                // to the server.
                if (newValue != null) {
                    properties.put((String) changedObjectProperty.getId(), newValue);
                }
            }
            // The true argument makes OpenCMIS refresh remoteObject in place, so the mapping below
            // reads the server's updated values.
            remoteObject.updateProperties(properties, true);
            if (mcmLocalObject.getObjectType().equals(McmObjectType.Folder)) {
                CmisObjectMapper.mapFolder((Folder)remoteObject, (McmFolderImpl)mcmLocalObject);
            }else if (mcmLocalObject.getObjectType().equals(McmObjectType.Document)){
                CmisObjectMapper.mapDocument((Document)remoteObject, (McmDocumentImpl)mcmLocalObject);
            }
            // Persists the mapped values locally, and is reached only after the server accepted
            // the update.
            mcmLocalObject.update();
            logger.debug(properties.size() + "properties updated for object" + mcmLocalObject.getName());
            updateProperties = true;
        } catch (CmisNameConstraintViolationException exception) {
            updateProperties = logMessageAndReturn(taskInProgress, mcmLocalObject,
                    "Update properties failed as ", " with same name {} exist on server", exception);
        } catch (CmisUpdateConflictException exception) {
            updateProperties = logMessageAndReturn(taskInProgress, mcmLocalObject,
                    "Update properties failed as ", " {} was updated on server", exception);
        } catch (Exception e) {
            updateProperties = logMessageAndReturn(taskInProgress, mcmLocalObject,
                    "Update properties failed as ", " {} was updated on server", e);
        }

        return updateProperties;
    }

    private boolean logMessageAndReturn(MetadataTask taskInProgress, McmObject obj, String prefix, String suffix,
            Exception exception) {
        if (exception != null) {
            logger.debug(exception.getMessage());
        }
        // The format string is built from the prefix, the object type's string form and the
        // suffix, and the object's name fills its {} placeholder.
        logger.debug(prefix + obj.getObjectType() + suffix, obj.getName());
        fireStatusEvent(taskInProgress, MetadataTaskStatus.Failed);
        return false;
    }

    @Override
    public boolean handleException(MetadataTask taskInProgress, Exception exception) {
        McmRepository repository = McmRepositoryFactory.getRepository(taskInProgress
                .getRepositoryId());
        List<String> parentIds = new ArrayList<String>();
        List<String> objectIds = taskInProgress.getObjectIds();
        for(String objectId : objectIds){
        try {
            McmFolder folder = repository.getFolder(objectId);
            if (folder != null) {
                // Uses the connection stored by execute.
                CmisObject cmisObject = CmisUtil.getCmisObject(folder.getId(), repoConnection.getSession());
                CmisObjectMapper.mapFolder((Folder)cmisObject, (McmFolderImpl)folder);
                folder.update();
                parentIds.add(folder.getParentId());
            }
            McmDocument doc = repository.getDocument(objectId);
            if (doc != null) {
                CmisObject cmisObject = CmisUtil.getCmisObject(doc.getId(), repoConnection.getSession());
                CmisObjectMapper.mapDocument((Document)cmisObject, (McmDocumentImpl)doc);
                doc.update();
                parentIds.add(doc.getParentId());
            }
        } catch (ApplicationLockedException e) {
            logger.error("Rollback of update properties failed for object id: {}", objectId);
        }
        }
        logger.debug("Rolled back of update properties request as user unauthorized", exception);
        return true;
    }

    @Override
    public boolean isRequeNeeded() {
        // Always asks for the task to be requeued.
        return true;
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status) {
        fireStatusEvent(task, status, null);
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status, CmisErrorType cmisErrorType) {
        if (task != null) {
            List<String> objectIds = task.getObjectIds();
            // Only the first id is reported, under the UpdateProperties task type; a task with no
            // ids publishes nothing.
            if (objectIds.size() != 0) {
                String folderId = objectIds.get(0); // send event should contain only one Id
                MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(MetadataTaskType.UpdateProperties,
                        status, task.getRepositoryId(), folderId, cmisErrorType);
                event.publish();
            }
        }
    }
}
