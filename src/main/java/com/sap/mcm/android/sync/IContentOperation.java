/*
 * Contract for an operation on a single document. execute works against a repository connection,
 * consults the worker's thread state and may throw ApplicationLockedException. postExecute and
 * processErrorsIfAny take a mapped CmisErrorType plus a flag.
 */
package com.sap.mcm.android.sync;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.RepositoryConnection;

public interface IContentOperation {

    void execute(McmDocument document, RepositoryConnection session, IContentThreadState threadSync)
            throws ApplicationLockedException;

    void postExecute();

    void processErrorsIfAny(CmisErrorType errorType, boolean fileAlreadyOwned);

}
