/*
 * Stores the support-log switch in settings under support.log.is.enabled, then has
 * ApplicationManager update logging; the enable and disable handlers call it.
 */
package com.sap.mcm.android.ui.activity.actions;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;

/**
 * Base handler for enabling/disabling support logs.
 */
public class BaseSupportLogsActionHandler {

    protected void setLoggingEnabled(boolean isEnabled) {
        // The setting is written before the update call, so the update runs after the new value
        // has been stored.
        SettingsManager.getInstance().setBool("support.log.is.enabled", isEnabled);
        ApplicationManager.getInstance().updateLoggingEnabled();
    }
}
