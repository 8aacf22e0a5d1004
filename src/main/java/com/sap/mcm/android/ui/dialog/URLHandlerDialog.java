/*
 * Shows a progress dialog while a background task gets a handler for the URI from
 * URIHandlerFactory and runs its action. When the task ends, it closes the dialog and shows a
 * toast with the handler's message, or a generic error if no handler was returned. The URI reaches
 * the task only through the constructor field, and onCreate starts the task. Pausing the dialog
 * also closes it.
 */
package com.sap.mcm.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.uri.IURIHandler;
import com.sap.mcm.android.uri.URIHandlerFactory;

@SuppressLint("ValidFragment")
public class URLHandlerDialog extends BaseDialog {

    private AlertDialog alertDialog;

    /** The uri. */
    private Uri uri;

    /**
     * Instantiates a new Url Handler dialog.
     * 
     * @param uri
     *            the uri
     */
    public URLHandlerDialog(Uri uri) {
        this.uri = uri;
        // Retaining the instance keeps the uri field across configuration changes, since the URI
        // is not stored in an arguments Bundle.
        this.setRetainInstance(true);
    }

    public URLHandlerDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.retrieving_data);
        alertDialog = builder.create();
        this.initializeDialog(alertDialog, R.string.accessing_item);
        // The progress bar stays visible until onPostExecute hides it.
        this.updateProgressBar(true);
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is captured here for the toasts shown after the task finishes.
        final Context appContext = getActivity().getApplicationContext();

        // executionResult and uriHandler are written in doInBackground and read in onPostExecute,
        // which runs on the main thread afterwards.
        AsyncTask<Uri, Void, Void> urlHandlerTask = new AsyncTask<Uri, Void, Void>() {
            boolean executionResult;
            IURIHandler uriHandler;

            @Override
            protected Void doInBackground(Uri... params) {
                Uri uri = params[0];
                // A null handler leaves executionResult false, which sends onPostExecute to the
                // generic error toast.
                uriHandler = URIHandlerFactory.getURIHandler(uri, getActivity(), null);
                if (uriHandler != null) {
                    executionResult = uriHandler.executeAction(uri);
                    uriHandler.postExecuteAction();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                updateProgressBar(false);

                // executionResult is true only when a handler ran, so uriHandler is not null in
                // this branch.
                if (executionResult) {

                    dismissFromAsyncTask();

                    // Display a warning message, associated with URL
                    // processing, when supported by the handler.
                    if (uriHandler.isErrorMessageSet()) {
                        Toast.makeText(appContext, uriHandler.getErrorMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {

                    dismissFromAsyncTask();

                    // Display the error message associated with the URL
                    // processing failure, from the handler when available.
                    if (uriHandler != null) {
                        Toast.makeText(appContext, uriHandler.getErrorMessage(), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(appContext, R.string.error_could_not_process_url,
                                Toast.LENGTH_LONG).show();
                    }
                }
                uriHandler = null;
            }
        };
        urlHandlerTask.execute(uri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This closes the dialog without cancelling the task, which still reaches onPostExecute.
        this.dismissFromAsyncTask();
    }
}
