/*
 * Wraps an McmDocument as a repository list entry whose list item type is always Document.
 */
package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmDocument;

public class DocumentListItem extends RepositoryListItem {
    private static final long serialVersionUID = 1L;

    public DocumentListItem(McmDocument mcmDocument) {
        super(mcmDocument);
    }

    public eListItemType getListItemType() {
        return eListItemType.Document;
    };

}
