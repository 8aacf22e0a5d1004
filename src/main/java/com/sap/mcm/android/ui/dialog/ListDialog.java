/*
 * Shows a dialog with a title, a message and a list of strings, and reports the user's choice as
 * an index. show puts the title, message and items into the fragment arguments and keeps the
 * listener in a field. onCreateDialog then builds the views from those arguments. A tap on a row
 * dismisses the dialog and passes that row's position. A cancel passes -1 instead.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * A dialog with a title, a message and a list of entries to pick one from.
 */
public class ListDialog extends BaseDialog {

	private static final Logger logger = LogManager.getLogger(ListDialog.class);

	private static final String ARGUMENT_TITLE = "title";
	private static final String ARGUMENT_MESSAGE = "message";
	private static final String ARGUMENT_ITEMS = "items";

	/**
	 * Held only by this instance, not in the arguments; when null, picks and cancels are not
	 * reported.
	 */
	private ListDialogListener listener;

	/**
	 * Told which entry was picked.
	 */
	public interface ListDialogListener {
		/**
		 * @param index the position of the picked entry, -1 when the dialog was cancelled
		 */
		void onListDialogItemSelected(int index);
	}

	public static void show(Activity activity, String title, String message, String[] items,
			ListDialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ARGUMENT_TITLE, title);
		args.putString(ARGUMENT_MESSAGE, message);
		args.putStringArray(ARGUMENT_ITEMS, items);

		ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.listener = listener;
		dialog.show(activity.getFragmentManager(), ListDialog.class.getName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Context context = getActivity();
		// Converts 16 density-independent pixels to physical pixels: at density 2.0 this is 32,
		// and the cast drops any fraction.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		TextView messageView = new TextView(context);
		messageView.setText(args.getString(ARGUMENT_MESSAGE));
		messageView.setPadding(padding, padding, padding, padding);
		content.addView(messageView);

		ListView listView = new ListView(context);
		// Each string becomes one row, so a row's position equals its index in the items array.
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				args.getStringArray(ARGUMENT_ITEMS)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logger.info("[USER INTERACTION] List dialog entry {} picked", position);
				// A dismiss is not a cancel, so onCancel does not also report -1 after a pick.
				dismiss();
				notifyListener(position);
			}
		});
		content.addView(listView);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(content);
		AlertDialog dialog = builder.create();
		initializeDialog(dialog, args.getString(ARGUMENT_TITLE));
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		logger.info("[USER INTERACTION] Dialog cancelled (List Dialog)");
		// A back press or an outside touch ends here, reporting -1 in place of a position.
		notifyListener(-1);
	}

	private void notifyListener(int index) {
		if (listener != null) {
			listener.onListDialogItemSelected(index);
		}
	}
}
