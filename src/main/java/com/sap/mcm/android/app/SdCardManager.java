/*
 * Receives media mount and unmount broadcasts and republishes each one as an
 * SdCardStateChangedEvent. It is a singleton created by initialize, which registers the receiver
 * at construction, and getInstance returns null before that. It also finds the first removable,
 * mounted app-specific external files directory, searching again on every call.
 */
package com.sap.mcm.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sap.mcm.android.event.SdCardStateChangedEvent;
import com.sap.mcm.android.log.LogManager;

import java.io.File;

import org.slf4j.Logger;

public class SdCardManager extends BroadcastReceiver {
    private static final Logger logger = LogManager.getLogger(SdCardManager.class);

    /**
     * Same values as Intent.ACTION_MEDIA_MOUNTED and ACTION_MEDIA_UNMOUNTED.
     */
    private static final String ACTION_MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String ACTION_MEDIA_UNMOUNTED = "android.intent.action.MEDIA_UNMOUNTED";
    private static SdCardManager instance = null;

    private SdCardManager(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MEDIA_MOUNTED);
        filter.addAction(ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI, and a filter with no data scheme would not match
        // intents that have data.
        filter.addDataScheme("file"); //only interested in file data scheme
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Path of the affected volume, taken from the broadcast's data URI.
        String path = intent.getData().getPath();
        logger.debug("Received event {} for path {}", action, path); 

        // Any action other than mounted is reported as unmounted.
        boolean mounted = false;
        if (action.equals(ACTION_MEDIA_MOUNTED)) {
            mounted = true;
        }
        SdCardStateChangedEvent event = new SdCardStateChangedEvent(mounted, path);
        event.publish();
    }

    public static void initialize(Context context) {
        // Only the first context registers the receiver; later calls are ignored.
        if (instance == null) {
            instance = new SdCardManager(context);
        }
    }

    public static SdCardManager getInstance() {
        return instance;
    }
    
    /**
     * True only when a removable, mounted app directory exists, not merely any external storage.
     */
    public boolean isSdCardAvailable(Context context) {
    	return getSdCardAppDirPath(context) != null;
    }

    public String getSdCardAppDirPath(Context context) {
        String sdCardAppDirPath = null;
        File writableSdCardAppDirFile = getWritableSDCardAppDirFile(context);
        if (writableSdCardAppDirFile != null) {
            sdCardAppDirPath = writableSdCardAppDirFile.getAbsolutePath();
        }
        return sdCardAppDirPath;
    }
    
    private File getWritableSDCardAppDirFile(Context context) {
        // One entry per storage volume; entries can be null for volumes that are not available.
        File[] extStorageAppDirFileArray = context.getExternalFilesDirs(null);
        File removableWritableAppDirFile = null;
        if (extStorageAppDirFileArray.length > 0) {
            for (File file : extStorageAppDirFileArray) {
                // The first volume that is both removable and mounted wins, so built-in emulated
                // storage is skipped.
                if (file != null && isExternalStorageRemovable(file)
                        && isExternalStorageWritable(file)) {
                    removableWritableAppDirFile = file;
                    break;
                }
            }
        }
        return removableWritableAppDirFile;
    }

    
    private boolean isExternalStorageWritable(File externalStorageDir) {
        String state = Environment.getExternalStorageState(externalStorageDir);
        // Only MEDIA_MOUNTED (read-write) counts; a read-only mount is not writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    private boolean isExternalStorageRemovable(File externalStorageDir) {
        return Environment.isExternalStorageRemovable(externalStorageDir);
    }
}
