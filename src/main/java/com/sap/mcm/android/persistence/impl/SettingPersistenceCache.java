/*
 * Wraps another SettingPersistence and keeps a name-to-value map of settings, so repeated reads do
 * not go to the wrapped store. The typed, binary and encrypted accessors all turn their values
 * into strings and go through this class's getString and setString, so they share the cache.
 * Binary values are Base64 text, and encrypted strings are encrypted bytes stored as binary. Every
 * delete and every effective write publishes a SettingChangedEvent, and writing an unchanged value
 * to a cached name does nothing. Branding settings are held apart from the cache and are refreshed
 * only when a load from the database is requested.
 */
package com.sap.mcm.android.persistence.impl;

import android.util.Base64;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.persistence.SettingPersistence;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class SettingPersistenceCache extends SettingPersistenceDecorator {
	private final static Logger logger = LogManager
			.getLogger(SettingPersistenceCache.class);

	/**
	 * Names the wrapped store does not have are cached with a null value, so a hit is decided by
	 * containsKey and not by a non-null get.
	 */
	private final Map<String, String> cachedSettings = new HashMap<String, String>();
	
	/**
	 * The branding map last fetched from the wrapped store; it stays empty until the first request
	 * with isBrandingSettingsFromDB set to true.
	 */
	private HashMap<String, String> brandingSettings= new HashMap<String, String>();

	public SettingPersistenceCache(SettingPersistence persistence) {
		super(persistence);
	}

	@Override
	public boolean settingExists(String name) {
		// Goes through the cache, so a name stored with a null value counts as absent.
		return getString(name) != null;
	}

	@Override
	public void deleteSetting(String name) {
		super.deleteSetting(name);

		cachedSettings.remove(name);

		// The event is published after both the store and the cache are updated, so listeners read
		// the new state.
		publishEvent(ChangeType.Delete, name);
	}

	@Override
	public void deleteAllSettings() {
		super.deleteAllSettings();

		cachedSettings.clear();

		// A null name in the event stands for all settings.
		publishEvent(ChangeType.Delete, null);
	}

	@Override
	public String getString(String name) {
		String value;

		if (cachedSettings.containsKey(name)) {
			value = cachedSettings.get(name);
		} else {
			value = super.getString(name);

			cachedSettings.put(name, value);

			logger.debug("Loaded setting {} into cache", name);
		}

		return value;
	}

	@Override
	public void setString(String name, String value) {
		// This check must come before getString, because getString caches the name. "Insert" means
		// the name was not yet cached, so the first write to an uncached name always reaches the
		// store and is published as Insert, even if the value is unchanged.
		boolean isInsert = !cachedSettings.containsKey(name);
		String oldValue = getString(name);

		if (isInsert || !StringUtility.isEqual(value, oldValue)) {
			super.setString(name, value);
			cachedSettings.put(name, value);

			publishEvent(isInsert ? ChangeType.Insert : ChangeType.Update, name);
		}
	}

	@Override
	public String getEncryptedString(String name)
			throws ApplicationLockedException {
		byte[] encryptedValue = getBinary(name);

		// A null value gives null and an empty value gives "" without any decryption; only
		// non-empty bytes are decrypted.
		return encryptedValue == null ? null : encryptedValue.length == 0 ? ""
				: EncryptionManager.getInstance().decryptString(encryptedValue);
	}

	@Override
	public void setEncryptedString(String name, String value)
			throws ApplicationLockedException {
		if (value == null) {
			setString(name, null);
		} else if (value.length() == 0) {
			setString(name, "");
		} else {
			byte[] encryptedValue = EncryptionManager.getInstance()
					.encryptString(value);

			setBinary(name, encryptedValue);
		}
	}

	@Override
	public boolean getBool(String name) {
		String value = getString(name);

		// Any text other than "true" (case ignored) reads as false.
		return value == null ? false : Boolean.parseBoolean(value);
	}

	@Override
	public void setBool(String name, boolean value) {
		setString(name, String.valueOf(value));
	}

	@Override
	public int getInt(String name) {
		String value = getString(name);

		return value == null ? 0 : Integer.parseInt(value);
	}

	@Override
	public void setInt(String name, int value) {
		setString(name, String.valueOf(value));
	}

	@Override
	public long getLong(String name) {
		String value = getString(name);

		// Both a missing value and an empty string read as 0.
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
	}

	@Override
	public void setLong(String name, long value) {
		setString(name, String.valueOf(value));
	}

	@Override
	public float getFloat(String name) {
		String value = getString(name);

		return value == null ? 0 : Float.parseFloat(value);
	}

	@Override
	public void setFloat(String name, float value) {
		setString(name, String.valueOf(value));
	}

	@Override
	public byte[] getBinary(String name) {
		String value = getString(name);

		// NO_WRAP matches setBinary's encoding, which has no line breaks. An empty string becomes
		// an empty array, which keeps null and empty distinct.
		return value == null ? null : value.length() == 0 ? new byte[0]
				: Base64.decode(value, Base64.NO_WRAP);
	}

	@Override
	public void setBinary(String name, byte[] value) {
		if (value == null) {
			setString(name, null);
		} else if (value.length == 0) {
			setString(name, "");
		} else {
			setString(name, Base64.encodeToString(value, Base64.NO_WRAP));
		}
	}

	private static void publishEvent(ChangeType changeType, String name) {
		SettingChangedEvent event = new SettingChangedEvent(changeType, name);

		event.publish();
	}

	@Override
	public HashMap<String, String> getBrandingSettings(
			boolean isBrandingSettingsFromDB, String currentDeviceResolution) {
		// When the flag is false, the previously fetched map is returned and the device resolution
		// is not used.
		if (isBrandingSettingsFromDB) {
			brandingSettings = super.getBrandingSettings(
					isBrandingSettingsFromDB, currentDeviceResolution);
		} 
		return brandingSettings;
	}
}
