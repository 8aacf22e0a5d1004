/*
 * Static helpers for CMIS document versioning. They test whether a remote object is versionable or
 * a private working copy, and they resolve a document to its latest version. They also keep two
 * process-wide maps keyed by remote object id: one to version series ids and one to local object
 * ids. getLatestVersionedDocument records the series id of any newer version it switches to, so
 * later lookups by that version's id find its series. Both maps are plain static HashMaps without
 * synchronization, and each entry stays until it is removed by id.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;

import java.util.HashMap;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.slf4j.Logger;

public class VersionHandler {

    private static final Logger logger = LogManager.getLogger(VersionHandler.class);
    /**
     * Shared by all callers for the life of the class; the add method ignores a null key or value,
     * so no stored entry maps to null.
     */
    private static HashMap<String, String> remoteObjectIdWithversionSeriesId = new HashMap<String, String>();
    /**
     * Follows the same rules as the series map: a null key or value is ignored on add, and get
     * returns null both for a null key and for an unknown one.
     */
    private static HashMap<String, String> remoteObjectIdWithLocalObjectId = new HashMap<String, String>();

    /**
     * Returns the CMIS versionSeriesId. For non-versionable documents and non
     * document types null is returned.
     * 
     * @param cmisObject
     *            cmis object
     * @return the versionSeriesId of cmisObject
     */
    public static String getVersionSeriesId(CmisObject cmisObject) {
        String versionSeriesId = null;
        // Non-documents skip to the end and return null; versionable documents return their series
        // id.
        if (cmisObject instanceof Document) {
            Document doc = (Document) cmisObject;
            Boolean isVersionable = ((DocumentType) doc.getType()).isVersionable();
            if (isVersionable) {
                versionSeriesId = doc.getVersionSeriesId();
            }
        }
        return versionSeriesId;
    }

    /**
     * Checks if CMIS versionable
     * 
     * @param cmisObject
     *            the CMIS object
     * @return <b>true</b> if cmisObject is a version capable document
     */
    public static boolean isRemoteDocumentVersionable(CmisObject cmisObject) {
        boolean isDocumentVersionable = false;
        // A null type yields false instead of reaching the cast.
        if (cmisObject instanceof Document && cmisObject.getType() != null) {
            Document doc = (Document) cmisObject;
            Boolean isVersionable = ((DocumentType) doc.getType()).isVersionable();
            isDocumentVersionable = isVersionable;
        }
        return isDocumentVersionable;
    }

    /**
     * Checks if the given object is a private working copy object.
     * 
     * @param remoteChild
     *            cmis object
     * @return <b>true</b> if remoteChild is a private working copy object
     */
    public static boolean isPrivateWorkingCopy(CmisObject remoteChild) {
        // Only versionable documents are asked for cmis:isPrivateWorkingCopy; a missing value for
        // it counts as false.
        if (remoteChild.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT) {
            DocumentType type = (DocumentType) remoteChild.getType();
            if ((type.isVersionable())) {
                Boolean propertyValue = remoteChild.<Boolean> getPropertyValue("cmis:isPrivateWorkingCopy");
                if (propertyValue != null) {
                    return propertyValue;
                }
            }
        }
        return false;
    }

    public static void addDocumentVersionSeriesId(String remoteObjectId, String versionSeriesId) {
        if (remoteObjectId != null && versionSeriesId != null) {
            remoteObjectIdWithversionSeriesId.put(remoteObjectId, versionSeriesId);
            logger.debug("addremoteObjectIdWithversionSeriesId->key:" + remoteObjectId + "value:" + versionSeriesId);
        }
    }

    public static String getDocumentVersionSeriesId(String remoteObjectId) {
        String versionSeriesId = null;
        if (remoteObjectId != null) {
            versionSeriesId = remoteObjectIdWithversionSeriesId.get(remoteObjectId);
        }
        return versionSeriesId;
    }

    public static void removeDocumentVersionSeriesId(String remoteObjectId) {
        if (remoteObjectId != null) {
            remoteObjectIdWithversionSeriesId.remove(remoteObjectId);
            logger.debug("addremoteObjectIdWithversionSeriesId->key:" + remoteObjectId);
        }
    }

    /**
     * Pairs a remote object id with a local object id; a null on either side leaves the map
     * unchanged, and a repeated remote id replaces the earlier local id.
     */
    public static void addOldObjectIdForNewVersionedDocument(String remoteObjectId, String localObjectId) {
        if (remoteObjectId != null && localObjectId != null) {
            remoteObjectIdWithLocalObjectId.put(remoteObjectId, localObjectId);
            logger.debug("addOldObjectIdForNewVersionedDocument->key:" + remoteObjectId + "value:" + localObjectId);
        }
    }

    public static String getOldObjectIdForNewVersionedDocument(String remoteObjectId) {
        String localObjectId = null;
        if (remoteObjectId != null) {
            localObjectId = remoteObjectIdWithLocalObjectId.get(remoteObjectId);
        }
        return localObjectId;
    }

    public static void removeOldObjectIdForNewVersionedDocument(String remoteObjectId) {
        if (remoteObjectId != null) {
            remoteObjectIdWithLocalObjectId.remove(remoteObjectId);
            logger.debug("addOldObjectIdForNewVersionedDocument->key:" + remoteObjectId);
        }
    }

    /**
     * Retrieves latest version of a document.
     * 
     * @param remoteDocument
     *            remote document
     * @return Latest version of @param remoteDocument
     */
    public static Document getLatestVersionedDocument(Document remoteDocument) {
        boolean isLatestVersionProcessingRequired = false;
        // Switches only when the document is versionable and explicitly reports that it is not the
        // latest; a null isLatestVersion leaves the input unchanged.
        if (isRemoteDocumentVersionable(remoteDocument) && remoteDocument.isLatestVersion() != null
                && !remoteDocument.isLatestVersion()) {
            isLatestVersionProcessingRequired = true;
        }
        if (isLatestVersionProcessingRequired) {
            Document latestVersionedDocument = null;
            try {
                // The false argument asks for the latest version rather than the latest major
                // version.
                latestVersionedDocument = remoteDocument.getObjectOfLatestVersion(false);
            } catch (CmisInvalidArgumentException cmisInvalidArgumentException) {
                // Fallback when the server rejects that request: scan all versions and take the
                // first one flagged as latest.
                List<Document> allVersions = remoteDocument.getAllVersions();
                for (Document document : allVersions) {
                    if (Boolean.TRUE.equals(document.isLatestVersion())) {
                        latestVersionedDocument = document;
                        break;
                    }
                }
            }
            // If no latest version was found, the original document is returned and nothing is
            // recorded; the series id is also skipped when it is null.
            if (latestVersionedDocument != null) {
                remoteDocument = latestVersionedDocument;
                String versionSeriesId = VersionHandler.getVersionSeriesId(remoteDocument);
                VersionHandler.addDocumentVersionSeriesId(remoteDocument.getId(), versionSeriesId);
            }
        }
        return remoteDocument;
    }

    /**
     * Checks if given object is versioned document
     * 
     * @param mcmObject
     *            mcm object
     * @return <b>true</b> if mcmObject is a version capable document
     */
    public static boolean isVersionedDocument(McmObject mcmObject) {
        // Relies on the local model's versionable flag, not on the server's type definition.
        if (mcmObject != null && mcmObject instanceof McmDocument) {
            McmDocument document = (McmDocument) mcmObject;
            return document.isVersionable();
        }
        return false;
    }
}
