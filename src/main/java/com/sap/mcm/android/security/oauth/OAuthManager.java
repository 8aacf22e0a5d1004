/*
 * Keeps one OAuth token set in encrypted settings and obtains it from an authorization code.
 * getAccessTokenFromAuthorizationCode builds OpenCMIS browser-binding parameters from settings and
 * the profile, lists repositories through an OAuth authentication provider, then stores that
 * provider's token and the client data with saveNewToken and reports to the IOAuthHandler.
 * getTokenFromSettings reads the same keys back, tokenExists and getAccessToken build on it, and
 * removeOAuthSettings deletes every key. tokenRefreshed overwrites only the access token, expiry
 * and refresh token. Every other method is synchronized on the one shared instance, so their reads
 * and writes of the key set do not interleave.
 */
package com.sap.mcm.android.security.oauth;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.authentication.MCMOAuthAuthenticationProvider;
import com.sap.mcm.android.ui.activity.DynamicReset;
import com.sap.mcm.android.util.McmApacheClientHttpInvoker;

import java.util.HashMap;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.bindings.spi.OAuthAuthenticationProvider;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.slf4j.Logger;

/**
 * The class exposes API's for Mobile Integration to manage encrypted access, refresh token, and other endpoints related to OAuth 2.0
 *
 */
public class OAuthManager implements OAuthAuthenticationProvider.TokenListener {

    /**
     * Query parameter name made available to callers; this class does not use it.
     */
    public static final String QUERY_PARAMETER_CODE = "code";

    private static final Logger logger = LogManager.getLogger(OAuthManager.class);

    /**
     * Created eagerly when the class loads; getInstance hands every caller this same object.
     */
    private static OAuthManager INSTANCE = new OAuthManager();

    public static OAuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * A locked application is logged and counted as no token, so this returns false instead of
     * throwing.
     */
    public synchronized boolean tokenExists() {
        OAuthToken token = null;

        try {
            token = getTokenFromSettings();
        } catch (ApplicationLockedException e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        return (token != null);
    }

    /**
     * Returns null when no access token is stored. Otherwise the remaining keys are read as stored
     * and are not checked, so any of them may be absent.
     */
    public synchronized OAuthToken getTokenFromSettings() throws ApplicationLockedException {
        SettingsManager settings = SettingsManager.getInstance();
        OAuthToken authToken = new OAuthToken();

        authToken.accessToken = settings.getEncryptedString("access_token");
        if (authToken.accessToken == null) {
            authToken = null;
        } else {
            authToken.refreshToken = settings.getEncryptedString("refresh_token");
            authToken.expirationTimestamp = settings.getLong("end_time");
            authToken.oAuthServerURL = settings.getEncryptedString("oauth_as_url");
            authToken.clientId = settings.getEncryptedString("oauth_client_id");
            authToken.clientSecret = settings.getEncryptedString("oauth_client_secret");
            authToken.scope = settings.getEncryptedString("oauth_client_scope");
            authToken.tokenEndPointUri = settings.getEncryptedString("oauth_client_tokenuri");
            authToken.redirectUri = settings.getEncryptedString("oauth_client_redirecturi");
        }

        return authToken;
    }

    /**
     * When the stored token is unexpired and has a refresh token, the method returns without
     * calling the handler. When nothing is stored, the handler gets MISSING_ACCESS_TOKEN with an
     * empty message.
     */
    public synchronized void getAccessToken(String serverUrl, IOAuthHandler oAuthHandler, OAuthAuthorizationProfile profile)
            throws ApplicationLockedException {
        OAuthToken token = getTokenFromSettings();
        if (token != null && !token.isExpired()) {
            String refreshToken = token.refreshToken;
            if (refreshToken != null) {
                return;
            }
            removeOAuthSettings();
        }
        if (token == null) {
            oAuthHandler.onOAuthError(IOAuthHandler.OAuthErrorCode.MISSING_ACCESS_TOKEN, "");
        } else {
            oAuthHandler.onOAuthSuccess();
        }
    }

    /**
     * Writes every key that getTokenFromSettings reads. If the application is locked, the error is
     * logged and the call returns, possibly after some keys have already been written.
     */
    public synchronized void saveNewToken(String clientId, String clientSecret, String scope, String tokenUri, String redirectUri, String accessToken,
            String refreshToken, long expirationTimestamp, String oauthURL) {
        SettingsManager settings = SettingsManager.getInstance();
        try {
            settings.setEncryptedString("access_token", accessToken);
            settings.setLong("end_time", expirationTimestamp);
            settings.setEncryptedString("refresh_token", refreshToken);
            settings.setEncryptedString("oauth_as_url", oauthURL);
            settings.setEncryptedString("oauth_client_id", clientId);
            settings.setEncryptedString("oauth_client_secret", clientSecret);
            settings.setEncryptedString("oauth_client_scope", scope);
            settings.setEncryptedString("oauth_client_tokenuri", tokenUri);
            settings.setEncryptedString("oauth_client_redirecturi", redirectUri);
        } catch (ApplicationLockedException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Updates only the token values; the server and client entries stored by saveNewToken stay as
     * they were.
     */
    public synchronized void saveAccessToken(OAuthAuthenticationProvider.Token token) {
        SettingsManager settings = SettingsManager.getInstance();
        try {
            settings.setEncryptedString("access_token", token.getAccessToken());
            settings.setLong("end_time", token.getExpirationTimestamp());
            settings.setEncryptedString("refresh_token", token.getRefreshToken());
        } catch (ApplicationLockedException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Deletes every key that saveNewToken writes, including the client secret.
     */
    public synchronized void removeOAuthSettings() {
        final SettingsManager settings = SettingsManager.getInstance();
        settings.deleteSetting("access_token");
        settings.deleteSetting("end_time");
        settings.deleteSetting("refresh_token");
        settings.deleteSetting("oauth_as_url");
        settings.deleteSetting("oauth_client_id");
        settings.deleteSetting("oauth_client_secret");
        settings.deleteSetting("oauth_client_scope");
        settings.deleteSetting("oauth_client_tokenuri");
        settings.deleteSetting("oauth_client_redirecturi");
    }

    public synchronized void getAccessTokenFromAuthorizationCode(String serverUrl, OAuthAuthorizationProfile profile, String authorizationCode, IOAuthHandler oAuthHandler) {
        final SettingsManager settings = SettingsManager.getInstance();
        // The four binding settings are read as boolean or int and converted to strings because
        // the parameter map holds only String values.
        final String clientComparasionEnabled = String.valueOf(settings.getBool("cmis.clientCompression"));
        final String readTimeOut = String.valueOf(settings.getInt("cmis.readTimeout"));
        final String connectionTimeOut = String.valueOf(settings.getInt("cmis.connectTimeout"));
        final String compressionEnabled = String.valueOf(settings.getBool("cmis.compression"));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.BROWSER.value());
        params.put("org.apache.chemistry.opencmis.binding.browser.url", serverUrl);

        params.put("org.apache.chemistry.opencmis.binding.cookies", "true");
        params.put("org.apache.chemistry.opencmis.binding.compression", compressionEnabled);
        params.put("org.apache.chemistry.opencmis.binding.clientcompression", clientComparasionEnabled);
        params.put("org.apache.chemistry.opencmis.binding.connecttimeout", connectionTimeOut);
        params.put("org.apache.chemistry.opencmis.binding.readtimeout", readTimeOut);


        // HTTP goes through McmApacheClientHttpInvoker. The oauth entries below give the provider
        // the token endpoint, client credentials, code and redirect URI it needs to exchange the
        // code for tokens.
        params.put("org.apache.chemistry.opencmis.binding.httpinvoker.classname", McmApacheClientHttpInvoker.class.getName());
        params.put("org.apache.chemistry.opencmis.oauth.tokenEndpoint", profile.tokenEndPointUri);
        params.put("org.apache.chemistry.opencmis.oauth.clientId", profile.clientId);
        params.put("org.apache.chemistry.opencmis.oauth.clientSecret", profile.clientSecret);
        params.put("org.apache.chemistry.opencmis.oauth.code", authorizationCode);
        params.put("org.apache.chemistry.opencmis.oauth.redirectUri", profile.redirectUri);

        SessionFactoryImpl factory = SessionFactoryImpl.newInstance();
        final MCMOAuthAuthenticationProvider authenticationProvider = MCMOAuthAuthenticationProvider.getNewInstance();
        try {
            // The repository request goes through the provider, so its token is read only after
            // this call returns.
            final List<Repository> repositories = factory.getRepositories(params, null, authenticationProvider, null, null);
            // With an empty repository list, nothing is saved and the handler gets no callback.
            if ((repositories.size()) > 0) {
                // When a user is logged in, that user's earlier OAuth data is cleared before the
                // new token is stored.
                if (((DynamicReset.getInstance().getUserLoggedIn()))) {
                    DynamicReset.getInstance().deleteOAuthUserData();
                }
                OAuthAuthenticationProvider.Token token = authenticationProvider.getToken();
                String accessToken = token.getAccessToken();
                String refreshToken = token.getRefreshToken();
                long expirationTimestamp = token.getExpirationTimestamp();
                saveNewToken(profile.clientId, profile.clientSecret, profile.scope, profile.tokenEndPointUri, profile.redirectUri, accessToken, refreshToken, expirationTimestamp,
                        profile.oAuthServerURL);
                logger.info("OAuth settings successfully updated");
                oAuthHandler.onOAuthSuccess();
            }
        } catch (Exception e) {
            // Any exception lands here, including one thrown by the handler's onOAuthSuccess, so a
            // handler could receive both callbacks. The message passed on may be null.
            logger.error("Error whole refreshing token based on authorization code: " + e.getLocalizedMessage(), e);
            oAuthHandler.onOAuthError(IOAuthHandler.OAuthErrorCode.OTHER, e.getLocalizedMessage());
        }
    }

    /**
     * Not synchronized itself; it delegates to the synchronized saveAccessToken, so a refreshed
     * token is stored under the same lock as the other writes.
     */
    @Override
    public void tokenRefreshed(OAuthAuthenticationProvider.Token token) {
        saveAccessToken(token);
    }
}
