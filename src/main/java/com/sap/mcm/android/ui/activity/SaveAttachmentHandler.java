package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RequestDocumentContentUpdateEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.SaveAttachmentsDestinationFolderDialog;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.MimeTypeUtility;
import com.sap.mcm.android.util.SaveAttachmentUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Invokes the appropriate Upload node from UI where files needs to be persisted on to the repository and invokes the
 * downstream modules to save the files.
 */
public class SaveAttachmentHandler {

    /**
     * Buffer size used while reading the file contents from the Uri.
     */
    private static final int IO_BUFFER_SIZE = 4096;

    /**
     * Logger instance.
     */
    private static final Logger logger = LogManager.getLogger(SaveAttachmentHandler.class);

    /**
     * Instance of Intent.
     */
    private Intent shareIntent;

    /**
     * List of Uri's.
     */
    private ArrayList<Uri> createdUriList;

    /**
     * List of Mcm Documents.
     */
    private ArrayList<McmDocumentImpl> createdDocumentList;

    /**
     * Flag denoting whether operation is replaceAll or not.
     */
    private boolean isReplaceAll = false;

    /**
     * User-selected destination folder.
     */
    private McmFolder currentFolder;

    /**
     * List of file Sizes.
     */
    private ArrayList<Long> createdFileSizeList;

    /**
     * Current or parent Activity.
     */
    private Activity activity;

    /**
     * Constructor of the SaveAttachmentHandler.
     * 
     * @param activity Parameter of the type Activity.
     * @param shareIntent Parameter of the type Intent.
     */
    public SaveAttachmentHandler(final Activity activity, final Intent shareIntent) {

        // The activity is used for dialogs, toasts, resources and the content resolver. When it is
        // null, getFileName and getFileSize fall back to plain path handling.
        this.activity = activity;
        this.shareIntent = shareIntent;

        // readAndCreateDocument appends to these three lists together, one entry each per created
        // document. The multi-file path hands them to its upload task and starts new lists after
        // each new file.
        this.createdUriList = new ArrayList<Uri>();
        this.createdDocumentList = new ArrayList<McmDocumentImpl>();
        this.createdFileSizeList = new ArrayList<Long>();
    }

    /**
     * This method handles the action performed by user to save a file/files from native apps to com.sap.mcm. If the
     * currently visible folder is a valid destination, a dialog with the name of that folder is shown, from which the
     * user can save into it or choose another destination. Otherwise the destination folder dialog is shown.
     * 
     * @param activity Parameter of the type Activity.
     * @param attachmentDialogTitle Parameter of the type integer.
     * @param isSetCancellable Parameter of the type Boolean.
     * @param shareIntent Parameter of the type Intent.
     */
    public void handleSaveAction(final Activity activity, int attachmentDialogTitle, boolean isSetCancellable,
            Intent shareIntent) {

        String currentFolderName;

        // Precondition: the activity must be a MainActivity, otherwise this cast throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) activity;

        Fragment currentFragment = mainActivity.getCurrentFragment();

        // Assigning shareIntent to global instance variable
        this.shareIntent = shareIntent;

        if ((currentFragment != null) && (currentFragment instanceof RepositoryFragment)) {

            RepositoryFragment repFragment = ((RepositoryFragment) currentFragment);

            final McmFolder currentVisibleFolder = repFragment.getCurrentFolder();

            // The root folder of the public documents repository is not offered as destination;
            // in that case the destination folder dialog is shown instead
            if ((currentVisibleFolder != null)
                    && (!currentVisibleFolder.isRootFolder() || !currentVisibleFolder.getRepository()
                            .getRepositoryType().equals(McmRepositoryType.PublicDocuments))) {
                // A root folder only reaches this point when its repository is not
                // PublicDocuments. The My Documents root is shown with its short localized label,
                // and other roots with the repository name.
                if (currentVisibleFolder.isRootFolder()) {
                    McmRepository currentRepository = currentVisibleFolder.getRepository();
                    McmRepositoryType currentRepositoryType = currentRepository.getRepositoryType();
                    if (McmRepositoryType.MyDocuments.equals(currentRepositoryType)) {
                        int myDocumentsResourceId = R.string.repository_type_mydocuments_short;
                        currentFolderName = activity.getResources().getString(myDocumentsResourceId);

                    }
                    else {
                        currentFolderName = currentRepository.getName();

                    }
                }
                else {
                    currentFolderName = currentVisibleFolder.getName();
                }

                logger.info("SaveIn current folder dialog opened");
                // Positive saves straight into the visible folder without a callback. Neutral
                // opens the destination chooser instead. Any other button does nothing here.
                Alert.show(activity,
                        activity.getResources()
                                .getString(R.string.save_in_current_folder, currentFolderName),
                        false, Alert.AlertButtons.ALERT_CHOOSE_FOLDER, currentVisibleFolder,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    dialog.dismiss();
                                    // start saving the data in the visible folder.
                                    saveDocuments(currentVisibleFolder, null);
                                }
                                else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    logger.info("ChooseDestination button of SaveIn current folder dialog is clicked");
                                    SaveAttachmentsDestinationFolderDialog.show(activity,
                                            R.string.save_email_attachments_dialog_title, isSetCancellable, shareIntent);
                                }
                            }
                        });
                // Returning keeps the destination dialog below from opening as well.
                return;
            }

        }
        // Reached when no repository fragment is showing, no folder is visible, or the visible
        // folder is the public documents root.
        logger.info("Choose Destination dialog opened");
        SaveAttachmentsDestinationFolderDialog.show(activity,
                R.string.save_email_attachments_dialog_title, isSetCancellable, shareIntent);

    }

    /**
     * Calls the util classes to get the list of Uri's based on shared attachment type and calls the appropriate methods
     * which saves the files.
     * 
     * @param folder Parameter of the type McmFolder.
     * @param callback Callback notified after the upload task has finished.
     * @return returns Aysnc task upload document content.
     */
    public AsyncTask<Void, Void, ArrayList<McmDocumentImpl>> saveDocuments(
            final McmFolder folder, final ICallback callback) {

        // Stored because the multi-file chain and the replace dialogs run later and read the
        // destination from this field.
        this.currentFolder = folder;
        Uri singleUri = null;
        List<Uri> multipleUri = null;
        // The intent's MIME type is the starting point for each file's type; see getFileType.
        String type = shareIntent.getType();

        // If the share intent has a single
        // document, then the method getSharedItem()
        // is called to get the shared Uri.
        if (isActionRelatedToSingleDocument()) {

            singleUri = getSharedItem();

            if (singleUri == null) {
                Toast.makeText(getActivity(), R.string.save_file_type_not_supported, Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        // If the share intent has a Multiple
        // documents, then the method getSharedItemList()
        // is called to get the shared list of Uri's.
        else if (isActionRelatedToMultipleDocuments()) {
            multipleUri = getSharedItemList();

            // An empty list is reported as unsupported. A null list falls through and ends without
            // saving anything.
            if ((multipleUri != null) && (multipleUri.size() == 0)) {
                Toast.makeText(getActivity(), R.string.save_file_type_not_supported, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // A one-element list goes through the single-file path, so a duplicate gets the plain
        // Replace/Cancel dialog rather than Replace All.
        if (isItSingleFileUpload(singleUri, multipleUri)) {

            logger.info("Single File upload started");
            // Take the Uri from the list when a single item was shared as a list
            singleUri = (multipleUri != null) ? multipleUri.get(0) : singleUri;

            long fileSize = getFileSize(singleUri);
            String fileName = getFileName(singleUri);

            // Only both values missing counts as unreadable. A zero size alone still saves,
            // because getFileSize also yields 0 when it cannot tell the size.
            if ((fileSize == 0) && (fileName == null)) {

                return null;
            }

            type = getFileType(type, singleUri);

            logger.info("FileName: " + fileName + " Type: " + type + " FileSize: " + fileSize);

            // Duplicates are detected by name and type in the destination folder.
            String documentIdToBeReplace = SaveAttachmentUtility.getDuplicateDocumentId(folder, fileName, type);

            if (documentIdToBeReplace == null) {
                logger.info("File : " + fileName + " doesn't exist. Proceeding with save");

                readAndCreateDocument(folder, singleUri, fileName, fileSize, type);
                // Only this path returns a task and notifies the callback. The replace and
                // multi-file paths return null and pass no callback on.
                return uploadDocumentsToServer(createdUriList, createdDocumentList, createdFileSizeList, callback);
            }

            // File with same name already exists Prompt user to replace or cancel
            else {
                logger.info("File : " + fileName + " already exists. Showing the single file Replace dialog");

                // The replace runs asynchronously after the user answers; this method goes on to
                // return null.
                promptAndReplaceSingleDocument(documentIdToBeReplace, fileSize, fileName, singleUri);
            }

        }
        else {
            logger.info("Multiple files upload started");

            // These checks only pass for two or more Uris.
            if ((multipleUri != null) && (multipleUri.size() != 0) && (multipleUri.size() > 1)) {

                int startPosition = 0;
                // Starts a chain that walks the list one position at a time; see
                // saveMultipleDocuments.
                saveMultipleDocuments(multipleUri, startPosition);

            }
        }

        return null;
    }

    /**
     * Gets the type of the document based on the intentType.
     * 
     * @param intentType Parameter of the type String.
     * @param sharedItem Parameter of the type Uri.
     * @return returns the type of the document.
     */
    public String getFileType(String intentType, Uri sharedItem) {
        String fileType = null;

        if (intentType.startsWith("image/") || intentType.startsWith("video/") || intentType.startsWith("audio/")
                || intentType.equals("*/*")) {
            fileType = getActivity().getContentResolver().getType(sharedItem);
            if (fileType == null) {
                fileType = SaveAttachmentUtility.getMimeType(sharedItem.getPath());
            }
        }
        if (fileType == null) {
            fileType = intentType;
        }
        return fileType;
    }

    /**
     * Verifies whether the file is single or multiple file.
     * 
     * @param sharedItem Parameter of the type Uri.
     * @param multipleUri Parameter of the type List.
     * @return retuns boolean value whether the file is single of multiple file.
     */
    public boolean isItSingleFileUpload(Uri sharedItem, List<Uri> multipleUri) {
        // True for a single Uri or a list holding exactly one. An empty or null list gives false.
        return ((sharedItem != null) || ((multipleUri != null) && (multipleUri.size() == 1)));
    }

    /**
     * Checks whether sharedIntent belongs to Action "Share_Multiple".
     * 
     * @return boolean value to check whether sharedIntent belongs to Action "Share_Multiple".
     */
    public boolean isActionRelatedToMultipleDocuments() {

        // A null action yields false rather than throwing.
        return (shareIntent.getAction() != null)
                && (shareIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) ? true : false;
    }

    /**
     * Checks whether sharedIntent belongs to Action "Share_Single".
     * 
     * @return boolean value returns true if action related to Share single.
     */
    public boolean isActionRelatedToSingleDocument() {

        return (shareIntent.getAction() != null) && (shareIntent.getAction().equals(Intent.ACTION_SEND)) ? true : false;
    }

    /**
     * Extracts the shared item list from the intent using the key and returns it to the called method.
     * 
     * @return returns the shared URI.
     */
    public ArrayList<Uri> getSharedItemList() {

        logger.info("getting the list of Uri's of multiple files upload");

        // EXTRA_TEXT is tried before EXTRA_STREAM. The intent must carry extras, since getExtras()
        // returns null when it has none.
        ArrayList<Uri> sharedUriList = shareIntent.getExtras().getParcelableArrayList(Intent.EXTRA_TEXT);
        if (sharedUriList == null) {
            sharedUriList = shareIntent.getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
        }
        return sharedUriList;

    }

    /**
     * Extracts the shared Uri from the intent using the key and returns it to the called method.
     * 
     * @return returns the shared URI.
     */
    public Uri getSharedItem() {

        logger.info("getting the Uri of single file upload");

        // Same lookup order as getSharedItemList: EXTRA_TEXT first, then EXTRA_STREAM.
        Uri sharedUri = (Uri) shareIntent.getExtras().getParcelable(Intent.EXTRA_TEXT);
        if (sharedUri == null) {
            sharedUri = (Uri) shareIntent.getExtras().getParcelable(Intent.EXTRA_STREAM);
        }
        return sharedUri;
    }

    /**
     * Saves the shared items one after another, starting at the given position.
     * 
     * @param sharedItemList List of shareItems.
     * @param position Parameter of the type int.
     */
    private void saveMultipleDocuments(List<Uri> sharedItemList, int position) {

        // Each call handles one position, and the chain ends once position reaches the list size.
        // A duplicate pauses the chain until the dialog is answered, and replaceDocument then
        // resumes it at the next position. Cancel ends the chain, leaving the remaining files
        // unsaved.
        if (position < sharedItemList.size()) {

            Uri fileUri = sharedItemList.get(position);

            long fileSize = getFileSize(fileUri);
            String fileName = getFileName(fileUri);
            String type = shareIntent.getType();

            type = getFileType(type, fileUri);

            logger.info(position + "-->File Name: " + fileName + " Type: " + type + " File Size:" + fileSize);

            String documentIdToBeReplace = SaveAttachmentUtility.getDuplicateDocumentId(currentFolder, fileName, type);
            if (documentIdToBeReplace != null) {

                logger.info(fileName + "already exists");

                // After Replace All, duplicates are replaced without asking. This class never
                // resets the flag, so this holds for the rest of the handler's lifetime.
                if (isReplaceAll) {
                    replaceDocument(currentFolder, documentIdToBeReplace, fileSize, fileUri, sharedItemList, position,
                            null);
                }
                else {
                    logger.info("Showing the replace dialog for multiple Files");
                    promptAndReplaceMultipleDocuments(documentIdToBeReplace, fileSize, fileName, fileUri, sharedItemList,
                            position);
                }
            }

            // document doesn't exist
            else {
                logger.info("File : " + fileName + " doesn't exist. Proceeding with save");

                readAndCreateDocument(currentFolder, fileUri, fileName, fileSize, type);
                // Upload of each new file starts before moving on, with no callback.
                uploadDocumentsToServer(createdUriList, createdDocumentList, createdFileSizeList, null);
                createdUriList = new ArrayList<Uri>();
                createdDocumentList = new ArrayList<McmDocumentImpl>();
                createdFileSizeList = new ArrayList<Long>();
                position = position + 1;
                // Recursion depth grows with each run of consecutive non-duplicate files.
                saveMultipleDocuments(sharedItemList, position);
            }
        }

    }

    /**
     * Return the instance of the Activity.
     * 
     * @return returns the instance Activity.
     */
    private Activity getActivity() {

        return activity;
    }

    /**
     * This method displays a confirmation dialog where user can
     * <p>
     * choose to replace the existing file with the attachment
     * <p>
     * OR to cancel the operation.
     * 
     * @param documentIdToBeReplace Parameter of the type String.
     * @param fileSize Parameter of the type long.
     * @param fileName Parameter of the type String.
     * @param fileUri Parameter of the type Uri.
     */
    private void promptAndReplaceSingleDocument(final String documentIdToBeReplace, final long fileSize,
            final String fileName, final Uri fileUri) {

        Alert.show(getActivity(),
                activity.getResources().getString(R.string.error_document_already_exists, fileName), false,
                Alert.AlertButtons.ALERT_REPLACE_CANCEL, null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            // user has chosen replace button

                            UIInteractionLogger.INSTANCE.info(logger,
                                    "User clicked 'Replace' button to replace single file");

                            // The single-file replace passes no list, so no chain continues, and
                            // it passes no callback.
                            replaceDocument(currentFolder, documentIdToBeReplace, fileSize, fileUri, null, 0, null);
                        }
                    }

                });
    }

    /**
     * This method displays a confirmation dialog where user can
     * <p>
     * choose to replace the existing file with the attachment, or to replace all remaining existing files
     * <p>
     * OR to cancel the operation
     * 
     * @param documentIdToBeReplace Parameter of the type String.
     * @param fileSize Parameter of the type long.
     * @param fileName Parameter of the type String.
     * @param fileUri Parameter of the type Uri.
     * @param fileList Parameter of the type list.
     * @param curruntcount Parameter of the type int.
     */
    private void promptAndReplaceMultipleDocuments(final String documentIdToBeReplace, final long fileSize,
            final String fileName, final Uri fileUri, final List<Uri> fileList, final int curruntcount) {

        Alert.show(getActivity(),
                activity.getResources().getString(R.string.error_document_already_exists, fileName), false,
                Alert.AlertButtons.ALERT_REPLACEALL_REPLACE_CANCEL, null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // Button mapping for this dialog: neutral is Replace, for this file only;
                        // positive is Replace All.
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            dialog.dismiss();
                            // user has chosen replace button
                            UIInteractionLogger.INSTANCE.info(logger,
                                    "User clicked 'Replace' button to replace current duplicate file among multiple files");

                            replaceDocument(currentFolder, documentIdToBeReplace, fileSize, fileUri, fileList,
                                    curruntcount, null);
                        }
                        else if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            // Set before replacing so the chain resumed by replaceDocument handles
                            // later duplicates without another dialog.
                            isReplaceAll = true;
                            UIInteractionLogger.INSTANCE.info(logger,
                                    "User clicked 'Replace All' button to replace all duplicate files");

                            replaceDocument(currentFolder, documentIdToBeReplace, fileSize, fileUri, fileList,
                                    curruntcount, null);
                        }
                    }

                });
    }

    /**
     * The method overwrites the documentIdToBeReplace.
     * <p>
     * If the document which user wants to overwrite is a versioned document, then this document
     * <p>
     * is not replaced and a message is shown instead.
     * 
     * @param currentFolder Parameter of the type McmFolder
     * @param documentIdToBeReplace Parameter of the type String.
     * @param fileSize Parameter of the type long.
     * @param fileUri Parameter of the type Uri.
     * @param fileList Parameter of the type List.
     * @param currentCount Parameter of the type int.
     * @param callback Callback notified after the replace task has finished.
     * @return returns UploadDocumentContents Aysnc task.
     */
    public AsyncTask<Void, Void, McmDocumentImpl> replaceDocument(final McmFolder currentFolder,
            final String documentIdToBeReplace, final long fileSize, final Uri fileUri, final List<Uri> fileList,
            final int currentCount, final ICallback callback) {

        final McmDocumentImpl documentToBeReplace = (McmDocumentImpl) currentFolder.getChildren().getById(
                documentIdToBeReplace);

        // versioned documents cannot be overwritten,
        // display the message to indicate that
        if (VersionHandler.isVersionedDocument(documentToBeReplace)) {

            // Returning here also ends a multi-file run. The chain is only resumed from the
            // background task below, so later files are not processed.
            Toast.makeText(getActivity(), R.string.replace_not_allowed, Toast.LENGTH_SHORT).show();
            return null;

        }

        final AsyncTask<Void, Void, McmDocumentImpl> asyncReplace = new AsyncTask<Void, Void, McmDocumentImpl>() {

            @Override
            protected McmDocumentImpl doInBackground(Void... params) {

                logger.info("Replacing the existing document when uploading: " + documentToBeReplace.getName());

                // The new content is written into the cache first. The pending flag and length are
                // set afterwards, so both describe content already in place when the update event
                // is published.
                if (!writeContentsToCache(fileUri, documentToBeReplace)) {
                    return null;
                }

                documentToBeReplace.setUpdatePending(true);
                documentToBeReplace.setContentLength(fileSize);
                documentToBeReplace.update();

                // When transfer of this size is not allowed on the current network, no event is
                // published and the document stays marked update pending.
                if (ApplicationManager.getInstance().isDataTransferAllowedOnConnectedNetwork(fileSize)) {
                    RequestDocumentContentUpdateEvent requestDocumentContentUpdateEvent =
                            new RequestDocumentContentUpdateEvent(documentToBeReplace, currentFolder, true);
                    EventManager.getDefault().publish(requestDocumentContentUpdateEvent);
                }

                return documentToBeReplace;
            }

            @Override
            protected void onPostExecute(McmDocumentImpl tempDocument) {

                if (fileList != null) {
                    // Resumes the multi-file chain at the next position, on the UI thread once
                    // this task has finished.
                    saveMultipleDocuments(fileList, currentCount + 1);
                }
                if (callback != null) {
                    // Notified with true whether or not writing the content succeeded.
                    callback.postExecute(true);
                }
            }
        };

        return asyncReplace.execute();
    }

    /**
     * Calls method to create a document and assigins the type/size/name to the created document.
     * <p>
     * This same created document is used in content upload process.
     * 
     * @param folder Parameter of the type McmFolder.
     * @param sharedUri Parameter of the type Uri.
     * @param title Parameter of the type String.
     * @param fileSize Parameter of the type long.
     * @param mimeType Parameter of the type String.
     * @return returns McmDocumentImpl.
     */
    private McmDocumentImpl readAndCreateDocument(final McmFolder folder, final Uri sharedUri, String title,
            long fileSize, String mimeType) {

        logger.info("Creating temporary document and setting the values like name, size and type for : " + title);

        // The child document is created even when sharedUri is null. In that case it is not filled
        // in, create() is not called, and it is not recorded for upload.
        McmDocumentImpl createdDocument = (McmDocumentImpl) folder.createChildDocument(title);

        if (sharedUri != null) {
            try {
                // Blocks the calling thread for 250 ms. An interrupt is only logged, which leaves
                // the interrupt flag cleared, and creation continues.
                Thread.sleep(250);
            }
            catch (InterruptedException exception) {
                logger.error("Error while creating local document " + exception.getMessage());
            }

            createdDocument.setMimeType(mimeType);
            createdDocument.setMimeTypesDisplayName(MimeTypeUtility.INSTANCE.getMimeTypesString(mimeType));
            createdDocument.setContentLength(fileSize);

            createdDocument.create();

            // The three lists are appended together so uploadDocumentsToServer can read the same
            // index from each.
            createdUriList.add(sharedUri);
            createdFileSizeList.add(fileSize);
            createdDocumentList.add(createdDocument);
        }
        return createdDocument;
    }

    /**
     * Uploads the contents of the document on to the server.
     * 
     * @param createdUriList Parameter of the type List.
     * @param createdDocumentList Parameter of the type List.
     * @param createdFileSizeList Parameter of the type List.
     * @param callback Callback notified after the upload task has finished.
     * @return returns the Task.
     */

    private AsyncTask<Void, Void, ArrayList<McmDocumentImpl>> uploadDocumentsToServer(
            final ArrayList<Uri> createdUriList, final ArrayList<McmDocumentImpl> createdDocumentList,
            final ArrayList<Long> createdFileSizeList, final ICallback callback) {

        AsyncTask<Void, Void, ArrayList<McmDocumentImpl>> task =
                new AsyncTask<Void, Void, ArrayList<McmDocumentImpl>>() {

                    @Override
                    protected ArrayList<McmDocumentImpl> doInBackground(Void... params) {

                        // Null entries are logged and skipped. The upload event fires only after
                        // the content is cached, and only if the network allows that size.
                        if (!createdDocumentList.isEmpty()) {
                            for (int counter = 0; counter < createdDocumentList.size(); counter++) {

                                Uri sharedItem = createdUriList.get(counter);

                                McmDocumentImpl createdDocument = createdDocumentList.get(counter);

                                if ((createdDocument != null) && (sharedItem != null)) {

                                    Long fileSize = createdFileSizeList.get(counter);

                                    // Caching comes first, so the document already holds its
                                    // content when the upload event is published.
                                    boolean cached = writeContentsToCache(sharedItem, createdDocument);

                                    if (cached && ApplicationManager.getInstance().isDataTransferAllowedOnConnectedNetwork(
                                            fileSize)) {

                                        logger.info("Firing an event for file upload");
                                        RequestDocumentUploadEvent requestDocumentUploadEvent =
                                                new RequestDocumentUploadEvent(createdDocument, currentFolder);
                                        EventManager.getDefault().publish(requestDocumentUploadEvent);
                                    }
                                }
                                else {

                                    logger.error("Error while uploading DocumentsToServer ");
                                }

                            }
                        }
                        return createdDocumentList;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<McmDocumentImpl> result) {

                        if (callback != null) {
                            // Notified with true regardless of individual failures.
                            callback.postExecute(true);
                        }
                    }

                };

        return task.execute();

    }

    /**
     * This method writes the cache with the file attachment.
     * 
     * @param fileUri Parameter of the type Uri.
     * @param createdDocument Parameter of the type McmDocumentImpl.
     * @return true if the contents were written, false if reading or writing failed.
     */
    public boolean writeContentsToCache(Uri fileUri, McmDocumentImpl createdDocument) {

        logger.info("Writing the contents to cache");

        InputStream inputStream = null;
        OutputStream out = null;

        try {
            String path = fileUri.getPath();
            String scheme = fileUri.getScheme();
            // File paths, with or without a scheme, that resolve inside this app's own data
            // directory are refused. The exception lands in the FileNotFoundException handler
            // below.
            if ((path != null) && ((scheme == null) || "file".equalsIgnoreCase(scheme))
                    && isInApplicationDataDirectory(new File(path))) {
                throw new FileNotFoundException("File cannot be shared from the application data directory: " + path);
            }
            // File paths containing sdcard or storage are read directly from the file system.
            // Everything else, including content Uris, goes through the content resolver.
            if (((scheme == null) || "file".equalsIgnoreCase(scheme))
                    && (path.contains("sdcard") || path.contains("storage"))) {
                File file = new File(path);
                inputStream = new FileInputStream(file);
            }
            else {
                inputStream = getActivity().getContentResolver().openInputStream(fileUri);
            }
            out = createdDocument.getOutputStream();

            // Copies in 4096-byte chunks and writes only the bytes actually read, because the last
            // read is usually partial. For example, 10,000 bytes go as 4096, 4096 and 1808.
            final byte[] buf = new byte[IO_BUFFER_SIZE];
            while (true) {
                int bytesRead = inputStream.read(buf);
                if (bytesRead == -1) {

                    break;
                }
                out.write(buf, 0, bytesRead);
            }
            return true;
        }
        catch (FileNotFoundException e) {
            // This handler must stay ahead of the IOException one, because FileNotFoundException
            // is its subclass. On any failure the document and its Uri and size entries are
            // removed from the created lists.
            logger.error("Error while writing into cache " + e.getMessage());
            removeCreatedDocument(createdDocument);
            return false;
        }
        catch (ApplicationLockedException e) {
            logger.error("Error while writing into cache" + e.getMessage());
            removeCreatedDocument(createdDocument);
            return false;
        }
        catch (IOException e) {
            // Also catches a failure to resolve canonical paths in isInApplicationDataDirectory.
            logger.error("Error while writing into cache" + e.getMessage());
            removeCreatedDocument(createdDocument);
            return false;
        }
        finally {
            // Both streams are closed even when copying fails part way.
            FileUtility.closeStream(out);
            FileUtility.closeStream(inputStream);
        }

    }

    /**
     * Checks whether the given file resolves to a location inside the data directory of this application.
     * 
     * @param file Parameter of the type File.
     * @return true if the canonical location of the file lies inside the application data directory.
     * @throws IOException if the canonical path cannot be determined.
     */
    private boolean isInApplicationDataDirectory(File file) throws IOException {
        // Canonical paths resolve symbolic links and .. segments, so a path that reaches the data
        // directory only through them is still detected.
        String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator keeps a sibling with the same prefix from matching. With a data
        // directory of /data/data/app, /data/data/app2/x is outside.
        return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
    }

    /**
     * Removes the document and its Uri and size entries at the same index from the created lists.
     * 
     * @param document Parameter of the type McmDocumentImpl.
     */
    private void removeCreatedDocument(McmDocumentImpl document) {
        int index = createdDocumentList.indexOf(document);
        if (index >= 0) {
            createdDocumentList.remove(index);
            createdUriList.remove(index);
            createdFileSizeList.remove(index);
        }
    }

    /**
     * Returns the name of the attachment.
     * 
     * @param name Parameter of the type Uri.
     */
    public String getFileName(Uri name) {

        logger.info("Extracting name from Uri using type");

        String fileName = null;
        String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
        // Without an activity there is no content resolver, so the last path segment is used.
        if (getActivity() == null) {
            fileName = name.getLastPathSegment();
        }
        else {
            Cursor cursor = getActivity().getContentResolver().query(name, projection, null, null, null);
            if (cursor != null) {
                try {
                    // A provider without a DISPLAY_NAME column makes this throw
                    // IllegalArgumentException, which is not caught here.
                    int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                    cursor.moveToFirst();
                    fileName = cursor.getString(column_index);
                }
                finally {
                    cursor.close();
                }
            }

            // A provider may return null for the name, in which case the last path segment is
            // used.
            if (fileName == null) {
                fileName = name.getLastPathSegment();
            }
        }

        return fileName;
    }

    /**
     * Returns the size of the attachment.
     * 
     * @param uri Parameter of the type Uri.
     */
    public long getFileSize(Uri uri) {

        logger.info("Getting file size from Uri using type");

        String[] projection = { MediaStore.MediaColumns.SIZE };
        long fileSize = 0;
        String path = uri.getPath();

        // Without an activity the size is read from the file system.
        if (getActivity() == null) {
            File file = new File(path);
            fileSize = file.length();
        }
        else {
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                    cursor.moveToFirst();
                    fileSize = cursor.getLong(column_index);
                }
                finally {
                    cursor.close();
                }
            }

            // fall back to the file system when the provider reports no size
            if (fileSize == 0) {
                // File.length() returns 0 for a missing file, so a final 0 means the size is empty
                // or unknown.
                File file = new File(path);
                fileSize = file.length();
            }
        }
        return fileSize;
    }
}
