/*
 * Keeps the state that folders and documents have in common as plain fields behind the McmObject
 * accessors: identity and location ids, authorship and dates, local pending-change flags and
 * server permission flags. The repository is held only by id and is resolved through
 * McmRepositoryFactory when asked for. Renaming to avoid clashes is split in two: this class finds
 * the parent folder and checks its children, and the subclass's setNextName produces each next
 * candidate name.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;

import java.util.Date;

/**
 * The fields and behaviour shared by folders and documents. The subclasses persist themselves
 * through the metadata persistence (create, update, delete, reload), which maps every field
 * here to and from its database row.
 */
public abstract class McmObjectImpl implements McmObject {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String localId;
	/**
	 * May be null; isNameTakenIn then tells siblings apart by reference only, and toString prints
	 * id=null.
	 */
	private String id;
	/**
	 * With parentId it locates the folder whose children generateUniqueIncrementedName checks; if
	 * either is null, or the repository lookup finds nothing, no clash check is made.
	 */
	private String repositoryId;
	private String parentId;
	private String name;
	private String description;
	/**
	 * getCreatedDate and getModifiedDate return the stored Date objects themselves, so a caller
	 * changing a returned Date changes this object's value.
	 */
	private Date createdDate;
	private String createdBy;
	private Date modifiedDate;
	private String modifiedBy;
	private String changeToken;

	private boolean updatePending;
	private boolean deletePending;
	private boolean uploadPending;
	private boolean settingsRelated;
	/**
	 * Named synchronizedStatus because synchronized is a reserved word in Java; it is read and
	 * written through isSynchronized and setSynchronized.
	 */
	private boolean synchronizedStatus;

	private boolean deleteObjectAllowed;
	private boolean createChildFolderAllowed;
	private boolean moveObjectAllowed;
	private boolean updatePropertiesAllowed;

	/**
	 * Protected so subclasses can assign loaded properties directly; it stays null until they or
	 * setProperties set it.
	 */
	protected McmObjectProperties properties;

	/**
	 * Turns the name into the next candidate in its numbering, e.g. "Report" into "Report 2".
	 */
	protected abstract void setNextName();

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Looked up by id on each call, so it is null while the repository is not known locally.
	 */
	@Override
	public McmRepository getRepository() {
		return McmRepositoryFactory.getRepository(repositoryId);
	}

	@Override
	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	@Override
	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	@Override
	public String getChangeToken() {
		return changeToken;
	}

	public void setChangeToken(String changeToken) {
		this.changeToken = changeToken;
	}

	@Override
	public boolean isUpdatePending() {
		return updatePending;
	}

	public void setUpdatePending(boolean updatePending) {
		this.updatePending = updatePending;
	}

	@Override
	public boolean isDeletePending() {
		return deletePending;
	}

	@Override
	public void setDeletePending(boolean deletePending) {
		this.deletePending = deletePending;
	}

	@Override
	public boolean isUploadPending() {
		return uploadPending;
	}

	public void setUploadPending(boolean uploadPending) {
		this.uploadPending = uploadPending;
	}

	@Override
	public boolean isSettingsRelated() {
		return settingsRelated;
	}

	public void setSettingsRelated(boolean settingsRelated) {
		this.settingsRelated = settingsRelated;
	}

	@Override
	public boolean isSynchronized() {
		return synchronizedStatus;
	}

	@Override
	public void setSynchronized(boolean synchronizedStatus) {
		this.synchronizedStatus = synchronizedStatus;
	}

	@Override
	public boolean isDeleteObjectAllowed() {
		return deleteObjectAllowed;
	}

	@Override
	public void setDeleteObjectAllowed(boolean deleteObjectAllowed) {
		this.deleteObjectAllowed = deleteObjectAllowed;
	}

	@Override
	public boolean isCreateChildFolderAllowed() {
		return createChildFolderAllowed;
	}

	@Override
	public void setCreateChildFolderAllowed(boolean createChildFolderAllowed) {
		this.createChildFolderAllowed = createChildFolderAllowed;
	}

	@Override
	public boolean isMoveObjectAllowed() {
		return moveObjectAllowed;
	}

	@Override
	public void setMoveObjectAllowed(boolean moveObjectAllowed) {
		this.moveObjectAllowed = moveObjectAllowed;
	}

	@Override
	public boolean isUpdatePropertiesAllowed() {
		return updatePropertiesAllowed;
	}

	@Override
	public void setUpdatePropertiesAllowed(boolean updatePropertiesAllowed) {
		this.updatePropertiesAllowed = updatePropertiesAllowed;
	}

	/**
	 * The properties held now, without loading; getProperties(true) loads them from the store.
	 */
	@Override
	public McmObjectProperties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(McmObjectProperties properties) {
		this.properties = properties;
	}

	/**
	 * Moves the name on with setNextName until no other object in the local parent folder carries
	 * it. Without a known parent folder the name is moved on once. Nothing
	 * is persisted here.
	 */
	@Override
	public void generateUniqueIncrementedName() {
		// This first step is unconditional, so the name changes even when the current one is free:
		// "Report" becomes "Report 2" although no sibling is called "Report".
		setNextName();

		McmRepository repository = getRepository();
		McmFolder parent = (repository == null || parentId == null) ? null : repository.getFolder(parentId);
		if (parent != null) {
			// Each pass tries the next candidate; the loop ends only when setNextName yields a
			// name that no sibling holds.
			while (isNameTakenIn(parent)) {
				setNextName();
			}
		}
	}

	/**
	 * A sibling counts only if it is another instance with an equal name (String.equals, so case
	 * matters) and not a copy of this object with the same non-null id.
	 */
	private boolean isNameTakenIn(McmFolder parent) {
		for (McmObject sibling : parent.getChildren()) {
			// With id "f1", a sibling instance also carrying "f1" is this object loaded again and
			// is ignored; with a null id, every other instance with the same name clashes.
			if (sibling != this && name.equals(sibling.getName()) && (id == null || !id.equals(sibling.getId()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Null fields print as null, so a new object named Report gives its type's string form
		// followed by "(Report, id=null)".
		return getObjectType() + "(" + name + ", id=" + id + ")";
	}
}
