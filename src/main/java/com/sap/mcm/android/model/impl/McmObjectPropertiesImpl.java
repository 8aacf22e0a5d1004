/*
 * Holds a mutable list of object properties; getProperties returns the list itself, so callers
 * fill and read it directly and changes show on this object.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectProperty;

import java.util.ArrayList;
import java.util.List;

public class McmObjectPropertiesImpl implements McmObjectProperties {

    private static final long serialVersionUID = 1L;

    private List<McmObjectProperty> properties;

    public McmObjectPropertiesImpl() {
        properties = new ArrayList<McmObjectProperty>();
    }

    @Override
    public List<McmObjectProperty> getProperties() {
        return properties;
    }
}
