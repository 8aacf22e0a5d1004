/*
 * Selects a list row by clicking its type icon as if the user had tapped it, so the row's own
 * click handling does the selection. It is offered only while the row is not yet selected, and
 * there is nothing to do after a download.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.view.View;
import android.widget.ImageView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.activity.RepositoryListItem;

import java.util.ArrayList;
import java.util.List;

public class SelectItemActionHandler implements IActionHandler {

    /**
     * The row whose selection state isActionAllowed reads.
     */
    private RepositoryListItem repositoryListItem;
    /**
     * The row's view, searched for the icon to click.
     */
    private View currentView;

    /**
     * Constructor for SelectItemActionHandler.
     *
     * @param repositoryListItem : The Repository list item on which this action is being performed.
     * @param currentView : Current View of the repositoryListItem.
     */
    public SelectItemActionHandler(final RepositoryListItem repositoryListItem, final View currentView) {
        this.repositoryListItem = repositoryListItem;
        this.currentView = currentView;
    }

    @Override
    public void handle(
            final ArrayList<McmObject> selectedObjects,
            final boolean requiresDocumentContents,
            final IActionHandlerInvokerState handlerInvokerState) {
        // The document icon is tried first and the folder icon is the fallback; if neither is in
        // the view nothing is clicked.
        ImageView image = (ImageView) currentView.findViewById(R.id.image_document_type);
        if (image == null) {
            image = (ImageView) currentView.findViewById(R.id.image_folder);
        }
        if (image != null) {
            image.performClick();
        }
    }

    @Override
    public boolean isActionAllowed(final List<McmObject> selectedObjects) {
        // Allowed only while the row is unselected, so a selected row is not toggled back.
        return !repositoryListItem.isSelected();
    }

    @Override
    public void performActionAfterDownload(final List<McmObject> selectedObjects) {
        // NOP
    }

    @Override
    public Integer getID() {
        return R.id.menu_select_item;
    }
}
