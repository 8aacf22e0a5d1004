package com.sap.mcm.android.uri;

import android.app.Activity;
import android.net.Uri;

import com.sap.mcm.android.event.CorporateRootNavigationEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * NavigateToURIHandler performs additional actions for URI matching ACTION_SELECT 
 * such as finding the object and navigating to this object.
 * 
 * If object is not found in the local DB, then server is checked 
 * if it finds, then sync and navigate happens, otherwise error.
 * 
 * 
 */
public class NavigateToURIHandler extends AbstractURIHandler {
	
	private static final Logger logger = LogManager.getLogger(NavigateToURIHandler.class);

	public NavigateToURIHandler(Activity activity, IURIHandlerListener uriHandlerListener) {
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
		} else {
			logger.info("Event to be fired for navigation to the object", mcmObject.getId());
			NavigateToEvent navigateToEvent = new NavigateToEvent(mcmObject , true);
			EventManager.getDefault().publish(navigateToEvent);
			// Navigating to a fallback root folder also counts as success, even when an error
			// message is set.
			result = true;
		}
		
		return result;
	}
	
}
