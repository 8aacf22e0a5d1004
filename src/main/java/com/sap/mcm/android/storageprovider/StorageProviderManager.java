/*
 * Publishes the app's locally stored repositories, folders and documents to the Android Storage
 * Access Framework as a documents provider. Listing and lookup calls resolve the id they receive
 * against metadata persistence and turn each object into a cursor row through buildResult. That
 * row uses the object's uuid as its document id and derives flags from delete, version and create
 * permissions. Opening a document may fetch the remote CMIS object and download fresh content,
 * then hands out a descriptor on a decrypted copy; a close listener either deletes that copy
 * (read) or stores it encrypted and publishes an upload or update event (write). The fields
 * currentFolder, searchFolder, currentDocument and signal carry state from listings to search,
 * refresh events and the blocking download wait.
 */
package com.sap.mcm.android.storageprovider;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.MimeTypes;
import com.sap.mcm.android.app.NetworkDetector;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.content.ContentPathHandler;
import com.sap.mcm.android.content.DocumentPathHandler;
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.DeleteItemsEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.RequestDocumentContentUpdateEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.persistence.ContentPersistence;
import com.sap.mcm.android.persistence.FileCopyListener.FileCopyResult;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.CmisObjectMapper;
import com.sap.mcm.android.sync.impl.ContentHashSupport;
import com.sap.mcm.android.sync.impl.MetadataSyncEngine;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.MimeTypeUtility;
import com.sap.mcm.android.util.SaveAttachmentUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.runtime.DocumentImpl;
import org.apache.chemistry.opencmis.client.runtime.ObjectIdImpl;
import org.apache.chemistry.opencmis.commons.data.ContentStreamHash;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;

/**
 * Ids given to the framework are ROOT_ID, CORPORATE_DOCUMENTS_ID or a persisted object's uuid, and
 * every lookup method tries those three kinds in that order. queryDocument, queryChildDocuments,
 * querySearchDocuments, openDocument, createDocument and deleteDocument first run
 * isStorageProviderAvailable. When it fails they return an empty cursor, null or nothing, after a
 * user-visible message. queryRoots and getDocumentType do not make that check.
 */
@TargetApi(19) public class StorageProviderManager extends DocumentsProvider implements EventSubscriber {
    /**
     * Authority used in the child-documents notification URI built by performFolderRefresh;
     * DocumentsContract URIs only reach this provider when it matches the authority the provider
     * is declared under.
     */
    public static final String AUTHORITY = "com.sap.mcm.android.storageprovider.documents";
    /**
     * Used both as the root id and as the document id of the top-level directory, so queryDocument
     * and queryChildDocuments compare incoming ids against it before any persistence lookup.
     */
    private static final String ROOT_ID = "com.sap.mcm.android";
    /**
     * Id of a virtual folder that groups every corporate-documents repository; no persisted object
     * has it, so it is matched by string before lookups and produced by buildResult from a null
     * object.
     */
    private static final String CORPORATE_DOCUMENTS_ID = "Corporate Documents";
    private static final Logger logger = LogManager.getLogger(StorageProviderManager.class);
    /**
     * Subscribed once in onCreate for the provider's lifetime; DocumentDownloadStatus is
     * deliberately absent and only subscribed around a download or content update.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = { EventType.MetadataTaskStatus,
        EventType.RepositoryRefreshCompleted, EventType.NetworkStateChanged };
    /**
     * Internal files directory, assigned in onCreate and passed to getSupportedMimeTypes when the
     * root row is built.
     */
    private File mBaseDir;
    /**
     * Folder whose refresh performFolderRefresh last started; null after a root listing, so the
     * next folder listing counts as new and triggers a refresh. Passed to the event handler for
     * metadata and network events.
     */
    private McmFolder currentFolder;
    /**
     * Latch for the download in progress; downloadDocumentContent replaces it before each download
     * request and blocks on it, while onEvent hands the current instance along with each download
     * status event.
     */
    private CountDownLatch signal;
    /**
     * Scope for querySearchDocuments: the folder of the most recent child listing, or null after
     * the root listing.
     */
    private McmFolder searchFolder;
    private StorageProviderEventHandler eventHandler = new StorageProviderEventHandler();
    /**
     * Document of the most recent open, set in getRemoteDocument before any early return and
     * passed with download status events.
     */
    private McmDocument currentDocument;

    @Override public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        logger.info("queryRoots");
        final DocumentsCursor result = new DocumentsCursor(DocumentsCursor.resolveRootProjection(projection));
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        // The root advertises create and search; the root document's own row in queryDocument
        // carries flags 0.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_SEARCH);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID);
        // The advertised MIME types are computed from the files directory set in onCreate, so this
        // relies on onCreate having run.
        row.add(Root.COLUMN_MIME_TYPES, StorageProviderUtility.getSupportedMimeTypes(mBaseDir));
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
        return result;
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        logger.info("in queryDocument method: for {}", documentId);
        final DocumentsCursor result = new DocumentsCursor(DocumentsCursor.resolveDocumentProjection(projection));

        // When the provider is unavailable the cursor is returned with the resolved projection and
        // no rows.
        if (isStorageProviderAvailable()) {
            // Checked in order root, virtual corporate folder, then persisted objects; each branch
            // adds at most one row.
            if (documentId.equals(ROOT_ID)) {
                final MatrixCursor.RowBuilder row = result.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, ROOT_ID);
                row.add(Document.COLUMN_DISPLAY_NAME, getContext().getResources().getString(R.string.app_name));
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);
                row.add(Document.COLUMN_FLAGS, 0);
                row.add(Document.COLUMN_SIZE, null);
                row.add(Document.COLUMN_LAST_MODIFIED, null);

                // Clearing currentFolder makes the next listing of any folder start a fresh
                // refresh, even if it is the folder refreshed last time.
                setCurrentFolder(null);

            } else if (documentId.equals(CORPORATE_DOCUMENTS_ID)) {
                // A null object whose display name equals the short corporate label is the signal
                // buildResult uses to emit the virtual folder row with CORPORATE_DOCUMENTS_ID.
                buildResult(result, null, getContext().getResources().getString(
                    R.string.repository_type_corporate_documents_short), projection);

            } else {

                // All three lookups run with the same id; the first non-null result in repository,
                // folder, document order decides the row, and an id matching none leaves the
                // cursor empty.
                McmRepository repository = PersistenceFactory.getMetadataPersistence().getRepository(documentId);
                McmFolder folder = PersistenceFactory.getMetadataPersistence().getFolder(documentId);
                McmDocument document = PersistenceFactory.getMetadataPersistence().getDocument(documentId);

                if (repository != null) {
                    buildResult(result, repository.getRootFolder(),
                        StorageProviderUtility.getRepositoryName(repository, getContext()), projection);

                } else if (folder != null) {

                    McmRepository repo = folder.getRepository();

                    // A repository's root folder is shown under the repository name instead of its
                    // folder name: corporate repositories use their raw name, others the name
                    // StorageProviderUtility derives for the repository.
                    if (repo.getRootFolderId().equals(folder.getId())) {

                        if (McmRepositoryType.CorporateDocuments.equals(repo.getRepositoryType())) {
                            buildResult(result, folder, folder.getRepository().getName(), projection);

                        } else {
                            buildResult(result, folder, StorageProviderUtility.getRepositoryName(repo, getContext()),
                                projection);

                        }

                    } else {
                        // Non-root folders keep their own name.
                        buildResult(result, folder, folder.getName(), projection);

                    }

                } else if (document != null) {
                    buildResult(result, document, document.getName(), projection);
                }
            }
        }

        // Returns the cursor even when no branch added a row, rather than throwing for an unknown
        // id.
        return result;
    }

    /**
     * Checks login, then credential validity, then whether a passcode still needs to be set; only
     * the first failing check shows its message, and true is returned only when all three pass.
     */
    private boolean isStorageProviderAvailable() {
        boolean available = false;

        if (!StorageProviderUtility.isAuthenticated()) {
            logger.info("user has not loged in");
            StorageProviderNotificationsFactory.showMessage(R.string.info_storage_provider_login_info, getContext());

        } else if (!StorageProviderUtility.isCredentialsValid()) {
            logger.info("user credentials are invalid");
            StorageProviderNotificationsFactory.showMessage(R.string.error_storage_provider_invalid_credentials,
                getContext());

        } else if (StorageProviderUtility.isPasscodeRequired()) {
            logger.info("user has set passcode");
            StorageProviderNotificationsFactory.showMessage(R.string.info_storage_provider_passcode_unset,
                getContext());

        } else {
            available = true;
        }

        return available;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
        throws FileNotFoundException {
        logger.info("queryChildDocuments, parentDocumentId: " + parentDocumentId + " sortOrder: " + sortOrder);
        final DocumentsCursor result = new DocumentsCursor(DocumentsCursor.resolveDocumentProjection(projection));

        // Unavailable provider: the cursor stays empty, and no refresh or folder state change
        // happens.
        if (isStorageProviderAvailable()) {

            // if my documents folder id(parent folder id) is passed, load the child folders.
            if (parentDocumentId.equals(ROOT_ID)) {

                // add my documents folder
                McmRepository myDocumentsRepo = McmRepositoryFactory.getRepositories().getByType(
                    McmRepositoryType.MyDocuments);

                // My Documents gets a row only when the repository and its root folder both exist.
                if (myDocumentsRepo != null && myDocumentsRepo.getRootFolder() != null) {
                    buildResult(result, myDocumentsRepo.getRootFolder(),
                        StorageProviderUtility.getRepositoryName(myDocumentsRepo, getContext()), projection);
                }

                // add Corporate Documents string, only if any corporate documents are available
                McmRepositoryList list = McmRepositoryFactory.getRepositories().getAllByType(
                    McmRepositoryType.CorporateDocuments);
                // The virtual corporate folder is listed only when at least one corporate
                // repository exists; with none, no such row appears.
                if (list != null && list.size() > 0) {
                    buildResult(result, null, getContext().getResources().getString(
                        R.string.repository_type_corporate_documents_short), projection);
                }

                // add Shared Documents
                McmRepository publicDocumentsRepo = McmRepositoryFactory.getRepositories().getByType(
                    McmRepositoryType.PublicDocuments);

                // Shared documents get a row on the same condition as My Documents.
                if (publicDocumentsRepo != null && publicDocumentsRepo.getRootFolder() != null) {
                    buildResult(result, publicDocumentsRepo.getRootFolder(),
                        StorageProviderUtility.getRepositoryName(publicDocumentsRepo, getContext()), projection);
                }

                // Refresh starts after the rows are built, so this listing shows persisted state
                // as it was at call time.
                performRepositoryRefresh();

                // Resets the last refreshed folder so that descending into any folder afterwards
                // refreshes it.
                setCurrentFolder(null);

            } else if (parentDocumentId.equals(CORPORATE_DOCUMENTS_ID)) {
                // Listing the virtual folder yields one row per corporate repository, each for its
                // root folder under the repository's name.
                McmRepositoryList corporateDocumentRepos = McmRepositoryFactory.getRepositories().getAllByType(
                    McmRepositoryType.CorporateDocuments);

                for (McmRepository corporateDocumentRepo : corporateDocumentRepos) {
                    buildResult(result, corporateDocumentRepo.getRootFolder(), corporateDocumentRepo.getName(),
                        projection);
                }

            } else {

                // Same three-way lookup as queryDocument; a repository id lists its root folder's
                // children.
                McmRepository repository = PersistenceFactory.getMetadataPersistence().getRepository(parentDocumentId);
                McmFolder folder = PersistenceFactory.getMetadataPersistence().getFolder(parentDocumentId);
                McmDocument document = PersistenceFactory.getMetadataPersistence().getDocument(parentDocumentId);

                if (repository != null) {
                    McmFolder rootFolder = repository.getRootFolder();
                    // May start a background refresh, but the rows below come from children
                    // already persisted at this point.
                    performFolderRefresh(result, rootFolder);
                    final McmObjectList children = rootFolder.getChildren();
                    for (McmObject child : children) {

                        // Delete-pending children are skipped here; buildResult skips them too, so
                        // both guards have to be removed to list them.
                        boolean isPendingItem = child.isDeletePending();
                        if (!isPendingItem) {
                            buildResult(result, child, child.getName(), projection);
                        }

                    }

                } else if (folder != null) {
                    // A folder id lists that folder's direct children, again excluding
                    // delete-pending ones.
                    final McmObjectList children = folder.getChildren();
                    performFolderRefresh(result, folder);
                    for (McmObject child : children) {

                        boolean isPendingItem = child.isDeletePending();
                        if (!isPendingItem) {
                            buildResult(result, child, child.getName(), projection);
                        }
                    }

                } else if (document != null) {
                    // A document id given as parent yields a single row for the document itself.
                    buildResult(result, document, document.getName(), projection);
                }
            }
        }

        return result;
    }

    /**
     * Clears the search scope, then refreshes all repositories only when online with valid
     * credentials. In the foreground a locked encryption manager must unlock with the default
     * passcode first, otherwise no refresh. Example: online, foreground, locked, unlock returns
     * false → isProcessRepositoryRefresh ends false and nothing is refreshed. In the background
     * the lock is not checked at all.
     */
    private void performRepositoryRefresh() {
        setSearchFolder(null);
        boolean isProcessRepositoryRefresh = false;
        boolean isOnline = StorageProviderUtility.isOnline() && StorageProviderUtility.isCredentialsValid();
        boolean isAppInBackground = StorageProviderUtility.isAppInBackground();
        if (isOnline) {
            isProcessRepositoryRefresh = true;
            // The unlock attempt happens only in the foreground; in the background the refresh is
            // requested without touching the lock.
            if (!isAppInBackground) {
                if (EncryptionManager.getInstance().isLocked()) {
                    isProcessRepositoryRefresh = EncryptionManager.getInstance().unlockWithDefaultPasscode();
                }
            }

        }

        if (isProcessRepositoryRefresh) {
            RepositoryManager.getInstance().refreshRepositories();
        }
    }

    @Override public String getDocumentType(String documentId) throws FileNotFoundException {
        // Both constant ids and any id resolving to a repository or folder are reported as
        // directories.
        if (documentId.equals(ROOT_ID) || documentId.equals(CORPORATE_DOCUMENTS_ID)
            || PersistenceFactory.getMetadataPersistence().getRepository(documentId) != null
            || PersistenceFactory.getMetadataPersistence().getFolder(documentId) != null) {
            return Document.MIME_TYPE_DIR;
        }
        final McmDocument document = PersistenceFactory.getMetadataPersistence().getDocument(documentId);
        // Throws FileNotFoundException for a missing or delete-pending document, so the
        // octet-stream fallback below only applies to an existing document without a MIME type.
        handleWhenDocumentDeleted(document);

        return document != null && document.getMimeType() != null ? document.getMimeType() : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openDocument(final String documentId, String mode,
        final CancellationSignal cancellationSignal) throws FileNotFoundException {

        // Remains null when the provider is unavailable, so the caller gets a null descriptor
        // rather than an exception.
        ParcelFileDescriptor fileDescriptor = null;

        if (isStorageProviderAvailable()) {

            try {
                fileDescriptor = handleOpenDocument(documentId, mode, cancellationSignal);

            } catch (IOException e) {
                logger.error("open document method logic failed", e);
                // Any IOException from the open path surfaces as FileNotFoundException, the only
                // checked exception this framework method declares; the cause is only logged.
                throw new FileNotFoundException();
            }
        }

        return fileDescriptor;

    }

    /**
     * Synchronized on the provider, so only one open runs at a time; this keeps a single value in
     * the shared currentDocument and signal fields while a download is awaited.
     */
    private synchronized ParcelFileDescriptor handleOpenDocument(final String documentId, final String mode,
        final CancellationSignal cancellationSignal) throws IOException {
        // Close listeners are posted to the main thread through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        // Any 'w' in the mode selects the write path, e.g. "w", "rw" or "rwt"; "r" reads.
        final boolean isWrite = mode.indexOf('w') != -1;
        final McmDocument document = PersistenceFactory.getMetadataPersistence().getDocument(documentId);
        // Fetched before branching for both paths; may throw FileNotFoundException, and is null
        // when offline, when the document awaits upload or when the server no longer has it.
        DocumentImpl remoteDocument = getRemoteDocument(document);
        final int accessMode = ParcelFileDescriptor.parseMode(mode);

        final ParcelFileDescriptor fileDescriptor;

        if (isWrite) {
            // getFileforWriting needs no remote document: a write only needs the local decrypted
            // copy, and the remote comparison happens on close.
            final File file = getFileforWriting(document, cancellationSignal);
            fileDescriptor = handleWriteOperation(remoteDocument, document, file, accessMode, handler,
                cancellationSignal);

        } else {
            // Read path refreshes metadata and content before exposing the file.
            final File file = getFileforReading(document, remoteDocument, cancellationSignal);
            fileDescriptor = handleReadOperation(document, file, accessMode, handler);

        }

        return fileDescriptor;
    }

    private ParcelFileDescriptor handleReadOperation(final McmDocument document, final File file, final int accessMode,
        Handler handler) throws IOException {
        // When the reader closes the descriptor the decrypted copy is deleted, so it is removed
        // once reading ends.
        return ParcelFileDescriptor.open(file, accessMode, handler, new ParcelFileDescriptor.OnCloseListener() {

            @Override public void onClose(IOException e) {
                logger.info("on close invoked on file read");
                document.deleteUnencrypted();
            }
        });
    }

    /**
     * On close the written file is processed. When the write is rejected, or its copy into
     * encrypted storage fails, the plaintext copy is deleted here. When it is accepted, the upload
     * and update paths delete it after the encrypted copy.
     */
    private ParcelFileDescriptor handleWriteOperation(final DocumentImpl remoteDocument, final McmDocument document,
        final File file, final int accessMode, Handler handler, final CancellationSignal signal) throws IOException {
        return ParcelFileDescriptor.open(file, accessMode, handler, new ParcelFileDescriptor.OnCloseListener() {

            @Override public void onClose(IOException e) {

                // Runs on the main looper after the writer closes; the remote document captured at
                // open time is the one compared against, not a fresh fetch.
                final boolean writeOperationHandled = isWriteOperationHandled(remoteDocument, document, file, signal);

                if (!writeOperationHandled) {
                    document.deleteUnencrypted();
                }
            }
        });
    }

    /**
     * Checks run in order and the first failure shows its message and returns false. True means
     * the content was copied into encrypted storage by one of the save paths.
     */
    private boolean isWriteOperationHandled(DocumentImpl remoteDocument, McmDocument document, File file,
        CancellationSignal signal) {
        boolean handled = false;
        // No document or no file means nothing can be saved; this also catches the null file
        // returned for delete-pending documents.
        if (document == null || file == null) {
            StorageProviderNotificationsFactory.showMessage(R.string.document_upload_failed, getContext());
            logger.info(getContext().getResources().getString(R.string.document_upload_failed));

        } else if (isReadNotAllowed(document)) {
            String msg = getContext().getResources().getString(R.string.error_open_not_allowed,
                document.getPolicy().getDisplayName());
            StorageProviderNotificationsFactory.showMessage(msg, getContext());
            logger.info(getContext().getResources().getString(R.string.error_open_not_allowed));
        } else if (VersionHandler.isVersionedDocument(document)) {
            StorageProviderNotificationsFactory.showMessage(R.string.edit_properties_non_versioned_required,
                getContext());
            logger.info(getContext().getResources().getString(R.string.edit_properties_non_versioned_required));

        } else if (!document.isUpdatePropertiesAllowed()) {
            StorageProviderNotificationsFactory.showMessage(R.string.not_authorized_for_action, getContext());
            logger.info(getContext().getResources().getString(R.string.not_authorized_for_action));
        } else {
            // Parent folder is found by repository id and parent id; it becomes the target of the
            // upload or update event, and its absence rejects the write.
            final McmFolder folder = PersistenceFactory.getMetadataPersistence().getFolder(
                document.getRepositoryId(), document.getParentId());
            if (folder == null) {
                StorageProviderNotificationsFactory.showMessage(R.string.document_upload_failed, getContext());
                logger.info("document parent is deleted");
            } else {
                if (StorageProviderUtility.isOnline()) {

                    // While an earlier content update is still pending online, this write is
                    // refused and returns false, so onClose discards the written plaintext.
                    if (document.isUpdatePending()) {
                        StorageProviderNotificationsFactory.showMessage(R.string.document_upload_pending, getContext());
                        logger.info(getContext().getResources().getString(R.string.document_upload_pending));
                        return handled;
                    }

                    // The other operands are non-null at this point, so only remoteDocument ==
                    // null decides: online, that means the document awaits its first upload or was
                    // not found on the server, and it is uploaded as new.
                    boolean ifRemoteDocumentDoesnotExists = file != null && folder != null && remoteDocument == null
                        && document != null;
                    if (ifRemoteDocumentDoesnotExists) {
                        return saveAsNewDocument(folder, document, file, signal);
                    }

                    // Compares local metadata with the remote object captured at open time to
                    // detect a server-side change since then.
                    boolean isEqual = CmisObjectMapper.isEqual(document, remoteDocument);

                    if (isEqual) {
                        handled = updateDocumentContent(folder, document, file, signal, false);
                    } else {
                        /*
                         * Conflict Handler: the local metadata differs from the remote document. If the document is
                         * versionable, its content is updated with overwrite; otherwise a copy is uploaded as a new
                         * document under a computed name.
                         */

                        handled = handleConflictDocument(folder, document, file, signal);
                    }
                } else {
                    /*
                     * Offline: a document that was never uploaded is saved as a new document, otherwise its content
                     * is updated without overwrite.
                     */

                    if (document.isUploadPending()) {
                        // Never uploaded: storing and uploading it as new also covers the
                        // upload-pending case online, where getRemoteDocument returns null.
                        handled = saveAsNewDocument(folder, document, file, signal);
                    } else {
                        // Offline edits of an uploaded document are stored encrypted and marked
                        // update pending, without the overwrite flag.
                        handled = updateDocumentContent(folder, document, file, signal, false);
                    }
                }
            }
        }
        return handled;
    }

    private boolean uploadNewDocumentUsingOldDocument(final McmFolder folder, final McmDocument document, final File file,
        final CancellationSignal signal) {

        // The copy gets a computed target name derived from the original's name, so it sits beside
        // the original in the same folder.
        final String newDocumentName = StorageProviderUtility.computeTargetName(document.getName(), getContext());
        logger.info("Creating new document: " + newDocumentName);

        // Created in the original's parent folder with the original's MIME type and display
        // string.
        final McmDocumentImpl newDocument = (McmDocumentImpl) folder.createChildDocument(newDocumentName);
        newDocument.setMimeType(document.getMimeType());

        final String mimeTypesDisplayName = MimeTypeUtility.INSTANCE.getMimeTypesString(document.getMimeType());
        newDocument.setMimeTypesDisplayName(mimeTypesDisplayName);

        // The new document takes over the original's uuid. Document ids handed to the framework
        // are uuids, so the id the caller holds now leads to the new copy.
        String uuid = document.getUuid();
        newDocument.setUuid(uuid);
        // Length comes from the written file, not from the original document.
        newDocument.setContentLength(file.length());
        // Persisted before the original gets its new uuid.
        newDocument.create();

        // give the old document a new uuid, since the new document took over its uuid
        uuid = UUID.randomUUID().toString();
        document.setUuid(uuid);
        // Persisted before the content copy; if the copy fails, the new record and the changed
        // uuid both remain and false is returned.
        document.update();
        // The written plaintext is copied into encrypted storage under the new document, not the
        // original.
        final FileCopyResult result = PersistenceFactory.getContentPersistence().copyToEncryptedStorage(newDocument,
            file, signal);

        if (FileCopyResult.FILE_COPY_SUCCESS.equals(result)) {

            // The upload event is published only when the network allows transferring this many
            // bytes; otherwise the content stays stored encrypted and the method still returns
            // true.
            boolean allowed = ApplicationManager.getInstance().isDataTransferAllowedOnConnectedNetwork(file.length());
            if (allowed) {

                logger.info("Firing an event for file upload");
                final RequestDocumentUploadEvent event = new RequestDocumentUploadEvent(newDocument, folder);
                EventManager.getDefault().publish(event);
            }

            // The written file is the original's decrypted copy, so this removes the plaintext
            // once it is stored encrypted.
            document.deleteUnencrypted();
            return true;
        }
        // Copy failure: message, false, and onClose deletes the plaintext.
        StorageProviderNotificationsFactory.showMessage(R.string.document_upload_failed, getContext());
        return false;
    }

    private boolean saveAsNewDocument(McmFolder folder, McmDocument document, File file, CancellationSignal signal) {
        // Length and record are persisted before the copy, so a failed copy still leaves the
        // updated length.
        document.setContentLength(file.length());
        document.update();
        final FileCopyResult result = PersistenceFactory.getContentPersistence().copyToEncryptedStorage(document,
            file, signal);

        if (FileCopyResult.FILE_COPY_SUCCESS.equals(result)) {

            // As in uploadNewDocumentUsingOldDocument, a disallowed network only skips the upload
            // event; the content is kept encrypted and true is returned.
            boolean allowed = ApplicationManager.getInstance().isDataTransferAllowedOnConnectedNetwork(file.length());
            if (allowed) {

                logger.info("Firing an event for file upload");
                final RequestDocumentUploadEvent event = new RequestDocumentUploadEvent(document, folder);
                EventManager.getDefault().publish(event);
            }

            // Plaintext is removed only after a successful encrypted copy.
            document.deleteUnencrypted();
            return true;
        }
        // Returning false makes onClose delete the plaintext.
        StorageProviderNotificationsFactory.showMessage(R.string.document_upload_failed, getContext());
        return false;
    }

    private File getFileforReading(McmDocument document, DocumentImpl remoteDocument, CancellationSignal signal)
        throws FileNotFoundException {
        logger.info("in getFileforReading method");
        // The order matters: deletion check, then metadata refresh, then policy check, then
        // download. Metadata is refreshed from the server before the policy is read and before the
        // staleness check in downloadDocumentContent compares dates.
        handleWhenDocumentDeleted(document);
        handleWhenDocumentMetadataIsOutOfDate(remoteDocument, document);
        handleWhenDocumentIsNotAllowedToRead(document);

        // May block the calling thread until the download finishes.
        downloadDocumentContent(remoteDocument, document);

        final Uri documentUri = document.getUnencryptedContentUri();

        final ContentPathHandler handler = DocumentPathHandler.getHandler(documentUri);

        // Null when no decrypted copy exists yet; copyToUnencryptedStorage then creates it.
        File file = handler.getFile(documentUri);

        return copyToUnencryptedStorage(document, signal, documentUri, handler, file);
    }

    private File copyToUnencryptedStorage(McmDocument document, CancellationSignal signal, final Uri documentUri,
        final ContentPathHandler handler, File file) throws FileNotFoundException {

        logger.info("in copyToUnencryptedStorage method");

        // No decrypted file yet: the encrypted content is decrypted into unencrypted storage. Any
        // result other than success becomes FileNotFoundException.
        if (file == null) {
            ContentPersistence persistence = PersistenceFactory.getContentPersistence();
            FileCopyResult result = persistence.copyToUnencryptedStorage(document, signal);
            if (!result.equals(FileCopyResult.FILE_COPY_SUCCESS)) {
                throw new FileNotFoundException();
            }

            // Resolved again after the copy; may still be null if the handler finds nothing at the
            // URI.
            file = handler.getFile(documentUri);
        }

        if (file != null) {
            // Made writable so a descriptor opened for writing can modify the copy.
            file.setWritable(true);
        }

        return file;
    }

    private File getFileforWriting(McmDocument document, CancellationSignal signal) throws FileNotFoundException {
        logger.info("in getFileforWriting method");
        File file = null;

        // Missing or delete-pending documents yield a null file, which isWriteOperationHandled
        // later rejects.
        if (document == null || document.isDeletePending()) {
            logger.info("document is not available");
        } else {
            final Uri documentUri = document.getUnencryptedContentUri();
            final ContentPathHandler handler = DocumentPathHandler.getHandler(documentUri);

            file = handler.getFile(documentUri);
            // Reuses an existing decrypted copy or creates one, so a write starts from the current
            // content.
            file = copyToUnencryptedStorage(document, signal, documentUri, handler, file);
        }

        return file;
    }

    private void downloadDocumentContent(DocumentImpl remoteDocument, McmDocument document) {
        logger.info("in downloadDocumentContent method");

        // Offline, whatever content is cached is used as is, even if stale or absent.
        if (!StorageProviderUtility.isOnline()) {
            logger.info("in downloadDocumentContent method :app is in offline mode so that it can't download remote document");
            return;
        }

        final Date contentLastModified = document.getContentLastModifiedDate();
        final Date documentLastModified = document.getModifiedDate();

        final boolean contentExists = document.contentExists();
        boolean contentOutOfDate = false;

        // Staleness is only evaluated when content is cached; with no content a download is needed
        // anyway.
        if (contentExists) {
            final ContentStreamHash contentStreamHash = ContentHashSupport.getContentStreamHash(remoteDocument);

            // A non-empty local hash and a remote hash are compared directly; e.g. local and
            // remote hashes that differ in any character make the content stale. Without either
            // hash the dates decide instead.
            if (document.getFileHashValue() != null && !document.getFileHashValue().isEmpty()
                && contentStreamHash != null) {
                contentOutOfDate = !document.getFileHashValue().equals(contentStreamHash.getHash());
            } else {
                // Date fallback: content is stale when the time content was stored is earlier than
                // the document's modified date, both converted by DateUtility.getTimeNoMillis.
                contentOutOfDate = DateUtility.getTimeNoMillis(contentLastModified) < DateUtility
                    .getTimeNoMillis(documentLastModified);
            }
        }

        if (contentExists && contentOutOfDate) {
            logger.debug("Deleting out of date cached document contents for {}", document.getName());
            // Stale cached content is removed before the new download.
            document.deleteContent();
        }

        // Missing or stale content triggers a blocking download; fresh cached content skips it.
        if (!contentExists || contentOutOfDate) {
            // Drops any old decrypted copy so the file served afterwards is decrypted from the new
            // content.
            document.deleteUnencrypted();
            // Subscribed before the request so a status event arriving quickly is not missed.
            EventManager.getDefault().subscribe(this, EventType.DocumentDownloadStatus);
            // Assigned before requestDownload because onEvent reads this field when the status
            // event arrives.
            signal = new CountDownLatch(1);
            document.requestDownload();
            try {
                // Blocks until the latch reaches zero; there is no timeout.
                signal.await();
            } catch (InterruptedException e) {
                // An interrupt only logs; execution continues as if the download had finished.
                logger.error("download  waiting interruption error", e);
            }

            // Unsubscribed here on both the normal and the interrupted path.
            EventManager.getDefault().unsubscribe(this, EventType.DocumentDownloadStatus);
        }
    }

    private void handleWhenDocumentIsNotAllowedToRead(McmDocument document) throws FileNotFoundException {

        // Throwing stops the open after the user has been told which policy blocks it.
        if (isReadNotAllowed(document)) {
            String msg = getContext().getResources().getString(R.string.error_open_not_allowed,
                document.getPolicy().getDisplayName());
            StorageProviderNotificationsFactory.showMessage(msg, getContext());
            throw new FileNotFoundException(msg);
        }

    }

    private boolean isReadNotAllowed(McmDocument document) {
        DocumentPolicy policy = document.getPolicy();
        // A document without a policy is allowed; only a policy that disables the documents
        // provider blocks it.
        return policy != null && policy.isDocumentProviderDisabled();
    }

    private void handleWhenDocumentMetadataIsOutOfDate(DocumentImpl remoteDocument, McmDocument document) {

        // With no remote document (offline, upload pending or deleted on the server), local
        // metadata is left untouched.
        if (remoteDocument != null) {
            boolean isEqual = CmisObjectMapper.isEqual(document, remoteDocument);

            if (!isEqual) {
                logger.info("document is out dated");
                // Remote values overwrite the local metadata, which is then persisted.
                CmisObjectMapper.mapDocument(remoteDocument, (McmDocumentImpl) document);
                document.update();
            }
        }
    }

    private void handleWhenDocumentDeleted(McmDocument document) throws FileNotFoundException {

        // FileNotFoundException is how the framework learns a document is gone, including one the
        // app has only marked for deletion.
        if (document == null || document.isDeletePending()) {
            logger.info("document is either deleted or marked for delete in the main app");
            throw new FileNotFoundException("document marked for delete");

        }

    }

    @Override public boolean onCreate() {

        // initialize the root directory
        mBaseDir = getContext().getFilesDir();

        // subscribe to events
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);

        // initialize the mime types.
        MimeTypes.loadMimeTypeMapping();

        // subscribe to connection state changes
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        final NetworkDetector receiver = new NetworkDetector();
        // Registered from code on the provider's context, so connectivity broadcasts are delivered
        // to NetworkDetector while this process runs.
        this.getContext().registerReceiver(receiver, filter);

        // The return value tells the platform whether the provider loaded; it is false when stored
        // credentials are not valid.
        return StorageProviderUtility.isCredentialsValid();
    }

    private void buildResult(final DocumentsCursor result, final McmObject object, final String displayName,
        final String[] projection) throws FileNotFoundException {
        // Delete-pending objects produce no row at all, so callers may pass them without
        // filtering.
        if (object != null && object.isDeletePending()) {
            logger.info("don't show the objects which are delete pending");
        } else {
            final MatrixCursor.RowBuilder row = result.newRow();

            // Two extra projection columns receive fixed text values when the caller requests
            // them; MatrixCursor.RowBuilder.add ignores columns outside the cursor's projection,
            // so other adds are harmless.
            if (projection != null) {
                for (String projectionName : projection) {
                    if (projectionName.equals("com_microsoft_office_doctype")) {
                        row.add(projectionName, "consumer");
                    } else if (projectionName.equals("com_microsoft_office_termsofuse")) {
                        row.add(projectionName, "I agree to the terms located at http://go.microsoft.com/fwlink/p/?LinkId=528381");
                    }
                }
            }

            // Use the object Uuid as the document id

            boolean isCorporateRepositoryObject = object == null
                && getContext().getResources().getString(R.string.repository_type_corporate_documents_short).equals(
                    displayName);
            // Only a null object with exactly the short corporate label becomes the virtual
            // corporate folder.
            if (isCorporateRepositoryObject) {
                row.add(Document.COLUMN_DOCUMENT_ID, CORPORATE_DOCUMENTS_ID);
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_ICON, R.drawable.ic_blue_repository_corpdocs);
            }

            // The uuid, not the server id, becomes the document id, which is why every lookup here
            // resolves ids through persistence.
            if (object != null) {
                final String id = object.getUuid();
                row.add(Document.COLUMN_DOCUMENT_ID, id);
            }

            row.add(Document.COLUMN_DISPLAY_NAME, displayName);

            // for all object
            int flags = 0;
            // Thumbnail and delete flags are set for every row, including folders and the virtual
            // folder; deleteDocument still enforces permissions itself.
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
            flags |= Document.FLAG_SUPPORTS_DELETE;
            // Adds write support unless VersionHandler reports the object as versioned.
            flags = setWriteFlag(object, flags);

            if (object instanceof McmDocument) {
                final String mimeType = ((McmDocument) object).getMimeType();

                // Documents get size, MIME type, last-modified time in milliseconds and an icon
                // chosen from the MIME mapping loaded in onCreate.
                row.add(Document.COLUMN_SIZE, ((McmDocument) object).getContentLength());
                row.add(Document.COLUMN_MIME_TYPE, mimeType);
                row.add(Document.COLUMN_LAST_MODIFIED, object.getModifiedDate().getTime());
                row.add(Document.COLUMN_ICON, MimeTypes.getObjectIcon(mimeType));
            } else if (object instanceof McmFolder) {
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                // Folder rows assume an McmFolderImpl instance.
                McmFolderImpl folder = (McmFolderImpl) object;

                // Non-root folders get a last-modified time and a plain folder icon; repository
                // roots get a repository icon and no time.
                if (!folder.isRootFolder()) {
                    row.add(Document.COLUMN_LAST_MODIFIED, object.getModifiedDate().getTime());
                    row.add(Document.COLUMN_ICON, R.drawable.file_folder);
                } else {
                    setIconForRepositoryRootFolder(row, object);
                }

                // Set after the other icons; adding the same column again replaces the earlier
                // value, so the shared icon wins.
                if (folder.isPublicFolder()) {
                    row.add(Document.COLUMN_ICON, R.drawable.file_folder_share);
                }

                // The shared repository's root never gets the create flag, even when creation is
                // allowed there.
                boolean isRootFolderAndPublicRepository = folder.isRootFolder()
                    && McmRepositoryType.PublicDocuments.equals(folder.getRepository().getRepositoryType());

                // Example: a non-root folder allowing child folders yields thumbnail | delete |
                // write | dir-supports-create.
                if (!isRootFolderAndPublicRepository) {
                    if (folder.isCreateChildFolderAllowed()) {
                        flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
                    }
                }
            }

            // Flags are written last so that every bit set above is included.
            row.add(Document.COLUMN_FLAGS, flags);
        }

    }

    private int setWriteFlag(final McmObject object, int flags) {
        // Only non-versioned objects get the write flag, matching the refusal of versioned
        // documents in isWriteOperationHandled.
        boolean isVersionedDocument = VersionHandler.isVersionedDocument(object);
        if (!isVersionedDocument) {
            flags = flags | Document.FLAG_SUPPORTS_WRITE;
            logger.info("write support is available for this document");
        } else {
            logger.info("write support is not available for versioned documents");
        }

        return flags;
    }

    private void setIconForRepositoryRootFolder(MatrixCursor.RowBuilder row, final McmObject object) {
        logger.info("setIconForRepositoryRootFolder");
        // The icon depends on repository type; corporate repositories differ by whether they were
        // pushed. Any other type adds no icon.
        McmRepository repository = object.getRepository();
        McmRepositoryType type = repository.getRepositoryType();

        if (McmRepositoryType.MyDocuments.equals(type)) {
            row.add(Document.COLUMN_ICON, R.drawable.ic_blue_repository_mydocs);

        } else if (McmRepositoryType.PublicDocuments.equals(type)) {
            row.add(Document.COLUMN_ICON, R.drawable.ic_blue_repository_shared);

        } else if (McmRepositoryType.CorporateDocuments.equals(type) && repository.isPushed()) {
            row.add(Document.COLUMN_ICON, R.drawable.file_folder_pushed);

        } else if (McmRepositoryType.CorporateDocuments.equals(type)) {
            row.add(Document.COLUMN_ICON, R.drawable.file_folder_corporate);
        }
    }

    private void performFolderRefresh(DocumentsCursor result, final McmFolder folder) {
        logger.info("performFolderRefresh");
        setSearchFolder(folder);
        // Sets the search scope even when offline, so a search always follows the last listed
        // folder.
        boolean isOnline = StorageProviderUtility.isOnline() && StorageProviderUtility.isCredentialsValid();
        boolean isFolderRefreshAllowed = isOnline && folder != null;

        // Offline or with invalid credentials nothing is refreshed and the cursor is not marked
        // loading.
        if (isFolderRefreshAllowed) {
            final RepositoryConnection connection = RepositoryManager.getInstance().getConnection(
                folder.getRepositoryId());

            // May stop and restart the connection's threads to unlock before the refresh.
            unlockAppWithDefaultPascode(connection);
            // Example: listing folder A twice — the first call records A, registers the
            // notification URI, marks loading and starts the refresh; the second finds A current
            // and only clears the loading mark.
            boolean isSameFolder = currentFolder != null && folder.getId().equals(currentFolder.getId());

            if (isSameFolder) {
                result.setIsLoading(false);
            } else {
                setCurrentFolder(folder);
                // The notification URI uses the folder's server id, set on the cursor so the
                // refresh can notify listeners of this listing.
                result.setNotificationUri(getContext().getContentResolver(),
                    DocumentsContract.buildChildDocumentsUri(AUTHORITY, currentFolder.getId()));
                result.setIsLoading(true);
                // The refreshed children reach the user through a later query after the
                // notification, not through this cursor.
                folder.refreshChildren(true, false);
            }
        }
    }

    private void setCurrentFolder(McmFolder folder) {
        currentFolder = folder;
    }

    private void unlockAppWithDefaultPascode(RepositoryConnection connection) {
        logger.info("unlockAppWithDefaultPascode");
        // Only in the foreground and only when locked: connection threads are stopped, the default
        // passcode unlock is tried and the threads restarted, whatever the unlock result.
        boolean isAppInBackground = ApplicationManager.getInstance().isAppInBackground();

        if (!isAppInBackground) {
            if (EncryptionManager.getInstance().isLocked()) {
                connection.stopThreads();
                EncryptionManager.getInstance().unlockWithDefaultPasscode();
                connection.startThreads();
            }
        }

    }

    private void setSearchFolder(McmFolder rootFolder) {
        searchFolder = rootFolder;
    }

    private McmFolder getSearchFolder() {
        return searchFolder;
    }

    @Override public void onEvent(Event event) {
        // DocumentDownloadStatus arrives only while subscribed around a download or a content
        // update; the other three types come from the subscription made in onCreate.
        EventType eventType = event.getEventType();
        if (eventType == EventType.MetadataTaskStatus) {
            eventHandler.handleFolderRefresh(event, getContext(), currentFolder);
        } else if (eventType == EventType.RepositoryRefreshCompleted) {
            eventHandler.handleRepositoryRefresh(event, getContext());
        } else if (eventType == EventType.DocumentDownloadStatus) {
            // Passes the latch and document current at the time of the event.
            eventHandler.handleDocumentDownloadStatus(event, getContext(), signal, currentDocument);
        } else if (eventType == EventType.NetworkStateChanged) {
            eventHandler.handleNetworkState(event, currentFolder);
        }

    }

    private boolean handleConflictDocument(final McmFolder folder, final McmDocument document, final File file,
        final CancellationSignal signal) {
        // Versionable documents get their content updated with overwrite; others keep the server
        // copy untouched and receive a renamed new document.
        if (document.isVersionable()) {
            return updateDocumentContent(folder, document, file, signal, true);
        } else {
            return uploadNewDocumentUsingOldDocument(folder, document, file, signal);
        }
    }

    private boolean updateDocumentContent(final McmFolder folder, final McmDocument document, final File file,
        final CancellationSignal signal, boolean overire) {
        // Encrypted copy first; on failure nothing is marked pending.
        final FileCopyResult result = PersistenceFactory.getContentPersistence().copyToEncryptedStorage(document,
            file, signal);

        if (FileCopyResult.FILE_COPY_SUCCESS.equals(result)) {
            ((McmDocumentImpl) document).setUpdatePending(true);
            // Marked update pending together with the new length; while pending, further online
            // writes to this document are refused.
            document.setContentLength(file.length());
            document.update();

            // Offline the document stays update pending, with the encrypted content stored, for
            // later synchronization.
            if (StorageProviderUtility.isOnline()) {
                // Subscribes to download status before publishing the update event; onEvent
                // forwards such events to the event handler.
                EventManager.getDefault().subscribe(this, EventType.DocumentDownloadStatus);
                RequestDocumentContentUpdateEvent event = new RequestDocumentContentUpdateEvent(document, folder,
                    overire);
                EventManager.getDefault().publish(event);
            }

            // Plaintext is removed after the encrypted copy whether or not the event was
            // published.
            document.deleteUnencrypted();
            return true;
        }
        // Copy failure returns false, so onClose deletes the plaintext.
        StorageProviderNotificationsFactory.showMessage(R.string.document_upload_failed, getContext());
        return false;
    }

    /**
     * Outcomes: offline → null; online with no document → FileNotFoundException; upload pending →
     * null; not found on the server → null; locked application or any other failure →
     * FileNotFoundException.
     */
    private DocumentImpl getRemoteDocument(McmDocument document) throws FileNotFoundException {

        DocumentImpl remoteDocument = null;
        boolean errorOccured = false;
        // Recorded before any early return, so the field is set for every open, including offline
        // ones.
        currentDocument = document;

        if (!StorageProviderUtility.isOnline()) {
            logger.info("in getRemoteDocument method :app is in offline mode so that it can't get remote document");
            return null;
        } else {

            if (document == null) {
                throw new FileNotFoundException();
            } else {
                if (document != null && document.isUploadPending()) {
                    logger.info("document is pending for upload");
                    return remoteDocument;
                }

                // The connection must be unlocked before its session can be used in the
                // foreground.
                final RepositoryConnection repositoryConnection = getRepositoryConnection(document.getRepositoryId());
                unlockAppWithDefaultPascode(repositoryConnection);
                // The CMIS object id is built from the document's server id, not from its uuid.
                final ObjectId objectId = getCmisObjectId(document.getId());

                try {
                    remoteDocument = (DocumentImpl) repositoryConnection.getSession().getObject(objectId);
                } catch (ApplicationLockedException e) {
                    logger.error("repository session is not available to download document", e);
                    errorOccured = true;
                } catch (CmisObjectNotFoundException e) {
                    // An object missing on the server is not an error; the caller treats null as
                    // "not on the server", and a write then uploads the content as new.
                    logger.error("document got deleted on server", e);
                    return null;
                } catch (Exception e) {
                    logger.error("remote document download failed", e);
                    errorOccured = true;
                }

                // Lock and other failures abort the open instead of continuing without remote
                // data.
                if (errorOccured) {
                    throw new FileNotFoundException();
                }
                return remoteDocument;
            }
        }
    }

    public RepositoryConnection getRepositoryConnection(String repoId) {
        return RepositoryManager.getInstance().getConnection(repoId);
    }

    /**
     * Wraps a plain id string for the CMIS session lookup.
     */
    public ObjectId getCmisObjectId(String documentId) {
        return new ObjectIdImpl(documentId);
    }

    @Override public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
        CancellationSignal signal) throws FileNotFoundException {
        return null;
    }

    @Override public Cursor querySearchDocuments(String rootId, String query, String[] projection)
        throws FileNotFoundException {
        logger.info("querySearchDocuments");
        final DocumentsCursor cursor = new DocumentsCursor(DocumentsCursor.resolveDocumentProjection(projection));

        // Unavailable provider yields an empty cursor.
        if (!isStorageProviderAvailable()) {
            return cursor;
        }

        // Scope is whatever folder the last child listing refreshed, or null after a root listing.
        final McmObjectList searchResults = PersistenceFactory.getMetadataPersistence().getSearchResults(
            getSearchFolder(), query);

        if (searchResults != null && searchResults.size() > 0) {
            for (McmObject searchResult : searchResults) {

                // Delete-pending results are excluded; null or empty results leave the cursor
                // empty.
                boolean isPendingItem = searchResult.isDeletePending();
                if (!isPendingItem) {
                    buildResult(cursor, searchResult, searchResult.getName(), projection);
                }
            }
        }

        return cursor;
    }

    @Override public String createDocument(String parentDocumentId, String mimeType, String displayName)
        throws FileNotFoundException {
        if (!isStorageProviderAvailable()) {
            return null;
        }

        // The parent must resolve to a folder; the root, the virtual corporate folder or a
        // document id end in FileNotFoundException.
        McmFolder folder = PersistenceFactory.getMetadataPersistence().getFolder(parentDocumentId);

        String documentId = null;
        if (folder != null) {
            if (mimeType.equals(Document.MIME_TYPE_DIR)) {
                // When a sibling folder already has the name, a computed target name is used
                // instead, so the new folder does not collide.
                String existingFolder = SaveAttachmentUtility.getDuplicateFolderId(folder, displayName, mimeType);
                displayName = (existingFolder != null) ? StorageProviderUtility.computeTargetName(displayName,
                    getContext()) : displayName;
                McmFolderImpl createdFolder = (McmFolderImpl) folder.createChildFolder(displayName);
                // Created locally, then the published event creates it on the server; the new uuid
                // is returned as its id.
                createdFolder.create();
                CreateFolderItemEvent createFolderEvent = new CreateFolderItemEvent(createdFolder);
                logger.debug("Create Folder Event created for folder: {}", createdFolder.getName());
                EventManager.getDefault().publish(createFolderEvent);
                documentId = createdFolder.getUuid();
            } else {
                // Same duplicate-name handling for documents.
                String existingDocument = SaveAttachmentUtility.getDuplicateDocumentId(folder, displayName, mimeType);
                displayName = (existingDocument != null) ? StorageProviderUtility.computeTargetName(displayName,
                    getContext()) : displayName;

                McmDocumentImpl document = (McmDocumentImpl) folder.createChildDocument(displayName);
                document.setMimeType(mimeType);
                final String mimeTypesDisplayName = MimeTypeUtility.INSTANCE.getMimeTypesString(mimeType);
                document.setMimeTypesDisplayName(mimeTypesDisplayName);
                // Only the local record is created; its content arrives through a later
                // openDocument write, which uploads it as a new document.
                document.create();
                // Returning the uuid matches the id scheme buildResult uses, so the caller can
                // open the new document with it.
                documentId = document.getUuid();
            }
        } else {
            throw new FileNotFoundException();
        }

        return documentId;
    }

    /**
     * Deletes as the app's delete action does: an object waiting for its first upload is removed
     * on the device, any other is marked delete pending and deleted on the server.
     */
    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!isStorageProviderAvailable()) {
            return;
        }

        // Documents are looked up before folders; an id matching neither throws
        // FileNotFoundException.
        McmObject object = PersistenceFactory.getMetadataPersistence().getDocument(documentId);
        if (object == null) {
            object = PersistenceFactory.getMetadataPersistence().getFolder(documentId);
        }
        if (object == null) {
            throw new FileNotFoundException();
        }
        // Objects whose delete is not permitted, and versioned documents, raise
        // UnsupportedOperationException instead of being deleted.
        if (!object.isDeleteObjectAllowed() || VersionHandler.isVersionedDocument(object)) {
            throw new UnsupportedOperationException("Delete not allowed");
        }

        if (object.isUploadPending()) {
            MetadataSyncEngine.deleteLocalObject(object);
        } else {
            // Marking delete pending hides the object from every listing, lookup and search here
            // before the server confirms.
            object.setDeletePending(true);
            object.update();
            List<String> objectIds = new ArrayList<String>();
            objectIds.add(object.getId());
            // The event carries the server id and repository id, not the uuid the caller passed.
            EventManager.getDefault().publish(new DeleteItemsEvent(object.getRepositoryId(), objectIds));
        }
    }

}
