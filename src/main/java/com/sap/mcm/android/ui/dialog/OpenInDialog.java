package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;

import java.util.List;

import org.slf4j.Logger;

/**
 * Dialog that allows content to be opened with applications registered to handle that content
 * (presented in a chooser list).
 *
 */
public class OpenInDialog extends IntentChooserDialog {

    /**
     * Receives the result of show; the document passed to show is handed back with either the
     * chosen intent or null.
     */
    public static interface OpenInDialogListener {
        /**
         * Called when an "Open In" dialog has a result.
         * <p>
         * If the user opts to cancel the {@link Intent} parameter will be null, otherwise it is the
         * {@link Intent} the user selected to handle the given {@link McmDocument}.
         *
         * @param intent
         *            the selected open-in {@link Intent} with which to launch an external
         *            application to perform the open-in, or null if the operation is cancelled.
         * @param document
         *            the {@link McmDocument} the open-in operation is to be performed on.
         */
        void onOpenInDialogResult(Intent intent, McmDocument document);
    }

    private static final Logger logger = LogManager.getLogger(OpenInDialog.class);

    /**
     * listener must be non-null, because both outcomes call it without a check. The callback
     * captures document, so the result is always paired with the document this dialog was opened
     * for.
     */
    public static void show(Activity activity, final McmDocument document,
            final OpenInDialogListener listener) {
        // Intent to check the content to launch on
        final Intent intent = getDocumentIntent(document);

        // Internal callback to handle OS notification of result
        final IntentChooserDialogListener intentChooserListener = new IntentChooserDialogListener() {
            @Override
            public void onIntentChooserResult(Intent intent, boolean canceled) {
                if (canceled) {
                    logger.info("[USER INTERACTION] Dialog cancelled (OpenIn Dialog)");
                    listener.onOpenInDialogResult(null, document);
                } else {
                    logger.info("[USER INTERACTION] User selected 'Open In' with intent: {}", intent);
                    listener.onOpenInDialogResult(intent, document);
                }
            }
        };

        // Package up data to pass to the chooser dialog
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        args.putString("title",
                activity.getResources().getString(R.string.title_open_in));

        // Create the chooser dialog
        OpenInDialog openInDialog = new OpenInDialog();
        openInDialog.setArguments(args);
        openInDialog.setListener(intentChooserListener);
        // The class name serves as the fragment tag.
        openInDialog.show(activity.getFragmentManager(), OpenInDialog.class.getName());
    }

    /**
     * Get the intent that may be triggered to launch an external viewer for the content of the
     * specified {@link McmDocument}.
     *
     * @param document
     *            the document to check.
     *
     * @return an intent that may be used to launch an external application to view the content of
     *         the specified {@link McmDocument} - see
     *         {@link #externalViewerExists(McmDocument)}.
     */
    public static Intent getDocumentIntent(McmDocument document) {
        // The receiving app is given the unencrypted content URI. FLAG_GRANT_READ_URI_PERMISSION
        // grants it read access to that URI, and setFlags replaces any flags already set.
        Uri uriToCheck = document.getUnencryptedContentUri();
        Intent viewContentIntent = new Intent();
        viewContentIntent.setAction(Intent.ACTION_VIEW);
        viewContentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setDataAndType sets both values together; calling setData and setType separately would
        // clear whichever was set first.
        viewContentIntent.setDataAndType(uriToCheck, document.getIntentMimeType());

        return viewContentIntent;
    }

    /**
     * Checks whether there is an application on the device to launch for the specified
     * {@link McmDocument}.
     *
     * @param document
     *            the document to check.
     *
     * @return true if there is at least one external application registered to handle the
     *         {@link McmDocument} as determined by the Android platform OS;
     *         false if no such application is found.
     */
    public static boolean externalViewerExists(McmDocument document) {
        Context context = ApplicationManager.getInstance().getContext();

        // Uses the same intent that show passes to the chooser, so this check matches what the
        // dialog is opened with.
        final Intent intent = getDocumentIntent(document);

        // Flags 0 omits MATCH_DEFAULT_ONLY, so activities without CATEGORY_DEFAULT are counted
        // too.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent,
                0);
        return resolveInfoList.size() > 0;
    }

}
