package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmRepositoryType;

import java.io.Serializable;

/**
 * This serves a bucket for treating header items as items of list view same.
 */
public class HeaderListItem extends SectionHeaderListItem implements Serializable {
    /**
     * Fixed serial version. Change it only when the serialized form changes incompatibly, or
     * stored instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * HeaderListItem Constructor
     * 
     * @param itemID ID of the item.
     * @param itemName Title of the item.
     * @param itemCount the item count.
     * @param type Type of repository.
     */
    public HeaderListItem(String itemID, String itemName, int itemCount, McmRepositoryType type) {
        super(itemID, itemName, itemCount, type);
    }
}
