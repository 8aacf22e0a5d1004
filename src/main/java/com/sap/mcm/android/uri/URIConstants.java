package com.sap.mcm.android.uri;

/**
 * URIConstants contains all required constants used in the Uri matching
 * process.
 * 
 *
 */
public interface URIConstants {
	/* Constants for valid Scheme for the incoming URL*/
	public static final String HTTP = "http";
	/**
	 * HTTP and HTTPS links are accepted only when their host matches the configured server URL.
	 */
	public static final String HTTPS = "https";
	public static final String MOBILEDOCS = "mobildedocs";

	/* Constants for valid versions available for the incoming URL*/
	public static final String SCHEMA_VERSION_1 = "v1";
	
	/* Constants for valid actions available for the incoming URL*/
	public static final String ACTION_CONFIGURE = "configure";
	public static final String ACTION_SELECT = "select";
	public static final String ACTION_OPEN = "open";
	
	/* Constants for valid query parameters and their ids available for the incoming URL*/
	public static final String SERVER = "server.url";
	/**
	 * Query parameter names read by the URI handlers.
	 */
	public static final String REPO_ID = "rep";
	public static final String OBJECT_ID = "obj";
	public static final String PATH = "path";
	
	/* Constants for valid repository ids for the incoming URL*/
	public static final String MY_DOCUMENTS_REPO = "mydocuments";
	public static final String SHARE_REPO = "share";
	/**
	 * The base handler does not resolve this keyword to an object; it leads to the corporate root
	 * instead.
	 */
	public static final String CORPORATE_REPO = "corporate";
 }
