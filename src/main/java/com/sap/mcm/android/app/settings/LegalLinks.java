package com.sap.mcm.android.app.settings;

import com.sap.mcm.android.util.StringUtility;

/**
 * Holds the Legal links.
 */
public class LegalLinks {

  /**
   * Terms of use url
   */
  public String generalUrlLegal;
  /**
   * Copyright url
   */
  public String generalUrlCopyright;
  /**
   * Privacy url
   */
  public String generalUrlPrivacy;

  /**
   * Method to save the legal links to the settings
   */
  public void saveToSettings() {
    // The setting keys differ from the field names: Legal.LegalDisclosure holds the terms-of-use
    // link.
    saveSetting("Legal.Copyright", this.generalUrlCopyright);
    saveSetting("Legal.LegalDisclosure", this.generalUrlLegal);
    saveSetting("Legal.Privacy", this.generalUrlPrivacy);
  }

  /**
   * Method to save a setting value in client settings.
   *
   * @param settingKey   Key to find the setting to change.
   * @param settingValue Value for the setting.
   */
  private void saveSetting(String settingKey, String settingValue) {
    SettingsManager settingsManager = SettingsManager.getInstance();
    // A null or empty value deletes the key, so a link missing from the server removes any earlier
    // value.
    if (StringUtility.isEmpty(settingValue)) {
      settingsManager.deleteSetting(settingKey);
    } else {
      settingsManager.setString(settingKey, settingValue);
    }
  }
}
