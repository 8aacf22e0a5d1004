/*
 * Stand-in for the seed data client of the Afaria device-management agent
 * (com.sybase.afaria.SeedDataAPI), which no registry serves. The agent leaves the seed data that
 * provisioning assigned to the app as a properties file in the app's storage; this stand-in finds
 * that file ({files dir}/afaria/seeddata.properties) and answers with the agent's error codes
 * when there is none. Only the members the app calls are here.
 */
package com.sybase.afaria;

import android.content.Context;

import java.io.File;

public class SeedDataAPI {

	/** No agent is available to the app. */
	public static final int ERROR_NO_CLIENT = 0;
	/** Provisioning left no seed data for the app. */
	public static final int ERROR_NO_DATA = 1;

	static final String SEED_DIRECTORY = "afaria";
	static final String SEED_FILE = "seeddata.properties";

	private static Context context;

	/**
	 * Binds the API to the app; call before retrieving seed data.
	 */
	public static synchronized void initialize(Context appContext) {
		context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
	}

	/**
	 * @return the path of the seed data file
	 * @throws SeedDataAPIException {@link #ERROR_NO_CLIENT} before initialize,
	 *             {@link #ERROR_NO_DATA} when provisioning left no seed data
	 */
	public static synchronized String retrieveSeedData(SeedDataCredentials credentials) throws SeedDataAPIException {
		if (context == null) {
			throw new SeedDataAPIException(ERROR_NO_CLIENT, "The seed data API was not initialized");
		}
		File seedFile = new File(new File(context.getFilesDir(), SEED_DIRECTORY), SEED_FILE);
		if (!seedFile.isFile()) {
			throw new SeedDataAPIException(ERROR_NO_DATA, "No seed data at " + seedFile);
		}
		return seedFile.getAbsolutePath();
	}

	/**
	 * A failure of the seed data API, told by its error code.
	 */
	public static class SeedDataAPIException extends Exception {
		private static final long serialVersionUID = 1L;

		private final int errorCode;

		public SeedDataAPIException(int errorCode, String message) {
			super(message);
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
