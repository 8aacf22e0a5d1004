/*
 * Forwards every MetadataPersistence call unchanged to a wrapped base store, so subclasses
 * override only the calls they change and reach the base through super. In PersistenceFactory two
 * subclasses stack on it: MetadataPersistenceEventPublisher wraps MetadataPersistenceCache, which
 * wraps SQLitePersistence, so a write runs from outer to inner layer and each layer acts after its
 * super call returns. The class keeps no state besides the base reference.
 */
package com.sap.mcm.android.persistence.impl;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.persistence.MetadataPersistence;

import java.util.List;
import java.util.Map;

public abstract class MetadataPersistenceDecorator implements MetadataPersistence {

  /**
   * Private and set only in the constructor; subclasses reach the base solely through these
   * forwarding methods, so an override must call super for its change to reach the store below.
   */
  private MetadataPersistence basePersistence;

  /**
   * The base is stored as given, so passing null fails only at the first forwarded call.
   */
  protected MetadataPersistenceDecorator( MetadataPersistence basePersistence ) {
    this.basePersistence = basePersistence;
  }
  
  /**
   * MetadataPersistenceCache overrides this and keeps what it returns, so through the factory
   * stack the base list is fetched on first use and reused afterwards.
   */
  @Override
  public McmRepositoryList getRepositories() {
    return basePersistence.getRepositories();
  }

  /**
   * With the cache as base, this call lands on the cache's list search, and the SQLite lookup is
   * not consulted.
   */
  @Override
  public McmRepository getRepository( String repositoryId ) {
    return basePersistence.getRepository( repositoryId );
  }

  @Override
  public void addRepository( McmRepository repository ) {
    basePersistence.addRepository( repository );
  }

  /**
   * Only the event publisher overrides updateRepository; the cache passes it through without
   * touching its list.
   */
  @Override
  public void updateRepository( McmRepository repository ) {
    basePersistence.updateRepository( repository );
  }

  @Override
  public void deleteRepository( McmRepository repository ) {
    basePersistence.deleteRepository( repository );
  }

  /**
   * Neither subclass overrides the six extension methods, so extension reads and writes are
   * neither cached nor announced with events.
   */
  @Override
  public Map<String, String> getRepositoryExtensions( String repositoryId ) {
    return basePersistence.getRepositoryExtensions( repositoryId );
  }

  @Override
  public String getRepositoryExtension( String repositoryId, String name ) {
    return basePersistence.getRepositoryExtension( repositoryId, name );
  }

  @Override
  public void addRepositoryExtension( String repositoryId, String name, String value ) {
    basePersistence.addRepositoryExtension( repositoryId, name, value );
  }

  @Override
  public void updateRepositoryExtension( String repositoryId, String name, String value ) {
    basePersistence.updateRepositoryExtension( repositoryId, name, value );
  }

  @Override
  public void deleteRepositoryExtension( String repositoryId, String name ) {
    basePersistence.deleteRepositoryExtension( repositoryId, name );
  }

  @Override
  public void deleteRepositoryExtensions( String repositoryId ) {
    basePersistence.deleteRepositoryExtensions( repositoryId );
  }

  /**
   * Folder and document lookups pass through every layer unchanged; only their writes gain
   * behaviour, in the event publisher.
   */
  @Override
  public McmFolder getFolder( String repositoryId, String folderId ) {
    return basePersistence.getFolder( repositoryId, folderId );
  }

  @Override
  public McmFolder getFolder( String uuId ) {
    return basePersistence.getFolder( uuId );
  }

  @Override
  public McmFolder getFolderByLocalId( String repositoryId, String localFolderId ) {
    return basePersistence.getFolderByLocalId( repositoryId, localFolderId );
  }

  @Override
  public boolean reloadFolder( McmFolder folder ) {
    return basePersistence.reloadFolder( folder );
  }

  @Override
  public McmObjectList getFolderChildren( McmFolder folder ) {
    return basePersistence.getFolderChildren( folder );
  }

  @Override
  public McmObjectList getFolderChildrenByLocalId( McmFolder folder ) {
    return basePersistence.getFolderChildrenByLocalId( folder );
  }

  @Override
  public McmObjectList getSearchResults( McmFolder folder, String query ) {
    return basePersistence.getSearchResults( folder, query );
  }

  @Override
  public List<McmFolder> getSynchronizedFolders( String repositoryId, boolean includeLocallyDeletedFolders ) {
    return basePersistence.getSynchronizedFolders( repositoryId, includeLocallyDeletedFolders );
  }
  
  @Override
  public List<McmFolder> getUploadPendingFolders( String repositoryId, boolean includeLocallyMovedFolders ) {
    return basePersistence.getUploadPendingFolders( repositoryId, includeLocallyMovedFolders );
  }
  
  @Override
  public List<McmObject> getDeletePendingObjects( String repositoryId ) {
    return basePersistence.getDeletePendingObjects( repositoryId );
  }  

  /**
   * The event publisher does not override the two bulk synchronization updates, so changing
   * pending state through them publishes no FolderChangedEvent or DocumentChangedEvent.
   */
  @Override
  public void updateSubfoldersSynchronized( McmFolder folder, boolean isPending ) {
    basePersistence.updateSubfoldersSynchronized( folder, isPending );
  }
  
  @Override
  public void updateDocumentsSynchronized( List<McmDocument> documents, boolean isPending ) {
    basePersistence.updateDocumentsSynchronized( documents, isPending );
  }
    
  /**
   * The publisher overrides these three folder writes and publishes its event only after this
   * forward returns, so a base write that throws sends no event.
   */
  @Override
  public void addFolder( McmFolder folder ) {
    basePersistence.addFolder( folder );
  }

  @Override
  public void updateFolder( McmFolder folder ) {
    basePersistence.updateFolder( folder );
  }

  @Override
  public void deleteFolder( McmFolder folder ) {
    basePersistence.deleteFolder( folder );
  }
  
  @Override
  public McmDocument getDocument( String repositoryId, String documentId ) {
    return basePersistence.getDocument( repositoryId, documentId );
  } 
  
  @Override
  public McmDocument getDocument( String uuId ) {
    return basePersistence.getDocument( uuId );
  } 
  
  /**
   * The parameter is named id here but documentId in the interface; Java binds by position, so the
   * name changes nothing.
   */
  @Override
  public McmDocument getDocumentWithIdLike( String repositoryId, String id ) {
    return basePersistence.getDocumentWithIdLike( repositoryId, id );
  }

  @Override
  public McmDocument getDocumentWithProperties( String repositoryId, String propertyName, McmDocument document ) {
    return basePersistence.getDocumentWithProperties( repositoryId, propertyName, document );
  }

  /**
   * Here id takes the place of the interface's propertyName; the value is passed through as
   * received.
   */
  @Override
  public McmFolder getFolderWithProperties( String repositoryId, String id, McmFolder folder ) {
    return basePersistence.getFolderWithProperties( repositoryId, id, folder );
  }

  @Override
  public boolean reloadDocument( McmDocument document) {
    return basePersistence.reloadDocument( document );
  }
  
  @Override
  public List<McmDocument> getSynchronizedDocuments( String repositoryId, boolean includeLocallyDeletedDocuments ) {
    return basePersistence.getSynchronizedDocuments( repositoryId, includeLocallyDeletedDocuments );
  }
  
  @Override
  public List<McmDocument> getSynchronizedDocumentsByClassification( String repositoryId, String classification ) {
    return basePersistence.getSynchronizedDocumentsByClassification( repositoryId, classification );
  }

  
  @Override
  public void addDocument( McmDocument document ) {
    basePersistence.addDocument( document );
  }

  @Override
  public void updateDocument( McmDocument document ) {
    basePersistence.updateDocument( document );
  }

  @Override
  public void deleteDocument( McmDocument document ) {
    basePersistence.deleteDocument( document );
  }

  /**
   * The cache overrides both wipes and clears its repository list after this forward; neither wipe
   * publishes an event.
   */
  @Override
  public void deleteDatabase() {
    basePersistence.deleteDatabase();
  }

  @Override
  public void deleteAllTables() {
    basePersistence.deleteAllTables();
  }
  
  @Override
  public List<McmDocument> getUploadPendingDocuments( String repositoryId, String classification ) {
    return basePersistence.getUploadPendingDocuments( repositoryId, classification );
  }
  
  @Override
  public List<McmDocument> getUpdatePendingDocuments( String repositoryId, String classification ) {
    return basePersistence.getUpdatePendingDocuments( repositoryId, classification );
  }
  
  @Override
  public McmObject getFolderChildrenByName( McmFolder parentFolder, String name ){
    return basePersistence.getFolderChildrenByName(parentFolder, name);
  }

  /**
   * Unread counting and the bulk read flag change go straight to the base;
   * markAllDocumentsAsReadOrUnread publishes no DocumentChangedEvent for the documents it changes.
   */
  @Override
  public int getUnreadDocumentsCount( String repositoryId ) {
    return basePersistence.getUnreadDocumentsCount(repositoryId);
  }

  @Override
  public void markAllDocumentsAsReadOrUnread(String repositoryId, boolean isRead) {
    basePersistence.markAllDocumentsAsReadOrUnread(repositoryId, isRead); 
  }

  @Override
  public McmDocument getDocumentByVersionId(String repositoryId, String documentId) {
    return basePersistence.getDocumentByVersionId(repositoryId, documentId);
  }
}
