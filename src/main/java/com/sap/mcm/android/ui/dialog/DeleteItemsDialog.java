/*
 * Asks the user to confirm deleting a list of objects and, on Yes, marks them for deletion and
 * announces it through events. show places the title, cancelable flag and a copy of the list in
 * the arguments, and onCreateDialog reads them back and builds an AlertDialog whose positive
 * button is wired in onShow. handleButtonPositiveOnClick splits the objects: those still waiting
 * for upload are removed locally, and the rest are flagged delete-pending and their ids sent in
 * one DeleteItemsEvent.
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
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.event.DeleteItemsEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RefreshEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.sync.impl.MetadataSyncEngine;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Dialog confirming the deletion of objects.
 */
public class DeleteItemsDialog extends BaseDialog {

	private static final Logger logger = LogManager
			.getLogger(DeleteItemsDialog.class);

	/**
	 * Title resource id argument name.
	 */
	private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";

	/**
	 * Cancelable argument name.
	 */
	private static final String ARGUMENT_CANCELABLE = "cancelable";

	/**
	 * Objects argument name.
	 */
	private static final String ARGUMENT_OBJECTS = "objects";

	/**
	 * Dialog view.
	 */
	private View dialogView;

	/**
	 * Read from the arguments in onCreateDialog and used as the dialog title.
	 */
	private int titleResourceId;

	/**
	 * The objects to delete, restored from the arguments; handleButtonPositiveOnClick works on
	 * this list.
	 */
	private List<McmObject> objects;

	/**
	 * Shows the delete dialog.
	 * 
	 * @param activity
	 *            the parent activity
	 * @param titleResourceId
	 *            the dialog title resource id
	 * @param cancelable
	 *            the cancelable flag
	 * @param deleteList
	 *            list of objects selected for delete
	 */
	public static void show(Activity activity, int titleResourceId,
			boolean cancelable, List<McmObject> deleteList) {
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
		arguments.putBoolean(ARGUMENT_CANCELABLE, cancelable);
		// In the arguments, so that a dialog that the system restores still has them.
		arguments.putSerializable(ARGUMENT_OBJECTS, new ArrayList<McmObject>(deleteList));
		DeleteItemsDialog dialog = new DeleteItemsDialog();
		dialog.setArguments(arguments);
		dialog.setCancelable(cancelable);
		// The tag is Alert's class name, not this class's.
		dialog.show(activity.getFragmentManager(), Alert.class.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle arguments = getArguments();
		titleResourceId = arguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
		boolean cancelable = arguments.getBoolean(ARGUMENT_CANCELABLE);
		objects = (List<McmObject>) arguments.getSerializable(ARGUMENT_OBJECTS);

		// Both buttons get null listeners here; the Yes action is attached in onShow below.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setPositiveButton(R.string.yes, null).setNegativeButton(
						R.string.no, null);

		dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_delete, null);

		TextView deleteText = (TextView) dialogView
				.findViewById(R.id.delete_text);

		// Offline, if any selected object is a folder, the layout's text is replaced by a warning;
		// online, or with no folders selected, the layout's text stays.
		if (!ApplicationManager.getInstance().isNetworkConnected()) {
			boolean isFolderMarkedForDelete = false;
			for (McmObject object : objects) {
				if (object instanceof McmFolder) {
					isFolderMarkedForDelete = true;
					break;
				}
			}
			if (isFolderMarkedForDelete) {
				deleteText.setText(R.string.dialog_delete_warning_text);
			}
		}

		BrandingManager.getInstance().brandView(dialogView);
		builder.setView(dialogView);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				// The button exists only once the dialog is shown, so its click listener is set
				// here rather than through the builder.
				Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();
						// Dismisses before deleting, so the dialog closes before the objects are
						// processed.
						handleButtonPositiveOnClick();
					}
				});
			}
		});

		initializeDialog(dialog, titleResourceId, cancelable);

		return dialog;
	}

	/**
	 * Returns true whenever the list is non-empty, whatever the split; an empty list publishes
	 * nothing and returns false.
	 */
	protected boolean handleButtonPositiveOnClick() {
		boolean status = false;
		List<String> objectIds = new ArrayList<String>();
		// Delete local copy and send it to sync.
		if (objects.size() > 0) {
			for (McmObject object : objects) {
				// if object is not pending upload then add it to delete list.
				if (!object.isUploadPending()) {
					objectIds.add(object.getId());
					// mark delete pending
					object.setDeletePending(true);
					object.update();
				} else {
					// These objects are removed locally and their ids are not put into the delete
					// event.
					MetadataSyncEngine.deleteLocalObject(object);
				}
			}
			if (!objectIds.isEmpty()) {
				// One event carries all collected ids under the repository id of the first object
				// in the list; with three objects of which one is upload-pending, two ids are
				// published and the third object is deleted locally.
				DeleteItemsEvent event = new DeleteItemsEvent(objects.get(0)
						.getRepositoryId(), objectIds);
				logger.debug("Objects delete event triggered for : {}", objectIds);
				EventManager.getDefault().publish(event);
			} else {
				// Reached when every object was upload-pending, so no ids were collected; a
				// RefreshEvent is published instead of a delete event.
				RefreshEvent event = new RefreshEvent(true, false);
				event.publish();
			}
			status = true;
		}
		return status;
	}
}
