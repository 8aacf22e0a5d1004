/*
 * Converts repositories, folders and documents between model objects and SQLite rows: the
 * ContentValues builders feed inserts and updates, and the Cursor readers rebuild model instances
 * from query results. Folder and document mapping first handles the columns they share through
 * mapObject and then adds their own; ACLs and properties are stored as Java-serialized blobs.
 * Dates are stored as epoch milliseconds, flags as integers and the repository type as its enum
 * ordinal. The Cursor readers look each column up by name, and a missing column or SQL NULL gives
 * null, 0 or false. The static updateTriggered flag, when set before a write mapping, makes the
 * next mapObject leave out LocalObjectId, and that call then clears the flag.
 */
package com.sap.mcm.android.persistence.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmAcl;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectImpl;
import com.sap.mcm.android.model.impl.McmRepositoryImpl;
import com.sap.mcm.android.util.MimeTypeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Provides utility functions for SQLite.
 */
public abstract class SQLiteMapper {

	private final static Logger logger = LogManager
			.getLogger(SQLiteMapper.class);

	/**
	 * Shared by the whole process rather than by one call. It applies to a single object mapping,
	 * because setLocalObjectId resets it to false every time it runs, whether or not it was set.
	 */
	private static boolean updateTriggered = false;

	/**
	 * The repository type is written as its ordinal, so reordering the McmRepositoryType constants
	 * would change the meaning of rows already stored.
	 */
	public static ContentValues mapRepository(McmRepository repository) {
		ContentValues values = new ContentValues();

		values.put("RepositoryId",
				repository.getId());
		values.put("Name", repository.getName());
		values.put("RepositoryType",
				repository.getRepositoryType().ordinal());
		values.put("RootFolderId",
				repository.getRootFolderId());
		values.put("SettingsFolderId",
				repository.getSettingsFolderId());
		values.put("AnonymousPrincipalId",
				repository.getAnonymousPrincipalId());

		return values;
	}

	public static McmRepositoryImpl mapRepository(Cursor cursor) {
		McmRepositoryImpl repository = new McmRepositoryImpl();

		repository.setId(getStringValue(cursor,
				"RepositoryId"));
		repository
				.setName(getStringValue(cursor, "Name"));

		// A missing or NULL column reads as 0 and maps to the first enum constant. An ordinal at
		// or beyond values().length throws ArrayIndexOutOfBoundsException.
		int index = (int) getLongValue(cursor,
				"RepositoryType");
		repository.setRepositoryType(McmRepositoryType.values()[index]);

		repository.setRootFolderId(getStringValue(cursor,
				"RootFolderId"));
		repository.setSettingsFolderId(getStringValue(cursor,
				"SettingsFolderId"));
		repository.setAnonymousPrincipalId(getStringValue(cursor,
				"AnonymousPrincipalId"));

		return repository;
	}

	public static ContentValues mapRepositoryExtension(String repositoryId,
			String name, String value) {
		ContentValues values = new ContentValues();

		values.put("RepositoryId",
				repositoryId);
		values.put("Name", name);
		values.put("Value", value);

		return values;
	}

	/**
	 * The cursor must already be on its first row, because the do-while reads before it calls
	 * moveToNext. A null cursor adds nothing. If several rows share a name, the later row's value
	 * replaces the earlier one. The cursor is closed here, so the caller must not use it
	 * afterwards.
	 */
	public static void mapRepositoryExtensions(Cursor cursor,
			Map<String, String> map) {
		if (cursor != null) {
			do {
				String name = getStringValue(cursor,
						"Name");
				String value = getStringValue(cursor,
						"Value");

				map.put(name, value);
			} while (cursor.moveToNext());

			cursor.close();
		}
	}

	public static ContentValues mapFolder(McmFolder folder) {
		ContentValues values = new ContentValues();

		// Map fields from base class
		mapObject(folder, values);

		// Map folder specific fields
		values.put("SharingPassword",
				folder.getSharingPassword());

		// A null date becomes SQL NULL through setDateValue, so clearing the expiry clears the
		// column.
		setDateValue(values, "SharingExpiryDate",
				folder.getSharingExpiryDate());

		setDateValue(values, "DeleteDate",
				folder.getDeleteTime());

		values.put("SharingUploadAllowed",
				folder.isSharingUploadAllowed());

		values.put("ShareOwner",
				folder.getShareOwner());

		values.put("Description",
				folder.getDescription());

		values.put("SecondaryObjectTypeIds",
				folder.getSecondaryObjectTypeIds());

		// No Acl key is added when the folder has no ACL or serialization fails. An update built
		// from these values then leaves the stored Acl column as it was.
		mapAcl(folder, values);
		return values;
	}

	// Map Acl-Entries
	private static void mapAcl(McmFolder folder, ContentValues values) {
		try {
			McmAcl acl = folder.getAcl();

			if (acl != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);

				oos.writeObject(acl);
				byte[] aclAsBytes = baos.toByteArray();

				values.put("Acl", aclAsBytes);

			}

		} catch (Exception ex) {
			logger.error("Error while serializing ACL", ex);
		}
	}

	public static McmFolder mapFolder(Cursor cursor) {
		McmFolderImpl folder = new McmFolderImpl();

		mapFolder(cursor, folder);

		return folder;
	}

	/**
	 * Fills an existing instance in place so that other columns of the same row can be mapped onto
	 * the same object. The folder's properties are not read here; mapFolderProperties loads them
	 * separately.
	 */
	public static void mapFolder(Cursor cursor, McmFolderImpl folder) {
		// Map fields from base class
		mapObject(cursor, folder);

		// Map folder specific fields
		folder.setSharingPassword(getStringValue(cursor,
				"SharingPassword"));
		folder.setSharingExpiryDate(getDateValue(cursor,
				"SharingExpiryDate"));
		folder.setDeleteTime(getDateValue(cursor,
				"DeleteDate"));
		folder.setSharingUploadAllowed(getBoolValue(cursor,
				"SharingUploadAllowed"));
		folder.setShareOwner(getStringValue(cursor,
				"ShareOwner"));
		folder.setSecondaryObjectTypeIds(getStringValue(cursor,
				"SecondaryObjectTypeIds"));

		mapAcl(cursor, folder);

	}

	/**
	 * A NULL or zero-length Acl blob leaves the folder's ACL untouched. A blob that fails to
	 * deserialize or cast is logged and also leaves it untouched.
	 */
	private static void mapAcl(Cursor cursor, McmFolderImpl folder) {
		byte[] binaryAcl = getBinaryValue(cursor, "Acl");

		if (binaryAcl != null && binaryAcl.length > 0) {
			try {
				ByteArrayInputStream baip = new ByteArrayInputStream(binaryAcl);
				ObjectInputStream ois = new ObjectInputStream(baip);
				McmAcl acl = (McmAcl) ois.readObject();
				folder.setAcl(acl);

			} catch (Exception e) {
				logger.error("Error while deserializing ACL", e);
			}

		}

	}

	public static ContentValues mapDocument(McmDocument document) {
		ContentValues values = new ContentValues();

		// Map fields from base class
		mapObject(document, values);

		// Map document specific fields
		values.put("ContentLength",
				document.getContentLength());
		values.put("MimeType", document.getMimeType());
		// The IV is read back with getBinaryValue, so the column holds a blob.
		values.put("IV", document.getIV());
		values.put("SourceDocumentId",
				document.getSourceDocumentId());
		values.put("SourceRepositoryId",
				document.getSourceRepositoryId());
		values.put("Classification",
				document.getClassification());
		// Read is written explicitly as 1 or 0, and getBoolValue turns any non-zero value back
		// into true.
		values.put("Read", document.isRead() ? 1 : 0);

		// CheckOut CheckIn
		values.put("CheckedOutBy",
				document.getCheckedOutBy());
		values.put("CheckedInComment",
				document.getCheckedInComment());
		// Version
		values.put("VersionLabel",
				document.getVersionNumber());

		// Hashvalue
		values.put("HashValue",
				document.getFileHashValue());

		// VersionSeriesId
		values.put("VersionSeriesId",
				document.getVersionSeriesId());

		// Versionable
		values.put("IsVersionable",
				document.isVersionable());

		// PWC
		values.put("IsPrivateWorkingCopy", document.isPWC());

		return values;
	}

	public static McmDocumentImpl mapDocument(Cursor cursor) {
		McmDocumentImpl document = new McmDocumentImpl();

		mapDocument(cursor, document);

		return document;
	}

	/**
	 * Public access to the string reader, with the same null results for missing or NULL columns.
	 */
	public static String getColumnValue(Cursor cursor, String columnName) {
		return getStringValue(cursor, columnName);
	}

	/**
	 * Like mapFolder, this fills an existing instance and does not load properties;
	 * mapDocumentProperties does that.
	 */
	public static void mapDocument(Cursor cursor, McmDocumentImpl document) {
		// Map fields from base class
		mapObject(cursor, document);

		// Map document specific fields
		document.setContentLength(getLongValue(cursor,
				"ContentLength"));
		String mimeType = getStringValue(cursor,
				"MimeType");
		document.setMimeType(mimeType);
		// resolve the display name for the mime type
		if (mimeType != null) {
			String mimeTypesDisplayName = MimeTypeUtility.INSTANCE.getMimeTypesString(mimeType);
			document.setMimeTypesDisplayName(mimeTypesDisplayName);
		}
		document.setIV(getBinaryValue(cursor, "IV"));
		document.setSourceDocumentId(getStringValue(cursor,
				"SourceDocumentId"));
		document.setSourceRepositoryId(getStringValue(cursor,
				"SourceRepositoryId"));
		document.setClassification(getStringValue(cursor,
				"Classification"));
		document.setIsRead(getBoolValue(cursor, "Read"));
		
		// checkedout by
		document.setCheckedOutBy(getStringValue(cursor,
				"CheckedOutBy"));

		// checkin comment
		document.setCheckedInComment(getStringValue(cursor,
				"CheckedInComment"));

		// Version label
		document.setVersionNumber(getStringValue(cursor,
				"VersionLabel"));
		// Hashvalue
		document.setFileHashValue(getStringValue(cursor,
				"HashValue"));

		// VersionSeriesId
		document.setVersionSeriesId(getStringValue(cursor,
				"VersionSeriesId"));
		// Versionable
		document.setIsVersionable(getBoolValue(cursor,
				"IsVersionable"));
		// PWC
		document.setPWC(getBoolValue(cursor, "IsPrivateWorkingCopy"));
	}

	/**
	 * These are the columns shared by folders and documents. Each pending and sync flag is stored
	 * as 1 or 0. AllowedActionsMapper packs the allowed actions into the value that
	 * mapObject(Cursor, ...) reads back as an int.
	 */
	private static void mapObject(McmObject object, ContentValues values) {
		values.put("RepositoryId",
				object.getRepositoryId());
		values.put("UUID", object.getUuid());
		values.put("ObjectId", object.getId());
		setLocalObjectId(object, values);
		values.put("ParentId", object.getParentId());
		values.put("Name", object.getName());
		setDateValue(values, "CreatedDate",
				object.getCreatedDate());
		setDateValue(values, "ModifiedDate",
				object.getModifiedDate());
		values.put("CreatedBy", object.getCreatedBy());
		values.put("ModifiedBy",
				object.getModifiedBy());
		values.put("ChangeToken",
				object.getChangeToken());
		values.put("Synchronized",
				object.isSynchronized() ? 1 : 0);
		values.put("IsSettingsRelated",
				object.isSettingsRelated() ? 1 : 0);
		values.put("UploadPending",
				object.isUploadPending() ? 1 : 0);
		values.put("DeletePending",
				object.isDeletePending() ? 1 : 0);
		values.put("UpdatePending",
				object.isUpdatePending() ? 1 : 0);
		values.put("Description",
				object.getDescription());
		values.put("AllowedActions",
				AllowedActionsMapper.mapFromObject(object));

		McmObjectProperties properties = object.getProperties();

		// The Properties key is only added when at least one property exists. With none, an update
		// keeps the stored blob and an insert leaves the column at its default.
		if ((properties != null) && (properties.getProperties() != null)
				&& (!properties.getProperties().isEmpty()))

		{
			mapProperties(object, values);
		}
	}

	/**
	 * While updateTriggered is set, LocalObjectId is left out so an update does not overwrite the
	 * stored local id. The flag is cleared here either way.
	 */
	private static void setLocalObjectId(McmObject object, ContentValues values) {
		if (!isUpdateTriggered()) {
			values.put("LocalObjectId",
					object.getLocalId());
		}
		setUpdateTriggered(false);
	}

	/**
	 * Properties are not read here, so an object rebuilt by this method has none until
	 * mapDocumentProperties or mapFolderProperties runs on it.
	 */
	private static void mapObject(Cursor cursor, McmObjectImpl object) {
		object.setRepositoryId(getStringValue(cursor,
				"RepositoryId"));
		object.setId(getStringValue(cursor, "ObjectId"));
		object.setUuid(getStringValue(cursor, "UUID"));
		object.setLocalId(getStringValue(cursor,
				"LocalObjectId"));
		object.setParentId(getStringValue(cursor,
				"ParentId"));
		object.setName(getStringValue(cursor, "Name"));
		object.setCreatedDate(getDateValue(cursor,
				"CreatedDate"));
		object.setModifiedDate(getDateValue(cursor,
				"ModifiedDate"));
		object.setCreatedBy(getStringValue(cursor,
				"CreatedBy"));
		object.setModifiedBy(getStringValue(cursor,
				"ModifiedBy"));
		object.setChangeToken(getStringValue(cursor,
				"ChangeToken"));
		object.setSynchronized(getBoolValue(cursor,
				"Synchronized"));
		object.setSettingsRelated(getBoolValue(cursor,
				"IsSettingsRelated"));
		object.setUploadPending(getBoolValue(cursor,
				"UploadPending"));
		object.setDeletePending(getBoolValue(cursor,
				"DeletePending"));
		object.setUpdatePending(getBoolValue(cursor,
				"UpdatePending"));
		object.setDescription(getStringValue(cursor,
				"Description"));

		int allowedActions = getIntValue(cursor,
				"AllowedActions");

		AllowedActionsMapper.mapToObject(object, allowedActions);
	}

	/**
	 * Deserializes the Properties blob into the given document and returns the same instance.
	 */
	public static McmDocument mapDocumentProperties(Cursor cursor,
			McmDocument document) {
		mapProperties(cursor, document);
		return document;
	}

	public static McmFolder mapFolderProperties(Cursor cursor, McmFolder folder) {
		mapProperties(cursor, folder);
		return folder;
	}

	/**
	 * A NULL or empty blob, or a failed deserialization (logged), leaves the object's properties
	 * as they were.
	 */
	private static void mapProperties(Cursor cursor, McmObject object) {

		byte[] binaryProperties = getBinaryValue(cursor,
				"Properties");

		if (binaryProperties != null && binaryProperties.length > 0) {
			try {
				ByteArrayInputStream baip = new ByteArrayInputStream(
						binaryProperties);
				ObjectInputStream ois = new ObjectInputStream(baip);
				McmObjectProperties properties = (McmObjectProperties) ois
						.readObject();
				object.setProperties(properties);

			} catch (Exception e) {
				logger.error("Error while deserializing Properties", e);
			}
		}
	}

	/**
	 * The caller has already checked that the properties are non-null and non-empty. Serialization
	 * errors are logged and the Properties key is then left out.
	 */
	private static void mapProperties(McmObject object, ContentValues values) {

		try {

			McmObjectProperties properties = object.getProperties();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			ObjectOutputStream oos = new ObjectOutputStream(baos);

			oos.writeObject(properties);

			byte[] propertiesAsBytes = baos.toByteArray();

			values.put("Properties", propertiesAsBytes);

		} catch (Exception ex) {
			logger.error("Error while serializing Properties", ex);
		}
	}

	/**
	 * A column missing from the cursor is logged as an error and gives null. A SQL NULL also gives
	 * null, but without a log entry.
	 */
	public static String getStringValue(Cursor cursor, String columnName) {
		String value = null;

		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex == -1) {
			logger.error("Column {} not found", columnName);
		} else if (!cursor.isNull(columnIndex)) {
			value = cursor.getString(columnIndex);
		}

		return value;
	}

	/**
	 * This is the inverse of setDateValue: a stored 1500 becomes a Date whose getTime() is 1500.
	 */
	private static Date getDateValue(Cursor cursor, String columnName) {
		Date date = null;

		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex == -1) {
			logger.error("Column {} not found", columnName);
		} else if (!cursor.isNull(columnIndex)) {
			date = new Date(cursor.getLong(columnIndex));
		}

		return date;
	}

	private static void setDateValue(ContentValues values, String columnName,
			Date value) {
		if (value == null) {
			values.putNull(columnName);
		} else {
			values.put(columnName, value.getTime());
		}
	}

	/**
	 * Both a missing column and NULL give 0, so a caller cannot tell them apart from a stored 0.
	 */
	private static long getLongValue(Cursor cursor, String columnName) {
		long value = 0;

		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex == -1) {
			logger.error("Column {} not found", columnName);
		} else if (!cursor.isNull(columnIndex)) {
			value = cursor.getLong(columnIndex);
		}

		return value;
	}

	private static int getIntValue(Cursor cursor, String columnName) {
		int value = 0;

		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex == -1) {
			logger.error("Column {} not found", columnName);
		} else if (!cursor.isNull(columnIndex)) {
			value = cursor.getInt(columnIndex);
		}

		return value;
	}

	// Check if value is non-zero
	private static boolean getBoolValue(Cursor cursor, String columnName) {
		// Any non-zero value counts as true, for example a stored 2. A missing or NULL column
		// gives false.
		return getLongValue(cursor, columnName) == 0 ? false : true;
	}

	/**
	 * A NULL blob gives null and an empty blob gives a zero-length array; the callers here treat
	 * both as absent.
	 */
	private static byte[] getBinaryValue(Cursor cursor, String columnName) {
		byte[] value = null;

		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex == -1) {
			logger.error("Column {} not found", columnName);
		} else if (!cursor.isNull(columnIndex)) {
			value = cursor.getBlob(columnIndex);
		}

		return value;
	}

	public static boolean isUpdateTriggered() {
		return updateTriggered;
	}

	public static void setUpdateTriggered(boolean updateTriggered) {
		SQLiteMapper.updateTriggered = updateTriggered;
	}

}
