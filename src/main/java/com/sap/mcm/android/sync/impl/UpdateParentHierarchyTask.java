/*
 * Fetches one object from the CMIS server on a background thread, resyncs the listed ids into the
 * local repository at high priority, and reports whether this worked. doInBackground finds the
 * local repository by the session's repository id. It then fetches the first id to confirm the
 * object exists and hands all ids to MetadataSyncEngine as an object refresh; any exception turns
 * into false. onPostExecute runs on the UI thread and passes that Boolean to the optional
 * callback, so a task built without a callback runs without notifying anyone.
 */
package com.sap.mcm.android.sync.impl;

import android.os.AsyncTask;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.ui.activity.ICallback;
import com.sap.mcm.android.util.CmisUtil;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;

public class UpdateParentHierarchyTask  extends AsyncTask<Void, Void, Boolean>{
    /**
     * Null when built with the two-argument constructor; this also decides which fetch overload
     * doInBackground uses and whether onPostExecute notifies anyone.
     */
    private ICallback callback;
    /**
     * Must hold at least one id, because get(0) in doInBackground would otherwise throw, and the
     * generic catch turns that into a plain false.
     */
    private List<String> objectIds;
    private RepositoryConnection connection;

    private static final Logger logger = LogManager.getLogger(UpdateParentHierarchyTask.class);

    /**
     * @param objectIds
     * @param connection
     * @param callback
     */
    public UpdateParentHierarchyTask(List<String> objectIds, RepositoryConnection connection, ICallback callback) {
        this.objectIds = objectIds;
        this.connection = connection;
        this.callback = callback;
    }

    /**
     * @param objectIds
     * @param connection
     */
    public UpdateParentHierarchyTask(List<String> objectIds, RepositoryConnection connection) {
        this.objectIds = objectIds;
        this.connection = connection;
    }

    /**
     * Fetches a CMIS object from the CMIS server and syncs it into the local repository. Only the first
     * of the object ids is fetched.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        try{
            Session session = connection.getSession();
            McmRepository mcmRepository = McmRepositoryFactory.getRepositories().getById(session
                    .getRepositoryInfo().getId());
            MetadataSyncEngine metadataSyncEngine = new MetadataSyncEngine(connection);
            // Only this first id is checked against the server; a null fetch result ends the task
            // before anything is synced.
            String objectId = objectIds.get(0);
            CmisObject cmisObject;
            // With a callback the four-argument overload is used, which passes an extra true flag;
            // without a callback the three-argument form is used.
            if(callback == null)
                cmisObject = CmisUtil.fetchObjectFromServer(objectId, mcmRepository, connection);
            else
                cmisObject = CmisUtil.fetchObjectFromServer(objectId, mcmRepository, true, connection);

            if(cmisObject == null)
                return false;

            //Add objects that need to be persisted in the local DB for a successful data flow in the app
            Iterable<CmisObject> remoteObjects = CmisUtil.getCmisObjects(McmObjectType.Document,objectIds, session);
            // Every id is synced here, not just the first, as a high-priority object refresh.
            metadataSyncEngine.syncObjects(objectIds, McmObjectType.Folder, remoteObjects, QueuePriority.High, MetadataTaskType.ObjectRefresh);
            // The log below reads the name from the local copy, so if the sync left no local
            // object for this id, getName throws and the catch-all returns false.
            McmObject mcmObject = mcmRepository.getMcmObject(objectId);
            logger.info("Object {} has been found in the server", mcmObject.getName());
            result = true;
        }catch(CmisObjectNotFoundException exception){
            logger.error("Object not found in the server");
            result = false;
        }catch (Exception e) {
            logger.error("Error in execution of the action", e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.postExecute(result);
        }
    }
}
