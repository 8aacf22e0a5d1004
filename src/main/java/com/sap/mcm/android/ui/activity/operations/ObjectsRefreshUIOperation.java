/*
 * Mirrors a folder refresh in the repository fragment and explains failed refreshes to the user.
 * For events about the folder on screen, the handler turns the fragment's refreshing indicator off
 * for completed, failed or paused tasks and on for any other status. On failure it picks a toast
 * from the CMIS error type and the network state. An object-not-found error also sends the main
 * activity's repository fragment back to the root folder, and the action bar is refreshed.
 */
package com.sap.mcm.android.ui.activity.operations;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.ui.activity.IMetaDataUIOperation;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.RepositoryFragment;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * This class is specific to handle completion and failure(if any) of Object refresh.
 * Used for notifying the user in failure case.
 */
public class ObjectsRefreshUIOperation implements IMetaDataUIOperation {
    private static final Logger logger = LogManager.getLogger(ObjectsRefreshUIOperation.class);

    @Override
    public void handleOperationStatus(RepositoryFragment fragment,
            MetadataTaskStatusEvent taskStatusEvent, McmFolder currentFolder) {
        //If refresh was for current folder
        if (currentFolder != null && taskStatusEvent.getObjectId().equals(currentFolder.getId())) {
            // Completed, Failed and Paused stop the refreshing indicator; any other status, for
            // example InProgress, keeps it on.
            MetadataTaskStatus[] states = new MetadataTaskStatus[]{MetadataTaskStatus
                    .Completed, MetadataTaskStatus.Failed, MetadataTaskStatus.Paused};
            if (Arrays.asList(states).contains(taskStatusEvent.getTaskStatus())) {
                fragment.updateRefreshingStatus(false);
            } else {
                fragment.updateRefreshingStatus(true);
            }
            // Only failures produce a message, and the action bar is refreshed after the error
            // message is shown.
            if (taskStatusEvent.getTaskStatus() == MetadataTaskStatus.Failed) {
                Activity activity = fragment.getActivity();
                showErrorMessage(activity, taskStatusEvent);
                fragment.refreshActionBar();
            }
        }
    }

    /**
     * showErrorMessage method is used to show the error message based on Error contexts.
     * @param activity Activity
     * @param refreshEvent ObjectsRefresh Metadata task status event
     */
    private void showErrorMessage(Activity activity, MetadataTaskStatusEvent refreshEvent) {
        // Authorization and server-unavailable errors are reported first, whatever the device's
        // network state.
        if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_UNAUTHORIZED) {
            Toast.makeText(activity, R.string.folder_refresh_failed_server_authentication_error,
                    Toast.LENGTH_SHORT).show();
        } else if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_SERVER_UNAVAILABLE) {
            Toast.makeText(activity, R.string.folder_refresh_failed_lost_server_connection,
                    Toast.LENGTH_SHORT).show();
        } else if (refreshEvent.getCmisErrorType() != CmisErrorType.ERROR_CONNECT_FAILURE
                && ApplicationManager.getInstance().isNetworkConnected()) {
            // Reached only when the error is not a connect failure and the device reports a
            // network connection; otherwise the final branch shows the lost-network message.
            if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_QUOTA_EXCEEDED) {
                Toast.makeText(activity, R.string.error_quota_limit_exceeded, Toast.LENGTH_LONG).show();
            } else if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_VIRUS_FOUND) {
                String id = refreshEvent.getObjectId();
                McmRepository repo = McmRepositoryFactory.getRepository(refreshEvent.getRepositoryId());
                // If the document is not found in the local repository, its name cannot be shown,
                // so the generic refresh error is used instead.
                if (repo.getDocument(id) == null) {
                    Toast.makeText(activity,
                            R.string.folder_refresh_failed_server_generic_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The document name fills both format arguments of the virus-found message.
                    String name = repo.getDocument(id).getName();
                    Toast.makeText(activity,
                            ApplicationManager.getInstance().getResources().getString(R.string.error_virus_found, name, name),
                            Toast.LENGTH_LONG).show();
                }
            } else if ((refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_OBJECT_NOT_FOUND)
                    && (refreshEvent.getTaskType() == MetadataTaskType.ObjectRefresh)) {
                //Navigate back to the root folder
                McmRepository repo = McmRepositoryFactory.getRepository(refreshEvent.getRepositoryId());
                McmFolder rootFolder = repo.getRootFolder();
                // Navigation happens only when the activity is the main activity and its current
                // fragment is a repository fragment; the toast below is shown either way.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    Fragment fragment = mainActivity.getCurrentFragment();
                    if (fragment instanceof RepositoryFragment) {
                        RepositoryFragment repoFragment = (RepositoryFragment) fragment;
                        repoFragment.navigateToFolder(rootFolder);
                    }
                }
                Toast.makeText(activity,
                        ApplicationManager.getInstance().getResources().getString(R.string.error_current_folder_deleted),
                        Toast.LENGTH_LONG).show();
            } else {
                // Any other error shows the generic toast only for ObjectRefresh tasks; for any
                // other task type it is just logged.
                if (refreshEvent.getTaskType() == MetadataTaskType.ObjectRefresh) {
                    Toast.makeText(activity,
                            R.string.folder_refresh_failed_server_generic_error, Toast.LENGTH_SHORT).show();
                }
                logger.error("Error in Refresh Event", refreshEvent.getCmisErrorType(), refreshEvent.getTaskType());
            }
        } else {
            // Covers a connect failure and also any remaining error while the device reports no
            // network. For example, a quota error while offline skips the first two checks, fails
            // the network test, and shows the lost-network message.
            Toast.makeText(activity,
                    R.string.folder_refresh_failed_lost_network_connection, Toast.LENGTH_SHORT).show();
        }
    }
}
