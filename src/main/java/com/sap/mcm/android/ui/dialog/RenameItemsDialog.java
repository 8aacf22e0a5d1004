/*
 * Lets the user rename a document or folder in a dialog whose text field starts with the current
 * name. show() stores the title, cancel flag and object in the fragment arguments, and
 * onCreateDialog reads them back, builds the layout and sends the Rename button and the keyboard
 * Done action to the same handler. That handler validates the text through
 * FileAndFolderNameValidator and keeps the dialog open on rejection. On acceptance it dismisses,
 * sets the object's name, calls update() and publishes a RenameItemEvent. Whether a document's
 * extension is editable comes from a setting read at each dialog creation.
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
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RenameItemEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.util.FileUtility;

import org.slf4j.Logger;

/**
 * Rename Item Dialog
 * This Dialog allows the user to rename an item through a customized dialog
 * 
 *
 */
public class RenameItemsDialog extends BaseDialog {

  public static final int RENAME = R.string.rename_button;

  private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";
  private static final String ARGUMENT_CANCELABLE = "cancelable";
  private static final String ARGUMENT_OBJECT = "object";

  private static final Logger logger = LogManager.getLogger(RenameItemsDialog.class);

  private McmObject mcmObject;
  /**
   * Text of the previous positive press, null before the first; handleButtonPositiveOnclick
   * compares the current text against it.
   */
  private String oldName = null;
  private String newName = null;
  private View dialogView;
  private EditText renameText;
  /**
   * When false, documents are edited without their extension and the original extension is
   * appended again on rename.
   */
  private boolean canEditExtension;
  private FileAndFolderNameValidator fileAndFolderNameValidator = new FileAndFolderNameValidator();

  /**
   * Show method for the Rename dialog
   * @param activity
   * @param titleResourceId
   * @param setCancelable
   * @param object
   */
  public static void show(Activity activity, int titleResourceId, boolean setCancelable, McmObject object) {
    Bundle arguments = new Bundle();
    arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
    arguments.putBoolean(ARGUMENT_CANCELABLE, setCancelable);
    // In the arguments, so that a dialog that the system restores still has it; it must be
    // non-null.
    arguments.putSerializable(ARGUMENT_OBJECT, object);

    RenameItemsDialog dialog = new RenameItemsDialog();
    dialog.setArguments(arguments);
    dialog.setCancelable(setCancelable);

    // The fragment tag is Alert's class name, not this class's.
    dialog.show(activity.getFragmentManager(), Alert.class.getName());
  }
  
  /*
   * (non-Javadoc)
   * @see com.sap.mcm.android.ui.dialog.BaseDialog#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = getActivity();
    Bundle arguments = getArguments();
    int titleResourceId = arguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
    boolean cancelable = arguments.getBoolean(ARGUMENT_CANCELABLE);
    mcmObject = (McmObject) arguments.getSerializable(ARGUMENT_OBJECT);

    // Null listeners only create the buttons; the real handlers are installed in onShow, because
    // AlertDialog's built-in button handling dismisses on every press and a rejected name must
    // keep the dialog open.
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
      .setPositiveButton(R.string.rename_button, null)
      .setNegativeButton(android.R.string.cancel, null);
    dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null);
    BrandingManager.getInstance().brandView(dialogView);
    builder.setView(dialogView);

    renameText = (EditText)dialogView.findViewById(R.id.rename_text);
    this.canEditExtension = SettingsManager.getInstance().getBool("document.show.exension");
    
    this.prepopulateOldFileOrFolderName();

    renameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result;
				if (actionId==EditorInfo.IME_ACTION_DONE) {
					logger.info("[USER INTERACTION] User clicked 'Done' button from keyboard (RenameItemsDialog)");
					// Returns the handler's result, which is always true, so the Done action is
					// consumed.
					result = handleButtonPositiveOnclick();
				} else {
					result = false;
				}

				return result;
			}
		});

    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface arg0) {
        // The buttons exist only once the dialog is shown, so they are fetched here rather than
        // after create().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
          	logger.info("[USER INTERACTION] User clicked positive button: {}", ((Button)view).getText());
            handleButtonPositiveOnclick();
          }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            logger.info("[USER INTERACTION] User clicked Rename negative button: {}", ((Button)view).getText());
            handleButtonNegativeOnClick();
          }
        });
      }
    });
    
    initializeDialog(dialog, titleResourceId, cancelable);
    
    // Keeps the keyboard open so the name can be edited at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
    
    return dialog;
  }

  
	/**
	 * Validates and sets the new name of file or folder. 
	 * Then calls renameItemEvent
	 * 
	 * @return true by default
	 */
	private boolean handleButtonPositiveOnclick() {
		// The first press always validates. A repeat press with unchanged text skips validation
		// unless the validator reports an error. A name rejected only with a warning is therefore
		// renamed on the second press; a duplicate folder name reports an error.
		newName = renameText.getText().toString();

		if (oldName == null) {
			validateFileOrFolderName(newName);
		} else {
			if (!oldName.equals(newName)) {
				validateFileOrFolderName(newName);
			} else if (fileAndFolderNameValidator.getErrorExists()) {
				validateFileOrFolderName(newName);
			} else {
				callRenameItemEvent(newName);
			}
		}
		// Stored after every press, accepted or not, for the next comparison.
		oldName = newName;
		return true;
	}

  
	/**
	 * Prepopulates the edit field with the current file or folder name
	 */
  private void prepopulateOldFileOrFolderName() {
    // Example: a document named report.pdf with extension editing off prefills report with the
    // cursor at 6, after its last character. Objects that are neither document nor folder get null
    // text and cursor 0.
    String renameFileOrFolderName = null;
    int cursorPositionValue = 0; 
    if (mcmObject.getObjectType() == McmObjectType.Document) {
      String fileTitleFromExtension = FileUtility.getFileNametWithoutExtension(mcmObject.getName());
      renameFileOrFolderName = (this.canEditExtension ? mcmObject.getName() : fileTitleFromExtension);
    } else if (mcmObject.getObjectType() == McmObjectType.Folder) {
      renameFileOrFolderName = mcmObject.getName();
    }
    
    if(renameFileOrFolderName != null) {
      cursorPositionValue = renameFileOrFolderName.length();
    }
    
    renameText.setText(renameFileOrFolderName);
    renameText.setSelection(cursorPositionValue);
  }

  /**
   * Triggers RenameItemEvent from this class and dismisses the dialog
   * 
   * @param renameTextStr
   */
	private void callRenameItemEvent(String renameTextStr) {
		// Dismisses first; the name change, save and event follow in any case.
		dismiss();

		if (mcmObject.getObjectType() == McmObjectType.Document) {			
			// The extension is read from the old name before setName replaces it, so entering
			// report2 for report.pdf gives report2.pdf.
			if (canEditExtension)
				mcmObject.setName(renameTextStr);
			else
				mcmObject.setName(renameTextStr
						+ "."
						+ FileUtility.getFileExtension(mcmObject.getName()));
		} else if (mcmObject.getObjectType() == McmObjectType.Folder) {			
			mcmObject.setName(renameTextStr);
		}

		// trigger the rename
		mcmObject.update();

		// create and send the rename event
		RenameItemEvent event = new RenameItemEvent(mcmObject);
		logger.debug("Rename event triggered for:{}", renameTextStr);
		// Subscribers receive the object after its name has been changed and update() has run.
		EventManager.getDefault().publish(event);
	}

  /**
   * Validates file or folder name
   * @param renameTextStr
   */
	private void validateFileOrFolderName(String renameTextStr) {
		// Only an accepted name renames; a rejection leaves the dialog open for correction.
		// Objects of any other type are never renamed.
		boolean isValidationSuccess = false;
		if (mcmObject.getObjectType() == McmObjectType.Document
				&& fileAndFolderNameValidator.isFileNameValid(this
						.getActivity(), mcmObject, renameTextStr,
						getString(R.string.rename_button))) {
			isValidationSuccess = true;
		} else if (mcmObject.getObjectType() == McmObjectType.Folder) {

			// A duplicate folder name returns at once, without the general folder name rules being
			// checked.
			if (fileAndFolderNameValidator.isDuplicateForRenameFolderName(
					getActivity(), mcmObject, renameTextStr))
				return;

			if (fileAndFolderNameValidator.isFolderNameValid(getActivity(),
					renameTextStr, getString(R.string.rename_button))) {
				isValidationSuccess = true;
			}
		}

		if (isValidationSuccess) {
			// Uses the newName field, which the only caller sets to the same text as
			// renameTextStr.
			callRenameItemEvent(newName);
		}
	}

  protected void handleButtonNegativeOnClick() {
    // Closes without renaming or changing the object.
    dismiss();
  }

}
