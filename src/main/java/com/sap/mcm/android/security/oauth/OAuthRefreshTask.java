/*
 * Runs OAuthManager's authorization-code exchange off the UI thread. execute must receive the
 * server URL, the profile and the code in that order, and the handler is called on the background
 * thread.
 */
package com.sap.mcm.android.security.oauth;

import android.os.AsyncTask;

public class OAuthRefreshTask extends AsyncTask<Object, Integer, Void> {

    private IOAuthHandler oAuthHandler;

    public OAuthRefreshTask(IOAuthHandler oAuthHandler) {
      this.oAuthHandler = oAuthHandler;
    }

    @Override
    protected Void doInBackground(Object... params) {
      String serverURL = (String) params[0];
      OAuthAuthorizationProfile profile = (OAuthAuthorizationProfile) params[1];
      String authCode = (String) params[2];
      OAuthManager.getInstance().getAccessTokenFromAuthorizationCode(serverURL, profile, authCode, oAuthHandler);
      return null;
    }
  }
