package com.sap.mcm.android.security.oauth;

/**
 * An OAuth 2.0 token as the OAuthManager keeps it in the settings: the access and refresh token,
 * when the access token expires, and the client and endpoints it was obtained with.
 */
public class OAuthToken {

	public String accessToken;

	public String refreshToken;

	/**
	 * When the access token expires, in milliseconds since the epoch (as OpenCMIS reports it).
	 */
	public long expirationTimestamp;

	public String oAuthServerURL;

	public String clientId;

	public String clientSecret;

	public String scope;

	public String tokenEndPointUri;

	public String redirectUri;

	/**
	 * @return true once the expiration time has been reached
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() >= expirationTimestamp;
	}
}
