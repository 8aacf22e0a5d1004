/*
 * Extends the object contract for containers. It offers child listings keyed by id or by local id,
 * creation of child documents and folders, and refresh with an in-progress check. It also covers
 * sharing state: an ACL, an owner, reader, contributor, administrator and member lists, expiry
 * date and days left, an upload flag, URL, password, secondary type ids and a delete time. The
 * sharing members come in getter and setter pairs, while the role lists are exposed read-only.
 */
package com.sap.mcm.android.model;

import java.util.Date;
import java.util.List;

public interface McmFolder extends McmObject {
	/**
	 * Two listings exist: one keyed by server id and one by local id.
	 */
	McmObjectList getChildren();
	McmObjectList getChildrenByLocalId();
	McmDocument createChildDocument(String name);
	McmFolder createChildFolder(String name);
	void refreshChildren(boolean forceRefresh, boolean flag);
	void addChild(McmObject mcmObject);
	boolean isRootFolder();
	/**
	 * Callers can check this before calling refreshChildren again.
	 */
	boolean isRefreshInProgress();
	void createSharedChildDocuments(List<McmDocument> sharedMcmDocumentsList);
	McmAcl getAcl();
	void setAcl(McmAcl aCLExtensionData);
	String getShareOwner();
	void setShareOwner(String string);
	List<McmAce> getContributerList();
	List<McmAce> getAdministratorList();
	List<McmAce> getReaderList();
	List<McmAce> getMembersList();
	boolean isPublicLinkAvailable();
	boolean isSharingDateExpired();
	Date getSharingExpiryDate();
	void setSharingExpiryDate(Date sharingExpiryDate);
	boolean isSharingUploadAllowed();
	void setSharingUploadAllowed(boolean sharingUploadAllowed);
	boolean isPublicFolder();
	boolean isPublicShare();
	String getShareOwnerDisplayText();
	/**
	 * Days left are returned as a long, and a separate method turns them into display text.
	 */
	long getDaysToSharingDateExpiry();
	String getDaysToSharingDateExpiryDisplayText(boolean displayDaysText);
	String getSharingUrl();
	String getSharingPassword();
	void setSharingPassword(String sharingPassword);
	String getSecondaryObjectTypeIds();
	void setSecondaryObjectTypeIds(String secondaryObjectTypeIds);
	Date getDeleteTime();
	void setDeleteTime(Date deleteTime);
	void updateSynchronizedRecursively(boolean synchronizedStatus);
}
