/*
 * Publishes a change event after each repository, folder and document insert, update or delete, on
 * top of a base metadata store. Every override first calls super so the write reaches the store
 * below, then builds a new event with the same object and a ChangeType and calls publish;
 * listeners thus see the change already stored, and a write that throws sends no event. All other
 * calls, including extension and bulk synchronization writes, pass through untouched.
 */
package com.sap.mcm.android.persistence.impl;

import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.DocumentChangedEvent;
import com.sap.mcm.android.event.FolderChangedEvent;
import com.sap.mcm.android.event.RepositoryChangedEvent;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.persistence.MetadataPersistence;

public class MetadataPersistenceEventPublisher extends MetadataPersistenceDecorator {

  public MetadataPersistenceEventPublisher( MetadataPersistence basePersistence ) {
    super( basePersistence );
  }

  @Override
  public void addRepository( McmRepository repository ) {
    super.addRepository( repository );
    // Add maps to Insert, update to Update and delete to Delete; the folder and document overrides
    // below follow the same mapping.
    new RepositoryChangedEvent( repository, ChangeType.Insert ).publish();
  }

  @Override
  public void updateRepository( McmRepository repository ) {
    super.updateRepository( repository );
    new RepositoryChangedEvent( repository, ChangeType.Update ).publish();
  }

  @Override
  public void deleteRepository( McmRepository repository ) {
    super.deleteRepository( repository );
    // The deleted repository object still travels with the event, so listeners receive the same
    // instance that was passed in.
    new RepositoryChangedEvent( repository, ChangeType.Delete ).publish();
  }

  @Override
  public void addFolder( McmFolder folder ) {
    super.addFolder( folder );
    new FolderChangedEvent( folder, ChangeType.Insert ).publish();
  }

  @Override
  public void updateFolder( McmFolder folder ) {
    super.updateFolder( folder );
    new FolderChangedEvent( folder, ChangeType.Update ).publish();
  }

  @Override
  public void deleteFolder( McmFolder folder ) {
    super.deleteFolder( folder );
    new FolderChangedEvent( folder, ChangeType.Delete ).publish();
  }

  @Override
  public void addDocument( McmDocument document ) {
    super.addDocument( document );
    new DocumentChangedEvent( document, ChangeType.Insert ).publish();
  }

  @Override
  public void updateDocument( McmDocument document ) {
    super.updateDocument( document );
    new DocumentChangedEvent( document, ChangeType.Update ).publish();
  }

  @Override
  public void deleteDocument( McmDocument document ) {
    super.deleteDocument( document );
    new DocumentChangedEvent( document, ChangeType.Delete ).publish();
  }

}
