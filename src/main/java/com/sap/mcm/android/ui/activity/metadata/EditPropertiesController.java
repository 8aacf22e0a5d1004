package com.sap.mcm.android.ui.activity.metadata;

import android.view.View;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectProperty;

import java.util.ArrayList;
import java.util.List;

/** Class that deals with the edit scenarios of Properties Activity */
public class EditPropertiesController {
	
	/**
	 * Only stored and returned here; no other method in this class reads it.
	 */
	private boolean inEditMode; // Indicates whether the view is in edit mode
	private IMetadataPropertySaveListener metadataPropertySaveListener;
	
	/**
	 * Constructor
	 * @param metadataPropertySaveListener listener notified about the save result
	 */
	public EditPropertiesController(IMetadataPropertySaveListener metadataPropertySaveListener) {
		this.metadataPropertySaveListener = metadataPropertySaveListener;
	}
	
	/** 
	 * Gets the indication whether we are in edit mode
	 * @return
	 */
	public boolean isInEditMode() {
		return inEditMode;
	}
	
	/** 
	 * Sets the indication whether we are in edit mode
	 * @param isInEditMode
	 */
	public void setInEditMode(boolean isInEditMode) {
		inEditMode = isInEditMode;
	}
	
	/**
	 * Saves the changed properties
	 */
	public void saveProperties(McmObject mcmObject, View viewWithBusyViewIndicator) {
		
		// Only properties flagged as changed are sent. If none changed, the task still runs with
		// an empty list.
		List<McmObjectProperty> changedObjectProperties = new ArrayList<McmObjectProperty>();
		
		McmObjectProperties mcObjectProperties = mcmObject.getProperties();		
		List<McmObjectProperty> localMcmObjectProperties = mcObjectProperties.getProperties();
		
		// Find changed and get the changed properties in separate property list to minimize transferred data
		for (McmObjectProperty mcmObjectProperty : localMcmObjectProperties) {			
			if (mcmObjectProperty.isChanged()) {
				changedObjectProperties.add(mcmObjectProperty);
			}
		}
		// Save changed properties
		UpdatePropertiesOperationASyncTask updatePropertiesOperationASyncTask = new UpdatePropertiesOperationASyncTask(
				viewWithBusyViewIndicator, mcmObject, metadataPropertySaveListener);
		// The save runs asynchronously, so this method returns before it finishes. The listener
		// receives the result.
		updatePropertiesOperationASyncTask.execute(changedObjectProperties);		
	}
	
	/** Refreshes the view by loading the items properties from server*/
	public void reloadMcmObjectProperties(McmObject mcmObject) {
		
		// Passing true asks for the properties to be reloaded; the returned object is not used
		// here.
		mcmObject.getProperties(true);
	}
	
	/**
	 * Checks if any property of the given McmObject is changed from server provided value
	 * @param mcmObject
	 * @return
	 */
	public boolean isAnyPropertyChanged(McmObject mcmObject){
		// Stops at the first changed property. An object with no properties yields false.
		boolean result = false;

		List<McmObjectProperty> properties = mcmObject.getProperties().getProperties();
		for (McmObjectProperty mcmObjectProperty : properties) {
			if (mcmObjectProperty.isChanged()) {
				result = true;
				break;
			}
		}

		return result;
	}
}
