/*
 * Turns support logging on from its menu item by showing a long toast and then storing true
 * through the shared base method.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.widget.Toast;

import com.sap.mcm.android.R;

/**
 * Handler for enabling support logs
 */
public class EnableSupportLogsActionHandler extends BaseSupportLogsActionHandler implements ISupportLogsActionHandler {

    @Override
    public Integer getID() {
        return R.id.menu_enable_support_logs;
    }

    @Override
    public void handle(Context context) {
        Toast.makeText(context, R.string.enable_support_logs_msg, Toast.LENGTH_LONG).show();
        // The stored setting and the logging update both come from BaseSupportLogsActionHandler.
        setLoggingEnabled(true);
    }
}
