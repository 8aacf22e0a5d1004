package com.sap.mcm.android.sorter;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The MCM Object Comparator - Comparator used to sort Mobile Integration objects by Created date.
 * 
 */
public class McmObjectComparatorBasedOnCreationDate implements Comparator<McmObject> {

  private Collator collator;

  private boolean isAscendingSortOrder;

  /**
   * Public constructor
   * 
   * @param isAscendingSortOrder
   */
  public McmObjectComparatorBasedOnCreationDate(boolean isAscendingSortOrder) {
    this.isAscendingSortOrder = isAscendingSortOrder;
    collator = Collator.getInstance(Locale.getDefault());
  }

  /**
   * Null objects compare equal to anything. Objects of the same type are ordered by creation date
   * and, on equal dates, by name in collator order in both directions. Without both dates, they
   * are ordered by name following the sort direction.
   */
  @Override
  public int compare(McmObject lhs, McmObject rhs) {
    int returnValue = 0;

    if (lhs != null && rhs != null) {
      // If both components are of same type
      if (lhs.getObjectType() == rhs.getObjectType()) {
        Date lhsCreateDate = lhs.getCreatedDate();
        Date rhsCreateDateDate = rhs.getCreatedDate();
        String lhsName = lhs.getName();
        String rhsName = rhs.getName();

        if (lhsCreateDate != null && rhsCreateDateDate != null) {
          if (isAscendingSortOrder) {

            // With ascending order, rhs is compared to lhs, so later creation dates come first.
            returnValue = rhsCreateDateDate.compareTo(lhsCreateDate);
          } else {
            returnValue = lhsCreateDate.compareTo(rhsCreateDateDate);
          }
          if (returnValue == 0) {
            // Dates are equals. Compare names.
            returnValue = collator.compare(lhsName, rhsName);
          }
        } else {
          // This satement will be executed only if one of the created data is missing
          if (isAscendingSortOrder) {
            returnValue = collator.compare(lhsName, rhsName);
          } else {
            returnValue = collator.compare(rhsName, lhsName);
          }
        }

      } else {
        // If components are not of same type, the folder position depends on the sort order.
        if (lhs.getObjectType() == McmObjectType.Folder) {
          // LHS is Folder
          if (isAscendingSortOrder) {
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
      returnValue = 0;
    }

    return returnValue;
  }

}
