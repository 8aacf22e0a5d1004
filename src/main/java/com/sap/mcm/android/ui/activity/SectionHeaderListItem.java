package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmRepositoryType;

import java.io.Serializable;

/**
 * <code>SectionHeaderListItem</code> is a container for the section header to be displayed in a repository list.
 */
public class SectionHeaderListItem extends RepositoryListItem implements Serializable {

    /**
     * Generated serial version UID for <code>SectionHeaderListItem</code>.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Section id or Unread pushed folder unique identifier.
     */
    private String id;

    /**
     * Section name.
     */
    private String name;

    /**
     * Count of child items in the section.
     */
    private int itemCount;

    /**
     * Repository type.
     */
    private McmRepositoryType repoType;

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
    public SectionHeaderListItem(final String id, final String name, final int items, final McmRepositoryType repoType) {
        // A header wraps no document or folder, hence null for the parent. The section data lives
        // in this class's own fields.
        super(null);
        // What id holds depends on repoType, as the constructor note says. Nothing here checks
        // that the two match.
        this.id = id;
        this.name = name;
        this.itemCount = items;
        this.repoType = repoType;
    }

    @Override
    public eListItemType getListItemType() {
        return eListItemType.SectionHeader;

    }

    /**
     * Returns the id of the section.
     * 
     * @return Section id or Unread pushed folder unique identifier
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the name of the section.
     * 
     * @return Section name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the number of child items in section.
     * 
     * @return Count of child items in the section
     */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Sets the number of child items in section.
     * 
     * @param itemCount Count of child items in the section
     */
    public void setItemCount(final int itemCount) {
        // The count can change after construction. SectionHeaderViewContainer shows it only while
        // it is above zero.
        this.itemCount = itemCount;
    }

    /**
     * Returns the type of the repository of the section.
     * 
     * @return Repository type
     */
    public McmRepositoryType getRepoType() {
        return repoType;
    }

}
