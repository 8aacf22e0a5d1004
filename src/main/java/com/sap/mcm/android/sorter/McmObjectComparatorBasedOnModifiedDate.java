package com.sap.mcm.android.sorter;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The MCM Object Comparator - Comparator used to sort Mobile Integration objects by Modified date.
 * 
 */
public class McmObjectComparatorBasedOnModifiedDate implements Comparator<McmObject> {

  private Collator collator;

  private boolean isAscendingSortOrder;

  /**
   * Public constructor
   * 
   * @param isAscendingSortOrder
   */
  public McmObjectComparatorBasedOnModifiedDate(boolean isAscendingSortOrder) {
    this.isAscendingSortOrder = isAscendingSortOrder;
    collator = Collator.getInstance(Locale.getDefault());
  }

  /**
   * Null objects compare equal to anything. With both dates present, ties are broken by name in
   * collator order in either direction. Without both dates, objects are ordered by name following
   * the sort direction.
   */
  @Override
  public int compare(McmObject lhs, McmObject rhs) {
    int returnValue = 0;

    if (lhs != null && rhs != null) {
      // If both components are of same type
      if (lhs.getObjectType() == rhs.getObjectType()) {
        Date lhsModifiedDate = lhs.getModifiedDate();
        Date rhsModifiedDate = rhs.getModifiedDate();
        String lhsName = lhs.getName();
        String rhsName = rhs.getName();

        if (lhsModifiedDate != null && rhsModifiedDate != null) {
          if (isAscendingSortOrder) {
            // With ascending order, rhs is compared to lhs, so later modification dates come
            // first.
            returnValue = rhsModifiedDate.compareTo(lhsModifiedDate);
          } else {
            returnValue = lhsModifiedDate.compareTo(rhsModifiedDate);
          }
          if (returnValue == 0) {
            // Dates are equals. Compare names.
            returnValue = collator.compare(lhsName, rhsName);
          }
        } else {
          if (isAscendingSortOrder) {
            returnValue = collator.compare(lhsName, rhsName);
          } else {
            returnValue = collator.compare(rhsName, lhsName);
          }

        }

      } else {
        // If components are not of same type, folders are ordered after documents.
        if (lhs.getObjectType() == McmObjectType.Folder) {
          // LHS is Folder
          returnValue = 1;
        } else if (lhs.getObjectType() == McmObjectType.Document) {
          // LHS is Document
          returnValue = -1;
        }

      }
    } else {
      returnValue = 0;
    }

    return returnValue;
  }

}
