package com.sap.mcm.android.ui.dialog;

/**
 * One member of a shared folder as the members panel shows it.
 */
public class MembersData {

	private String displayName;

	private String emailId;

	private String type;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setType(String type) {
		this.type = type;
	}
}
