package com.sap.mcm.android.security.oauth;

/**
 * The interface that exposes Callback methods for the OAuth events
 *
 */
public interface IOAuthHandler {

    /**
     * Only MISSING_ACCESS_TOKEN and OTHER are reported by OAuthManager; OTHER carries the
     * exception message.
     */
    public static enum OAuthErrorCode {
        /**
         * No access token found
         */
        MISSING_ACCESS_TOKEN,
        /**
         * No refresh token found
         */
        MISSING_REFRESH_TOKEN,
        /**
         * Refresh token expired
         */
        EXPIRED_REFRESH_TOKEN,
        /**
         * Other cause
         */
        OTHER
    }

    public void onOAuthSuccess();

    /**
     * The message may be an empty string, as for MISSING_ACCESS_TOKEN from OAuthManager.
     */
    public void onOAuthError(OAuthErrorCode oAuthErrorCode, String message);

}
