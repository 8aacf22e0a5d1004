/*
 * Shows an object's description as read-only text in a cancelable dialog with a given title. show
 * copies the description into the arguments as it opens the dialog, so onCreateDialog reads only
 * the bundle and later changes to the object are not shown.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.model.McmObject;

public class DescriptionPropertiesPanelDialog extends BaseDialog {
	private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";
	private static final String ARGUMENT_DESCRIPTION = "description";

	public static void show(Activity activity, int titleResourceId, McmObject object) {
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResourceId);
		// Stored as a CharSequence; onCreateDialog reads it back with getCharSequence and puts it
		// straight into the text view.
		arguments.putCharSequence(ARGUMENT_DESCRIPTION, object.getDescription());

		DescriptionPropertiesPanelDialog dialog = new DescriptionPropertiesPanelDialog();
		dialog.setArguments(arguments);
		dialog.show(activity.getFragmentManager(), Alert.class.getName());
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		int titleResourceId = getArguments().getInt(ARGUMENT_TITLE_RESOURCE_ID);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_properties_panel_desciption, null);
		// Branding is applied before the view is set on the builder.
		BrandingManager.getInstance().brandView(dialogView);
		builder.setView(dialogView);

		TextView descriptionText = (TextView) dialogView.findViewById(R.id.text_dialog_description);
		descriptionText.setText(getArguments().getCharSequence(ARGUMENT_DESCRIPTION));

		final AlertDialog dialog = builder.create();
		// Passes true, so unlike DeleteItemsDialog this dialog is always cancelable.
		initializeDialog(dialog, titleResourceId, true);

		return dialog;
	}


}
