/*
 * Helpers for saving attachments into a folder. One finds a MIME type from a URL's file extension,
 * and two search a folder's children for an existing document or folder with the same name.
 */
package com.sap.mcm.android.util;

import android.webkit.MimeTypeMap;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import org.slf4j.Logger;

public class SaveAttachmentUtility {
  private static final Logger logger = LogManager.getLogger(SaveAttachmentUtility.class);

  /**
   * Returns null when Android's MIME table has no entry for the extension.
   */
  public static String getMimeType(String url) {
    logger.info("Getting the Mime type from url");
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

  /**
   * Returns the id of the first document child whose name and MIME type both equal the arguments
   * exactly, or null.
   */
  public static String getDuplicateDocumentId(McmFolder folder, String fileName, String type) {
    for (McmObject child : folder.getChildren()) {
      if (child.getObjectType() == McmObjectType.Document && child.getName().equals(fileName)
          && ((McmDocument) child).getMimeType().equals(type)) {
        return child.getId();
      }
    }
    return null;
  }

  /**
   * Matches folders by exact name only; the type argument is not checked.
   */
  public static String getDuplicateFolderId(McmFolder folder, String fileName, String type) {
    for (McmObject child : folder.getChildren()) {
      if (child.getObjectType() == McmObjectType.Folder && child.getName().equals(fileName)) {
        return child.getId();
      }
    }
    return null;
  }

}
