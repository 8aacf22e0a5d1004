package com.sap.mcm.android.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.model.McmRepositoryType;

/**
 * <code>SectionHeaderViewContainer</code> is a container for the section header to be displayed on the repository page.
 * It has section header text view and methods to set the section header text.
 */
public class SectionHeaderViewContainer {

    /**
     * The Header text view.
     */
    private TextView headerTextView;

    /**
     * Constructs an Section Header View Container from an UI view. Branding information is applied on this view.
     * 
     * @param view layout view.
     * 
     */
    public SectionHeaderViewContainer(final View view) {
        // If the layout has no text_header view, this stays null and setSectionHeaderItems leaves
        // the view untouched.
        this.headerTextView = (TextView) view.findViewById(R.id.text_header);
        // Branding is applied once, when the container is built.
        BrandingManager.getInstance().brandView(view);
    }

    /**
     * Sets the section header text.
     * 
     * @param listItem given section header list item.
     */
    public void setSectionHeaderItems(final SectionHeaderListItem listItem) {
        int itemCount = listItem.getItemCount();

        if (headerTextView != null) {

            int itemType = R.plurals.plural_document;
            // Pushed document sections outside of search results count unread documents
            if (listItem.getRepoType() == McmRepositoryType.PushedDocuments
                    && !(listItem instanceof SearchSectionHeaderListItem)) {
                itemType = R.plurals.plural_unread_document;
            }

            // Zero or negative counts show the name alone. For a section named Reports with 3
            // items, the text is "Reports (3 X)", where X is the plural string chosen for a
            // quantity of 3.
            if (itemCount > 0) {
                String resourceString =
                        ApplicationManager.getInstance().getResources().getQuantityString(itemType, itemCount);
                String toDisplay = listItem.getName() + " (" + itemCount + " " + resourceString + ")";
                headerTextView.setText(toDisplay);
            } else {
                headerTextView.setText(listItem.getName());
            }
        }
    }

}
