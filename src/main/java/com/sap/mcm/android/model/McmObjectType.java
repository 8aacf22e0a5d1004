/*
 * Lists the three kinds an object reports through getObjectType.
 */
package com.sap.mcm.android.model;

public enum McmObjectType {
	Folder, 
	Document, 
	Object
}
