package com.sap.mcm.android.ui.activity;

/**
 * Codes of activities. Used to identify activities and initiate activities.
 *
 */
public class ActivityCodes {
    /**
     * Code of activity for opening an image file.
     */
    public static final int REQUEST_OPEN_IMAGE = 0;

    /**
     * Code of activity for opening a video file.
     */
    public static final int REQUEST_OPEN_VIDEO = 1;

    /**
     * Code of activity for opening a file in another application.
     */
    public static final int REQUEST_OPEN_IN = 2;

    /**
     * Code of an activity that is started when entering the settings UI.
     */
    public static final int REQUEST_SETTINGS = 3;
    
    /**
     * Code of activity for opening an archive file.
     */
    public static final int  REQUEST_OPEN_ARCHIVE = 4;
    
    /**
     * Code of activity for opening a slc file.
     */
    public static final int  REQUEST_OPEN_SLC = 5;

    /**
     * Result code for a result of an activity that indicates that the refresh is required.
     */
    public static final int RESULT_REFRESH_REQUIRED = 100;
}
