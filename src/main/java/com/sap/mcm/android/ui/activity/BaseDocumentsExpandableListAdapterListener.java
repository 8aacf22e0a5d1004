/*
 * Callback interface notified when a repository list item's selection changes.
 */
package com.sap.mcm.android.ui.activity;

public interface BaseDocumentsExpandableListAdapterListener {

    public void onListItemSelectionChange(RepositoryListItem listItem);
}
