package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.persistence.FileCopyListener;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Progress dialog that decrypts documents one at a time. Each completion starts the next. The
 * listener is called once, either after the last success or on the first error or cancel.
 */
public class DecryptDialog extends BaseDialog implements FileCopyListener {

    private static final Logger logger = LogManager.getLogger(DecryptDialog.class);

    // the arguments as stored in the bundle
    private static final String ARGUMENT_DOCUMENTS = "documents";

    // the documents that are to be decrypted
    private ArrayList<McmDocument> documents;

    // the index of the next document in the array
    private int nextDocumentIndex;

    // listener to be notified when the decryptions have completed
    private DecryptDialogListener listener;

    // flag set to cancel the decryptions
    private boolean cancelled;

    // flag checked in onStart before starting a decryption
    private boolean copying;

    // interface implemented by users of the dialog, to be notified when the progressive decryptions
    // have completed (or have been cancelled)
    public interface DecryptDialogListener {
        // Notifies the listener that the decryptions have completed successfully. If the result is
        // a cancel or failure, any interemdiately unencrypted file would have been deleted
        public void onDecryptCompleted(List<McmDocument> documents, FileCopyResult result);
    }

    /**
     * Decrypts the document asynchronously into the file system in a given decrypt path.
     *
     * @param activity
     *            the activity that launched the dialog
     * @param document
     *            the document to decrypt
     * @param listener
     *            the listener for the decrypt operation
     */
    public static void show(Activity activity, McmDocument document, DecryptDialogListener listener) {
        ArrayList<McmDocument> documents = new ArrayList<McmDocument>(1);
        documents.add(document);
        show(activity, documents, listener);
    }

    /**
     * Decrypts the documents asynchronously into the file system in a given decrypt path.
     *
     * @param activity
     *            the activity that launched the dialog
     * @param documents
     *            the documents to decrypt
     * @param listener
     *            the listener for the decrypt operation
     */
    public static void show(Activity activity, ArrayList<McmDocument> documents, DecryptDialogListener listener) {
        DecryptDialog dialog = new DecryptDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_DOCUMENTS, documents);
        dialog.setArguments(arguments);
        // The listener is kept only in this field, not in the arguments bundle, so a dialog that
        // the system restores has none.
        dialog.listener = listener;
        dialog.show(activity.getFragmentManager(), "tag");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        documents = (ArrayList<McmDocument>)getArguments().getSerializable(ARGUMENT_DOCUMENTS);

        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Progress is measured in bytes. The empty format hides the numeric count.
        dialog.setProgressNumberFormat("");
        dialog.setMessage("");

        initializeDialog(dialog, R.string.title_copy_progress);

        return dialog;
    }

    @Override
    public void onStart() {
    	PerformanceManager.getInstance().startInterval("Decrypting Document", IntervalsType.Unzip);
        super.onStart();
        if (!copying) {
        	copying = true;
        	decryptNextDocument();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.info("[USER INTERACTION] Dialog cancelled (Decrypt Dialog)");
        // The next onFileCopyProgress then returns false, which tells the running copy to stop.
        cancelled = true;
        PerformanceManager.getInstance().stopInteractionStep("Document Download Cancelled");
    }

    @Override
    public boolean onFileCopyProgress(McmDocument document, long totalBytesWritten) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            // Narrowed to int to match the int maximum set in decryptNextDocument.
            dialog.setProgress((int) totalBytesWritten);
        } else {
            logger.warn("Dialog is null in onFileCopyProgress callback");
        }

        return !cancelled;
    }

    @Override
    public void onFileCopyCompleted(final McmDocument document, final FileCopyResult result) {
        // The callback may arrive off the UI thread, so dialog work is posted to it. With no
        // attached activity, all unencrypted copies are deleted and the listener is not called.
        Activity currentActivity = getActivity();
		if (currentActivity == null) {
			/*
			 * The dialog is not attached to any activity, so clear the files
			 * explicitly
			 */
			for (McmDocument doc : documents) {
				doc.deleteUnencrypted();
			}
		} else {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				     PerformanceManager.getInstance().stopInterval("Decrypting Document");

					if (result != null
							&& result == FileCopyResult.FILE_COPY_SUCCESS) {
						// The index is incremented when a copy starts. Equality therefore means
						// the finished copy was the last one: with 3 documents, the index is 3
						// after the third starts.
						if (nextDocumentIndex == documents.size()) {
							dismissFromAsyncTask();
							if (listener != null) {
								listener.onDecryptCompleted(documents, result);
							}
						} else if (!cancelled) {
							decryptNextDocument();
						} else {
							dismissFromAsyncTask();
							for (McmDocument doc : documents) {
								doc.deleteUnencrypted();
							}
							if (listener != null) {
								listener.onDecryptCompleted(documents, FileCopyResult.FILE_COPY_CANCEL);
							}
						}
					} else if (result == null
							|| result == FileCopyResult.FILE_COPY_ERROR
							|| result == FileCopyResult.FILE_COPY_CANCEL) {
						// could not decrypt a document, or the user has
						// cancelled the operation, in which case delete any
						// unencrypted documents, close the dialog and notify
						// the
						// listener
						dismissFromAsyncTask();
						// This also deletes copies of documents that had already decrypted
						// successfully.
						for (McmDocument doc : documents) {
							doc.deleteUnencrypted();
						}
						if (listener != null) {
							listener.onDecryptCompleted(documents, result);
						}
					}
				}
			});
		}
    }

    /**
     * Decrypts the next document in the array list of documents to be decrypted
     */
    private void decryptNextDocument() {
        // Does nothing once every document has been started.
        if (nextDocumentIndex < documents.size()) {
            McmDocument document = documents.get(nextDocumentIndex);
            ProgressDialog dialog = (ProgressDialog) getDialog();
            dialog.setProgress(0);
            dialog.setMax((int) document.getContentLength());

            String message;
            int documentCount = documents.size();
            if (documentCount == 1) {
                message = String.format(getString(R.string.text_copy_message),
                        document.getName());
            } else {
                // The position is 1-based, so the second of three documents shows 2 and 3.
                message = String.format(getString(R.string.text_copy_multiple_message),
                        nextDocumentIndex + 1, documents.size(),
                        document.getName());
            }

            dialog.setMessage(message);

            // The copy reports back through onFileCopyProgress and onFileCopyCompleted on this
            // dialog.
            document.copyUnencrypted(this);
            nextDocumentIndex++;
        }
    }
}
