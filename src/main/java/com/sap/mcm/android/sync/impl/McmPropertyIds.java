/*
 * Holds the identifier strings for CMIS object properties and types: custom "mcm:" and "sap:" ids
 * plus the standard "cmis:folder" and "cmis:document" base type ids.
 */
package com.sap.mcm.android.sync.impl;

/**
 * Custom Cmis object property identifiers.
 */
public abstract class McmPropertyIds {
	public static final String SOURCE_ID = "mcm:sourceId";
	public static final String SOURCE_REPOSITORY_ID = "mcm:sourceRepositoryId";
	public static final String UPLOAD_ALLOWED = "mcm:uploadAllowed";
	public static final String CLASSIFICATION = "mcm:classification";
	public static final String SHARED_FOLDER = "mcm:share";
	public static final String SAP_OWNER = "sap:owner";
	public static final String SHARED_FOLDER_OWNER = "mcm:shareOwner";
	/**
	 * Type ids, unlike the property ids above, are compared against an object's type rather than
	 * read as a property value.
	 */
	public static final String CMIS_TYPE_SHARED_FOLDER = "mcm:sharedFolder";
	public static final String CMIS_TYPE_SHARED_DOCUMENT = "mcm:sharedDocument";
	public static final String CMIS_FOLDER = "cmis:folder";
	public static final String CMIS_DOCUMENT = "cmis:document";
	public static final String EXPIRATION_DATE = "mcm:expirationDate";
	public static final String SHARING_PASSWORD = "mcm:sharingPassword";
	public static final String SHARED_OBJECT = "mcm:sharedObject";
	/**
	 * These share-level ids are different strings from SHARING_PASSWORD, UPLOAD_ALLOWED and
	 * EXPIRATION_DATE above, so each must be used where its own string is expected.
	 */
	public static final String SHARE_SHARING_PASSWORD = "mcm:sharePassword";
	public static final String SHARE_UPLOAD_ALLOWED = "mcm:enableUpload";
	public static final String SHARE_EXPIRATION_DATE = "mcm:validToDate";	
	public static final String SAP_PARENT_ID = "sap:parentIds";
	public static final String PUBLIC_LINK_AVAILABLE = "mcm:publicLink";
}
