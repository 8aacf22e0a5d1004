/*
 * Holds the SQL text and the table and column names for a local SQLite store of repositories,
 * their name/value extensions, folders, documents and settings. CREATE_TABLES lists the statements
 * that build the current schema from nothing, with each table created before the index built on
 * it. The UPDATE_TABLES_VERSION_ arrays hold only ALTER TABLE ... ADD statements, which add
 * columns to Folder and Document. Every statement is built by joining the table, column and length
 * constants declared below, so renaming a column constant changes the create text and the alter
 * text together. Nothing here runs SQL.
 */
package com.sap.mcm.android.persistence.impl;

/**
 * Abstract and made only of static constants, so its fields are read through the class and no
 * instance is needed.
 */
public abstract class SQLiteConstants {
    /**
     * The six update arrays carry the suffixes 12, 23, 34, 45, 56 and 67, whose final digit ends
     * at this value.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "MobileDocuments";

    /**
     * Order matters here: each CREATE INDEX follows the CREATE TABLE of the table it indexes,
     * because SQLite rejects an index on a table that does not yet exist. These entries are named
     * through the class ahead of their declarations. That works because each is a compile-time
     * constant string that the compiler inlines. If one were ever built from a non-constant value,
     * the array would capture null instead.
     */
    public static final String[] CREATE_TABLES = new String[] {
        SQLiteConstants.CREATE_TABLE_REPOSITORY,
        SQLiteConstants.CREATE_TABLE_REPOSITORY_EXTENSION,
        SQLiteConstants.CREATE_TABLE_FOLDER,
        SQLiteConstants.CREATE_INDEX_FOLDER,
        SQLiteConstants.CREATE_TABLE_DOCUMENT,
        SQLiteConstants.CREATE_INDEX_DOCUMENT,
        SQLiteConstants.CREATE_TABLE_SETTING
    };

    /**
     * Adds three Document columns and seven Folder columns. Every column added by this array and
     * the later update arrays already appears in CREATE_TABLE_FOLDER or CREATE_TABLE_DOCUMENT.
     * These arrays therefore fit only tables made under an older schema: SQLite fails an ADD of an
     * existing column with a duplicate column error.
     */
    public static final String[] UPDATE_TABLES_VERSION_12 = new String[] {
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_DESCRIPTION,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_DELETE_PENDING,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_ALLOWED_ACTIONS,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_DESCRIPTION,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_DELETE_PENDING,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_ALLOWED_ACTIONS,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_DELETE_DATE,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_SHARE_OWNER,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_SECONDARY_OBJECT_TYPES,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_ACL
    };

    /**
     * Properties goes onto both tables, while the read flag and the three check-in and
     * version-label fields go onto Document only.
     */
    public static final String[] UPDATE_TABLES_VERSION_23 = new String[] {
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_PROPERTIES,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_PROPERTIES,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_READ,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_COLUMN_CHECKED_OUT_BY,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_COLUMN_CHECKED_IN_COMMENT,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_COLUMN_VERSION_LABEL
    };

    /**
     * Adds only HashValue to Document, with the same VARCHAR(50) type it has in
     * CREATE_TABLE_DOCUMENT.
     */
    public static final String[] UPDATE_TABLES_VERSION_34 = new String[] {
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_CLOUMN_HASH_VALUE
    };

    /**
     * Each statement is an independent ADD on Document, so their order within the array does not
     * affect the result.
     */
    public static final String[] UPDATE_TABLES_VERSION_45 = new String[] {
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_CLOUMN_VERSION_SERIES_ID,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_CLOUMN_IS_VERSIONABLE,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_CLOUMN_IS_PWC
    };

    /**
     * LocalObjectId is sized with COLUMN_LENGTH_OBJECT_ID on both tables, giving it the same
     * declared width as ObjectId.
     */
    public static final String[] UPDATE_TABLES_VERSION_56 = new String[] {
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_CLOUMN_LOCAL_OBJECT_ID,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_CLOUMN_LOCAL_OBJECT_ID
    };

    /**
     * UUID is added with no default, so existing rows hold NULL there. UpdatePending carries
     * DEFAULT 0, so existing rows read 0 rather than NULL.
     */
    public static final String[] UPDATE_TABLES_VERSION_67 = new String[] {
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_CLOUMN_UUID,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_CLOUMN_UUID,
        SQLiteConstants.ALTER_TABLE_DOCUMENT_ADD_UPDATE_PENDING,
        SQLiteConstants.ALTER_TABLE_FOLDER_ADD_UPDATE_PENDING
    };

    /**
     * These names are spliced into both the CREATE and the ALTER text, so a rename here changes
     * every statement that targets that table.
     */
    public static final String TABLE_REPOSITORY = "Repository";
    public static final String TABLE_REPOSITORY_EXTENSION = "RepositoryExtension";
    public static final String TABLE_FOLDER = "Folder";
    public static final String TABLE_DOCUMENT = "Document";
    public static final String TABLE_SETTING = "Setting";

    public static final String COLUMN_REPOSITORY_ID = "RepositoryId";
    public static final String COLUMN_OBJECT_ID = "ObjectId";
    public static final String COLUMN_LOCAL_OBJECT_ID = "LocalObjectId";
    public static final String COLUMN_PARENT_ID = "ParentId";

    /**
     * COLUMN_NAME, COLUMN_REPOSITORY_NAME, COLUMN_EXTENSION_NAME and COLUMN_SETTING_NAME all hold
     * the text Name. The extension and setting value columns both hold Value. They differ only by
     * the table they are used with, so a join across those tables must qualify them with the table
     * name.
     */
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_REPOSITORY_NAME = "Name";
    public static final String COLUMN_REPOSITORY_TYPE = "RepositoryType";
    public static final String COLUMN_ROOT_FOLDER_ID = "RootFolderId";
    public static final String COLUMN_SETTINGS_FOLDER_ID = "SettingsFolderId";
    public static final String COLUMN_ANONYMOUS_PRINCIPAL_ID = "AnonymousPrincipalId";
    public static final String COLUMN_EXTENSION_NAME = "Name";
    public static final String COLUMN_EXTENSION_VALUE = "Value";

    public static final String COLUMN_DESCRIPTION = "Description";
    public static final String COLUMN_CREATED_DATE = "CreatedDate";
    public static final String COLUMN_CREATED_BY = "CreatedBy";
    public static final String COLUMN_MODIFIED_DATE = "ModifiedDate";
    public static final String COLUMN_MODIFIED_BY = "ModifiedBy";
    public static final String COLUMN_SYNCHRONIZED = "Synchronized";
    public static final String COLUMN_READ = "Read";
    public static final String COLUMN_SETTINGS_RELATED = "IsSettingsRelated";
    public static final String COLUMN_UPLOAD_PENDING = "UploadPending";
    public static final String COLUMN_DELETE_PENDING = "DeletePending";
    public static final String COLUMN_ALLOWED_ACTIONS = "AllowedActions";

    public static final String COLUMN_DOCUMENT_ID = "DocumentId";

    public static final String COLUMN_DELETE_DATE = "DeleteDate";

    public static final String COLUMN_FILE_HASH_VALUE = "HashValue";

    public static final String COLUMN_FILE_MIME_TYPE = "MimeType";
    public static final String COLUMN_FILE_CONTENT_LENGTH = "ContentLength";
    public static final String COLUMN_IV = "IV";

    public static final String COLUMN_SOURCE_REPOSITORY_ID = "SourceRepositoryId";
    public static final String COLUMN_SOURCE_DOCUMENT_ID = "SourceDocumentId";

    public static final String COLUMN_CLASSIFICATION = "Classification";

    public static final String COLUMN_CHANGE_TOKEN = "ChangeToken";

    public static final String COLUMN_SETTING_NAME = "Name";
    public static final String COLUMN_SETTING_VALUE = "Value";

    public static final String COLUMN_SHARE_OWNER = "ShareOwner";
    public static final String COLUMN_SHARING_PASSWORD = "SharingPassword";
    public static final String COLUMN_SHARING_UPLOAD_ALLOWED = "SharingUploadAllowed";
    public static final String COLUMN_SHARING_EXPIRY_DATE = "SharingExpiryDate";

    public static final String COLUMN_SECONDARY_OBJECT_TYPE_IDS = "SecondaryObjectTypeIds";
    public static final String COLUMN_ACL = "Acl";

    public static final String COLUMN_PROPERTIES = "Properties";

    public static final String COLUMN_CHECKED_OUT_BY = "CheckedOutBy";
    public static final String COLUMN_CHECKED_IN_COMMENT = "CheckedInComment";
    public static final String COLUMN_VERSION_LABEL = "VersionLabel";

    public static final String COLUMN_VERSION_SERIES_ID = "VersionSeriesId";
    public static final String COLUMN_IS_VERSIONABLE = "IsVersionable";
    public static final String COLUMN_IS_PWC = "IsPrivateWorkingCopy";

    public static final String COLUMN_UUID = "UUID";
    public static final String COLUMN_UPDATE_PENDING = "UpdatePending";

    /**
     * These widths are reused in every repository-id and object-id column, including RootFolderId,
     * SettingsFolderId, ParentId, SourceDocumentId, LocalObjectId and UUID. Changing one here
     * changes all of them in newly created tables, while tables that already exist keep their old
     * declarations. SQLite does not enforce VARCHAR lengths, so these set the declared type text
     * rather than a hard limit.
     */
    public static final int COLUMN_LENGTH_REPOSITORY_ID = 32;
    public static final int COLUMN_LENGTH_OBJECT_ID = 50;

    /**
     * The joined text reads CREATE TABLE Repository(RepositoryId VARCHAR(32) PRIMARY KEY, Name
     * VARCHAR(50), RepositoryType SMALLINT, RootFolderId VARCHAR(50), and so on. The two length
     * constants are turned into decimal digits when the string is joined.
     */
    public static final String CREATE_TABLE_REPOSITORY = "CREATE TABLE " + TABLE_REPOSITORY + "("
            + COLUMN_REPOSITORY_ID + " VARCHAR(" + COLUMN_LENGTH_REPOSITORY_ID + ") PRIMARY KEY, "
            + COLUMN_REPOSITORY_NAME + " VARCHAR(50), "
            + COLUMN_REPOSITORY_TYPE + " SMALLINT, "
            + COLUMN_ROOT_FOLDER_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), "
            + COLUMN_SETTINGS_FOLDER_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), "
            + COLUMN_ANONYMOUS_PRINCIPAL_ID + " VARCHAR(20)"
            + ");";
    /**
     * The composite key allows one Value per extension Name within each repository. The same Name
     * may appear under different repositories, but inserting the same pair twice violates the key.
     */
    public static final String CREATE_TABLE_REPOSITORY_EXTENSION = "CREATE TABLE " + TABLE_REPOSITORY_EXTENSION + "("
            + COLUMN_REPOSITORY_ID + " VARCHAR(" + COLUMN_LENGTH_REPOSITORY_ID + "), "
            + COLUMN_EXTENSION_NAME + " VARCHAR(32), "
            + COLUMN_EXTENSION_VALUE + " VARCHAR(50), "
            + "PRIMARY KEY(" + COLUMN_REPOSITORY_ID +", " + COLUMN_EXTENSION_NAME + ")"
            + ");";
    /**
     * The key is (RepositoryId, ObjectId), so an object id "A" may appear once in each repository
     * but not twice in one. UUID and LocalObjectId are plain columns with no uniqueness rule. The
     * pending and synchronized flags are TINYINT with no default in this statement, and Acl and
     * Properties are stored as opaque BLOBs.
     */
    public static final String CREATE_TABLE_FOLDER = "CREATE TABLE " + TABLE_FOLDER + "("
            + COLUMN_UUID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "),"
            + COLUMN_REPOSITORY_ID + " VARCHAR(" + COLUMN_LENGTH_REPOSITORY_ID + "), "
            + COLUMN_OBJECT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), "
                    + COLUMN_LOCAL_OBJECT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), "
            + COLUMN_PARENT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), " 
            + COLUMN_NAME + " VARCHAR(50), "
            + COLUMN_CREATED_DATE + " BIGINT, "
            + COLUMN_CREATED_BY + " VARCHAR(50), "
            + COLUMN_MODIFIED_DATE + " BIGINT, "
            + COLUMN_MODIFIED_BY + " VARCHAR(50), "
            + COLUMN_CHANGE_TOKEN + " VARCHAR(20), "
            + COLUMN_SYNCHRONIZED + " TINYINT, "
            + COLUMN_SETTINGS_RELATED + " TINYINT, "
            + COLUMN_UPLOAD_PENDING + " TINYINT, "
            + COLUMN_DELETE_PENDING + " TINYINT, "
            + COLUMN_UPDATE_PENDING + " TINYINT, "            
            + COLUMN_DELETE_DATE + " BIGINT, "
            + COLUMN_ALLOWED_ACTIONS + " INTEGER, "
            + COLUMN_DESCRIPTION + " VARCHAR(500), "
            + COLUMN_SHARE_OWNER + " VARCHAR(50), "
            + COLUMN_SHARING_PASSWORD + " VARCHAR(50), "
            + COLUMN_SECONDARY_OBJECT_TYPE_IDS + " VARCHAR(100), "
            + COLUMN_SHARING_EXPIRY_DATE + " BIGINT, "
            + COLUMN_ACL + " BLOB, "
            + COLUMN_PROPERTIES + " BLOB, "
            + COLUMN_SHARING_UPLOAD_ALLOWED + " TINYINT, "
            + "PRIMARY KEY(" + COLUMN_REPOSITORY_ID +", " + COLUMN_OBJECT_ID + ")"
            + ");";
    /**
     * Not unique, since many folders share one parent. The index serves lookups of the children of
     * a given ParentId.
     */
    public static final String CREATE_INDEX_FOLDER = "CREATE INDEX idxFolderParentId ON "
            + TABLE_FOLDER + " (" + COLUMN_PARENT_ID + ")" + ";";
    /**
     * Uses the same (RepositoryId, ObjectId) key as Folder. The extra spaces before some column
     * names are just SQL whitespace. SQLite gives the BOOLEAN columns numeric affinity, so they
     * hold integers. The source repository and document ids use the same widths as the primary
     * identifiers.
     */
    public static final String CREATE_TABLE_DOCUMENT = "CREATE TABLE " + TABLE_DOCUMENT + "("
            + COLUMN_UUID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "),"
            + COLUMN_REPOSITORY_ID + " VARCHAR(" + COLUMN_LENGTH_REPOSITORY_ID + "), "
            + COLUMN_OBJECT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), "
            + COLUMN_LOCAL_OBJECT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), "
            + COLUMN_PARENT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "), " 
            + COLUMN_NAME + " VARCHAR(50), "
            + COLUMN_CREATED_DATE + " BIGINT, "
            + COLUMN_CREATED_BY + " VARCHAR(50), "
            + COLUMN_MODIFIED_DATE + " BIGINT, "
            + COLUMN_MODIFIED_BY + " VARCHAR(50), "
            + COLUMN_DESCRIPTION + " VARCHAR(500), "
            + COLUMN_CLASSIFICATION + " VARCHAR(50), "
            + COLUMN_CHANGE_TOKEN + " VARCHAR(20), "
            + " " + COLUMN_SYNCHRONIZED + " TINYINT, "
            + " " + COLUMN_READ + " TINYINT, "
            + " " + COLUMN_SETTINGS_RELATED + " TINYINT, "
            + COLUMN_UPLOAD_PENDING + " TINYINT, "
            + COLUMN_DELETE_PENDING + " TINYINT, "
            + COLUMN_UPDATE_PENDING + " TINYINT, "     
            + COLUMN_ALLOWED_ACTIONS + " INTEGER, "
            + COLUMN_FILE_MIME_TYPE + " VARCHAR(30), "
            + COLUMN_FILE_CONTENT_LENGTH + " BIGINT, "
            + COLUMN_IV + " BINARY(16), "
            + COLUMN_SOURCE_REPOSITORY_ID + " VARCHAR(" + COLUMN_LENGTH_REPOSITORY_ID + "), "
            + COLUMN_SOURCE_DOCUMENT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + "),"
            + COLUMN_PROPERTIES + " BLOB, "
            + COLUMN_CHECKED_OUT_BY + " VARCHAR(100), "
            + COLUMN_CHECKED_IN_COMMENT + " VARCHAR(500), "
            + COLUMN_VERSION_LABEL + " VARCHAR(50), "
            + COLUMN_VERSION_SERIES_ID + " VARCHAR(100), "
            + COLUMN_IS_VERSIONABLE + " BOOLEAN, "
            + COLUMN_IS_PWC + " BOOLEAN, "
            + COLUMN_FILE_HASH_VALUE + " VARCHAR(50), "  
            + " PRIMARY KEY(" + COLUMN_REPOSITORY_ID +", " + COLUMN_OBJECT_ID + ")"
            + ");";
    /**
     * Same role as the folder index, covering lookups of documents under a given ParentId.
     */
    public static final String CREATE_INDEX_DOCUMENT = "CREATE INDEX idxDocumentParentId ON "
            + TABLE_DOCUMENT + " (" + COLUMN_PARENT_ID + ")" + ";";	
    /**
     * Name is the sole key, so each setting name maps to one Value row, and inserting an existing
     * name violates the key.
     */
    public static final String CREATE_TABLE_SETTING = "CREATE TABLE " + TABLE_SETTING + "("
            + COLUMN_SETTING_NAME + " VARCHAR(32) PRIMARY KEY, "
            + COLUMN_SETTING_VALUE + " VARCHAR(512)" 
            + ");";
    /**
     * Without a DEFAULT clause, rows that already exist get NULL in the new column.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_DESCRIPTION = "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
            + COLUMN_DESCRIPTION + " VARCHAR(500)" + ";";
    public static final String ALTER_TABLE_DOCUMENT_ADD_DELETE_PENDING = "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
            + COLUMN_DELETE_PENDING + " TINYINT DEFAULT 0" + ";";
    /**
     * Rows that already exist receive 15 when this column is added. A table built by
     * CREATE_TABLE_DOCUMENT has no default on AllowedActions, so inserts there get NULL unless
     * they set a value.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_ALLOWED_ACTIONS = "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
            + COLUMN_ALLOWED_ACTIONS + " INTEGER DEFAULT 15" + ";";
    public static final String ALTER_TABLE_FOLDER_ADD_DESCRIPTION = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_DESCRIPTION + " VARCHAR(500)" + ";";
    public static final String ALTER_TABLE_FOLDER_ADD_DELETE_PENDING = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_DELETE_PENDING + " TINYINT DEFAULT 0" + ";";
    /**
     * Mirrors the Document statement, so existing folder rows also receive 15.
     */
    public static final String ALTER_TABLE_FOLDER_ADD_ALLOWED_ACTIONS = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_ALLOWED_ACTIONS + " INTEGER DEFAULT 15" + ";";
    public static final String ALTER_TABLE_FOLDER_ADD_DELETE_DATE = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_DELETE_DATE + " BIGINT" + ";";
    public static final String ALTER_TABLE_FOLDER_ADD_SHARE_OWNER = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_SHARE_OWNER + " VARCHAR(50)" + ";";
    public static final String ALTER_TABLE_FOLDER_ADD_SECONDARY_OBJECT_TYPES = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_SECONDARY_OBJECT_TYPE_IDS + " VARCHAR(100)" + ";";
    /**
     * Acl is added only to Folder. Document has no Acl column in either its create text or any
     * alter.
     */
    public static final String ALTER_TABLE_FOLDER_ADD_ACL = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_ACL + " BLOB"
                 + ";";

    public static final String ALTER_TABLE_FOLDER_ADD_PROPERTIES = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_PROPERTIES + " BLOB"
            + ";";

    public static final String ALTER_TABLE_DOCUMENT_ADD_PROPERTIES = "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
            + COLUMN_PROPERTIES + " BLOB"
            + ";";
    /**
     * DEFAULT 0 means existing documents read as flag 0 right after the upgrade.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_READ = "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
            + COLUMN_READ + " TINYINT DEFAULT 0" + ";";

    /**
     * The three check-in statements match the types used for the same columns in
     * CREATE_TABLE_DOCUMENT, so upgraded and freshly built tables declare them alike.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_COLUMN_CHECKED_OUT_BY = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_CHECKED_OUT_BY + " VARCHAR(100)" + ";";

    public static final String ALTER_TABLE_DOCUMENT_ADD_COLUMN_CHECKED_IN_COMMENT = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_CHECKED_IN_COMMENT + " VARCHAR(500)" + ";";

    public static final String ALTER_TABLE_DOCUMENT_ADD_COLUMN_VERSION_LABEL = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_VERSION_LABEL + " VARCHAR(50)" + ";";

    public static final String ALTER_TABLE_DOCUMENT_ADD_CLOUMN_HASH_VALUE = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_FILE_HASH_VALUE + " VARCHAR(50)" + ";";

    public static final String ALTER_TABLE_DOCUMENT_ADD_CLOUMN_VERSION_SERIES_ID = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_VERSION_SERIES_ID + " VARCHAR(100)" + ";";

    /**
     * This statement adds IsPrivateWorkingCopy, the value of COLUMN_IS_PWC. It has no default, so
     * existing rows hold NULL.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_CLOUMN_IS_PWC = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_IS_PWC + " BOOLEAN" + ";";
    
    public static final String ALTER_TABLE_DOCUMENT_ADD_CLOUMN_IS_VERSIONABLE = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_IS_VERSIONABLE + " BOOLEAN" + ";";

    /**
     * Unlike the statements above, this one and the three below end without a semicolon. A single
     * statement is valid either way.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_CLOUMN_LOCAL_OBJECT_ID = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_LOCAL_OBJECT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + ")";

    public static final String ALTER_TABLE_FOLDER_ADD_CLOUMN_LOCAL_OBJECT_ID = 
            "ALTER TABLE " + TABLE_FOLDER + " ADD " 
                    + COLUMN_LOCAL_OBJECT_ID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + ")";
    
    /**
     * UUID shares the object-id width. It has no default, so rows that already exist hold NULL
     * until something writes it.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_CLOUMN_UUID = 
            "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
                    + COLUMN_UUID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + ")";

    public static final String ALTER_TABLE_FOLDER_ADD_CLOUMN_UUID = 
            "ALTER TABLE " + TABLE_FOLDER + " ADD " 
                    + COLUMN_UUID + " VARCHAR(" + COLUMN_LENGTH_OBJECT_ID + ")";
        
    /**
     * Same DEFAULT 0 as the other pending flags, so existing documents start with the flag at 0.
     */
    public static final String ALTER_TABLE_DOCUMENT_ADD_UPDATE_PENDING = "ALTER TABLE " + TABLE_DOCUMENT + " ADD " 
            + COLUMN_UPDATE_PENDING + " TINYINT DEFAULT 0" + ";";
    /**
     * Folder counterpart of the statement above, giving existing folders the value 0.
     */
    public static final String ALTER_TABLE_FOLDER_ADD_UPDATE_PENDING = "ALTER TABLE " + TABLE_FOLDER + " ADD " 
            + COLUMN_UPDATE_PENDING + " TINYINT DEFAULT 0" + ";";
}
