/*
 * Splits one object's property list into the five general CMIS properties, placed in a fixed order
 * with localized labels, and custom properties grouped by namespace prefix. The constructor runs
 * both passes in order, and the grouping pass reads the custom list built by the first. The
 * activity then reads the general list, with section items in front, and the namespace map.
 * Properties in the three reserved namespaces that are not general properties end up in neither.
 */
package com.sap.mcm.android.ui.activity.metadata;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataPropertiesLoader {

	/**
	 * Stored as passed in. Display names are set on the general property objects themselves, so
	 * the caller's objects change.
	 */
	private List<McmObjectProperty> properties;

	public static final String NAMESPACE_SAP = "sap";
	public static final String NAMESPACE_MCM = "mcm";
	public static final String NAMESPACE_CMIS = "cmis";

	public static final String PROPERTY_SAP_OWNER = NAMESPACE_SAP + ":" + "owner";

	private Map<String, List<McmObjectProperty>> customPropertyMap;
	private List<McmObjectProperty> filteredGeneralPropertiesList;
	private List<McmObjectProperty> filteredCustomPropertiesList;

	public MetadataPropertiesLoader(List<McmObjectProperty> properties) {
		this.properties = properties;
		filterGeneralAndCustomProperties();
		groupCustomPropertiesBasedOnNamespaces();
	}

	private void filterGeneralAndCustomProperties() {

		List<String> generalProperties = getGeneralPropertyIdsCollection();

		// Each general id gets a slot at its index in the id list, so output order follows that
		// list, not input order. Example: input createdBy then description fills slots 3 and 0, so
		// description comes first.
		McmObjectProperty[] generalPropertiesArray = new McmObjectProperty[generalProperties.size()];

		filteredGeneralPropertiesList = new ArrayList<McmObjectProperty>();
		filteredCustomPropertiesList = new ArrayList<McmObjectProperty>();

		for (McmObjectProperty property : properties) {

			Object id = property.getId();
			// Properties with a null id are skipped, so the grouping pass never sees a null id.
			if (id == null) {
				continue;
			}
			String propertyId = id.toString();
			if (generalProperties.contains(propertyId)) {
				int indexOfProperty = generalProperties.indexOf(propertyId);
				property.setDisplayName(getUIDisplayText(property.getId()));
				// A later property with the same id overwrites the slot. Slots with no matching
				// property stay null and are removed in getGeneralPropertiesWithTopSection.
				generalPropertiesArray[indexOfProperty] = property;
			} else {
				filteredCustomPropertiesList.add(property);
			}

		}

		filteredGeneralPropertiesList.addAll(Arrays.asList(generalPropertiesArray));

	}

	/**
	 * Returns null for any other id; it is called only for the five general ids, and each of those
	 * has a label.
	 */
	private String getUIDisplayText(Object propertyId) {

		String uiDisplayName = null;
		if (propertyId.equals("cmis:description")) {
			uiDisplayName = ApplicationManager.getInstance().getString(R.string.title_share_description);
		} else if (propertyId.equals("cmis:createdBy")) {
			uiDisplayName = ApplicationManager.getInstance().getString(R.string.properties_panel_created_by);
		} else if (propertyId.equals("cmis:creationDate")) {
			uiDisplayName = ApplicationManager.getInstance().getString(R.string.properties_panel_created_on);
		} else if (propertyId.equals("cmis:lastModifiedBy")) {
			uiDisplayName = ApplicationManager.getInstance().getString(R.string.properties_panel_modified_by);
		} else if (propertyId.equals("cmis:lastModificationDate")) {
			uiDisplayName = ApplicationManager.getInstance().getString(R.string.properties_panel_modified_on);
		}

		return uiDisplayName;
	}

	private void groupCustomPropertiesBasedOnNamespaces() {

		customPropertyMap = new HashMap<String, List<McmObjectProperty>>();

		for (McmObjectProperty property : filteredCustomPropertiesList) {
			String propertyId = property.getId().toString();
			// The namespace is the text before the first colon. Example: "abc:region" gives "abc".
			// An id with no colon splits to itself, so the check below replaces it with the
			// undefined-namespace label.
			String namespace = propertyId.split(":")[0];

			if (propertyId.equals(namespace)) {
				namespace = ApplicationManager.getInstance().getResources()
						.getString(R.string.text_header_namespace_undefined);
			}

			// Custom properties in the three reserved namespaces are dropped here and do not
			// appear in any group.
			if (!(namespace.equals(NAMESPACE_MCM) || namespace.equals(NAMESPACE_CMIS) || namespace
					.equals(NAMESPACE_SAP))) {

				List<McmObjectProperty> customPropertiesList;
				// A list is created the first time a namespace is seen. Because the map is a
				// HashMap, group order is not fixed.
				if (customPropertyMap.containsKey(namespace)) {
					customPropertiesList = customPropertyMap.get(namespace);
				} else {
					customPropertiesList = new ArrayList<McmObjectProperty>();
				}
				customPropertiesList.add(property);
				customPropertyMap.put(namespace, customPropertiesList);
			}
		}

	}

	public List<Object> getGeneralPropertiesWithTopSection(List<McmObject> selectedObjects,
			GeneralPropertiesTopSectionItem generalPropertiesTopSectionItem, MetadataPropertiesActivity context) {
		// With several objects selected, only the top section item is added. The shared-folder
		// section is added only for a single folder that is both a public folder and a public
		// share.
		List<Object> list = new ArrayList<Object>();

		list.add(generalPropertiesTopSectionItem);

		int selectedObjectsCount = selectedObjects.size();

		// add if single element is selected
		if (selectedObjectsCount == 1 && selectedObjects.get(0) instanceof McmFolder) {

			McmFolder mcmFolder = (McmFolder) (selectedObjects.get(0));

			if (mcmFolder.isPublicFolder() && mcmFolder.isPublicShare()) {
				GeneralPropertiesSharedFolderSectionItem sharedFolderPropertiesSectionItem = new GeneralPropertiesSharedFolderSectionItem(
						mcmFolder, context);
				list.add(sharedFolderPropertiesSectionItem);
			}

		}

		if (selectedObjectsCount == 1) {
			list.addAll(filteredGeneralPropertiesList);
		}

		// Removes the empty general slots left by filterGeneralAndCustomProperties, and the top
		// section item if it is null.
		list.removeAll(Collections.singleton(null));

		return list;
	}

	public Map<String, List<McmObjectProperty>> getCustomProperties() {
		return customPropertyMap;
	}

	private List<String> getGeneralPropertyIdsCollection() {
		List<String> generalProperties = new ArrayList<String>();
		generalProperties.add("cmis:description");
		generalProperties.add("cmis:lastModifiedBy");
		generalProperties.add("cmis:lastModificationDate");
		generalProperties.add("cmis:createdBy");
		generalProperties.add("cmis:creationDate");

		return generalProperties;
	}

}
