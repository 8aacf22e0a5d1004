/*
 * Holds the keys of repository extension entries: root folder ids for each document area,
 * dot-named sharing settings, and keys for pushed content and a token.
 */
package com.sap.mcm.android.sync.impl;

/**
 * Custom repository extension identifiers.
 */
public abstract class McmRepositoryExtensionIds {
	public static final String MY_DOCUMENTS_ROOT_FOLDER_ID = "myDocuments";
	public static final String CORPORATE_ROOT_FOLDER_ID = "corporate";
	public static final String SHARING_ROOT_FOLDER_ID = "sharing";
	public static final String SETTINGS_ROOT_FOLDER_ID = "settings";
	/**
	 * The "sharing." keys name sharing limits and settings rather than folders.
	 */
	public static final String SHARING_DEFAULT_EXPIRATION_DAYS = "sharing.defaultExpirationDays";
	public static final String SHARING_MAX_EXPIRATION_DAYS = "sharing.maxExpirationDays";
	public static final String SHARING_BASE_URL = "sharing.baseURL";
	public static final String SHARING_UPLOAD_ALLOWED = "sharing.uploadAllowed";
	public static final String SHARING_MIN_PASSWORD_LENGTH = "sharing.minPasswordLength";
	public static final String SHARING_MAX_FILE_SIZE = "sharing.maxFileSize";
	public static final String PUSHED_CONTENT = "pushedContent";
	public static final String TOKEN = "token";
}
