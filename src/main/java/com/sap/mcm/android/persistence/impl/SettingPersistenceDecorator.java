/*
 * Forwards every SettingPersistence call unchanged to a wrapped instance. Subclasses override only
 * the operations they change and use super to reach the wrapped store. Because calls inside the
 * wrapped instance stay on that instance, a subclass's overrides only see calls made on the
 * decorator itself.
 */
package com.sap.mcm.android.persistence.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.persistence.SettingPersistence;

import java.util.HashMap;

public abstract class SettingPersistenceDecorator implements SettingPersistence {
	/**
	 * Set once by the constructor and not checked for null, so a null here fails with a
	 * NullPointerException on the first forwarded call.
	 */
	private SettingPersistence basePersistence;

	public SettingPersistenceDecorator(SettingPersistence persistence) {
		basePersistence = persistence;
	}

	@Override
	public boolean settingExists(String name) {
		return basePersistence.settingExists(name);
	}

	@Override
	public void deleteSetting(String name) {
		basePersistence.deleteSetting(name);
	}

	@Override
	public void deleteAllSettings() {
		basePersistence.deleteAllSettings();
	}

	@Override
	public String getString(String name) {
		return basePersistence.getString(name);
	}

	@Override
	public void setString(String name, String value) {
		basePersistence.setString(name, value);
	}

	@Override
	public String getEncryptedString(String name)
			throws ApplicationLockedException {
		return basePersistence.getEncryptedString(name);
	}

	@Override
	public void setEncryptedString(String name, String value)
			throws ApplicationLockedException {
		basePersistence.setEncryptedString(name, value);
	}

	@Override
	public boolean getBool(String name) {
		return basePersistence.getBool(name);
	}

	@Override
	public void setBool(String name, boolean value) {
		basePersistence.setBool(name, value);
	}

	@Override
	public int getInt(String name) {
		return basePersistence.getInt(name);
	}

	@Override
	public void setInt(String name, int value) {
		basePersistence.setInt(name, value);
	}

	@Override
	public long getLong(String name) {
		return basePersistence.getLong(name);
	}

	@Override
	public void setLong(String name, long value) {
		basePersistence.setLong(name, value);
	}

	@Override
	public float getFloat(String name) {
		return basePersistence.getFloat(name);
	}

	@Override
	public void setFloat(String name, float value) {
		basePersistence.setFloat(name, value);
	}

	@Override
	public byte[] getBinary(String name) {
		return basePersistence.getBinary(name);
	}

	@Override
	public void setBinary(String name, byte[] value) {
		basePersistence.setBinary(name, value);
	}

	/**
	 * SettingPersistenceCache does not override the beacon lookups, so through it they always
	 * reach the wrapped store.
	 */
	@Override
	public String[] getBeaconRegions() {
		return basePersistence.getBeaconRegions();
	}

	@Override
	public String[] getBeaconRepositories() {
		return basePersistence.getBeaconRepositories();
	}

	@Override
	public String[] getBeaconObjects(String regionId) {
		return basePersistence.getBeaconObjects(regionId);
	}

	/**
	 * Both arguments are passed on unchanged; any caching of the result is left to subclasses.
	 */
	@Override
	public HashMap<String, String> getBrandingSettings(
			boolean isBrandingSettingsFromDB, String currentDeviceResolution) {
		return basePersistence.getBrandingSettings(isBrandingSettingsFromDB,
				currentDeviceResolution);
	}
}
