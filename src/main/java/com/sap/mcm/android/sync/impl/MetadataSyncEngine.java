package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.branding.ImageBrandingManager;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectImpl;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.util.BeaconUtils;
import com.sap.mcm.android.util.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStreamHash;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.slf4j.Logger;

/**
 * Engine that synchronizes McmObject and their properties between the given iterable of remote CmisObjects and the
 * local McmRepository.
 */
public class MetadataSyncEngine {

    /** Logger for this class */
    private static final Logger logger = LogManager.getLogger(MetadataSyncEngine.class);

    /** RepositoryConnection that owns this object and is managing the synchronization. */
    private RepositoryConnection repositoryConnection;

    /** Local repository where remote objects should be synchronized against */
    private McmRepository localRepository;
    
    /**
     * Counters for the folder listing being synced. They are reset at the start of each
     * syncFolderChildren call, so each log line counts only that one folder's children.
     */
    private int inserts, updates, deletes;

    /**
     * Ctor.
     * 
     * @param repositoryConnection
     *            Connection that owns this sync engine.
     */
    public MetadataSyncEngine(final RepositoryConnection repositoryConnection)
    {
        this.repositoryConnection = repositoryConnection;
        // The repository is resolved once, here. A null result is only logged and construction
        // still succeeds, while every sync method below dereferences localRepository.
        localRepository = McmRepositoryFactory.getRepository(repositoryConnection.getRepositoryId());

        // Verify we got a valid local repository
        if (localRepository == null)
        {
            logger.error("!!! LOCAL REPOSITORY IS NULL FOR {}", repositoryConnection);
        }
    }

    /**
     * Sync the remote objects to the local repository
     * 
     * @param requestedObjectIds
     *            The object ids that were requested in the context of the remote objects.
     * @param objectType
     *            The requested object type. (document or folder)
     * @param remoteObjects
     *            The remote objects to synchronize against local.
     * @throws ApplicationLockedException 
     */
    public void syncObjects(List<String> requestedObjectIds, McmObjectType objectType,
            Iterable<CmisObject> remoteObjects, QueuePriority priority, MetadataTaskType taskType) throws ApplicationLockedException
    {
        /*
         * Sync each remote object that matches the requested type; requested ids that were not returned by the
         * server are deleted locally afterwards.
         */
        logger.info("requested object ids:{}",requestedObjectIds);
        logger.info("remote object ids:{}",remoteObjects);
        // requestedObjectIds is changed in place: each returned id is removed, so the caller must
        // pass a mutable list. When the loop ends, the list holds only the ids the server did not
        // return.
        for (CmisObject remoteObject : remoteObjects)
        {
            // A remote object whose type does not match objectType is not synced. Its id is still
            // removed below, so it is not treated as deleted either.
            if (objectType == McmObjectType.Folder && remoteObject instanceof Folder)
            {
                syncFolderChildren((Folder) remoteObject, priority, taskType);
            }
            else
            {
                if ((objectType == McmObjectType.Document) && (remoteObject instanceof Document))
                {
                    logger.info("remote object name:{}",remoteObject.getName());
                	syncDocument((Document) remoteObject);
                    
                }
            }

            // Remove remote object here from list of requested object ids to determine what needs to be deleted.
            requestedObjectIds.remove(remoteObject.getId());
          // The version-series entry for an id is dropped once the server has returned that id.
          VersionHandler.removeDocumentVersionSeriesId(remoteObject.getId());
        }

        // Handle remaining requested object ids that were not sync'd.
        for (String requestedObjectId : requestedObjectIds)
        {
            // First see if the object exists locally:
            McmObject localObject = null;
            // Any objectType other than Document or Folder leaves localObject null, so the id is
            // logged and skipped.
            if(objectType == McmObjectType.Document)
            	localObject = localRepository.getDocument(requestedObjectId);
            else if(objectType == McmObjectType.Folder)
            	localObject = localRepository.getFolder(requestedObjectId);

            if (localObject == null)
            {
                // This is unexpected.
                logger.warn(
                        "Made request for object {} but the object does not exist locally in repository {}",
                        requestedObjectId, localRepository.getName());
                continue;
            }

            // The object was not found on the remote server, so it is orphaned locally.
            deleteLocalObject(localObject);
        }
    }

    /**
     * Helper method to sync the remote document to the local repository.
     * 
     * @param remoteDocument
     *            Remote document to sync to local repo. They should have matching ids.
     */
    private void syncDocument(Document remoteDocument)
    {
        // Sync runs against the latest version. Its id can differ from remoteDocument's id, and
        // that id is the one used for the local lookup.
        Document latestVersionedDocument = VersionHandler.getLatestVersionedDocument(remoteDocument);
        
        String documentId = latestVersionedDocument.getId();
        McmDocumentImpl localDocument = (McmDocumentImpl) localRepository.getDocument(documentId);

        if (localDocument == null)
        {
            // This is unexpected.
            logger.warn("Requested sync of document " + documentId + " that doesn't exist in local repository "
                    + localRepository.getName() + " but exists on the server.");
        }
        else
        {
            // sync the document
            if (!CmisObjectMapper.isEqual(localDocument, latestVersionedDocument))
            {
            	// The server file was modified after the local copy, so mark it as unread.
        		if( latestVersionedDocument.getLastModificationDate().getTime().getTime() > 
        			localDocument.getModifiedDate().getTime() )
        		{
        			// Milliseconds are compared. Only a strictly newer remote date clears the read
        			// flag, so equal dates keep the user's read state. This runs before
        			// mapDocument, so the local date is read before the remote properties are
        			// copied over it.
        			localDocument.setIsRead(false);
        		}
        		
                // update the local document properties to match the remote document
                CmisObjectMapper.mapDocument(latestVersionedDocument, localDocument);
                setParentIdForDocument(latestVersionedDocument, localDocument);
                localDocument.update();
            }

            // Content is checked even when the metadata was already equal.
            checkDocumentContent(latestVersionedDocument, localDocument);
        }
    }

    /**
     * The parent id is set only when the server reports exactly one parent. Unfiled or multi-filed
     * documents keep their current parent id.
     */
    private static void setParentIdForDocument(Document remoteDocument, McmDocumentImpl localDocument)
    {
        try{
        	// sync document parent
            List<Folder> parents = remoteDocument.getParents();
            if (parents != null && parents.size() == 1)
            {
                localDocument.setParentId(parents.get(0).getId());
            }
        }
        catch(CmisRuntimeException e)
        {
        	// Only CmisRuntimeException is caught and logged, so a failed parent lookup does not
        	// stop the document update. Other runtime exceptions still propagate.
        	logger.info("error:{} in fetching parents for a document:{}",e.getMessage(),remoteDocument.getName());
        }
    }
    /**
     * Helper method to sync the remote folder children to the local repository.
     * 
     * @param remoteParentFolder
     *            Remote folder whose children should be synced to local repo.
     */
    private void syncFolderChildren(Folder remoteParentFolder, QueuePriority priority, MetadataTaskType taskType) throws ApplicationLockedException
    {
        logger.debug("Syncing folder {} children in repository {}", remoteParentFolder.getName(), localRepository);

        // ask the parent folder for a listing of its children
        logger.debug("Calling CMIS getChildren on folder {} ({})", remoteParentFolder.getName(),
                remoteParentFolder.getId());
        Session session = repositoryConnection.getSession();
        // This is the session's shared default context, so the ACL and filter settings below stay
        // in effect for later calls that use it. queryRepoForSharedFolders changes the same
        // object.
        OperationContext defaultContext = session.getDefaultContext();

        McmRepository mcmRepository = McmRepositoryFactory.getRepositories().getById(
                repositoryConnection.getRepositoryId());
        // ACLs are requested only for PublicDocuments repositories. The "*" filter asks for all
        // properties.
        defaultContext.setIncludeAcls(mcmRepository.getRepositoryType() == McmRepositoryType.PublicDocuments);
        defaultContext.setFilterString("*");
        // The listing is paged lazily, so server calls happen while insertAndUpdateCmisObjects
        // iterates it.
        ItemIterable<CmisObject> remoteChildren = getRemoteFolderChildren(remoteParentFolder,
                defaultContext);

        // fetch the local folder that corresponds to the one we're syncing
        McmFolderImpl localParentFolder = (McmFolderImpl) localRepository.getFolder(remoteParentFolder.getId());
        // When the parent is missing locally, nothing is inserted or deleted and no completion
        // event is published.
        if (localParentFolder == null)
        {
            logger.warn("Unable to sync folder children: Parent folder {} not found in repository {}",
                    remoteParentFolder.getName(), localRepository);
        }
        else
        {
            // fetch a list of all local children of the local parent
            McmObjectList localChildren = localParentFolder.getChildren();

            // Store the prefetch flag
            boolean isPrefetch = false;

            // If Beacon is initialized, retrieve the appropriate object properties and update to the latest
            if (BeaconUtils.isInitialized()) {
                // Get the folder with properties stored in Beacon
                localParentFolder = (McmFolderImpl)
                        PersistenceFactory.getMetadataPersistence().getFolderWithProperties(
                                localParentFolder.getRepositoryId(), localParentFolder.getId(), localParentFolder);
                // The prefetch flag is captured before the folder is remapped and updated, then
                // set again afterwards.
                isPrefetch = BeaconUtils.isPrefetch(localParentFolder);
            }

            // if the local and remote folders aren't in sync then update the local parent folder
            if (!CmisObjectMapper.isEqual(localParentFolder, remoteParentFolder))
            {
                CmisObjectMapper.mapFolder(remoteParentFolder, localParentFolder);
                localParentFolder.update();
            } 
            if (isPrefetch){
            	BeaconUtils.setPrefetch(localParentFolder);
            }
            // reset the counters and collect the ids seen on the remote
            logger.debug("Checking for new and updated children on remote ...");
            inserts = updates = deletes = 0;
            // This collects every id seen remotely, both children and shared objects. Any local
            // child missing from it is deleted later, so every source of remote ids must be
            // processed before deleteCmisObjects.
            Set<String> remoteObjectIds = new HashSet<>();
            // loop through the list of remote children
            insertAndUpdateCmisObjects(priority, taskType, remoteChildren, localParentFolder, localChildren, remoteObjectIds);
            
            // check if remote folder is root & repo is docs repo
            // if so then perform query for any newly shared objects on this remote folder;
            // the query is skipped for servers older than 1.2
            McmRepository repository = McmRepositoryFactory.getRepository(repositoryConnection.getRepositoryId());
            // The shared-objects query runs only for the root folder of a PublicDocuments
            // repository on a server of 1.2 or newer. It must run before the delete step, or
            // shared objects would be removed locally.
            if(repository.getRepositoryType().equals(McmRepositoryType.PublicDocuments) && repository.getRootFolderId().equals(remoteParentFolder.getId()) && !ApplicationManager.getInstance().isConnectedToServerOlderThan1_2())
            {
            	syncSharedRootFolder(priority,taskType,session,localParentFolder,localChildren,remoteObjectIds);
            }
            
            // All local children that were not seen on the remote can be deleted.
            logger.debug("Checking for deleted children on remote ...");
            // The children are re-read so the list includes objects created or adopted above.
            // Their ids are in remoteObjectIds, so they are kept.
            localChildren = localParentFolder.getChildren();
            deleteCmisObjects(localChildren, remoteObjectIds);

            //update the pending worker status
            new MetadataTaskStatusEvent(MetadataTaskType.ObjectRefresh, MetadataTaskStatus.Completed,
            localParentFolder.getRepositoryId(), localParentFolder.getId()).publish();
            
            logger.debug("Finished syncing folder {} children in repository {} (" +  inserts + " inserts, " + updates + " updates, " +  deletes + " deletes)",
                    localParentFolder, localRepository);
        }
    }

    private ItemIterable<CmisObject> getRemoteFolderChildren(Folder remoteParentFolder, OperationContext defaultContext) {
        ItemIterable<CmisObject> remoteChildren = remoteParentFolder.getChildren(defaultContext);

        return remoteChildren;
    }
    
    public void syncSharedRootFolder(QueuePriority priority, MetadataTaskType taskType,Session session,McmFolderImpl localParentFolder,McmObjectList localChildren,Set<String> remoteObjectIds)
    {    	
    	// The query results are fully read into a list. An empty result skips the insert pass.
    	List<CmisObject> sharedObjects = queryRepoForSharedFolders(session);
        if (sharedObjects.size() != 0)
        {
        	insertAndUpdateCmisObjects(priority, taskType, sharedObjects, localParentFolder, localChildren, remoteObjectIds);
        }
    }

    /**
     * Deletes the local children that are neither pending upload nor present on the remote.
     * 
     * @param localChildren
     * @param remoteObjectIds
     */
    private void deleteCmisObjects(McmObjectList localChildren, Set<String> remoteObjectIds) 
    {
        for (McmObject localChild : localChildren)
        {
            // Children with an upload pending are always kept, even when the server does not list
            // them.
            if ((!localChild.isUploadPending()) && (!remoteObjectIds.contains(localChild.getId())))
            {
                // no remote object has the same id, delete local object
                deleteLocalObject(localChild);
                deletes++;
            }
        }
    }

    /**
     * Inserts new and updates changed local objects for the given remote children.
     * 
     * @param priority
     * @param taskType
     * @param remoteChildren 
     * @param localParentFolder
     * @param localChildren
     * @param remoteObjectIds
     */
    private void insertAndUpdateCmisObjects(QueuePriority priority, MetadataTaskType taskType,
    		Iterable<CmisObject> remoteChildren, McmFolderImpl localParentFolder, McmObjectList localChildren,
    		Set<String> remoteObjectIds)
    {
        for (CmisObject remoteChild : remoteChildren)
        {
        	String objectId = remoteChild.getId();
        	// A private working copy is skipped entirely, including its id. A local child with the
        	// same id therefore counts as absent remotely and is deleted unless an upload is
        	// pending.
        	boolean isPWC = VersionHandler.isPrivateWorkingCopy(remoteChild);
        	// Private working copies are skipped entirely.
            if(!isPWC)
            {
            	remoteObjectIds.add(objectId);
            
            // get the local child with the same id as the remote object
            McmObjectImpl localChild = (McmObjectImpl) localChildren.getById(objectId);

            if (localChild == null)
            {
                // The version series is recorded only for objects that are not yet children of
                // this local parent.
                String versionSeriesId = VersionHandler.getVersionSeriesId(remoteChild);
                VersionHandler.addDocumentVersionSeriesId(objectId,versionSeriesId);
                
                BaseTypeId typeId = remoteChild.getBaseTypeId();
            	if(typeId == BaseTypeId.CMIS_FOLDER)
            	{
            		// The whole repository is searched, not just this folder. An object found
            		// elsewhere is adopted below instead of created.
            		localChild = (McmObjectImpl) localRepository.getFolder(remoteChild.getId());
            	}
            	else if(typeId == BaseTypeId.CMIS_DOCUMENT)
            	{
            		localChild = (McmObjectImpl) localRepository.getDocument(remoteChild.getId());
            	}
            	else
            	{
            		logger.warn("Unsupported object type {}", typeId);
            		// The id was already added to remoteObjectIds, so a local object with it is
            		// not deleted. This skip also bypasses the content check.
            		continue;
            	}
            	
                // there is no local child with this id, so create a new one
                if (localChild == null)
                {
	            	if(typeId == BaseTypeId.CMIS_FOLDER)
	            	{
	            		localChild = CmisObjectMapper.mapFolder((Folder) remoteChild);
	            	}
	            	else if(typeId == BaseTypeId.CMIS_DOCUMENT)
	            	{
	            		localChild = CmisObjectMapper.mapDocument((Document) remoteChild);
	            	}
	            	else
	            	{
	            		continue;
	            	}
	
	                // The local parent should be the new object's parent.
	            	localParentFolder.addChild(localChild);
	
	                // Inside a synchronized folder, a new document inherits the flag only if it
	                // has a policy and either sync is not disabled or it is settings related. A
	                // null policy leaves the flag unset. Folders, and children of unsynchronized
	                // parents, always copy the parent's flag.
	                if(localParentFolder.isSynchronized() && localChild.getObjectType() == McmObjectType.Document){
                         McmDocument doc = (McmDocument) localChild;
                         DocumentPolicy policy = doc.getPolicy();
                         if(policy != null && (!policy.isSyncDisabled() || doc.isSettingsRelated())){
                        	 localChild.setSynchronized(localParentFolder.isSynchronized());
                         }
	                }else{
                    	localChild.setSynchronized(localParentFolder.isSynchronized());
                    }
                    // Prefetch is passed on to new child folders but not to documents.
                    if(localChild.getObjectType() == McmObjectType.Document && BeaconUtils.isPrefetch(localParentFolder)) {
                    	// documents of a prefetched folder are not flagged themselves
                    } else if (BeaconUtils.isPrefetch(localParentFolder)){
                    	BeaconUtils.setPrefetch(localChild);            	
                    }
                    // Set before create so the first stored record already carries the flag.
                    localChild.setSettingsRelated(localParentFolder.isSettingsRelated());
	                localChild.create();
	                inserts++;
                }
                else
                {
                	// The object exists locally without this parent; attach it to the parent.
                	logger.debug("Orphan {} was adopted by folder {}", localChild, localParentFolder);
                	// The adopted object is remapped from the server before it is attached to this
                	// parent and saved.
                	if(typeId == BaseTypeId.CMIS_FOLDER)
                	{
                		CmisObjectMapper.mapFolder((Folder) remoteChild, (McmFolderImpl)localChild);
                	}
                	else if(typeId == BaseTypeId.CMIS_DOCUMENT)
                	{
                		// The remote doc was modified after the local copy, so mark it as unread.
                		McmDocumentImpl mcmDocumentImpl = (McmDocumentImpl) localChild;
                		if( remoteChild.getLastModificationDate().getTime().getTime() > 
        					mcmDocumentImpl.getModifiedDate().getTime() )
        				{
                			mcmDocumentImpl.setIsRead(false);
        				}
                		CmisObjectMapper.mapDocument((Document) remoteChild, (McmDocumentImpl)localChild);
                	}

                	localParentFolder.addChild(localChild);
                    localChild.update();
                    
                    updates++;
                }
                  
                // queue a sync of synchronized or prefetched child folders
                if (localChild.isSynchronized() && typeId == BaseTypeId.CMIS_FOLDER)
                {
                    MetadataTask task = new MetadataTask(localRepository.getId(), McmObjectType.Folder,
                            localChild.getId(), priority, taskType);
                    repositoryConnection.queue(task);
                }
                else if (typeId == BaseTypeId.CMIS_FOLDER && BeaconUtils.isPrefetch(localChild)) {
                	MetadataTask task = new MetadataTask(localRepository.getId(), McmObjectType.Folder,
                            localChild.getId(), priority, taskType);
                    repositoryConnection.queue(task);
                }
            }
            else
            {
                // up to date or updated. it was seen on the remote
            	McmObjectType objectType = localChild.getObjectType();
             	
            	// Only changed objects are written, and only they count as updates.
            	if (!CmisObjectMapper.isEqual(localChild, remoteChild)) 
                {
                    logger.debug("Object {} was updated", localChild);
                    // update local properties
                	if (objectType == McmObjectType.Folder) {
                        CmisObjectMapper.mapFolder((Folder) remoteChild, (McmFolderImpl) localChild);
                    } else if (objectType == McmObjectType.Document) {
                		McmDocumentImpl mcmDocumentImpl = (McmDocumentImpl) localChild;
                		if( remoteChild.getLastModificationDate().getTime().getTime() > 
        					mcmDocumentImpl.getModifiedDate().getTime() )
        				{
                			mcmDocumentImpl.setIsRead(false);
        				}
                        CmisObjectMapper.mapDocument((Document) remoteChild, (McmDocumentImpl) localChild);
                    }

                    // update local child
                    localChild.update();

                    updates++;
                }
            }
            
            // Every document reaching this point has its content checked, whether it was created,
            // adopted, updated or unchanged.
            if (localChild.getObjectType() == McmObjectType.Document) {
            	checkDocumentContent((Document) remoteChild, (McmDocument) localChild);
            }
            }
        } // End for (CmisObject remoteChild : remoteChildren)
    }

    /**
     * Delete the orphaned McmObject.
     * 
     * @param localObject
     *            McmObject to be deleted
     */
    public static void deleteLocalObject(McmObject localObject)
    {
        // An orphan that is synchronized and still has a parent id (non-null and non-empty) is
        // only detached: its parent id becomes "" and it stays stored. It is deleted, with its
        // content, only on a later pass once it has no parent.
        if (localObject.isSynchronized())
        {
            // the object is synchronized, but it's orphaned.
            // Either mark it as orphan here or delete it.
            if (localObject.getParentId() != null && !localObject.getParentId().isEmpty())
            {
                logger.debug("Orphaned synchronized object {}", localObject);

                // Detach it from its parent but keep it locally.
                ((McmObjectImpl) localObject).setParentId("");
                localObject.update();
            }
            else
            {
                logger.debug("Deleting orphaned object {}", localObject);

                // It has no parent anymore: delete it from the DB, and its content if it is a document.
                localObject.delete();

                // The in-memory object is still used after delete() to check its type and remove
                // its content.
                if (localObject.getObjectType() == McmObjectType.Document)
                {
                    McmDocument doc = (McmDocument) localObject;
                    doc.deleteContent();
                }
            }
        }
        else
        {
            // It's not sync'd and it's orphaned, just delete it.
            McmObjectType objectType = localObject.getObjectType();
            if (objectType == McmObjectType.Folder)
            {
                // Call deleteLocalObject on all its children before deleting this folder.
                McmObjectList localChildren = ((McmFolderImpl) localObject).getChildren();
                
                // Children are handled first, each by the same rules, so synchronized children of
                // an unsynchronized folder are detached rather than removed.
                for (McmObject localChild : localChildren)
                {
                    deleteLocalObject(localChild);
                }
            }

            localObject.delete();
        }
        
        // Published the item type refresh status event
        if (localObject.getObjectType() == McmObjectType.Folder) {
            MetadataTaskStatusEvent event = 
                    new MetadataTaskStatusEvent(MetadataTaskType.ObjectRefresh, MetadataTaskStatus.Completed,
                                                localObject.getRepositoryId(), localObject.getId());
            event.publish();
        }
    }
    
    /**
     * Compare a remote document with the local document to see if the content needs to be updated.
     * 
     * @param remoteDocument remote document to compare
     * @param document local document to compare
     */
    private void checkDocumentContent(Document remoteDocument, McmDocument document) {
        // This early return also skips the version cleanup at the end.
        if (document.isUpdatePending()) {
            // Don't compare with an update pending, those are uploads in progress or waiting to be uploaded.
            logger.info("not performing content comparison for the document since an update is pending: "+document.getName());
            return;
        }
        
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        boolean isAutomaticSyncAllowed = applicationManager.isAutomaticSyncAllowed(); 
        
        // Settings-related documents are checked even when automatic sync is turned off.
        if (isAutomaticSyncAllowed || document.isSettingsRelated())
        {       
            if(document.isSettingsRelated())
            {
            	// A settings-related document continues only if it is a mapping file, a mapping
            	// icon, a branding image, or named android.properties. An indexOfMappingIcon result of
            	// -1 counts as not an icon.
            	if(!MimeTypeMappingManager.getInstance().isMappingFile(document) &&
            			MimeTypeMappingManager.getInstance().indexOfMappingIcon(document) == -1 &&
            			!ImageBrandingManager.getInstance().isBrandingImage(document) &&
            			!document.getName().equals("android.properties"))
            		return;
            	
            	logger.info("Branding documents or android.properties file synced==>"+document.getName());
            }

            // get the content date so we can use it to check for updates
            Date contentLastModified = document.getContentLastModifiedDate();
            Date documentLastModified = document.getModifiedDate();
            
            // check to see if content exists locally
            boolean contentExists = document.contentExists();
            // for versionable documents, an older version file may need to be moved to the current path first
			if (!contentExists && document.isVersionable())
			{
				// For a versionable document, an older version's file may be moved to this
				// document's path. Existence is checked again only when the move reports a new
				// file.
				boolean newFile = PersistenceFactory.getContentPersistence()
						.moveOldversionedFiletoCorrectPath(document);

				if (newFile)
				{
					contentExists = document.contentExists();
				}
			}
            boolean contentOutOfDate = false;
            
            // determine if local content is out of date
            if (contentExists) {
            	ContentStreamHash contentStreamHash = ContentHashSupport.getContentStreamHash(remoteDocument);
            	// The hash is preferred. Dates are used only when the local hash is null or empty,
            	// or the server gives no hash. Dates are compared to the second: content at
            	// 10:00:00.900 and a document at 10:00:00.100 count as equal, so the content is
            	// not out of date. Content counts as stale only when its date is strictly earlier
            	// than the document's date.
            	if(document.getFileHashValue() == null || document.getFileHashValue().isEmpty() || contentStreamHash == null){
	                // no hash to compare, so fall back to the modification dates
	                // - milliseconds are excluded from the date/time comparison
		            if (DateUtility.getTimeNoMillis(contentLastModified) < DateUtility.getTimeNoMillis(documentLastModified)) {
		                contentOutOfDate = true;
		            }
		            else {
		                contentOutOfDate = false;
		            }
            	} else {            	
	            	if(!document.getFileHashValue().equals(contentStreamHash.getHash())){
		            	contentOutOfDate = true;
		            } else {
		            	contentOutOfDate = false;
		            }
            	}
            }
            if (document.isSynchronized() ) {
            	// if synchronized always download the content asynchronously
                if (!contentExists || contentOutOfDate)
                {
                    // delete old content
                    if (contentExists && contentLastModified != null) 
                    {
                		// Old content is deleted first only when its date is known. Otherwise the
                		// download is queued without a delete.
                		logger.debug(String.format("Deleting out of date synchronized document contents for %s (downloaded on %s but modified on %s)", document.getName(), contentLastModified.toString(), document.getModifiedDate().toString()));
                        document.deleteContent();
                    }

                    logger.debug("Synchronized document {} contents {}, requesting download of content", document.getName(), (!contentExists) ? "does not exist" : "is out of date");
                    // The download is always queued at Low priority, whatever priority the
                    // metadata task had.
                    ContentTask task = new ContentTask(document, QueuePriority.Low,ContentTaskType.DocumentDownload, null);
                    repositoryConnection.queue(task);
                }
            } // End checkContent for sync files 
            else if (contentExists && contentOutOfDate)
            {
                // The cached content of an unsynchronized document is out of date;
                // just delete the content since we can re-download it if needed.
                logger.debug("Deleting out of date cached document contents for {}", document.getName());
                // An unsynchronized document's stale content is only removed, never re-downloaded
                // here. Missing content is not fetched.
                document.deleteContent();
            }
        	
        	// The old-id mapping is removed only after a completed check, not after any of the
        	// early returns above.
        	VersionHandler.removeOldObjectIdForNewVersionedDocument(document.getId());
        }
    }
    
    /**
     * Queries the passed in session for shared objects
     * @param session  - Session used to query repo
     * @return List<CmisObject> - List of shared objects
     */
    private static List<CmisObject> queryRepoForSharedFolders(Session session) {

           OperationContext defaultContext = session.getDefaultContext();

           // These flags are set on the shared default context and remain set for later users of
           // the session.
           defaultContext.setIncludeAcls(true);
           defaultContext.setIncludeAllowableActions(true);

           // Versions are not searched. Every result page is read here, so the whole query cost is
           // paid before any object is synced.
           ItemIterable<CmisObject> results = session.queryObjects("mcm:share", null, false, defaultContext);

           List<CmisObject> sharedChildren = new ArrayList<CmisObject>();
           for (CmisObject cmisObject : results) {
                  sharedChildren.add(cmisObject);
           }
           return sharedChildren;

    }

}
