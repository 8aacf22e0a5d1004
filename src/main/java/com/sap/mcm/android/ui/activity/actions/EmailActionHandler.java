package com.sap.mcm.android.ui.activity.actions;

import android.app.Activity;
import android.content.Intent;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.content.AttachmentPathHandler;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.persistence.FileCopyListener;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.DecryptDialog;
import com.sap.mcm.android.ui.dialog.IntentChooserDialog;
import com.sap.mcm.android.util.EmailUtility;
import com.sap.mcm.android.util.FileUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Email action handler. On invocation downloads the required
 * content for the current object and then performs the email action.
 * The handler will queue itself for downloading all the required content.
 */
public class EmailActionHandler extends AbstractActionHandler implements IActionHandler {
    private static final Logger logger = LogManager.getLogger(EmailActionHandler.class);

    public EmailActionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents, IActionHandlerInvokerState handlerState) {
        // Case 1 : try to download all the required content for the given set
        // of objects.
        // Case 2 : Start can be immediate in case download not needed
        // as de-encryption can be performed on the file.
        boolean allDocumentsReady = true;
        // With requiresDocumentContents false, the email flow starts at once with whatever content
        // is already present.
        if (requiresDocumentContents) {
            downloadAllRequiredContent(selectedObjects);
            if (isDownloading()) {
                // the action is performed once the download has completed
                queueAction(ActionType.ACTION_EMAIL, selectedObjects, handlerState);
                // This stops the immediate run below, so the action is not performed twice.
                allDocumentsReady = false;
            }
        }
        if (allDocumentsReady) {
            performActionAfterDownload(selectedObjects);
        }
    }

    /**
     * Email the documents present in the list
     * 
     * @param objectsList
     */
    private void emailDocuments(List<McmObject> objectsList) {
        // prepare the files for sending them as email
        // since the files are encrypted they need to be
        // decrypted first
        // The decryption is supported for documents only.

        ArrayList<McmDocument> documentsList = new ArrayList<McmDocument>();

        for (McmObject mcmObj : objectsList) {
            McmObjectType objectType = mcmObj.getObjectType();
            // Only documents are passed on. Folders and other types are dropped, so a folder-only
            // selection gives the decrypt dialog an empty list.
            if (objectType == McmObjectType.Document) {
                // add document to the list
                documentsList.add((McmDocument) mcmObj);
            } else if (objectType == McmObjectType.Folder) {
                // TBD decide how folder is to be handled
            }
        }

        DecryptDialog.show(activity, documentsList, new DecryptDialog.DecryptDialogListener() {
            @Override
            public void onDecryptCompleted(List<McmDocument> documents, FileCopyListener.FileCopyResult result) {
                // A null result is treated as a copy error, so the user still sees the failure
                // alert.
                if (result == null) {
                    result = FileCopyListener.FileCopyResult.FILE_COPY_ERROR;
                }
                
                // Any other result falls through with no alert and no email.
                if (result == FileCopyListener.FileCopyResult.FILE_COPY_SUCCESS) {
                    logger.debug("Document decripting successful");
                    onAllEmailDocumentsDecrypted(documents);
                } else if (result == FileCopyListener.FileCopyResult.FILE_COPY_ERROR) {
                    Alert.show(activity, R.string.error_copy_unencrypted_failed);
                    logger.error("Error while decripting files", documents);
                }
            }
        });
    }

    /**
     * launches the email activity once all the document decrypted
     * 
     * @param documents
     */
    private void onAllEmailDocumentsDecrypted(final List<McmDocument> documents) {
        // launch the intent
        EmailUtility emailUtil = new EmailUtility(null, null, null, null);
        // All EmailUtility arguments are null. The documents are attached later by
        // prepareIntentForEmailing on the chosen intent.
        Intent intent = emailUtil.getEmailIntent();

        String title = activity.getResources().getString(R.string.send_email_title);
        IntentChooserDialog.show(activity, intent, title, new IntentChooserDialog.IntentChooserDialogListener() {
            @Override
            public void onIntentChooserResult(Intent intent, boolean isCanceled) {
                // On cancel the decrypted copies are removed, since no email will use them.
                if (isCanceled) {
                    logger.info("[USER INTERACTION] User cancelled action 'Email'");
                    for (McmDocument doc : documents) {
                        doc.deleteUnencrypted();
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.info("[USER INTERACTION] Launching email application {} with documents {}", intent.getComponent()
                                .flattenToShortString(), Arrays.toString(documents.toArray()));
                    }

                    AttachmentPathHandler.prepareIntentForEmailing(intent, documents);
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean isActionAllowed(List<McmObject> selectedObjects) {
        boolean actionAllowed = true;
        // A maximum cache size of 0 is read as the cache being disabled.
        boolean cacheDisabled = (SettingsManager.getInstance().getLong("cache.size.maximum") == 0);
        // for email action to be allowed the one necessary condition is
        // that it is in download complete state and not upload in progress state
        // That means the document has downloaded content and no pending un-uploaded
        // changes.
        // If the cache is disabled, and the document is not downloaded, do not allow the email action.
        for (McmObject object : selectedObjects) {
            // An upload-pending object rejects the whole selection before any network or size
            // check, and no alert is shown for it.
            if (object.isUploadPending()) {
                // if upload pending, cannot perform the action
                actionAllowed = false;
                return actionAllowed;
            }
        }
        long maxEmailAttachmentLimitBytes;
        long totalAttachmentSize = 0;

        String maxEmailAttachmentSizeSettingsString = SettingsManager.getInstance().getString("internal.maxEmailAttachmentSize");
        maxEmailAttachmentLimitBytes = FileUtility.convertSizeStringToLong(maxEmailAttachmentSizeSettingsString);

        // Besides returning the verdict, every refusal below shows an alert to the user.
        if (cacheDisabled || !ApplicationManager.getInstance().isNetworkConnected() || !ApplicationManager.getInstance().isCredentialsValid()) {
            // we only need to do this if the cache is disabled, if we're offline or if the credentials are invalid

            for (McmObject object : selectedObjects) {
                // Only documents are checked. Folders never block the action here.
                if (object.getObjectType() == McmObjectType.Document) {
                    McmDocument document = (McmDocument) object;
                    // For each document the checks run in order: offline, then invalid
                    // credentials, then disabled cache. The first failing check shows its alert
                    // and ends the method. A document whose content already exists passes all
                    // three.
                    if (!ApplicationManager.getInstance().isNetworkConnected() && !document.contentExists()) {
                        Alert.show(activity, R.string.error_cannot_perform_action_when_offline);
                        return false;
                    }
                    if (!ApplicationManager.getInstance().isCredentialsValid() && !document.contentExists()) {
                        Alert.show(activity, R.string.error_cannot_perform_action_when_credentials_invalid);
                        return false;
                    }
                    // With the cache disabled, a synchronized document is still accepted even
                    // without local content.
                    if (cacheDisabled && !document.isSynchronized() && !document.contentExists()) {
                        Alert.show(activity, R.string.error_cannot_email_cache_disabled);
                        return false;
                    }
                }
            }
        }

        // A negative limit skips the size check, and a limit of 0 refuses any document with
        // content. For example, with a limit of 10,000,000 bytes and two 6,000,000-byte documents,
        // the total reaches 12,000,000 at the second document and the action is refused.
        if (maxEmailAttachmentLimitBytes >= 0) {
            // go thru all the docs, add up their sizes and see if the total exceeds the limit

            for (McmObject object : selectedObjects) {
                if (object.getObjectType() == McmObjectType.Document) {
                    McmDocument document = (McmDocument) object;
                    totalAttachmentSize += document.getContentLength();
                    if (totalAttachmentSize > maxEmailAttachmentLimitBytes) {
                        String msg = String.format(activity.getString(R.string.error_cannot_email_attachment_size_exceeded),
                                maxEmailAttachmentSizeSettingsString);
                        Alert.show(activity, msg);
                        return false;
                    }
                }
            }
        }

        return actionAllowed;
    }

    @Override
    public void performActionAfterDownload(List<McmObject> selectedObjects) {
        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            for (McmObject s : selectedObjects) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(s.getName());
            }
            logger.debug("Performing action {} on objects {}", ActionType.ACTION_EMAIL, buf);
        }
        // This is also reached directly from handle when no download is running.
        emailDocuments(selectedObjects);
    }

    @Override
    public Integer getID() {
        return R.id.menu_email;
    }
}
