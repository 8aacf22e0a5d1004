/*
 * Menu action that asks the settings screen to share the support logs, passing the given context
 * and true.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;

import com.sap.mcm.android.R;
import com.sap.mcm.android.ui.activity.SettingsActivity;

public class ShareLogsActionHandler implements ISupportLogsActionHandler {
    @Override
    public Integer getID() {
        return R.id.menu_share_logs;
    }

    @Override
    public void handle(final Context context) {
        SettingsActivity.requestSupportLogsToShare(context, true);
    }
}
