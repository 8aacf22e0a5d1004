package com.sap.mcm.android.model;

import com.sap.mcm.android.persistence.PersistenceFactory;

/**
 * Use to get information about all known repositories.
 * 
 */
public abstract class McmRepositoryFactory {
	/** Get all known repositories. */
	public static McmRepositoryList getRepositories() {
		// Nothing is cached in this class; each call asks the metadata persistence again.
		return PersistenceFactory.getMetadataPersistence().getRepositories();
	}
	
	/** Get a repository by its id. */
	public static McmRepository getRepository(String id) {
		// Whatever the metadata persistence returns for an unknown id is passed straight back.
		return PersistenceFactory.getMetadataPersistence().getRepository(id);
	}
}
