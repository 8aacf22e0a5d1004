package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;

/**
 * Interface for a support logs action handler.
 */
public interface ISupportLogsActionHandler {

    /**
     * @return The ID of the menu item
     */
    Integer getID();

    /**
     * Handle the action
     */
    void handle(Context context);
}
