/*
 * Orders folders and documents for a list sorted by sharing expiry date. A folder comes before a
 * document whatever the sort direction. Two folders are compared by expiry date; when neither has
 * a date, they are compared by public-link availability and then by name. Two documents, or a null
 * on either side, compare as 0, so their relative order is not changed by this comparator.
 */
package com.sap.mcm.android.sorter;

import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The MCM Object Comparator - Comparator used to sort Mobile Integration objects by Expiration date.
 * 
 */
public class McmObjectComparatorBasedOnExpirationDate implements Comparator<McmObject> {

  private Collator collator;

  private boolean isAscendingSortOrder;

  /**
   * Public constructor
   * 
   * @param isAscendingSortOrder
   */
  public McmObjectComparatorBasedOnExpirationDate(boolean isAscendingSortOrder) {
    this.isAscendingSortOrder = isAscendingSortOrder;
    // The default-locale collator orders names by the rules of that locale rather than by
    // character codes.
    collator = Collator.getInstance(Locale.getDefault());
  }

  @Override
  public int compare(McmObject lhs, McmObject rhs) {
    int returnValue = 0;

    if (lhs != null && rhs != null) {
      // If both components are of same type
      if (lhs.getObjectType() == rhs.getObjectType()) {

        // Only folders are compared by sharing data; two documents fall through with 0.
        if (lhs.getObjectType() == McmObjectType.Folder) {

          // These casts rely on every object whose type is Folder being an McmFolder.
          McmFolder lhsFolder = (McmFolder) lhs;
          McmFolder rhsFolder = (McmFolder) rhs;

          Date lhsExpirationDate = lhsFolder.getSharingExpiryDate();
          Date rhsExpirationDate = rhsFolder.getSharingExpiryDate();
          boolean lhsIsPublicLinkAvailable = lhsFolder.isPublicLinkAvailable();
          boolean rhsIsPublicLinkAvailable = rhsFolder.isPublicLinkAvailable();

          // With no dates on either folder, a folder with a public link sorts first in ascending
          // order and last in descending order. Folders that share the same link state are
          // compared by name, in the same direction for both sort orders.
          if (lhsExpirationDate == null && rhsExpirationDate == null) {

            String lhsFolderName = lhsFolder.getName();
            String rhsFolderName = rhsFolder.getName();

            if (lhsIsPublicLinkAvailable && rhsIsPublicLinkAvailable) {
              returnValue = collator.compare(lhsFolderName, rhsFolderName);
            }
            if (!lhsIsPublicLinkAvailable && !rhsIsPublicLinkAvailable) {
              returnValue = collator.compare(lhsFolderName, rhsFolderName);
            }
            if (lhsIsPublicLinkAvailable && !rhsIsPublicLinkAvailable) {
              if (isAscendingSortOrder) {
                returnValue = -1;
              } else {
                returnValue = 1;
              }
            }
            if (!lhsIsPublicLinkAvailable && rhsIsPublicLinkAvailable) {
              if (isAscendingSortOrder) {
                returnValue = 1;
              } else {
                returnValue = -1;
              }
            }
          }

          // Example: expiry dates of the first and the fifth of a month, ascending:
          // lhs.compareTo(rhs) is negative, so the earlier expiry comes first; descending swaps
          // the operands.
          if (lhsExpirationDate != null && rhsExpirationDate != null) {
            if (isAscendingSortOrder) {
              returnValue = lhsExpirationDate.compareTo(rhsExpirationDate);
            } else {
              returnValue = rhsExpirationDate.compareTo(lhsExpirationDate);
            }
          }
          // An undated folder gets 1 in ascending order, so folders with a date come first; in
          // descending order the undated folders come first. These null checks exclude the block
          // for two undated folders, so the two blocks never both set a value.
          if (lhsExpirationDate == null && rhsExpirationDate != null) {
            // This satement will be executed only if rhsFolder.getSharingExpiryDate() is not null
            if (isAscendingSortOrder) {
              returnValue = 1;
            } else {
              returnValue = -1;
            }

          } else if (lhsExpirationDate != null && rhsExpirationDate == null) {
            // This satement will be executed only if lhsFolder.getSharingExpiryDate() is not null
            if (isAscendingSortOrder) {
              returnValue = -1;
            } else {
              returnValue = 1;
            }

          }
        }
      } else {
        // If components are not of same type, folder should always be the first item.
        if (lhs.getObjectType() == McmObjectType.Folder) {
          // Folder is first item
          returnValue = -1;
        } else if (lhs.getObjectType() == McmObjectType.Document) {
          // LHS is Document
          returnValue = 1;
        }

      }
    } else {
      // A null on either side gives 0, so nulls stay where they are relative to their neighbours.
      returnValue = 0;
    }

    return returnValue;
  }

}
