package com.sap.mcm.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;

public abstract class BaseDialog extends DialogFragment {

	private AlertDialog dialog;
	private View titleView;

	protected BaseDialog() {
		titleView = null;
		dialog = null;
		// Retained across configuration changes, so subclass fields such as listeners survive the
		// activity being recreated.
		setRetainInstance(true);
	}

	protected void dismissFromAsyncTask() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			// commitAllowingStateLoss lets removal go ahead even after state has been saved, as
			// can happen when a background task finishes. Nothing happens when the fragment is not
			// attached.
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	protected void initializeDialog(AlertDialog dialog) {
		initializeDialog(dialog, 0);
	}

	protected void initializeDialog(AlertDialog dialog, int titleResourceId) {
		initializeDialog(dialog, titleResourceId, true);
	}

	protected void initializeDialog(AlertDialog dialog, int titleResourceId, boolean setCancelable) {
		String title = null;
		// An id of 0 or below means no title, and then titleView stays null.
		if (titleResourceId > 0) {
			title = getString(titleResourceId);
		}
		initializeDialog(dialog, title, setCancelable);
	}

	protected void initializeDialog(AlertDialog dialog, String title) {
		initializeDialog(dialog, title, true);
	}

	protected void initializeDialog(AlertDialog dialog, String title, boolean setCancelable) {
		this.dialog = dialog;
		setTitle(dialog, title);
		dialog.setCancelable(setCancelable);
		dialog.setCanceledOnTouchOutside(setCancelable);
	}

	@Override
	public void onResume() {
		// Branding needs the dialog that initializeDialog stored. Subclasses must call
		// initializeDialog in onCreateDialog, or this receives null.
		BrandingManager.getInstance().brandAlertDialogButtons(dialog);
		super.onResume();
	}

	/**
	 * Sets the dialog title view.
	 * 
	 * @param dialog
	 *            dialog
	 * @param title
	 *            The title string
	 */
	private void setTitle(AlertDialog dialog, String title) {
		if (title != null) {
			Context context = getActivity();
			this.titleView = LayoutInflater.from(context).inflate(R.layout.view_dialog_title, null);
			BrandingManager.getInstance().brandView(this.titleView);
			TextView textView = (TextView) this.titleView.findViewById(R.id.text_title);
			textView.setText(title);
			// The title starts with its progress bar hidden.
			updateProgressBar(false);
			dialog.setCustomTitle(this.titleView);
		}
	}

	/**
	 * Shows or hides the progress bar.
	 * 
	 * @param showProgressBar
	 *            If true, the progress bar will be visible. Otherwise, it will be invisible.
	 */
	protected void updateProgressBar(boolean showProgressBar) {
		// Needs a title to have been set. With no title, titleView is null and this throws.
		// updateTitle checks for that, but direct callers must check themselves.
		ProgressBar progressBar = (ProgressBar) this.titleView.findViewById(R.id.progress_bar);
		if (showProgressBar) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the dialog title.
	 * 
	 * @param title
	 *            The title string
	 * @param showProgressBar
	 *            If true, the progress bar will be visible. Otherwise, it will be invisible.
	 */
	protected void updateTitle(String title, boolean showProgressBar) {
		if (title != null && this.titleView != null) {
			TextView textView = (TextView) this.titleView.findViewById(R.id.text_title);
			textView.setText(title);
			updateProgressBar(showProgressBar);
		}
	}

	/**
	 * Controls the display of the soft input.
	 * 
	 * @param visible
	 *            If true, the soft input will be visible. Otherwise, it will be invisible.
	 */
	protected void setSoftInputVisible(boolean visible) {
		int softInputMode = visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		Dialog internalDialog = getDialog();
		// getDialog is null before onCreateDialog has run and after the dialog is gone.
		if (internalDialog != null) {
			internalDialog.getWindow().setSoftInputMode(softInputMode);
		}
	}
}
