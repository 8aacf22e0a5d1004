/*
 * Turns support logging off from its menu item by showing a long toast and then storing false
 * through the shared base method.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.widget.Toast;

import com.sap.mcm.android.R;

/**
 * Handler for disabling support logs
 */
public class DisableSupportLogsActionHandler extends BaseSupportLogsActionHandler implements ISupportLogsActionHandler {

    @Override
    public Integer getID() {
        return R.id.menu_disable_support_logs;
    }

    @Override
    public void handle(Context context) {
        Toast.makeText(context, R.string.disable_support_logs_msg, Toast.LENGTH_LONG).show();
        // The stored setting and the logging update both come from BaseSupportLogsActionHandler.
        setLoggingEnabled(false);
    }
}
