/*
 * Keeps the repository list in memory on top of a base metadata store and answers
 * single-repository lookups from it. The list loads on the first getRepositories call; adds,
 * deletes and both wipes write the base first, then patch the list only if it has been loaded.
 * Every other call passes through the decorator to the base.
 */
package com.sap.mcm.android.persistence.impl;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.impl.McmRepositoryListImpl;
import com.sap.mcm.android.persistence.MetadataPersistence;

import org.slf4j.Logger;

public class MetadataPersistenceCache extends MetadataPersistenceDecorator {

  private final static Logger logger = LogManager.getLogger( MetadataPersistenceCache.class );
  
  /**
   * Null until first loaded; the cast requires the base to return a McmRepositoryListImpl.
   */
  private McmRepositoryListImpl repositories;

  public MetadataPersistenceCache( MetadataPersistence basePersistence ) {
    super( basePersistence );
  }

  @Override
  public McmRepositoryList getRepositories() {
    if( this.repositories == null ) {
      repositories = ( McmRepositoryListImpl ) super.getRepositories();
    }
    return repositories;
  }

  @Override
  public McmRepository getRepository( String repositoryId ) {
    McmRepository result = null;
    // Linear scan of the cached list, loading it on first use; returns null and logs a warning
    // when no id matches.
    for( McmRepository repository : getRepositories() ) {
      if( repository.getId().equals( repositoryId ) ) {
        result = repository;
        break;
      }
    }
    if( result == null ) {
      logger.warn("Repository {} not found",repositoryId);
    }
    return result;
  }

  @Override
  public void addRepository( McmRepository repository ) {
    // The base is written first, then the cached list if it has been loaded. An unloaded list
    // picks up the new entry from the base on the next getRepositories call.
    super.addRepository( repository );
    if( repositories != null ) {
      repositories.add( repository );
    }
  }

  @Override
  public void deleteRepository( McmRepository repository ) {
    super.deleteRepository( repository );
    if( repositories != null ) {
      // Removes by repository id, not by object reference.
      repositories.remove( repository.getId() );
    }
  }
  
  @Override
  public void deleteDatabase() {
    super.deleteDatabase();
    if( repositories != null ) {
      // Clears rather than nulls the list, so later getRepositories calls return the empty cached
      // list instead of reloading from the base.
      repositories.clear();
    }
  }

  @Override
  public void deleteAllTables() {
    super.deleteAllTables();
    if( repositories != null ) {
      repositories.clear();
    }
  }
  
}
