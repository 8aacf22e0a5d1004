package com.sap.mcm.android.security.authentication;

import com.sap.mcm.android.security.oauth.OAuthAuthorizationProfile;
import com.sap.mcm.android.ui.dialog.AuthorizationModeEnum;

import java.util.Arrays;
import java.util.List;

/**
 * The Class Authentication.
 * 
 */
public class Authentication
{

    /**
     * To store the authentication perference (order) of this authorization
     * type of a supported authorization.
     */
    public Integer authenticationPreference;

    /**
     * To store the specific type of authorization type.
     */
    public AuthorizationModeEnum authorizationModeEnum;

    /**
     * To store oauth detail, in case the authorization type is OAuth.
     */
    public OAuthAuthorizationProfile authAuthorizationProfile;

    /**
     * Returns the modes used when no profile is read: BASIC then CERTIFICATE. The list from
     * Arrays.asList is fixed-size, so add or remove throws UnsupportedOperationException; each
     * call builds a new array.
     */
    public static List<AuthorizationModeEnum> getDefaultAuthorizationsSupported()
    {
        final AuthorizationModeEnum[] authorizations = new AuthorizationModeEnum[] { AuthorizationModeEnum.BASIC,
                AuthorizationModeEnum.CERTIFICATE };
        return Arrays.asList(authorizations);
    }

}
