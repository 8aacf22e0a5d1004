package com.sap.mcm.android.app.settings;

/**
 * Setting type describes the type of data we are dealing with.
 */
public enum SettingType {
  /**
   * Server Setting Type, settings and values from the Mobile Configuration API.
   */
  Server,

  /**
   * User Setting Type, settings and values configured by the user.
   */
  User
}
