package com.sap.mcm.android.ui.activity.viewers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.sap.mcm.android.R;
import com.sap.mcm.android.http.server.HTTPServer;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.ui.activity.ActivityBase;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.SLCFileUtility;
import com.sap.mcm.android.util.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;

/**
 * HTML5 document or slc viewer with support for native browser. It uses an embedded
 * server(HTTPServer) to serve the contents to the web view.
 *
 */
public class ViewSLCActivity extends ActivityBase {

    /**
     * Key used to get the document URI from the {@link Intent}.
     */
    private static final String INTENT_EXTRA_OPEN_DOCUMENT = "document";
    /**
     * Shared application logger.
     */
    private static final Logger logger = LogManager.getLogger(ViewSLCActivity.class);

    /**
     * Container to have the stack of web views.
     */
    private Stack<WebView> webViewStacks;
    /**
     * Web view that was set up most recently.
     */
    private WebView activeWebView;
    /**
     * Http server instance.
     */
    private HTTPServer server;
    /**
     * List of URIs currently loaded.
     */
    private ArrayList<String> uriList;
    /**
     * Host address used to reach the embedded server.
     */
    private String serverHost;

    /**
     * Creates a new {@link Intent} using the specified {@link Context} that opens the provided
     * {@link McmDocument} using this class.
     *
     * @param context
     *            Context used to create the intent.
     * @param document
     *            HTML5 document to open.
     * @return An {@link Intent} that opens the provided document using this class.
     */
    public static Intent createIntent(Context context, McmDocument document) {
        Intent intent = new Intent(context, ViewSLCActivity.class);
        intent.putExtra(INTENT_EXTRA_OPEN_DOCUMENT, document);

        return intent;
    }

    /**
     * Constructor.
     */
    public ViewSLCActivity() {
        super();
        uriList = new ArrayList<String>();
        webViewStacks = new Stack<WebView>();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                .build();
            StrictMode.setThreadPolicy(policy);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        WebView mWebView = (WebView) findViewById(R.id.webView);
        setupWebView(mWebView);

        McmDocument document = (McmDocument) getIntent().getSerializableExtra(
            INTENT_EXTRA_OPEN_DOCUMENT);

        String slcDocumentPath = document.getUnencryptedPath();
        String parentDirectory = FileUtility.getParentDirectory(slcDocumentPath);

        // Configure and start the server on start.
        server = new HTTPServer();
        server.setZipFilePath(slcDocumentPath);
        server.setParentDirectory(parentDirectory);
        server.setToken(SLCFileUtility.generateToken());
        try {
            server.start();
            logger.debug("onCreate: Server started");
        } catch (IOException e) {
            logger.error("Failed to start the server", e);
        }

        String startEntry = getStartEntry(slcDocumentPath);

        loadContentsInWebView(mWebView, startEntry);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the URI list is not empty set the parameter to the server instance.
        if (!uriList.isEmpty()) {
            server.setURIList(uriList);
        }
    }

    /**
     * Sets up the webview.
     *
     * @param webView
     */
    private void setupWebView(WebView webView) {
        webViewStacks.push(webView);
        activeWebView = webView;
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webViewSettings.setPluginState(WebSettings.PluginState.ON);
        // Activating Feature flag for loading content from file:/// Url
        webViewSettings.setAllowFileAccess(true);
        webView.setSoundEffectsEnabled(true);
        webView.setWebViewClient(new SLCWebViewClient());
        webView.setWebChromeClient(new SLCWebChromeClient());
    }

    /**
     * Loads the content in the webview.
     *
     * @param webView
     *            webview object in which the content is displayed
     * @param startEntry
     *            file to be loaded in the webview
     */
    private void loadContentsInWebView(WebView webView, String startEntry) {
        // Getting the IP address of the device
        WifiManager wm = (WifiManager) ViewSLCActivity.this.getSystemService(WIFI_SERVICE);
        int ipAddress = wm.getConnectionInfo().getIpAddress();
        String formatedIpAddress = String.format(Locale.US, "%d.%d.%d.%d", ipAddress & 0xff,
            ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff, ipAddress >> 24 & 0xff);

        // Replacing the IP address by local host address when the device IP is not available.
        if (ipAddress == 0) {
            formatedIpAddress = "localhost";
        }
        serverHost = formatedIpAddress;

        // Retrieving the port from the HTTP server instance that was initiated when
        // the activity was launched.
        int port = server.getListeningPort();

        String url = getFormattedURL(formatedIpAddress, port, startEntry);
        logger.debug("WebView URL: {}", url);

        try {
            webView.loadUrl(url, this.getRequestHeaders());
        } catch (RuntimeException e) {
            logger.error("failed to load the URL", e);
        }
    }

    /**
     * Returns the String in the URL format.
     *
     * @param formatedIpAddress
     *            formatted IP address
     * @param port
     *            port on which the Http server is running
     * @param startEntry
     *            file to be loaded in the webview
     * @return string in URL format
     */
    private String getFormattedURL(String formatedIpAddress, int port, String startEntry) {
        String url = "http://" + formatedIpAddress + ":" + port + "/" + "index.html";
        if (!StringUtility.isEmpty(startEntry)) {
            url = url + "?show=" + Uri.encode(startEntry, "/");
        }
        return url;
    }

    /**
     * Returns the value from the start file in the zip.
     *
     * @param slcDocumentPath
     *            path to the slc document in the zip
     * @return the start entry file
     */
    private String getStartEntry(String slcDocumentPath) {
        SLCFileUtility slcFileUtil = new SLCFileUtility();
        InputStream zipContentStream = slcFileUtil.getContents("/.start", slcDocumentPath);
        StringBuilder value = new StringBuilder();
        if (zipContentStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(zipContentStream,
                    "UTF-16LE"));
                String line;
                while ((line = reader.readLine()) != null) {
                    value.append(line);
                }
                reader.close();
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
            finally {
                FileUtility.closeStream(zipContentStream);
            }
        }
        // As .StartFile has UTF-16 encoding Replacing the values that cannot be mapped with
        // least significant byte and the most significant byte is 0
        return value.toString().replaceAll("\0", "");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the Uri list to the uriList.
        uriList.clear();
        uriList.addAll(server.getURIList());
        // Clears the uriList of the server instance on closing the activity.
        server.clearURIList();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        activeWebView.stopLoading();
        activeWebView.destroy();
        super.onDestroy();
        server.clearToken();
        server.clearURIList();
        server.stop();
        uriList = null;
        logger.info("onDestroy : Server stopped");
    }

    @Override
    public void onBackPressed() {
        if (webViewStacks.size() > 1) {
            closeActiveWebView();
        }
        else {
            closeActiveWebView();
            super.onBackPressed();
        }
    }

    /**
     * This method returns the header to be associated with every url to be loaded in the webview.<br/>
     * The token sent in the header is used to validate the request to the server.
     * @return map containing the headers for the request.
     */
    private Map<String, String> getRequestHeaders() {
        HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("token", SLCFileUtility.getToken());
        return httpHeaders;
    }

    /**
     * Returns true when the url points to the embedded server.
     */
    private boolean isServerUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.getHost() != null && uri.getHost().equals(serverHost)
            && uri.getPort() == server.getListeningPort();
    }

    /**
     * This class is used to override the default behavior provided by the android framework.<br/>
     * Methods overridden in this class are extensively used to extract URLs which are loaded in the webview.
     *
     */
    private class SLCWebViewClient extends WebViewClient {

        /**
         * Dialog to indicate loading of the contents.
         */
        private ProgressDialog webViewProgressDialog;

        /**
         * Constructor
         */
        SLCWebViewClient() {
            webViewProgressDialog = new ProgressDialog(ViewSLCActivity.this);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue = true;
            if (url.startsWith("mdocs://")) {
                // Customizing the URL based on delimiter.
                String[] splitArrs = url.replace("mdocs://", "").split("\\|");
                // Extracting the method corresponding with the url.
                String methodString = splitArrs[0];
                if (methodString.equals("open")) {
                    if (splitArrs.length < 2) {
                        returnValue = false;
                    }
                    else {
                        // Method for opening another webview in case of window invocation in the
                        // document.
                        String actualURL = splitArrs[2];
                        if (actualURL != null && actualURL.equals("")) {
                            logger.info("window open was caught but without target");
                            returnValue = false;
                        }
                        else {
                            logger.info("proper window open");
                            WebView newWebView = new WebView(ViewSLCActivity.this);
                            setupWebView(newWebView);
                            ((RelativeLayout) view.getParent()).addView(newWebView,
                                view.getLayoutParams());
                            if (isServerUrl(actualURL)) {
                                newWebView.loadUrl(actualURL, getRequestHeaders());
                            } else {
                                newWebView.loadUrl(actualURL);
                            }
                        }
                    }
                }
                else if (methodString.equals("close")) {
                    if (webViewStacks.size() > 1) {
                        closeActiveWebView();
                    }
                    else {
                        closeActiveWebView();
                        finish();
                    }
                }
                returnValue = false;
            }
            else if (isServerUrl(url)) {
                view.loadUrl(url, getRequestHeaders());
            }
            else {
                view.loadUrl(url);
            }
            return returnValue;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Inserting appropriate interval to check when page is ready in [20] milliseconds
            // checking if readyState is complete then searching for elements in the document having
            // target="_blank".
            view.loadUrl("javascript:(function () {"
                + "'use strict';"
                + ""
                + "window.open = function (url, name, specs, replace) {"
                + "var iframe = document.createElement('IFRAME');"
                + "iframe.setAttribute('src', 'mdocs://open||' + url);"
                + "document.body.appendChild(iframe);"
                + "document.body.removeChild(iframe);"
                + "iframe = null;"
                + "};"
                + ""
                + "window.close = function () {"
                + "var iframe = document.createElement('IFRAME');"
                + "iframe.setAttribute('src', 'mdocs://close');"
                + "document.body.appendChild(iframe);"
                + "document.body.removeChild(iframe);"
                + "iframe = null;"
                + "};"
                + ""
                + "window.mdocsLinkOpenWindowHandler = function (anchor) {"
                + "return function () {"
                + "window.open(anchor.getAttribute('href'));"
                + "return false;"
                + "};"
                + "};"
                + ""
                + "window.mdocsReadyInterval = setInterval(function () {"
                + "if (document.readyState === 'complete') {"
                + "var i, ab = document.getElementsByTagName('a'),"
                + "abLength = ab.length;"
                + ""
                + "for (i = 0; i < abLength; i += 1) {"
                + "if (ab[i].getAttribute('target') === '_blank') {"
                + "ab[i].removeAttribute('target');"
                + "ab[i].onclick = window.mdocsLinkOpenWindowHandler(ab[i]);"
                + "}"
                + "}"
                + "clearInterval(window.mdocsReadyInterval);"
                + "}"
                + "}, 20);" + "}());", getRequestHeaders());
            logger.debug("page to be started " + url);
            super.onPageStarted(view, url, favicon);
            webViewProgressDialog.dismiss();
            webViewProgressDialog = new ProgressDialog(ViewSLCActivity.this,
                ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            webViewProgressDialog.setMessage(ViewSLCActivity.this
                .getString(R.string.document_list_loading));
            if (!isFinishing()) {
                webViewProgressDialog.show();
            }
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            view.loadUrl("javascript:(function () {"
                + "'use strict';"
                + ""
                + "window.open = function (url, name, specs, replace) {"
                + "var iframe = document.createElement('IFRAME');"
                + "iframe.setAttribute('src', 'mdocs://open||' + url);"
                + "document.body.appendChild(iframe);"
                + "document.body.removeChild(iframe);"
                + "iframe = null;"
                + "};"
                + ""
                + "window.close = function () {"
                + "var iframe = document.createElement('IFRAME');"
                + "iframe.setAttribute('src', 'mdocs://close');"
                + "document.body.appendChild(iframe);"
                + "document.body.removeChild(iframe);"
                + "iframe = null;"
                + "};"
                + ""
                + "window.mdocsLinkOpenWindowHandler = function (anchor) {"
                + "return function () {"
                + "window.open(anchor.getAttribute('href'));"
                + "return false;"
                + "};"
                + "};"
                + ""
                + "window.mdocsReadyInterval = setInterval(function () {"
                + "if (document.readyState === 'complete') {"
                + "var i, ab = document.getElementsByTagName('a'),"
                + "abLength = ab.length;"
                + ""
                + "for (i = 0; i < abLength; i += 1) {"
                + "if (ab[i].getAttribute('target') === '_blank') {"
                + "ab[i].removeAttribute('target');"
                + "ab[i].onclick = window.mdocsLinkOpenWindowHandler(ab[i]);"
                + "}"
                + "}"
                + "clearInterval(window.mdocsReadyInterval);"
                + "}"
                + "}, 20);" + "}());", getRequestHeaders());
            logger.debug("page to be finished" + url);
            super.onPageFinished(view, url);
            webViewProgressDialog.dismiss();
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;
            logger.debug("url to be intercepted" + url);
            if (view == activeWebView && !url.startsWith("mdocs://") && isServerUrl(url)) {
                String actualURl = url;
                // Creating a new http client.
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(actualURl);
                // Adding the token parameters to the http request.
                String token = SLCFileUtility.getToken();
                httpGet.addHeader("token", token);
                logger.debug("Token passed in request");
                try {
                    HttpResponse httpReponse = client.execute(httpGet);
                    // Retrieving the required parameters like inputstream and encoding from the
                    // HttpResponse Object.
                    InputStream reponseInputStream = httpReponse.getEntity().getContent();
                    String encoding = null;
                    String contentType = null;
                    if (httpReponse.getEntity().getContentEncoding() != null) {
                        encoding = httpReponse.getEntity().getContentEncoding().getValue();
                    }
                    if (httpReponse.getEntity().getContentType() != null) {
                        contentType = httpReponse.getEntity().getContentType().getValue();
                        // HTML pages and scripts are left to the web view itself.
                        if (contentType.equals("text/html")
                            || contentType.equals("application/javascript")) {
                            reponseInputStream.close();
                            client.getConnectionManager().shutdown();
                            return response;
                        }
                    }
                    response = new WebResourceResponse(contentType, encoding, reponseInputStream);
                    return response;
                } catch (IllegalStateException e) {
                    logger.error("IllegalStateException: Failed to intercept request",
                        e.getMessage());
                } catch (IOException e) {
                    logger.error("IOException: Failed to intercept request", e.getMessage());
                }
                response = super.shouldInterceptRequest(view, actualURl);
            }
            return response;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
         * java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
            logger.error("error recieved");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            logger.debug("resource to be loaded" + url);

            super.onLoadResource(view, url);
        }

    }

    /**
     * This class is used for overriding methods that are extensively used to monitor the
     * webview opens and webview closes.
     *
     */
    class SLCWebChromeClient extends WebChromeClient {

        /*
         * (non-Javadoc)
         * @see android.webkit.WebChromeClient#onCloseWindow(android.webkit.WebView)
         */
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            finish();
            logger.info("window closed");

        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebChromeClient#onCreateWindow(android.webkit.WebView,
         * boolean, boolean, android.os.Message)
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
            Message resultMsg) {
            logger.info("window opened");
            return true;
        }
    }

    /**
     * This method will close the current active webview which is loaded.
     */
    private void closeActiveWebView() {
        WebView closedWebView = webViewStacks.pop();
        closedWebView.stopLoading();
        ((RelativeLayout) closedWebView.getParent()).removeView(closedWebView);
        if (!webViewStacks.isEmpty()) {
            activeWebView = webViewStacks.peek();
            closedWebView.destroy();
        }
    }
}
