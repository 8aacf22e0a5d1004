/*
 * Blocks marking items for offline use. handle shows a long toast that inserts the offline menu
 * label into the lock message. isActionAllowed returns false without a message.
 * performActionAfterDownload does nothing, and getID returns null.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

public class EnableOfflineLockActionHandler implements IActionHandler {

	private Activity activity;

	public EnableOfflineLockActionHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The toast appears here rather than in isActionAllowed, so it is shown only when the handler
	 * is actually invoked.
	 */
	public void handle(ArrayList<McmObject> items, boolean isCameraRollPick, IActionHandlerInvokerState handlerInvokerState) {

		String lockActionString = ApplicationManager.getInstance().getString(R.string.menu_mark_for_offline);
		String toastMessage = ApplicationManager.getInstance().getString(R.string.action_item_lock, lockActionString);
		Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
	}

	public boolean isActionAllowed(List<McmObject> items) {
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
