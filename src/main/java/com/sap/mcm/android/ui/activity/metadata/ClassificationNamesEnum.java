package com.sap.mcm.android.ui.activity.metadata;

// Enum that contains all possible Classification names
public enum ClassificationNamesEnum {
	/**
	 * value() returns these strings, not the constant names. Renaming a constant leaves the string
	 * unchanged, and editing a string changes what value() returns.
	 */
	PUBLIC("Public"),
	CUSTOMER("Customer"),
	INTERNAL("Internal"),
	CONFIDENTIAL("Confidential"),
	STRICTLY_CONFIDENTIAL("Strictly Confidential"),
	MIXED_CLASSIFICATIONS("Mixed Classifications"),
	NOT_CLASSIFIED("Not Classified");

	// Members for each enum value
	private final String value;

	// private constructor to set additional enum value
	private ClassificationNamesEnum(String aValue) {
		value = aValue;
	}

	// Alternative accessor to get public value
	public String value() {
		return value;
	}
}
