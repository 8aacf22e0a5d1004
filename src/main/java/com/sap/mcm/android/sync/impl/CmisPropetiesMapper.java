/*
 * Copies each property of a CMIS object into an McmObjectProperties list. Each entry gets a
 * name-to-value map built from the object's property-level extension elements. A null remote
 * property list yields null, and an empty one yields an empty container.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.impl.McmObjectPropertiesImpl;
import com.sap.mcm.android.model.impl.McmObjectPropertyImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.enums.ExtensionLevel;

public class CmisPropetiesMapper {

	public static McmObjectProperties mapProperties(CmisObject cmisObject) {
		List<Property<?>> cmisProperties = cmisObject.getProperties();
		List<CmisExtensionElement> cmisExtensionElements = cmisObject.getExtensions(ExtensionLevel.PROPERTIES);

		McmObjectProperties mcmObjectProperties = new McmObjectPropertiesImpl();

		// Null rather than an empty container lets callers tell absent properties from none.
		if (cmisProperties == null) {
			mcmObjectProperties = null;
		} else if (cmisProperties.isEmpty()) {

		} else {

			for (Property<?> cmisProperty : cmisProperties) {
				McmObjectPropertyImpl mcmObjectProperty = new McmObjectPropertyImpl();

				mcmObjectProperty.setId(cmisProperty.getId());
				mcmObjectProperty.setName(cmisProperty.getDisplayName());
				mcmObjectProperty.setLocalName(cmisProperty.getLocalName());
				mcmObjectProperty.setQueryName(cmisProperty.getQueryName());
				mcmObjectProperty.setType(cmisProperty.getType());
				mcmObjectProperty.setValue(cmisProperty.getValue());
				mcmObjectProperty.setMultiValued(cmisProperty.isMultiValued());
				mcmObjectProperty.setUpdability(cmisProperty.getDefinition().getUpdatability());
				mcmObjectProperty.setDisplayName(cmisProperty.getDisplayName());

				// The map is rebuilt for every property from the same elements, so three
				// properties get three maps with equal content.
				Map<String, String> propertiesExtensionMap = getPropertiesExtensionMap(cmisExtensionElements);

				mcmObjectProperty.setPropertyExtensions(propertiesExtensionMap);

				mcmObjectProperties.getProperties().add(mcmObjectProperty);
			}
		}

		return mcmObjectProperties;
	}

	/**
	 * Creates properties map form CmisExtensionElements list
	 * 
	 * @param cmisExtensionElements
	 * @return properties map
	 */
	private static Map<String, String> getPropertiesExtensionMap(List<CmisExtensionElement> cmisExtensionElements) {
		// Elements with a null name or value are skipped, and a repeated name keeps the last
		// value.
		Map<String, String> propertiesExtension = new HashMap<String, String>();

		if (cmisExtensionElements != null) {
			for (CmisExtensionElement extElem : cmisExtensionElements) {

				String key = extElem.getName();
				String value = extElem.getValue();

				if (key != null && value != null) {
					propertiesExtension.put(key, value);
				}

			}
		}
		return propertiesExtension;
	}
}
