/*
 * Represents one document repository on the device: it holds its id, name, type and root and
 * settings folder ids, and passes most queries and lifecycle calls to the metadata persistence
 * from PersistenceFactory, always scoped by the repository id. Display names come from localized
 * strings chosen by repository type and server age. Extension values are stored as strings keyed
 * per repository, and typed getters parse them and fall back to a default. Because every lookup,
 * extension call and delete uses the id field, setId must be called before any of them.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.persistence.PersistenceFactory;

import java.util.List;
import java.util.Map;

/**
 * Concrete implementation of {@link McmRepository}.
 */
public class McmRepositoryImpl implements McmRepository {
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the root folder.
	 */
	protected static final String ROOT_FOLDER_NAME = "root";
	
	/**
	 * The name of the settings folder.
	 */
	private static final String SETTINGS_FOLDER_NAME = ".settings";
	
	/**
	 * Text indicating true.
	 */
	private static final String TRUE = "true";
	
	/**
	 * Scoping key passed as the repository argument to every persistence call; a null here makes
	 * all lookups and extension reads run against no repository.
	 */
	private String id;
    private String name;
    private McmRepositoryType repositoryType;
    private String settingsFolderId;
    private String rootFolderId;
    private String anonymousPrincipalId;
    /**
     * Kept in memory only on this instance; the setter also writes it to the global settings.
     */
    private String productVersion;

    /* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getName()
	 */
    public String getName() {
		return name;
	}
    
    /**
     * Sets the name of the repository.
     */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDisplayNameShort() {
		// MyDocuments always gets a fixed localized label, PublicDocuments gets the "public" or
		// "shared" label depending on the server version check, and any other type falls back to
		// name, which may be null.
		if (this.repositoryType == McmRepositoryType.MyDocuments) {
			return ApplicationManager.getInstance().getString(R.string.repository_type_mydocuments_short);
		}
		else if (repositoryType == McmRepositoryType.PublicDocuments)
			if (ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
				return ApplicationManager.getInstance().getString(R.string.repository_type_public_documents_short);
			}
			else {
				return ApplicationManager.getInstance().getString(R.string.repository_type_shared_documents_short);
			}
		else {
			return name;
		}
	}

	@Override
	public String getDisplayNameLong() {
		// Same selection as getDisplayNameShort but with the long string resources; keep both
		// methods in step when adding a type.
		if (this.repositoryType == McmRepositoryType.MyDocuments) {
			return ApplicationManager.getInstance().getString(R.string.repository_type_mydocuments_long);
		}
		else if (repositoryType == McmRepositoryType.PublicDocuments)
			if (ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
				return ApplicationManager.getInstance().getString(R.string.repository_type_public_documents_long);
			}
			else {
				return ApplicationManager.getInstance().getString(R.string.repository_type_shared_documents_long);
			}
		else {
			return name;
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getId()
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the ID of the repository.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getRepositoryType()
	 */
	public McmRepositoryType getRepositoryType() {
		return repositoryType;
	}

	/**
	 * Sets the type of the repository.
	 */
	public void setRepositoryType(McmRepositoryType repositoryType) {
		this.repositoryType = repositoryType;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getRootFolderId()
	 */
	public String getRootFolderId() {
		// Only an empty, non-null id on a PublicDocuments repository is mapped: for example
		// PublicDocuments with "" gives "shared", MyDocuments with "" gives "", and null stays
		// null for every type.
		if (getRepositoryType() == McmRepositoryType.PublicDocuments && rootFolderId != null && rootFolderId.isEmpty()) {
			return "shared";
		}
		else {
			return rootFolderId;
		}
	}

	/**
	 * Sets the ID of the root folder.
	 */
	public void setRootFolderId(String rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSettingsFolderId()
	 */
	public String getSettingsFolderId() {
		return settingsFolderId;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSettingsFolder()
	 */
	public McmFolder getSettingsFolder() {
		// Skips the persistence query and returns null when the settings folder id is null or
		// empty.
		return !containsSettingsFolder() ? null : getFolder(settingsFolderId);
	}

	/**
	 * Sets the ID of the settings folder.
	 */
	public void setSettingsFolderId(String settingsFolderId) {
		this.settingsFolderId = settingsFolderId;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#containsSettingsFolder()
	 */
	public boolean containsSettingsFolder() {
	    // An empty string counts as no settings folder, the same as null.
	    return settingsFolderId != null && settingsFolderId.length() > 0;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getRootFolder()
	 */
	public McmFolder getRootFolder() {
		// The null test reads the raw field, but the lookup goes through getRootFolderId so that
		// an empty PublicDocuments id is looked up as "shared".
		return (rootFolderId == null) ? null : getFolder(getRootFolderId());
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getAnonymousPrincipalId()
	 */
	public String getAnonymousPrincipalId() {
		return anonymousPrincipalId;
	}

	/**
	 * Sets the ID of the anonymous principal.
	 */
	public void setAnonymousPrincipalId(String anonymousPrincipalId) {
		this.anonymousPrincipalId = anonymousPrincipalId;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getFolder(java.lang.String)
	 */
	public McmFolder getFolder(String folderId) {
		// Looks up by folder id within this repository only, so the same folder id in another
		// repository is not returned.
		return PersistenceFactory.getMetadataPersistence().getFolder(id, folderId);
	}
	
	@Override
	public McmFolder getFolderByLocalId(String localFolderId){
		// Uses the device-side folder id rather than the server id, still scoped to this
		// repository.
		return PersistenceFactory.getMetadataPersistence().getFolderByLocalId(id, localFolderId);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSynchronizedFolders(boolean)
	 */
	@Override
	public List<McmFolder> getSynchronizedFolders(boolean skipChildrenOfUploadPendingFolders) {
		// The flag is passed through unchanged; this method adds no filtering of its own.
		return PersistenceFactory.getMetadataPersistence().getSynchronizedFolders(id, skipChildrenOfUploadPendingFolders);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getUploadPendingFolders(boolean)
	 */
	@Override
	public List<McmFolder> getUploadPendingFolders(boolean includeFoldersWithPendingDocuments) {
		return PersistenceFactory.getMetadataPersistence().getUploadPendingFolders(id, includeFoldersWithPendingDocuments);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getDeletePendingObjects()
	 */
	@Override
	public List<McmObject> getDeletePendingObjects() {
		// Returns both folders and documents awaiting deletion, as McmObject.
		return PersistenceFactory.getMetadataPersistence().getDeletePendingObjects(id);
	}
		
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getDocument(java.lang.String)
	 */
	public McmDocument getDocument(String documentId) {
		return PersistenceFactory.getMetadataPersistence().getDocument(id, documentId);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSynchronizedDocuments(boolean)
	 */
	@Override
	public List<McmDocument> getSynchronizedDocuments(boolean skipChildrenOfUploadPendingFolders) {
		return PersistenceFactory.getMetadataPersistence().getSynchronizedDocuments(id, skipChildrenOfUploadPendingFolders);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSynchronizedDocumentsByClassification(java.lang.String)
	 */
	@Override
	public List<McmDocument> getSynchronizedDocumentsByClassification(String classification) {
		return PersistenceFactory.getMetadataPersistence().getSynchronizedDocumentsByClassification(id, classification);
	}
	
    /**
     * Creates the root folder.
     */
	public void createRootFolder() {
		// Builds the root folder from this repository's current fields, so id, type, root folder
		// id and, for corporate repositories, the pushedContent extension must be set before
		// calling.
		McmFolderImpl rootFolder = new McmFolderImpl();
		rootFolder.setRepositoryId(getId());	
		// Goes through getRootFolderId, so an empty PublicDocuments root id is stored as "shared".
		rootFolder.setId(getRootFolderId());	
		if (getRepositoryType() == McmRepositoryType.PublicDocuments && getRootFolderId() != null && getRootFolderId().isEmpty()) {
			final String id = "shared";
			rootFolder.setId(id);
		}
		rootFolder.setName(ROOT_FOLDER_NAME);
		// Only CorporateDocuments roots copy the pushedContent extension into the synchronized
		// flag; other types do not set the flag here.
		if (getRepositoryType() == McmRepositoryType.CorporateDocuments ) {
			rootFolder.setSynchronized(isPushed());
		}
		// Writes the new folder to storage; calling this twice for the same repository attempts a
		// second insert of the same root id.
		rootFolder.create();
	}
	
    /**
     * Creates the settings folder.
     */
	public void createSettingsFolder() {
		// The settings folder is always flagged as synchronized and settings-related, whatever the
		// repository type.
		McmFolderImpl settingsFolder = new McmFolderImpl();
		settingsFolder.setRepositoryId(getId());	
		settingsFolder.setId(getSettingsFolderId());
		settingsFolder.setName(SETTINGS_FOLDER_NAME);
		settingsFolder.setSynchronized(true);
		settingsFolder.setSettingsRelated(true);
		settingsFolder.create();
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#create()
	 */
	public void create() {
		// Stores only the repository record; the root and settings folders are created separately
		// through createRootFolder and createSettingsFolder.
		PersistenceFactory.getMetadataPersistence().addRepository(this);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#update()
	 */
	public void update() {
		PersistenceFactory.getMetadataPersistence().updateRepository(this);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#delete()
	 */
	public void delete() {		
		// Removes the repository record, then its extensions and then its stored content; the
		// extension step uses the id field, so id must not be cleared before this call.
		PersistenceFactory.getMetadataPersistence().deleteRepository(this);		
		PersistenceFactory.getMetadataPersistence().deleteRepositoryExtensions(id);
		PersistenceFactory.getContentPersistence().deleteRepositoryContents(this);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#isSharingUploadAllowed()
	 */
	@Override
	public boolean isSharingUploadAllowed() {
		// The sharing.* getters read server-provided extensions and return false, 0 or null when a
		// key is missing.
		return getExtensionBool("sharing.uploadAllowed", false);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSharingMaxFileSize()
	 */
	@Override
	public long getSharingMaxFileSize() {
		return getExtensionLong("sharing.maxFileSize", 0);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSharingBaseUrl()
	 */
	@Override
	public String getSharingBaseUrl() {
		return getExtension("sharing.baseURL");
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSharingMaxExpirationDays()
	 */
	@Override
	public int getSharingMaxExpirationDays() {
		return getExtensionInt("sharing.maxExpirationDays", 0);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSharingDefaultExpirationDays()
	 */
	@Override
	public int getSharingDefaultExpirationDays() {
		return getExtensionInt("sharing.defaultExpirationDays", 0);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getSharingMinPasswordLength()
	 */
	@Override
	public int getSharingMinPasswordLength() {
		return getExtensionInt("sharing.minPasswordLength", 0);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getExtension(java.lang.String)
	 */
	@Override
	public String getExtension(String key) {
		// Returns the raw string; the typed getters below treat a null result as a missing key.
		return PersistenceFactory.getMetadataPersistence().getRepositoryExtension(id, key);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getExtensionInt(java.lang.String, int)
	 */
	@Override
	public int getExtensionInt(String key, int defaultValue) {
		// Starts from the default so that a missing or unparsable value both yield it: "30" gives
		// 30, while "abc", "" or a value beyond the int range gives defaultValue.
		int value = defaultValue;
		String s = getExtension(key);
		if (s != null) {
			try {
				value = Integer.parseInt(s);
			}
			catch (Exception e) {				
			}
		}
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getExtensionLong(java.lang.String, long)
	 */
	@Override
	public long getExtensionLong(String key, long defaultValue) {
		// Same pattern as getExtensionInt with the long range: "10485760" gives 10485760, "1.5"
		// gives defaultValue.
		long value = defaultValue;
		String s = getExtension(key);
		if (s != null) {
			try {
				value = Long.parseLong(s);
			}
			catch (Exception e) {				
			}
		}
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getExtensionBool(java.lang.String, boolean)
	 */
	@Override
	public boolean getExtensionBool(String key, boolean defaultValue) {
		boolean value = defaultValue;
		String s = getExtension(key);
		if (s != null) {
			try {
				// Boolean.parseBoolean never throws and returns false for anything but "true" in
				// any case, so the default applies only when the key is missing: "yes" gives false
				// even if defaultValue is true.
				value = Boolean.parseBoolean(s);
			}
			catch (Exception e) {				
			}
		}
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getExtensions()
	 */
	@Override
	public Map<String, String> getExtensions(){
		return PersistenceFactory.getMetadataPersistence().getRepositoryExtensions(id);
	}
	
	/**
	 * Adds an extension with the specified key and value.
	 * @param key The key of the extension to add.
	 * @param value The value of the extension to add.
	 */
	public void addExtension(String key, String value) {
		PersistenceFactory.getMetadataPersistence().addRepositoryExtension(id, key, value);
	}

	/**
	 * Updates the value of the extension with the specified key.
	 * @param key The key of the extension to update.
	 * @param value The value of the extension to update.
	 */
	public void updateExtension(String key, String value) {
		PersistenceFactory.getMetadataPersistence().updateRepositoryExtension(id, key, value);	
	}
	
	/**
	 * Deletes the extension with the specified key.
	 * @param key The key of the extension to delete.
	 */
	public void deleteExtension(String key) {
		PersistenceFactory.getMetadataPersistence().deleteRepositoryExtension(id, key);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Formats as "name (id)"; null fields print as the text "null".
		return (name + " (" + id + ")");
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#setProductVersion(java.lang.String)
	 */
	@Override
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
		
		// The key does not include the repository id, so the stored setting always holds the value
		// from the most recent call on any repository.
		SettingsManager.getInstance().setString("server.product.version", productVersion);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getProductVersion()
	 */
	@Override
	public String getProductVersion() {
		return this.productVersion;
	}
        
    /* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getUploadPendingDocuments(java.lang.String)
	 */
    @Override
	public List<McmDocument> getUploadPendingDocuments(String folderId) {
        return PersistenceFactory.getMetadataPersistence().getUploadPendingDocuments(id, folderId);
    }

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepository#getUpdatePendingDocuments(java.lang.String)
	 */
    @Override
	public List<McmDocument> getUpdatePendingDocuments(String folderId) {
    	return PersistenceFactory.getMetadataPersistence().getUpdatePendingDocuments(id, folderId);
    }

    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#getMcmObject(java.lang.String)
     */
    @Override
    public McmObject getMcmObject(String objectId) {
        // Folders are checked first, so an id that matches both a folder and a document resolves
        // to the folder; null is returned when neither matches.
        McmObject object = PersistenceFactory.getMetadataPersistence().getFolder(id, objectId);
    	
        if(object == null) {
            object = PersistenceFactory.getMetadataPersistence().getDocument(id, objectId);
        }

        return object;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#isPushed()
     */
    @Override
    public boolean isPushed(){
    	// Missing extension means not pushed; the match is case-insensitive, so "TRUE" and "True"
    	// also count.
    	String pushedContentStringValue = getExtension("pushedContent");
    	return (pushedContentStringValue != null && pushedContentStringValue.equalsIgnoreCase(TRUE));
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#getMcmObjectByName(com.sap.mcm.android.model.McmFolder, java.lang.String)
     */
    @Override
    public McmObject getMcmObjectByName(McmFolder parent, String childName) {
        // The lookup is keyed by the parent folder alone; this repository's id is not passed.
        return PersistenceFactory.getMetadataPersistence().getFolderChildrenByName(parent, childName);
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#getUnreadDocumentsCount()
     */
    @Override
    public int getUnreadDocumentsCount() {
        return PersistenceFactory.getMetadataPersistence().getUnreadDocumentsCount(id);
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#markAllDocumentsAsRead()
     */
    @Override
    public void markAllDocumentsAsRead() {
    	// The flag true marks documents as read; markAllDocumentsAsUnread passes false to the same
    	// call.
    	PersistenceFactory.getMetadataPersistence().markAllDocumentsAsReadOrUnread(id, true);
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#markAllDocumentsAsUnread()
     */
    @Override
    public void markAllDocumentsAsUnread() {
    	PersistenceFactory.getMetadataPersistence().markAllDocumentsAsReadOrUnread(id, false);
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#getDocumentWithIdLike(java.lang.String)
     */
    @Override
    public McmDocument getDocumentWithIdLike(String id) {
    	// The parameter hides the field, so this.id supplies the repository scope and id is the
    	// document id pattern.
    	return PersistenceFactory.getMetadataPersistence().getDocumentWithIdLike(this.id, id);
    }
    
    /* (non-Javadoc)
     * @see com.sap.mcm.android.model.McmRepository#getDocumentByVersionId(java.lang.String)
     */
    public McmObject getDocumentByVersionId(String versionSeriesId) {
    	// Matches on the version series id, not the document id, within this repository.
    	return PersistenceFactory.getMetadataPersistence().getDocumentByVersionId(id, versionSeriesId);
    }
}
