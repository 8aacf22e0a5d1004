/*
 * Configures the log4j root logger with a rolling file appender and a logcat appender, and starts
 * with logging turned off. The other methods switch logging on and off, list, look up and delete
 * the log files. The enabled state exists only as the root logger's level. Every path is built by
 * getLogFileDirectory, so ApplicationManager must already hold a context before any file-related
 * method runs.
 */
package com.sap.mcm.android.log;

import android.content.Context;
import android.net.Uri;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.content.LogPathHandler;
import com.sap.mcm.android.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.chemistry.opencmis.client.bindings.cache.impl.CacheImpl;
import org.apache.chemistry.opencmis.client.bindings.spi.cookies.CmisCookieManager;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.LoggerFactory;

public abstract class LogManager {

	private static final String LOG_FILE_NAME = "MobileDocuments.log";
	private static final String LOG_DIRECTORY_NAME = "logs";

	public static void initialize(Context context) {
		Logger rootLogger = Logger.getRootLogger();

		// Add Rolling File Appender
		try {
			// The path is <files dir>/logs/MobileDocuments.log; the context parameter is not used
			// to build it.
			String filePath = getLogFileDirectory() + File.separator + LOG_FILE_NAME;

			// Rollover Logs on start if log file is present
			boolean rollover = false;
			File file = new File(filePath);
			// A log file left by an earlier run is rolled over below, so each start writes to a
			// fresh file and the old one becomes a backup.
			if (file.exists()) {
				rollover = true;
			}

			// Create the logger appender
			Layout layout = new EnhancedPatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %c{1}: %m%n");
			RollingFileAppender fileAppender = new RollingFileAppender(layout, filePath);

			// Setup Appender
			int maxFileCount = SettingsManager.getInstance().getInt("internal.logFileMaxCount");
			fileAppender.setMaxFileSize(SettingsManager.getInstance().getString("internal.logFileMaxSize"));
			// The live file counts toward the maximum: with a count of 5, up to 4 backups are
			// kept, 5 files in all.
			fileAppender.setMaxBackupIndex(maxFileCount - 1);

			// Rolling over log file
			if (rollover) {
				fileAppender.rollOver();
			}

			// Add Appender
			rootLogger.addAppender(fileAppender);
		} catch (IOException e) {
			// After an IOException the file appender is not added, but the logcat appender is
			// still attached and logging is still disabled.
			rootLogger.error("Logmanager initilization failed", e);
		}

		// LOGCAT Appender
		LogCatAppender logCatAppender = new LogCatAppender();
		rootLogger.addAppender(logCatAppender);

		// Disable Logging by default
		setLoggingEnabled(false);
	}

	public static ArrayList<Uri> getLogFileUris() {
		ArrayList<Uri> returnList = new ArrayList<Uri>();

		// Get all the log file names
		String filePath = LogManager.getLogFileDirectory();
		File logFolder = new File(filePath);
		if (logFolder.exists() && logFolder.isDirectory()) {
			File[] files = logFolder.listFiles();

			for (int i = 0; i < files.length; i++) {
				File loopFile = files[i];
				// Files of 256 bytes or less are left out of the list.
				if (loopFile.length() > 256) {
					Uri fileUri = LogPathHandler.getUriForLogFile(loopFile);
					returnList.add(fileUri);
				}
			}
		}
		return returnList;
	}

	public static File getLogFile(String logFileName) {
		File logFile = null;
		org.slf4j.Logger logger = LogManager.getLogger(LogManager.class);

		// The prefix check also accepts rolled backups such as "MobileDocuments.log.1"; a bad name
		// or a missing file returns null.
		if (!logFileName.startsWith(LOG_FILE_NAME)) {
			logger.error("Invalid log file name {}", logFileName);
		} else {
			logFile = new File(getLogFileDirectory() + File.separator + logFileName);
			if (!logFile.exists()) {
				logger.error("Log file {} does not exist", logFileName);
				logFile = null;
			}
		}
		return logFile;
	}

	public static org.slf4j.Logger getLogger(Class classToLog) {
		return LoggerFactory.getLogger(classToLog);
	}

	public static boolean isLoggingEnabled() {
		Logger rootLogger = Logger.getRootLogger();
		// Any root level other than OFF counts as enabled; setLoggingEnabled only ever sets ALL or
		// OFF.
		return (!rootLogger.getLevel().equals(Level.OFF));
	}

	public static void setLoggingEnabled(boolean enabled) {
		Logger rootLogger = Logger.getRootLogger();
		if (enabled) {
			rootLogger.setLevel(Level.ALL);
		} else {
			rootLogger.setLevel(Level.OFF);
		}

		// Always keep the CMIS cookie manager and cache loggers switched off
		disableLogger(CmisCookieManager.class);
		disableLogger(CacheImpl.class);
	}

	public static void wipeLogs() {

		// Delete all files in the logs folder
		String logsDirectory = LogManager.getLogFileDirectory();
		File logDirectory = new File(logsDirectory);

		if (logDirectory.exists() && logDirectory.isDirectory()) {
			FileUtility.deleteDirectory(logsDirectory);
		}
	}

	/**
	 * The directory is only named here, not created.
	 */
	private static String getLogFileDirectory() {
		Context context = ApplicationManager.getInstance().getContext();
		String path = context.getFilesDir().getAbsolutePath();
		path = path + File.separator + LOG_DIRECTORY_NAME;
		return path;
	}

	private static void disableLogger(Class classToDisable) {
		Logger logger = Logger.getLogger(classToDisable);
		logger.setLevel(Level.OFF);
	}
}
