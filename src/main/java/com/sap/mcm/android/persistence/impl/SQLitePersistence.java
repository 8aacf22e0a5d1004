/*
 * Stores repositories, their extension name/value pairs, folders, documents and named settings in
 * one SQLite database on Android, and answers the metadata and settings lookups made against it.
 * Most public methods build a table name, a column list and either equality filters or a
 * hand-written where clause, then go through a small set of private helpers (queryRows, insertRow,
 * updateRow, deleteRow) that share one lazily opened writable database. The query helpers hand
 * back a cursor already on its first row, or null when nothing matched, so callers read with
 * do-while loops and must close the cursor themselves. Settings are strings underneath, and the
 * typed, binary and encrypted accessors all convert through getString and setString. Folder search
 * walks a subtree level by level and queries it in batches of folder ids.
 */
package com.sap.mcm.android.persistence.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceKey;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectListImpl;
import com.sap.mcm.android.model.impl.McmRepositoryListImpl;
import com.sap.mcm.android.persistence.MetadataPersistence;
import com.sap.mcm.android.persistence.SettingPersistence;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.util.StringUtility;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Represents an SQLite implementation of MetadataPersistence and SettingPersistence.
 */
public class SQLitePersistence extends SQLiteOpenHelper implements MetadataPersistence, SettingPersistence {

    private static final Logger logger = LogManager.getLogger(SQLitePersistence.class);

    /**
     * Cached handle returned by getDatabase; opened on first use, cleared by
     * internalDeleteDatabase, and guarded in both places by synchronizing on this instance.
     */
    private SQLiteDatabase database;
    
    /**
     * Largest number of folder ids placed in one IN (...) list; getChildFolderIds and
     * performSearchOnChildren split longer lists into slices of this size, so 45 ids become slices
     * of 20, 20 and 5.
     */
    private int batchsize = 20; 
    
    /**
     * Formatter template for subtree search: %1$s is the table, %2$s the escaped repository id,
     * %3$s the quoted id list from getCollectionAsString and %4$s the chain of Name LIKE ? terms
     * whose values are bound at execution. Delete-pending rows are left out and rows come newest
     * ModifiedDate first.
     */
    private String sqlFolderSearchTemplete = "SELECT * FROM %1$s WHERE RepositoryId = '%2$s' AND ParentId IN (%3$s) AND DeletePending = 0 AND %4$s ORDER BY ModifiedDate DESC";
    

    /**
     * Opens the helper on the application context under the name MobileDocuments at schema version
     * 7; raising this number makes SQLiteOpenHelper call onUpgrade for an existing database, while
     * a missing file gets onCreate instead.
     */
    public SQLitePersistence() {
        super(ApplicationManager.getInstance(), "MobileDocuments", null, 7);
    }

    /**
     * Runs only when the database file does not exist yet: executes each CREATE_TABLES statement
     * in array order, so a new install gets the current schema directly and never passes through
     * onUpgrade or uuidMigration.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.debug("Creating database");

        for (int i = 0; i < SQLiteConstants.CREATE_TABLES.length; i++) {
            db.execSQL(SQLiteConstants.CREATE_TABLES[i]);
        }

        logger.debug("Database created");
    }

   
    /**
     * Applies every migration step between oldVersion and newVersion in ascending order; a block
     * runs when its target version lies in (oldVersion, newVersion], so moving from 3 to 7 runs
     * 3→4, 4→5, 5→6 and 6→7 in that order. A statement that throws SQLException is logged and
     * skipped, and the remaining statements and steps still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        //Update from the version 1 to 2 if required
        if (oldVersion < 2 && newVersion >= 2) {
            
            logger.info("Updating database from version 1 to 2");
            // Each statement has its own try, so one failing statement does not stop the rest of
            // this step or the later steps.
            for (int i = 0; i < SQLiteConstants.UPDATE_TABLES_VERSION_12.length; i++) {
                try{
                    db.execSQL(SQLiteConstants.UPDATE_TABLES_VERSION_12[i]);
                }catch(SQLException sqlException){
                    logger.error("Error while upgarding. Failed to execute query",
                            SQLiteConstants.UPDATE_TABLES_VERSION_12[i]);
                }
            }
            logger.info("Database updated from version 1 to 2");
        }
        
        //Update from the version 2 to 3 if required
        if (oldVersion < 3 && newVersion >= 3) {
            
            logger.info("Updating database from version 2 to 3");
            for (int i = 0; i < SQLiteConstants.UPDATE_TABLES_VERSION_23.length; i++) {
                try{
                    db.execSQL(SQLiteConstants.UPDATE_TABLES_VERSION_23[i]);
                }catch(SQLException sqlException){
                    logger.error("Error while upgarding. Failed to execute query",
                            SQLiteConstants.UPDATE_TABLES_VERSION_23[i]);
                }
            }
            logger.info("Database updated from version 2 to 3");
        }
        
        //Update from the version 3 to 4 if required
        if (oldVersion < 4 && newVersion >= 4) {
            
            logger.info("Updating database from version 3 to 4");
            for (int i = 0; i < SQLiteConstants.UPDATE_TABLES_VERSION_34.length; i++) {
                try{
                    db.execSQL(SQLiteConstants.UPDATE_TABLES_VERSION_34[i]);
                }catch(SQLException sqlException){
                    logger.error("Error while upgarding. Failed to execute query",
                            SQLiteConstants.UPDATE_TABLES_VERSION_34[i]);
                }
            }
            logger.info("Database updated from version 3 to 4");
        }
        
        //Update from the version 4 to 5 if required
        if (oldVersion < 5 && newVersion >= 5) {

            logger.info("Updating database from version 4 to 5");
            for (int i = 0; i < SQLiteConstants.UPDATE_TABLES_VERSION_45.length; i++) {
                try{
                    db.execSQL(SQLiteConstants.UPDATE_TABLES_VERSION_45[i]);
                }catch(SQLException sqlException){
                    logger.error("Error while upgarding. Failed to execute query",
                            SQLiteConstants.UPDATE_TABLES_VERSION_45[i]);
                }
            }
            logger.info("Database updated from version 4 to 5");
        }

        //Update from the version 5 to 6 if required
        if (oldVersion < 6 && newVersion >= 6) {

            logger.info("Updating database from version 5 to 6");
            for (int i = 0; i < SQLiteConstants.UPDATE_TABLES_VERSION_56.length; i++) {
                try {
                    db.execSQL(SQLiteConstants.UPDATE_TABLES_VERSION_56[i]);
                } catch (SQLException e) {
                    logger.error("Error while upgarding. Failed to execute query",
                            SQLiteConstants.UPDATE_TABLES_VERSION_56[i]);
                }
            }
            logger.info("Database updated from version 5 to 6");
        }
        
        //Update from the version 6 to 7 if required
        if (oldVersion < 7 && newVersion >= 7) {

            logger.info("Updating database from version 6 to 7");
            // These statements run before uuidMigration below, which reads and writes the UUID
            // column of Folder and Document, so this step has to leave that column in place.
            for (int i = 0; i < SQLiteConstants.UPDATE_TABLES_VERSION_67.length; i++) {
                try {
                    db.execSQL(SQLiteConstants.UPDATE_TABLES_VERSION_67[i]);
                } catch (SQLException e) {
                    logger.error("Error while upgarding. Failed to execute query",
                            SQLiteConstants.UPDATE_TABLES_VERSION_67[i]);
                }
            }
            /* Migration Strategy,
             * Fetch ALl records from the table(Folder/Document)
             * Update the uuid with unique value
             */
            uuidMigration(db);
            
            logger.info("Database updated from version 6 to 7");
        }

    }
    
    /**
     * Gives every existing Folder and Document row its own random UUID string, one update per row,
     * keyed by the RepositoryId and ObjectId just read from that row. The where clause is built
     * once as RepositoryId = ? AND ObjectId = ?. An empty table leaves moveToFirst false and
     * nothing is written. It works on the db handed in by onUpgrade rather than the cached handle.
     */
    private void uuidMigration(SQLiteDatabase db){
        
        final String[] primaryKeyNames = {
                "RepositoryId", "ObjectId"
        };
        String whereClause = getWhereClause(primaryKeyNames);
         String[] queryObjectColumnName = {
                "RepositoryId", "ObjectId", "UUID"
        };
        
        Cursor cursor = db.query("Folder", queryObjectColumnName, null, null,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                // randomUUID gives each row a distinct value, which getFolder(String) and
                // getDocument(String) depend on, since both refuse a lookup that matches more than
                // one row.
                values.put("UUID", UUID.randomUUID().toString());
                String[] whereColumnValues = {
                        SQLiteMapper.getStringValue(cursor, "RepositoryId"),
                        SQLiteMapper.getStringValue(cursor, "ObjectId")
                };
                db.update("Folder", values, whereClause, whereColumnValues);
                
            }while (cursor.moveToNext());
            }
            
            cursor.close();
        }
        
         cursor = db.query("Document", queryObjectColumnName, null,
                null, null, null, null);
        if (cursor != null) {
            // When the Document table is empty the cursor is closed here; otherwise it is closed
            // after the loop, so both branches release it.
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    ContentValues values = new ContentValues();
                    values.put("UUID", UUID.randomUUID().toString());
                    String[] whereColumnValues = {
                            SQLiteMapper.getStringValue(cursor, "RepositoryId"),
                            SQLiteMapper.getStringValue(cursor, "ObjectId")
                    };
                    db.update("Document", values, whereClause, whereColumnValues);
                    
                }while (cursor.moveToNext());
                
                cursor.close();
            }
        }
        
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmRepositoryList getRepositories() {
        McmRepositoryListImpl repositories = new McmRepositoryListImpl();

        // queryAllRows returns null for an empty table, leaving the list empty; otherwise the
        // cursor already sits on the first row, which is why the do-while maps a row before
        // moving.
        Cursor cursor = queryAllRows("Repository");
        if (cursor != null) {
            do {
                McmRepository repository = SQLiteMapper.mapRepository(cursor);
                repositories.add(repository);
            } while (cursor.moveToNext());

            cursor.close();
        }

        return repositories;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmRepository getRepository(String repositoryId) {
        // Only the first matching row is mapped; the result is null when no repository has this
        // id.
        McmRepository repository = null;

        Cursor cursor = queryRows("Repository", null,
                "RepositoryId", repositoryId);
        if (cursor != null) {
            repository = SQLiteMapper.mapRepository(cursor);
            cursor.close();
        }

        return repository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRepository(McmRepository repository) {
        insertRow("Repository", SQLiteMapper.mapRepository(repository));

        logger.debug("Inserted repository {}", repository);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRepository(McmRepository repository) {
        // The row is matched on RepositoryId alone, taken from repository.getId(), and the columns
        // present in the mapped values are overwritten.
        final String[] primaryKeyNames = {
            "RepositoryId"
        };

        String[] primaryKeyValues = {
            repository.getId()
        };

        updateRow("Repository", primaryKeyNames, primaryKeyValues,
                SQLiteMapper.mapRepository(repository));

        logger.debug("Updated repository {}", repository);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRepository(McmRepository repository) {
        // Folder and document rows of the repository are deleted before the repository row itself,
        // each as a separate delete filtered on RepositoryId.
        deleteRow("Folder", "RepositoryId",
                repository.getId());
        deleteRow("Document", "RepositoryId",
                repository.getId());
        deleteRow("Repository", "RepositoryId",
                repository.getId());

        logger.debug("Deleted repository {}", repository);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getRepositoryExtensions(String repositoryId) {
        HashMap<String, String> repositoryExtensions = new HashMap<String, String>();

        String[] queryObjectColumnName = {
            "RepositoryId", "Name",
            "Value"
        };

        // The mapper receives the cursor as queryRows returns it: positioned on the first row, or
        // null when the repository has no extensions.
        Cursor cursor = queryRows("RepositoryExtension",
                queryObjectColumnName, "RepositoryId", repositoryId);
        SQLiteMapper.mapRepositoryExtensions(cursor, repositoryExtensions);

        return repositoryExtensions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRepositoryExtension(String repositoryId, String name) {
        String value;

        final String[] queryObjectColumnName = {
            "Value"
        };

        final String[] primaryKeyNames = {
            "RepositoryId", "Name"
        };

        final String[] primaryKeyValues = {
            repositoryId, name
        };

        // The pair RepositoryId and Name selects the row; a missing pair gives null.
        Cursor cursor = queryRows("RepositoryExtension",
                queryObjectColumnName, primaryKeyNames, primaryKeyValues);
        if (cursor == null) {
            value = null;
        } else {
            // Column 0 is Value, the only requested column, and the cursor already sits on the
            // first match, so no move is needed.
            value = cursor.getString(0);
            cursor.close();
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRepositoryExtension(String repositoryId, String name, String value) {
        insertRow("RepositoryExtension",
                SQLiteMapper.mapRepositoryExtension(repositoryId, name, value));

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Inserted repository extension %s (value: %s) for repository %s",
                    name, value, repositoryId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRepositoryExtension(String repositoryId, String name, String value) {
        final String[] primaryKeyNames = {
            "RepositoryId", "Name"
        };

        String[] primaryKeyValues = {
            repositoryId, name
        };

        updateRow("RepositoryExtension", primaryKeyNames, primaryKeyValues,
                SQLiteMapper.mapRepositoryExtension(repositoryId, name, value));

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Updated repository extension %s (value: %s) for repository %s",
                    name, value, repositoryId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRepositoryExtension(String repositoryId, String name) {
        final String[] primaryKeyNames = {
            "RepositoryId", "Name"
        };

        String[] primaryKeyValues = {
            repositoryId, name
        };

        deleteRow("RepositoryExtension", primaryKeyNames, primaryKeyValues);

        logger.debug("Deleted repository extension {} for repository {}", name, repositoryId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRepositoryExtensions(String repositoryId) {
        final String[] primaryKeyNames = {
            "RepositoryId"
        };

        String[] primaryKeyValues = {
            repositoryId
        };

        // Filtering on RepositoryId alone removes every extension row of that repository in one
        // delete.
        deleteRow("RepositoryExtension", primaryKeyNames, primaryKeyValues);

        logger.debug("Deleted repository extensions for repository {}", repositoryId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmObjectList getFolderChildren(McmFolder parentFolder) {
        // Lists direct children only: folders whose RepositoryId and ParentId equal the parent's,
        // followed by documents with the same pair. No status flag such as DeletePending is
        // checked, so pending rows appear too.
        McmObjectListImpl list = new McmObjectListImpl();

        String[] folderQueryColumnNames = {
                "RepositoryId", "ParentId"
        };
        String[] columnNamesValues = {
                parentFolder.getRepositoryId(), parentFolder.getId()
        };
        Cursor cursor = queryRows("Folder", null, folderQueryColumnNames, columnNamesValues);
        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapFolder(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        cursor = queryRows("Document", null, folderQueryColumnNames,
                columnNamesValues);
        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapDocument(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }
        
        return list;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public McmObjectList getFolderChildrenByLocalId(McmFolder parentFolder) {
        McmObjectListImpl list = new McmObjectListImpl();
        
        // Matches ParentId against the parent's local id instead of its server id; a null or empty
        // local id returns an empty list without touching the database.
        if(parentFolder.getLocalId() != null && !parentFolder.getLocalId().isEmpty()){
            String[] columnNames = {
                    "RepositoryId", "ParentId"
            };
            String[] columnValues = {
                    parentFolder.getRepositoryId(), parentFolder.getLocalId()
            };
            
            Cursor cursor = queryRows("Folder", null, columnNames, columnValues);
            if (cursor != null) {
                do {
                    list.add(SQLiteMapper.mapFolder(cursor));
                } while (cursor.moveToNext());
    
                cursor.close();
            }
    
            cursor = queryRows("Document", null, columnNames, columnValues);
            if (cursor != null) {
                do {
                    list.add(SQLiteMapper.mapDocument(cursor));
                } while (cursor.moveToNext());
    
                cursor.close();
            }
        }
        
        return list;
    }

    @Override
    public int getUnreadDocumentsCount(String repositoryId) {
        // Counts documents of the repository that are unread, not pending deletion, synchronized
        // and placed under a parent, meaning ParentId is neither NULL nor empty. The single-value
        // IN (?) acts as an equality test on the bound repository id.
        String countQuery = "SELECT  COUNT(*) FROM Document"
                + " WHERE "
                + "RepositoryId IN (?)"
                + " AND "
                + "Read"
                + " = 0 AND "
                + "DeletePending"
                + " = 0 AND "
                + "Synchronized"
                + " = 1 AND "
                + "ParentId"
                + " IS NOT NULL AND "
                + "ParentId"
                + " NOT IN ('')";

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, new String[] { repositoryId });

        // COUNT(*) yields exactly one row, so moveToFirst lands on it and getInt(0) reads 0 when
        // nothing matches.
        cursor.moveToFirst();
        int cnt = cursor.getInt(0);
        cursor.close();
        return cnt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmObject getFolderChildrenByName(McmFolder parentFolder, String childName) {
        // Looks for a child folder with the exact name first and queries documents only when no
        // folder matched, so a folder wins over a document of the same name. Only the first
        // matching row is mapped, and null is returned when neither table matches.
        McmObject searchedObject = null;

        String[] folderQueryColumnNames = {
                "RepositoryId", "ParentId",
                "Name"
        };
        String[] columnNamesValues = {
                parentFolder.getRepositoryId(), parentFolder.getId(), childName
        };
        Cursor cursor = queryRows("Folder", null, folderQueryColumnNames,
                columnNamesValues);
        if (cursor != null) {
            searchedObject = SQLiteMapper.mapFolder(cursor);
            cursor.close();
        } else {
            cursor = queryRows("Document", null, folderQueryColumnNames,
                    columnNamesValues);
            if (cursor != null) {
                searchedObject = SQLiteMapper.mapDocument(cursor);
                cursor.close();
            }
        }

        return searchedObject;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public McmObjectList getSearchResults(McmFolder parentFolder, String query) {
        // Returns null, not an empty list, when the folder or query is null or the query is empty.
        // Starting from the repository's root folder searches the whole repository with one query
        // per table; starting from any other folder limits the search to that folder's subtree.
        McmObjectList list = null;
        if (parentFolder != null && query != null && !query.isEmpty()) {
            final String rootFolderId = parentFolder.getRepository().getRootFolderId();
            final boolean isRepositorySearch = rootFolderId.equals(parentFolder.getId());
            final String repositoryId = parentFolder.getRepositoryId();

            if (isRepositorySearch) {
                list = performRepositoryLevelSearch(repositoryId, query);
            } else {
                list = performSearchWithinFolder(repositoryId, parentFolder.getId(), query);
            }
        }
        return list;
    }

    /**
     * This method performs search operation for the entire repository for all Folders and Documents.
     * 
     * @param repositoryId
     * @param query
     * @return McmObjectList
     */
    private McmObjectList performRepositoryLevelSearch(String repositoryId, String query) {
        McmObjectListImpl list = new McmObjectListImpl();
        List<String> searchTerms = StringUtility.splitSearchQuerry(query);
        // Searching happens only when splitting yields at least one term; the where clause gets
        // one Name LIKE ? per term, and all of them must hold.
        if (searchTerms.size() >= 1) {
            String whereClause = getWhereClauseForRepositorySearch(searchTerms);
            logger.debug("Repository search started...where clause", whereClause);
            // The repository id goes to index 0 because the clause begins with RepositoryId = ?;
            // for terms [a, b] the bind array becomes [repositoryId, a, b], matching the three
            // placeholders in order. This changes the list returned by splitSearchQuerry in place.
            searchTerms.add(0, repositoryId);
            // query() returns null for no rows, else a cursor on the first row; folders are added
            // to the list before documents.
            Cursor cursor = query("Folder", whereClause, searchTerms.toArray(new String[searchTerms.size()]));
            if (cursor != null) {
                do {
                    McmFolder folder = SQLiteMapper.mapFolder(cursor);
                    list.add(folder);
                } while (cursor.moveToNext());
                cursor.close();
            }
            cursor = query("Document", whereClause,
                    searchTerms.toArray(new String[searchTerms.size()]));
            if (cursor != null) {
                do {
                    McmDocumentImpl document = SQLiteMapper.mapDocument(cursor);
                    list.add(document);
                } while (cursor.moveToNext());
                cursor.close(); 
            }
            logger.debug("Repository search completed");
        }

        return list;
    }

    /**
     * Builds the selection for repository-wide search: the RepositoryId placeholder, exclusion of
     * any object that is the root folder of any repository, one Name LIKE ? per term joined by
     * AND, and DeletePending = 0 and IsSettingsRelated = 0. ORDER BY ModifiedDate DESC rides at
     * the end of the selection, which SQLiteDatabase.query places after WHERE, so results come
     * newest first. For two terms the like part is Name LIKE ? AND Name LIKE ?.
     */
    public String getWhereClauseForRepositorySearch(List<String> searchTerms) {
        String likeClause = "Name LIKE ?";
        for (int i = 1; i < searchTerms.size(); i++) {
            likeClause = likeClause + " AND Name"
                    + " LIKE ?";
        }
        String rootFolderId = "SELECT RootFolderId FROM "
                + "Repository WHERE RootFolderId"
                + " IS NOT NULL";
        final String whereClause = "RepositoryId = ?" + " AND "
                + "ObjectId NOT IN ("
                + rootFolderId + ") AND " + likeClause + " AND DeletePending"
                + " = 0 AND IsSettingsRelated"
                + " = 0 ORDER BY ModifiedDate "
                + "DESC";
        return whereClause;
    }

    /**
     * This method performs search operation for the subtree of a non-root folder inside respective
     * repository for the Folders and Documents.
     * 
     * @param repoId
     * @param rootFolderId
     * @param query
     * @return McmObjectList
     */
    private McmObjectList performSearchWithinFolder(String repoId, String rootFolderId, String query) {
        logger.debug("Folder search Started...");
        logger.debug("Child hierarchy creation started");
        // The id list holds the start folder and every descendant folder; matching rows whose
        // ParentId is in it finds direct and nested children, while the start folder itself is not
        // returned because its own ParentId lies outside its subtree.
        List<String> childFolderIds = getAllFolderIdsForCompleteHierarchy(repoId, rootFolderId);
        logger.debug("Search started");
        McmObjectListImpl mcmObjectlist = new McmObjectListImpl();
        List<String> searchTerms = StringUtility.splitSearchQuerry(query);
        if (searchTerms.size() >= 1) {
            List<McmObject> list = performSearchOnChildren(repoId, searchTerms, childFolderIds);
            mcmObjectlist.addAll(list);
            logger.debug("Search completed reults:" + list.size());
        }
        return mcmObjectlist;
    }

    /**
     * Returns all the folder ids in the subtree for a non-root folder inside a respective repository.
     * 
     * @param repoId
     * @param rootFolderId
     * @return List<String>
     */
    public List<String> getAllFolderIdsForCompleteHierarchy(String repoId, String rootFolderId) {

        // Walks the subtree breadth first: starts with the given folder, fetches the ids of its
        // child folders, appends them, then fetches the children of that whole level, stopping
        // when a level comes back empty. For root R with children A and B and C under A, the
        // result is [R, A, B, C]. Only folders not pending deletion are followed, as
        // getChildFolderIds filters them.
        List<String> childFolderIds = new ArrayList<String>();
        childFolderIds.add(rootFolderId);

        List<String> parentId = new ArrayList<String>();
        parentId.add(rootFolderId);

        List<String> immediateChildFolderIds = getChildFolderIds(repoId, parentId);

        while (immediateChildFolderIds.size() > 0) {
            childFolderIds.addAll(immediateChildFolderIds);

            immediateChildFolderIds = getChildFolderIds(repoId, immediateChildFolderIds);

        }

        return childFolderIds;
    }

    /**
     * Returns a list of objects(folders and documents) that match the search query. For optimum
     * performance search is done in batches of folder ids.
     * 
     * @param repoId
     * @param searchTerms
     * @param childFolderIds
     * @return List<McmObject>
     */
    private List<McmObject> performSearchOnChildren(String repoId, List<String> searchTerms,
            List<String> childFolderIds) {
        // Lists longer than batchsize are split into slices and searched recursively, so each raw
        // query carries at most batchsize ids in its IN list; 45 ids give slices [0,20), [20,40)
        // and [40,45), the last end clipped to the list size. Results are appended slice by slice,
        // folders then documents within each slice, so newest-first order holds only within one
        // table of one slice.
        List<McmObject> list = new ArrayList<McmObject>();
        // If number of folder ids is more the batch size then search is performed recursively in
        // batches of folderIds
        if (childFolderIds.size() > batchsize) {

            int lastEntry = childFolderIds.size();

            for (int firstEntry = 0; firstEntry < lastEntry; firstEntry += batchsize) {
                int batchLast = firstEntry + batchsize;
                if (batchLast > lastEntry) {
                    batchLast = lastEntry;
                }
                list.addAll(performSearchOnChildren(repoId, searchTerms, childFolderIds.subList(firstEntry,
                        batchLast)));
            }
        } else {
            // Search folders and then documents of this batch
            final String querry = getRawSqlQueryForSearchInsideFolder("Folder",
                    repoId, searchTerms, childFolderIds);
            logger.debug("Search within folder querry:", querry);
            // Only the search terms are bound; repository and folder ids are already written into
            // the SQL as escaped literals, so the bind array length equals the number of LIKE
            // placeholders.
            Cursor cursor = getDatabase().rawQuery(querry,
                    searchTerms.toArray(new String[searchTerms.size()]));
            // An empty result is closed and set to null so the do-while below runs only on a
            // cursor that is on a row.
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
            if (cursor != null) {
                do {
                    McmFolder folder = SQLiteMapper.mapFolder(cursor);
                    list.add(folder);
                } while (cursor.moveToNext());
                cursor.close();
            }

            final String querryDocuments = getRawSqlQueryForSearchInsideFolder(
                    "Document", repoId, searchTerms,
                    childFolderIds);
            cursor = getDatabase().rawQuery(querryDocuments,
                    searchTerms.toArray(new String[searchTerms.size()]));
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
            if (cursor != null) {
                do {
                    McmDocumentImpl document = SQLiteMapper.mapDocument(cursor);
                    list.add(document);
                } while (cursor.moveToNext());
                cursor.close();
            }
            logger.debug("Optimized search completed..." + list.size());
        }

        return list;
    }

    /**
     * Returns SQL querry for specified table.
     * 
     * @param tableName
     * @param repoId
     * @param searchTerms
     * @param childFolderIds
     * @return String
     */
    public String getRawSqlQueryForSearchInsideFolder(String tableName, String repoId, List<String> searchTerms,
            List<String> childFolderIds) {
        // Example: table Folder, repository r1, terms [a, b] and ids [x, y] give SELECT * FROM
        // Folder WHERE RepositoryId = 'r1' AND ParentId IN ('x','y') AND DeletePending = 0 AND
        // Name LIKE ? AND Name LIKE ? ORDER BY ModifiedDate DESC. Locale.US keeps the formatting
        // independent of the device locale.
        String likeClause = "Name LIKE ?";
        for (int i = 1; i < searchTerms.size(); i++) {
            likeClause = likeClause + " AND Name"
                    + " LIKE ?";
        }
        StringBuilder statement = new StringBuilder();
        String folderValues = getCollectionAsString(childFolderIds);
        Formatter formatter = new Formatter(statement, Locale.US);
        formatter.format(sqlFolderSearchTemplete, tableName, escapeSqlLiteral(repoId), folderValues, likeClause);
        formatter.close();
        return statement.toString();
    }

    /**
     * Creates a delimiter separated String of quoted SQL literals from collection.
     * 
     * @param childFolderIds
     * @return String
     */
    private String getCollectionAsString(Iterable<String> childFolderIds) {
        // Prefixes each id with a comma and wraps it in single quotes after doubling any quote
        // inside, then drops the first comma. For [a, b'c] this builds ,'a','b''c' and returns
        // 'a','b''c'; an empty collection returns an empty string.
        String folderValues = "";
        for (String folderId : childFolderIds) {
            folderValues = folderValues + ",'" + escapeSqlLiteral(folderId) + "'";
        }
        folderValues = folderValues.replaceFirst(",", "");
        return folderValues;
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Inside a single-quoted SQL literal a quote is written as two quotes, so a'b becomes
        // a''b; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns list of immediate child folder ids for each folder id in the list.
     * 
     * @param repoId
     * @param parentFolderIds
     * @return List<String>
     */
    private List<String> getChildFolderIds(String repoId, List<String> parentFolderIds) {
        // Uses the same slicing as performSearchOnChildren: lists longer than batchsize are split
        // and each slice's children are appended in slice order. A single slice runs one query for
        // the ObjectId of Folder rows in the repository that are not pending deletion and whose
        // ParentId is in the slice, skipping null or empty ids.
        List<String> childFolderIds;
        if (parentFolderIds.size() > batchsize) {
            childFolderIds = new ArrayList<String>();
            int lastEntry = parentFolderIds.size();

            for (int firstEntry = 0; firstEntry < lastEntry; firstEntry += batchsize) {
                int batchLast = firstEntry + batchsize;
                if (batchLast > lastEntry) {
                    batchLast = lastEntry;
                }
                childFolderIds.addAll(getChildFolderIds(repoId, parentFolderIds.subList(firstEntry,
                        batchLast)));
            }
        } else {
            String folderValues = getCollectionAsString(parentFolderIds);
            String sql = "SELECT ObjectId FROM %1$s WHERE RepositoryId = '%2$s' AND ParentId IN (%3$s) AND DeletePending = 0";
            StringBuilder statement = new StringBuilder();
            Formatter formatter = new Formatter(statement, Locale.US);
            formatter.format(sql, "Folder", escapeSqlLiteral(repoId), folderValues);
            formatter.close();
            childFolderIds = new ArrayList<String>();
            Cursor cursor = getDatabase().rawQuery(statement.toString(), null);
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
            if (cursor != null) {
                do {

                    String folderId = SQLiteMapper.getColumnValue(cursor, "ObjectId");
                    if (folderId != null && !folderId.isEmpty()) {

                        childFolderIds.add(folderId);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return childFolderIds;
    }

    /**
     * Query to the specific table for search conditions.
     * 
     * @param table
     * @param selection
     * @param selectionArgs
     * @return Cursor
     */
    private Cursor query(String table, String selection, String[] selectionArgs) {
        // Unlike queryRows, no performance interval is recorded and a null cursor from the
        // database is handled; it still returns null when no row matches and otherwise a cursor on
        // the first row. The selection may carry a trailing ORDER BY, as built by
        // getWhereClauseForRepositorySearch.
        Cursor cursor = null;
        Cursor queryCursor = getDatabase().query(table, null, selection, selectionArgs, null, null,
                null);
        if (queryCursor != null) {
            if (!queryCursor.moveToFirst()) {
                queryCursor.close();
            } else {
                cursor = queryCursor;
            }
        }
        return cursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmFolder getFolder(String repositoryId, String folderId) {
        // Mapped from the first row matching RepositoryId and ObjectId; null when no row matches.
        McmFolder folder = null;

        String[] queryColumnObject = {
                "RepositoryId", "ObjectId"
        };
        String[] queryColumnObjectValues = {
                repositoryId, folderId
        };

        Cursor cursor = queryRows("Folder", null, queryColumnObject,
                queryColumnObjectValues);

        if (cursor != null) {
            folder = SQLiteMapper.mapFolder(cursor);
            cursor.close();
        }
        logger.info("folder:: " + folder + "returned from the get call");
        return folder;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public McmFolder getFolderByLocalId(String repositoryId, String folderId) {
        // Same lookup as getFolder but on LocalObjectId, so the folderId argument here is a local
        // id.
        McmFolder folder = null;

        String[] queryColumnObject = {
                "RepositoryId", "LocalObjectId"
        };
        String[] queryColumnObjectValues = {
                repositoryId, folderId
        };

        Cursor cursor = queryRows("Folder", null, queryColumnObject, queryColumnObjectValues);

        if (cursor != null) {
            folder = SQLiteMapper.mapFolder(cursor);
            cursor.close();
        }
        logger.info("folder:: " + folder + "returned from the get call");
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean reloadFolder(McmFolder folder) {
        // Refreshes the given instance in place from its row instead of building a new object, so
        // the argument has to be an McmFolderImpl for the cast to work. With no matching row the
        // object is left as it was and false is returned.
        boolean found = false;

        String[] queryColumnObject = {
                "RepositoryId", "ObjectId"
        };
        String[] queryColumnObjectValues = {
                folder.getRepositoryId(), folder.getId()
        };

        Cursor cursor = queryRows("Folder", null, queryColumnObject,
                queryColumnObjectValues);
        if (cursor != null) {
            SQLiteMapper.mapFolder(cursor, (McmFolderImpl)folder);
            cursor.close();

            found = true;
        }

        return found;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmFolder> getSynchronizedFolders(String repositoryId, boolean skipUploadPending) {
        // Flags are matched as the strings 1 and 0 through bound arguments; with
        // skipUploadPending, folders whose UploadPending is 1 are left out. Unlike
        // getSynchronizedDocuments, DeletePending is not checked here.
        ArrayList<McmFolder> list = new ArrayList<McmFolder>();

        String[] queryColumnNames;
        String[] queryColumnValues;
        if (skipUploadPending) {
            queryColumnNames = new String[] {
                    "RepositoryId", "Synchronized",
                    "UploadPending"
            };
            queryColumnValues = new String[] {
                    repositoryId, "1", "0"
            };
        } else {
            queryColumnNames = new String[] {
                    "RepositoryId", "Synchronized"
            };
            queryColumnValues = new String[] {
                    repositoryId, "1"
            };
        }
        Cursor cursor = queryRows("Folder", null, queryColumnNames, queryColumnValues);
        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapFolder(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmFolder> getUploadPendingFolders(String repositoryId,
            boolean includeFoldersWithPendingDocuments) {
        ArrayList<McmFolder> list = new ArrayList<McmFolder>();

        Cursor cursor;
        String whereClause;
        String[] queryColumnValues;

        // With the flag set, a folder qualifies if it is upload pending itself or if its ObjectId
        // is the ParentId of an upload-pending document in the same repository, so a clean folder
        // F holding a pending document D is returned. The repository id is bound three times, once
        // per placeholder.
        if (includeFoldersWithPendingDocuments) {
            whereClause = "(RepositoryId=? AND "
                    + "UploadPending=1) OR ("
                    + "RepositoryId=? AND "
                    + "ObjectId IN (SELECT "
                    + "ParentId FROM Document"
                    + " WHERE RepositoryId=? AND "
                    + "UploadPending=1))";
            queryColumnValues = new String[] {
                    repositoryId, repositoryId, repositoryId
            };
            cursor = queryRows("Folder", null, whereClause, queryColumnValues);
        } else {
            String[] queryColumnNames = {
                    "RepositoryId", "UploadPending"
            };
            queryColumnValues = new String[] {
                    repositoryId, "1"
            };
            cursor = queryRows("Folder", null, queryColumnNames, queryColumnValues);
        }

        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapFolder(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmObject> getDeletePendingObjects(String repositoryId) {
        ArrayList<McmObject> list = new ArrayList<McmObject>();

        final String[] queryColumnNames = {
                "RepositoryId", "DeletePending"
        };
        final String[] queryColumnValues = {
                repositoryId, "1"
        };
        // Folders come first in the returned list, documents after them, both filtered on
        // DeletePending = 1.
        Cursor cursor = queryRows("Folder", null, queryColumnNames,
                queryColumnValues);

        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapFolder(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        cursor = queryRows("Document", null, queryColumnNames, queryColumnValues);

        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapDocument(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmDocument> getUploadPendingDocuments(String repositoryId, String parentFolderId) {
        ArrayList<McmDocument> list = new ArrayList<McmDocument>();

        // Returns upload-pending documents of one parent folder only; getUpdatePendingDocuments
        // below differs only in testing UpdatePending.
        String whereClause = "RepositoryId=? AND "
                + "UploadPending=1 AND ParentId"
                + "=?";
        String[] queryColumnValues = {
                repositoryId, parentFolderId
        };
        Cursor cursor = queryRows("Document", null, whereClause, queryColumnValues);

        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapDocument(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmDocument> getUpdatePendingDocuments(String repositoryId, String parentFolderId) {
        ArrayList<McmDocument> list = new ArrayList<McmDocument>();

        String whereClause = "RepositoryId=? AND "
                + "UpdatePending=1 AND ParentId"
                + "=?";
        String[] queryColumnValues = {
                repositoryId, parentFolderId
        };
        Cursor cursor = queryRows("Document", null, whereClause, queryColumnValues);

        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapDocument(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSubfoldersSynchronized(McmFolder folder, boolean isSynchronized) {
        // Sets the flag on direct child folders only, those whose ParentId equals this folder's
        // id; deeper levels, the folder itself and documents are not changed.
        final String[] whereColumnNames = {
                "RepositoryId", "ParentId"
        };

        String[] whereColumnValues = {
                folder.getRepositoryId(), folder.getId()
        };

        ContentValues values = new ContentValues();
        // The boolean is kept in ContentValues and bound by the Android SQLite layer as 1 or 0,
        // matching the Synchronized = 1 filters used elsewhere.
        values.put("Synchronized", isSynchronized);

        updateRow("Folder", whereColumnNames, whereColumnValues, values);

        logger.debug("Updated synchronized flag of all subfolders in folder {} to {}", folder,
                isSynchronized);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDocumentsSynchronized(List<McmDocument> documents, boolean isSynchronized) {
        // An empty list means no work and no transaction. Each document is matched by ObjectId
        // alone, without RepositoryId, so rows with the same object id in other repositories are
        // updated as well.
        if (!documents.isEmpty()) {
            final String[] whereColumnNames = {
                "ObjectId"
            };
            String whereClause = getWhereClause(whereColumnNames);

            ContentValues values = new ContentValues();
            values.put("Synchronized", isSynchronized);

            SQLiteDatabase db = getDatabase();
            // All updates share one transaction: if any throws, setTransactionSuccessful is
            // skipped and endTransaction in the finally block rolls every change back.
            db.beginTransaction();
            try {
                for (McmDocument doc : documents) {
                    String documentId = doc.getId();

                    String[] whereColumnValues = {
                        documentId
                    };

                    db.update("Document", values, whereClause, whereColumnValues);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFolder(McmFolder folder) {
        insertRow("Folder", SQLiteMapper.mapFolder(folder));

        logger.debug("Inserted folder: {}", folder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFolder(McmFolder folder) {
        final String[] whereColumnNames = {
                "RepositoryId", "ObjectId"
        };

        String[] whereColumnValues = {
                folder.getRepositoryId(), folder.getId()
        };
        // set the update trigger
        SQLiteMapper.setUpdateTriggered(true);
        // setUpdateTriggered(true) runs before mapFolder is evaluated as an argument here, so the
        // mapping happens with the flag on, and it is switched off again after the update.
        updateRow("Folder", whereColumnNames, whereColumnValues,
                SQLiteMapper.mapFolder(folder));
        // reset the update trigger
        SQLiteMapper.setUpdateTriggered(false);
        logger.debug("Updated folder: {}", folder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFolder(McmFolder folder) {
        // Deletes only this folder's row; its child folders and documents stay in their tables.
        final String[] whereColumnNames = {
                "RepositoryId", "ObjectId"
        };

        String[] whereColumnValues = {
                folder.getRepositoryId(), folder.getId()
        };

        deleteRow("Folder", whereColumnNames, whereColumnValues);

        logger.debug("Deleted folder: {}", folder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmDocument getDocument(String repositoryId, String documentId) {
        McmDocument document = null;

        String[] queryColumnObject = {
                "RepositoryId", "ObjectId"
        };
        String[] queryColumnObjectValues = {
                repositoryId, documentId
        };

        Cursor cursor = queryRows("Document", null, queryColumnObject,
                queryColumnObjectValues);

        if (cursor != null) {
            document = SQLiteMapper.mapDocument(cursor);
            cursor.close();
        }
        // When no row has this ObjectId, getVersionedDocument tries the current row of the same
        // version series, so the returned document's id can differ from documentId.
        document = getVersionedDocument(repositoryId, documentId, document); 
        logger.info("document:: " + document + "returned from database in the get call");
        return document;
    } 

    /**
     * Acts only when document is null: asks VersionHandler for a version series id tied to
     * documentId, loads that series' non-working-copy row, and records the requested id against
     * the found document's id through VersionHandler. Returns the input unchanged when it was
     * found directly or no series id is known.
     */
    private McmDocument getVersionedDocument(String repositoryId, String documentId,
            McmDocument document) {
        if(document == null){
            String documentVersionSeriesId = VersionHandler.getDocumentVersionSeriesId(documentId);
            if(documentVersionSeriesId != null)
            {
                document = getDocumentByVersionId(repositoryId, documentVersionSeriesId);
                if (document != null)
                {
                    VersionHandler.addOldObjectIdForNewVersionedDocument(documentId, document.getId());
                }
            }
        }
        return document;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public McmDocument getDocumentByVersionId(String repositoryId, String versionId) {
        // IsPrivateWorkingCopy = 0 keeps working-copy rows out, so the lookup yields a row of the
        // series that is not a working copy; only the first such row is mapped.
        McmDocument document = null;

        String[] queryColumnObject = {
                "RepositoryId", "VersionSeriesId",
                "IsPrivateWorkingCopy"
        };
        String[] queryColumnObjectValues = {
                repositoryId, versionId, "0"
        };

        Cursor cursor = queryRows("Document", null, queryColumnObject,
                queryColumnObjectValues);

        if (cursor != null) {
            document = SQLiteMapper.mapDocument(cursor);
            cursor.close();
        }
        logger.info("document:: " + document + "returned from database in the get call");
        return document;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public McmDocument getDocumentWithProperties(String repositoryId, String documentId,McmDocument mcmDocument) {
        McmDocument document = null;
        
        String[] queryPropertiesColumnOBject = {"Properties"};
        String[] queryColumnObject = {
                "RepositoryId", "ObjectId"
        };
        String[] queryColumnObjectValues = {
                repositoryId, documentId
        };
        
        // Only the Properties column is read, and the mapper applies it together with the supplied
        // mcmDocument; the result is null when no row matches.
        Cursor cursor = queryRows("Document", queryPropertiesColumnOBject, queryColumnObject,
                queryColumnObjectValues);
        
        if (cursor != null) {
            document = SQLiteMapper.mapDocumentProperties(cursor,mcmDocument);
            cursor.close();
        }
        logger.info("document:: " + document + "returned from database in the get call");
        return document;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public McmFolder getFolderWithProperties(String repositoryId, String folderId, McmFolder mcmFolder) {
        McmFolder folder = null;
        String[] queryPropertiesColumnName = {"Properties"};
        String[] queryColumnFolder = {
                "RepositoryId", "ObjectId"
        };
        String[] queryColumnFolderValues = {
                repositoryId, folderId
        };
        
        
        // Folder counterpart of getDocumentWithProperties: reads just Properties and lets the
        // mapper combine it with mcmFolder, or returns null when the row is missing.
        Cursor cursor = queryRows("Folder", queryPropertiesColumnName, queryColumnFolder,
                queryColumnFolderValues);
        
        if (cursor != null) {
            folder = SQLiteMapper.mapFolderProperties(cursor,mcmFolder);
            cursor.close();
        }
        logger.info("folder:: " + folder + "returned from database in the get call");
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean reloadDocument(McmDocument document) {
        boolean found = false;

        String[] queryColumnObject = {
                "RepositoryId", "ObjectId"
        };
        String[] queryColumnObjectValues = {
                document.getRepositoryId(), document.getId()
        };

        // Like reloadFolder, the row is copied into the existing object, which must be an
        // McmDocumentImpl, and false means nothing was changed.
        Cursor cursor = queryRows("Document", null, queryColumnObject,
                queryColumnObjectValues);

        if (cursor != null) {
            SQLiteMapper.mapDocument(cursor, (McmDocumentImpl) document);
            cursor.close();

            found = true;
        }

        return found;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmDocument> getSynchronizedDocuments(String repositoryId, boolean skipUploadPending) {
        ArrayList<McmDocument> list = new ArrayList<McmDocument>();

        String whereClause;
        String[] whereColumnValues;

        // Both variants exclude delete-pending documents; skipUploadPending also drops rows with
        // UploadPending = 1, and all flags bind as the strings 1 and 0.
        if (skipUploadPending) {
            whereClause = "RepositoryId = ? AND "
                    + "Synchronized = ? AND "
                    + "UploadPending = ? AND "
                    + "DeletePending = ?";
            whereColumnValues = new String[] {
                    repositoryId, "1", "0", "0"
            };
        } else {
            whereClause = "RepositoryId = ? AND "
                    + "Synchronized = ? AND "
                    + "DeletePending = ?";
            whereColumnValues = new String[] {
                    repositoryId, "1", "0"
            };
        }

        Cursor cursor = queryRows("Document", null, whereClause, whereColumnValues);

        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapDocument(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<McmDocument> getSynchronizedDocumentsByClassification(String repositoryId,
            String classification) {
        ArrayList<McmDocument> list = new ArrayList<McmDocument>();

        // Matches the repository, Synchronized = 1 and an exact classification; delete-pending
        // rows are not excluded here.
        String[] queryColumnNames = {
                "RepositoryId", "Synchronized",
                "Classification"
        };
        String[] queryColumnValues = {
                repositoryId, "1", classification
        };
        Cursor cursor = queryRows("Document", null, queryColumnNames,
                queryColumnValues);
        if (cursor != null) {
            do {
                list.add(SQLiteMapper.mapDocument(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDocument(McmDocument document) {
        insertRow("Document", SQLiteMapper.mapDocument(document));

        logger.debug("Inserted document {}", document);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDocument(McmDocument document) {
        final String[] whereColumnNames = {
                "RepositoryId", "ObjectId"
        };

        String[] whereColumnValues = {
                document.getRepositoryId(), document.getId()
        };
        // set the update trigger
        SQLiteMapper.setUpdateTriggered(true);
        // The row with this ObjectId is tried first; updateRow returns the number of changed rows,
        // which drives the fallback below.
        int result = updateRow("Document", whereColumnNames, whereColumnValues,
                SQLiteMapper.mapDocument(document));
        // When no row changed and the document has a version series, rows with the same repository
        // and VersionSeriesId are updated instead, which can touch every stored row of that
        // series; mapDocument runs a second time, still with the update flag on.
        if (result == 0 && document.getVersionSeriesId() != null) {
            result = updateRow("Document", new String[] {
                    "RepositoryId", "VersionSeriesId"
            }, new String[] {
                    document.getRepositoryId(), document.getVersionSeriesId()
            }, SQLiteMapper.mapDocument(document));
        }
        // reset the update trigger
        SQLiteMapper.setUpdateTriggered(false);
        logger.debug("Updated document {}", document + "result:" + result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteDocument(McmDocument document) {
        final String[] whereColumnNames = {
                "RepositoryId", "ObjectId"
        };

        String[] whereColumnValues = {
                document.getRepositoryId(), document.getId()
        };

        deleteRow("Document", whereColumnNames, whereColumnValues);

        logger.debug("Deleted document {}", document);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteDatabase() {
        // Removes the whole database file, unlike deleteAllTables which only empties the tables.
        internalDeleteDatabase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean settingExists(String name) {
        // True whenever a row with this Name exists, even if its Value is NULL; only the presence
        // of the row counts.
        boolean exists = false;

        String[] queryColumnNames = {
            "Value"
        };

        Cursor cursor = queryRows("Setting", queryColumnNames,
                "Name", name);
        if (cursor != null) {
            exists = true;
            cursor.close();
        }

        return exists;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteSetting(String name) {
        deleteRow("Setting", "Name", name);

        logger.debug("Deleted setting {}", name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAllSettings() {
        // Null column and value arrays give a null where clause, and SQLiteDatabase.delete without
        // a where clause removes every row of Setting.
        deleteRow("Setting", (String[])null, (String[])null);

        logger.debug("Deleted all settings");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAllTables() {
        // Empties all five tables but keeps their schema and the open database handle.
        deleteRow("Repository", (String[])null, (String[])null);
        deleteRow("RepositoryExtension", (String[])null, (String[])null);
        deleteRow("Folder", (String[])null, (String[])null);
        deleteRow("Document", (String[])null, (String[])null);
        deleteRow("Setting", (String[])null, (String[])null);

        logger.debug("Deleted all tables");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(String name) {
        // Null both when no setting row exists and when the stored Value is NULL; the cursor sits
        // on the first match, so column 0, Value, is read directly.
        String value = null;

        String[] queryColumnNames = {
            "Value"
        };

        Cursor cursor = queryRows("Setting", queryColumnNames,
                "Name", name);
        if (cursor != null) {
            value = cursor.getString(0);
            cursor.close();
        }

        return value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String [] getBeaconRegions() {
        SQLiteDatabase db = getDatabase();
        String[] result;
        // Collects region ids from setting names containing .region.uuid by cutting out the text
        // objectRegion. and .region.uuid, so a name objectRegion.hall.region.uuid yields hall.
        String query = "select replace(replace(Name, \"objectRegion.\", \"\"),\".region.uuid\", \"\") as REGION_ID from "
                + "Setting where Name LIKE \"%.region.uuid%\"";
        Cursor cursor = db.rawQuery(query, null);
       
        if (cursor != null) {
            int count = cursor.getCount();
            // The array is sized from getCount and filled by cursor position, so row i lands at
            // index i; the first moveToNext steps from before the first row onto it.
            result = new String[count];
           

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = SQLiteMapper.getStringValue(cursor, "REGION_ID");
                    int cursorPosition = cursor.getPosition();
                    result[cursorPosition] = name;
                }
                cursor.close();
            }
        } else {
            result = new String[0];
        }
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String [] getBeaconRepositories() {

        SQLiteDatabase db = getDatabase();
        String[] result;
        String queryColumnNames[] = {
            "Value"
        };
        String whereColumn[] = {
            "%.repository"
        };
        // Returns the distinct Value strings of settings whose Name ends with .repository, since
        // the pattern %.repository has no trailing wildcard; the distinct flag makes a value
        // shared by several settings appear once. Positions fill the array as in getBeaconRegions.
        Cursor cursor = db.query(true, "Setting", queryColumnNames,
                "Name LIKE ?", whereColumn, null, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            result = new String[count];
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = SQLiteMapper.getStringValue(cursor, "Value");
                    int cursorPosition = cursor.getPosition();
                    result[cursorPosition] = name;
                }
                cursor.close();
            }
        } else {
            result = new String[0];
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getBeaconObjects(String regionId) {
        SQLiteDatabase db = getDatabase();
        // Both strings are bound: the first is cut from the name, the second selects names
        // containing regionId.object. followed later by .identifier. For regionId r1 and name
        // r1.object.door.identifier the first replace leaves door.identifier and the second leaves
        // door.
        String query = "select replace(replace(Name, ?, \"\"),\".identifier\", \"\") as OBJECT_ID from "
                + "Setting where Name LIKE ?";
        Cursor cursor = db.rawQuery(query, new String[] {
                regionId + ".object.", "%" + regionId + ".object.%.identifier%"
        });
        String[] result;
        if (cursor != null){
            int count = cursor.getCount();
            result = new String[count];
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = SQLiteMapper.getStringValue(cursor, "OBJECT_ID");
                    int cursorPosition = cursor.getPosition();
                    result[cursorPosition] = name;
                }
                cursor.close();
            }
        } else {
            result = new String[0];
        }   
        return result;
    }
    
    @Override
    public HashMap<String, String> getBrandingSettings(boolean force, String currentDeviceResolution) {
        SQLiteDatabase db = getDatabase();
        HashMap<String, String> map = new HashMap<String, String>();
        // AND binds tighter than OR, so the filter reads Name LIKE ? OR (Name LIKE theme.%.hdpi.%
        // AND Value != ''): rows for the requested resolution come back even with empty values,
        // while hdpi rows need a non-empty value. With currentDeviceResolution xhdpi the bound
        // pattern is theme.%xhdpi%.
        String query = "SELECT * FROM " + 
                "Setting WHERE Name LIKE ?" + " OR Name LIKE " + "\"theme.%.hdpi.%\" AND" +" (Value != \"\")";
        Cursor cursor = db.rawQuery(query, new String[] {
                "theme.%" + currentDeviceResolution + "%"
        });
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The map is keyed by setting name, so each returned row gives one entry of name
                // to value.
                String name = SQLiteMapper.getStringValue(cursor, "Name");
                String value = SQLiteMapper.getStringValue(cursor, "Value");
                map.put(name, value);
            }
            cursor.close();
        }
        return map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setString(String name, String value) {
        // Upsert in two steps: settingExists decides between updating Value on the named row and
        // inserting a new row; Name is added to the values only for the insert. A null value is
        // stored as NULL.
        boolean exists = settingExists(name);

        ContentValues values = new ContentValues();
        values.put("Value", value);

        if (exists) {
            updateRow("Setting", "Name", name, values);

            logger.debug("Updated setting {}", name);
        } else {
            values.put("Name", name);

            insertRow("Setting", values);

            logger.debug("Inserted setting {}", name);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncryptedString(String name) throws ApplicationLockedException {
        // Reads the Base64 setting through getBinary; a missing or undecodable setting gives null,
        // an empty stored string gives an empty string without calling EncryptionManager, and
        // anything else is decrypted, which may throw ApplicationLockedException.
        String value;

        byte[] encryptedValue = getBinary(name);
        if (encryptedValue == null) {
            value = null;
        } else if (encryptedValue.length == 0) {
            value = "";
        } else {
            value = EncryptionManager.getInstance().decryptString(encryptedValue);
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEncryptedString(String name, String value) throws ApplicationLockedException {
        // Mirrors getEncryptedString: null and empty strings are stored unencrypted as NULL and
        // empty, so they read back as null and empty; other values are encrypted and stored
        // Base64-encoded through setBinary.
        if (value == null) {
            setString(name, null);
        } else if (value.length() == 0) {
            setString(name, "");
        } else {
            byte[] encryptedValue = EncryptionManager.getInstance().encryptString(value);
            setBinary(name, encryptedValue);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBool(String name) {
        // A missing setting reads as false; Boolean.parseBoolean gives true only for true in any
        // letter case and false for any other text.
        boolean result = false;

        String value = getString(name);
        if (value != null) {
            try {
                result = Boolean.parseBoolean(value);
            } catch (Exception e) {
                logger.error("Failed to parse boolean setting {} for value {}", name, value);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBool(String name, boolean value) {
        setString(name, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(String name) {
        // Missing or unparsable values read as 0 and a parse failure is logged; stored 12 gives
        // 12, while stored 1.5 gives 0.
        int result = 0;

        String value = getString(name);
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                logger.error("Failed to parse integer setting {} for value {}", name, value);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInt(String name, int value) {
        setString(name, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(String name) {
        // A missing value, or text Float.parseFloat rejects, gives 0.0f; stored 2.5 gives 2.5f.
        float result = 0.0f;

        String value = getString(name);
        if (value != null) {
            try {
                result = Float.parseFloat(value);
            } catch (Exception e) {
                logger.error("Failed to parse integer setting {} for value {}", name, value);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFloat(String name, float value) {
        setString(name, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(String name) {
        // Values beyond the long range, such as 99999999999999999999, fail to parse and read as 0,
        // as does a missing setting.
        long result = 0L;

        String value = getString(name);
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (Exception e) {
                logger.error("Failed to parse long integer setting {} for value {}", name, value);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLong(String name, long value) {
        setString(name, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBinary(String name) {
        // Stored text is Base64 without line breaks; an empty string maps to a zero-length array
        // without decoding, and a decode failure is logged and returns null, the same as a missing
        // setting.
        byte[] bytes = null;

        String value = getString(name);
        if (value != null) {
            if (value.length() == 0) {
                bytes = new byte[0];
            } else {
                try {
                    bytes = Base64.decode(value, Base64.NO_WRAP);
                } catch (Exception e) {
                    logger.error("Failed to base64 decode binary setting {}", name);
                }
            }
        }

        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBinary(String name, byte[] value) {
        // Bytes {1, 2, 3} are stored as the Base64 string AQID; a null array stores NULL and an
        // empty one stores an empty string, which getBinary reads back as null and a zero-length
        // array.
        if (value == null) {
            setString(name, null);
        } else if (value.length == 0) {
            setString(name, "");
        } else {
            setString(name, Base64.encodeToString(value, Base64.NO_WRAP));
        }
    }

    /**
     * Gets the SQLite database instance.
     */
    private SQLiteDatabase getDatabase() {
        // Opens the writable database once and reuses it; the lock on this instance is the one
        // internalDeleteDatabase takes when it clears the field, after which the next call asks
        // the helper again.
        synchronized (this) {
            if (database == null) {
                database = getWritableDatabase();
            }

            return database;
        }
    }

    /**
     * Internally deletes the SQLite database.
     */
    private void internalDeleteDatabase() {
        // Closes and forgets the cached handle before deleting the file named MobileDocuments, so
        // a later getDatabase asks the helper for a new database, which it creates through
        // onCreate.
        synchronized (this) {
            if (database != null) {
                database.close();
                database = null;
            }

            ApplicationManager.getInstance().deleteDatabase("MobileDocuments");
        }
    }

    /**
     * Queries all rows of a table.
     */
    private Cursor queryAllRows(String table) {
        // Null names and values give no where clause, so every row is returned under the same
        // null-or-first-row contract as the other queryRows overloads.
        return queryRows(table, null, (String[]) null, (String[]) null);
    }

    /**
     * Queries rows of a table with a filter consisting of a column name and value.
     */
    private Cursor queryRows(String table, String[] columns, String whereName, String whereValue) {
        // Wraps the query in a read interval; start and stop build the key from the same table,
        // columns and value, so they name the same interval. The single name and value become
        // one-element arrays for the equality filter.
        PerformanceManager.getInstance().startInterval(
                PerformanceKey.IntervalName.sqliteQuery(table, columns, whereValue),
                IntervalsType.PersistenceRead);
        Cursor cursor = queryRows(table, columns, new String[] { whereName }, new String[] { whereValue });
        PerformanceManager.getInstance().stopInterval(
                PerformanceKey.IntervalName.sqliteQuery(table, columns, whereValue));
        return cursor;
    }

    /**
     * Queries rows of a table with a filter consisting of a list of column names and values.
     */
    private Cursor queryRows(String table, String[] columns, String[] whereNames, String[] whereValues) {
        // getWhereClause turns the names into col = ? terms joined by AND, and the values bind to
        // them by position, so both arrays must have the same length and order.
        return queryRows(table, columns, getWhereClause(whereNames), whereValues);
    }

    /**
     * Queries rows of a table with the provided where clause. Returns null if no row matches.
     */
    private Cursor queryRows(String table, String[] columns, String whereClause, String[] whereValues) {
        // Contract the callers rely on: a non-null result is already on its first row and must be
        // closed by the caller, while no matching row gives null after the cursor is closed here.
        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();

        Cursor queryCursor = db.query(table, columns, whereClause, whereValues, null, null, null);
        if (!queryCursor.moveToFirst()) {
            queryCursor.close();
        } else {
            cursor = queryCursor;
        }

        return cursor;
    }

    /**
     * Inserts values into a table row.
     */
    private void insertRow(String table, ContentValues values) {
        // Timed as a write interval keyed by the table and the text form of the values; start and
        // stop compute the same key.
        PerformanceManager.getInstance().startInterval(
                PerformanceKey.IntervalName.sqliteInsert(table, values.toString()),
                IntervalsType.PersistenceWrite);
        getDatabase().insert(table, null, values);
        logger.info("a row inserted::" + values.toString());
        PerformanceManager.getInstance().stopInterval(
                PerformanceKey.IntervalName.sqliteInsert(table, values.toString()));

    }

    /**
     * Updates a table row, identified by an id, with provided values.
     */
    private void updateRow(String table, String primaryKeyName, String primaryKeyValue, ContentValues values) {
        // Timed single-key update; the count of changed rows from the array overload is not passed
        // on here.
        PerformanceManager.getInstance().startInterval(
                PerformanceKey.IntervalName.sqliteUpdate(table, values.toString()),
                IntervalsType.PersistenceWrite);
        updateRow(table, new String[] { primaryKeyName }, new String[] { primaryKeyValue }, values);
        PerformanceManager.getInstance().stopInterval(
                PerformanceKey.IntervalName.sqliteUpdate(table, values.toString()));
    }

    /**
     * Updates a table row, identified by multiple key values, with provided values.
     */
    private int updateRow(String table, String[] primaryKeyNames, String[] primaryKeyValues,
            ContentValues values) {
        // Returns how many rows the update changed, which updateDocument uses to decide on its
        // fallback. Every row equal on all given key columns is changed, so a partial key such as
        // RepositoryId and ParentId updates several rows.
        int rows  = 0;

        SQLiteDatabase db = getDatabase();

        rows = db.update(table, values, getWhereClause(primaryKeyNames), primaryKeyValues);
        return rows;
    }

    /**
     * Deletes a row from a table.
     */
    private void deleteRow(String table, String primaryKeyName, String primaryKeyValue) {
        deleteRow(table, new String[] { primaryKeyName }, new String[] { primaryKeyValue });
    }

    /**
     * Deletes rows from a table with defined column conditions.
     */
    private void deleteRow(String table, String[] primaryKeyNames, String[] primaryKeyValues) {
        // With null names the where clause is null and every row of the table is deleted;
        // deleteAllSettings and deleteAllTables use exactly that.
        SQLiteDatabase db = getDatabase();

        db.delete(table, getWhereClause(primaryKeyNames), primaryKeyValues);
    }

    /**
     * Builds a where clause of the form "col1 = ? AND col2 = ?" for the given columns.
     */
    private String getWhereClause(String[] columnNames) {
        // For [RepositoryId, ObjectId] this yields RepositoryId = ? AND ObjectId = ?; null gives
        // null, meaning no filter, and an empty array gives an empty string.
        String clause;

        if (columnNames == null) {
            clause = null;
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < columnNames.length; i++) {
                if (i > 0) {
                    sb.append(" AND ");
                }

                sb.append(columnNames[i]);
                sb.append(" = ?");
            }

            clause = sb.toString();
        }

        return clause;
    }

    @Override
    public void markAllDocumentsAsReadOrUnread(String repositoryId, boolean read) {
        // Builds UPDATE Document SET Read = 1 or 0 for every document of the repository; the flag
        // is written into the SQL text and only the repository id is bound.
        String readFlag = "1";
        if (!read) {
            readFlag = "0";
        }
        String countQuery = "UPDATE Document SET "
                + "Read = " + readFlag 
                + " WHERE "
                + "RepositoryId = ? ";

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, new String[] { repositoryId });

        // The statement is issued through rawQuery, and moving the cursor makes it run before the
        // cursor is closed.
        cursor.moveToFirst();
        cursor.close();
    }

    @Override
    public McmDocument getDocumentWithIdLike(String repositoryId, String documentId) {
        // documentId is bound as the LIKE pattern, so matching follows pattern rules: ASCII case
        // is ignored and % and _ act as wildcards.
        McmDocumentImpl document = null;
        String sqlObjectLikeTemplete = "SELECT * FROM Document"
                + " WHERE RepositoryId = ?"
                + " AND "
                + "ObjectId"
                + " LIKE ?";

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(sqlObjectLikeTemplete, new String[] {
                repositoryId, documentId
        });
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        // Rows are scanned and the first whose id, after StringUtility.getValidDocumentId, equals
        // documentId is returned at once; if none does, the last scanned row is returned, and null
        // when no row matched the pattern.
        if (cursor != null) {
            do {
                document = SQLiteMapper.mapDocument(cursor);
                if (documentId.equals(StringUtility.getValidDocumentId(document.getId()))) {
                    cursor.close();
                    return document;
                }
            } while (cursor.moveToNext());

            cursor.close();
        }
        logger.info("document:: " + document + "returned from database in the get call");
        // return the searched document.
        return document;
    }

    @Override
    public McmFolder getFolder(String uuId) {
        // Looks a folder up by its UUID column; when several rows share the value the error is
        // logged and null is returned instead of choosing one of them.
        McmFolder folder = null;

        String[] queryColumnObject = {
                "UUID"
        };
        String[] queryColumnObjectValues = {
                uuId
        };

        Cursor cursor = queryRows("Folder", null, queryColumnObject,
                queryColumnObjectValues);

        if (cursor != null) {
            if (cursor.getCount() > 1) {
                logger.error(cursor.getCount() + " folders have shared same uuid");
                cursor.close();
                return folder;
            }
            folder = SQLiteMapper.mapFolder(cursor);
            cursor.close();
        }
        logger.info("folder:: " + folder + "returned from the get call");
        return folder;
    }

    @Override
    public McmDocument getDocument(String uuId) {
        // Document counterpart of getFolder(String): a unique UUID match is mapped, while a shared
        // UUID is logged and gives null.
        McmDocument document = null;

        String[] queryColumnObject = {
                "UUID"
        };
        String[] queryColumnObjectValues = {
                uuId
        };

        Cursor cursor = queryRows("Document", null, queryColumnObject,
                queryColumnObjectValues);

        if (cursor != null) {
            if(cursor.getCount() >1){
                logger.error(cursor.getCount()+" documents have shared same uuid");
                cursor.close();
                return document;
            }
            document = SQLiteMapper.mapDocument(cursor);
            cursor.close();
        }
        logger.info("document:: " + document + "returned from database in the get call");
        return document;
    }
}
