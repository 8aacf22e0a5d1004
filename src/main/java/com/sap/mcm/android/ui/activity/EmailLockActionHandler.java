/*
 * Blocks the e-mail action for locked items. isActionAllowed shows a long toast that inserts the
 * e-mail action name into the lock message, then returns false. handle and
 * performActionAfterDownload do nothing, and getID returns null.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

public class EmailLockActionHandler implements IActionHandler {

	private Activity activity;

	public EmailLockActionHandler(Activity activity) {
		this.activity = activity;
	}

	public void handle(ArrayList<McmObject> items, boolean isCameraRollPick, IActionHandlerInvokerState handlerInvokerState) {
	}

	/**
	 * The toast is a side effect of each permission check, so every call shows it again.
	 */
	public boolean isActionAllowed(List<McmObject> items) {
		
		String lockActionString = ApplicationManager.getInstance().getString(R.string.action_item_email);
		String toastMessage = ApplicationManager.getInstance().getString(R.string.action_item_lock, lockActionString);
		Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
		
		return false;
	}

	@Override
	public void performActionAfterDownload(List<McmObject> items) {
		// Nothing to do.
	}

	@Override
	public Integer getID() {
		return null;
	}

}
