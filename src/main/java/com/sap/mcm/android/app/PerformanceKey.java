/*
 * Collects the fixed names used as interaction step and interval labels for performance tracking.
 * It also has helpers that build interval labels carrying SQLite or CMIS details. Each helper cuts
 * its variable detail to its first 15 characters plus "..." so that labels stay short.
 */
package com.sap.mcm.android.app;

import java.util.Arrays;
import java.util.List;

/**
 * Class provides keys that can be used within the application to consistent manner
 * on the performance tracking framework
 *
 */
public class PerformanceKey {
	

	/**
	 * Defines interaction step names
	 *
	 */
	public class InteractionStep {
		/**
		 * Values passed as step names to PerformanceManager.startInteractionStep; DATABASE_QUERY
		 * has the same text as IntervalName.SQLITE_QUERY.
		 */
		public static final String APP_STARTUP 						= "Application Start Setup";
		public static final String PASSCODE_INIT 					= "Passcode Inititialization";
		
		public static final String PASSCODE_UNLOCK 					= "Passcode Unlock";
		public static final String PASSCODE_TO_MYDOCS 				= "Passcode Unlock to My Documents";
		public static final String LIST_ITEM_CLICK 			= "List item Clicked";
		public static final String SETTINGS_ACTIVITY 				= "Settings Activity";
		public static final String SYNC_ALL_DOCS 					= "Sync All Docs";
		public static final String LOGIN_PROCESS 					= "Login Process";
		public static final String DATABASE_QUERY					= "SQLite Query";	
		public static final String GET_REPOSITORY 					= "Repository Get";
		
		public static final String GENERIC							= "Generic";
		public static final String VIEW_METADATA_PROPERTIES			= "Fetching View Metadata Properties";
		public static final String NAVIGATE_UP 						= "Navigate Up";
		
		public static final String DOWNLOAD_CANCEL					= "Document Download Cancelled";
	}
	
	/**
	 * Defines interval steps names
	 *
	 */
	public static class IntervalName {
		public static final String BUTTON_CLICK			= "Button Click";
		/**
		 * Same text as the literal "Total" that PerformanceManager uses for the end-to-end
		 * interval opened with each interaction step.
		 */
		public static final String TOTAL 				= "Total";
		
		public static final String SET_UP 				= "Set Up";
		
		public static final String AUTHENTICATION				= "Credential Authentication";
		
		public static final String METADATA_CLASSIFICATION		= "Metadata Classification";
		
		public static final String PUSHED_CONTENT				= "Pushed Content";
		
		public static final String GET_REPOSITORY 				= "Repository Total";
		public static final String METADATA_FETCH 				= "Metadata Fetch";
		public static final String POST_AUTH_PROCESSING			= "Post Authentication Processing";
		public static final String CMIS_PROCESSING				= "CMIS Processing Documents";			
		
		public static final String CMIS_GET					= "CMIS Get Object";
		public static final String SEARCH					= "Search";
		
		public static final String SQLITE_UPDATE			= "SQLite Update";
		public static final String SQLITE_INSERT			= "SQLite Insert";
		public static final String SQLITE_QUERY				= "SQLite Query";
		public static final String DOWNLOAD_DOC				= "Downloading Document";
		public static final String DECRYPT_DOC				= "Decrypting Document";
		
		/**
		 * Adds query param and column name
		 * @param tableName
		 * @param columns
		 * @param whereStr
		 */
		public static String sqliteQuery(String tableName, String[] columns, String whereStr) {
			// whereStr must be non-null; for example "status = 'ACTIVE'" is cut to "status =
			// 'ACTIV...".
			if (whereStr.length() > 15) {
				whereStr = whereStr.substring(0, 15) + "...";
			}
			// No separator precedes the where text: ("docs", {"id","name"}, "id=1") gives "SQLite
			// Query: docs-[id, name]id=1".
			return SQLITE_QUERY + ": " + tableName + "-" + Arrays.toString(columns)
					  + whereStr;
		}
		
		/**
		 * Add the table name with value to be inserted
		 * @param tableName
		 * @param whereStr
		 */
		public static String sqliteInsert(String tableName, String whereStr) {
			if (whereStr.length() > 15) {
				whereStr = whereStr.substring(0, 15) + "...";
			}
			// For example ("docs", "id=1") gives "SQLite Insert: docs-id=1".
			return SQLITE_INSERT + ": " + tableName + "-"
					  + whereStr;
		}
		
		/**
		 * Add the table name with value to be updated
		 * @param tableName
		 * @param whereStr
		 */
		public static String sqliteUpdate(String tableName, String whereStr) {
			if (whereStr.length() > 15) {
				whereStr = whereStr.substring(0, 15) + "...";
			}
			// Same shape as sqliteInsert, e.g. "SQLite Update: docs-id=1".
			return SQLITE_UPDATE + ": " + tableName + "-"
					  + whereStr;
		}
		
		/**
		 * Download Doc with doc name
		 * @param docname
		 */
		public static String downloadDoc(String docname) {
			// The document name is not truncated, unlike the other helpers.
			return DOWNLOAD_DOC + ": " + docname;
		}
		
		
		/**
		 * Adds object ids to string
		 * @param objectIds
		 */
		public static String cmisGetString(List<String> objectIds) {
			StringBuilder sb = new StringBuilder();
			// The flag skips the comma before the first id; an empty list gives an empty id
			// string.
			boolean first = true;
		    for (String item : objectIds) {
		    	if(first) first = false;
		        else sb.append(",");

		        sb.append(item);
		    }
		    String id = sb.toString();
			// Truncation happens after joining, so with many ids only the first few characters
			// show.
			if (id.length() > 15) {
				id = id.substring(0, 15) + "...";
			}
			// Separator here is " :" rather than ": ", e.g. ids a1 and b2 give "CMIS Get Object
			// :a1,b2".
			return CMIS_GET + " :" + id;
		}
	}
}
