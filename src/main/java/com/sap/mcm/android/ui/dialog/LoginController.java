package com.sap.mcm.android.ui.dialog;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.authentication.Authentication;
import com.sap.mcm.android.security.authentication.CmisEndPoint;
import com.sap.mcm.android.security.authentication.SMDAuthConfigFacade;
import com.sap.mcm.android.security.oauth.OAuthAuthorizationProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

/**
 * The login form's logic apart from its views: turns what the user typed into the server's full
 * URL and back, and reads the server's authorization profile (which login modes it offers, which
 * one it prefers, the OAuth end points) through {@link SMDAuthConfigFacade}.
 */
public class LoginController {

	private static final Logger logger = LogManager.getLogger(LoginController.class);

	/**
	 * The part of the path where the server's own services start.
	 */
	private static final String MCM_PATH = "/mcm/";

	/**
	 * The path of the document service (CMIS browser binding) below the server address.
	 */
	private static final String DOCUMENT_SERVICE_PATH = "/mcm/json";

	/**
	 * The binding the app talks to; end points of other bindings are ignored when one of it exists.
	 */
	private static final String BROWSER_BINDING = "browser";

	/**
	 * Notified when reading the authorization profile has ended.
	 */
	public interface ILoginControllerListener {

		/**
		 * The profile was read; the controller is initialized for the server.
		 */
		void initializationSuccess();

		/**
		 * The profile could not be read.
		 *
		 * @param statusCode the HTTP status of the answer, 0 when none came
		 */
		void initializationFailure(int statusCode);
	}

	private List<CmisEndPoint> authorizationProfile;

	private String initializedServerUrl;

	private SMDAuthConfigFacade authConfigTask;

	private boolean oAuthFlowInAction;

	/**
	 * Completes a server address as typed by the user to the URL of the document service: the text
	 * is trimmed and, unless it already holds a service path, the service path is appended.
	 *
	 * @param serverUrl the server address, e.g. "https://docs.example.com"
	 * @return the full URL, e.g. "https://docs.example.com/mcm/json", or null for null
	 */
	public String getFullServerUrl(String serverUrl) {
		if (serverUrl == null) {
			return null;
		}
		String url = serverUrl.trim();
		if (url.contains(MCM_PATH)) {
			return url;
		}
		return stripTrailingSlashes(url) + DOCUMENT_SERVICE_PATH;
	}

	/**
	 * The reverse of {@link #getFullServerUrl}: the server address without the service path.
	 *
	 * @param fullServerUrl a full URL, e.g. "https://docs.example.com/mcm/json"
	 * @return the address, e.g. "https://docs.example.com", or null for null
	 */
	public String trimFullServerUrl(String fullServerUrl) {
		if (fullServerUrl == null) {
			return null;
		}
		String url = fullServerUrl.trim();
		int index = url.indexOf(MCM_PATH);
		if (index != -1) {
			url = url.substring(0, index);
		}
		return stripTrailingSlashes(url);
	}

	private static String stripTrailingSlashes(String url) {
		String result = url;
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * @return true when the authorization profile of this server has been read
	 */
	public boolean isInitialized(String serverUrl) {
		return authorizationProfile != null && serverUrl != null && serverUrl.equals(initializedServerUrl);
	}

	/**
	 * Reads the server's authorization profile in the background; the listener is told the outcome
	 * on the main thread. A read still running is cancelled first. When the server answers but
	 * offers no profile (an answer that is not a profile, or 401, 403, 404), the controller counts
	 * as initialized with the default modes, so the next login goes ahead with them.
	 *
	 * @param serverUrl the full server URL
	 * @param listener told about the outcome
	 */
	public void initializeUsingSMDAuthConfigRestAPI(final String serverUrl, final ILoginControllerListener listener) {
		cancelSMDAuthConfigFacadeAsyncTask();
		authorizationProfile = null;
		initializedServerUrl = null;

		logger.debug("Reading the authorization profile of {}", serverUrl);
		authConfigTask = new SMDAuthConfigFacade(serverUrl, new SMDAuthConfigFacade.SMDAuthConfigFacadeListener() {
			@Override
			public void onAuthProfileReadSuccess(List<CmisEndPoint> authProfileSets) {
				authConfigTask = null;
				setAuthorizationProfile(authProfileSets == null ? new ArrayList<CmisEndPoint>() : authProfileSets);
				initializedServerUrl = serverUrl;
				listener.initializationSuccess();
			}

			@Override
			public void onAuthProfileReadFailure(Exception exception, int responseCode) {
				authConfigTask = null;
				logger.warn("Reading the authorization profile failed with status {}", responseCode, exception);
				if ((responseCode >= 200 && responseCode < 300) || responseCode == 401 || responseCode == 403
						|| responseCode == 404) {
					setAuthorizationProfile(new ArrayList<CmisEndPoint>());
					initializedServerUrl = serverUrl;
				}
				listener.initializationFailure(responseCode);
			}
		});
		authConfigTask.execute();
	}

	/**
	 * Cancels a running profile read; its listener is then not called.
	 */
	public void cancelSMDAuthConfigFacadeAsyncTask() {
		if (authConfigTask != null) {
			logger.debug("Cancelling the authorization profile read");
			authConfigTask.cancel(true);
			authConfigTask = null;
		}
	}

	/**
	 * Sets the authorization profile; null forgets it, so the next login reads it again.
	 */
	public void setAuthorizationProfile(List<CmisEndPoint> authorizationProfile) {
		this.authorizationProfile = authorizationProfile;
		if (authorizationProfile == null) {
			initializedServerUrl = null;
		}
	}

	public void setOAuthFlowInAction(boolean oAuthFlowInAction) {
		this.oAuthFlowInAction = oAuthFlowInAction;
	}

	/**
	 * The login modes the server offers, most preferred first; the default modes when the profile
	 * names none.
	 */
	public AuthorizationModeEnum[] getAuthorizationModesSupported() {
		List<Authentication> authentications = getAuthentications();
		List<AuthorizationModeEnum> modes = new ArrayList<AuthorizationModeEnum>();
		for (Authentication authentication : authentications) {
			modes.add(authentication.authorizationModeEnum);
		}
		if (modes.isEmpty()) {
			modes.addAll(Authentication.getDefaultAuthorizationsSupported());
		}
		return modes.toArray(new AuthorizationModeEnum[modes.size()]);
	}

	/**
	 * The mode with the best (lowest) preference; the first default mode when the profile names
	 * none.
	 */
	public AuthorizationModeEnum getPreferredAuthorizationMode() {
		return getAuthorizationModesSupported()[0];
	}

	public boolean isOAuthSupported() {
		for (AuthorizationModeEnum mode : getAuthorizationModesSupported()) {
			if (mode == AuthorizationModeEnum.OAUTH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when OAuth is the one mode the server offers
	 */
	public boolean isOnlyOAuthAvailable() {
		AuthorizationModeEnum[] modes = getAuthorizationModesSupported();
		return modes.length == 1 && modes[0] == AuthorizationModeEnum.OAUTH;
	}

	/**
	 * @return the OAuth end points of the profile, null when it offers no OAuth
	 */
	public OAuthAuthorizationProfile getOAuthAuthorizationProfile() {
		for (Authentication authentication : getAuthentications()) {
			if (authentication.authorizationModeEnum == AuthorizationModeEnum.OAUTH) {
				return authentication.authAuthorizationProfile;
			}
		}
		return null;
	}

	/**
	 * The authentications of the profile's browser binding end points (of all end points when none
	 * is a browser binding), one per mode with its best preference, ordered by preference.
	 */
	private List<Authentication> getAuthentications() {
		List<Authentication> result = new ArrayList<Authentication>();
		if (authorizationProfile == null) {
			return result;
		}
		List<CmisEndPoint> endPoints = new ArrayList<CmisEndPoint>();
		for (CmisEndPoint endPoint : authorizationProfile) {
			if (BROWSER_BINDING.equalsIgnoreCase(endPoint.binding) && !endPoints.contains(endPoint)) {
				endPoints.add(endPoint);
			}
		}
		if (endPoints.isEmpty()) {
			for (CmisEndPoint endPoint : authorizationProfile) {
				if (!endPoints.contains(endPoint)) {
					endPoints.add(endPoint);
				}
			}
		}
		for (CmisEndPoint endPoint : endPoints) {
			for (Authentication authentication : endPoint.authentications) {
				if (authentication.authorizationModeEnum == null) {
					continue;
				}
				Authentication known = null;
				for (Authentication added : result) {
					if (added.authorizationModeEnum == authentication.authorizationModeEnum) {
						known = added;
						break;
					}
				}
				if (known == null) {
					result.add(authentication);
				} else if (preference(authentication) < preference(known)) {
					result.set(result.indexOf(known), authentication);
				}
			}
		}
		// A stable sort keeps the profile's order among equal preferences.
		Collections.sort(result, new Comparator<Authentication>() {
			@Override
			public int compare(Authentication lhs, Authentication rhs) {
				return Integer.compare(preference(lhs), preference(rhs));
			}
		});
		return result;
	}

	private static int preference(Authentication authentication) {
		return authentication.authenticationPreference == null ? Integer.MAX_VALUE
				: authentication.authenticationPreference.intValue();
	}
}
