/*
 * Saves a list of changed object properties in the background while a busy indicator covers the
 * parent view. doInBackground wraps the object's repository id and object id in a high-priority
 * UpdateProperties MetadataTask. It looks up the repository connection and runs an
 * UpdatePropertiesOperation with them. The outcome is kept in a field and passed to the save
 * listener on the UI thread after the indicator is hidden.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.os.AsyncTask;
import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperty;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.MetadataTask;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.sync.impl.QueuePriority;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.sync.impl.UpdatePropertiesOperation;

import java.util.List;

import org.slf4j.Logger;

public class UpdatePropertiesOperationASyncTask extends AsyncTask<List<McmObjectProperty>, Void, Boolean> {
    private static final Logger logger = LogManager.getLogger(UpdatePropertiesOperationASyncTask.class);
    private McmObject mcmObject;
    private View parentView;
    private IMetadataPropertySaveListener metadataPropertySaveListener;
    private boolean isObjectSaved;

    public UpdatePropertiesOperationASyncTask(View parentView, McmObject mcmObject, IMetadataPropertySaveListener metadataPropertySaveListener) {
        this.mcmObject = mcmObject;
        this.parentView = parentView;
        this.metadataPropertySaveListener = metadataPropertySaveListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This runs on the UI thread before the background work starts, so the busy view is
        // visible for the whole save.
        parentView.findViewById(R.id.busy_view).setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(List<McmObjectProperty>... params) {
        boolean result = false;
        // Only the first argument of execute is used; any further lists are ignored.
        List<McmObjectProperty> changedObjectProperties = params[0];
        MetadataTask task = new MetadataTask(mcmObject.getRepositoryId(),
                McmObjectType.Object, mcmObject.getId(), QueuePriority.High, MetadataTaskType.UpdateProperties);
        String repositoryId = task.getRepositoryId();
        RepositoryConnection connection = RepositoryManager.getInstance().getConnection(repositoryId);
        if (connection == null) {
            logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
        }
        UpdatePropertiesOperation operation = new UpdatePropertiesOperation(changedObjectProperties);

        try {
            // An ApplicationLockedException leaves result false, so the listener is told the save
            // failed.
            result = operation.execute(task, connection, null);

        } catch (ApplicationLockedException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        isObjectSaved = result;
        return result;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        parentView.findViewById(R.id.busy_view).setVisibility(View.GONE);
        // The listener gets the stored field, which holds the same value as the result parameter.
        metadataPropertySaveListener.afterSave(this.isObjectSaved);

    }

}
