/*
 * Asks for a folder name and checks it with FileAndFolderNameValidator, first against duplicates
 * under rootFolder and then against the naming rules; when it passes, it creates the child folder
 * and publishes a CreateFolderItemEvent through EventManager. show stores the title, cancelability
 * and root folder in the arguments. onCreateDialog reads them back, builds the view, and wires the
 * keyboard Done action and, once the dialog is shown, both buttons, so that OK does not close the
 * dialog on its own. oldName and newName carry state between clicks, so a repeated submission of
 * an unchanged name skips validation unless the validator's error flag is set.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;

import org.slf4j.Logger;

public class CreateFolderDialog extends BaseDialog {

    private static final String ARGUMENT_CANCELABLE = "cancelable";

    private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";

    private static final String ARGUMENT_ROOT_FOLDER = "rootFolder";

    private static final Logger logger = LogManager.getLogger(CreateFolderDialog.class);

    public final static int CREATE = R.string.create_folder_button_create;

    private EditText textFolderName;

    private View dialogView;

    private McmFolder rootFolder;

    /**
     * The name submitted by the previous click, null before the first click; it is compared with
     * newName to decide whether validation runs again.
     */
    private String oldName = null;

    private String newName = null;

    /**
     * One validator per dialog; handleButtonPositiveOnclick reads the error flag it keeps from the
     * last check.
     */
    private FileAndFolderNameValidator fileAndFolderNameValidator = new FileAndFolderNameValidator();

    /**
     * Displays the create folder dialog.
     *
     * @param activity
     *            activity on which to show modal dialog.
     * @param titleResourceId
     *            title of dialog.
     * @param setCancelable
     *            whether or not the user can dismiss the dialog by tapping outside the window's
     *            bounds or pressing the back button.
     * @param rootFolder
     *            New Folder is created under this root folder.
     */
    public static void show(Activity activity, int titleResourceId, boolean setCancelable,
            McmFolder rootFolder) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
        arguments.putBoolean(ARGUMENT_CANCELABLE, setCancelable);
        // In the arguments, so that a dialog that the system restores still has it.
        arguments.putSerializable(ARGUMENT_ROOT_FOLDER, rootFolder);
        CreateFolderDialog dialog = new CreateFolderDialog();
        dialog.setArguments(arguments);
        dialog.setCancelable(setCancelable);
        dialog.show(activity.getFragmentManager(), Alert.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();
        Bundle arguments = getArguments();
        int titleResourceId = arguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
        boolean cancelable = arguments.getBoolean(ARGUMENT_CANCELABLE);
        // Read here rather than in onCreate, so rootFolder is restored whenever the dialog is
        // rebuilt, and any value from setRootFolder is overwritten by the argument.
        rootFolder = (McmFolder) arguments.getSerializable(ARGUMENT_ROOT_FOLDER);
        // Both buttons get null listeners here; the real handlers are set in onShow so that
        // AlertDialog's default close-on-click does not run.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(CREATE, null).setNegativeButton(android.R.string.cancel, null);
        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_create_folder, null);
        BrandingManager.getInstance().brandView(dialogView);
        builder.setView(dialogView);
        textFolderName = (EditText) dialogView.findViewById(R.id.create_folder_name);
        textFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    logger.info(
                            "[USER INTERACTION] User clicked 'Done' button from keyboard (CreateFolderDialog)");
                    handled = handleButtonPositiveOnclick();
                }
                return handled;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        logger.info(
                                "[USER INTERACTION] User clicked Create positive button: {}",
                                ((Button) view).getText());
                        handleButtonPositiveOnclick();
                    }
                });
                Button renameNegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                renameNegativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        logger.info(
                                "[USER INTERACTION] User clicked Create negative button: {}",
                                ((Button) view).getText());
                        handleButtonNegativeOnClick();
                    }
                });
            }
        });
        initializeDialog(dialog, titleResourceId, cancelable);
        // Asks for the soft keyboard to be shown as soon as the window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    /**
     * Always returns true, so the Done key counts as handled. For example, a first click with name
     * A validates it. If that fails and the user clicks again with A unchanged, validation runs
     * again only when the validator's error flag is set; otherwise folder A is created without
     * another check. Changing the text to B revalidates.
     */
    private boolean handleButtonPositiveOnclick() {
        newName = textFolderName.getText().toString();
        if (oldName == null) {
            validateFolderName(newName);
        } else if (!oldName.equals(newName)) {
            validateFolderName(newName);
        } else if (fileAndFolderNameValidator.getErrorExists()) {
            validateFolderName(newName);
        } else {
            // Now we'll trigger an event to create folder with the new name entered.
            dismiss();
            callCreateFolderItemEvent(newName);
        }
        // Remember the submitted name for the next click
        oldName = newName;
        return true;
    }

    /**
     * Writes the name back into the field and moves the cursor to its end. It creates the folder
     * only if the name is not a duplicate under rootFolder and passes isFolderNameValid, with the
     * Create button label passed along. On failure nothing is dismissed, and this method shows no
     * message itself.
     */
    protected void validateFolderName(String textFolderNameStr) {
        // Here we'll validate the folder name.
        textFolderName.setText(textFolderNameStr);
        textFolderName.setSelection(textFolderNameStr.length());
        boolean isValidationSuccess = false;
        // Validate for duplicate name
        if (!fileAndFolderNameValidator.isDuplicateForCreateFolderName(getActivity(), rootFolder,
                textFolderNameStr)) {
            // Validating for folder name validations
            if (fileAndFolderNameValidator.isFolderNameValid(getActivity(), textFolderNameStr,
                    getString(R.string.create_folder_button_create))) {
                isValidationSuccess = true;
            }
            if (isValidationSuccess) {
                // if the validation was success then we'll trigger a createfolderItemEvent
                dismiss();
                callCreateFolderItemEvent(textFolderNameStr);
            }
        }

    }

    /**
     * Needs a non-null rootFolder. newFolder.create() runs before the event is published, so
     * subscribers receive a folder on which create has already been called.
     */
    private void callCreateFolderItemEvent(String textFolderNameStr) {
        // This method creates Create Folder event to pass folder object
        McmFolder newFolder = rootFolder.createChildFolder(textFolderNameStr);
        newFolder.create();
        CreateFolderItemEvent event = new CreateFolderItemEvent(newFolder);
        logger.debug("Create Folder Event created for folder: {}", newFolder.getName());
        EventManager.getDefault().publish(event);
    }

    protected void handleButtonNegativeOnClick() {
        // This method is used to dismiss dialog
        dismiss();
    }

    /**
     * Has effect only until onCreateDialog runs, which replaces rootFolder with the argument
     * value.
     */
    public void setRootFolder(McmFolder rootFolder) {
        this.rootFolder = rootFolder;
    }

}
