/*
 * Holds the settings read from the Afaria seed file. It maps the OAuth ones onto an
 * OAuthAuthorizationProfile and interprets the client authorization mode string, which may list
 * several modes separated by commas.
 */
package com.sap.mcm.android.app;

import com.sap.mcm.android.security.oauth.OAuthAuthorizationProfile;
import com.sap.mcm.android.ui.dialog.AuthorizationModeEnum;
import com.sybase.afaria.SeedDataAPI;

public class DataFromAfaria {
	public String serverURL;
	public String userName;
	public String preferredAuthorization;
	public String oAuthURL;
	public String tokenURL;
	public String redirectURL;
	public String clientID;
	public String clientSecret;
	public String oauthProviderDisplayname;
	private SeedDataAPI.SeedDataAPIException seedDataAPIException;
	
	public void setSeedDataException(SeedDataAPI.SeedDataAPIException seedDataAPIException){
		this.seedDataAPIException = seedDataAPIException;
	}

	public SeedDataAPI.SeedDataAPIException getSeedDataAPIException() {
		
		return seedDataAPIException;
	}
	
	/**
	 * Copies only the six OAuth fields; serverURL, userName and preferredAuthorization are left
	 * out of the profile.
	 */
	public void mapToOAuthProfile(OAuthAuthorizationProfile oAuthAuthorizationProfile) {
		oAuthAuthorizationProfile.clientSecret = this.clientSecret;
		oAuthAuthorizationProfile.clientId = this.clientID;
		oAuthAuthorizationProfile.oAuthServerURL = this.oAuthURL;
		oAuthAuthorizationProfile.tokenEndPointUri = this.tokenURL;
		oAuthAuthorizationProfile.redirectUri = this.redirectURL;
		oAuthAuthorizationProfile.oauthProvideDisplayName = this.oauthProviderDisplayname;
	}
	
	/**
	 * An exact case-insensitive match with a single type is tried first. Otherwise the string is
	 * split on commas and the first entry goes to getEnumForString, with no trimming. For example,
	 * "basic,oauth" matches no single type, so "basic" is used. A null mode gives null.
	 */
	public AuthorizationModeEnum getPreferredAuthorization(){
		if(this.preferredAuthorization != null){
			if (this.preferredAuthorization.equalsIgnoreCase(AuthorizationModeEnum.BASIC.getType())){
				return AuthorizationModeEnum.BASIC;
			}
			else if(this.preferredAuthorization.equalsIgnoreCase(AuthorizationModeEnum.OAUTH.getType())){
				return AuthorizationModeEnum.OAUTH;
			}
			else if(this.preferredAuthorization.equalsIgnoreCase(AuthorizationModeEnum.CERTIFICATE.getType())){
				return AuthorizationModeEnum.CERTIFICATE;
			}
			else {
				
				// We only support single preffered authorization in client.
				String[] preferredAuthorizations = this.preferredAuthorization.split(",");
				
				if(preferredAuthorizations != null && preferredAuthorizations.length > 0){
					return AuthorizationModeEnum.getEnumForString(preferredAuthorizations[0]);
				}
							
			}
		}
		
		return null;
	}

	public boolean isMultiplePrefferedAuthorizationConfigured() {
		if (this.preferredAuthorization == null) {
			return false;
		}
		
		String[] preferredAuthorizations = this.preferredAuthorization.split(",");
		
		// For "basic,oauth" split yields 2 entries, so the result is true. For "basic," trailing
		// empty strings are dropped, leaving 1 entry, so the result is false.
		if(preferredAuthorizations != null && preferredAuthorizations.length > 1){
			return true;
		}
		
		return false;
	}
}
