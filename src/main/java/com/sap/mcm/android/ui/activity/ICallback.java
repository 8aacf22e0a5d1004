package com.sap.mcm.android.ui.activity;

/**
 * This Interface helps in giving a callback once a long running activity is completed.
 */
public interface ICallback {
    /**
     * Post execute action that gives information about the execution.
     * 
     * @param success true when the execution is a success.
     */
    void postExecute(boolean success);
}
