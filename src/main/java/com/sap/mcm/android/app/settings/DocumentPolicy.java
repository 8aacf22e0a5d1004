package com.sap.mcm.android.app.settings;

import android.content.Context;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.StringUtility;

import org.slf4j.Logger;

/**
 * Document policy properties for a specific document.
 */
public class DocumentPolicy {

  private static final Logger logger = LogManager.getLogger(DocumentPolicy.class);

  protected boolean isOpenDisabled = false;
  protected boolean isPrintDisabled = false;
  protected boolean isOpenInDisabled = false;
  protected boolean isClipboardDisabled = false;
  protected boolean isCopyDisabled = false;
  protected boolean isSendDisabled = false;
  protected boolean isSyncDisabled = false;
  protected boolean isPublishDisabled = false;
  protected boolean isShareDisabled = false;
  protected boolean isDocumentProviderDisabled = false;
  protected String classification;
  protected String displayName;
  private Context appContext;

  /**
   * Creates new instance of the policy object.
   */
  public DocumentPolicy() {
    // The application context is read once here and used only to load the classification resource
    // arrays in getDisplayName.
    appContext = ApplicationManager.getInstance();
  }

  /**
   * Is policy set to disable the "Open" action.
   *
   * @return true if policy is set to disable "Open" operation. False otherwise.
   */
  public boolean isOpenDisabled() {
    return isOpenDisabled;
  }

  /**
   * Is policy set to disable document and cache folder for "Open In..." action.
   *
   * @return true if policy is set to disable "Open In..." operation. False otherwise.
   */
  public boolean isOpenInDisabled() {
    return isOpenInDisabled;
  }

  /**
   * Is policy set to disable document and cache folder for "Send By Email..." action.
   *
   * @return true if policy is set to disable "Send By Email..." operation. False otherwise.
   */
  public boolean isSendDisabled() {
    return isSendDisabled;
  }

  /**
   * Is policy set to disable "synchronization" of the object.
   *
   * @return true if policy is set to disable "Synchronization" operation. False otherwise.
   */
  public boolean isSyncDisabled() {
    return isSyncDisabled;
  }

  /**
   * Is policy set to disable "publish" of the object.
   *
   * @return true if policy is set to disable "publish" operation. False otherwise.
   */
  public boolean isPublishDisabled() {
    return isPublishDisabled;
  }

  /**
   * Is policy set to disable "share" of the object.
   *
   * @return true if policy is set to disable "share" operation. False otherwise.
   */
  public boolean isShareDisabled() {
    return isShareDisabled;
  }

  /**
   * Is policy set to disable ability for external apps to open the cached versions of the documents from the app.
   *
   * @return true if policy is set to disable external apps. False otherwise.
   */
  public boolean isDocumentProviderDisabled() {
    return isDocumentProviderDisabled;
  }

  /**
   * Gets the localized name of the document's classification.
   *
   * @return Display version of the classification.
   */
  public String getDisplayName() {
    // Never returns null. The result is a stored display name, a name looked up from resources, or
    // "N.A.".
    String result = "";
    try {
      if (!StringUtility.isEmpty(displayName)) {
        result = displayName;
      } else {
        // The names array and the properties array are parallel: the name at index i belongs to
        // the classification at index i.
        String[] dispname = appContext.getResources().getStringArray(R.array.document_classification_names);
        if (!StringUtility.isEmpty(classification)) {
          String[] props = appContext.getResources().getStringArray(R.array.document_classifications_properties);
          int i = 0;
          while (i < props.length) {
            if (props[i].equals(classification)) {
              // The found name is kept in displayName, so later calls return it without reading
              // resources again.
              displayName = dispname[i];
              result = displayName;
              break;
            }
            i++;
          }
          // The loop reaches props.length only when no entry matched the classification.
          if (i == props.length) {
            result = "N.A.";
          }
        } else {
          // With no classification, the last entry of the names array is returned. It is not
          // stored in displayName.
          result = dispname[dispname.length - 1];
        }
      }
    } catch (Exception ex) {
      // Any failure falls back to "N.A.", for example a names array shorter than the properties
      // array at the matched index.
      logger.error("Error retrieving display name: ", ex);
      result = "N.A.";
    }
    return result;
  }

  /**
   * Classification of the document.
   *
   * @return Classification of the document. Null if no classification exists.
   */
  public String getClassification() {
    return classification;
  }

}
