/*
 * Maps authorization mode names to constants and back.
 */
package com.sap.mcm.android.ui.dialog;

public enum AuthorizationModeEnum {

	BASIC("basic"), CERTIFICATE("certificate"), OAUTH("oauth");

	private String type;

	private AuthorizationModeEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * Matching is exact and case-sensitive. Unknown text returns null, and a null argument throws
	 * NullPointerException.
	 */
	public static AuthorizationModeEnum getEnumForString(String authorization) {
		return authorization.equals(OAUTH.getType()) ? OAUTH : authorization.equals(CERTIFICATE.getType()) ? CERTIFICATE : authorization.equals(BASIC.getType()) ? BASIC : null;
	}

}
