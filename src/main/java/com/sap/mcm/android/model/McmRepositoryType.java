package com.sap.mcm.android.model;

/**
 * Enumeration for the different repository types recognized by the application.
 * 
 * 
 */
public enum McmRepositoryType {
	/** The default value for all types not recognized.*/
	Unknown, 
	/** MM3 Private Repository. Documents this user has created themselves.*/
	MyDocuments, 
	/** MM3 Public Repository. Documents shared on the internet using a public link.*/
	PublicDocuments, 
	/** MM3 Corporate Repository. Documents contained in the MM3 corporate repository (also called team site.)*/
	CorporateDocuments, 
	/** MM2 Private Repository (aka "Shared With Me"). Documents type maps directly to the type sent within the configuration. */
	SyncedDocuments, 
	/** MM2 Public Repository. Documents type maps directly to the type sent within the configuration. */
	PushedDocuments, 
	/** MM2 External user repository for relationships. Documents type maps directly to the type sent within the configuration. */
	MySurroundings;
}
