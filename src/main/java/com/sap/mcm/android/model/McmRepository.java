/*
 * Declares a serializable repository with names and a type, and string extensions readable raw or
 * as int, long or boolean. It offers root and settings folders and lookups by id, local id,
 * version id, uuid, id pattern or name. Queries return pending, unread or synchronized items. Bulk
 * calls mark read state, and getters expose sharing limits. Lookups return the folder, document or
 * object types, so callers pick the accessor matching the kind they need.
 */
package com.sap.mcm.android.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface McmRepository extends Serializable {
	/**
	 * A fixed folder id constant; as an interface field it is implicitly static and final and
	 * shared by every implementation.
	 */
	public static final String SHARED_USER_ROOT_FOLDER_ID = "shared"; //$NON-NLS-1$
	
	String getId();
	String getName();
	String getDisplayNameShort();
	String getDisplayNameLong();
	Map<String, String> getExtensions();
	String getExtension(String extensionName);
	/**
	 * Each typed extension getter takes a caller-supplied default of its own result type.
	 */
	int getExtensionInt(String extensionName, int defaultValue);
	long getExtensionLong(String extensionName, long defaultValue);
	boolean getExtensionBool(String extensionName, boolean defaultValue);
	void setProductVersion(String productVersion);
	String getRootFolderId();
	boolean containsSettingsFolder();
	String getSettingsFolderId();
	McmRepositoryType getRepositoryType();
	boolean isPushed();
	String getProductVersion();
	List<McmObject> getDeletePendingObjects();
	
	McmFolder getFolder(String id);
	McmFolder getRootFolder();
	McmFolder getSettingsFolder();
	McmFolder getFolderByLocalId(String id);
	
	McmDocument getDocument(String id);
	/**
	 * Unlike getDocument, this lookup returns the broader McmObject type, so callers must check or
	 * cast before using document members.
	 */
	McmObject getDocumentByVersionId(String id);
	
	String getAnonymousPrincipalId();
	McmDocument getDocumentWithIdLike(String id);
	
	List<McmDocument> getUpdatePendingDocuments(String folderId);
	int getUnreadDocumentsCount();
	void markAllDocumentsAsRead();
	void markAllDocumentsAsUnread();
	/**
	 * Only this pending query takes a recursive flag; the document pending queries take a folder
	 * id instead.
	 */
	List<McmFolder> getUploadPendingFolders(boolean recursive);
	List<McmDocument> getUploadPendingDocuments(String folderId);
	List<McmDocument> getSynchronizedDocumentsByClassification(String classification);
	McmObject getMcmObject(String uuid);
	boolean isSharingUploadAllowed();
	long getSharingMaxFileSize();
	int getSharingMinPasswordLength();
	String getSharingBaseUrl();
	int getSharingDefaultExpirationDays();
	int getSharingMaxExpirationDays();
	McmObject getMcmObjectByName(McmFolder folder, String documentNameWithSequence);
	/**
	 * Both synchronized queries take one boolean: a flag on family members for folders and a
	 * subfolder search flag for documents.
	 */
	List<McmFolder> getSynchronizedFolders(boolean fetchFauilyMembers);
	List<McmDocument> getSynchronizedDocuments(boolean searchSubfolder);
}
