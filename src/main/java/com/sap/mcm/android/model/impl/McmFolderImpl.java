/*
 * Implements a folder of the content model on top of McmObjectImpl. Folder state such as sharing
 * settings, the ACL and secondary type ids lives in fields, while loading children, saving and
 * reloading go through the metadata persistence from PersistenceFactory. New children are built
 * locally with a time-based id and marked upload pending. A child belongs to this folder only
 * through the parent id that addChild writes, because getChildren reads children back from
 * persistence. Sync and delete-pending changes cascade down the tree, and the sharing expiry date
 * drives the day, hour and minute countdown texts built from Android resources.
 */
package com.sap.mcm.android.model.impl;

import android.content.res.Resources;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RequestChildrenRefreshEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmAce;
import com.sap.mcm.android.model.McmAcl;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.persistence.MetadataPersistence;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;

public class McmFolderImpl extends McmObjectImpl implements McmFolder {

    private static final long serialVersionUID = 1L;
    private static final String EMPTY_STRING = "";

    private static final Logger logger = LogManager.getLogger(McmFolderImpl.class);

    private String shareOwner;
    private String sharingPassword;
    /**
     * Null means the share never expires, and getDaysToSharingDateExpiryDisplayText then shows the
     * no-expiry text.
     */
    private Date sharingExpiryDate;
    private boolean sharingUploadAllowed;
    private McmAcl acl;
    private String secondaryObjectTypeIds;

    /**
     * Set to the current time when the folder becomes delete pending; it is not cleared when the
     * flag goes back to false.
     */
    private Date deleteTime;

    @Override
    public McmObjectType getObjectType() {
        return McmObjectType.Folder;
    }

    @Override
    public boolean isRootFolder() {
        // Only a folder with no parent id counts as root; a top-level folder has the root's id as
        // its parent and returns false.
        return (getParentId() == null);
    }

    @Override
    public String getSharingUrl() {
        String url = null;

        // A folder still waiting for upload has only a locally generated id, so no sharing URL is
        // built for it. Null is also returned when there is no repository or no base URL.
        if (!isUploadPending()) {
            McmRepository repository = getRepository();

            if (repository != null) {
                String sharingBaseURL = repository.getSharingBaseUrl();

                if (sharingBaseURL != null) {
                    // The id is appended directly, with no separator added here.
                    url = sharingBaseURL + getId();
                }
            }
        }
        return url;
    }

    @Override
    public String getSharingPassword() {
        return sharingPassword;
    }

    @Override
    public void setSharingPassword(String password) {
        sharingPassword = password;
    }

    @Override
    public Date getSharingExpiryDate() {
        return sharingExpiryDate;
    }

    @Override
    public void setSharingExpiryDate(Date date) {
        sharingExpiryDate = date;
    }

    @Override
    public boolean isSharingDateExpired() {
        boolean result = false;

        if (sharingExpiryDate != null) {
            Calendar calender = Calendar.getInstance();

            // Only an expiry date strictly before the current time counts as expired; a null date
            // never expires.
            if (sharingExpiryDate.compareTo(calender.getTime()) < 0) {
                result = true;
            }
        }
        return result;
    }

    private long getTimeIntervalToSharingDateExpiry() {
        // Returns the milliseconds left until expiry, or -1 once the share has expired.
        long result = -1;

        if (!isSharingDateExpired()) {
            Calendar calender = Calendar.getInstance();
            Date currentDate = calender.getTime();

            long diff = sharingExpiryDate.getTime() - currentDate.getTime();

            result = diff;
        }
        return result;
    }

    @Override
    public long getDaysToSharingDateExpiry() {
        // The first division is on longs, so the interval is cut to whole hours before the
        // fractional day count. For example, 36 h 40 min gives 36 / 24.0 = 1.5, which rounds to 2
        // days, while 11 h gives 0.46, which rounds to 0.
        double dayCount = getTimeIntervalToSharingDateExpiry() / 3600000 / 24.0;

        // Round the remaining whole hours to the nearest day
        double timeRoundedOff = Math.round(dayCount);

        return (long) timeRoundedOff;
    }

    private long getHoursToSharingDateExpiry() {
        // Gives the hour part of the remaining time below a full day. With 50 minutes left,
        // 3,000,000 / 3,600,000 = 0, so the caller falls back to minutes.
        return (getTimeIntervalToSharingDateExpiry() / 3600000) % 24;
    }

    private long getMinutesToSharingDateExpiry() {
        // Gives the minute part below a full hour; for example, 2 h 5 min = 7,500,000 ms gives 125
        // % 60 = 5.
        return (getTimeIntervalToSharingDateExpiry() / 60000) % 60;
    }

    @Override
    public String getDaysToSharingDateExpiryDisplayText(boolean longText) {
        String days = EMPTY_STRING;
        Resources resources = ApplicationManager.getInstance().getResources();

        // With no expiry date nothing else is computed and the no-expiry text is returned.
        if (sharingExpiryDate == null) {
            return resources.getString(R.string.no_expiry_date);
        }

        String displayDate;

        String formattedDisplayDate = DateUtility.formatDate(getSharingExpiryDate());

        if (isSharingDateExpired()) {
            days = resources.getString(R.string.public_folder_expired, formattedDisplayDate);
        } else {
            // Falls through from days to hours to minutes and shows the first unit with a count of
            // at least one. Because days are rounded, 12 or more hours left already shows as one
            // day.
            long daysCount = getDaysToSharingDateExpiry();

            if (daysCount >= 1) {
                // The count both picks the plural form and fills the format argument; longText
                // wraps the result with the formatted expiry date.
                displayDate = resources.getQuantityString(R.plurals.plural_day, (int) daysCount, daysCount);

                if (longText) {
                    displayDate = String.format(resources.getString(R.string.public_folder_expires_in),
                            displayDate,
                            formattedDisplayDate);
                }
                days = displayDate;
            } else {
                // Check for hours if days count is < 1
                long hoursCount = getHoursToSharingDateExpiry();

                if (hoursCount >= 1) {
                    displayDate = resources.getQuantityString(R.plurals.plural_hour, (int) hoursCount, hoursCount);
                    if (longText) {
                        displayDate = String.format(resources.getString(R.string.public_folder_expires_in),
                                displayDate,
                                formattedDisplayDate);
                    }
                    days = displayDate;
                } else {
                    // Check for minutes if hours count is < 1
                    long minutesCount = getMinutesToSharingDateExpiry();

                    if (minutesCount >= 1) {
                        displayDate = resources.getQuantityString(R.plurals.plural_minute,
                                (int) minutesCount,
                                minutesCount);
                        if (longText) {
                            displayDate = String.format(resources.getString(R.string.public_folder_expires_in),
                                    displayDate,
                                    formattedDisplayDate);
                        }
                        days = displayDate;
                    } else {
                        // Less than one minute left is shown as expired even though the date has
                        // not passed yet.
                        days = resources.getString(R.string.public_folder_expired, formattedDisplayDate);
                    }
                }
            }
        }
        return days;
    }

    @Override
    public boolean isSharingUploadAllowed() {
        return sharingUploadAllowed;
    }

    @Override
    public void setSharingUploadAllowed(boolean isAllowed) {
        sharingUploadAllowed = isAllowed;
    }

    @Override
    public void addChild(McmObject child) {
        // This is used while initial creation of local object and child id is decided
        McmObjectImpl localChild = (McmObjectImpl) child;
        localChild.setParentId(getId());
        localChild.setRepositoryId(getRepositoryId());
    }

    @Override
    public McmObjectList getChildren() {
        // Children are read from persistence on every call, so the result reflects what has been
        // saved, not unsaved in-memory changes.
        return PersistenceFactory.getMetadataPersistence().getFolderChildren(this);
    }

    @Override
    public McmObjectList getChildrenByLocalId() {
        return PersistenceFactory.getMetadataPersistence().getFolderChildrenByLocalId(this);
    }

    @Override
    public void refreshChildren(boolean force, boolean recursive) {
        // Folders not yet uploaded are skipped; otherwise the refresh is carried out by whatever
        // handles the published event, not by this method.
        if (!isUploadPending()) {
            // Send an event about refreshing children
            RequestChildrenRefreshEvent event = new RequestChildrenRefreshEvent(this, force, recursive);

            EventManager eventManager = EventManager.getDefault();
            eventManager.publish(event);
        }
    }

    @Override
    public boolean reload() {
        return PersistenceFactory.getMetadataPersistence().reloadFolder(this);
    }

    @Override
    public void create() {
        // A UUID is assigned once, before the first save, and kept if already present.
        if (getUuid() == null) {
            setUuid(UUID.randomUUID().toString());
        }
        PersistenceFactory.getMetadataPersistence().addFolder(this);
    }

    @Override
    public void update() {
        PersistenceFactory.getMetadataPersistence().updateFolder(this);
    }

    @Override
    public void delete() {
        PersistenceFactory.getMetadataPersistence().deleteFolder(this);
    }

    @Override
    public boolean isRefreshInProgress() {
        return RepositoryManager.getInstance().isFolderRefreshInProgress(getRepositoryId(), getId());
    }

    @Override
    public void updateSynchronizedRecursively(boolean isSynchronized) {
        // Update the synced status of this folder
        setSynchronized(isSynchronized);
        // This folder is saved before any of its descendants are changed.
        update();

        // Update the status of all the children
        updateSynchronizedOnChildren(isSynchronized);
    }

    /**
     * Walks the subtree depth first. The persistence layer updates sub folder rows in bulk, while
     * documents are collected per folder and written in one batch after their in-memory status is
     * set.
     */
    private void updateSynchronizedOnChildren(boolean isSynchronized) {
        MetadataPersistence metadataPersistence = PersistenceFactory.getMetadataPersistence();

        // Update the synced status of all the sub folders
        metadataPersistence.updateSubfoldersSynchronized(this, isSynchronized);

        // Collect the list of documents with synced status changed to batch updates
        List<McmDocument> changedDocuments = new ArrayList<McmDocument>();

        McmObjectList children = getChildren();

        for (McmObject childObject : children) {
            // Each child folder recurses into its own children, so the documents at every level go
            // through that folder's own batch.
            if (childObject.getObjectType() == McmObjectType.Folder) {
                McmFolderImpl childFolder = (McmFolderImpl) childObject;
                childFolder.updateSynchronizedOnChildren(isSynchronized);
            } else if (childObject.getObjectType() == McmObjectType.Document) {
                McmDocument childDocument = (McmDocument) childObject;

                // Do not mark as synced if sync is disabled for the document, unless it is settings related
                if (!isSynchronized || (childDocument.getPolicy() == null || !childDocument.getPolicy().isSyncDisabled() || childDocument.isSettingsRelated())) {
                    changedDocuments.add(childDocument);
                    childDocument.setSynchronized(isSynchronized);
                }
            }
        }

        // Update the synced status of all the contained documents in bulk
        metadataPersistence.updateDocumentsSynchronized(changedDocuments, isSynchronized);

        // Move the document content to a different location depending on the new sync status
        // Cancel the download request if the document was marked as unsynced
        for (McmDocument document : changedDocuments) {
            // Content is moved only after the new status has been written, once for each changed
            // document.
            document.moveContent();

            if (!isSynchronized) {
                document.requestDownloadCancel();
            }
        }
    }

    @Override
    public McmFolder createChildFolder(String name) {
        McmFolderImpl childFolder = new McmFolderImpl();
        initializeChildObject(childFolder, name);

        // New child folders get the synchronized status of the folder they are created in
        childFolder.setSynchronized(isSynchronized());
        return childFolder;
    }

    @Override
    public McmDocument createChildDocument(String name) {
        McmDocumentImpl childDocument = new McmDocumentImpl();
        initializeChildObject(childDocument, name);
        return childDocument;
    }

    @Override
    public void createSharedChildDocuments(List<McmDocument> documents) {
        for (McmDocument document : documents) {
            // Each copy is a new local child that records the source document and repository ids,
            // and it is saved right away with create().
            McmDocumentImpl childDocument = (McmDocumentImpl) this.createChildDocument(document.getName());

            childDocument.setMimeType(document.getMimeType());
            childDocument.setContentLength(document.getContentLength());
            childDocument.setSourceDocumentId(document.getId());
            childDocument.setSourceRepositoryId(document.getRepositoryId());

            childDocument.create();
        }
    }

    /**
     * Gives the child a fresh id used as both its id and local id and marks it upload pending with
     * all edit permissions granted. It also stamps creation and modification with the same date
     * and user.
     */
    private void initializeChildObject(McmObjectImpl childObject, String name) {
        // Server assigned id is initially not available until the object has been synced
        String objectId = generateObjectId();
        childObject.setId(objectId);

        // Local id helps to identify this object uniquely on the device
        childObject.setLocalId(objectId);

        childObject.setName(name);
        childObject.setRepositoryId(getRepositoryId());
        childObject.setUploadPending(true);
        childObject.setDeletePending(false);
        childObject.setCreateChildFolderAllowed(true);
        childObject.setDeleteObjectAllowed(true);
        childObject.setMoveObjectAllowed(true);
        childObject.setUpdatePropertiesAllowed(true);

        // One Date instance is shared, so the created and modified dates match exactly.
        Date date = new Date();
        childObject.setCreatedDate(date);
        childObject.setModifiedDate(date);

        String userName;
        try {
            userName = SettingsManager.getInstance().getEncryptedString("User");
        } catch (ApplicationLockedException error) {
            logger.debug("Exception while getting username from setting", error);
            userName = EMPTY_STRING;
        }
        childObject.setCreatedBy(userName);
        childObject.setModifiedBy(userName);

        // Sets the parent id last; the repository id set above is written again with the same
        // value.
        addChild(childObject);
    }

    @Override
    protected void setNextName() {
        // Adds or bumps a trailing counter: "Report" becomes "Report 2" and "Report 3" becomes
        // "Report 4". "My Report" becomes "My Report 2" because the part after the last space is
        // not a number.
        String name = getName();
        Integer fileCounter = 2;

        // name ends with a number set filecounter to same and increment the counter.
        int lastIndex = name.lastIndexOf(" ");
        // A space at index 0 is not treated as a separator, so " 5" becomes " 5 2".
        if (lastIndex > 0) {
            try {
                fileCounter = Integer.valueOf(name.substring(lastIndex + 1, name.length()));
                fileCounter++;
                // The old counter is cut off only after it parses, so a failed parse leaves the
                // name whole.
                name = name.substring(0, lastIndex);
            } catch (NumberFormatException e) {
                logger.debug("exception while typecasting to integer", e);
            }
        }
        name = name + " " + fileCounter.toString();
        setName(name);
    }

    /**
     * Shared by all instances, and only read or written while holding the class lock in
     * generateObjectId.
     */
    private static long lastGeneratedObjectId;

    /**
     * Current time in milliseconds as a decimal string, raised past the last generated value so
     * that each call returns a distinct id.
     */
    private String generateObjectId() {
        synchronized (McmFolderImpl.class) {
            long id = System.currentTimeMillis();
            // Two calls in the same millisecond, or a clock that moved back, would repeat an id,
            // so the value is raised to one past the last.
            if (id <= lastGeneratedObjectId) {
                id = lastGeneratedObjectId + 1;
            }
            lastGeneratedObjectId = id;
            return String.valueOf(id);
        }
    }

    @Override
    public Date getDeleteTime() {
        return deleteTime;
    }

    @Override
    public void setDeleteTime(Date deleteTime) {
        this.deleteTime = deleteTime;
    }

    @Override
    public void setDeletePending(boolean deletePending) {
        // Does nothing when the flag is unchanged, which also stops the cascade at child folders
        // already in that state.
        if (isDeletePending() != deletePending) {
            super.setDeletePending(deletePending);
            if (deletePending) {
                setDeleteTime(new Date());
            }

            // apply the same state to all the children
            McmObjectList children = getChildren();

            for (McmObject child : children) {
                child.setDeletePending(deletePending);
                child.update();
            }
        }
    }

    @Override
    public String getShareOwner() {
        // Null becomes an empty string so callers can compare and uppercase it without a null
        // check.
        if (shareOwner == null) {
            return EMPTY_STRING;
        } else {
            return shareOwner;
        }
    }

    @Override
    public void setShareOwner(String shareOwner) {
        this.shareOwner = shareOwner;
    }

    @Override
    public String getShareOwnerDisplayText() {
        String displayText = EMPTY_STRING;
        try {
            String userName = RepositoryManager.getInstance().getUserName();
            Resources resources = ApplicationManager.getInstance().getResources();

            // The owner match ignores case; for someone else's folder the owner name is shown
            // uppercased in the default locale.
            if (userName != null && userName.equalsIgnoreCase(getShareOwner())) {
                displayText = resources.getString(R.string.shared_folder_owner_text_owned_by_user);
            } else {
                String owner = getShareOwner().toUpperCase(Locale.getDefault());
                displayText = resources.getString(R.string.shared_folder_owner_text_owned_by_others, owner);
            }
        } catch (ApplicationLockedException error) {
            // If the application is locked, the empty display text is returned.
            logger.debug("Exception while getting username from setting", error.getMessage());
        }
        return displayText;
    }

    @Override
    public McmAcl getAcl() {
        return acl;
    }

    @Override
    public void setAcl(McmAcl acl) {
        this.acl = acl;
    }

    @Override
    public List<McmAce> getMembersList() {
        // Returns null when no ACL is set; otherwise returns the ACL's entry list as the ACL
        // returns it.
        return (getAcl() == null) ? null : getAcl().getAces();
    }

    @Override
    public List<McmAce> getReaderList() {
        // Keeps only entries whose permission is exactly cmis:read; null is returned when there is
        // no ACL.
        List<McmAce> aceList;
        if (getMembersList() == null) {
            aceList = null;
        } else {
            aceList = new ArrayList<McmAce>();
            for (McmAce ace : getMembersList()) {
                if ("cmis:read".equals(ace.getPermission())) {
                    aceList.add(ace);
                }
            }
        }

        return aceList;
    }

    @Override
    public List<McmAce> getContributerList() {
        // Same filtering as getReaderList, but for the delete permission string used below.
        List<McmAce> aceList;
        if (getMembersList() == null) {
            aceList = null;
        } else {
            aceList = new ArrayList<McmAce>();
            for (McmAce ace : getMembersList()) {
                if ("sap:delete".equals(ace.getPermission())) {
                    aceList.add(ace);
                }
            }
        }
        return aceList;
    }

    @Override
    public List<McmAce> getAdministratorList() {
        // Same filtering as getReaderList, but for cmis:all.
        List<McmAce> aceList;
        if (getMembersList() == null) {
            aceList = null;
        } else {
            aceList = new ArrayList<McmAce>();
            for (McmAce ace : getMembersList()) {
                if ("cmis:all".equals(ace.getPermission())) {
                    aceList.add(ace);
                }
            }
        }
        return aceList;
    }

    @Override
    public String getSecondaryObjectTypeIds() {
        return secondaryObjectTypeIds;
    }

    @Override
    public void setSecondaryObjectTypeIds(String secondaryObjectTypeIds) {
        this.secondaryObjectTypeIds = secondaryObjectTypeIds;
    }

    @Override
    public boolean isPublicLinkAvailable() {
        // Both markers are matched as substrings of the one id string, in any order.
        if ((getSecondaryObjectTypeIds() != null) && getSecondaryObjectTypeIds().contains("mcm:sharedObject")
                && getSecondaryObjectTypeIds().contains("mcm:publicLink")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPublicFolder() {
        String parentFolderId = getParentId();
        boolean publicRepo = false;
        boolean isRootFolder = false;
        String rootFolderFId = null;
        if (getRepository() != null) {
            publicRepo = getRepository().getRepositoryType().equals(McmRepositoryType.PublicDocuments);
            rootFolderFId = getRepository().getRootFolderId();
        }

        // Public only when the repository is of the public type and the parent is its root folder,
        // so only top-level folders qualify. The root itself has a null parent and gives false.
        if (parentFolderId != null && parentFolderId.equals(rootFolderFId)) {
            isRootFolder = true;
        }
        return (publicRepo && isRootFolder);
    }

    /**
     * Is this Folder a Public Share Root
     *
     * @return true, if this folder has been explicitly marked as a shared object,
     *         or, when no secondary object types are set, if it is a top level folder
     *         of a public repository and the server is not older than 1.2
     *         false, otherwise
     */
    @Override
    public boolean isPublicShare() {
        if (getSecondaryObjectTypeIds() == null) {
            if (!isPublicFolder() || ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
                return false;
            } else {
                return true;
            }
        } else if (getSecondaryObjectTypeIds().contains("mcm:sharedObject")) {
            return true;
        }
        return false;
    }

    @Override
    public McmObjectProperties getProperties(boolean refreshMetadata) {
        if (refreshMetadata) {
            // The persistence call fills this object in place; the inherited properties field is
            // returned whether or not it was refreshed.
            PersistenceFactory.getMetadataPersistence().getFolderWithProperties(getRepositoryId(), getId(), this);
        }

        return properties;
    }
}
