package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmRepositoryType;

import java.io.Serializable;

/**
 * <code>SearchSectionHeaderListItem</code> is a container for the search results to be displayed in a list.
 */
public class SearchSectionHeaderListItem extends SectionHeaderListItem implements Serializable {

    /**
     * Generated serial version UID for <code>SearchSectionHeaderListItem</code>.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a section header list item from a given id, name, number of items and a repository type.
     * <p>
     * Note: the caller of this method is responsible to make sure the parameters are valid for the repository type.
     * <ul>
     * <li>If the repository type is 'PushedDocuments' then id should be 'folder unique identifier'</li>
     * <li>In any other cases, 'id' is Section Id</li>
     * </ul>
     * 
     * @param id Section id or Unread pushed folder unique identifier
     * @param name Section name
     * @param items Number of child items in the section
     * @param repoType Repository Type
     */
    public SearchSectionHeaderListItem(final String id, final String name, final int items,
            final McmRepositoryType repoType) {
        // Holds no state of its own. The type matters because SectionHeaderViewContainer checks
        // for it and gives pushed-document search sections the plain document count instead of the
        // unread count.
        super(id, name, items, repoType);
    }

}
