/*
 * Holds the string keys that name the program's settings as compile-time constants, grouped into
 * policy field templates, CMIS connection options, account fields, application settings, legal
 * links, OAuth fields and internal options. Each policy key is built by putting POLICY_TOKEN
 * between "policy." and a field suffix. The other keys are plain literals, so their values differ
 * in style from group to group. Because every field is a constant expression, the compiler copies
 * the values into each class that uses them, so a changed value only takes effect there once that
 * class is recompiled too.
 */
package com.sap.mcm.android.app.settings;

/** Constant keys for all settings. */
public class SettingsKey {
	
	// strings used to extract field keys for policies
	public static final String POLICY_TOKEN = "xxx";
    /**
     * The concatenation is folded at compile time, so this evaluates to "policy.xxx.name"; the
     * same "policy." + token + "." + suffix shape holds for every policy template down to the
     * document provider key, and changing POLICY_TOKEN changes all of them at once.
     */
    public static final String POLICY_NAME_STRING = "policy." + POLICY_TOKEN + ".name";
    public static final String POLICY_CLASSIFICATION_STRING = "policy." + POLICY_TOKEN + ".classification";
    /**
     * The trailing word in the constant name (BOOLEAN, INTEGER, LONG, STRING, OPTIONS) is the only
     * hint of the value's type, since the key strings themselves carry no type information.
     */
    public static final String POLICY_IS_SYNC_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".sync.disabled";
    public static final String POLICY_IS_OPEN_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".open.disabled";
    public static final String POLICY_IS_OPEN_IN_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".openIn.disabled";
    public static final String POLICY_IS_COPY_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".copy.disabled";
    public static final String POLICY_IS_PRINT_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".print.disabled";
    public static final String POLICY_IS_PUBLISH_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".publish.disabled";
    public static final String POLICY_IS_SHARE_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".publish.disabled";
    public static final String POLICY_IS_SEND_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".send.disabled";
    public static final String POLICY_IS_CLIPBOARD_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".clipboard.disabled";
    public static final String POLICY_IS_DOCUMENT_PROVIDER_DISABLED_BOOLEAN = "policy." + POLICY_TOKEN + ".documentProvider.disabled";
    
    
    
    //*************************************************************
	public static final String SUPPORT_EMAIL_RECIPIENT_STRING= "support.email.recipient";
	/**
	 * The CMIS keys share the "cmis." prefix followed by a camelCase field name, e.g.
	 * "cmis.connectTimeout".
	 */
	public static final String CMIS_ENABLE_COMPRESSION_BOOLEAN = "cmis.compression";
	public static final String CMIS_ENABLE_CLIENT_COMPRESSION_BOOLEAN = "cmis.clientCompression";
	public static final String CMIS_CONNECT_TIMEOUT_INTEGER = "cmis.connectTimeout";
	public static final String CMIS_READ_TIMEOUT_INTEGER = "cmis.readTimeout";
    
	//*************************************************************
	//Account fields
	public static final String ENCRYPTION_KEY = "EncryptionKey";
	/**
	 * Unlike the dotted keys, most account field keys are single capitalised words such as
	 * "Password", so they cannot be grouped by prefix the way the policy and internal keys can.
	 */
	public static final String PASSWORD = "Password";
	public static final String USERNAME = "Username";
	public static final String SERVER_URL = "ServerURL";
	public static final String USER = "User";
	public static final String QUOTA = "Quota";
	public static final String SERVER_PRODCUCT_VERSION = "server.product.version";
     
    //All Application Setting fields, eg confirm on exit
    public static final String CONFIRM_ON_EXIT_BOOLEAN = "confirm.on.exit";
    public static final String DOCUMENT_SHOW_EXTENSION_BOOLEAN = "document.show.exension";
    public static final String SUPPORT_LOG_DISABLED_BOOLEAN = "support.log.disabled";
    public static final String SUPPORT_LOG_IS_ENABLED_BOOLEAN = "support.log.is.enabled";
	public static final String PASSCODE_REQUIRED_BOOLEAN = "passcode.required";
	public static final String PASSCODE_IS_SET_BOOLEAN = "passcode.is.set";
	public static final String PASSCODE_LENGTH_MINIMUM_INTEGER = "passcode.length.minimum";
	public static final String PASSCODE_MUSTCONTAIN_UPPERCASE_BOOLEAN = "passcode.uppercase.mustContain";
	public static final String PASSCODE_MUSTCONTAIN_LOWERCASE_BOOLEAN = "passcode.lowercase.mustContain";
	public static final String PASSCODE_MUSTCONTAIN_DIGIT_BOOLEAN = "passcode.digit.mustContain";
	public static final String PASSCODE_MUSTCONTAIN_SPECIAL_DIGIT_BOOLEAN = "passcode.special.mustContain";
	/**
	 * Each OPTIONS key is the matching value key with ".options" appended, e.g. "passcode.timeout"
	 * and "passcode.timeout.options", so the pair stays linked by prefix.
	 */
	public static final String PASSCODE_TIMEOUT_SECONDS_OPTIONS = "passcode.timeout.options"; 
	public static final String PASSCODE_TIMEOUT_SECONDS_INTEGER = "passcode.timeout";
	public static final String PASSCODE_FAILEDATTEMPTS_CURRENT_INTEGER = "passcode.failedAttempts";
	/**
	 * This and the maximum key both extend "passcode.failedAttempts", which is also the full value
	 * of the current-count key above.
	 */
	public static final String PASSCODE_FAILEDATTEMPTS_OPTIONS = "passcode.failedAttempts.options"; 
	public static final String PASSCODE_FAILEDATTEMPTS_MAXIMUM_INTEGER = "passcode.failedAttempts.maximum"; 
	public static final String CLIENT_VERSION_MINIMUM_STRING = "client.version.minimum";
    public static final String CLIENT_VERSION_RECOMMENDED_STRING = "client.version.recommended";
	/**
	 * This value and the three PREF_ keys after it use underscores or CamelCase rather than dotted
	 * segments, matching the OAuth group further down.
	 */
	public static final String SHARED_PREFS = "OAuthPrefs";
	public static final String PREF_ACCESS_TOKEN = "access_token";
	public static final String PREF_REFRESH_TOKEN = "refresh_token";
	public static final String PREF_END_TIME = "end_time";
	public static final String CLIENT_ADDITIONAL_SETTINGS = "client.additional.settings";
	/**
	 * These two cellular-network keys are bare camelCase words with no dotted prefix.
	 */
	public static final String FILE_SIZE_THRESHOLD_FOR_SYNC_ON_CELLULAR_NETWORK_LONG = "fileSizeThreshold";
	public static final String DISABLE_SYNC_ON_CELLULAR_NETWORK_BOOLEAN = "disableSyncOnCellular";
	public static final String DEVICE_ENCRYPTION_REQUIRED_BOOLEAN = "device.encryption.required";
	public static final String DEVICE_REMOVABLE_STORAGE_USER_ENABLED_BOOLEAN = "device.removableStorage.userEnabled";
	public static final String DEVICE_REMOVABLE_STORAGE_DISABLED_BOOLEAN = "device.removableStorage.disabled";
	/**
	 * As with the passcode pair, "cache.size.maximum.options" is the value key
	 * "cache.size.maximum" with ".options" appended.
	 */
	public static final String CACHE_SIZE_MAXIMUM_OPTIONS = "cache.size.maximum.options"; 
	public static final String CACHE_SIZE_MAXIMUM_LONG = "cache.size.maximum";
	public static final String MARK_AS_READ_DONT_SHOW_DIALOG_BOOLEAN = "markallasread.dontshow.dialog";
	
	//Feature support
	public static final String ENABLE_NEARBY_DOCUMENTS_BOOLEAN = "enable.nearby.documents";
	
	//legal
	public static final String LEGAL_LINK_COPYRIGHT = "Legal.Copyright";
	/**
	 * The legal keys start with "Legal." followed by a capitalised field name.
	 */
	public static final String LEGAL_LINK_PRIVACY = "Legal.Privacy";
	public static final String LEGAL_LINK_LEGALDISCLOSURE = "Legal.LegalDisclosure";
	
	//************************************************************
	//OAuth fields
	public static final String PREF_OAUTH_CLIENT_ID = "oauth_client_id";
	/**
	 * The OAuth keys share the "oauth_" prefix with underscore-separated words.
	 */
	public static final String PREF_OAUTH_CLIENT_SECRET = "oauth_client_secret";
	public static final String PREF_OAUTH_AS_URL = "oauth_as_url";
	public static final String PREF_OAUTH_CLIENT_REDITECT_URI = "oauth_client_redirecturi";
	public static final String PREF_OAUTH_CLIENT_TOKEN_URI = "oauth_client_tokenuri";
	public static final String PREF_OAUTH_CLIENT_SCOPE = "oauth_client_scope";
	
	
	
	//*************************************************************
	// Internal options
	public static final String LOG_FILE_MAX_SIZE_STRING = "internal.logFileMaxSize";
	/**
	 * Most internal keys start with "internal." followed by a camelCase name.
	 */
	public static final String LOG_FILE_MAX_COUNT_INTEGER = "internal.logFileMaxCount";
	public static final String MAX_PARTIAL_DOWNLOADS_INTEGER = "internal.maxPartialDownloads";
	public static final String MAX_ATTEMPTS_INTEGER = "internal.maxAttempts";
	/**
	 * Unlike the keys around it, this value starts with "server." rather than "internal.".
	 */
	public static final String SERVER_DEFAULT = "server.default";
	public static final String MAX_BATCH_SIZE_INTEGER = "internal.maxBatchSize";
	public static final String FOLDER_REFRESH_THROTTLE_IN_MINUTES_INTEGER = "internal.folderRefreshThrottleInMinutes";
	public static final String DELETE_UNENCRYPTED_AFTER_INTEGER = "internal.deleteUnencryptedAfter";
	public static final String DELETE_ATTACHMENT_AFTER_INTEGER = "internal.deleteAttachmentAfter";
	/**
	 * The maximum attachment size key is named as a STRING, like the log file maximum size key,
	 * while the other internal limits are named as INTEGER.
	 */
	public static final String MAX_EMAIL_ATTACHMENT_SIZE_STRING = "internal.maxEmailAttachmentSize";
	
	
}
