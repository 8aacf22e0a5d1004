package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.model.McmFolder;

/**
 * This interface provides an update on received server response via events.
 */
public interface IMetaDataUIOperation {

    /**
     * This method is implemented by Fragments which listens to metadata events to update fragment views after processing of the event.
     * 
     * @param fragment The invoking fragment.
     * @param metadataTaskStatusEvent The event information type.
     * @param existingFolder The existing folder.
     */

    public void handleOperationStatus(RepositoryFragment fragment, MetadataTaskStatusEvent metadataTaskStatusEvent, McmFolder existingFolder);

}
