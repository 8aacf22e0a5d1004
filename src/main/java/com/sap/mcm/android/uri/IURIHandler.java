package com.sap.mcm.android.uri;

import android.net.Uri;

public interface IURIHandler {

	/**
	 * Implementation of this method should execute the action as defined in the URL
	 */
	boolean executeAction(Uri uri);
	
	/**
	 * Implementation of this method should perform extra work after
	 * the execution of the common URI action.
	 */
	void postExecuteAction();
	
	/**
	 * Returns a string resource id, or 0 when no error was set.
	 */
	int getErrorMessage();
	
	void setErrorMessage(int errorMessage);	
	
	boolean isErrorMessageSet();	
}
