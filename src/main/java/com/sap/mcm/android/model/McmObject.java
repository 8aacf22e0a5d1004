/*
 * Declares the contract shared by folders and documents. It groups identity (uuid, local id, id),
 * repository and parent links, creation and modification dates and users, and a change token. It
 * adds pending-state flags and the lifecycle operations reload, update, delete and create.
 * Properties can be fetched with or without a refresh flag. A synchronized flag and per-object
 * permission flags each come as getter and setter pairs.
 */
package com.sap.mcm.android.model;

import java.io.Serializable;
import java.util.Date;

public interface McmObject extends Serializable {
	String getUuid();
	void setUuid(String uuid);
	
	/**
	 * The uuid is settable here, but the local id and id have no setters in this contract.
	 */
	String getLocalId();
	String getId();
	McmObjectType getObjectType();
	McmRepository getRepository();
	String getRepositoryId();
	String getName();
	void setName(String name);
	String getDescription();
	void setDescription(String description);
	String getParentId();
	Date getCreatedDate();
	String getCreatedBy();
	Date getModifiedDate();
	String getModifiedBy();
	String getChangeToken();
	
	/**
	 * Three pending flags can be read, but only delete-pending has a setter here.
	 */
	boolean isUpdatePending();
	boolean isDeletePending();
	boolean isUploadPending();
	boolean isSettingsRelated();
	void setDeletePending(boolean pending);
	
	/**
	 * reload reports its result as a boolean, while update, delete and create return nothing.
	 */
	boolean reload();
	void update();
	void delete();
	void create();
	
	McmObjectProperties getProperties();
	McmObjectProperties getProperties(boolean refresh);
	void setProperties(McmObjectProperties mcmObjectProperties);
	
	boolean isSynchronized();
	void setSynchronized(boolean synchronizedStatus);
	
	boolean isDeleteObjectAllowed();
	void setDeleteObjectAllowed(boolean deleteObjectAllowed);

	boolean isCreateChildFolderAllowed();
	void setCreateChildFolderAllowed(boolean createChildFolderAllowed);

	boolean isMoveObjectAllowed();
	void setMoveObjectAllowed(boolean moveObjectAllowed);

	boolean isUpdatePropertiesAllowed();
	void setUpdatePropertiesAllowed(boolean updatePropertiesAllowed);

	void generateUniqueIncrementedName();
	
}
