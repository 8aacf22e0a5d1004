/*
 * Opens the properties screen for one selected object. When started from the main activity, a
 * folder in the public documents repository first publishes a refresh request, then
 * MetadataPropertiesActivity starts with the selection passed in a Bundle.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.RequestFolderRefreshEvent;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.AbstractActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.metadata.MetadataPropertiesActivity;

import java.util.ArrayList;
import java.util.List;

public class OpenPropertiesActionHandler extends AbstractActionHandler implements IActionHandler {

	private Context context;

	public OpenPropertiesActionHandler(final Context context) {
		this.context = context;
	}

	@Override
	public void handle(final ArrayList<McmObject> selectedObjects,
			final boolean requiresDocumentContent, final IActionHandlerInvokerState handlerInvokerState) {

		// From any other context the action does nothing.
		if (this.context instanceof MainActivity) {
			McmObject object = selectedObjects.get(0);

			if (object instanceof McmFolder
					&& object.getRepository().getRepositoryType()
							.equals(McmRepositoryType.PublicDocuments)) {
				RequestFolderRefreshEvent task = new RequestFolderRefreshEvent((McmFolder) object);
				task.publish();
			}

			Intent intent = new Intent(this.context, MetadataPropertiesActivity.class);
			Bundle arguments = new Bundle();
			// The list is wrapped in a Bundle under "selectedObjects", and the Bundle is stored as
			// an extra under the same key, so the receiver must read both levels.
			arguments.putSerializable("selectedObjects", selectedObjects);
			intent.putExtra("selectedObjects", arguments);

			context.startActivity(intent);
		}

	}

	@Override
	public boolean isActionAllowed(final List<McmObject> selectedObjects) {
		// Exactly one object; empty or multiple selections are refused.
		return selectedObjects.size() == 1;
	}

	@Override
	public Integer getID() {
		return R.id.menu_properties;
	}
}
