package com.sap.mcm.android.app.settings;

import android.os.AsyncTask;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.FileUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Facade to call the legal settings REST API. Retrieves the legal links from the server and saves them to the
 * client settings.
 */
public class LegalSettingsAPIFacade extends AsyncTask<String, Void, LegalLinks> {

  private static final Logger logger = LogManager.getLogger(LegalSettingsAPIFacade.class);
  private static final String MCM_PUBLIC_REST_V1_SETTINGS_CLIENT = "/mcm/public/rest/v1/settings/client";
  private LegalLinks legalLinks = new LegalLinks();
  /**
   * MCM application URL.
   */
  private String serverURL;

  /**
   * Set on any failure. onPostExecute saves only when this stays null.
   */
  private Exception exception;
  /**
   * Holds http status code for the response.
   */
  private int statusCode;

  /**
   * Creates the facade for the given server.
   *
   * @param serverURL
   *          server URL; any "/mcm/" path part is stripped
   */
  public LegalSettingsAPIFacade(String serverURL) {
    // Everything from the first "/mcm/" onward is dropped before the fixed REST path is appended,
    // e.g. "base/mcm/ui" becomes "base".
    if (serverURL.contains("/mcm/")) {
      this.serverURL = serverURL.substring(0, serverURL.indexOf("/mcm/"));
    } else {
      this.serverURL = serverURL;
    }
  }

  /**
   * Given the config data gets the legal urls.
   *
   * @return legal urls
   * @throws IOException
   *           when there is a problem parsing.
   */
  public LegalLinks getLegalLinks() throws IOException {
    LegalLinks result = null;
    String endpoint = getSMDAuthConfigFacadeURL();

    HttpClient httpClient = new DefaultHttpClient();
    try {
      // Create a request
      String params = URLEncodedUtils.format(new ArrayList<>(), "UTF-8");
      // The parameter list is empty, so the endpoint ends with a bare "?".
      endpoint = endpoint + "?" + params;
      HttpGet httpGet = new HttpGet(endpoint);

      // execute the request
      HttpResponse response = httpClient.execute(httpGet);
      statusCode = response.getStatusLine().getStatusCode();
      // A non-200 status is recorded rather than thrown, and the method then returns null.
      if (statusCode != 200) {
        exception = new Exception("Error connecting to legal setting rest api: Status: " + statusCode);
      } else {
        // Process the result
        InputStream inputStream = response.getEntity().getContent();
        String endPointResultString = convertStreamToString(inputStream);
        try {
          JSONObject jsonEndPoint = new JSONObject(endPointResultString);
          parseLegalLinksDefinitionJSON(jsonEndPoint);
          // Returns the shared legalLinks field, the same object onPostExecute saves.
          result = legalLinks;
        } catch (JSONException e) {
          logger.error(e.getLocalizedMessage(), e);
          exception = e;
          FileUtility.closeStream(inputStream);
        }
      }
    } finally {
      httpClient.getConnectionManager().shutdown();
    }

    return result;
  }

  /**
   * Gets the legal links off from the json config.
   *
   * @param jsonEndPointDefinition
   *          to process
   * @throws JSONException
   *           when there is a problem parsing.
   */
  private void parseLegalLinksDefinitionJSON(JSONObject jsonEndPointDefinition) throws JSONException {
    legalLinks.generalUrlCopyright = getString(jsonEndPointDefinition, "general.url.copyright");
    legalLinks.generalUrlLegal = getString(jsonEndPointDefinition, "general.url.legal");
    legalLinks.generalUrlPrivacy = getString(jsonEndPointDefinition, "general.url.privacy");
  }
  /**
   * Gets the string with the name specified from the json.
   *
   * @param name to search
   * @param jsonEndPointDefinition object to search
   * @return string found
   */
  private String getString(JSONObject jsonEndPointDefinition, String name) {
    // A missing key yields null, which saveToSettings turns into deleting that setting.
    String result = null;
    try {
      result = jsonEndPointDefinition.getString(name);
    } catch (JSONException e) {
      logger.debug("No json name found:" + name);
    }
    return result;
  }

  /**
   * Gets the facade to fetch the legal links.
   *
   * @return url
   */
  public String getSMDAuthConfigFacadeURL() {
    String result = serverURL + MCM_PUBLIC_REST_V1_SETTINGS_CLIENT;
    return result;
  }

  /**
   * Dirty method to convert the stream to string without external libraries.
   *
   * @param is
   *          to read.
   * @return string read
   * @throws IOException
   *           when there is a problem on the stream.
   */
  private String convertStreamToString(InputStream is) throws IOException {

    String result;
    if (is != null) {
      Writer writer = new StringWriter();

      char[] buffer = new char[1024];
      Reader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        int n;
        // Reads in 1024-char chunks, decoded as UTF-8, until the end of the stream.
        while ((n = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, n);
        }
        result = writer.toString();
      } finally {
        try {
          is.close();
          if (reader != null) {
            reader.close();
          }
          if (writer != null) {
            writer.close();
          }
        } catch (IOException ioe) {
          logger.info("Stream closing failed", ioe.getMessage());
        }
      }
    } else {
      // A null stream gives an empty string, which then fails JSON parsing.
      result = "";
    }

    return result;
  }

  @Override
  protected LegalLinks doInBackground(String... params) {
    LegalLinks result = null;
    try {
      result = getLegalLinks();
    } catch (Exception e) {
      logger.error(e.getLocalizedMessage(), e);
      exception = e;
    }
    return result;
  }

  @Override
  protected void onPostExecute(LegalLinks result) {
    super.onPostExecute(result);
    // Runs on the UI thread. It saves the field rather than the result argument, and skips saving
    // when any error was recorded.
    if (exception == null) {
      this.legalLinks.saveToSettings();
      logger.info("Legal links saved");
    } else {
      logger.info("Legal links not saved. Error happened: " + exception.getLocalizedMessage());
    }
  }
}
