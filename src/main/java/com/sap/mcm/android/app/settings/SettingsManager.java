/*
 * Holds app settings in three layers and resolves reads in this order: a per-user override stored
 * under a "user." prefixed key, then a server value stored under the bare key, then defaults read
 * from a bundled assets properties file. Server values arrive as an android.properties document in
 * a repository settings folder, either through a full scan in processAllSettings or through
 * DocumentContentChanged events that the singleton subscribes to when it is built. Each server
 * property is compared with what is stored, written to server scope, and passed to a per-key
 * handler. That handler trims user overrides that exceed server limits and notifies
 * ApplicationManager. Both scopes share the one SettingPersistence instance for all reads and
 * writes.
 */
package com.sap.mcm.android.app.settings;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.DocumentContentChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.persistence.SettingPersistence;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;

public class SettingsManager implements EventSubscriber
{
	private static final Logger logger = LogManager.getLogger(SettingsManager.class);
	
	private static final String defaultPropertiesFileName = "android.default.properties";
	private static final String serverPropertiesFileName = "android.properties";
	/**
	 * Prepended to a setting name to form its user-scope key, e.g. passcode.timeout becomes
	 * user.passcode.timeout; server-scope keys carry no prefix.
	 */
	private static final String USER_SETTING_NAME_PREFIX = "user.";
	
	/**
	 * Lazily created by getInstance; creating it is what subscribes the manager to document
	 * events.
	 */
	private static SettingsManager instance;
	
	/**
	 * Cache of the bundled defaults, filled on the first getDefaultProperties call; stays null if
	 * the asset cannot be opened, so a later lookup tries again.
	 */
	private Properties defaultProperties = null;

	private SettingPersistence settings = null;

	private SettingsManager()
	{
		// Instantiate the persistence for settings
		this.settings = PersistenceFactory.getSettingPersistence();
		
		// Subscribing here means server property files that are inserted or updated later are
		// reapplied without another full scan.
		EventManager.getDefault().subscribe(EventType.DocumentContentChanged, this);
	}
	
	public static SettingsManager getInstance()
	{
		// Created on the first call; later calls return the same object and therefore the same
		// persistence store.
		if (instance == null)
		{
			instance = new SettingsManager();
		}

		return instance;
	}
	
	public void processAllSettings()
	{
		// Walks every repository and applies each document in its settings folder whose name
		// matches android.properties exactly, case included, and whose content is present; a
		// missing folder or missing content is skipped without logging.
		McmRepositoryList localRepositories = McmRepositoryFactory.getRepositories();
		for (McmRepository localRepository : localRepositories)
		{
			if (localRepository.containsSettingsFolder())
			{
				// Get the settings folder for the given repository and loop through it
				String settingsFolderId = localRepository.getSettingsFolderId();
				McmFolder settingsFolder = localRepository.getFolder(settingsFolderId);
				if(settingsFolder != null)
				{
					// Get the documents which are in the settings folder
					for (McmObject mcmObject : settingsFolder.getChildren())
					{
						// If the current item is a document and is related to the settings then process it
						if ((mcmObject.getObjectType() == McmObjectType.Document) && (mcmObject.getName().equals(SettingsManager.serverPropertiesFileName)))
						{
							McmDocument document = (McmDocument)mcmObject;
							if (document.contentExists())
							{
								this.processServerPropertiesFile((McmDocument)mcmObject);								
							}
						}
					}				
				}
			}
		}
	}
	
	@Override
	public void onEvent(Event event)
	{
		if (event.getEventType() == EventType.DocumentContentChanged)
		{
			DocumentContentChangedEvent contentEvent = (DocumentContentChangedEvent)event;
			ChangeType changeType = contentEvent.getChangeType();
			
			// Deletes are ignored, so removing the server file leaves the last applied server
			// values in place.
			if ((changeType == ChangeType.Insert) || (changeType == ChangeType.Update))
			{
				// Check if this is the file which has changed
				McmDocument document = contentEvent.getDocument();
				// Unlike the full scan, this name match ignores case, and the document must also
				// report itself as settings-related.
				if (document.isSettingsRelated() && (document.getName().equalsIgnoreCase(SettingsManager.serverPropertiesFileName)))
				{
					logger.debug("Detected updated {} configuration file", SettingsManager.serverPropertiesFileName);
					this.processServerPropertiesFile(document);				
				}
			}
		}		
	}
	
	/**
	 * Parses the document as Java properties and hands the whole set to
	 * processAllUpdatedServerSettings. A null stream only logs a warning, and any exception from
	 * reading or applying is logged rather than thrown, so the caller carries on.
	 */
	private void processServerPropertiesFile(McmDocument document)
	{
		logger.debug("Begin processServerPropertiesFile");
	
		InputStream inputStream = null;
		try
		{
			Properties serverProperties = new Properties();
			inputStream = document.getInputStream();
			if (inputStream != null)
			{
				serverProperties.load(inputStream);
				logger.debug("The properties are now loaded");
				logger.debug("Properties: " + serverProperties);
				processAllUpdatedServerSettings(serverProperties);
			}
			else
			{
				logger.warn("Server properties document input stream not available.");
			}
		}
		catch(Exception exception)
		{
			logger.error("Failed to process Server Properties File", exception);
		}
		finally
		{
			// Runs on success and failure alike, so the document stream is closed whichever branch
			// was taken.
			FileUtility.closeStream(inputStream);
		}
	}
	
	/**
	 * For each key in the server file, compares the incoming value both with the raw server-scope
	 * value and with the effective value a user would see (user, then server, then default).
	 */
	void processAllUpdatedServerSettings(Properties serverProperties)
	{
		Set<String> propertyNames = serverProperties.stringPropertyNames();
		
		for (String key : propertyNames)
		{
			String serverValue = serverProperties.getProperty(key);
			String localValue = this.settings.getString(key);
			String userValue = this.getString(key, SettingType.User);
			
			// No stored server value yet: store the incoming one and run the key's handler.
			if (StringUtility.isEmpty(localValue))
			{
				this.setString(key, serverValue, SettingType.Server);
				processUpdatedServerSetting(key, serverValue);
				logger.debug("New property detected key={}, value={}",key,serverValue);
			}
			else if (StringUtility.isEmpty(serverValue))
			{
				// Key present with an empty value: remove the server-scope entry, then let the
				// handler react to the empty value (cache.size.maximum and fileSizeThreshold then
				// store -1).
				this.deleteSetting(key, SettingType.Server);
				processUpdatedServerSetting(key, serverValue);
				logger.debug("Deleted server property key={}",key);
			}
			else if (!localValue.equals(serverValue) || !userValue.equals(serverValue))
			{
				// Reached when the stored server value changed, or when it is unchanged but the
				// effective user value differs. E.g. stored 300, server 300, user 600 rewrites the
				// value and runs the handler, which for passcode.timeout then drops the 600
				// override.
				this.setString(key, serverValue, SettingType.Server);
				processUpdatedServerSetting(key, serverValue);
				logger.debug("Updated property detected key="+key+", new_value="+serverValue+", old_value="+localValue);
			}
		}
	}
	
	/**
	 * Reacts to one changed server key, compared ignoring case; keys not listed here are only
	 * stored.
	 */
	private void processUpdatedServerSetting(String key, String value)
	{
		if (key.equalsIgnoreCase("support.log.disabled"))
		{
			// Reads the effective value, so a user-scope value for this key wins over the server
			// value just written. When logging is disabled, the user's own enable flag is removed
			// before ApplicationManager re-reads the logging state.
			boolean isSupportLogDisabled = getBool("support.log.disabled");
			if (isSupportLogDisabled)
				deleteSetting("support.log.is.enabled", SettingType.User);
			
			ApplicationManager.getInstance().updateLoggingEnabled();
		}
		else if (key.equalsIgnoreCase("passcode.required"))
		{
			if(!StringUtility.isEmpty(value))
			{
				// Boolean.parseBoolean yields true only for "true" in any case; anything else
				// counts as not required. Passcode entry is forced only when it is required and
				// none has been set yet.
				boolean isRequired = Boolean.parseBoolean(value);
				boolean isPasscodeSet= isPasscodeSet();
				if (isRequired && !isPasscodeSet)
				{
					ApplicationManager.getInstance().requirePasscodeEntryNow();
				}
			}
		}
		else if (key.equalsIgnoreCase("passcode.timeout"))
		{
			if(!StringUtility.isEmpty(value))
			{
				// If the user chose a larger timeout than the server allows, the override is
				// dropped so reads fall back to the server value; equal values are kept.
				boolean userSettingLessThanServerSetting = validateNumericUserSettingIsLessThanServerSetting("passcode.timeout");
				if (!userSettingLessThanServerSetting)
				{
					deleteSetting("passcode.timeout", SettingType.User);
				}
			}
		}
		else if (key.equalsIgnoreCase("cache.size.maximum"))
		{
			if (StringUtility.isEmpty(value))
			{
				// An empty server value is stored as the string -1 in server scope.
				setString(key, "-1", SettingType.Server);
			}
			else
			{
				boolean userSettingLessThanServerSetting = validateNumericUserSettingIsLessThanServerSetting("cache.size.maximum");
				if (!userSettingLessThanServerSetting)
				{
					deleteSetting("cache.size.maximum", SettingType.User);
				}
			}
		}
		else if (key.equalsIgnoreCase("passcode.failedAttempts.maximum"))
		{
			if(!StringUtility.isEmpty(value))
			{
				boolean userSettingLessThanServerSetting = validateNumericUserSettingIsLessThanServerSetting("passcode.failedAttempts.maximum");
				if (!userSettingLessThanServerSetting)
				{
					deleteSetting("passcode.failedAttempts.maximum", SettingType.User);
				}
			}
		}
		else if (key.equalsIgnoreCase("client.version.minimum"))
		{
			// The new value is not handed over here; only the fixed flag true is passed.
			ApplicationManager.getInstance().updateIsBelowMinVersion(true);
		}
		else if (key.equalsIgnoreCase("client.version.recommended"))
		{
			ApplicationManager.getInstance().updateIsBelowRecVersion();
		}
		else if (key.equalsIgnoreCase("device.encryption.required"))
		{
			ApplicationManager.getInstance().updateIsBelowEncryptionRequired(true);
		}
		else if (key.equalsIgnoreCase("disableSyncOnCellular"))
		{
			// The raw string, possibly empty, is passed straight through.
			ApplicationManager.getInstance().updateDisableSyncOnCellularNetworkFlag(value);
		}
		else if (key.equalsIgnoreCase("fileSizeThreshold"))
		{
			if(StringUtility.isEmpty(value))
			{
				// Empty is stored as -1 in server scope, which
				// validateLargeNumericUserSettingIsLessThanServerSetting treats as unbounded.
				setLong(key, -1L, SettingType.Server);
			}
			else
			{
				// Compared through getLong rather than getInt.
				boolean userSettingLessThanServerSetting = validateLargeNumericUserSettingIsLessThanServerSetting("fileSizeThreshold");
				if (!userSettingLessThanServerSetting)
				{
					// When the user value exceeds the server's, the user-scope entry is removed.
					// It is then rewritten through the public user-scope setters: first with the
					// server value as a string, then as a long read back through the user-first
					// lookup.
					deleteSetting("fileSizeThreshold", SettingType.User);
					setString(key, value);
					setLong(key, getLong("fileSizeThreshold"));
				}
			}
		}
	}

	/**
	 * Returns false only when a user-scope value exists and is greater than the server-scope one,
	 * e.g. user 600 against server 300. Both are read through getInt and widened to long. Any
	 * exception while reading is logged and treated as valid, so the user value is kept.
	 */
	private boolean validateNumericUserSettingIsLessThanServerSetting(String name)
	{
		try
		{
			// Without a user override there is nothing to trim.
			if(settingExists(name, SettingType.User))
			{
				long userValue = getInt(name, SettingType.User);
				long serverValue = getInt(name, SettingType.Server);
				if (userValue > serverValue)
					return false;
			}
		}
		catch(Exception exception)
		{
			logger.error("error validating user input less than server value:" + exception);
		}
		return true;
	}
	
	/**
	 * Same check, but through getLong and with no exception handling. A server value of -1 never
	 * rejects the user value, e.g. server -1 with user 5000000 returns true.
	 */
	private boolean validateLargeNumericUserSettingIsLessThanServerSetting(String name)
	{
		boolean result = true;
		if(settingExists(name, SettingType.User))
		{
			long userValue = getLong(name, SettingType.User);
			long serverValue = getLong(name, SettingType.Server);
			if(serverValue!=-1 && userValue > serverValue)
				result = false;
		}
		return result;
	}
	
	/**
	 * Only the User type gets the prefix; every other type, Server included, maps to the bare
	 * name.
	 */
	private String formatUserSettingName(String name, SettingType settingType)
	{
		return (settingType == SettingType.User ? USER_SETTING_NAME_PREFIX + name : name);
	}
	
	public boolean isPasscodeRequired()
	{
		return getBool("passcode.required");
	}
	
	public boolean isPasscodeSet()
	{
		return getBool("passcode.is.set");
	}
	
	public int getFailedPasscodeAttempts()
	{
		return getInt("passcode.failedAttempts");
	}
	
	/**
	 * Reads the effective count (user, then server, then default) and always writes the
	 * incremented value to user scope.
	 */
	public void incrementFailedPasscodeAttempts()
	{
		int currentValue = getInt("passcode.failedAttempts") + 1;
		setInt("passcode.failedAttempts", currentValue);
	}
	
	public void resetFailedPasscodeAttempts()
	{
		// Removes the count from both scopes, so the next read falls back to the default, or 0 if
		// the defaults file lacks it.
		deleteSetting("passcode.failedAttempts");
	}
	
	/*
	 * Simple settings operations that apply to both user and server scope, e.g. delete
	 */
	
	/**
	 * Returns a value indicating whether a given setting has been set. If the setting does not exist it returns false.
	 */
	public boolean settingExists(String name)
	{
		// Only persisted values in either scope count; defaults from the assets file do not.
		return settingExists(name, SettingType.Server) || settingExists(name, SettingType.User); 
	}
	
	private boolean settingExists(String name, SettingType settingType)
	{
		return this.settings.settingExists(formatUserSettingName(name, settingType));
	}
	
	/**
	 * Deletes a given setting.
	 */
	public void deleteSetting(String name)
	{
		// Clears both scopes; the default from the assets file still answers later reads.
		deleteSetting(name, SettingType.User);
		deleteSetting(name, SettingType.Server);
	}
	
	public void deleteUserSetting(String name)
	{
		deleteSetting(name, SettingType.User);
	}
	
	private void deleteSetting(String name, SettingType settingType)
	{
		this.settings.deleteSetting(formatUserSettingName(name, settingType));
	}
	
	/**
	 * Deletes all persisted settings
	 */
	public void deleteAllSettings()
	{
		// Both scopes live in the one store, so this clears user and server values together.
		this.settings.deleteAllSettings();
	}
	
	/*
	 * Operations for user settings. The user settings are the following
	 * 1. user.*
	 * 2. setting without prefix are considered to be server
	 */
	
	// Get the user setting for the given name otherwise return the server setting if present and if neither exists then return the default setting
	public String getString(String name)
	{
		return this.getString(name, SettingType.User);
	}

	public String[] getBeaconRegions()
	{
		return this.settings.getBeaconRegions();
	}
		
	// Get the value based on the settings type and the name. If the user setting is of type user (i.e. user) then check for the user setting first and then for server
	private String getString(String name, SettingType settingType)
	{
		// Server-type reads skip the prefixed user key entirely. Only null means absent, so an
		// empty stored user string is returned as is rather than falling through.
		if (settingType == SettingType.User)
		{
			String value = this.settings.getString(formatUserSettingName(name, SettingType.User));
			if (value != null)
			{
				return value;
			}
		}
		
		String serverValue = this.settings.getString(name);
		// Can still return null when the defaults file is missing or lacks the key.
		String value = (serverValue != null ? serverValue : this.getDefaultString(name));
		return value;
	}

	// Set the setting of the given name which is scoped to the current user
	public void setString(String name, String value)
	{
		this.setString(name, value, SettingType.User);
	}
	
	// Set the setting of the given name which is scoped to the the given type which can be server or user. (If it is user then it is scoped to the current user, otherwise for all users)
	private void setString(String name, String value, SettingType settingType)
	{
		// Writes to whichever key the type selects; User reads then see a user-scope value before
		// any server value.
		this.settings.setString(formatUserSettingName(name, settingType), value);
	}
	
	
	// Get the user setting for the given name otherwise return the server setting if present and if neither exists then return the default setting
	public String getEncryptedString(String name) throws ApplicationLockedException
	{
		return this.getEncryptedString(name, SettingType.User);
	}

	// Get the value based on the settings type and the name. If the user setting is of type user (i.e. user) then check for the user setting first and then for server
	private String getEncryptedString(String name, SettingType settingType) throws ApplicationLockedException
	{
		// Same layering as getString, but both scopes go through the store's encrypted accessor,
		// while the final fallback comes from the plain-text assets file.
		if (settingType == SettingType.User)
		{
			String value = this.settings.getEncryptedString(formatUserSettingName(name, SettingType.User));
			if (value != null)
			{
				return value;
			}
		}
		
		String serverValue = this.settings.getEncryptedString(name);
		String value = (serverValue != null ? serverValue : this.getDefaultString(name));
		return value;
	}

	// Set the setting of the given name which is scoped to the current user
	public void setEncryptedString(String name, String value) throws ApplicationLockedException
	{
		this.setEncryptedString(name, value, SettingType.User);
	}
	
	// Set the setting of the given name which is scoped to the the given type which can be server or user. (If it is user then it is scoped to the current user, otherwise for all users)
	private void setEncryptedString(String name, String value, SettingType settingType) throws ApplicationLockedException
	{
		this.settings.setEncryptedString(formatUserSettingName(name, settingType), value);
	}
	
	public boolean getBool(String name)
	{
		return this.getBool(name, SettingType.User);
	}

	private boolean getBool(String name, SettingType settingType)
	{
		// Primitive results cannot signal absence, so settingExists picks the source. It uses the
		// user key if the type is User and that key exists, else the server key if it exists, else
		// the default parsed from the assets file (false when missing).
		return (settingType == SettingType.User && settingExists(name, SettingType.User) ? this.settings.getBool(formatUserSettingName(name, SettingType.User)) :
			(settingExists(name, SettingType.Server) ? this.settings.getBool(name) : this.getDefaultBool(name)));
	}
	
	public void setBool(String name, boolean value)
	{
		this.setBool(name, value, SettingType.User);
	}
	
	private void setBool(String name, boolean value, SettingType settingType)
	{
		this.settings.setBool(formatUserSettingName(name, settingType), value);
	}
	
	public int getInt(String name)
	{
		return this.getInt(name, SettingType.User);
	}

	private int getInt(String name, SettingType settingType)
	{
		// Same order as getBool; the last fallback is the parsed default or 0.
		return (settingType == SettingType.User && settingExists(name, SettingType.User) ? this.settings.getInt(formatUserSettingName(name, SettingType.User)) : 
			(settingExists(name, SettingType.Server) ? this.settings.getInt(name) : this.getDefaultInt(name)));
	}
	
	public void setInt(String name, int value)
	{
		this.setInt(name, value, SettingType.User);
	}
	
	private void setInt(String name, int value, SettingType settingType)
	{
		this.settings.setInt(formatUserSettingName(name, settingType), value);
	}

	public long getLong(String name)
	{
		return this.getLong(name, SettingType.User);
	}

	private long getLong(String name, SettingType settingType)
	{
		// Same order as getBool; the last fallback is the parsed default or 0.
		return (settingType == SettingType.User && settingExists(name, SettingType.User) ? this.settings.getLong(formatUserSettingName(name, SettingType.User)) : 
			(settingExists(name, SettingType.Server) ? this.settings.getLong(name) : this.getDefaultLong(name)));
	}
	
	public void setLong(String name, long value)
	{
		this.setLong(name, value, SettingType.User);
	}
	
	private void setLong(String name, long value, SettingType settingType)
	{
		this.settings.setLong(formatUserSettingName(name, settingType), value);
	}
	
	public float getFloat(String name)
	{
		return this.getFloat(name, SettingType.User);
	}

	private float getFloat(String name, SettingType settingType)
	{
		// Same order as getBool; the last fallback is the parsed default or 0.0.
		return (settingType == SettingType.User && settingExists(name, SettingType.User) ? this.settings.getFloat(formatUserSettingName(name, SettingType.User)) : 
			(settingExists(name, SettingType.Server) ? this.settings.getFloat(name) : this.getDefaultFloat(name)));
	}
	
	public void setFloat(String name, float value)
	{
		this.setFloat(name, value, SettingType.User);
	}
	
	private void setFloat(String name, float value, SettingType settingType)
	{
		this.settings.setFloat(formatUserSettingName(name, settingType), value);
	}
	
	public byte[] getBinary(String name)
	{
		return this.getBinary(name, SettingType.User);
	}
	
	/**
	 * Returns display labels for the three known option lists and null for any other name.
	 */
	public String[] getSettingEntries(String name)
	{
		String[] entries = null;
		
		if ("cache.size.maximum.options".equals(name))
		{
			entries = getSettingEntries("cache.size.maximum.options", R.array.preferences_sync_cache_limit_entries);
		}
		else if ("passcode.timeout.options".equals(name))
		{
			entries = getSettingEntries("passcode.timeout.options", R.array.preferences_passcode_timeout_entries);
		}
		else if ("passcode.failedAttempts.options".equals(name))
		{
			entries = getSettingEntries("passcode.failedAttempts.options", R.array.preferences_passcode_erase_data_entries);
		}
		return entries;
	}
	
	private String[] getSettingEntries(String settingsKey, int arrayResourceId)
	{
		// The values list may be cut short by the server limit, and the labels are then cut to the
		// same length so label i still matches value i. E.g. 3 allowed values keep the first 3 of
		// 5 labels. A null values list returns all labels.
		String[] values = getSettingEntryValues(settingsKey);
		String[] entries = ApplicationManager.getInstance().getResources().getStringArray(arrayResourceId);
		
		String[] returnList = null;			
		if (values != null && entries.length != values.length)
		{				
			returnList = new String[values.length];
			System.arraycopy(entries, 0, returnList, 0, values.length);
		}
		else
		{
			returnList = entries;
		}
		return returnList;
	}
	
	
	public String[] getSettingEntryValues(String name) 
	{
		String[] values = null;
				
		if ("cache.size.maximum.options".equals(name))
		{
			values = getSettingEntryValues("cache.size.maximum", R.array.preferences_sync_cache_limit_values);				
		}			
		else if ("passcode.timeout.options".equals(name)) 
		{
			values = getSettingEntryValues("passcode.timeout", R.array.preferences_passcode_timeout_values);
		}
		else if ("passcode.failedAttempts.options".equals(name)) 
		{
			values = getSettingEntryValues("passcode.failedAttempts.maximum", R.array.preferences_passcode_erase_data_values);
		}
		
		return values;
	}
	
	/**
	 * Reads the limit from server scope, then the default, so a user override does not change the
	 * list. The limit is looked up as an exact decimal string in the resource array.
	 */
	private String[] getSettingEntryValues(String strMDM, int stringArrayResourceId) 
	{
		String[] returnList = null;
		String[] values = ApplicationManager.getInstance().getResources().getStringArray(stringArrayResourceId);
		
		Long maxValueFromServer = getLong(strMDM, SettingType.Server);			
		int index = Arrays.asList(values).indexOf(maxValueFromServer.toString());
		
		// A limit that matches no entry yields null, which getSettingEntries treats as no
		// trimming.
		if (index == -1)
		{
			returnList = null;
		}
		else if (index == values.length - 1) 
		{
			// The limit equals the last entry, so nothing is removed and the resource array itself
			// is returned.
			returnList = values;
		}
		else if (index != values.length) 
		{
			// Otherwise keep the entries up to and including the match. E.g. values 1,5,15,30 with
			// a server limit of 15 give index 2 and the list 1,5,15.
			returnList = new String[index + 1];
			System.arraycopy(values, 0, returnList, 0, index + 1);
		}
		
		return returnList;			
	}
	
	private byte[] getBinary(String name, SettingType settingType)
	{
		// Same user, server, default order as getString; null from the store means absent.
		if (settingType == SettingType.User)
		{
			byte[] value = this.settings.getBinary(formatUserSettingName(name, SettingType.User));
			if (value != null)
			{
				return value;
			}
		}
		
		byte[] serverValue = this.settings.getBinary(name);
		// The default is the property text encoded in the platform's default charset, or null if
		// there is none.
		byte[] value = (serverValue != null ? serverValue : this.getDefaultBinary(name));
		return value;
	}
	
	public void setBinary(String name, byte[] value)
	{
		this.setBinary(name, value, SettingType.User);
	}
	
	private void setBinary(String name, byte[] value, SettingType settingType)
	{
		this.settings.setBinary(formatUserSettingName(name, settingType), value);
	}
	
	private String getDefaultString(String name)
	{
		return this.getDefaultProperty(name);
	}
	
	private boolean getDefaultBool(String name)
	{
		String value = this.getDefaultProperty(name);
		
		if (value != null)
		{
			try
			{
				// Boolean.parseBoolean does not throw; any text other than true, ignoring case,
				// gives false.
				return Boolean.parseBoolean(value);
			}
			catch (Exception exception)
			{
				logger.error("Failed to convert value to bool for setting [{}]. Returnin false.", name, exception);
			}
		}
		
		return false;
	}

	private int getDefaultInt(String name)
	{
		String value = this.getDefaultProperty(name);
		
		if (value != null)
		{
			try
			{
				// Text that is not a whole number is logged and gives 0.
				return Integer.parseInt(value);
			}
			catch (Exception exception)
			{
				logger.error("Failed to convert value to int for setting [{}]. Returning 0.", name, exception);
			}
		}
		
		return 0;
	}

	private long getDefaultLong(String name)
	{
		String value = this.getDefaultProperty(name);
		
		if (value != null)
		{
			try
			{
				return Long.parseLong(value);
			}
			catch (Exception exception)
			{
				logger.error("Failed to convert value to long for setting [{}]. Returning 0.", name, exception);
			}
		}
		
		return 0L;
	}
	
	private float getDefaultFloat(String name)
	{
		String value = this.getDefaultProperty(name);
		
		if (value != null)
		{
			try
			{
				// Unparsable text is logged and gives 0.0.
				return Float.parseFloat(value);
			}
			catch (Exception exception)
			{
				logger.error("Failed to convert value to int for setting [{}]. Returning 0.", name, exception);
			}
		}
		
		return 0.0F;	
	}

	private byte[] getDefaultBinary(String name)
	{
		String value = this.getDefaultProperty(name);
		
		if (value != null)
		{
			try
			{
				return value.getBytes(Charset.defaultCharset());
			}
			catch (Exception exception)
			{
				logger.error("Failed to convert value to binary for setting [{}]. Returning null.", name, exception);
			}			
		}
		
		return null;	
	}
	
	/**
	 * @return the default properties
	 */
	private Properties getDefaultProperties()
	{
		// Loaded from the app assets on first use only.
		if (defaultProperties == null)
		{
			InputStream inputStream = null;
			try
			{
				inputStream = ApplicationManager.getInstance().getContext().getAssets().open(defaultPropertiesFileName);
				// Created only after the asset opens, so a failed open leaves the cache null and
				// retries next time. A failed load keeps a possibly partly filled object that is
				// not reloaded.
				defaultProperties = new Properties();
				defaultProperties.load(inputStream);
				logger.debug("The default properties are now loaded: {}",defaultProperties);
			}
			catch (IOException exception)
			{
				logger.error("Failed to open default property file",exception);
			}
			finally
			{
				FileUtility.closeStream(inputStream);
			}
		}
		return defaultProperties;
	}

	private String getDefaultProperty(String name)
	{
		Properties props = getDefaultProperties();
		// Null when the defaults could not be loaded or lack the name.
		return (props!=null)?props.getProperty(name):null;			
	}
	
	/**
	 * @return boolean representing whether sync on cellular network has been disabled or not
	 */
	public boolean isSyncOnCellularNetworkDisabled()
	{
		return this.getBool("disableSyncOnCellular");
	}
	
	/**
	 * @return value of sync on cellular network from the server scope, falling back to the default
	 */
	public boolean isSyncOnCellularNetworkDisabledOnServer()
	{
		// Server scope only: a user override is ignored and the default fills in when no server
		// value exists.
		return this.getBool("disableSyncOnCellular", SettingType.Server);
	}
	
	/**
	 * @return int representing max file size threshold set on server
	 */
	public int getServerSettingForFileSizeThreshold()
	{
		// Read from server scope through getInt, falling back to the default.
		return this.getInt("fileSizeThreshold", SettingType.Server);
	}

	/**
	 * This and the beacon and branding lookups around it pass straight through to the persistence
	 * store, with no scope prefix applied.
	 */
	public String[] getBeaconRepositories() {
		return this.settings.getBeaconRepositories();
	}
	
	public String[] getBeaconObjects(String regionId)
	{
		return this.settings.getBeaconObjects(regionId);
	}

	public HashMap<String, String> getBrandingSettings(boolean force, String currentDeviceResolution) {
		return  this.settings.getBrandingSettings(force, currentDeviceResolution);
	}
}
