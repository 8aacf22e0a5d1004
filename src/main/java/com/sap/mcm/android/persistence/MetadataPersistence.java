/*
 * Declares the metadata store for repositories, their name/value extensions, folders and
 * documents, including queries for objects pending upload, update or deletion. PersistenceFactory
 * serves it as MetadataPersistenceEventPublisher wrapping MetadataPersistenceCache wrapping
 * SQLitePersistence, so each call crosses both decorators before reaching the store.
 * MetadataPersistenceDecorator forwards each method, so a method added here also needs a forwarder
 * there, or its concrete subclasses will not compile.
 */
package com.sap.mcm.android.persistence;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryList;

import java.util.List;
import java.util.Map;

public interface MetadataPersistence {
  
  McmRepositoryList getRepositories( );
  McmRepository getRepository( String repositoryId );  
  /**
   * Through the factory stack, adds and deletes also update the cached repository list, and all
   * three writes publish a RepositoryChangedEvent once the store call returns.
   */
  void addRepository( McmRepository repository );
  void updateRepository( McmRepository repository );
  void deleteRepository( McmRepository repository );

  Map<String,String> getRepositoryExtensions( String repositoryId );
  String getRepositoryExtension( String repositoryId, String name );
  void addRepositoryExtension( String repositoryId, String name, String value );
  void updateRepositoryExtension( String repositoryId, String name, String value );
  void deleteRepositoryExtension( String repositoryId, String name );
  void deleteRepositoryExtensions( String repositoryId );
  
  /**
   * Folders are found by three keys: a single uuId, a repositoryId with a folderId, or a
   * repositoryId with a local folder id.
   */
  McmFolder getFolder( String uuId );
  McmFolder getFolder( String repositoryId, String folderId );
  McmFolder getFolderByLocalId( String repositoryId, String localFolderId );
  /**
   * Reloads take an existing object and return a boolean rather than a new instance.
   */
  boolean reloadFolder( McmFolder folder );
  
  McmObjectList getFolderChildren( McmFolder folder );
  McmObjectList getFolderChildrenByLocalId( McmFolder folder );
  
  McmObjectList getSearchResults( McmFolder folder, String query );
  List<McmFolder> getSynchronizedFolders( String repositoryId, boolean includeLocallyDeletedFolders );
  List<McmFolder> getUploadPendingFolders( String repositoryId, boolean includeLocallyMovedFolders );
  List<McmObject> getDeletePendingObjects( String repositoryId );
  void updateSubfoldersSynchronized( McmFolder folder, boolean isPending );
  void updateDocumentsSynchronized( List<McmDocument> documents, boolean isPending );

  void addFolder( McmFolder folder );
  void updateFolder( McmFolder folder );
  void deleteFolder( McmFolder folder );
  
  McmDocument getDocument( String uuId );
  McmDocument getDocument( String repositoryId, String documentId );
  McmDocument getDocumentWithIdLike( String repositoryId, String documentId );
  McmDocument getDocumentWithProperties( String repositoryId, String propertyName, McmDocument document );
  McmFolder getFolderWithProperties( String repositoryId, String propertyName, McmFolder folder );
  McmDocument getDocumentByVersionId( String repositoryId, String documentId );
  boolean reloadDocument( McmDocument document);
  /**
   * Pending-document queries filter by classification as well as repository, whereas the
   * pending-folder query takes a boolean flag instead.
   */
  List<McmDocument> getUploadPendingDocuments( String repositoryId, String classification );
  List<McmDocument> getUpdatePendingDocuments( String repositoryId, String classification );
  List<McmDocument> getSynchronizedDocuments( String repositoryId, boolean includeLocallyDeletedDocuments );  
  List<McmDocument> getSynchronizedDocumentsByClassification( String repositoryId, String classification );
  void addDocument( McmDocument document );
  void updateDocument( McmDocument document );
  void deleteDocument( McmDocument document );

  /**
   * MetadataPersistenceCache overrides both wipes to clear its loaded repository list after the
   * base call, so neither leaves stale repositories in memory.
   */
  void deleteDatabase();
  void deleteAllTables();

  McmObject getFolderChildrenByName(McmFolder parentFolder, String name);
  int getUnreadDocumentsCount( String repositoryId );
  void markAllDocumentsAsReadOrUnread( String repositoryId, boolean isRead );
}
