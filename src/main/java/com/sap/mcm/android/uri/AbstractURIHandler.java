/*
 * Turns a URI's repository, object id and path query parameters into an McmObject that subclasses
 * then act on. executeAction picks the repository, handles a URI with neither id nor path, then
 * looks the object up locally, by path segments or by id. If that fails and the device is
 * connected, it asks the repository session and syncs a found object into the local store.
 * Failures are recorded as a string resource id in errorMessage, often with mcmObject set to a
 * root folder so navigation still has a target. Neither field is reset when executeAction starts,
 * so a second call begins with the state the first one left.
 */
package com.sap.mcm.android.uri;

import android.app.Activity;
import android.net.Uri;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.MetadataSyncEngine;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.sync.impl.QueuePriority;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.util.CmisUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;

public abstract class AbstractURIHandler implements IURIHandler {
	
	private static final Logger logger = LogManager.getLogger(AbstractURIHandler.class);
	
	protected Activity activity;
	private ArrayList<String> objectIds;
	protected IURIHandlerListener uriHandlerListener;
	protected RepositoryConnection repoConnection;
	protected McmRepository repository;
	protected McmObject mcmObject;
	private MetadataSyncEngine metadataSyncEngine;
	/**
	 * String resource id of the last error; 0 means none has been set.
	 */
	private int errorMessage;
	private Session currentRepoSession;
	
	public AbstractURIHandler(Activity activity, IURIHandlerListener uriHandlerListener) {
		this.objectIds = new ArrayList<String>();
		this.activity =  activity;
		this.uriHandlerListener = uriHandlerListener;
	}
		
	/**
	 * The return value alone does not tell whether an object was found: an object found in the
	 * local store leaves result false, while the fallback branches return true. Subclasses decide
	 * by checking mcmObject and isErrorMessageSet instead.
	 */
	@Override
	public boolean executeAction(Uri uri) {
		boolean result = false;
		String objectId = null;
		try {			
			logger.info("URL is valid, execution of the action starts", uri.toString());
			objectId = uri.getQueryParameter(URIConstants.OBJECT_ID);
			String repoId =  uri.getQueryParameter(URIConstants.REPO_ID);
			String path = uri.getQueryParameter(URIConstants.PATH);
			
			// Returns with mcmObject still null and no error set, so subclasses publish the
			// corporate root navigation event.
			if (URIConstants.CORPORATE_REPO.equals(repoId)) {
				// Corporate repository is not resolved here
				result = true;
				return result;
			} else {
				// For an unknown id, getRepository falls back to MyDocuments and already sets
				// mcmObject to its root folder, which the mcmObject check below returns on.
				repository = getRepository(repoId);
				
				//In case URI has no path and no objectId
				checkForObjectIdandPath (objectId, path);				
				
				// Reached when repoId is null, or when it is unknown and no MyDocuments repository
				// exists; getRepository has already set the error.
				if (repository == null) {
					result = true;
					return result;
				} else if (mcmObject != null) {
					//A fallback root folder has already been chosen
					result = true;
					return result;
				} else {
					// The connection and sync engine are only created once a repository is known
					// and no fallback object has been chosen.
					repoConnection = RepositoryManager.getInstance().getConnection(repository.getId());	
					metadataSyncEngine = new MetadataSyncEngine(repoConnection);
				}
				
				// An object id takes precedence; the path is only used when the id is missing.
				if (path != null && objectId == null) {
					//In case there is no objectId in the URI the path has to be absolute
					if(!path.startsWith("/")) {
						result = true;
						mcmObject = repository.getRootFolder();
						logger.error("URL is not correct because user name  in the path does not start with '/'");
						setErrorMessage(R.string.error_item_not_found);
						return result;
					}
					
					//if repository is MyDocuments then prepend username in the given path
					path = adjustPath(path);
					
					//fetching objectId from the local DB from Cache and then server, if not found in local Db.
					List<String> paths = Arrays.asList(path.split("/"));
					// "/USER/abc/answer.pdf" splits into ["", "USER", "abc", "answer.pdf"], so the
					// search starts with "abc" under the root folder and then "answer.pdf" inside
					// it. A one-segment path such as "/abc" gives size 2 and goes straight to the
					// server.
					if (paths.size() > 2) {
						mcmObject = fetchLocalObjectByPath(paths, repository.getRootFolder(), paths.get(2));
					}

					if (mcmObject == null) {
						if (!ApplicationManager.getInstance().isNetworkConnected()) {
							logger.error("Device is not connected and the object could not be found in the local DB");
							setErrorMessage(R.string.no_connection);
							return result;
						}
						currentRepoSession = repoConnection.getSession();
						// Lets the server resolve the full path to an id; an unknown path throws
						// CmisObjectNotFoundException, handled by the first catch.
						objectId = currentRepoSession.getObjectByPath(path).getId();
					}				
				}

				// Null here means there was no path, or the path lookup went to the server, so
				// objectId is now set either way.
				if (mcmObject == null) {
					mcmObject = repository.getMcmObject(objectId);
					
					if (mcmObject == null) {
						objectIds.clear();
						//call server if the device is connected else error
						if (!ApplicationManager.getInstance().isNetworkConnected()) {
							logger.error("Device is not connected and the object could not be found in the local DB");
							setErrorMessage(R.string.no_connection);
							return result;
						} else {  
							RepositoryConnection repositoryConnection = RepositoryManager.getInstance()
																		.getConnection(repository.getId());
							CmisObject cmisObject = CmisUtil.fetchObjectFromServer(objectId, repository, repositoryConnection);
							if (cmisObject == null) {
								//Not able to find object in the local and in the server
								//set the root folder to handle navigation 
								mcmObject = repository.getRootFolder();
								logger.error("Failed to find object in the server too but repository passed is correct");
								setErrorMessage(R.string.error_item_not_found);
								return result; 
							} else {
								ArrayList<String> objectIds = new ArrayList<String>();
								objectIds.add(objectId);
								// Syncs the fetched object into the local store so that
								// getMcmObject on the next lines can return it.
								Iterable<CmisObject> remoteObjects = CmisUtil.getCmisObjects(McmObjectType.Folder,
										objectIds, repoConnection.getSession());

								metadataSyncEngine.syncObjects(objectIds, McmObjectType.Folder, remoteObjects,
										QueuePriority.High,	MetadataTaskType.ObjectRefresh);
								mcmObject = repository.getMcmObject(objectId);
								logger.info("Object {} has been found in the server", mcmObject.getName());
								result = true;
							}
						}
					}
					
				}
				Thread.sleep(250);
				
				return result;
			}
		} catch (CmisObjectNotFoundException e) {
			//Could not find in the local as well as in the server
			logger.error("Object not found in the server", objectId);
			setErrorMessage(R.string.error_item_not_found);
			return result;
		} catch (Exception e) {
			setErrorMessage(R.string.error_repository_not_found);
			logger.error("Error in execution of the action", e);
			return result;
		}
	}
	
	private boolean checkifCorpOrShareRepoForPathNavigation () {
		boolean result = false;
		if (repository.getRepositoryType().equals(McmRepositoryType.PublicDocuments)) {
			//use the root folder of the public repository
			mcmObject = repository.getRootFolder();
			result  = true;
		} else if (repository.getRepositoryType().equals(McmRepositoryType.CorporateDocuments)) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void postExecuteAction() {
		// override this method in child classes to add extra action after execute action
	}
	
	/**
	 * If the repository is null, this overwrites the message set by getRepository. Otherwise the
	 * root folder becomes the fallback target, so executeAction returns true before making any
	 * connection.
	 */
	private void checkForObjectIdandPath (String objectId, String path) {
		if(objectId == null && path == null) {
			if (repository != null) {
				// In case there is no object Id and path
				mcmObject = repository.getRootFolder();
				setErrorMessage(R.string.error_item_not_found);
			} else {
				setErrorMessage(R.string.error_could_not_process_url);
			}
		}
	}
	
	/**
	 * Only changes MyDocuments paths. Example with user name "user1": "/abc/Answer.pdf" fails the
	 * prefix check and becomes "/USER1/abc/answer.pdf"; the rest of the path is returned
	 * lower-cased.
	 */
	private String adjustPath (String path) throws ApplicationLockedException {
		String adjustedPath = path;
		String userName = RepositoryManager.getInstance().getUserName();
		String lowerCasePath = path.toLowerCase(Locale.getDefault());		
		if(repository.getRepositoryType().equals(McmRepositoryType.MyDocuments)) {
			if(!lowerCasePath.startsWith(File.separator + userName)) {
				// path: /abc/answer.pdf -> /USERNAME/abc/answer.pdf
				adjustedPath =  File.separator + userName.toUpperCase(Locale.getDefault()) + lowerCasePath;
			}
		}
		return adjustedPath;
	}
	
	/**
	 * Tries the keyword names first, then a plain repository id, then falls back to MyDocuments
	 * with its root folder and an error message. The caller still gets a non-null repository in
	 * that last case.
	 */
	protected McmRepository getRepository (String repoId) {
		McmRepository repository = null;
		if (repoId == null) {
			setErrorMessage(R.string.error_could_not_process_url);
		} else {
			repository  = mapAndGetRepositoryForKeyWords(repoId);
			if (repository == null) {
				repository = McmRepositoryFactory.getRepository(repoId);
			}
			
			if (repository == null) {
				repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.MyDocuments);
				if (repository != null) {
					mcmObject = repository.getRootFolder();
				}
				setErrorMessage(R.string.error_repository_not_found);
			} 
		}
		return repository;
	}
	
	private McmRepository mapAndGetRepositoryForKeyWords(String repoId) {
		McmRepository repository = null;
		McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
		if (URIConstants.MY_DOCUMENTS_REPO.equals(repoId)) {
			repository = repositories.getByType(McmRepositoryType.MyDocuments);
		} else if (URIConstants.CORPORATE_REPO.equals(repoId)) {
			repository = repositories.getByType(McmRepositoryType.CorporateDocuments);
		} else if (URIConstants.SHARE_REPO.equals(repoId)){
			repository = repositories.getByType(McmRepositoryType.PublicDocuments);
		}
		return repository;
	}
	
	/**
	 * Resolves the path on the server and maps the result to a local folder or document by its
	 * CMIS base type. Any other base type, or an ApplicationLockedException, yields null.
	 */
	protected McmObject getObjectByPath(String path, String repoId) {
		McmObject mcmObject = null;
		try {
			Session session = RepositoryManager.getInstance().getConnection(repoId).getSession();
			CmisObject cmisObject = session.getObjectByPath(path);
			McmRepository repository = McmRepositoryFactory.getRepository(repoId);
			if (BaseTypeId.CMIS_FOLDER == cmisObject.getBaseTypeId()) {
				mcmObject = repository.getFolder(cmisObject.getId());
			} else if (BaseTypeId.CMIS_DOCUMENT == cmisObject.getBaseTypeId()) {
				mcmObject = repository.getDocument(cmisObject.getId());
			}
		} catch (ApplicationLockedException e) {
			logger.error("Error while getting object by path", e);
		}
		return mcmObject;
	}
	
	@Override
	public int getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(int errorMessage) {
		this.errorMessage = errorMessage;
	}	
	
	/**
	 * Relies on 0 meaning that no message has been set.
	 */
	@Override
	public boolean isErrorMessageSet() {
		boolean result = false;
		if (errorMessage != 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Matches one path segment per level, starting at parentFolder, and recurses into each match
	 * until the last segment. The next segment is found with paths.indexOf, and every match before
	 * the last is cast to McmFolder. Returns null as soon as a segment has no child of that name.
	 */
	public McmObject fetchLocalObjectByPath(List<String> paths, McmFolder parentFolder, String searchedPath) {		
		McmObject mcmObject = repository.getMcmObjectByName(parentFolder, searchedPath);
				
		if (mcmObject != null) {
			int location = paths.indexOf(searchedPath) + 1;
			if (location < paths.size()) {
				String newSearchedPath = paths.get(location);
				McmFolder newParentFolder = (McmFolder) mcmObject;
				mcmObject = fetchLocalObjectByPath(paths, newParentFolder, newSearchedPath);
			}
		}
		return mcmObject;
	}
}
