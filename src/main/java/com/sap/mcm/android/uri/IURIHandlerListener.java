package com.sap.mcm.android.uri;

/**
 * Listener notified by URI handlers once success or failure has occurred.
 * 
 *
 */
public interface IURIHandlerListener {
	
	/**
	 * Implementation should perform some action on the change settings
	 * once user clicks OK button.
	 * @param server
	 *            decoded server URL taken from the URI
	 */
	public void onURIHandlerSuccess(String server);
	
	/**
	 * Implementation should perform some action if URIHandler returns failure.
	 */
	public void onURIHandlerFailure();
	

}
