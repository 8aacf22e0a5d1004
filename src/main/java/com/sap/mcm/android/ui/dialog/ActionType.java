/*
 * Names the actions the Action Panel reports to its listener; ActionPanelItem maps eleven of them
 * to buttons, and ActionPanelDialog locks some buttons when the document policy disables them.
 */
package com.sap.mcm.android.ui.dialog;

/**
 * Action to perform from the Action Panel.
 */
public enum ActionType {
    ACTION_OPEN,
    ACTION_OPEN_IN,
    ACTION_OPEN_IN_LOCK,
    ACTION_EMAIL,
    ACTION_EMAIL_LOCK,
    ACTION_MAKE_PUBLIC,
    ACTION_SHARE,
    ACTION_SHARE_LOCK,
    ACTION_PUBLIC_FOLDER_COPY_LINK,
    ACTION_PUBLIC_FOLDER_SHARE_LINK,
    ACTION_CREATE,
    ACTION_DELETE,
    ACTION_RENAME,
    ACTION_NAVIGATE,
    ACTION_MARK_READ,
    ACTION_MARK_UNREAD,
    ACTION_ENABLE_OFFLINE,
    ACTION_DISABLE_OFFLINE,
    ACTION_ENABLE_OFFLINE_LOCK;
}
