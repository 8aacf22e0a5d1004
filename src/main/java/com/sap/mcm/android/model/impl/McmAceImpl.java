/*
 * Stores one access control entry as five strings. Each setter keeps its argument as given,
 * without checks, so every field is null until it is set and the getters return the stored strings
 * directly.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmAce;

/**
 * Implementation of {@link McmAce}: one member of a shared folder, stored inside the folder's
 * serialized ACL.
 */
public class McmAceImpl implements McmAce {

	/**
	 * Changing this value makes entries serialized before the change fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String type;
	private String permission;
	private String displayName;
	private String emailId;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getPermission() {
		return permission;
	}

	@Override
	public void setPermission(String permission) {
		this.permission = permission;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getEmailId() {
		return emailId;
	}

	@Override
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
}
