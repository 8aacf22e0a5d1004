/*
 * Declares key-value settings storage with typed getters and setters, encrypted string variants,
 * and lookups for beacon and branding data. PersistenceFactory backs it with a
 * SettingPersistenceCache over the shared SQLitePersistence.
 */
package com.sap.mcm.android.persistence;

import com.sap.mcm.android.app.ApplicationLockedException;

import java.util.HashMap;

public interface SettingPersistence {

  int getInt( String key );
  long getLong( String key );
  float getFloat( String key );
  boolean getBool( String key );
  byte[] getBinary( String key );
  String getString( String key );
  /**
   * Only the encrypted string pair declares ApplicationLockedException; typed access does not.
   */
  String getEncryptedString( String key ) throws ApplicationLockedException;
  boolean settingExists( String key );
  String[] getBeaconRepositories( );
  String[] getBeaconRegions( );
  String[] getBeaconObjects(String key);
  HashMap<String, String> getBrandingSettings(boolean defaultBranding, String repositoryId);

  void setInt( String key, int value );
  void setLong( String key, long value );
  void setFloat( String key, float value );
  void setBool( String key, boolean value );
  void setBinary( String key, byte[] value );
  void setString( String key, String value );
  void setEncryptedString( String key, String value ) throws ApplicationLockedException;
  void deleteSetting( String key );
  void deleteAllSettings();
}
