/*
 * Base activity that logs each lifecycle step at debug level and forwards most lifecycle callbacks
 * to the ApplicationManager singleton, so one manager hears about creation, start, resume, pause,
 * stop and user interaction for every subclass. Each override calls the superclass first, then
 * logs, then notifies the manager. onDestroy only logs, and onUserInteraction only notifies. Log
 * lines name the activity through a shortened form of its toString.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * The base class of all activities. It provides some common functionality to all activities, for example: logging.
 *
 */
public class ActivityBase extends Activity {
    private static final Logger logger = LogManager.getLogger(ActivityBase.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, and a non-null one means the system is restoring
        // earlier saved state.
        if (savedInstanceState == null) {
            logger.debug("{} created", getActivityDebugDescription());
        } else {
            logger.debug("{} recreated from saved instance state", getActivityDebugDescription());
        }

        ApplicationManager.getInstance().onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logger.debug("{} destroyed", getActivityDebugDescription());
    }

    @Override
    protected void onStart() {
        super.onStart();

        logger.debug("{} started", getActivityDebugDescription());
        ApplicationManager.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("{} resumed", getActivityDebugDescription());
        ApplicationManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        logger.debug("{} paused", getActivityDebugDescription());
        ApplicationManager.getInstance().onActivityPaused(this);
    }

	@Override
	protected void onStop() {
		super.onStop();
		
		logger.debug("{} stopped", getActivityDebugDescription());
		ApplicationManager.getInstance().onActivityStopped(this);
	}
	
    /**
     * Not logged, because the platform calls this for each key, touch or trackball event delivered
     * to the activity.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        ApplicationManager.getInstance().onUserInteraction();
    }

    /**
     * Shortens the default Object.toString form to the simple class name plus the hash. For
     * example, "com.x.MainActivity@4a3b2c" becomes "MainActivity (instance 4a3b2c)". If the string
     * has no '.' or no '@', the full toString is returned unchanged.
     */
    private String getActivityDebugDescription() {
        String activityDebugDescription = toString();
        int dotIndex = activityDebugDescription.lastIndexOf('.');
        if (dotIndex != -1) {
            int atIndex = activityDebugDescription.lastIndexOf('@');
            if (atIndex != -1) {
                activityDebugDescription =
                        String.format("%s (instance %s)", activityDebugDescription.substring(dotIndex + 1,
                                atIndex), activityDebugDescription.substring(atIndex + 1));
            }
        }

        return activityDebugDescription;
    }
}
