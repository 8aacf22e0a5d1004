/*
 * Carries out a queued delete task against a CMIS repository and keeps the local repository in
 * step. execute first loads every listed object and checks its delete permission, and only then
 * deletes anything. Folders are deleted as a whole tree only if no document inside changed after
 * the local delete time, which isUpdated checks with a CMIS query. Documents are deleted only if
 * the server copy is no newer than the local one. Objects the server could not delete are
 * re-queued up to a configured attempt limit. handleException rolls back the pending-delete flags
 * and clears the instance's re-queue flag.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.sync.IMetaDataOperation;
import com.sap.mcm.android.sync.IMetadataThreadState;
import com.sap.mcm.android.util.CmisUtil;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.slf4j.Logger;

/**
 * Implementation of IMetaDataOperation to check delete meta data operations 
 */
public class DeleteOperation implements IMetaDataOperation{
    
    /**
     * Used as the formatter's time zone so that the literal 'Z' in DATE_FORMAT really marks a UTC
     * timestamp.
     */
    private static final String GMT = "GMT";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final Logger logger = LogManager.getLogger(DeleteOperation.class);

    /**
     * %1$s takes the folder id and %2$s the formatted delete time; any match means a document in
     * the tree changed after the delete.
     */
    private static final String CMIS_QUERY_IS_FOLDER_UPDATED = "SELECT * FROM cmis:document where in_tree('%1$s') AND cmis:lastModificationDate > TIMESTAMP '%2$s'";
    
    /**
     * Starts true per instance and only handleException sets it to false; nothing in this class
     * sets it back.
     */
    private boolean isRequeNeeded = true; 
    
    @Override
    public boolean execute(MetadataTask taskInProgress,
            RepositoryConnection connection,
            IMetadataThreadState metadataThreadState)
            throws ApplicationLockedException {
        McmRepository localRepository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
        List<String> objectIds = taskInProgress.getObjectIds();
        List<CmisObject> objectsToDelete = new ArrayList<CmisObject>();
        // The permission check covers every id before any server delete, so an unauthorized
        // exception thrown here leaves execute with nothing deleted on the server.
        for(String objectId : objectIds){
            try{
                CmisObject object = CmisUtil.getCmisObject(objectId, connection.getSession());
                Set<Action> allowableActions = object.getAllowableActions().getAllowableActions();
                boolean isDeleteAllowed = allowableActions.contains(Action.CAN_DELETE_OBJECT);
                if(!isDeleteAllowed){
                    // Not caught in this method, so it leaves execute before the delete loop runs.
                    CmisUnauthorizedException exception = new CmisUnauthorizedException();
                    throw exception;
                }
                objectsToDelete.add(object);
            }catch(CmisObjectNotFoundException e){
                // The object is already gone on the server, so only the local copy is removed; a
                // missing id is not an error.
                logger.debug("Object not found on server for delete",e);
                // The id may name either a document or a folder, so both lookups are tried.
                McmDocument mcmDoc = localRepository.getDocument(objectId);
                if(mcmDoc != null){
                    MetadataSyncEngine.deleteLocalObject(mcmDoc);
                }
                McmFolder mcmFolder = localRepository.getFolder(objectId);
                if(mcmFolder != null){
                    MetadataSyncEngine.deleteLocalObject(mcmFolder);
                }
            }
        }
        
        //The delete sync logic is all or nothing. If even one of the object is not authorized
        //for delete, then nothing is deleted.
        List<String> pendingObjectIds = new ArrayList<String>();
        for(CmisObject cmisObject : objectsToDelete){
            if(cmisObject instanceof Folder){
                Folder folder = (Folder)cmisObject;
                McmFolder mcmFolder = localRepository.getFolder(folder.getId());
                if(mcmFolder != null){
                    // The short-circuit means the query in isUpdated only runs for folders still
                    // marked delete-pending; otherwise, or if a document inside changed, the
                    // delete is dropped.
                    if(mcmFolder.isDeletePending() && isUpdated(mcmFolder,connection)){
                        // With continueOnFailure set, OpenCMIS deletes all versions, keeps going
                        // past failures and returns the ids it could not delete.
                        List<String> deleteTreePendingObjects = folder.deleteTree(true, UnfileObject.DELETE, true);
                        pendingObjectIds.addAll(deleteTreePendingObjects);
                        MetadataSyncEngine.deleteLocalObject(mcmFolder);
                    } else {
                        logger.debug("File inside Folder is changed on remote location. Drop the delete request for this folder.");
                        // Clearing the flag and refreshing the children restores the folder's
                        // local view in place of deleting it.
                        mcmFolder.setDeletePending(false);
                        mcmFolder.update();
                        mcmFolder.refreshChildren(true, false);
                    }
                }
            } else{
                McmDocument mcmDoc = localRepository.getDocument(cmisObject.getId());
                if(mcmDoc != null){
                    // Equal times still delete: a server time of 1000 ms against a local 1000 ms
                    // deletes, while 1500 against 1000 drops the request.
                    Date lastModificationDateCmis = cmisObject.getLastModificationDate().getTime();
                    Date modifiedDateMcm = mcmDoc.getModifiedDate();
                    //Only delete if the document was not modified on the server after the local modified date
                    if(lastModificationDateCmis.getTime() <= modifiedDateMcm.getTime()){
                        cmisObject.delete();
                        MetadataSyncEngine.deleteLocalObject(mcmDoc);
                    }else{
                        logger.debug("File is changed on remote location. Drop the delete request for this file");
                        mcmDoc.setDeletePending(false);
                        mcmDoc.update();
                        // The parent's children are refreshed so the kept document shows again
                        // under its folder.
                        McmFolder mcmFolder = localRepository.getFolder(mcmDoc.getParentId());
                        if(mcmFolder != null){
                            mcmFolder.refreshChildren(true, false);
                        }
                    }
                }
            }
        }
        // Only ids that deleteTree reported as failed reach this point; no other step adds to
        // pendingObjectIds.
        if(pendingObjectIds.size() > 0){
            //Re-enqueue the task with the objects that could not be deleted
            taskInProgress.incrementAttempts();
            int maxAttempts = SettingsManager.getInstance().getInt("internal.maxAttempts");
            // The count is raised before the check, so with maxAttempts 3 the task is re-queued at
            // attempts 1 to 3 and dropped at 4.
            if(taskInProgress.getAttempts() <= maxAttempts){
                // The task's own id list is changed in place, so the re-queued task holds only the
                // failed ids.
                List<String> taskObjectIds = taskInProgress.getObjectIds();
                taskObjectIds.clear();
                taskObjectIds.addAll(pendingObjectIds);
                connection.getMetadataQueue().enqueue(taskInProgress);
            }
        }
        return true;
    }
    
    /**
     * Check whether the files inside the folder tree were left unmodified after the delete user action.
     * @param folder
     *          Folder to be deleted
     * @param conn
     *          Connection to the repository from which folder is deleted
     * @return
     *          true if no file inside the folder tree was modified after the delete user action,
     *          otherwise false
     * @throws ApplicationLockedException
     */
    private boolean isUpdated(McmFolder folder, RepositoryConnection conn ) throws ApplicationLockedException{
        // Despite the name, true means the query found no document changed after the delete time,
        // which is what allows the delete.
        boolean result = false;
        Session session = conn.getSession();
        PerformanceManager.getInstance().startInterval("CMIS Get Object",IntervalsType.HttpRequest); 
        // The formatter is built per call; the US locale keeps the digits in the form the CMIS
        // TIMESTAMP literal needs.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(GMT));
        String sDate = sdf.format(folder.getDeleteTime());
        StringBuilder statement = new StringBuilder();
        Formatter formatter = new Formatter(statement,Locale.US);
        formatter.format(CMIS_QUERY_IS_FOLDER_UPDATED, folder.getId(),sDate);
        // The second argument turns off searching all versions, so only the current versions
        // count.
        ItemIterable<QueryResult> object = session.query(statement.toString(), false);
        formatter.close();
        object.getTotalNumItems();
        Iterator<QueryResult> iterator = object.iterator();
        // One hit is enough to reject the delete; the rest of the results are not read.
        if(iterator.hasNext()){
            QueryResult hit = iterator.next();
            logger.info("Delete for folder rejected as documents inside folder were changed",hit,hit);
            // Both branches stop the interval so it is always closed once the query returns.
            PerformanceManager.getInstance().stopInterval("CMIS Get Object");
        }else{
            PerformanceManager.getInstance().stopInterval("CMIS Get Object");
            result = true;
        }
    
        return result;
    }

    @Override
    public boolean handleException(MetadataTask taskInProgress,
            Exception exception) {
        // Runs the rollback for every listed id, whether or not it caused the failure.
        McmRepository repository = McmRepositoryFactory.getRepository(taskInProgress.getRepositoryId());
        List<String> parentIds = new ArrayList<String>();
        for(String objectId : taskInProgress.getObjectIds()){
            McmFolder folder = repository.getFolder(objectId);
            if(folder!=null){
                folder.setDeletePending(false);
                folder.update();
                // The parent ids are kept so the task can report which folder views must change.
                parentIds.add(folder.getParentId());
            }
            McmDocument doc = repository.getDocument(objectId);
            if(doc!=null){
                doc.setDeletePending(false);
                doc.update();
                parentIds.add(doc.getParentId());
            }
        }
        // Tells the caller through isRequeNeeded not to retry this task.
        isRequeNeeded = false;
        if(parentIds.size()>0){
            // Only replaced when a local object was found; with none found the original ids stay
            // for the status event.
            taskInProgress.getObjectIds().clear();
            taskInProgress.getObjectIds().addAll(parentIds);
        }
        logger.debug("Rolled back debug request as user unauthorized",exception);
        return true;
    }

    @Override
    public boolean isRequeNeeded() {
        return isRequeNeeded;
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status) {
        // Same as the three-argument form with no CMIS error type.
        fireStatusEvent(task,status,null);
    }

    @Override
    public void fireStatusEvent(MetadataTask task, MetadataTaskStatus status,CmisErrorType cmisErrorType) {
        // No event is published for a null task or an empty id list.
        if(task!=null){
            List<String> objectIds = task.getObjectIds();
            if(objectIds.size()!=0){
                // After handleException the first id is the first parent folder; a second id, if
                // present, is passed as the old folder id, else an empty string.
                String folderId= objectIds.get(0);
                String oldFolderId="";
                if (objectIds.size() > 1) {
                    oldFolderId = objectIds.get(1);
                }
                MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(
                        MetadataTaskType.DeleteItems, status,
                        task.getRepositoryId(), folderId,
                        oldFolderId,cmisErrorType);
                event.publish();
            }
        }
    }

}
