/*
 * Converts between OpenCMIS client objects and the app's Mcm model, and checks whether local
 * copies still match the server. The map-from-remote methods fill repositories, folders and
 * documents. The map-to-remote methods build property maps to send folders and documents back.
 * Each creating overload makes a new model object and delegates to its in-place overload, and the
 * folder and document variants first run the shared private mapObject step. Several folder
 * properties are read and written under names chosen by ApplicationManager's older-than-1.2 server
 * check, so the read and write sides must keep the same naming. Object equality compares
 * classification, versionability, ACL, share owner, permissions and name before change token or
 * modification time.
 */
package com.sap.mcm.android.sync.impl;

import android.util.Base64;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmAcl;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectImpl;
import com.sap.mcm.android.model.impl.McmRepositoryImpl;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.MimeTypeUtility;
import com.sap.mcm.android.util.StringUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.slf4j.Logger;

/**
 * Holds only static methods; being abstract, it is not instantiated directly.
 */
public abstract class CmisObjectMapper {

	private static final Logger logger = LogManager.getLogger(CmisObjectMapper.class);

	/**
	 * Delegates to the in-place overload on a freshly created repository.
	 */
	public static McmRepositoryImpl mapRepository(Repository repository) {
		McmRepositoryImpl mcmRepository = new McmRepositoryImpl();
		CmisObjectMapper.mapRepository(repository, mcmRepository);
		return mcmRepository;
	}

	/**
	 * Updates an existing repository from the remote one, so a root folder that the server no
	 * longer reports can be deleted. The type and root folder id come from the extension elements
	 * named myDocuments, sharing or corporate. The settings element only supplies the settings
	 * folder id.
	 */
	public static void mapRepository(Repository repository, McmRepositoryImpl mcmRepository) {
		mcmRepository.setId(repository.getId());
		mcmRepository.setName(repository.getName());

		McmRepositoryType repositoryType = McmRepositoryType.Unknown;
		String rootFolderId = null;
		String settingsFolderID = null;
		// When several type extensions are present, the last one iterated wins; for example
		// sharing followed by corporate yields CorporateDocuments with the corporate value as root
		// id.
		for (CmisExtensionElement extension : repository.getExtensions()) {
			String extensionName = extension.getName();

			if (extensionName.equals("myDocuments")) {
				repositoryType = McmRepositoryType.MyDocuments;
				rootFolderId = extension.getValue();
			} else if (extensionName.equals("sharing")) {
				repositoryType = McmRepositoryType.PublicDocuments;
				rootFolderId = extension.getValue();
			} else if (extensionName.equals("settings")) {
				settingsFolderID = extension.getValue();
			} else if (extensionName.equals("corporate")) {
				repositoryType = McmRepositoryType.CorporateDocuments;
				rootFolderId = extension.getValue();
			}

		}

		// Delete the outdated root folder
		if ((mcmRepository.getRootFolderId() != null) && (!mcmRepository.getRootFolderId().isEmpty())) {
			// Deletion only happens when a non-empty local root id differs from the newly reported
			// one (including a newly reported null).
			if (!mcmRepository.getRootFolderId().equals(rootFolderId)) {
				// The remote repository no longer names any root folder, so the local one is
				// deleted and its id cleared.
				if (rootFolderId == null) {
					mcmRepository.getRootFolder().delete();
					mcmRepository.setRootFolderId(null);
				} else if (rootFolderId.isEmpty() && (repositoryType == McmRepositoryType.PublicDocuments)
						&& mcmRepository.getRootFolderId().equals("shared")) {
					// keep the shared folder of public documents
				} else {
					// The root id changed to another value, so the old folder is deleted; the new
					// id is stored below.
					mcmRepository.getRootFolder().delete();
				}

			}
		}

		// With no recognised extension the type would be Unknown, so a previously known type is
		// kept; the root folder id is still overwritten below.
		if (repositoryType == McmRepositoryType.Unknown && mcmRepository.getRepositoryType() != null) {
			repositoryType = mcmRepository.getRepositoryType();
		}

		mcmRepository.setRepositoryType(repositoryType);
		mcmRepository.setRootFolderId(rootFolderId);

		// Product version is stored only for MyDocuments, matching the repository isEqual, which
		// compares it only for that type.
		if (repositoryType == McmRepositoryType.MyDocuments) {
			mcmRepository.setProductVersion(repository.getProductVersion());
		}

		mcmRepository.setSettingsFolderId(settingsFolderID);
		mcmRepository.setAnonymousPrincipalId(repository.getPrincipalIdAnonymous());
	}

	/**
	 * Id and name must match first. For a local MyDocuments repository the product version must
	 * also match, and a null local version counts as different. The remote root id is then derived
	 * from the same three extensions as in mapRepository; settings is ignored.
	 */
	public static boolean isEqual(Repository repository1, McmRepository repository2) {
		boolean isEqual = false;
		if (repository1.getId().equals(repository2.getId()) && repository1.getName().equals(repository2.getName()))
			isEqual = true;
		if (isEqual) {
			String productVersion2 = repository2.getProductVersion();
			if (repository2.getRepositoryType() == McmRepositoryType.MyDocuments) {
				if (productVersion2 == null || !productVersion2.equals(repository1.getProductVersion()))
					isEqual = false;
			}
			if (isEqual) {
				String rootFolderId1 = null;

				for (CmisExtensionElement extension : repository1.getExtensions()) {
					String extensionName = extension.getName();
					if (extensionName.equals("myDocuments")) {
						rootFolderId1 = extension.getValue();
					} else if (extensionName.equals("sharing")) {
						rootFolderId1 = extension.getValue();
					} else if (extensionName.equals("corporate")) {
						rootFolderId1 = extension.getValue();
					}
				}
				// For example, no type extension remotely and local root id "abc" gives false;
				// both null leaves the result true.
				if ((rootFolderId1 == null) && (repository2.getRootFolderId() != null))
					isEqual = false;
				else if (rootFolderId1 != null)
					isEqual = rootFolderId1.equals(repository2.getRootFolderId());
			}
		}
		return isEqual;
	}

	/**
	 * Returns false at the first differing check. Documents compare classification and
	 * versionability, folders compare ACL and share owner, and all types compare four permissions.
	 * The result then comes from the change token, or from the timestamp if the server sends no
	 * token, but only when the names match or the local name is null.
	 */
	public static boolean isEqual(McmObject mcmObject, CmisObject cmisObject) {
		boolean isEqual = false;

		// is document same ?
		if (mcmObject.getObjectType() == McmObjectType.Document) {
			McmDocument mcmDocument = (McmDocument) mcmObject;

			String mcmClassification = mcmDocument.getClassification();
			String cmisClassification = (String) cmisObject.getPropertyValue("mcm:classification");
			if (!StringUtility.isEqual(mcmClassification, cmisClassification)) {
				if (logger.isDebugEnabled())
					logger.debug(String.format("Document %s changed: classification %s -> %s", mcmObject,
							mcmClassification, cmisClassification));
				return isEqual;
			}

			boolean isMcmObjectVersionable = mcmDocument.isVersionable();

			boolean isCmisObjectVersionable = VersionHandler.isRemoteDocumentVersionable(cmisObject);

			if (isMcmObjectVersionable != isCmisObjectVersionable) {

				return isEqual;
			}

		}

		if (mcmObject.getObjectType() == McmObjectType.Folder) {
			McmFolder mcmFolder = (McmFolder) mcmObject;
			if (!CmisAceMapper.isEqual(mcmFolder.getAcl(), cmisObject.getAcl()))
				return isEqual;

			if (cmisObject instanceof Folder) {
				Folder cmisFolder = (Folder) cmisObject;
				String cmisShareOwner = (String) cmisFolder.getPropertyValue("mcm:shareOwner");
				// A null or empty remote share owner is not compared, so any local owner still
				// passes.
				if (cmisShareOwner == null || cmisShareOwner.isEmpty()) {

				} else if (!cmisShareOwner.equals(mcmFolder.getShareOwner()))
					return isEqual;
			}
		}

		AllowableActions cmisAllowableActions = cmisObject.getAllowableActions();
		// Without allowable actions from the server, permissions are not part of the comparison.
		if (cmisAllowableActions != null) {
			Set<Action> allowableActions = cmisAllowableActions.getAllowableActions();
			if (allowableActions.contains(Action.CAN_DELETE_OBJECT) != mcmObject.isDeleteObjectAllowed()
					|| (allowableActions.contains(Action.CAN_CREATE_FOLDER) != mcmObject.isCreateChildFolderAllowed())
					|| (allowableActions.contains(Action.CAN_UPDATE_PROPERTIES) != mcmObject
							.isUpdatePropertiesAllowed())
					|| (allowableActions.contains(Action.CAN_MOVE_OBJECT) != mcmObject.isMoveObjectAllowed())) {
				// Permission check not passed: Not equal
				return isEqual;
			}
		}

		// Object name must stay the same to acquire synchronization
		if (mcmObject.getName() == null || mcmObject.getName().equals(cmisObject.getName())) {
			// The change token takes precedence; the modification date is used only when the
			// server supplies no token.
			if (cmisObject.getChangeToken() != null)
				isEqual = isChangeTokenSame(mcmObject, cmisObject);
			else
				isEqual = isTimeStampSame(mcmObject, cmisObject);
		}
		return isEqual;
	}

	/**
	 * Determines if changeToken of local and remote Object are equal
	 * 
	 * @param mcmObject
	 * @param cmisObject
	 * @return <b>true</b>, if changeToken of remote object is equal to the changeToken of local object
	 */
	private static boolean isChangeTokenSame(McmObject mcmObject, CmisObject cmisObject) {
		boolean isEqual = false;
		String cmisChangeToken = cmisObject.getChangeToken();

		String mcmChangeToken = mcmObject.getChangeToken();
		// The remote token is non-null here because the caller checked it; a null local token
		// simply counts as a change.
		if (!cmisChangeToken.equals(mcmChangeToken)) {
			if (logger.isDebugEnabled())
				logger.debug(String.format("Object %s changed: changeToken %s -> %s", mcmObject, mcmChangeToken,
						cmisChangeToken));
		} else {
			// Matching tokens still yield false if the local object has no properties.
			isEqual = isLocalObjectPropertiesExists(mcmObject);
		}

		return isEqual;
	}

	/**
	 * Determines if lastModificationDate of local and remote Object are equal
	 * 
	 * @param mcmObject
	 * @param cmisObject
	 * @return <b>true</b>, if lastModificationDate of remote Object is the same as lastModificationDate of local
	 *         object
	 */
	private static boolean isTimeStampSame(McmObject mcmObject, CmisObject cmisObject) {
		boolean isEqual = false;
		Date mcmLastModifiedDate = mcmObject.getModifiedDate();

		Date cmisLastModifiedDate = null;
		Calendar cal = cmisObject.getLastModificationDate();
		if (cal != null) {
			cmisLastModifiedDate = cal.getTime();
		}

		// Null handling of either date is left to DateUtility.isEqual.
		isEqual = DateUtility.isEqual(mcmLastModifiedDate, cmisLastModifiedDate);
		if (isEqual) {
			isEqual = isLocalObjectPropertiesExists(mcmObject);
		} else if (logger.isDebugEnabled()) {
			logger.debug(String.format("Object %s changed: lastModifiedDate %s -> %s", mcmObject, mcmLastModifiedDate,
					cmisLastModifiedDate));
		}

		return isEqual;
	}

	/**
	 * Checks if local Object properties exists
	 * 
	 * @param mcmObject
	 * @return true if properties not null, false otherwise
	 */
	private static boolean isLocalObjectPropertiesExists(McmObject mcmObject) {
		boolean isEqual = true;
		McmObjectProperties mcmObjectProperties = mcmObject.getProperties();
		// if properties hasn't been loaded, load properties
		if (mcmObjectProperties == null) {
			mcmObjectProperties = mcmObject.getProperties(true);
		}
		// Still null after the loading attempt means the objects are treated as unequal.
		if (mcmObjectProperties == null)
			isEqual = false;

		return isEqual;
	}

	public static McmFolderImpl mapFolder(Folder folder) {

		McmFolderImpl mcmFolder = new McmFolderImpl();
		CmisObjectMapper.mapFolder(folder, mcmFolder);

		return mcmFolder;
	}

	/**
	 * Fills common fields, then the sharing attributes. On servers not older than 1.2 these are
	 * sharePassword, validToDate and enableUpload, and on older ones sharingPassword,
	 * expirationDate and uploadAllowed.
	 */
	public static void mapFolder(Folder folder, McmFolderImpl mcmFolder) {
		CmisObjectMapper.mapObject(folder, mcmFolder);

		Object cmisSharingPassword;

		if (!ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
			cmisSharingPassword = folder.getPropertyValue("mcm:sharePassword");
		} else {
			cmisSharingPassword = folder.getPropertyValue("mcm:sharingPassword");
		}

		// The password is stored exactly as delivered; the write direction later Base64-decodes
		// and decrypts the stored value.
		if (cmisSharingPassword == null) {
			mcmFolder.setSharingPassword(null);
		} else {
			mcmFolder.setSharingPassword((String) cmisSharingPassword);
		}

		Object cmisSharingExpiryDate;

		if (!ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
			cmisSharingExpiryDate = folder.getPropertyValue("mcm:validToDate");
		} else {
			cmisSharingExpiryDate = folder.getPropertyValue("mcm:expirationDate");
		}

		if (cmisSharingExpiryDate == null) {
			mcmFolder.setSharingExpiryDate((Date) null);
		} else {
			// The expiry value is cast to Calendar and converted through its millisecond time.
			Calendar tempCal = (Calendar) cmisSharingExpiryDate;
			mcmFolder.setSharingExpiryDate(new Date(tempCal.getTimeInMillis()));
		}

		Object cmisSharingUploadAllowed;

		if (!ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
			cmisSharingUploadAllowed = folder.getPropertyValue("mcm:enableUpload");
		} else {
			cmisSharingUploadAllowed = folder.getPropertyValue("mcm:uploadAllowed");
		}

		if (cmisSharingUploadAllowed == null) {
			// A missing upload flag is stored as false.
			mcmFolder.setSharingUploadAllowed(false);
		} else {
			mcmFolder.setSharingUploadAllowed((Boolean) cmisSharingUploadAllowed);
		}

		String shareOwner = (String) folder.getPropertyValue("mcm:shareOwner");
		mcmFolder.setShareOwner(shareOwner);

		McmAcl mcmFolderAcl = CmisAceMapper.mapAcl(folder.getAcl());
		mcmFolder.setAcl(mcmFolderAcl);

		// Stored as the value's string form; when the property is absent, the folder keeps its
		// previous value.
		Object pro_secondaryObjectTypeIds = folder.getPropertyValue("cmis:secondaryObjectTypeIds");
		if (pro_secondaryObjectTypeIds != null)
			mcmFolder.setSecondaryObjectTypeIds(pro_secondaryObjectTypeIds.toString());
	}

	/**
	 * Maps McmFolder properties to map
	 * 
	 * @param mcmFolder
	 *            folder object to be parsed
	 * @return map with cmis object types
	 */
	public static Map<String, Object> mapFolder(McmFolderImpl mcmFolder) {
		Map<String, Object> map = new HashMap<String, Object>();

		// Read once so every key in this map uses the same server naming.
		boolean isConnectedToOldServer = ApplicationManager.getInstance().isConnectedToServerOlderThan1_2();
		CmisObjectMapper.mapObject(mcmFolder, map);
		// Null when no password is stored or decryption fails; the key is still put with a null
		// value.
		String password = getSharingPassword(mcmFolder);

		if (!isConnectedToOldServer) {
			map.put("mcm:sharePassword", password);
		} else {
			map.put("mcm:sharingPassword", password);
		}

		// The expiry key is only added when a date is set.
		if (mcmFolder.getSharingExpiryDate() != null) {
			GregorianCalendar expiryCal = new GregorianCalendar();
			expiryCal.setTime(mcmFolder.getSharingExpiryDate());

			if (!isConnectedToOldServer) {
				map.put("mcm:validToDate", expiryCal);
			} else {
				map.put("mcm:expirationDate", expiryCal);
			}
		}
		if (!isConnectedToOldServer) {
			map.put("mcm:enableUpload", mcmFolder.isSharingUploadAllowed());
		} else {
			map.put("mcm:uploadAllowed", mcmFolder.isSharingUploadAllowed());
		}

		return map;
	}

	/**
	 * Tries to decrypt password
	 * 
	 * @param mcmFolder
	 * @return decrypted password or null
	 */
	private static String getSharingPassword(McmFolderImpl mcmFolder) {
		// Base64-decodes the stored value without line wrapping, then decrypts it.
		// ApplicationLockedException is logged and leaves the result null.
		String password = null;

		if (mcmFolder.getSharingPassword() != null) {
			try {
				password = EncryptionManager.getInstance().decryptString(
						Base64.decode(mcmFolder.getSharingPassword(), Base64.NO_WRAP));
			} catch (ApplicationLockedException e) {
				logger.error("Decryption failed", e);
			}
		}

		return password;
	}

	public static McmDocumentImpl mapDocument(Document document) {
		McmDocumentImpl mcmDocument = new McmDocumentImpl();
		CmisObjectMapper.mapDocument(document, mcmDocument);

		return mcmDocument;
	}

	/**
	 * Fills common fields, then content stream data, mcm and cmis versioning properties, and flags
	 * from VersionHandler.
	 */
	public static void mapDocument(Document document, McmDocumentImpl mcmDocument) {
		CmisObjectMapper.mapObject(document, mcmDocument);

		mcmDocument.setContentLength(document.getContentStreamLength());

		mcmDocument.setMimeType(document.getContentStreamMimeType());

		// The readable mime name is only updated when a mime type exists, so a reused document
		// keeps its old display name otherwise.
		String mimeTypeDisplayName = document.getContentStreamMimeType();
		if (mimeTypeDisplayName != null) {
			// Display mime types as readable names
			mimeTypeDisplayName = MimeTypeUtility.INSTANCE.getMimeTypesString(mimeTypeDisplayName);
			mcmDocument.setMimeTypesDisplayName(mimeTypeDisplayName);

		}

		mcmDocument.setClassification((String) document.getPropertyValue("mcm:classification"));
		mcmDocument.setSourceDocumentId((String) document.getPropertyValue("mcm:sourceId"));
		mcmDocument.setSourceRepositoryId((String) document.getPropertyValue("mcm:sourceRepositoryId"));
		mcmDocument.setCheckedOutBy((String) document.getPropertyValue("cmis:versionSeriesCheckedOutBy"));
		mcmDocument.setCheckedInComment((String) document.getPropertyValue("cmis:checkinComment"));
		mcmDocument.setVersionNumber((String) document.getPropertyValue("cmis:versionLabel"));
		mcmDocument.setVersionSeriesId((String) document.getPropertyValue("cmis:versionSeriesId"));
		// This versionable flag is what the object isEqual compares against the remote document.
		mcmDocument.setIsVersionable(VersionHandler.isRemoteDocumentVersionable(document));
		mcmDocument.setPWC(VersionHandler.isPrivateWorkingCopy(document));

	}

	/**
	 * Creates document properties map based on mcm object
	 * 
	 * @param mcmDocument
	 *            object to be mapped
	 * @return document properties map
	 */
	public static Map<String, Object> mapDocument(McmDocumentImpl mcmDocument) {
		Map<String, Object> properties = new HashMap<String, Object>();

		CmisObjectMapper.mapObject(mcmDocument, properties);
		// Only this map carries the source ids; mapNewDocument leaves them out.
		properties.put("mcm:sourceId", mcmDocument.getSourceDocumentId());
		properties.put("mcm:sourceRepositoryId", mcmDocument.getSourceRepositoryId());

		return properties;
	}

	/**
	 * Creates newly added document properties map based on mcm object
	 * 
	 * @param mcmDocument
	 *            object to be mapped
	 * @return newly added document properties map
	 */
	public static Map<String, Object> mapNewDocument(McmDocumentImpl mcmDocument) {
		Map<String, Object> properties = new HashMap<String, Object>();

		CmisObjectMapper.mapObject(mcmDocument, properties);

		return properties;
	}

	/**
	 * Copies id, name, dates, authors, change token and description. Null remote dates become null
	 * local dates.
	 */
	private static void mapObject(CmisObject cmisObject, McmObjectImpl mcmObject) {
		mcmObject.setId(cmisObject.getId());
		mcmObject.setName(cmisObject.getName());

		Calendar cmisCreateDate = cmisObject.getCreationDate();
		if (cmisCreateDate == null) {
			mcmObject.setCreatedDate(null);
		} else {
			mcmObject.setCreatedDate(cmisCreateDate.getTime());
		}

		Calendar cmisLastModifiedDate = cmisObject.getLastModificationDate();
		if (cmisLastModifiedDate == null) {
			mcmObject.setModifiedDate(null);
		} else {
			mcmObject.setModifiedDate(cmisLastModifiedDate.getTime());
		}

		mcmObject.setCreatedBy(cmisObject.getCreatedBy());
		mcmObject.setModifiedBy(cmisObject.getLastModifiedBy());
		mcmObject.setChangeToken(cmisObject.getChangeToken());
		mcmObject.setDescription(cmisObject.getDescription());

		AllowableActions allowableActions = cmisObject.getAllowableActions();
		// Permission flags change only when the server supplies allowable actions; otherwise
		// previous values remain.
		if (allowableActions != null) {
			Set<Action> actions = allowableActions.getAllowableActions();
			mcmObject.setDeleteObjectAllowed(actions.contains(Action.CAN_DELETE_OBJECT));
			mcmObject.setCreateChildFolderAllowed(actions.contains(Action.CAN_CREATE_FOLDER));
			mcmObject.setUpdatePropertiesAllowed(actions.contains(Action.CAN_UPDATE_PROPERTIES));
			mcmObject.setMoveObjectAllowed(actions.contains(Action.CAN_MOVE_OBJECT));
		}

		// Properties may be null when the remote object has no property list, which the equality
		// checks treat as unequal.
		McmObjectProperties mcmProperties = CmisPropetiesMapper.mapProperties(cmisObject);
		mcmObject.setProperties(mcmProperties);
	}

	/**
	 * Documents get the cmis:document type. Folders get cmis:folder on older servers, or the
	 * mcm:share type plus description on newer ones. Any other type only gets cmis:name.
	 */
	private static void mapObject(McmObjectImpl mcmObject, Map<String, Object> properties) {
		if (mcmObject.getObjectType() == McmObjectType.Document) {
			properties.put("cmis:objectTypeId", BaseTypeId.CMIS_DOCUMENT.value());
		} else if (mcmObject.getObjectType() == McmObjectType.Folder) {
			if (ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
				properties.put("cmis:objectTypeId", BaseTypeId.CMIS_FOLDER.value());
			} else {
				properties.put("cmis:objectTypeId", "mcm:share");
				properties.put("cmis:description", mcmObject.getDescription());
			}
		}
		properties.put("cmis:name", mcmObject.getName());
	}
}
