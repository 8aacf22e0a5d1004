/*
 * Fetches CMIS objects through a session and feeds them into the local metadata sync.
 * getCmisObjects and getCmisObject both set the session's default operation context to include
 * allowable actions, and to include ACLs only for PublicDocuments repositories. getCmisObjects
 * skips ids the server no longer has, using the private getObject. fetchObjectFromServer walks up
 * an object's parent chain recursively and syncs each parent folder from the top down; it stops at
 * a parent already stored locally, at the root, or at a share owned by another user
 * (checkIfShareFolder). checkIfCmisObjectExistsUnderParent deletes a local document when a
 * same-named object already exists in the target server folder.
 */
package com.sap.mcm.android.util;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceKey;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.MetadataSyncEngine;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.sync.impl.QueuePriority;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;

/**
 * Utility class for common CMIS operations. 
 */
public class CmisUtil
{		
	
	private static final Logger logger = LogManager.getLogger(CmisUtil.class);
	/**
	 * Retrieve metadata from the Cmis object as per the objectType.
	 * Objects that are not found on the server are skipped.
	 */
	public static Iterable<CmisObject> getCmisObjects(McmObjectType objectType, List<String> objectIds, Session session)
			throws ApplicationLockedException 
	{
		
		PerformanceManager.getInstance().startInterval(PerformanceKey.IntervalName.cmisGetString(objectIds), IntervalsType.HttpRequest);
		PerformanceManager.getInstance().stopInterval(PerformanceKey.IntervalName.cmisGetString(objectIds));
		
		// Sized for every id, but the result can be shorter because objects missing on the server
		// are left out.
		List<CmisObject> list = new ArrayList<CmisObject>(objectIds.size());
		
		for (String objectId: objectIds)
		{
			if (logger.isDebugEnabled())
			{
				// The session hash in hex shows which session issued each call.
				logger.debug("Calling CMIS getObject(\"{}\") on session {}", objectId, Integer.toHexString(session.hashCode()));
			}
			PerformanceManager.getInstance().startInterval(PerformanceKey.IntervalName.cmisGetString(objectIds), IntervalsType.HttpRequest);
			// The context flags and the repository lookup are applied again for each id, on the
			// context the session returns as its default.
			OperationContext defaultContext = session.getDefaultContext();
			defaultContext.setIncludeAllowableActions(true);
			McmRepository mcmRepository = McmRepositoryFactory.getRepositories().getById(session.getRepositoryInfo().getId());
			defaultContext.setIncludeAcls(mcmRepository.getRepositoryType() == McmRepositoryType.PublicDocuments);
			// Returns null instead of throwing when the server reports the object as not found.
			CmisObject remoteObject = getObject(session, objectId,defaultContext);
			PerformanceManager.getInstance().stopInterval(PerformanceKey.IntervalName.cmisGetString(objectIds));            
			if(remoteObject != null)
			{
				list.add(remoteObject);				
			}
		}  
		return list;
	}
	
	/**
	 * Unlike getCmisObjects, a missing object is not caught here: CmisObjectNotFoundException from
	 * session.getObject reaches the caller.
	 */
	public static CmisObject getCmisObject(String id, Session session) throws ApplicationLockedException
	{
		PerformanceManager.getInstance().startInterval("CMIS Get Object", IntervalsType.HttpRequest);
		OperationContext defaultContext = session.getDefaultContext();
		defaultContext.setIncludeAllowableActions(true);
		McmRepository mcmRepository = McmRepositoryFactory.getRepositories().getById(session.getRepositoryInfo().getId());
		defaultContext.setIncludeAcls(mcmRepository.getRepositoryType() == McmRepositoryType.PublicDocuments);
		CmisObject object = session.getObject(id,defaultContext);
		PerformanceManager.getInstance().stopInterval("CMIS Get Object");
		return object;
	}
	
	/**
	 * Check if a document being moved is a duplicate
	 * If so, delete the local document
	 * 
	 * @param connection the repository connection
	 * @param parentFolder the target parent folder
	 * @param documentToBeUpdated the local document
	 * @return true if the document exists under the parent and was deleted locally
	 */
	public static boolean checkIfCmisObjectExistsUnderParent(RepositoryConnection connection,
			Folder parentFolder, McmDocument documentToBeUpdated) 
	{
		
		// When offline, the server cannot be asked, so the local document is kept and false is
		// returned.
		if (!ApplicationManager.getInstance().isNetworkConnected())
		{
			return false;
		}
		try
		{
			// Looks the object up by the target folder's path plus the local document's name, so
			// only a same-named object under that folder counts as a duplicate.
			CmisObject documentObject = connection.getSession().getObjectByPath(
					parentFolder.getPath(), documentToBeUpdated.getName());
			if (documentObject != null)
			{
				documentObject.refresh();
				String parentFolderid = documentToBeUpdated.getParentId();
				McmFolder folder = documentToBeUpdated.getRepository().getFolder(parentFolderid);
				
				// If the local parent folder is not found, the document is not deleted, even
				// though a duplicate exists on the server.
				if (folder == null)
				{
					return false;
				}
				
				//Force a refresh of the parent folder children
				folder.refreshChildren(true, true);
				
				// The parent's children are refreshed first, and only then is the local copy
				// removed.
				documentToBeUpdated.delete();
				return true;
			}
			
			return false;
		} 
		catch (Exception e)
		{
			// Any failure, including the object not existing at that path, counts as "no
			// duplicate", so nothing is deleted.
			return false;
		}
	}
	
	/**
	 * With updateCompleteParentHierarchy false, the walk stops at the first parent that is already
	 * stored locally.
	 */
	public static CmisObject fetchObjectFromServer(String objectId, McmRepository repository, RepositoryConnection repoConnection) throws CmisObjectNotFoundException, ApplicationLockedException
	{	
		return fetchObjectFromServer(objectId, repository, false, repoConnection);
	}
	
	/**
	 * Example: document D sits in folder F, which is not local, and F sits in the local root R.
	 * D's parent F is unknown, so the method recurses on F. F's parent R is known, so R is synced.
	 * Back in the first call, F is synced. D is then returned. With updateCompleteParentHierarchy
	 * true, even known non-root parents are recursed into, so the chain is refreshed up to the
	 * root.
	 */
	public static CmisObject fetchObjectFromServer(String objectId, McmRepository repository, boolean updateCompleteParentHierarchy, RepositoryConnection repoConnection) throws CmisObjectNotFoundException, ApplicationLockedException
	{	
		logger.info("Fetching object {} from the server", objectId);
		Session currentRepoSession = repoConnection.getSession(); 
		MetadataSyncEngine metadataSyncEngine = new MetadataSyncEngine(repoConnection);
		// Fetched without the custom context; a not-found error is passed on to the caller.
		CmisObject cmisObject = currentRepoSession.getObject(objectId);
		String propertyValue = null;
		McmObject parentObject = null;
		// A folder names its single parent in PARENT_ID. A document's parent is taken from the
		// first entry of getParents, so for a multi-filed document only that first folder is
		// followed.
		if(cmisObject.getType().getBaseTypeId().equals(BaseTypeId.CMIS_FOLDER))
		{
			propertyValue = (String) cmisObject.getPropertyValue(PropertyIds.PARENT_ID);
			//Can be null if the folder has no parent
			if(propertyValue != null)
			{
				parentObject = repository.getMcmObject(propertyValue);
			}
		}
		else
		{
			Document document = (Document) cmisObject;
			List<Folder> parents = document.getParents();
			if (parents.size() > 0) 
			{
				Folder cmisParent = parents.get(0);
				propertyValue = cmisParent.getId();
				parentObject = repository.getMcmObject(propertyValue);
			}
			else
			{
				// A document with no parents is treated as a child of the local root;
				// propertyValue stays null, so the else branch cannot recurse.
				parentObject = repository.getRootFolder();
			}
		}
		// A parent counts as "reached" when it is known locally and either the flag is off or the
		// parent is the root.
		if(parentObject != null && (!updateCompleteParentHierarchy || parentObject.getId().equals(parentObject.getRepository().getRootFolderId())))
		{
			logger.info("Parent object is found in the db and object {} is being fetched", objectId);
			ArrayList<String> objectIds = new ArrayList<String>();
			objectIds.add(parentObject.getId());
			Iterable<CmisObject> remoteObjects = getCmisObjects(McmObjectType.Folder, objectIds, currentRepoSession);
			metadataSyncEngine.syncObjects(objectIds, McmObjectType.Folder, remoteObjects, QueuePriority.High, MetadataTaskType.ObjectRefresh);
		}
		else
		{
			//Do not try to fetch object for the parents which are shared
			if(!checkIfShareFolder(cmisObject, repository))
			{
				// A null parent id (a folder without a parent, or an unfiled document when no
				// local root exists) ends the walk with nothing synced.
				if(propertyValue != null)
				{
					// Recursing before syncing makes ancestors sync before this parent.
					fetchObjectFromServer(propertyValue, repository, updateCompleteParentHierarchy, repoConnection);
					ArrayList<String> objectIds = new ArrayList<String>();
					objectIds.add(propertyValue);
					Iterable<CmisObject> remoteObjects = getCmisObjects(McmObjectType.Folder, objectIds, currentRepoSession);
					metadataSyncEngine.syncObjects(objectIds, McmObjectType.Folder, remoteObjects, QueuePriority.High, MetadataTaskType.ObjectRefresh);
				}
			}
		}

		// The object fetched at the start is returned whichever branch ran.
		return cmisObject;
       }
	
	/**
	 * Only the not-found case is absorbed here; other CMIS errors propagate.
	 */
	private static CmisObject getObject(Session session, String objectId,
			OperationContext operationContext) {
		CmisObject object = null;
		try
		{
			object = session.getObject(objectId,operationContext);
		}
		catch(CmisObjectNotFoundException exp)
		{
			logger.info("object with id {} was deleted in the server", objectId, exp.getMessage());
		}
		return object;
	}
	
	/**
	 * Check if the document being fetched from server is child of folder that is shared
	 */
	public static boolean checkIfShareFolder(CmisObject cmisObject, McmRepository repository) throws ApplicationLockedException
	{
		boolean shared = false;
		// Only PublicDocuments repositories have shares, so every other repository type yields
		// false.
		if (McmRepositoryType.PublicDocuments.equals(repository.getRepositoryType())) 
		{ 
			if("mcm:share".equals(cmisObject.getType().getId()))
			{
				// Uses the connection registered for this repository in RepositoryManager, not the
				// caller's connection.
				RepositoryConnection repoConnection =  RepositoryManager.getInstance().getConnection(repository.getId()); 
				MetadataSyncEngine metadataSyncEngine = new MetadataSyncEngine(repoConnection);
				String sapOwner = (String) cmisObject.getPropertyValue("sap:owner");
				// A share owned by the signed-in user is not treated as shared, so
				// fetchObjectFromServer keeps walking up through it; for another owner, the root
				// folder is refreshed and the walk stops.
				if(!SettingsManager.getInstance().getString("User").equals(sapOwner)) 
				{
					ArrayList<String> objectIds = new ArrayList<String>();
					objectIds.add(repository.getRootFolderId());
					Iterable<CmisObject> remoteObjects = getCmisObjects(McmObjectType.Folder, objectIds, repoConnection.getSession());
					metadataSyncEngine.syncObjects(objectIds, McmObjectType.Folder, remoteObjects, QueuePriority.High, MetadataTaskType.ObjectRefresh);
					shared = true;
				}  
			}
		}
		return shared;
	}
 }
