/*
 * Holds the OAuth 2.0 client settings for one authorization server and carries them between
 * Android components as a Parcel. The no-argument constructor sets a default scope, redirect URI
 * and display name. The five-argument constructor keeps the redirect URI and display name defaults
 * when the given values are empty. writeToParcel and readFromParcel must handle the fields in the
 * same order, and isValid checks that four of the values are set.
 */
package com.sap.mcm.android.security.oauth;

import android.os.Parcel;
import android.os.Parcelable;

import com.sap.mcm.android.util.StringUtility;

/**
 * The class exposes entities for OAuth 2.0 Authorization profile collated from the enterprise sever.
 *
 */
public class OAuthAuthorizationProfile implements Parcelable {

	/**
	 * Lets Android rebuild instances from a Parcel; createFromParcel goes through the Parcel
	 * constructor, which reads the fields in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<OAuthAuthorizationProfile> CREATOR = new Parcelable.Creator<OAuthAuthorizationProfile>() {
		@Override
		public OAuthAuthorizationProfile[] newArray(int size) {
			return new OAuthAuthorizationProfile[size];
		}

		@Override
		public OAuthAuthorizationProfile createFromParcel(Parcel source) {
			return new OAuthAuthorizationProfile(source);
		}
	};

	/**
	 * OAuth 2.0 Authorization Server URL
	 */
	public String oAuthServerURL;

	/**
	 * OAuth 2.0 Client Identifier
	 */
	public String clientId;

	/**
	 * OAuth 2.0 Client Secret
	 */
	public String clientSecret;

	/**
	 * OAuth 2.0 Scope
	 */
	public String scope;

	/**
	 * Path of OAuth 2.0 Token endpoint on the Authorization server
	 */
	public String tokenEndPointUri;

	/**
	 * Redirection URI used for OAuth 2.0
	 */
	public String redirectUri;

	/**
	 * Display name of the OAuth 2.0 Provider
	 */
	public String oauthProvideDisplayName;

	/**
	 * Only written to and read from the parcel; this class has no accessor for it.
	 */
	private String appResultActivity;



	public OAuthAuthorizationProfile() {
		this.scope = "cmis_all";
		this.redirectUri = "mobiledocs://oauth";
		this.oauthProvideDisplayName = "OAuth";
	}


	/**
	 * Calls this() first so that scope, redirect URI and display name start with their defaults;
	 * an empty redirectURL or display name, as judged by StringUtility.isEmpty, leaves that
	 * default in place. clientSecret is not set here and stays null.
	 */
	public OAuthAuthorizationProfile(String authURL, String tokenURL, String clientID, String redirectURL, String oAuthProviderdisplayName) {
		this();
		oAuthServerURL = authURL;
		tokenEndPointUri = tokenURL;
		clientId = clientID;
		if (!StringUtility.isEmpty(redirectURL)) {
			redirectUri = redirectURL;
		}
		if (!StringUtility.isEmpty(oAuthProviderdisplayName)) {
			oauthProvideDisplayName = oAuthProviderdisplayName;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel strings are read back by position, so this order must match readFromParcel
		// exactly; swapping two writes would, for example, put the redirect URI into
		// tokenEndPointUri.
		dest.writeString(oAuthServerURL);
		dest.writeString(clientId);
		dest.writeString(clientSecret);
		dest.writeString(redirectUri);
		dest.writeString(tokenEndPointUri);
		dest.writeString(scope);
		dest.writeString(appResultActivity);
		dest.writeString(oauthProvideDisplayName);
	}

	/**
	 * Does not call this(), so no defaults apply; a field written as null is read back as null.
	 */
	public OAuthAuthorizationProfile(Parcel source) {
		readFromParcel(source);
	}

	private void readFromParcel(Parcel source) {
		oAuthServerURL = source.readString();
		clientId = source.readString();
		clientSecret = source.readString();
		redirectUri = source.readString();
		tokenEndPointUri = source.readString();
		scope = source.readString();
		appResultActivity = source.readString();
		oauthProvideDisplayName = source.readString();
	}

	/**
	 * clientSecret and scope are not checked. A profile from the five-argument constructor passes
	 * once the server URL, token URL and client id are non-null, because redirectUri defaults to a
	 * non-null value.
	 */
	public boolean isValid() {
		return oAuthServerURL != null && clientId != null && tokenEndPointUri != null && redirectUri != null;
	}
}
