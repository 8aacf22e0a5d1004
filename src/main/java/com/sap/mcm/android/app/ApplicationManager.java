/*
 * Acts as the process-wide Application object and singleton: onCreate starts the shared managers,
 * subscribes to lock and UI interaction events and publishes a Started event. Activities report
 * their lifecycle through the onActivity* methods, which keep currentlyVisibleActivity and
 * timeLastActivityPaused. Those two fields drive background detection, foreground events, the idle
 * timer that locks or trims content after inactivity, and the stop sequence. Version, encryption
 * and credential checks read settings into flags in their update* methods. The matching
 * detectAndHandle* methods then show alerts on an activity, so the update call must come first.
 * Sync rules combine stored settings with the network type and file size.
 */
package com.sap.mcm.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.settings.DocumentPolicyManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.LockStateChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.persistence.ContentPersistence;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.security.oauth.OAuthManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.activity.DynamicReset;
import com.sap.mcm.android.ui.activity.FolderStackItem;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.PasscodeInitializeActivity;
import com.sap.mcm.android.ui.activity.PasscodeUnlockActivity;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;
import com.sap.mcm.android.util.SAPITProviderUtil;
import com.sap.mcm.android.util.StringUtility;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

public class ApplicationManager extends Application implements EventSubscriber {

	/**
	 * One logger shared by every instance and by the nested handler class.
	 */
	private final static Logger logger = LogManager.getLogger(ApplicationManager.class);

	/**
	 * Set by the constructor, so it holds the instance the platform creates before onCreate runs.
	 */
	private static ApplicationManager instance;

	/**
	 * Serves two roles: the gap in seconds that counts as being in the background, and the default
	 * idle period when no passcode timeout applies.
	 */
	private final static int BACKGROUND_DETECTION_SECONDS = 2;

	/**
	 * Cleared after the first unlock, so processAllSettings runs at most once per process.
	 */
	private boolean processSettingsOnUnlock = true;

	/**
	 * Built in startApplicationGear. networkDetector is registered with this filter on each resume
	 * and unregistered on each pause.
	 */
	private IntentFilter networkDetectorFilter;
	private NetworkDetector networkDetector;
	/**
	 * Non-null only between onActivityResumed and the next onActivityPaused.
	 */
	private Activity currentlyVisibleActivity = null;
	
	/**
	 * Wall-clock milliseconds of the last pause. 0 means no activity has paused yet, and
	 * isAppInBackground treats that as foreground.
	 */
	private long timeLastActivityPaused = 0;
	/**
	 * Once set by stopApplication it is never cleared. Every activity that starts or resumes
	 * afterwards is finished at once.
	 */
	private boolean hardStopping = false;
	
	private boolean isCredentialsValid = true;
	/**
	 * Armed only when credentials change from valid to invalid, so the failure alert appears once
	 * per change.
	 */
	private boolean notifyUserOfFailedCredentials = false;
	
	/**
	 * Cache for getBuildDate. It stays null while reading the package fails, so each call tries
	 * again.
	 */
	private Date buildDate;

	private IdleAlarmReceiver idleAlarmReceiver;

	private boolean isBelowMinVersion = false;
	private boolean isBelowRecVersion = false;
	/**
	 * Set whenever the recommended-version check runs. The warning clears it after showing once.
	 */
	private boolean notifyUserOfBelowRecVersion = false;
	private boolean isBelowEncryptionRequired = false;

	/**
	 * Holds one folder stack per repository type, keyed by type. A put replaces any earlier stack
	 * for that type.
	 */
	private Map<McmRepositoryType, Stack<FolderStackItem>> currentObjectNavigationStatusMap = new HashMap<McmRepositoryType, Stack<FolderStackItem>>();

	/**
	 * Name of the intent extra that requirePasscodeEntryNow sets to 1 when it opens the passcode
	 * setup screen.
	 */
	public static String getRequiredPasscode() {
		return "com.sap.mcm.android.requirePasscode";
	}

	/**
	 * Logs uncaught exceptions through the app logger, then passes them to whichever default
	 * handler was installed when this object was built.
	 */
	class ExceptionHandler implements Thread.UncaughtExceptionHandler {

		private final Thread.UncaughtExceptionHandler previousHandler;

		public ExceptionHandler() {
			// Captured at construction, so onCreate must build this object before setting it as
			// the default, or it would capture itself.
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			logger.error("Uncaught exception occurred on thread {}", thread.getName(), ex);
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Stores this object as the singleton. Each construction overwrites the previous reference.
	 */
	public ApplicationManager() {
		super();
		if (instance != null) {
		}
		instance = this;
	}

	/**
	 * Builds a bare instance only when none exists. Any exception during that construction is
	 * swallowed, and the current value, possibly null, is returned.
	 */
	public static ApplicationManager getInstance() {
		try {
			if (instance == null) {
				instance = new ApplicationManager();
			}
		} catch (Exception ignore) {
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startApplicationGear();
		// Installed after start-up, so a failure inside startApplicationGear still reaches the
		// previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	}

	/**
	 * Runs the start-up inside a timed performance step. Logging and certificates are initialized
	 * before the other managers, and the settings-based logging switch runs before the first info
	 * log. The network receiver is only built here; it is registered later on each resume. The
	 * Started event is published last, after the subscriptions and the idle timer exist.
	 */
	private void startApplicationGear() {
		PerformanceManager.getInstance().startInteractionStep("Application Start Setup");

		LogManager.initialize(this);
		CertificateManager.initialize(this);
		BrandingManager.getInstance().setContext(getContext());
		RepositoryManager.getInstance();
		DocumentPolicyManager.getInstance();
		DynamicReset.init(this);
		SSOAccountManager.init(this);

		updateLoggingEnabled();
		startSAPITModule();

		logger.info("******************** Application Started ********************");

		SdCardManager.initialize(this);


		EventManager.getDefault().subscribe(EventType.UiGenericInteractionPerformed, this);
		EventManager.getDefault().subscribe(EventType.LockStateChanged, this);
		networkDetectorFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkDetector = new NetworkDetector();

		// Registers the idle alarm receiver once. The alarm itself is armed only when an activity
		// pauses.
		startIdleTimer();
		// Notify the system application has started
		ApplicationStateChangedEvent appStartedEvent = new ApplicationStateChangedEvent(ApplicationState.Started);
		appStartedEvent.publish();

		PerformanceManager.getInstance().stopInteractionStep("Application Start Setup");
	}

	// Deletes all locally stored user data, connections, settings and certificates
	public void wipeUserData() {
		logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		logger.debug("!!!!! DELETING ALL USER DATA !!!!");
		RepositoryManager.getInstance().stopRepositoryThreads();
		RepositoryManager.getInstance().disconnectRepositorySessions();
		RepositoryManager.getInstance().clearConnections();
		OAuthManager.getInstance().removeOAuthSettings();
		PersistenceFactory.getMetadataPersistence().deleteDatabase();
		PersistenceFactory.getContentPersistence().deleteAllContent();
		LogManager.wipeLogs();
		CertificateManager.getInstance().deleteCertificate();
		SSOAccountManager.get().logout();
		DynamicReset.getInstance().removeAlias();
		logger.debug("!!!!! ALL USER DATA HAS NOW BEEN DELETED !!!!");
		logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * A true "support.log.disabled" turns logging off whatever "support.log.is.enabled" says. For
	 * example, disabled=false and enabled=true turns logging on and writes the device, version,
	 * build date, locale and display banner. Any exception while reading settings turns logging
	 * off.
	 */
	public void updateLoggingEnabled() {
		try {
			// "support.log.disabled" overrides "support.log.is.enabled"
			boolean isSupportLogDisabled = SettingsManager.getInstance().getBool("support.log.disabled");
			boolean isSupportLogOn = false;
			if (!isSupportLogDisabled) {
				isSupportLogOn = SettingsManager.getInstance().getBool("support.log.is.enabled");
			}
			LogManager.setLoggingEnabled(isSupportLogOn);
			if (isSupportLogOn) {
				logger.info("******************** Application Logging Started ********************");
				logger.info("Device: {}", getDeviceDescription());
				logger.info("Android Version: {}", Build.VERSION.RELEASE);
				logger.info("Application Version: {} ({})", getApplicationVersion(), getApplicationVersionCode());
				logger.info("Build Date: {}", getBuildDate());
				logger.info("Locale: {}", Locale.getDefault());
				DisplayMetrics display = getResources().getDisplayMetrics();
				logger.info(String.format("Display: %d x %d (%d DPI)", display.widthPixels, display.heightPixels, display.densityDpi));
			}
		} catch (Exception ex) {
			logger.error("error reading log enabled value: " + ex);
			LogManager.setLoggingEnabled(false);
		}
	}
	
	/**
	 * Only a response parsing as true writes the setting. "false", null or any other text leaves
	 * the stored value unchanged.
	 */
	public void updateDisableSyncOnCellularNetworkFlag(String response) {
		boolean isSyncOnCellularNetworkDisabled = Boolean.parseBoolean(response);
		if(isSyncOnCellularNetworkDisabled) {
			SettingsManager.getInstance().setBool("disableSyncOnCellular", isSyncOnCellularNetworkDisabled);
			logger.info("Sync flag"+ isSyncOnCellularNetworkDisabled);
		}
	}

	/**
	 * Reports true when the "client.version.minimum" setting is newer than the installed version
	 * name. For example, minimum "2.1" against installed "2.0" compares as greater, giving true.
	 * An empty setting or any exception gives false.
	 */
	public boolean isBelowMinVersion() {
		boolean result = false;
		try {
			String minVersion = SettingsManager.getInstance().getString("client.version.minimum");
			if (!StringUtility.isEmpty(minVersion)) {
				int value = compareVersions(minVersion, getApplicationVersion());
				result = (value > 0) ? true : false;
			}
		} catch (Exception ex) {
			logger.error("error reading below min version value: " + ex);
		}
		return result;
	}

	/**
	 * Same rule as isBelowMinVersion, applied to the "client.version.recommended" setting.
	 */
	public boolean isBelowRecommendedVersion() {
		boolean result = false;
		try {
			String recommendVersion = SettingsManager.getInstance().getString("client.version.recommended");
			if (!StringUtility.isEmpty(recommendVersion)) {
				int value = compareVersions(recommendVersion, getApplicationVersion());
				result = (value > 0) ? true : false;
			}
		} catch (Exception ex) {
			logger.error("error reading below recommended version value: " + ex);
		}
		return result;
	}

	private int compareVersions(String v1, String v2) // negative if v1 < v2, zero if equal, positive if v1 > v2
	{
		// Each dot-separated part is padded on the left to width 4, so a plain string comparison
		// orders numeric parts. "1.10" becomes "   1  10" and "1.9" becomes "   1   9". The '1'
		// beats the space, so 1.10 > 1.9. A version with fewer parts is a prefix, so "1.2" sorts
		// below "1.2.0".
		String s1 = normalisedVersion(v1, ".", 4);
		String s2 = normalisedVersion(v2, ".", 4);
		int cmp = s1.compareTo(s2);
		String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
		logger.debug(String.format("'%s' %s '%s'", v1, cmpStr, v2));
		return cmp;
	}

	private String normalisedVersion(String version, String sep, int maxWidth) {
		// The separator is matched literally, so "." is not treated as a regex wildcard.
		// String.format only pads, so a part longer than maxWidth keeps its full length.
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}
	
	/**
	 * An encryption that is still activating counts as enabled; any status other than those
	 * listed returns false.
	 */
	public boolean isDeviceEncryptionEnabled() {
		boolean result = false;
		// Reads the current status from the platform device policy service.
		DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
		int status = dpm.getStorageEncryptionStatus();
		switch (status) {
		case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
			logger.debug("DeviceEncryption Unsupported");
			result = false;
			break;
		case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
			logger.debug("DeviceEncryption Inactive");
			result = false;
			break;
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
			logger.debug("DeviceEncryption Activating");
			result = true;
			break;
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
			logger.debug("DeviceEncryption Active");
			result = true;
			break;
		}
		return result;
	}

	public boolean isStopping() {
		return hardStopping;
	}

	/**
	 * Marks the app as stopping after stopping the idle timer, network receiver and SSO session.
	 * With an activity visible, that activity is finished, and onActivityStopped kills the process
	 * once the task root stops. With none visible, the process is killed now.
	 */
	public void stopApplication() {
		stopIdleTimer();
		unregisterReceiver(networkDetector);
		SSOAccountManager.get().logout();
		hardStopping = true;
		if (currentlyVisibleActivity != null) {
			currentlyVisibleActivity.finish();
		} else {
			killProcess();
		}
	}

	private void killProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Pauses the idle alarm so it cannot fire while a new screen is being built. A MainActivity
	 * creation also notifies the optional provider module of the unlock.
	 */
	public synchronized void onActivityCreated(Activity activity) {
		if (activity instanceof MainActivity) {
			callUnlockInSAPITModule();
		}
		pauseIdleTimer();
	}

	public synchronized void onActivityStarted(Activity activity) {
		if (hardStopping) {
			activity.finish();
		}
	}

	/**
	 * Records the visible activity and, unless stopping, pauses the idle alarm and listens for
	 * network changes. A return after more than the background gap refreshes the certificate if
	 * one exists and publishes InForeground. A locked EncryptionManager then brings up the
	 * passcode screen; otherwise the resume counts as user interaction.
	 */
	public synchronized void onActivityResumed(Activity activity) {
		// Measured before currentlyVisibleActivity is set, since a non-null activity always reads
		// as foreground.
		boolean isAppInBackground = isAppInBackground();
		currentlyVisibleActivity = activity;
		if (hardStopping) {
			activity.finish();
		} else {
			// the app state changed from 'background' to 'foreground'
			// either by a launch from application icon or by returning from some other app to our app
			if (isAppInBackground) {
				if (CertificateManager.getInstance().certificateExists()) {
					new ExtractCertFromKeyChainTask().execute();
				}
				// Notifies that app is now in 'foreground' mode
				ApplicationStateChangedEvent appStartedEvent = new ApplicationStateChangedEvent(ApplicationState.InForeground);
				appStartedEvent.publish();
			}

			pauseIdleTimer();
			registerReceiver(networkDetector, networkDetectorFilter);
			// ----- SECURITY CHECKS BELOW THIS LINE -----
			EncryptionManager em = EncryptionManager.getInstance();
			if (em.isLocked()) {
				showLockScreen();
			} else {
				onUserInteraction();
			}
		}
	}

	/**
	 * Pairs with onActivityResumed. It clears the visible activity, stamps the pause time, and,
	 * unless stopping, arms the idle alarm and drops the network receiver.
	 */
	public synchronized void onActivityPaused(Activity activity) {
		currentlyVisibleActivity = null;
		timeLastActivityPaused = System.currentTimeMillis();

		if (!hardStopping) {
			resumeIdleTimer();
			unregisterReceiver(networkDetector);
		}
	}

	/**
	 * During a stop, only the task-root activity ends the process, so finishing a non-root
	 * activity does not.
	 */
	public synchronized void onActivityStopped(Activity activity) {
		if (hardStopping && activity.isTaskRoot()) {
			killProcess();
		}
	}

	/**
	 * Moving between this app's own activities pauses one and resumes another within milliseconds,
	 * so the gap stops that from counting. For example, paused at t and checked at t+1500 ms gives
	 * false; checked at t+5000 ms with nothing visible gives true.
	 */
	public boolean isAppInBackground() {
		boolean isBackground = false;

		if (currentlyVisibleActivity == null && timeLastActivityPaused > 0) {
			long timeInBackgroundMillis = System.currentTimeMillis() - timeLastActivityPaused;
			int backgroundIdleMaxMillis = BACKGROUND_DETECTION_SECONDS * 1000;
			if (backgroundIdleMaxMillis > 0) {
				// if the timeInBackground is more than max seconds, we consider the app as in background
				if (timeInBackgroundMillis > backgroundIdleMaxMillis) {
					isBackground = true;
				}
			}
		}

		return isBackground;
	}

	/**
	 * Returns an empty string when the package lookup fails. isBelowMinVersion then compares
	 * settings against "".
	 */
	public String getApplicationVersion() {
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			logger.error("Failed to get application version", ex);
		}
		return versionName;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public int getApplicationVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			logger.error("Failed to get application version", ex);
		}
		return versionCode;
	}

	/**
	 * Attempt to get the build date from the application package, and return
	 * <code>null</code> if this information cannot be found.
	 * 
	 * @return The application build date
	 */
	public Date getBuildDate() {
		// A missing classes.dex entry makes getEntry return null. The resulting exception is
		// caught and logged, and null is returned.
		if (buildDate == null) {
			ZipFile zf = null;
			try {
				// First we need the path to the application package
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
				zf = new ZipFile(appInfo.sourceDir);

				// Then we look for a known file
				ZipEntry zeDex = zf.getEntry("classes.dex");

				// The modification time of the dex file is taken as the build date
				buildDate = new Date(zeDex.getTime());
			} catch (Exception e) {
				logger.error("Failed to get build date", e);
			} finally {
				if (zf != null) {
					try {
						zf.close();
					} catch (IOException e) {
						logger.error("Failed to close the zip file");
					}
				}
			}
		}

		return buildDate;
	}

	/**
	 * Returns a human-friendly device description.
	 * 
	 * @return The device description string
	 */
	public String getDeviceDescription() {
		// Capitalizes the first letter of manufacturer and brand using US locale rules. For
		// example, manufacturer "vendor", model "M1" and brand "vendor" give "Vendor M1 (Vendor)".
		// An empty brand drops the parenthesized part.
		StringBuffer sb = new StringBuffer();

		// Always start with the manufacturer
		String tempString = Build.MANUFACTURER;
		if (Character.isLowerCase(tempString.charAt(0))) {
			sb.append(tempString.substring(0, 1).toUpperCase(Locale.US));
			sb.append(tempString.substring(1));
		} else {
			sb.append(tempString);
		}

		// And then the model
		sb.append(' ');
		sb.append(Build.MODEL);

		// Brand is optional
		tempString = Build.BRAND;
		if (!StringUtility.isEmpty(tempString)) {
			sb.append(" (");
			if (Character.isLowerCase(tempString.charAt(0))) {
				sb.append(tempString.substring(0, 1).toUpperCase(Locale.US));
				sb.append(tempString.substring(1));
			} else {
				sb.append(tempString);
			}
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * Refreshes the cached flag. With showMessageImmediately and a visible activity, the alert is
	 * shown right away instead of waiting for a caller to pass an activity.
	 */
	public void updateIsBelowMinVersion(boolean showMessageImmediately) {
		isBelowMinVersion = isBelowMinVersion();
		if (showMessageImmediately && currentlyVisibleActivity != null) {
			detectAndHandleIsBelowMinVersion(currentlyVisibleActivity);
		}
	}

	/**
	 * Acts only on the flag cached by updateIsBelowMinVersion. Tapping the alert button stops the
	 * application. If showing the alert throws, the app is stopped directly so an outdated client
	 * cannot keep running.
	 */
	public void detectAndHandleIsBelowMinVersion(Activity activity) {
		if (isBelowMinVersion) {
			try {
				logger.warn("application version is below minimum version");
				Alert.show(activity, R.string.error_below_minimum_version, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						ApplicationManager.getInstance().stopApplication();
					}
				});
			} catch (Exception ex) {
				logger.error("exception trying to exit application after min version detection ", ex);
				// just in case the alert fails, try to exit anyway
				getInstance().stopApplication();
			}
		}
	}

	/**
	 * Rearms the one-time warning whenever the check finds the version below the recommended one.
	 */
	public void updateIsBelowRecVersion() {
		isBelowRecVersion = isBelowRecommendedVersion();
		notifyUserOfBelowRecVersion = isBelowRecVersion;
	}

	/**
	 * Unlike the minimum check, this only warns and leaves the app running. The flag is cleared so
	 * the warning does not repeat until the next update.
	 */
	public void detectAndHandleIsBelowRecVersion(Activity activity) {
		if (isBelowRecVersion && notifyUserOfBelowRecVersion) {
			logger.warn("application version is below recommended version");
			Alert.show(activity, R.string.warn_below_recommended_version);
			notifyUserOfBelowRecVersion = false;
		}
	}

	/**
	 * Gives true only when "device.encryption.required" is set and isDeviceEncryptionEnabled is
	 * false. An encryption that is still activating therefore passes.
	 */
	public boolean isBelowEncryptionRequired() {
		boolean isBelowEncryptionRequired = false;
		boolean encryptionRequired = SettingsManager.getInstance().getBool("device.encryption.required");
		if(encryptionRequired) {
			boolean isDeviceEncryptionEnabled = getInstance().isDeviceEncryptionEnabled();
			if(!isDeviceEncryptionEnabled) {
				logger.warn("device encryption must be enabled to continue");
				isBelowEncryptionRequired = true;
			}
		}
		return isBelowEncryptionRequired;
	}

	/**
	 * Same update-then-optionally-show pattern as updateIsBelowMinVersion, applied to device
	 * encryption.
	 */
	public void updateIsBelowEncryptionRequired(boolean showMessageImmediately) {
		isBelowEncryptionRequired = isBelowEncryptionRequired();
		if (showMessageImmediately && currentlyVisibleActivity != null) {
			detectAndHandleIsBelowEncryptionRequired(currentlyVisibleActivity);
		}
	}

	/**
	 * Reads only the cached flag. The alert's button, or a failure to show it, stops the
	 * application.
	 */
	public void detectAndHandleIsBelowEncryptionRequired(Activity activity) {
		if (isBelowEncryptionRequired) {
			try {
				logger.warn("device encryption must be enabled to continue");
				Alert.show(activity, R.string.error_device_encryption_required, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						ApplicationManager.getInstance().stopApplication();
					}
				});
			} catch (Exception ex) {
				logger.error("exception trying to exit application after device encryption detection ", ex);
				// just in case the alert fails, try to exit anyway
				getInstance().stopApplication();
			}
		}
	}
	public boolean isCredentialsValid() {
		return isCredentialsValid;
	}

	/**
	 * Setting the current value again does nothing, and moving back to valid does not clear a
	 * pending notification.
	 */
	public void setIsCredentialsValid(boolean isCredentialsValid) {
		if(this.isCredentialsValid != isCredentialsValid) {
			this.isCredentialsValid = isCredentialsValid;
			if (!isCredentialsValid) {
				notifyUserOfFailedCredentials = true;
			}
		}
	}

	/**
	 * Shows the authentication error once, then disarms it until setIsCredentialsValid sees
	 * another valid-to-invalid change.
	 */
	public void detectAndHandleFailedCredentialsState(Activity activity) {
		if (!isCredentialsValid && notifyUserOfFailedCredentials) {
			Alert.show(activity, R.string.title_server_authentication_error, R.string.server_authentication_error, Alert.AlertButtons.ALERT_OK, null);
			notifyUserOfFailedCredentials = false;
		}
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Forwards to the idle receiver, if one exists, so it restarts its idle count.
	 */
	public void onUserInteraction() {
		if (idleAlarmReceiver != null) {
			idleAlarmReceiver.onUserInteraction();
		}
	}

	/**
	 * Locks through EncryptionManager, shows the passcode screen only if an activity is visible,
	 * then trims cached content.
	 */
	public void lockApplication() {
		logger.debug("locking Application");
		EncryptionManager.getInstance().lock();
		if (currentlyVisibleActivity != null) {
			showLockScreen();
		}
		trimCache();
	}

	public boolean isAnActivityVisible() {
		return (currentlyVisibleActivity != null);
	}

	/**
	 * Runs on lock and on idle timeout without a passcode, trimming cache, unencrypted copies and
	 * attachments in that order.
	 */
	private void trimCache() {
		ContentPersistence persistence = PersistenceFactory.getContentPersistence();
		persistence.trimCache();
		persistence.trimUnencrypted();
		persistence.trimAttachments();
	}

	/**
	 * A background timeout locks the app when a passcode is set. Without a passcode it stops the
	 * alarm and trims content. A foreground timeout with a visible activity only pauses the alarm,
	 * since foreground use keeps the app open.
	 */
	public void onIdleTimeout() {
		if (isAppInBackground()) {
			logger.debug("onIdleTimeout - app in background");
			boolean isPasscodeSet = SettingsManager.getInstance().isPasscodeSet();
			if (isPasscodeSet) {
				lockApplication();
			} else {
				pauseIdleTimer();
				trimCache();
			}
		} else if (currentlyVisibleActivity != null) {
			pauseIdleTimer();
		}
	}

	/**
	 * Clears the visible activity first so lockApplication skips showing the lock screen while the
	 * app is exiting. Without a passcode nothing happens.
	 */
	public void lockApponExit() {
		boolean isPasscodeSet = SettingsManager.getInstance().isPasscodeSet();
		if (isPasscodeSet) {
			logger.debug("locking Application");
			currentlyVisibleActivity = null;
			lockApplication();
		}
	}

	/**
	 * Skips launching when a passcode unlock or passcode setup screen is already in front, so
	 * repeated resumes do not stack lock screens. Launch failures are only logged.
	 */
	private void showLockScreen() {
		if ((currentlyVisibleActivity == null || !currentlyVisibleActivity.getClass().equals(PasscodeUnlockActivity.class))
				&& (currentlyVisibleActivity == null || !currentlyVisibleActivity.getClass().equals(PasscodeInitializeActivity.class))) {
			try {
				Intent i = PasscodeUnlockActivity.createIntent(this, false);
				startActivity(i);
			} catch (Exception ex) {
				logger.error("Exception in show lock screen", ex);
			}
		}
	}

	/**
	 * Uses the same guard as showLockScreen. FLAG_ACTIVITY_NEW_TASK is required because this
	 * starts an activity from the application context rather than from an activity.
	 */
	public void requirePasscodeEntryNow() {
		if ((currentlyVisibleActivity == null || !currentlyVisibleActivity.getClass().equals(PasscodeUnlockActivity.class))
				&& (currentlyVisibleActivity == null || !currentlyVisibleActivity.getClass().equals(PasscodeInitializeActivity.class))) {
			try {
				Intent i = PasscodeInitializeActivity.createIntent(this);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(ApplicationManager.getRequiredPasscode(), 1);
				startActivity(i);
			} catch (Exception ex) {
				logger.error("Exception in show lock screen", ex);
			}
		}
	}

	/**
	 * A maximum period of 0 together with cancelling the alarm keeps the alarm off while an
	 * activity is in front.
	 */
	private void pauseIdleTimer() {
		if (idleAlarmReceiver != null) {
			idleAlarmReceiver.setMaximumIdlePeriod(0);
			idleAlarmReceiver.cancelIdleAlarm(this);
		}
	}

	/**
	 * Does nothing while locked, so a locked app gets no new alarm. Otherwise it resets the idle
	 * count and arms the alarm with the current maximum period.
	 */
	private void resumeIdleTimer() {
		if (!EncryptionManager.getInstance().isLocked()) {
			onUserInteraction();
			if (idleAlarmReceiver != null) {
				idleAlarmReceiver.setMaximumIdlePeriod(getMaximumIdlePeriod());
				idleAlarmReceiver.setIdleAlarm(this);
			}
		}
	}

	/**
	 * Without a passcode, or with a passcode timeout of 0, the period is 2000 ms. A
	 * "passcode.timeout" of 300 gives 300000 ms.
	 */
	private int getMaximumIdlePeriod() {
		int maxIdlePeriod = BACKGROUND_DETECTION_SECONDS * 1000;
		boolean isPasscodeSet = SettingsManager.getInstance().isPasscodeSet();
		if (isPasscodeSet) {
			int timeout = SettingsManager.getInstance().getInt("passcode.timeout");
			if (timeout != 0) {
				maxIdlePeriod = timeout * 1000;
			}
		}
		return maxIdlePeriod;
	}

	/**
	 * Registers for the custom idle action only when no receiver exists. That lets an unlock event
	 * re-create the receiver after stopIdleTimer.
	 */
	private void startIdleTimer() {

		if (idleAlarmReceiver == null) {
			idleAlarmReceiver = new IdleAlarmReceiver();
			IntentFilter idleAlarmFilter = new IntentFilter("com.sap.mcm.android.app.IdleAlarmFilter");
			registerReceiver(idleAlarmReceiver, idleAlarmFilter);
		}
	}

	/**
	 * Cancels the pending alarm before unregistering, then nulls the field so startIdleTimer can
	 * register afresh.
	 */
	private void stopIdleTimer() {
		if (idleAlarmReceiver != null) {
			idleAlarmReceiver.cancelIdleAlarm(this);
			unregisterReceiver(idleAlarmReceiver);
			idleAlarmReceiver = null;
		}
	}

	/**
	 * Returns false before startApplicationGear has built the detector.
	 */
	public boolean isNetworkConnected() {
		if (networkDetector != null) {
			return networkDetector.isNetworkConnected(getContext());
		}
		return false;
	}
	
	/**
	 * Transfer is allowed on any network where automatic sync is allowed. Otherwise it is allowed
	 * only when the content is under the size threshold.
	 */
	public boolean isDataTransferAllowedOnConnectedNetwork(long contentLength) {
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		boolean isAutomaticSyncAllowedOnNetwork = applicationManager.isAutomaticSyncAllowed();
		return  (isAutomaticSyncAllowedOnNetwork || !applicationManager.isFileSizeExceedingCellularNetworkThreshold(contentLength));
	}
	
	/**
	 * Sync is blocked only when "disableSyncOnCellular" is true and Wi-Fi is not connected. Each
	 * call builds a fresh detector to check Wi-Fi.
	 */
	public boolean isAutomaticSyncAllowed() {
		boolean isSyncAllowedOnConnectedNetwork = false;
		Context applicationContext = ApplicationManager.getInstance().getContext();
		NetworkDetector wifiConnectionDetector = new NetworkDetector();
		boolean isWifiConnected = wifiConnectionDetector.isWifiConnected(applicationContext);
		boolean syncDisabledOnCellularNetwork = SettingsManager.getInstance().getBool("disableSyncOnCellular");   
		isSyncAllowedOnConnectedNetwork = !syncDisabledOnCellularNetwork || isWifiConnected;
		return isSyncAllowedOnConnectedNetwork;
	}
	
	/**
	 * A limit of 10 becomes 10485760 bytes, and content of exactly that size already counts as
	 * exceeding because the test uses <=.
	 */
	public boolean isFileSizeExceedingCellularNetworkThreshold(long contentLength) {
		boolean isFileSizeExceedingSyncLimit = false;
		long syncFileSizeLimit = SettingsManager.getInstance().getLong("fileSizeThreshold");
		if(syncFileSizeLimit != -1) { //If it is -1 then assume in that case we do not have limit for sync. Allow to sync
			long syncFileSizeLimitInBytes = convertMegaBytesToBytes(syncFileSizeLimit);
			isFileSizeExceedingSyncLimit = syncFileSizeLimitInBytes <= contentLength;
		}
		return isFileSizeExceedingSyncLimit;
	}
	
	public long convertMegaBytesToBytes(long megaBytes) {
		// The multiplication runs in long because megaBytes is long, so large limits do not wrap
		// at int range.
		Long bytes = megaBytes *  1024 * 1024; //1 MB = 1024 * 1024 Bytes
		return bytes;
	}


	//******************************************************************
	// EventSubscriber implementation
	//******************************************************************

	@Override
	public void onEvent(Event event) {
		// UI interactions reset the idle count. A LockStateChanged event that leaves the app
		// unlocked restarts the idle timer and, the first time only, applies all stored settings.
		if (event.getEventType() == EventType.UiGenericInteractionPerformed) {
			onUserInteraction();
		} else if (event.getEventType() == EventType.LockStateChanged && event instanceof LockStateChangedEvent) {
			EncryptionManager em = EncryptionManager.getInstance();
			if (!em.isLocked()) {
				startIdleTimer();

				if (processSettingsOnUnlock) {
					SettingsManager.getInstance().processAllSettings();
					processSettingsOnUnlock = false;
				}

			}
		}
	}

	/**
	 * Returns true unless the stored "server.product.version" is reported as at least "1.2".
	 */
	public boolean isConnectedToServerOlderThan1_2() {
		String currentServerVersion = SettingsManager.getInstance().getString("server.product.version");
		return !OsxVersionHelper.versionGreaterOrEquals(currentServerVersion, "1.2");
	}

    /**
     * Stores the caller's stack object itself, so later changes to that stack show up through
     * getLastFolderStackNavigated.
     */
    public void setLastFolderStackNavigated(McmRepositoryType repositoryType, Stack<FolderStackItem> folderStack) {
		currentObjectNavigationStatusMap.put(repositoryType, folderStack);
	}

	/**
	 * Returns null when no stack has been stored for the type or it was removed.
	 */
	public Stack<FolderStackItem> getLastFolderStackNavigated(McmRepositoryType mcmRepositoryType) {
		return currentObjectNavigationStatusMap.get(mcmRepositoryType);
	}

	public void removeLastStackFolderNavigated(McmRepositoryType repositoryType) {
		currentObjectNavigationStatusMap.remove(repositoryType);
	}
	
	/**
	 * When no "Password" setting exists, the module is given the SSO alias. Otherwise it gets the
	 * repository user name and the value returned by getEncryptedString. An
	 * ApplicationLockedException is logged and does not stop the activity creation that led here.
	 */
	private void callUnlockInSAPITModule() {
		try {
			boolean isSAPITProviderAvailable = SAPITProviderUtil.ApplicationProvider.isInClassPath();
			if (isSAPITProviderAvailable) {			  
				logger.info("SAP IT Module will be called on application unlock");		
				if(!SettingsManager.getInstance().settingExists("Password")) {
					SAPITProviderUtil.ApplicationProvider.onApplicationUnlocked(this, SSOAccountManager.get().getAlias());
				} else {
					String userName = RepositoryManager.getInstance().getUserName();
					String password = SettingsManager.getInstance().getEncryptedString("Password");
					
					SAPITProviderUtil.ApplicationProvider.onApplicationUnlocked(this, userName, password);
				}
			}
		} catch (ApplicationLockedException e) {
			logger.error("Failed to start SAP IT tracking", e);
		}
	}
	
	/**
	 * Calls the provider module's create hook only when isInClassPath reports it available, so the
	 * app starts normally without it.
	 */
	private void startSAPITModule() {
		boolean isSAPITProviderAvailable = SAPITProviderUtil.ApplicationProvider.isInClassPath();
		if (isSAPITProviderAvailable) {			  
			logger.info("SAP IT Module will be called on application create");		
			SAPITProviderUtil.ApplicationProvider.onApplicationCreate(this);
		}
	}

}
