package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * WaitDialog is a model dialog with progress indicator that provides abstraction on top of {@link AsyncTask}. It is
 * intended to be used to wait on operations that should not be initiated by users and cannot be canceled.
 * 
 */
public class WaitDialog extends BaseDialog {
	
	///////////////////////////////////////////////////////////////////////////
	// WaitDialogListener Interface Definition
	///////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Interface definition for listener that allows to provide in-background implementation and to update UI after
	 * completion.
	 * 
	 */
	public interface WaitDialogListener {
		
		/**
		 * Implementation of this method should provide an in-background long running task without UI interaction.
		 */
		public void doInBackground();
		
		/**
		 * Implementation of this method should update UI after long running background task is completed.
		 */
		public void onPostExecute();
	
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////		
	
	private static final String ARGUMENT_MESSAGE = "message";
	
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////	

	private static final Logger logger = LogManager.getLogger(WaitDialog.class);
	
	/**
	 * A plain field, not part of the arguments bundle. show() assigns it before the dialog is
	 * shown, and both task callbacks read it.
	 */
	private WaitDialogListener listener;
	
	private boolean taskStarted;
	
	///////////////////////////////////////////////////////////////////////////
	// Static Methods
	///////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Shows a model wait dialog on top of provided activity. The message to be displayed is provided as resource ID.
	 * Provided listener is used to implement long in-background operation and to update UI when this operation
	 * completes.
	 * 
	 * @param activity
	 *            activity thats need to be blocked.
	 * @param messageId
	 *            resource ID of the message to be displayed in the wait dialog.
	 * @param listener
	 *            listener to implement long in-background operation and to update UI when this operation completes.
	 */	
	public static void show(Activity activity, int messageId, WaitDialogListener listener) {
		show(activity, activity.getString(messageId), listener);
	}
	
	/**
	 * Shows a model wait dialog on top of provided activity. The message to be displayed is provided as string object.
	 * Provided listener is used to implement long in-background operation and to update UI when this operation
	 * completes.
	 * 
	 * @param activity
	 *            activity thats need to be blocked.
	 * @param message
	 *            message to be displayed in the wait dialog.
	 * @param listener
	 *            listener to implement long in-background operation and to update UI when this operation completes.
	 */
	public static void show(Activity activity, String message, WaitDialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ARGUMENT_MESSAGE, message);
		
		WaitDialog dialog = new WaitDialog();
		dialog.setArguments(args);
		// Together with setCanceledOnTouchOutside(false), this stops back presses and outside taps
		// from closing the dialog. Only the task's onPostExecute dismisses it.
		dialog.setCancelable(false);
		dialog.listener = listener;
		// Every wait dialog uses the class name as its tag in the fragment manager.
		dialog.show(activity.getFragmentManager(), WaitDialog.class.getName());
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Implementation of DialogFragment
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		// The message comes from the arguments bundle filled in show().
		String message = getArguments().getString(ARGUMENT_MESSAGE);

		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(message);
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// This runs on every onStart, but only the first start of the fragment launches the task and
		// the listener.doInBackground call.
		if (!taskStarted) {
			taskStarted = true;
			new ProgressAsyncTask().execute();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// ProgressAsyncTask Class Definition
	///////////////////////////////////////////////////////////////////////////	
	
	private class ProgressAsyncTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Runs off the UI thread. Exceptions from the listener are logged and swallowed, so
		 * onPostExecute still runs and the dialog is still dismissed.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				listener.doInBackground();
				
			} catch (Exception ex) {
				logger.error("Failed to call WaitDialogListener.doInBackground", ex);
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground returns. A failure in the listener is logged
		 * and does not stop dismiss().
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				listener.onPostExecute();
				
			} catch (Exception ex) {
				logger.error("Failed to call WaitDialogListener.onPostExecute", ex);
			}
			
			dismiss();
		}
		
	}	
	
}
