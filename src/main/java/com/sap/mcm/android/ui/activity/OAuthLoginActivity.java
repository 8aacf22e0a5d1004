package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.oauth.IOAuthHandler;
import com.sap.mcm.android.security.oauth.OAuthAuthorizationProfile;
import com.sap.mcm.android.security.oauth.OAuthRefreshTask;
import com.sap.mcm.android.util.StringUtility;

import org.slf4j.Logger;

/**
 * An activity to perform OAuth Login and implements {@link IOAuthHandler}
 *
 */
public class OAuthLoginActivity extends Activity implements IOAuthHandler {

    /**
     * Tag for logging.
     */
    public static final String TAG = "SSOCredentialsApp";

    /**
     * Logger used for this class.
     */
    private static final Logger logger = LogManager.getLogger(OAuthLoginActivity.class);

    /**
     * The order is endpoint, client id, redirect URI, scope. String.format inserts the values as
     * given without URL-encoding, so they must already be valid inside a query string.
     */
    private static final String AUTHORIZATION_URL_FORMAT = "%s?response_type=code&client_id=%s&redirect_uri=%s&scope=%s";

    private static final String PARAM_OPERATION = "OPERATION";
    private static final String PARAM_OPERATION_LOGIN = "LOGIN";

    private WebView webView;

    private CookieManager cookieManager;

    private OAuthAuthorizationProfile profile;

    private String serverURL;

    /**
     * Initializing the webview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This lifts all StrictMode thread checks for this thread. It is applied only above SDK 9.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Initialize WebView
        setContentView(R.layout.oauth_activity);

        // Create instance before manager instance is create
        CookieSyncManager.createInstance(this);

        cookieManager = CookieManager.getInstance();
        // This will allow to accept cookies.
        cookieManager.setAcceptCookie(true);

        webView = (WebView) findViewById(R.id.webView);
        setUpWebView();

        // profile and serverURL are read whenever OPERATION is present. They must be set before
        // startURLInWebView or the token exchange run, since both use them directly.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(PARAM_OPERATION)) {
                String operation = extras.getString(PARAM_OPERATION);
                profile = extras.getParcelable("OAUTH_PROFILE");
                serverURL = extras.getString("SERVER_URL");
                if (PARAM_OPERATION_LOGIN.equals(operation)) {
                    startURLInWebView();
                }
            }
        }
    }

    /**
     * Initialize WebView with settings.
     */
    private void setUpWebView() {
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        // Pages may run JavaScript but cannot open windows on their own, and the WebView does not
        // save passwords.
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webViewSettings.setPluginState(WebSettings.PluginState.ON);
        webViewSettings.setSavePassword(false);
        webViewSettings.setAllowFileAccess(true);

        webView.setSoundEffectsEnabled(true);

        // Set web view client
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Finishes the activity with RESULT_OK once the tokens were obtained.
     */
    @Override
    public void onOAuthSuccess() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Restarts the login for an expired refresh token or a missing access
     * token, otherwise finishes the activity with RESULT_CANCELED.
     */
    @Override
    public void onOAuthError(OAuthErrorCode errorCode, String errorText) {
        // An expired refresh token or a missing access token restarts the browser login. The
        // restart is posted to the UI thread because WebView calls must run there.
        if (errorCode == OAuthErrorCode.EXPIRED_REFRESH_TOKEN || errorCode == OAuthErrorCode.MISSING_ACCESS_TOKEN) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startURLInWebView();
                }
            });
        } else {
            // Every other error ends the login with RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Constructing request url and loading in web view.
     */
    private void startURLInWebView() {

        String url = String.format(AUTHORIZATION_URL_FORMAT, profile.oAuthServerURL, profile.clientId, profile.redirectUri, profile.scope);

        // An invalid URL loads nothing and leaves the activity open.
        if (URLUtil.isValidUrl(url)) {
            webView.setWebViewClient(new OAuthWebViewClient());
            webView.loadUrl(url);
        }
    }

    /**
     * On destroy cleaning up the activity.
     */
    @Override
    protected void onDestroy() {
        // Clear browsing data and cookies
        if (webView != null) {
            // cookieManager is assigned before webView in onCreate, so a non-null webView implies
            // it is set. All WebView cookies are removed, not only the login ones.
            webView.clearHistory();
            webView.clearFormData();
            cookieManager.removeAllCookie();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationManager.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationManager.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationManager.getInstance().onActivityStopped(this);
    }

    /**
     *
     * WebViewClient subclass loads all hyperlinks which returns AuthCode in
     * current webview
     */

    private class OAuthWebViewClient extends WebViewClient {

        /**
         * Once a code has been taken, later page starts are ignored for this client instance.
         */
        private boolean isStoped = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            String redirectUri = profile.redirectUri;

            // Loading is stopped so the redirect target itself is never fetched. A redirect
            // with an "error" parameter cancels the login; one without a non-empty "code"
            // parameter is otherwise left to load.
            if (url.contains(redirectUri) && !isStoped) {
                Uri uri = Uri.parse(url);

                String code = uri.getQueryParameter("code");
                if (!StringUtility.isEmpty(code)) {
                    isStoped = true;
                    view.stopLoading();
                    getLocalTokens(profile, code);
                } else if (url.startsWith(redirectUri) && uri.getQueryParameter("error") != null) {
                    isStoped = true;
                    view.stopLoading();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }

        /**
         * To exchange AuthCode against Access Token & Refresh Token
         *
         * @param profile
         *            object containing base OAuth details
         * @param authCode
         *            authorization code
         */
        private void getLocalTokens(OAuthAuthorizationProfile profile, String authCode) {
            // Results return through onOAuthSuccess or onOAuthError of this activity.
            OAuthRefreshTask asyncTask = new OAuthRefreshTask(OAuthLoginActivity.this);
            asyncTask.execute(serverURL, profile, authCode);
        }

        /**
         * Handles error and kills activity.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            logger.error("Error in opening webview for oAuth login: {}", description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Failures on the redirect URI are expected after stopLoading and are ignored. Any
            // other failure cancels the login.
            if (!failingUrl.startsWith(profile.redirectUri)) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        /**
         * Handles ssl error and kills activity.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            logger.error("SSL Error in opening webview for oAuth login: {}", error);
            // The request is cancelled rather than proceeded, so any SSL error ends the login.
            handler.cancel();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
