/*
 * Cleans up the search UI when a search task fails and tells the user about authorization
 * failures. On failure it hides the searching layout, lets the fragment update its UI after the
 * search, and shows a toast only for an unauthorized error. Server unavailability is logged and
 * other errors are ignored. Statuses other than Failed do nothing.
 */
package com.sap.mcm.android.ui.activity.operations;

import android.view.View;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.ui.activity.IMetaDataUIOperation;
import com.sap.mcm.android.ui.activity.RepositoryFragment;

import org.slf4j.Logger;

/**
 * This class is specific to handle failure of search.
 * Used for notifying the user on different error contexts and handling them.
 */
public class SearchUIOperation implements IMetaDataUIOperation {
    private static final Logger logger = LogManager.getLogger(SearchUIOperation.class);

    @Override
    public void handleOperationStatus(RepositoryFragment fragment,
            MetadataTaskStatusEvent taskStatusEvent, McmFolder currentFolder) {
        switch (taskStatusEvent.getTaskStatus()) {
            case Failed:
                // The searching view may be missing from the fragment's root view, so it is hidden
                // only when it is found.
                View searchingLayout = fragment.getRootView().findViewById(R.id.searching);
                if (searchingLayout != null) {
                    searchingLayout.setVisibility(View.GONE);
                }
                // The UI update runs before the error type is checked and regardless of it, so a
                // failure with no error type still restores the UI.
                fragment.updateUiAfterSearch();
                if (taskStatusEvent.getCmisErrorType() != null) {
                    switch (taskStatusEvent.getCmisErrorType()) {
                        case ERROR_UNAUTHORIZED:
                            Toast.makeText(fragment.getActivity(),
                                    R.string.not_authorized_for_action, Toast.LENGTH_SHORT).show();
                            logger.debug("Create folder request failed because of access restriction");
                            break;
                        case ERROR_SERVER_UNAVAILABLE:
                            //Server is unavailable
                            logger.debug("Create folder request failed because as server is unavailable");
                            break;
                        default:
                            //Other errors are silently ignored
                    }
                }
                break;
            default:
                break;
        }
    }
}
