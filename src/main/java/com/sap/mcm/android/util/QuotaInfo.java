/*
 * Background task that loads the user's storage quota from the CMIS root folder of the MyDocuments
 * repository and shows it in two text views. Callers execute it with the quota text view and the
 * account title text view. doInBackground fetches the root folder off the UI thread and leaves it
 * in a field. onPostExecute then reads the mcm.userdata extension, computes the percentage and
 * threshold level, formats the message and caches it with the display name in SettingsManager
 * under "Quota" and "Username". When the device is offline or the credentials are invalid, the
 * cached "Quota" string is shown instead.
 */
package com.sap.mcm.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.enums.ExtensionLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundles the quota information in a string to display in the UI. Extracts quota info from the
 * CMIS user root folder and stores it into SettingsManager.
 * 
 */
public class QuotaInfo extends AsyncTask<View, Void, Void> {
  /**
   * Scale factor from a fraction to a percentage, and also the usage at or above which the level
   * becomes ERROR.
   */
  private static final int HUNDRED = 100;
  private static Logger log = LoggerFactory.getLogger(QuotaInfo.class);
  private Context context;
  /**
   * Set by doInBackground; stays null when offline, when credentials are invalid or when the fetch
   * threw.
   */
  private Folder rootFolder;
  private String userDisplayName = "";
  private static final String PERCENTAGE = "%";
  private static final String UNLIMITED_SPACE = "Unlimited Space";
  /**
   * Raw byte counts parsed from the extension; a quota still at zero is treated by calculateUsage
   * as no quota.
   */
  private long spaceUsage = 0;

  private long spaceQuota = 0;
  /**
   * Percentage at which the level becomes WARNING; zero or less disables the warning.
   */
  private byte warningLevel = 0;
  private double spaceUsedPercent = 0;
  /**
   * Set by calculateUsage when the quota is not positive; the message is then empty and the total
   * quota reads as unlimited.
   */
  private boolean isNoQuota = false;
  private QuotaThresholdLevel quotaLevel = QuotaThresholdLevel.UNAVAILABLE;
  /**
   * Handed in through execute, assigned in doInBackground and written to in onPostExecute.
   */
  private TextView textViewForQuotaInfo = null;
  private TextView accountTitle = null;
  DecimalFormat oneDecimalPrecision = new DecimalFormat("#0.0");
  DecimalFormat twoDecimalPrecision = new DecimalFormat("#0.00");

  /**
   * The quota level status.
   */
  public enum QuotaThresholdLevel {
    UNAVAILABLE, OK, WARNING, ERROR
  }

  /**
   * Constructor with a specified context
   * 
   * @param context that will be used
   */
  public QuotaInfo(Context context) {
    this.context = context;
  }

  /**
   * Online with a root folder, it parses the extension, then returns and caches the formatted
   * message. Online without the folder or the extension, it returns an empty string. Offline, it
   * returns the last cached message.
   */
  public String getQuotaInfo() {
    String quotaInfoString;
    if(ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()){
    boolean quotaExtensionFound = false;

    if (rootFolder != null) {

      // Starts from false; the result is true only when an mcm.userdata element exists, and the
      // usage fields are filled as a side effect.
      quotaExtensionFound = fetchQuotaInfoFromRootExtension(quotaExtensionFound);

      // Check if quota extension was found
      if (quotaExtensionFound) {
        // Must run after the fields are filled and before formatting, since it sets isNoQuota and
        // the percentage the message uses.
        this.calculateUsage();
        quotaInfoString = getFinalQuotaInfoString();
        updateDBWithUserNameAndQuotaInfo(quotaInfoString);
      } else {
        log.warn("No 'mcm.userdata' extension object found on CMIS root folder. No quota info will be available!");
        quotaInfoString = "";
      }
    } else {
      log.error("CMIS user root folder not found");
      quotaInfoString = "";
    }
    }
    else{
        quotaInfoString = SettingsManager.getInstance().getString("Quota");
     }

    return quotaInfoString;
  }

  /**
   * Takes the first object-level extension named mcm.userdata and feeds each of its children to
   * populateUsageAndUserInfo; the break skips any later match. With no match or no extensions, the
   * incoming flag is returned unchanged.
   */
  private boolean fetchQuotaInfoFromRootExtension(boolean quotaExtensionFound) {
    List<CmisExtensionElement> extensions = rootFolder.getExtensions(ExtensionLevel.OBJECT);
    if (extensions != null) {
      for (CmisExtensionElement ext : extensions) {

        if (ext.getName().equals(QuotaExtensions.MCM_USERDATA)) {
          quotaExtensionFound = true;
          List<CmisExtensionElement> children = ext.getChildren();
          for (CmisExtensionElement prop : children) {
            String propertyName = prop.getName();
            populateUsageAndUserInfo(prop, propertyName);

          }
          break;
        }
      }
    }
    return quotaExtensionFound;
  }

  /**
   * Matches one child by name and ignores unknown names. Numbers are parsed from text, so a
   * non-numeric value throws NumberFormatException out of getQuotaInfo. Under principal, the first
   * displayName grandchild becomes the display name.
   */
  private void populateUsageAndUserInfo(CmisExtensionElement prop, String propertyName) {
    if (QuotaExtensions.SPACE_USAGE.equals(propertyName)) {
      this.spaceUsage = Long.parseLong(prop.getValue());
    } else if (QuotaExtensions.SPACE_QUOTA.equals(propertyName)) {
      this.spaceQuota = Long.parseLong(prop.getValue());
    } else if (QuotaExtensions.QUOTA_WARNING_LEVEL.equals(propertyName)) {
      this.warningLevel = Byte.parseByte(prop.getValue());
    } else if (QuotaExtensions.PRINCIPAL.equals(propertyName)) {
      List<CmisExtensionElement> userDetails = prop.getChildren();
      for (CmisExtensionElement userProperty : userDetails) {
        if (userProperty.getName().equals(QuotaExtensions.DISPLAY_NAME)) {
          setUserDisplayName(userProperty.getValue());
          break;
        }

      }

    }

  }

  /**
   * Looks up the MyDocuments repository, takes its root folder id and loads that object through
   * the CMIS session of the repository's connection, cast to Folder.
   */
  private Folder fetchUserRootFolder() throws ApplicationLockedException {
    // get the MyDocuments repository
    McmRepository myDocumentsRepository = McmRepositoryFactory.getRepositories().getByType(
        McmRepositoryType.MyDocuments);
    // get the root folder id of this repository
    String rootFolderId = myDocumentsRepository.getRootFolderId();

    // return root folder
    Folder cmisUserRootFolder =
        (Folder) CmisUtil.getCmisObject(rootFolderId, RepositoryManager.getInstance()
            .getConnection(myDocumentsRepository.getId()).getSession());
    return cmisUserRootFolder;
  }

  private void updateDBWithUserNameAndQuotaInfo(String quotaInfoResultString) {
    SettingsManager settings = SettingsManager.getInstance();
    settings.setString("Quota", quotaInfoResultString);
    settings.setString("Username", this.getUserDisplayName());
  }

  /**
   * Response of getQuotaInfo
   * 
   * @return String of quota info to be displayed
   */
  public String getFinalQuotaInfoString() {
    String quotaInfo;
    if (isNoQuota) {
      quotaInfo = "";
    } else {
      String totalSpace = this.getTotalQuota();
      String freeSpace = this.getFreeSpace();
      // FLOOR keeps the percentage from rounding up, e.g. 99.996 shows as 99.99 rather than
      // 100.00.
      twoDecimalPrecision.setRoundingMode(RoundingMode.FLOOR);
      // Fills the quota_info_msg resource with free space, total quota and the percentage with a
      // percent sign, in that order.
      quotaInfo =
          ApplicationManager
              .getInstance()
              .getString(
                  R.string.quota_info_msg,
                  freeSpace,
                  totalSpace,
                  twoDecimalPrecision.format(this.getUsageInPercent())
                      + PERCENTAGE);
    }
    return quotaInfo;
  }

  /*
   * Calculates spaceUsedPercent and determines quota threshold level
   */
  public void calculateUsage() {
    // Example: 500 bytes used of 2000 gives 500 * 100.0 / 2000 = 25.0. The double factor makes the
    // product floating point, so large byte counts cannot overflow long and fractions are kept.
    if (spaceQuota > 0) {
      spaceUsedPercent = ((spaceUsage * (double) HUNDRED) / spaceQuota);
    } else {
      isNoQuota = true;
      spaceUsedPercent = 0;
    }

    // Determine quota threshold level
    if (spaceUsedPercent >= HUNDRED) {
      // With a warning level of 80: 100 or more is ERROR, 85 is WARNING and 25 is OK. With a
      // warning level of 0, only ERROR or OK is possible. With no quota the percentage is 0, so
      // the level is OK.
      quotaLevel = QuotaThresholdLevel.ERROR;
    } else if (spaceUsedPercent >= warningLevel && warningLevel > 0) {
      quotaLevel = QuotaThresholdLevel.WARNING;
    } else {
      quotaLevel = QuotaThresholdLevel.OK;
    }

    // Log usage info
    if (!isNoQuota) {
      log.info("Space used currently (in %): " + spaceUsedPercent + "; Quota level: "
          + quotaLevel);
    }
    log.info("Quota information: space.usage=" + spaceUsage + "; space.quota=" + spaceQuota
        + "; quota.warningLevel=" + warningLevel);

  }

  /**
   * Returns the total quota in a user friendly format. e.g. 6.65GB
   * 
   * @return the total quota, e.g. 6.65GB
   */
  public String getTotalQuota() {
    return !isNoQuota ? Formatter.formatShortFileSize(context, spaceQuota) : UNLIMITED_SPACE;
  }

  /**
   * Returns the current usage in a user friendly format. e.g. 0.65GB
   * 
   * @return the usage, e.g. 0.65GB
   */
  public String getUsage() {
    return Formatter.formatShortFileSize(context, spaceUsage);
  }

  /**
   * Returns the free space in a user friendly format. e.g. 18.16MB
   * 
   * @return the free space, e.g. 18.16MB
   */
  public String getFreeSpace() {
    long freeSpace = spaceQuota - spaceUsage;
    // Usage above the quota gives a negative difference, which is shown as zero; unlike the total,
    // this uses the longer formatFileSize form.
    return freeSpace > 0 ? Formatter.formatFileSize(context, freeSpace) : Formatter.formatFileSize(context, 0);
  }

  /**
   * Returns the used space in percent. e.g. 26.9
   * 
   * @return the used space in percent, e.g. 26.9
   */
  public double getUsageInPercent() {
    return spaceUsedPercent;
  }


  @Override
  protected void onPostExecute(Void param) {
    // Runs on the UI thread, so the views may be set here; getQuotaInfo also writes the Username
    // setting read just below.
    textViewForQuotaInfo.setText(getQuotaInfo());
    if(SettingsManager.getInstance().getString("Username") != null){
    accountTitle.setText(ApplicationManager.getInstance().getString(
        R.string.preferences_account_title)
        + " ("
        + SettingsManager.getInstance().getString("Username") + ")");
    }
  }

  @Override
  protected Void doInBackground(View... params) {
    // Expects at least two views: the quota text view first and the account title second.
    textViewForQuotaInfo = (TextView) params[0];
    accountTitle = (TextView) params[1];
    // When this check fails, rootFolder stays null. getQuotaInfo then shows the cached message if
    // still offline, or an empty string if the device is online by then.
    if(ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()){
    try {

      rootFolder = fetchUserRootFolder();

    } catch (ApplicationLockedException e) {
      // Both handlers only log, so any failure leaves rootFolder null.
      log.error("Unable to retrieve user root folder.", e);
    } catch (Exception e) {
      log.error("Unable to retrieve user root folder.", e);
    }
    }
    return null;
  }

  /**
   * @return the userDisplayName
   */
  public String getUserDisplayName() {
    return userDisplayName;
  }

  /**
   * @param userDisplayName the userDisplayName to set
   */
  public void setUserDisplayName(String userDisplayName) {
    this.userDisplayName = userDisplayName;
  }

  /**
   * @param spaceUsage the spaceUsage to set
   */
  public void setSpaceUsage(long spaceUsage) {
    // Lets callers supply the values read by calculateUsage and the getters without reading the
    // CMIS extension.
    this.spaceUsage = spaceUsage;
  }

  /**
   * @param spaceQuota the spaceQuota to set
   */
  public void setSpaceQuota(long spaceQuota) {
    this.spaceQuota = spaceQuota;
  }

  /**
   * @param warningLevel the warningLevel to set
   */
  public void setWarningLevel(byte warningLevel) {
    this.warningLevel = warningLevel;
  }

}
