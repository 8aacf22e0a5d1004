package com.sap.mcm.android.model;

/**
 * 
 * Constants for Types
 * 
 */
public interface McmAceType {
	// others
	public static final String USER = "USER";

	// Refers to Invited users, invited Group(by MAIL) and user's imported from
	// file
	public static final String INVITED_USER = "INVITED_USER";
}
