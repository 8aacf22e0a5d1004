package com.sap.mcm.android.storageprovider;

import android.content.Context;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.FileUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app state and naming rules the document provider asks about.
 */
public class StorageProviderUtility {

	private static final String TARGET_NAME_DATE_FORMAT = "yyyy-MM-dd HH-mm-ss";

	/**
	 * @return the MIME types of the provider's root: null, since a document of any type can be
	 *         stored below the base directory
	 */
	public static String getSupportedMimeTypes(File baseDir) {
		return null;
	}

	/**
	 * @return the name a repository's root folder is listed under, as the app's repository menu
	 *         names it
	 */
	public static String getRepositoryName(McmRepository repository, Context context) {
		return repository.getDisplayNameShort();
	}

	public static boolean isAuthenticated() {
		return RepositoryManager.getInstance().isAuthenticated();
	}

	public static boolean isCredentialsValid() {
		return ApplicationManager.getInstance().isCredentialsValid();
	}

	/**
	 * The provider can only unlock the app with the default passcode, so it is unavailable while
	 * the server requires a passcode or the user has set one.
	 */
	public static boolean isPasscodeRequired() {
		SettingsManager settings = SettingsManager.getInstance();
		return settings.isPasscodeRequired() || settings.isPasscodeSet();
	}

	public static boolean isOnline() {
		return ApplicationManager.getInstance().isNetworkConnected();
	}

	public static boolean isAppInBackground() {
		return ApplicationManager.getInstance().isAppInBackground();
	}

	/**
	 * The name for a copy that must not take the place of a document of the same name, such as a
	 * conflict copy of a document edited on both sides: the local date and time to the second go
	 * before the extension, "Report.docx" becoming "Report (2024-05-31 14-05-09).docx". The context
	 * is not needed for the rule; background callers have none.
	 */
	public static String computeTargetName(String name, Context context) {
		String extension = FileUtility.getFileExtension(name);
		String baseName = extension.length() > 0 ? name.substring(0, name.length() - extension.length() - 1) : name;
		String time = new SimpleDateFormat(TARGET_NAME_DATE_FORMAT, Locale.US).format(new Date());
		StringBuilder targetName = new StringBuilder(baseName).append(" (").append(time).append(')');
		if (extension.length() > 0) {
			targetName.append('.').append(extension);
		}
		return targetName.toString();
	}
}
