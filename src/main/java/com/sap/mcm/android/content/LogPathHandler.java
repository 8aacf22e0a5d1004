package com.sap.mcm.android.content;

import android.net.Uri;

import com.sap.mcm.android.log.LogManager;

import java.io.File;
import java.util.List;

/**
 * The support log files, named by their file name.
 */
public class LogPathHandler extends ContentPathHandler {

	public static Uri getUriForLogFile(File file) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(KIND_LOG).appendPath(file.getName()).build();
	}

	/**
	 * Only the log manager's own log files are answered.
	 */
	@Override
	public File getFile(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 2) {
			return null;
		}
		return LogManager.getLogFile(segments.get(1));
	}
}
