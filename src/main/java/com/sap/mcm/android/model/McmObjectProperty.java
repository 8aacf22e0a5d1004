/*
 * Describes one serializable object property. Its identifiers and value are typed as Object, and
 * its type and updatability come from OpenCMIS enums. It also carries a multi-value flag, editable
 * and changed flags, and a string map of extensions.
 */
package com.sap.mcm.android.model;

import java.io.Serializable;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

public interface McmObjectProperty extends Serializable{
	Object getId();
	Object getName();
	Object getLocalName();
	String getDisplayName();
	Object getQueryName();
	Object getValue();
	PropertyType getType();
	boolean isMultiValued();
	
	Updatability getUpdability();
	boolean isEditable();
	boolean isChanged();

	void setDisplayName(String displayName);
	/**
	 * Two value writers exist, setNewValue and setValue, both taking Object.
	 */
	void setNewValue(Object newObjectPropertyValue);
	void setValue(Object obj);
	
	Map<String, String> getPropertyExtensions();
	void setPropertyExtensions(Map<String, String> propertyExtensions);
	
	
}
