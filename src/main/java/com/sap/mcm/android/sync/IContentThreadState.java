/*
 * Lets an operation check for cancel or stop requests on its worker, ask for the current task to
 * be requeued, and read or set the download status.
 */
package com.sap.mcm.android.sync;

import com.sap.mcm.android.event.DocumentDownloadStatusEvent;

public interface IContentThreadState {

    void requeueCurrentTaskIfPossible();

    boolean isCancelRequested();

    boolean isStopRequested();

    void setCurrentDownloadStatus(DocumentDownloadStatusEvent status);

    DocumentDownloadStatusEvent getCurrentDownloadStatus();

}
