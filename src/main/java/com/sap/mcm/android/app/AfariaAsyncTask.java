/*
 * Fetches provisioning settings from the Afaria seed data API off the UI thread and hands them to
 * a listener. The constructor initializes SeedDataAPI. doInBackground retrieves the seed file
 * location with the caller's credentials, loads it as a Java properties file and copies selected
 * keys into a DataFromAfaria. onPostExecute then passes that result to the listener. Failures are
 * logged, and a partly or wholly empty result is still delivered.
 */
package com.sap.mcm.android.app;

import android.content.Context;
import android.os.AsyncTask;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;
import com.sybase.afaria.SeedDataAPI;
import com.sybase.afaria.SeedDataCredentials;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;

public class AfariaAsyncTask extends AsyncTask<String, Integer,  DataFromAfaria>  {
	private static final Logger logger = LogManager.getLogger(AfariaAsyncTask.class);
	public static final String KEY_SERVER_URL = "server.URL";
	public static final String KEY_USER_NAME = "server.user";
	public static final String KEY_OAUTH_OAUTH_URL = "oauth.authURL";
	public static final String KEY_OAUTH_TOKEN_URL = "oauth.tokenURL";
	public static final String KEY_OAUTH_REDIRECT_URL = "oauth.redirectURL";
	public static final String KEY_OAUTH_CLIENT_ID = "oauth.clientId";
	public static final String KEY_OAUTH_CLIENT_SECRET = "oauth.clientSecret";
	public static final String KEY_CLIENT_AUTHORIZATION_MODE = "client.authorization.mode";
	public static final String KEY_OAUTH_PROVIDER_DISPLAY_NAME = "oauth.displayName";
	private static final String HTTPS_PREFIX = "https://";
	private IAfariaSettingsFetcheristener listener;
	/**
	 * Properties are loaded into this field rather than a local, so keys from one load stay here
	 * after doInBackground returns.
	 */
	private Properties seedFile = new Properties();

	public AfariaAsyncTask(Context context, IAfariaSettingsFetcheristener listener){
		this.listener = listener;
		// SeedDataAPI is initialized with the context here, before any background retrieval can
		// run.
		SeedDataAPI.initialize(context);
	}

	@Override
	protected DataFromAfaria doInBackground(String... params) {
		// The caller must pass at least two strings, the user name first and the password second;
		// with fewer, indexing throws ArrayIndexOutOfBoundsException.
		return retreiveFromSeadData(params[0], params[1]);
	}

	private DataFromAfaria retreiveFromSeadData(String userName, String password) {
		
		DataFromAfaria dataFromAfaria = new DataFromAfaria();
		
		try {
			SeedDataCredentials sdc = new SeedDataCredentials(userName,password);
			String seedFileLocation = SeedDataAPI.retrieveSeedData(sdc);
			logger.debug("SeedFileLocation: " + seedFileLocation);
			
			if (!StringUtility.isEmpty(seedFileLocation)) {
				
				FileInputStream seedStream = null;
				try {
					seedStream = new FileInputStream(seedFileLocation);
					seedFile.load(seedStream);
					
					String serverUrl = seedFile.getProperty(KEY_SERVER_URL, HTTPS_PREFIX);
					if (!serverUrl.equals(HTTPS_PREFIX)){
						serverUrl = new URL(serverUrl).toString();
					}
					
					dataFromAfaria.serverURL = serverUrl ; //with scheme
					dataFromAfaria.userName = seedFile.getProperty(KEY_USER_NAME);
					dataFromAfaria.preferredAuthorization = seedFile.getProperty(KEY_CLIENT_AUTHORIZATION_MODE);
					dataFromAfaria.oAuthURL = seedFile.getProperty(KEY_OAUTH_OAUTH_URL);
					dataFromAfaria.tokenURL = seedFile.getProperty(KEY_OAUTH_TOKEN_URL);
					dataFromAfaria.redirectURL = seedFile.getProperty(KEY_OAUTH_REDIRECT_URL);
					dataFromAfaria.clientID = seedFile.getProperty(KEY_OAUTH_CLIENT_ID);
					dataFromAfaria.clientSecret = seedFile.getProperty(KEY_OAUTH_CLIENT_SECRET);
					dataFromAfaria.oauthProviderDisplayname = seedFile.getProperty(KEY_OAUTH_PROVIDER_DISPLAY_NAME);

				}catch (FileNotFoundException e) {
					logger.debug("Afaria seed file not found!", e);
				} catch (MalformedURLException e) {
					logger.debug("Server URL returned from Afaria is not valid!", e);
				} catch (IOException e) {
					logger.error("Error while reading Afaria seed file!", e);
				} finally {
					// Runs whether loading succeeded or failed, so the stream opened above is not
					// left open.
					FileUtility.closeStream(seedStream);
				} 
			}
			else {
				logger.debug("Afaria did not return a seed file location.");
			}
		} catch (SeedDataAPI.SeedDataAPIException e) {
			// Error codes reported by the Afaria seed data API.
			switch (e.getErrorCode()) {
			case 110:
				logger.error("Authentication to Afaria failed!");
				break;
			case 111:
				logger.error("Afaria user not found!");
				break;
			case 1:
				logger.error("No data available!");
				break;
			case 0:
				logger.debug("No Afaria client installed on device.");
				break;
			case 2:
				logger.error("Could not contact Afaria server!", e);
				break;
			case 100:
				logger.error("General error with Afaria occured!", e);
				break;
			default:
				logger.error("Unknown error with Afaria occured!");
				dataFromAfaria.setSeedDataException(e);
				break;
			}
		}
		// A DataFromAfaria is returned on every path, so the listener receives a non-null object
		// even when nothing was read.
		return dataFromAfaria;
	}


	@Override
	protected void onPostExecute(DataFromAfaria result) {
		super.onPostExecute(result);
		listener.notifyTaskCompletion(result);
	}


}
