package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmDocument;

/**
 * <code>SearchDocumentListItem</code> is a container for a document object.
 */
public class SearchDocumentListItem extends DocumentListItem {

    /**
     * Generated serial version UID for searchDocumentListItem.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance from a given document.
     * 
     * @param document a given document.
     * 
     */
    public SearchDocumentListItem(final McmDocument document) {
        // Adds no state to DocumentListItem; only the subclass type differs.
        super(document);
    }
}
