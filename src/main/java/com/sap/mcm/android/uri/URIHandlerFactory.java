package com.sap.mcm.android.uri;

import android.app.Activity;
import android.net.Uri;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.settings.SettingsManager;

/**
 * 
 * URIHandlerFactory provides an URIHandler by accepting an Uri.
 * It create URIHandler by matching the incoming Uri against different 
 * matching patterns, defined as constants in URIConstants.
 * 
 * This factory supports two types of Uris, one with http/https and other being with custom scheme mobildedocs.
 * Based on the above scheme, this factory will find the UriHandler for the corresponding scheme type.
 * 
 * If no UriHandler is found it return's null.
 * 
 * @see URIConstants
 * 
 * 
 */
public class URIHandlerFactory {

	/**
	 * Creates an UriHandler by matching for the valid scheme (http/https or mobildedocs) and actions 
	 * in the incoming Uri.
	 * 
	 * @param uri
	 * @param activity
	 * @param uriHandlerListener
	 * @return IURIHandler
	 */
	public static IURIHandler getURIHandler(Uri uri, Activity activity, IURIHandlerListener uriHandlerListener) {
		IURIHandler uriHandler = null;
		String host = uri.getHost();
		String path = uri.getPath();
		String scheme = uri.getScheme();

		if (URIConstants.HTTP.equals(scheme) || URIConstants.HTTPS.equals(scheme)) {
			if (path.contains(URIConstants.SCHEMA_VERSION_1)) {
				//protocol is http/https, so first determine whether this application has been configured already, i.e. fetch 
				//server URL fro settings and check whether it contains specified host
				String serverURL = SettingsManager.getInstance().getString("ServerURL");
				
				// The stored server URL may lack a scheme, so getHost retries with a '//' prefix.
				String serverHost = (serverURL != null) ? getHost(serverURL.trim()) : null;
				
				// The host comparison ignores case. With no server URL in settings, no handler is
				// created and null is returned.
				if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
					//if same host then determine action
					String actionString = uri.getLastPathSegment();
					uriHandler = getURIHandler(actionString, activity, uriHandlerListener);
				}
			}
		} else if (URIConstants.SCHEMA_VERSION_1.equals(host)) {
			//Protocol is mobildedocs, so check host for the schema version and then determine action
			String actionString = uri.getLastPathSegment();
			// For the custom scheme the version is the host. Example: host 'v1' with path
			// '/select' gives the select handler.
			uriHandler = getURIHandler(actionString, activity, uriHandlerListener);
		}

		return uriHandler;
	}

	/**
	 * Extracts the host name from a server URL, also when the URL is given without scheme.
	 * 
	 * @param url
	 *            server URL
	 * @return host name or null if none can be found
	 */
	private static String getHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			// Without a scheme the text before ':' parses as the scheme and no host is found. The
			// '//' prefix makes it parse as an authority. Example: 'myserver:8080/x' gives the
			// host 'myserver'.
			host = Uri.parse("//" + url).getHost();
		}
		return host;
	}

	/**
	 * Helper method to return IURIHandler based on 'action' string including
	 * 'configure', 'select' and 'open'.
	 * 
	 * @param actionType
	 *            'configure', 'select' and 'open'
	 * @param activity
	 * @param uriHandlerListener
	 * @return IURIHandler
	 */
	public static IURIHandler getURIHandler(String actionType, Activity activity, IURIHandlerListener uriHandlerListener) {
		IURIHandler uriHandler = null;

		// Action matching is case-sensitive.
		if (URIConstants.ACTION_CONFIGURE.equals(actionType)) {
			uriHandler = new ConfigureURIHandler(activity, uriHandlerListener);
		} else if (URIConstants.ACTION_SELECT.equals(actionType)) {
			uriHandler = new NavigateToURIHandler(activity, uriHandlerListener);
		} else if (URIConstants.ACTION_OPEN.equals(actionType)) {
			uriHandler = new OpenURIHandler(activity, uriHandlerListener);
		} else {
			// set NavigateToURIHandler if the action is not defined to show proper error message.
			uriHandler = new NavigateToURIHandler(activity, uriHandlerListener);
			// The error is set before executeAction runs. The base class replaces it only if it
			// sets an error of its own, so unknown actions still produce this message.
			uriHandler.setErrorMessage(R.string.error_could_not_execute_action);
		}

		return uriHandler;
	}
}
