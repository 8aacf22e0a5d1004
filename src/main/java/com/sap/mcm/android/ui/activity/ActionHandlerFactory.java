/*
 * Builds a new action handler for an ActionType, passing the activity to the handlers whose
 * constructors take one. The actions package supplies most handlers, while the lock variants
 * (email, open-in, share and enable-offline) come from this package. A fresh instance is created
 * on every call, so no handler state carries over from one action to the next. Any action type
 * without a branch yields null.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;

import com.sap.mcm.android.ui.activity.actions.CreateActionHandler;
import com.sap.mcm.android.ui.activity.actions.DeleteActionHandler;
import com.sap.mcm.android.ui.activity.actions.EmailActionHandler;
import com.sap.mcm.android.ui.activity.actions.MakePublicActionHandler;
import com.sap.mcm.android.ui.activity.actions.MarkAsReadActionHandler;
import com.sap.mcm.android.ui.activity.actions.MarkAsUnReadActionHandler;
import com.sap.mcm.android.ui.activity.actions.MarkForOfflineActionHandler;
import com.sap.mcm.android.ui.activity.actions.NavigateActionHandler;
import com.sap.mcm.android.ui.activity.actions.OpenActionHandler;
import com.sap.mcm.android.ui.activity.actions.OpenInActionHandler;
import com.sap.mcm.android.ui.activity.actions.PublicFolderCopyLinkActionHandler;
import com.sap.mcm.android.ui.activity.actions.PublicFolderShareLinkActionHandler;
import com.sap.mcm.android.ui.activity.actions.RenameActionHandler;
import com.sap.mcm.android.ui.activity.actions.ShareActionHandler;
import com.sap.mcm.android.ui.activity.actions.UnMarkForOfflineActionHandler;
import com.sap.mcm.android.ui.dialog.ActionType;

public abstract class ActionHandlerFactory {
	/**
	 * Each branch tests a different constant, so the order of the chain does not change the
	 * result.
	 */
	public static IActionHandler getActionHandler(ActionType action,
			Activity activity) {
		IActionHandler result = null;

		if (action == ActionType.ACTION_CREATE) {
			result = new CreateActionHandler();
		} else if (action == ActionType.ACTION_DELETE) {
			result = new DeleteActionHandler(activity);
		} else if (action == ActionType.ACTION_EMAIL) {
			result = new EmailActionHandler(activity);
		} else if (action == ActionType.ACTION_EMAIL_LOCK) {
			result = new EmailLockActionHandler(activity);
		} else if (action == ActionType.ACTION_MAKE_PUBLIC) {
			result = new MakePublicActionHandler(activity);
		} else if (action == ActionType.ACTION_OPEN) {
			result = new OpenActionHandler(activity);
		} else if (action == ActionType.ACTION_OPEN_IN) {
			result = new OpenInActionHandler(activity);
		} else if (action == ActionType.ACTION_OPEN_IN_LOCK) {
			result = new OpenInLockActionHandler(activity);
		} else if (action == ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK) {
			result = new PublicFolderCopyLinkActionHandler();
		} else if (action == ActionType.ACTION_PUBLIC_FOLDER_SHARE_LINK) {
			result = new PublicFolderShareLinkActionHandler(activity);
		} else if (action == ActionType.ACTION_RENAME) {
			result = new RenameActionHandler(activity);
		} else if (action == ActionType.ACTION_SHARE) {
			result = new ShareActionHandler(activity);
		} else if (action == ActionType.ACTION_SHARE_LOCK) {
			result = new ShareLockActionHandler(activity);
		} else if (action == ActionType.ACTION_NAVIGATE) {
			result = new NavigateActionHandler(activity);
		} else if (action == ActionType.ACTION_MARK_READ) {
			result = new MarkAsReadActionHandler();
		} else if (action == ActionType.ACTION_MARK_UNREAD) {
			result = new MarkAsUnReadActionHandler();
		} else if (action == ActionType.ACTION_ENABLE_OFFLINE) {
			result = new MarkForOfflineActionHandler(activity);
		} else if (action == ActionType.ACTION_DISABLE_OFFLINE) {
			result = new UnMarkForOfflineActionHandler(activity);
		} else if (action == ActionType.ACTION_ENABLE_OFFLINE_LOCK) {
			result = new EnableOfflineLockActionHandler(activity);
		}

		// Null when the action matched no branch, e.g. a type added to ActionType but not mapped
		// here.
		return result;
	}
}
