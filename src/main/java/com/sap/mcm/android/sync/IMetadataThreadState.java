/*
 * Exposes one query that tells a metadata worker whether a stop was requested.
 */
package com.sap.mcm.android.sync;

public interface IMetadataThreadState {

    boolean isStoprequested();
}
