package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * Asks the user for a file size threshold. The text field and activity are static, so
 * persistFileSizeFromDialog reads from the most recently created dialog and must run after
 * onCreateDialog.
 */
public class FileSizeLimitDialog extends BaseDialog
{
    private static final Logger logger = LogManager.getLogger(FileSizeLimitDialog.class);
    private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";
    private static final String ARGUMENT_CANCELABLE = "cancelable";
    private static final int MAX_LIMIT = 4000;
    private DialogInterface.OnClickListener listener;
    private static EditText fileSizeEdit;
    private static Activity activity;
    private static long fileSize = 0; 
    /**
     * Displays the FileSizeLimit dialog using the Activity passed. This method creates a new instance of the FileSizeLimitDialog and uses the Activity's
     * FragmentManager to show the dialog.
     * 
     * @param activity the Activity used to display the dialog
     * @param title the title of the dialog (resource ID)
     * @param cancelable whether the dialog is cancelable or not
     * @param listener the listener notified when a dialog button is clicked
     */
    public static void show(Activity activity, int title, boolean cancelable, DialogInterface.OnClickListener listener)
    {
        
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, title);
        fragmentArguments.putBoolean(ARGUMENT_CANCELABLE, cancelable);

        FileSizeLimitDialog fileSizeLimitDialog = new FileSizeLimitDialog();
        fileSizeLimitDialog.setArguments(fragmentArguments);
        
        // Kept statically because the static persistFileSizeFromDialog needs it for its toast.
        FileSizeLimitDialog.activity = activity;

        fileSizeLimitDialog.setCancelable(cancelable);
        fileSizeLimitDialog.listener = listener;
        logger.info("Showing the dialog for cellular data threshold");
        fileSizeLimitDialog.show(activity.getFragmentManager(), Alert.class.getName());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        Bundle fragmentArguments = getArguments();
        int titleId = fragmentArguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
        boolean cancelable = fragmentArguments.getBoolean(ARGUMENT_CANCELABLE);
        

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflator = LayoutInflater.from(context);
        View alertView = inflator.inflate(R.layout.dialog_file_size_limit, null);
        BrandingManager.getInstance().brandView(alertView);

        builder.setView(alertView);

        fileSizeEdit = (EditText) alertView.findViewById(R.id.edit_file_size_limit);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);

        AlertDialog alertDialog = builder.create();

        initializeDialog(alertDialog, titleId, cancelable);

        return alertDialog;
    }
    
    /**
     * Validates the size entered in the dialog and persists it if it is within the allowed limits.
     * 
     * @return true if the size was persisted
     */
    public static boolean persistFileSizeFromDialog()
    {
        
        // An empty field returns false without touching the settings.
        boolean isPersisted = false;
        if (!fileSizeEdit.getText().toString().isEmpty())
        {
            fileSize = Long.parseLong(fileSizeEdit.getText().toString());
            int fileSizeThreshold = SettingsManager.getInstance().getServerSettingForFileSizeThreshold();
            logger.info("Gets the server setting for file size threshold : " + fileSizeThreshold);
            // Reject sizes above the server setting, unless the server setting is -1 (which is no value)
            if (fileSize > fileSizeThreshold && fileSizeThreshold != -1)
            {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_exceeds_admin_setting_for_threshold, fileSizeThreshold), Toast.LENGTH_SHORT).show();
            }
            else if (fileSize > MAX_LIMIT)
            {
                logger.info("file size limit : " + fileSize + " is more than the max limit : " + MAX_LIMIT);
            }
            else
            {
                logger.info("Persisting the file size limit as it is less than server setting. File size : " + fileSize);
                SettingsManager.getInstance().setLong("fileSizeThreshold", fileSize);
                isPersisted = true;
            }
        }
        return isPersisted;

    }

}
