/*
 * Collects an ID and password, runs an AfariaAsyncTask with them, and forwards a result that
 * carries a server URL to the listener passed to show. show stores that listener in a static field
 * and packs the title and cancel flag into fragment arguments. onCreateDialog reads those
 * arguments back, builds the branded view, and wires both the keyboard Go action and the positive
 * button to the same login handler. The dialog stays open while the task runs, with its progress
 * bar visible. notifyTaskCompletion then hides the bar and either forwards the result and
 * dismisses, or shows a failure toast.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.AfariaAsyncTask;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.DataFromAfaria;
import com.sap.mcm.android.app.IAfariaSettingsFetcheristener;
import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

public class AfariaLoginDialog extends BaseDialog implements IAfariaSettingsFetcheristener {
	private static final Logger logger = LogManager.getLogger(AfariaLoginDialog.class);
	private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";
	private static final String ARGUMENT_CANCELABLE = "cancelable";
	private EditText textLoginId;
	private EditText textLoginPassword;

	private int titleResourceId;
	private DataFromAfaria result;
	private ProgressBar progressBar;
	/**
	 * Static, so each call to show replaces the listener for every instance. notifyTaskCompletion
	 * reads this field rather than anything held on the instance.
	 */
	private static IAfariaSettingsFetcheristener notifier;
	private View dialogView;

	public static void show(Activity activity, int titleResourceId, boolean setCancelable, IAfariaSettingsFetcheristener fetchListener) {
		AfariaLoginDialog.notifier = fetchListener;

		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
		arguments.putBoolean(ARGUMENT_CANCELABLE, setCancelable);
		AfariaLoginDialog dialog = new AfariaLoginDialog();
		dialog.setArguments(arguments);
		// Applied here and again through initializeDialog, which also decides whether a touch
		// outside the dialog closes it.
		dialog.setCancelable(setCancelable);
		dialog.show(activity.getFragmentManager(), Alert.class.getName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle arguments = getArguments();
		titleResourceId = arguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
		boolean cancelable = arguments.getBoolean(ARGUMENT_CANCELABLE);

		// The positive button gets a null listener here and its real one in onShow below, because
		// a listener set through the builder would close the dialog on every click before the task
		// could report a failure. The cancel button's null listener keeps the default behaviour,
		// which just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setPositiveButton(R.string.afaria_retrieve_button, null).setNegativeButton(android.R.string.cancel,
				null);

		dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_afaria_login, null);

		// Brand dialog UI if required
		BrandingManager.getInstance().brandView(dialogView);
		builder.setView(dialogView);
		textLoginId = (EditText) dialogView.findViewById(R.id.afaria_id);
		textLoginPassword = (EditText) dialogView.findViewById(R.id.afaria_password);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.afaria_progress_bar);

		textLoginId.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (!textLoginId.getText().toString().isEmpty()) {
						textLoginPassword.requestFocus();
					} else {
						Toast.makeText(getActivity(), R.string.error_enter_afaria_id, Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false leaves the action to the default editor handling as well.
				return false;

			}
		});

		textLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The ID is checked before the password, so with both fields empty only the ID
				// toast appears.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					if (textLoginId.getText().toString().isEmpty()) {
						Toast.makeText(getActivity(), R.string.error_enter_afaria_id, Toast.LENGTH_SHORT).show();
					} else if (textLoginPassword.getText().toString().isEmpty()) {
						Toast.makeText(getActivity(), R.string.error_enter_afaria_password, Toast.LENGTH_SHORT).show();
					} else {
						handleButtonPositiveOnClick();
					}
				}
				return false;
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// getButton returns the button only after the dialog is shown, which is why the
				// click listener is attached in onShow.
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handleButtonPositiveOnClick();
					}
				});
			}
		});
		initializeDialog(dialog, titleResourceId, cancelable);
		// Keeps the soft keyboard up whenever the dialog window has focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dialog;
	}

	/**
	 * Shows the progress bar, then starts a new AfariaAsyncTask with the dialog itself as its
	 * listener. The ID and password are passed as the task's two parameters, in that order, read
	 * from the fields at the moment of the press.
	 */
	protected void handleButtonPositiveOnClick() {
		logger.info("[UserInteraction] Login pressed in Afaria login dialog");
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		AfariaAsyncTask asyncTask = new AfariaAsyncTask(getActivity(), this);

		String loginID = textLoginId.getText().toString();
		String password = textLoginPassword.getText().toString();
		asyncTask.execute(loginID, password);
	}

	private void showToastMsg(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	protected void handleButtonNegativeOnClick() {
		logger.info("[UserInteraction] Cancel Pressed in Afaria login dialog");
		dismiss();
	}

	public DataFromAfaria getDatafromAfaria() {
		return this.result;
	}

	@Override
	public void notifyTaskCompletion(DataFromAfaria result) {
		// The bar is hidden before the result is checked, so it goes away on failure as well as on
		// success.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		logger.debug("Afaria default URL: " + result);
		// A null serverURL counts as a failure: the dialog stays open with a toast so the user can
		// try again. Only a result with a URL reaches the outer listener, and the dialog is
		// dismissed after forwarding it. A dialog that was closed meanwhile has no activity for
		// the toast.
		if (result.serverURL != null) {
			AfariaLoginDialog.notifier.notifyTaskCompletion(result);
			dismiss();
		} else if (getActivity() != null) {
			showToastMsg(getActivity().getResources().getString(R.string.afaria_failed_to_retreive_settings));
		}

	}
}
