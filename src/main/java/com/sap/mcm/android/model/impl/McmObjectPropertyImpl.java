/*
 * Describes one repository property, typed with OpenCMIS PropertyType and Updatability, and
 * carries its current value. Edits made through setNewValue remember the value held before the
 * first change, so isChanged can compare it with the current one, while setValue just replaces the
 * value. getDisplayName turns a namespaced camel-case id into spaced words.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmObjectProperty;

import java.util.Locale;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

public class McmObjectPropertyImpl implements McmObjectProperty {

    private static final long serialVersionUID = 1L;

    private String id;
    private String localName;
    private String queryName;
    private String displayName;
    private String name;

    private Object value;
    /**
     * Being transient, the first value and the set flag are lost on serialization, so a copy read
     * back reports no change.
     */
    private transient Object oldValue;
    /**
     * Transient as well; set by setNewValue, so a value added to an empty property counts.
     */
    private transient boolean newValueSet;
    private boolean isMultiValued;
    private PropertyType type;
    private Updatability updatability;

    private Map<String, String> propertyExtensions;

    public McmObjectPropertyImpl() {

    }

    @Override
    public PropertyType getType() {
        return type;
    }

    public void setType(PropertyType type) {
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Replaces the value without touching the change tracking.
        this.value = value;
    }

    /**
     * The original value is recorded when the first differing new value is set; a null new value
     * always counts as different.
     */
    @Override
    public void setNewValue(Object value) {

        // With value "A", setNewValue("B") records "A" as old. A later setNewValue("A") restores
        // it, and isChanged becomes false again because old equals current.
        if (value == null || !value.equals(this.value)) {
            if (!this.newValueSet) {
                this.oldValue = this.value;
            }
            this.value = value;
            this.newValueSet = true;
        }
    }

    @Override
    public Object getId() {

        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Object getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    @Override
    public Object getQueryName() {
        return queryName;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    @Override
    public String getDisplayName() {

        // The formatting runs on every call; the stored value stays as it was set.
        return trimNameSpaceAndSplitOnCapital(displayName);
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String trimNameSpaceAndSplitOnCapital(String displayName) {

        // Only a single colon separates a namespace: "cmis:createdBy" keeps "createdBy", while
        // "a:b:c" keeps just "a".
        String[] strings = displayName.split(":");
        String value = "";
        if (strings.length == 2) {
            value = strings[1];
        } else {
            value = strings[0];
        }
        String result = "";
        String temp = "";
        // Builds each word in temp and moves it to result, space-separated, at a capital that ends
        // a mixed-case word or starts a new word after capitals. "createdBy" becomes "Created By",
        // and "objectID" becomes "Object ID" because a run of capitals stays together.
        for (int i = 0, len = value.length(); i < len; i++) {
            char ch = value.charAt(i);
            if (i == 0) {
                ch = Character.toUpperCase(ch);
            }

            boolean next = false;
            if (i < len - 1) {
                next = Character.isLowerCase(value.charAt(i + 1));
            }
            boolean previous = false;
            if (i > 0) {
                previous = Character.isUpperCase(value.charAt(i - 1));
            }

            if (Character.isUpperCase(ch) && !Character.isDigit(ch)) {
                if (!temp.equals(temp.toUpperCase(Locale.getDefault())) || (next && previous)) {
                    if (result.length() == 0) {
                        if (temp.equals(temp.toUpperCase(Locale.getDefault()))) {
                            result += temp;
                        } else {
                            result += temp.substring(0, 1).toUpperCase(Locale.getDefault()) + temp.substring(1);
                        }

                    } else {
                        result += " " + temp;
                    }
                    temp = "";
                }
            }

            temp += ch;
        }

        if (temp.length() > 0) {
            if (result.length() == 0) {
                result += temp;
            } else {
                result += " " + temp;
            }
        }
        return result;

    }

    @Override
    public boolean isMultiValued() {
        return isMultiValued;
    }

    public void setMultiValued(boolean isMultiValued) {
        this.isMultiValued = isMultiValued;
    }

    @Override
    public Map<String, String> getPropertyExtensions() {
        return propertyExtensions;
    }

    @Override
    public void setPropertyExtensions(Map<String, String> propertyExtensions) {
        this.propertyExtensions = propertyExtensions;
    }

    /**
     * A new value set on an empty (null) property counts as a change too.
     */
    @Override
    public boolean isChanged() {

        boolean changed = false;

        if (oldValue != null) {
            if (!oldValue.equals(value)) {
                changed = true;
            } else {
                changed = false;
            }
        } else {
            // With no recorded old value, only a non-null value set through setNewValue counts:
            // null to "X" is a change, null to null is not.
            changed = newValueSet && value != null;
        }

        return changed;

    }

    public void setUpdability(Updatability updatability) {
        this.updatability = updatability;
    }

    @Override
    public Updatability getUpdability() {

        // A missing updatability is treated as read-only.
        return (updatability == null) ? Updatability.READONLY : updatability;
    }

    @Override
    public boolean isEditable() {

        Updatability mUpdatability = getUpdability();

        // Returns true only for updatability other than read-only and on-create, so a property
        // with no updatability set is not editable.
        if (mUpdatability.equals(Updatability.READONLY) || mUpdatability.equals(Updatability.ONCREATE)) {
            return false;
        }
        return true;
    }

}
