package com.sap.mcm.android.ui.activity.metadata;

/**
 * Listener to notify when a save operation has finished.
 */
public interface IMetadataPropertySaveListener {
	
	/**
	 * Called when a save ends. The flag tells whether it succeeded.
	 */
	void afterSave(final boolean wasSuccessful);
}
