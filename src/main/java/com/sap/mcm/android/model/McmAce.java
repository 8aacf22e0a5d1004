/*
 * Declares a serializable access-control entry whose id, type, permission, display name and email
 * are all strings, each readable and settable.
 */
package com.sap.mcm.android.model;

import java.io.Serializable;

public interface McmAce extends Serializable {
	String getId();
	String getType();
	String getPermission();
	String getDisplayName();
	String getEmailId();
	void setDisplayName(String name);
	void setId(String id);
	void setPermission(String permission);
	void setType(String type);
	void setEmailId(String emailId);
}
