/*
 * Holds three permission string constants; as interface fields they are implicitly public, static
 * and final.
 */
package com.sap.mcm.android.model;

public interface McmAcePermissionType {
	String READER = "cmis:read";
	String CONTRIBUTER = "sap:delete";
	String ADMIN = "cmis:all";

}
