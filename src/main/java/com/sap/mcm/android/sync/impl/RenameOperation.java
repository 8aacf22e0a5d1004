/*
 * Pushes a local rename of a document or folder to the server while guarding against overwriting
 * remote changes. execute takes the first task id found both remotely and locally and compares
 * change tokens, or modification dates when no token is stored; if the server copy is unchanged
 * the new name is written and the local record is remapped from the server. A name clash, an
 * update conflict or a detected remote change rolls the local objects back to their server state
 * and publishes a Failed event. The connection is kept in a field because rollback, also reached
 * from handleException, needs its session.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.slf4j.Logger;

public class RenameOperation implements IMetaDataOperation {

    private static final Logger logger = LogManager
	    .getLogger(RenameOperation.class);
    /**
     * Set at the start of execute; rollback reads its session, so handleException relies on
     * execute having run first on this instance.
     */
    private RepositoryConnection repoConnection;

    @Override
    public boolean execute(MetadataTask taskInProgress,
	    RepositoryConnection connection,
	    IMetadataThreadState metadataThreadState)
	    throws ApplicationLockedException {
	this.repoConnection = connection;
	McmRepository localRepository = McmRepositoryFactory
		.getRepository(taskInProgress.getRepositoryId());
	List<String> objectIds = taskInProgress.getObjectIds();
	// Only the first id found on both sides is processed, since its result is returned at once;
	// ids missing on the server are logged and skipped.
	for (String objectId : objectIds) {
	    try {
		CmisObject remoteObject = CmisUtil.getCmisObject(objectId,
			connection.getSession());
		Map<String, Object> properties = new HashMap<String, Object>();
		// Documents are looked up first, then folders.
		McmObject mcmObject = localRepository.getDocument(objectId);
		if(mcmObject==null){
		    mcmObject = localRepository.getFolder(objectId);
		}
		if (remoteObject != null && mcmObject != null) {
		    return performRename(taskInProgress, remoteObject,
			    properties, mcmObject);
		}
	    } catch (CmisObjectNotFoundException e) {
		logger.debug("Error while renaming object", e);
	    }
	}
	// Reached only when no id was found on both sides; the task is reported Completed with nothing
	// renamed.
	fireStatusEvent(taskInProgress, MetadataTaskStatus.Completed);
	return true;
    }

    private boolean performRename(MetadataTask taskInProgress,
	    CmisObject remoteObject, Map<String, Object> properties,
	    McmObject mcmObject) {

	// A stored change token is preferred; without one, modification dates are compared.
	return mcmObject.getChangeToken() != null ? doRenameUsingChangeTokenComparison(
		taskInProgress, remoteObject, properties, mcmObject)
		: doRenameUsingTimeStampComparision(taskInProgress, remoteObject,
			properties, mcmObject);
    }

    private boolean doRenameUsingTimeStampComparision(
	    MetadataTask taskInProgress, CmisObject remoteObject,
	    Map<String, Object> properties, McmObject obj) {
	Date lastModificationDateCmis = remoteObject.getLastModificationDate()
		.getTime();
	Date modifiedDateMcm = obj.getModifiedDate();

	// Renames only if the server's last modification is not later than the local modified date;
	// e.g. server 10:00 and local 10:05 renames, server 10:06 against local 10:05 is rejected.
	return lastModificationDateCmis.getTime() <= modifiedDateMcm.getTime() ? rename(
		taskInProgress, remoteObject, properties, obj)
		: logMessageAndReturn(taskInProgress, obj, "Rename ignored as ",
			" {} was updated on server", null);
    }

    private boolean doRenameUsingChangeTokenComparison(
	    MetadataTask taskInProgress, CmisObject remoteObject,
	    Map<String, Object> properties, McmObject obj) {

	// Any token difference means the server copy changed since the last sync, so the rename is
	// abandoned.
	return obj.getChangeToken().equals(remoteObject.getChangeToken()) ? rename(
		taskInProgress, remoteObject, properties, obj)
		: logMessageAndReturn(taskInProgress, obj, "Rename ignored as ",
			" {} was updated on server", null);
    }

    private boolean rename(MetadataTask taskInProgress, CmisObject remoteObject,
	    Map<String, Object> properties, McmObject mcmObject) {

	try {
	    properties.put(PropertyIds.NAME, mcmObject.getName());
	    // The true flag refreshes remoteObject with the server state after the update, so the
	    // mapping below stores the server's view of the renamed object.
	    remoteObject.updateProperties(properties, true);
	    // update local object with recent CMIS properties

	    if (mcmObject.getObjectType().equals(McmObjectType.Folder)) {
		CmisObjectMapper.mapFolder((Folder) remoteObject,
			(McmFolderImpl) mcmObject);
	    } else if (mcmObject.getObjectType().equals(McmObjectType.Document)) {
		CmisObjectMapper.mapDocument((Document) remoteObject,
			(McmDocumentImpl) mcmObject);
	    }
	    // Object types other than Folder and Document are saved without being remapped.
	    mcmObject.update();
	    return true;
	} catch (CmisNameConstraintViolationException exception) {
	    return logMessageAndReturn(taskInProgress, mcmObject,
		    "Rename failed as ",
		    " with same name {} exist on server", exception);
	} catch (CmisUpdateConflictException exception) {
	    return logMessageAndReturn(taskInProgress, mcmObject,
		    "Rename failed as ", " {} was updated on server", exception);
	}
    }

    /**
     * Common failure path: logs, restores the local objects from the server, publishes Failed and
     * still returns true.
     */
    private boolean logMessageAndReturn(MetadataTask taskInProgress,
	    McmObject obj, String message, String suffix, Exception exception) {
	if (exception != null) {
	    logger.debug(exception.getMessage());
	}
	logger.debug(message + obj.getObjectType() + suffix, obj.getName());
	rollback(taskInProgress);
	fireStatusEvent(taskInProgress, MetadataTaskStatus.Failed);
	return true;
    }

    @Override
    public boolean handleException(MetadataTask taskInProgress,
	    Exception exception) {
	// Any exception passed here triggers a rollback, and true is returned.
	rollback(taskInProgress);
	logger.debug("Rolled back rename request as user unauthorized",
		exception);
	return true;
    }

    /**
     * For each id, refetches the server object and maps it back onto the local folder or document
     * record, undoing the local rename; a lock exception on one id is logged and the rest still
     * proceed.
     */
    private void rollback(MetadataTask taskInProgress) {
	McmRepository repository = McmRepositoryFactory
		.getRepository(taskInProgress.getRepositoryId());
	List<String> parentIds = new ArrayList<String>();
	for (String objectId : taskInProgress.getObjectIds()) {
	    try {
		// Each id is checked as a folder and as a document independently.
		McmFolder folder = repository.getFolder(objectId);
		if (folder != null) {
		    CmisObject cmisObject = CmisUtil.getCmisObject(
			    folder.getId(), repoConnection.getSession());
		    CmisObjectMapper.mapFolder((Folder) cmisObject,
			    (McmFolderImpl) folder);
		    folder.update();
		    parentIds.add(folder.getParentId());
		}
		McmDocument doc = repository.getDocument(objectId);
		if (doc != null) {
		    CmisObject cmisObject = CmisUtil.getCmisObject(doc.getId(),
			    repoConnection.getSession());
		    CmisObjectMapper.mapDocument((Document) cmisObject,
			    (McmDocumentImpl) doc);
		    doc.update();
		    parentIds.add(doc.getParentId());
		}

	    } catch (ApplicationLockedException e) {
		logger.error("Rollback of rename failed for object id: {}",
			objectId);
	    }
	}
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
	    // An empty id list publishes nothing; with a single id the second id is sent as an empty
	    // string.
	    if (objectIds.size() != 0) {
		String folderId = objectIds.get(0);
		String oldFolderId = "";
		if (objectIds.size() > 1) {
		    oldFolderId = objectIds.get(1);
		}
		MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(
			MetadataTaskType.RenameItem, status,
			task.getRepositoryId(), folderId, oldFolderId,
			cmisErrorType);
		event.publish();
	    }
	}
    }

}
