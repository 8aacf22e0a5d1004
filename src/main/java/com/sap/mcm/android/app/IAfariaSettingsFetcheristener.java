package com.sap.mcm.android.app;

/**
 * Called on the UI thread from onPostExecute. The result passed is never null.
 */
public interface IAfariaSettingsFetcheristener { 
	/*  
	 * Invoked when the AsyncTask has completed its execution.

	 * @param result The resulting data/settings of SeedDataApi call from AsyncTask. 
	 */
	public void notifyTaskCompletion(final DataFromAfaria result);
}
