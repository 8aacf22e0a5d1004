/*
 * Handles the share-lock action by always refusing it. isActionAllowed shows a long toast and
 * returns false, so handle and performActionAfterDownload are left empty, and getID returns null
 * instead of an id.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

public class ShareLockActionHandler implements IActionHandler {
	private Activity activity;

	public ShareLockActionHandler(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handle(ArrayList<McmObject> selectedObjects,
			boolean requiresDocumentContents,
			IActionHandlerInvokerState handlerInvokerState) {
		// Do nothing.
	}

	@Override
	public boolean isActionAllowed(List<McmObject> selectedObjects) {
		// The lock message is a format string whose argument is the make-public action label.
		Toast.makeText(
				activity,
				ApplicationManager.getInstance().getString(
						R.string.action_item_lock,
						ApplicationManager.getInstance().getString(
								R.string.action_item_make_public_new)),
				Toast.LENGTH_LONG).show();
		return false;
	}

	@Override
	public void performActionAfterDownload(List<McmObject> selectedObjects) {
		// No Post download action Required.
	}

	@Override
	public Integer getID() {
		return null;
	}

}
