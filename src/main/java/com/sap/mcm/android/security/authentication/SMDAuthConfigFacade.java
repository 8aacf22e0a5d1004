package com.sap.mcm.android.security.authentication;

import android.os.AsyncTask;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.oauth.OAuthAuthorizationProfile;
import com.sap.mcm.android.ui.dialog.AuthorizationModeEnum;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * This class provides facade for reading auth profile of MCM server.
 * 
 * 
 */
public class SMDAuthConfigFacade extends AsyncTask<String, Void, List<CmisEndPoint>>
{

    /**
     * Private Logger that uses the name of the local class
     */
    private static final Logger logger = LogManager.getLogger(SMDAuthConfigFacade.class);

    /**
     * Listener to report back the success or failure status to client of this
     * client.
     */
    private SMDAuthConfigFacadeListener authConfigFacadeListener;

    /**
     * List of the CMIS endpoints parsed from the server response.
     */
    private List<CmisEndPoint> cmisEndPointsList = new ArrayList<CmisEndPoint>();

    /**
     * Private Server URL for private endpoint auth profile.
     */
    private String serverURL;

    /**
     * Status code return from the HTTP call.
     */
    private int statusCode;

    /**
     * The String denoting the path to AuthConfig svc.
     */
    private static final String MCM_PUBLIC_REST_V1_AUTHCONFIG = "/mcm/public/rest/v1/settings/auth";
    /**
     * Parameter encoding string used in HTTP request.
     */
    private static final String CLIENT = "client";

    /**
     * Constant that identifies SMDAuthConfig's client type. This is sent as
     * parameter in the GET HTTP request.\n
     */
    private static final String ANDROID = "Android";

    /**
     * The exception object.
     */
    private Exception exception;

    /*
     * Creates the facade; any path from "/mcm/" onwards is stripped from the
     * given server URL.
     */
    public SMDAuthConfigFacade(final String serverURL, final SMDAuthConfigFacadeListener authConfigFacadeListener)
    {
        this.authConfigFacadeListener = authConfigFacadeListener;
        if (serverURL.contains("/mcm/"))
        {
            this.serverURL = serverURL.substring(0, serverURL.indexOf("/mcm/"));
        }
        else
        {
            this.serverURL = serverURL;
        }
    }

    /**
     * This is a convenience method to make the GET request. This method will
     * make the GET request and try to read the response from the server.\n.
     * 
     * @return the list of CMIS endpoints read from the server, or null if the
     *         response could not be parsed.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public List<CmisEndPoint> getAuthProfile() throws IOException
    {
        final String authConfigFacadeURL = this.getSMDAuthConfigFacadeURL();

        final HttpClient httpClient = new DefaultHttpClient();
        try
        {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(CLIENT, ANDROID));
        final String paramString = URLEncodedUtils.format(params, "UTF-8");

        final String finalURL = authConfigFacadeURL + "?" + paramString;
        final HttpGet httpGet = new HttpGet(finalURL);
        final HttpResponse httpResponse = httpClient.execute(httpGet);
        // The status is stored before parsing, so the failure callback can report it when the body
        // is not valid JSON. If execute throws, it stays 0.
        this.statusCode = httpResponse.getStatusLine().getStatusCode();

        final InputStream inputStream = httpResponse.getEntity().getContent();
        final String result = this.convertStreamToString(inputStream);
        List<CmisEndPoint> responseCmisEndPointsList;
        try
        {
            // The body must be a top-level JSON array. A null stream gives "", which fails here.
            // Any JSONException from a required field ends the whole parse, sets the exception and
            // returns null.
            final JSONArray jsonEndPoint = new JSONArray(result);

            for (int i = 0; i < jsonEndPoint.length(); i++)
            {
                final JSONObject jsonendPointDefinition = jsonEndPoint.getJSONObject(i);
                this.parseEndPointDefinitionJSON(jsonendPointDefinition);
            }
            // Returns the field itself, so a second call on the same instance appends to the same
            // list.
            responseCmisEndPointsList = this.cmisEndPointsList;

        }
        catch (final JSONException e)
        {
            logger.error(e.getLocalizedMessage(), e);
            this.exception = e;
            // Close the stream.
            FileUtility.closeStream(inputStream);
            responseCmisEndPointsList = null;
        }
        return responseCmisEndPointsList;
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private void parseEndPointDefinitionJSON(final JSONObject jsonEndPointDefinition) throws JSONException
    {
        final CmisEndPoint cmisEndPoint = new CmisEndPoint();
        // These four keys are required; a missing one throws JSONException and fails the whole
        // response.
        cmisEndPoint.binding = jsonEndPointDefinition.getString("binding");
        cmisEndPoint.cmisVersion = jsonEndPointDefinition.getString("cmisVersion");
        cmisEndPoint.cookies = jsonEndPointDefinition.getString("cookies");
        cmisEndPoint.enPointServerURL = jsonEndPointDefinition.getString("url");

        // "authentication" must be present and must be an array.
        final JSONArray jsonAuthenticationArray = jsonEndPointDefinition.getJSONArray("authentication");
        for (int i = 0; i < jsonAuthenticationArray.length(); i++)
        {
            final JSONObject jsonAuthentication = jsonAuthenticationArray.getJSONObject(i);
            this.parseAuthenticationJSON(jsonAuthentication, cmisEndPoint);
        }
        this.cmisEndPointsList.add(cmisEndPoint);
    }

    private void parseAuthenticationJSON(final JSONObject jsonAuthentication, final CmisEndPoint cmisEndPoint)
        throws JSONException
    {
        final String authenticationType = jsonAuthentication.getString("type");
        // The key is required, but an empty value is allowed.
        String authenticationPreference = jsonAuthentication.getString("preference");

        if (StringUtility.isEmpty(authenticationPreference))
        {
            // An empty preference becomes Integer.MAX_VALUE, the largest value an Integer can
            // hold.
            authenticationPreference = Integer.toString(Integer.MAX_VALUE);
        }

        final AuthorizationModeEnum authenticationTypeEnum = AuthorizationModeEnum.getEnumForString(authenticationType);
        final Authentication authentication = new Authentication();
        authentication.authorizationModeEnum = authenticationTypeEnum;
        // A non-numeric preference throws NumberFormatException. It is not caught here or in
        // getAuthProfile and reaches doInBackground's catch.
        authentication.authenticationPreference = Integer.parseInt(authenticationPreference);
        // Only OAuth entries get a profile; for other types authAuthorizationProfile stays null.
        if (authenticationTypeEnum.getType().equals(AuthorizationModeEnum.OAUTH.getType()))
        {
            this.parseAuthenticationJSONForOAuth(jsonAuthentication, authentication);
        }
        cmisEndPoint.authentications.add(authentication);
    }

    private void parseAuthenticationJSONForOAuth(final JSONObject jsonAuthentication, final Authentication authentication)
        throws JSONException
    {
        final OAuthAuthorizationProfile authAuthorizationProfile = new OAuthAuthorizationProfile();

        // The profile is attached before its fields are read, so it stays on the authentication
        // even if reading stops partway.
        authentication.authAuthorizationProfile = authAuthorizationProfile;

        // These three fields are optional as a group. The first missing one logs a warning and
        // leaves it and the fields after it unset; e.g. a missing clientId also skips redirectURL
        // and displayName.
        try
        {
            authAuthorizationProfile.clientId = jsonAuthentication.getString("clientId");
            authAuthorizationProfile.redirectUri = jsonAuthentication.getString("redirectURL");
            authAuthorizationProfile.oauthProvideDisplayName = jsonAuthentication.getString("displayName");
        }
        catch (final JSONException e)
        {
            logger.warn(e.getLocalizedMessage(), e);
        }
        // authURL and tokenURL are required; their JSONException is not caught here and fails the
        // whole response.
        authAuthorizationProfile.oAuthServerURL = jsonAuthentication.getString("authURL");
        authAuthorizationProfile.tokenEndPointUri = jsonAuthentication.getString("tokenURL");
    }

    /**
     * Gets the SMD authentication configuration facade URL to read the
     * configuration from the server.
     * 
     * @return the SMD authentication configuration facade URL
     */
    public String getSMDAuthConfigFacadeURL()
    {
        final String authConfigFacadeURL = this.serverURL.concat(MCM_PUBLIC_REST_V1_AUTHCONFIG);
        return authConfigFacadeURL;
    }

    /**
     * This is a convenience method to read the contents from the InputStream and
     * convert it to a String.\n
     * 
     * @param is The InputStream to be read and converted to a String
     * 
     * @return The String after reading from the InputStream and converting
     *         
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private String convertStreamToString(final InputStream is) throws IOException
    {
        String s;
        if (is != null)
        {

            final Writer writer = new StringWriter();

            // Reads in chunks of up to 1024 chars. The reader decodes UTF-8 itself, so a
            // multi-byte character is never split across chunks.
            final char[] buffer = new char[1024];
            try
            {
                final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1)
                {
                    writer.write(buffer, 0, n);
                }

            }
            finally
            {
                try
                {
                    // The stream is closed whether reading finishes or throws; a failed close is
                    // only logged.
                    is.close();
                }
                catch (final IOException ioe)
                {
                    logger.info("Stream closing failed", ioe.getMessage());
                }
            }
            s = writer.toString();

        }
        else
        {
            s = "";

        }

        return s;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected List<CmisEndPoint> doInBackground(final String... uri)
    {
        // Any exception, including IOException and NumberFormatException, is stored for
        // onPostExecute, and null is returned.
        List<CmisEndPoint> responseCmisEndPointsList = null;
        try
        {
            responseCmisEndPointsList = this.getAuthProfile();
        }
        catch (final Exception e)
        {
            logger.error(e.getLocalizedMessage(), e);
            this.exception = e;
        }
        return responseCmisEndPointsList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(final List<CmisEndPoint> result)
    {
        // AsyncTask runs this on the main thread, so both listener callbacks run there.
        super.onPostExecute(result);
        // A stored exception means failure even if some endpoints were already parsed. statusCode
        // is 0 if the request never returned a response.
        if (this.exception != null)
        {
            this.authConfigFacadeListener.onAuthProfileReadFailure(this.exception, this.statusCode);

        }
        else
        {
            // Passes the field, the same list that getAuthProfile returned as the result.
            this.authConfigFacadeListener.onAuthProfileReadSuccess(this.cmisEndPointsList);
        }
    }

    /**
     * The listener interface for receiving SMDAuthConfigFacade events.
     * The class that is interested in processing a SMDAuthConfigFacade event
     * implements this interface and passes itself to the SMDAuthConfigFacade
     * constructor. When the SMDAuthConfigFacade event occurs, that object's
     * appropriate method is invoked.
     */
    public interface SMDAuthConfigFacadeListener
    {

        /**
         * Invoked when auth profile read is success.
         * 
         * @param authProfileSets the auth profile
         */
        public void onAuthProfileReadSuccess(final List<CmisEndPoint> authProfileSets);

        /**
         * Invoked when auth profile read fails.\n\n
         * @param exception the Exception
         * @param responseCode HTTP response code got from the server
         */
        public void onAuthProfileReadFailure(final Exception exception, final int responseCode);

    }

}
