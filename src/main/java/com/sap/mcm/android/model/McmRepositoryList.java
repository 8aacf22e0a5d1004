package com.sap.mcm.android.model;

/**
 * Non-modifiable list of repositories.
 * 
 * 
 */
public interface McmRepositoryList extends Iterable<McmRepository> {
	/** The number of repositories in the list. */
	int size();

	/** Get a repository by position. */
	McmRepository get(int index);
	
	/** True if the list contains a repository with the given id. */
	boolean containsId(String id);
	
	/** Get a repository by id (null if the repository is not part of the list). */
	McmRepository getById(String id);
	
	/** True if the list contains a repository of the given type. */
	boolean containsType(McmRepositoryType type);
	
	/** Get a repository by type (null if the repository is not part of the list). */
	McmRepository getByType(McmRepositoryType type);

	/** Get all repositories of a specific type. */
	McmRepositoryList getAllByType(McmRepositoryType type);
}
