/*
 * Declares a serializable holder whose only member returns the property list.
 */
package com.sap.mcm.android.model;

import java.io.Serializable;
import java.util.List;

public interface McmObjectProperties extends Serializable{
	List<McmObjectProperty> getProperties();
}
