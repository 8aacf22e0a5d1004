package com.sap.mcm.android.uri;

import android.app.Activity;
import android.net.Uri;

import com.sap.mcm.android.event.CorporateRootNavigationEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.event.OpenAndNavigateToEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * OpenURIHandler performs additional actions for URI matching ACTION_OPEN
 * such as finding the object and navigating to this object and opening
 * the corresponding object.
 * 
 * If object is not found in the local DB, then server is checked 
 * if it finds, then sync and navigate and open happens, otherwise error.
 * 
 * 
 */
public class OpenURIHandler extends AbstractURIHandler {
	
	private static final Logger logger = LogManager.getLogger(OpenURIHandler.class);

	public OpenURIHandler(Activity activity, IURIHandlerListener uriHandlerListener) {
		super(activity, uriHandlerListener);
	}

	@Override
	public boolean executeAction(Uri uri) {
		boolean result = super.executeAction(uri);
		
		// A null object with no error comes from the corporate keyword, which the base class
		// leaves unresolved. That case leads to the corporate root.
		if (mcmObject == null) {
			if (!isErrorMessageSet()) {
				logger.info("Event to be fired for Corporate root to the object");
				CorporateRootNavigationEvent rootNavigationEvent = new CorporateRootNavigationEvent();
				EventManager.getDefault().publish(rootNavigationEvent);
			}			
		} else  if (McmObjectType.Folder.equals(mcmObject.getObjectType())) {
			// Folders are only navigated to; opening happens only for documents.
			navigateToFolder(mcmObject);
			result  = true;
		} else {	
			List<McmObject> mcmObjectsList = new ArrayList<McmObject>();
			mcmObjectsList.add(mcmObject);
			// Any object that is not a folder is treated as a document here.
			McmDocument document = (McmDocument) mcmObject;
			logger.info("Event to be fired for navigation to the object", mcmObject.getId());
			OpenAndNavigateToEvent openEvent = new OpenAndNavigateToEvent(document, true);
			EventManager.getDefault().publish(openEvent);
			// Success is reported even when the object is a fallback and an error message is set.
			result = true;
		}
		
		return result;
	}
	
	private void navigateToFolder(McmObject mcmObject) {
		logger.info("Event to be fired for navigation to the object", mcmObject.getId());
		NavigateToEvent navigateToEvent = new NavigateToEvent(mcmObject , false);
		EventManager.getDefault().publish(navigateToEvent);
	}
}
