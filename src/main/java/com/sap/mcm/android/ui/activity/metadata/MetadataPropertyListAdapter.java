/*
 * Builds the rows of a document's metadata property list. Each item is turned into a view by a new
 * PropertyView, chosen by the item's runtime type. The edit mode is read from the
 * EditPropertiesController each time a row is built, so rows built after the mode changes pick up
 * the new mode.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperty;

import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;

/**
 * Adapter class for populating the list of document metadata properties on
 * the details page for a document.
 */
public class MetadataPropertyListAdapter extends ArrayAdapter<Object> {
    private final Context context;
    private List<McmObject> selectedObjects;
    private EditPropertiesController editPropertiesController;

    /**
     * Initialize this adapter for the given {@link McmObject}.
     * 
     * @param context The parent UI context
     * @param objectProperties List of object properties
     * @param selectedObjects The currently selected object
     */
    public MetadataPropertyListAdapter(Context context,
            List<Object> objectProperties,
            List<McmObject> selectedObjects,
            EditPropertiesController editPropertiesController) {
        // Resource id 0 is passed because getView is overridden and ArrayAdapter never has to
        // inflate a default row layout.
        super(context, 0, objectProperties);
        this.context = context;
        this.selectedObjects = selectedObjects;
        this.editPropertiesController = editPropertiesController;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = getItem(position);
        PropertyView propertyView = new PropertyView();
        View propertyReadyForDisplayView;
        // The mode is queried per row instead of being stored, so the adapter never holds a stale
        // edit state.
        boolean flag = editPropertiesController.isInEditMode();
        if (object instanceof GeneralPropertiesTopSectionItem) {
            propertyReadyForDisplayView = propertyView.getView(context, parent, (GeneralPropertiesTopSectionItem) object, flag);
        } else if (object instanceof GeneralPropertiesSharedFolderSectionItem) {
            propertyReadyForDisplayView = propertyView.getView(context, parent, (GeneralPropertiesSharedFolderSectionItem) object);
        } else {
            // Only the description property can become editable here; every other plain property
            // is shown read-only whatever the mode.
            boolean isEditable = false;
            // Any item that is neither section type is taken to be an McmObjectProperty; another
            // type would throw ClassCastException.
            McmObjectProperty mcmObjectProperty = (McmObjectProperty) object;
            if (mcmObjectProperty.getId().equals(PropertyIds.DESCRIPTION)) {
                isEditable = flag;
            }
            propertyReadyForDisplayView = propertyView.getView(context, parent, selectedObjects, mcmObjectProperty, isEditable);
        }
        return propertyReadyForDisplayView;
    }

    /**
     * Returning false makes no row selectable as a list item, while switches and editors inside a
     * row still take their own input.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
