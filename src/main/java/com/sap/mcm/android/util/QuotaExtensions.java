package com.sap.mcm.android.util;

/**
 * Contains keys to fetch quota info from CMIS WS API.
 */
public class QuotaExtensions {
  /** Property key used on the CMIS root folder to retrieve the quota information. */
  public static final String MCM_USERDATA = "mcm.userdata";

  /** Property key used to retrieve the space usage. */
  public static final String SPACE_USAGE = "space.usage";

  /** Property key used to retrieve the space quota. */
  public static final String SPACE_QUOTA = "space.quota";

  /** Property key used to retrieve the folder usage. */
  public static final String FOLDER_USAGE = "folder.usage";

  /** Property key used to retrieve the folder quota. */
  public static final String FOLDER_QUOTA = "folder.quota";

  /** Property key used to retrieve the warning level. */
  public static final String QUOTA_WARNING_LEVEL = "quota.warningLevel";

  /** Property key used to retrieve the username. */
  public static final String PRINCIPAL = "principal";

  /** Property key used to retrieve the displayname. */
    public static final String DISPLAY_NAME = "displayName";
}
