/*
 * Orders folders and documents by MIME type display name. Two documents are compared by display
 * name in the chosen direction, and documents with equal display names are compared by name in
 * ascending order. Two folders are compared only by name, in ascending order for both sort
 * directions. With mixed types, folders come after documents when ascending and before them when
 * descending. A null on either side gives 0.
 */
package com.sap.mcm.android.sorter;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * The MCM Object Comparator - Comparator used to sort Mobile Integration objects by MIME types.
 * 
 */
public class McmObjectComparatorBasedOnMimeType implements Comparator<McmObject> {

  private Collator collator;

  private boolean isAscendingSortOrder;

  /**
   * Public constructor
   * 
   * @param isAscendingSortOrder
   */
  public McmObjectComparatorBasedOnMimeType(boolean isAscendingSortOrder) {
    this.isAscendingSortOrder = isAscendingSortOrder;
    collator = Collator.getInstance(Locale.getDefault());
  }

  @Override
  public int compare(McmObject lhs, McmObject rhs) {
    int returnValue = 0;

    if (lhs != null && rhs != null) {
      // If both components are of same type
      if (lhs.getObjectType() == rhs.getObjectType()) {

        String lhsName = lhs.getName();
        String rhsName = rhs.getName();
        // The casts rely on every object whose type is Document being an McmDocument.
        if (lhs.getObjectType() == McmObjectType.Document) {
          McmDocument lhsDoc = (McmDocument) lhs;
          McmDocument rhsDoc = (McmDocument) rhs;
          if (lhsDoc != null && rhsDoc != null) {
            String lhsDocMimeTypeDisplayName = lhsDoc.getMimeTypesDisplayName();
            String rhsDocMimeTypeDisplayName = rhsDoc.getMimeTypesDisplayName();

            if (lhsDocMimeTypeDisplayName != null && rhsDocMimeTypeDisplayName != null) {

              if (isAscendingSortOrder) {
                returnValue = collator.compare(lhsDocMimeTypeDisplayName, rhsDocMimeTypeDisplayName);
              } else {
                returnValue = collator.compare(rhsDocMimeTypeDisplayName, lhsDocMimeTypeDisplayName);
              }

              // The name tie-break is always ascending. Example: two PDFs named "a" and "b" sort
              // "a" first in both directions.
              if (returnValue == 0) {
                // Names are equals. Compare documents and return the result.
                returnValue = collator.compare(lhsName, rhsName);
              }
            } else {
              // A document without a display name compares lower when ascending. For example, lhs
              // has a type and rhs has none, ascending: the result is 1, so the untyped document
              // sorts first; descending puts it last.
              if (lhsDocMimeTypeDisplayName != null && rhsDocMimeTypeDisplayName == null) {
                returnValue = isAscendingSortOrder ? 1 : -1;
                return returnValue;
              } else if (lhsDocMimeTypeDisplayName == null && rhsDocMimeTypeDisplayName != null) {
                returnValue = isAscendingSortOrder ? -1 : 1;
                return returnValue;
              } else {
                // When neither document has a display name, only the names decide, in ascending
                // order.
                returnValue = collator.compare(lhsName, rhsName);
              }
            }
          }

        } else if (lhs.getObjectType() == McmObjectType.Folder) {
          // Folders ignore the sort direction and are always ordered by name in ascending order.
          returnValue = collator.compare(lhsName, rhsName);
        }
      } else {
        // If components are not of same type, the folder position depends on the sort order.
        if (lhs.getObjectType() == McmObjectType.Folder) {
          // LHS is Folder
          if (isAscendingSortOrder) {
            // Ascending places a folder after a document; the branch below returns the mirrored
            // value, so compare(a, b) and compare(b, a) keep opposite signs.
            returnValue = 1;
          } else {
            returnValue = -1;
          }

        } else if (lhs.getObjectType() == McmObjectType.Document) {
          // LHS is Document
          if (isAscendingSortOrder) {
            returnValue = -1;
          } else {
            returnValue = 1;
          }
        }

      }
    } else {
      // A null on either side compares as equal, whatever the other object is.
      returnValue = 0;
    }

    return returnValue;
  }

}
