/*
 * Shows a message dialog with one of several fixed button sets, built from fragment arguments so
 * the fragment can rebuild it. Each show overload fills in defaults and passes control to one of
 * two argument-building methods, which keep the click listener on the instance and show the
 * fragment. onCreateDialog inflates a branded view, then either sets up or hides the
 * don't-show-again checkbox. It adds the buttons for the chosen set, with every button sharing the
 * one listener. For the folder overload, onResume disables the positive button when the folder
 * does not allow creating child folders.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.model.McmFolder;

public class Alert extends BaseDialog {
	private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";
	private static final String ARGUMENT_MESSAGE = "message";
	private static final String ARGUMENT_BUTTONS = "buttons";
	private static final String ARGUMENT_CANCELABLE = "cancelable";
	/**
	 * Static and set only by the folder overload. The other show methods clear it, so its check in
	 * onResume applies only to the Alert shown with a folder.
	 */
	private static McmFolder currentFolder;

	/**
	 * Kept so onResume can reach the positive button. BaseDialog holds its own reference, which it
	 * uses for branding.
	 */
	private AlertDialog dialog;
	/**
	 * Not stored in the arguments. BaseDialog's setRetainInstance call keeps the instance, and
	 * with it this listener, when the activity is recreated.
	 */
	private DialogInterface.OnClickListener listener;
	private DontShowAgainCheckBoxState dontShowAgainCheckBoxState;

	public static void show(Activity activity, int titleResourceId, String message, AlertButtons buttons, boolean setCancelable,
			DialogInterface.OnClickListener listener) {
		currentFolder = null;
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
		arguments.putString(ARGUMENT_MESSAGE, message);
		// The button set travels as its ordinal, and onCreateDialog turns it back into a constant
		// with values(). The order of the AlertButtons constants must therefore stay fixed for
		// stored arguments to map back correctly.
		arguments.putInt(ARGUMENT_BUTTONS, buttons.ordinal());
		arguments.putBoolean(ARGUMENT_CANCELABLE, setCancelable);
		Alert dialog = new Alert();
		dialog.setArguments(arguments);
		dialog.setCancelable(setCancelable);
		dialog.listener = listener;
		dialog.show(activity.getFragmentManager(), Alert.class.getName());
	}

	/**
	 * This helper method provides an get instance of alert dialog with provision of listener for dontShowAgain checkbox.
	 */
	public static Alert show(Activity activity, int titleResourceId, String message, AlertButtons buttons, DontShowAgainCheckBoxState dontShowAgainCheckBoxState,
			DialogInterface.OnClickListener listener) {
		currentFolder = null;
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
		arguments.putString(ARGUMENT_MESSAGE, message);
		arguments.putInt(ARGUMENT_BUTTONS, buttons.ordinal());
		// This overload is never cancelable, either by the back key or by touching outside, so the
		// user has to press a button.
		arguments.putBoolean(ARGUMENT_CANCELABLE, false);
		Alert dialog = new Alert();
		dialog.setArguments(arguments);
		dialog.setCancelable(false);
		dialog.setDontShowAgainListener(dontShowAgainCheckBoxState);
		dialog.listener = listener;
		dialog.show(activity.getFragmentManager(), Alert.class.getName());
		return dialog;
	}

	/**
	 * Interested listener when user wants to check dontShowAgain checkbox in an alert dialog.
	 * 
	 * @param dontShowAgainCheckBoxState
	 */
	private void setDontShowAgainListener(DontShowAgainCheckBoxState dontShowAgainCheckBoxState) {
		this.dontShowAgainCheckBoxState = dontShowAgainCheckBoxState;
	}

	/**
	 * Passes title 0, so no custom title is set. currentFolder is assigned after show returns;
	 * because the fragment transaction is committed asynchronously, onCreateDialog and onResume
	 * run later and see the folder.
	 */
	public static void show(Activity activity, String message, boolean setCancelable, AlertButtons buttons, McmFolder folder, DialogInterface.OnClickListener listener) {
		show(activity, 0, message, buttons, setCancelable, listener);
		currentFolder = folder;
	}

	public static void show(Activity activity, int titleResourceId, int resourceId, AlertButtons buttons, DialogInterface.OnClickListener listener) {
		show(activity, titleResourceId, activity.getResources().getString(resourceId), buttons, true, listener);
	}

	public static void show(Activity activity, int resourceId, DialogInterface.OnClickListener listener) {
		show(activity, 0, activity.getResources().getString(resourceId), AlertButtons.ALERT_OK, true, listener);
	}

	public static void show(Activity activity, int resourceId, boolean setCancelable, DialogInterface.OnClickListener listener) {
		show(activity, 0, activity.getResources().getString(resourceId), AlertButtons.ALERT_OK, setCancelable, listener);
	}

	public static void show(Activity activity, String message, DialogInterface.OnClickListener listener) {
		show(activity, 0, message, AlertButtons.ALERT_OK, true, listener);
	}

	public static void show(Activity activity, int resourceId) {
		// A null listener keeps the default button behaviour, which only closes the dialog.
		show(activity, resourceId, null);
	}

	public static void show(Activity activity, String message) {
		show(activity, message, null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle arguments = getArguments();
		int titleResourceId = arguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
		String message = arguments.getString(ARGUMENT_MESSAGE);
		boolean cancelable = arguments.getBoolean(ARGUMENT_CANCELABLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View customView = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
		BrandingManager.getInstance().brandView(customView);
		TextView textView = (TextView) customView.findViewById(R.id.text_alert_message);
		textView.setText(message);
		// Setup listener for dontShowAgain checkbox.
		CheckBox dontShowAgainCheckbox = (CheckBox) customView.findViewById(R.id.dont_show_again);
		// The checkbox is handled only if the layout contains it. Without a state object it is
		// hidden, so only the don't-show-again overload ever shows it. Each click writes the
		// current checked value, so unchecking the box reverses an earlier check.
		if (dontShowAgainCheckbox != null) {
			if (dontShowAgainCheckBoxState != null) {
				dontShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						boolean isChecked = ((CheckBox) view).isChecked();
						dontShowAgainCheckBoxState.setDontShowAgain(isChecked);
					}
				});
			} else {
				dontShowAgainCheckbox.setVisibility(View.GONE);
			}
		}
		builder.setView(customView);

		// Create and setup dialog.
		AlertButtons buttons = AlertButtons.values()[arguments.getInt(ARGUMENT_BUTTONS)];
		// Every one of the six constants has a case, so there is no default branch.
		switch (buttons) {
		case ALERT_OK:
			builder.setPositiveButton(android.R.string.ok, listener);
			break;
		case ALERT_OK_CANCEL:
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setNegativeButton(android.R.string.cancel, listener);
			break;
		case ALERT_YES_NO:
			builder.setPositiveButton(R.string.yes, listener);
			builder.setNegativeButton(R.string.no, listener);
			break;
		case ALERT_REPLACE_CANCEL:
			builder.setPositiveButton(R.string.replace, listener);
			builder.setNegativeButton(android.R.string.cancel, listener);
			break;
		case ALERT_REPLACEALL_REPLACE_CANCEL:
			builder.setNeutralButton(R.string.replace, listener);
			builder.setPositiveButton(R.string.replace_all, listener);
			builder.setNegativeButton(android.R.string.cancel, listener);
			break;
		case ALERT_CHOOSE_FOLDER:
			builder.setNeutralButton(R.string.choose_destination, listener);
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setNegativeButton(android.R.string.cancel, listener);
		}
		dialog = builder.create();
		initializeDialog(dialog, titleResourceId, cancelable);
		return dialog;
	}

	@Override
	public void onResume() {
		if (currentFolder != null) {
			// The dialog has already been shown in onStart by the time onResume runs, so its
			// buttons exist here.
			if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (!currentFolder.isCreateChildFolderAllowed()) {
					positiveButton.setEnabled(false);
					positiveButton.setClickable(false);
				}
			}
		}
		super.onResume();
	}

	public enum AlertButtons {
		ALERT_OK, ALERT_OK_CANCEL, ALERT_YES_NO, ALERT_REPLACE_CANCEL, ALERT_REPLACEALL_REPLACE_CANCEL, ALERT_CHOOSE_FOLDER
	}
}
