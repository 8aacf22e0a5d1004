/*
 * Contract for an operation on a MetadataTask. execute runs it over a repository connection,
 * returns a boolean and may throw ApplicationLockedException. Implementations also fire task
 * status events, with or without a CmisErrorType, decide how to handle an exception, and say
 * whether the task needs requeueing.
 */
package com.sap.mcm.android.sync;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.MetadataTask;
import com.sap.mcm.android.sync.impl.RepositoryConnection;

public interface IMetaDataOperation {

    boolean execute(MetadataTask task, RepositoryConnection session, IMetadataThreadState threadSync)
            throws ApplicationLockedException;

    void fireStatusEvent(MetadataTask task, MetadataTaskStatus status);

    void fireStatusEvent(MetadataTask task, MetadataTaskStatus status, CmisErrorType error);

    boolean handleException(MetadataTask task, Exception e);

    boolean isRequeNeeded();

}
