/*
 * Wraps the AltBeacon BeaconManager in one process-wide instance that monitors and ranges the
 * beacon regions defined in settings, and fans the library's callbacks out to app-level
 * MonitorNotifier and RangeNotifier subscribers. startMonitor and startRanging register a
 * subscriber and then call ensureInitialized, which creates the manager and consumer and binds the
 * service. If the service is not yet bound, onBeaconServiceConnect does the attaching later.
 * startRanging pauses monitoring and stopRanging resumes it, and shutdown unbinds and clears the
 * shared state. Static helpers map region ids to repository objects and tag objects with prefetch,
 * distance and proximity properties.
 */
package com.sap.mcm.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectProperty;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.impl.McmObjectPropertiesImpl;
import com.sap.mcm.android.model.impl.McmObjectPropertyImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.slf4j.Logger;

/**
 * All mutable state lives in INSTANCE. Static entry points lock INSTANCE, and the notifier sets
 * have their own locks. Nested locks are taken in the order INSTANCE, mBeaconManager,
 * monitoredRegions, then monitorNotifiers.
 */
@TargetApi(14)
public class BeaconUtils {
	private static final Logger logger = LogManager.getLogger(BeaconUtils.class);
	public static final String SETTINGS_SHOULD_MONITOR_INDICATOR_PREFIX= "objectRegion.";
	public static final BeaconUtils INSTANCE = new BeaconUtils();
	/**
	 * getRegions builds region unique ids as this prefix plus the configured region id, so the ids
	 * passed to getMcmObjectsForRegion already start with it.
	 */
	public static final String SETTINGS_PARAM__OBJECT_REGION = SETTINGS_SHOULD_MONITOR_INDICATOR_PREFIX;
	private static final String SETTINGS_PARAM__REGION_MAJOR = ".region.major";
	public static final String SETTINGS_PARAM__REGION_UUID = ".region.uuid";
	private static final String SETTINGS_PARAM__REGION_MINOR = ".region.minor";
	/**
	 * %s is the object id, appended to a region unique id. Example: region "objectRegion.r1" and
	 * object "7" give the key "objectRegion.r1.object.7.repository".
	 */
	public static final String SETTINGS_PARAM___OBJECT_N_REPOSITORY = ".object.%s.repository";
	public static final String SETTINGS_PARAM___OBJECT_N_IDENTIFIER = ".object.%s.identifier";
	/**
	 * mcm property object id added to the mcmObject in order to indicate that
	 * this object should be/has been prefetched
	 */
	private static final String PROPERTY_ID__PREFETCH = "__prefetch";
	
	/** mcm property object id added to the mcmObject in order to indicate the distance to the {@link Beacon} that is associated with this mcmObject */
	public static final String PROPERTY_ID__BEACON_DISTANCE = "__beacon_distance";
	/** mcm property object id added to the mcmObject in order to indicate the proximity of the {@link Beacon} that is associated with this mcmObject */
	public static final String PROPERTY_ID__BEACON_PROXIMITY = "__beacon_proximity";
	
	public static final String DOT_IDENTIFIER = ".identifier";

	public static final String DOT_RESPOSITORY = ".repository";

	public static final String DOT_OBJECTID_DOT = ".object.";

	/**
	 * Seconds; configureBeaconManager converts this to 3000 ms for the foreground scan.
	 */
	private static final int DEFAULT_SCAN_PERIOD = 3;

	/**
	 * Seconds; converted to 5000 ms for the foreground pause between scans.
	 */
	public static final int DEFAULT_BETWEEN_SCAN_PERIOD = 5;

	/**
	 * Thresholds for fromDistance, in the units of Beacon.getDistance. Each comparison is strictly
	 * greater-than.
	 */
	private static final double PROXIMITY_THREASHOLD_NEAR = 0.5; 
	private static final double PROXIMITY_THREASHOLD_FAR = 5;
	private static final double PROXIMITY_THREASHOLD_IMMEDIATE = 0;


	/**
	 * marks the root folder of every configured beacon repository for prefetch
	 * and refreshes its children (fetch data from repository into cache)
	 */
	public static void requestLoadHeaderInformation() {
		// Does nothing unless nearby documents are enabled and at least one region is configured.
		// Repository ids the factory cannot resolve are skipped without a log entry.
		if (shouldMonitor() && INSTANCE != null) {
			SettingsManager settingsManager = SettingsManager.getInstance();
			String[] beaconRepositories = settingsManager.getBeaconRepositories();
			for (String repositoryId : beaconRepositories) {
				McmRepository repository = McmRepositoryFactory.getRepository(repositoryId);
				if (repository != null) {
					McmFolder rootFolder = repository.getRootFolder();
					if (rootFolder != null) {
						setPrefetch(rootFolder);
						rootFolder.refreshChildren(true, true);
					} else {
						logger.warn("Found Repository in beacon settings which cannot be accessed");
					}
				}
			}
		}
	}

	/**
	 * Reads only the first property with the prefetch id. The value goes through String.valueOf
	 * and then Boolean.valueOf, so only a case-insensitive "true" counts. A null value becomes
	 * "null" and gives false, as do missing properties.
	 */
	public static boolean isPrefetch(McmObject mcmObject) {
		McmObjectProperties properties = mcmObject.getProperties();
		boolean result = false;
		if (properties != null) {
			for (McmObjectProperty prop : properties.getProperties()) {
				if (PROPERTY_ID__PREFETCH.equals(prop.getId())) {
					result = Boolean.valueOf(String.valueOf(prop
							.getValue()));
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Appends a new prefetch property on every call and does not replace an existing one.
	 * isPrefetch only reads the first such property. The properties container is created when
	 * absent, and update() is called after the change.
	 */
	public static void setPrefetch(McmObject mcmObject) {
		McmObjectProperties properties = mcmObject.getProperties();
		if (properties == null) {
			properties = new McmObjectPropertiesImpl();
			mcmObject.setProperties(properties);
		}
		McmObjectPropertyImpl prefetchProp = new McmObjectPropertyImpl();
		prefetchProp.setId(PROPERTY_ID__PREFETCH);
		prefetchProp.setValue(true);
		properties.getProperties().add(prefetchProp);
		mcmObject.update();
	}

	/**
	 * For each object id configured for the region, resolves a repository id, then the repository,
	 * then an identifier, then the object. An entry whose repository, identifier or object cannot
	 * be found is logged and left out. The list keeps the order of the settings.
	 */
	public static List<McmObject> getMcmObjectsForRegion(String regionId) {
		SettingsManager settingsManager = SettingsManager.getInstance();
		List<McmObject> result = new ArrayList<McmObject>();
		String[] beaconObjects = settingsManager.getBeaconObjects(regionId);
		for (String objectID : beaconObjects) {
			String repositoryIDKey = regionId + String.format(Locale.ENGLISH, SETTINGS_PARAM___OBJECT_N_REPOSITORY, objectID);
			String repoId = settingsManager.getString(repositoryIDKey);
			if (null == repoId) {
				logger.debug("No repository ID found for " + repositoryIDKey);
				break;
			}
			McmRepository repository = McmRepositoryFactory.getRepository(repoId);
			if (null == repository) {
				logger.debug("No repository found for " + repoId);
			}
			else {
				String identifierKey = regionId + String.format(Locale.ENGLISH, SETTINGS_PARAM___OBJECT_N_IDENTIFIER, objectID);
				String objectId = settingsManager.getString(identifierKey);
				if (null == objectId) {
					logger.debug("No identifier found for " + identifierKey);
				}
				else {
					McmObject mcmObject = repository.getMcmObject(objectId);
					if (null == mcmObject) {
						logger.debug("No object found for " + objectId);
					} else {
						result.add(mcmObject);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collecting into a HashSet merges objects shared by several regions, going by McmObject
	 * equality.
	 */
	public static Set<McmObject> getMcmObjectsForRegions(Collection<Region> regions) {
		Set<McmObject> result = new HashSet<McmObject>();
		for (Region region : regions) {
			result.addAll(getMcmObjectsForRegion(region.getUniqueId()));
		}
		return result;
	}
	
	/**
	 * Returns a read-only view of the live set, not a copy, so later changes show through.
	 */
	public static Set<String> getMonitoredRegions() {
	    return Collections.unmodifiableSet(INSTANCE.monitoredRegions);
	}

	public static Set<McmObject> getMcmObjectsForRegionIds(Collection<String> regionIds) {
		Set<McmObject> result = new HashSet<McmObject>();
		for (String regionId : regionIds) {
			result.addAll(getMcmObjectsForRegion(regionId));
		}
		return result;
	}

	/**
	 * Subscribers, guarded by locking the set itself. They stay registered across stopMonitor and
	 * stopRanging and are only cleared by shutdown.
	 */
	private final Set<MonitorNotifier> monitorNotifiers = new HashSet<BeaconUtils.MonitorNotifier>();
	private Set<String> monitoredRegions = new HashSet<String>();

	private final Set<RangeNotifier> rangingNotifiers = new HashSet<BeaconUtils.RangeNotifier>();

	/**
	 * Set by initialize once beacons are available. A null value makes isInitialized false.
	 */
	private BeaconConsumer mConsumer;

	private BeaconManager mBeaconManager;

	/**
	 * Region cache filled by getRegions. Every shown call passes forceLoad false, so the first
	 * load is reused.
	 */
	private ArrayList<Region> regionsOfInterest;

	/**
	 * Single adapter registered with the library as both monitor and range notifier. isRanging
	 * compares against it.
	 */
	private Notifier mNotifier;

	/**
	 * Survives shutdown, so re-initializing does not add the beacon layouts to the library's
	 * parser list a second time.
	 */
	private boolean beaconManagerConfigured;

	private BeaconUtils() {

	}

	/**
	 * Monitoring starts here only if the service is already bound. Otherwise ensureInitialized has
	 * just requested the bind, and onBeaconServiceConnect attaches the subscriber. If beacons are
	 * unavailable, the subscriber stays registered but receives nothing.
	 */
	public static void startMonitor(MonitorNotifier monitorNotifier) {
		logger.debug("startMonitor");
		synchronized (INSTANCE.monitorNotifiers) {
			INSTANCE.monitorNotifiers.add(monitorNotifier);
		}
		if (ensureInitialized()) {
			INSTANCE.attachMonitorNotifier();
		}
	}

	/**
	 * Stops library monitoring of every region but leaves the monitor notifier set, so
	 * resumeMonitor can restart it.
	 */
	private void pauseMonitor() {
		logger.debug("pauseMonitor");
		if (mBeaconManager != null) {
			synchronized (mBeaconManager) {
				Collection<Region> monitoredRegions = mBeaconManager
						.getMonitoredRegions();
				for (Region region : monitoredRegions) {
					try {
						mBeaconManager.stopMonitoringBeaconsInRegion(region);
					} catch (RemoteException e) {
						logger.error(
								"Error during stop monitoring for region "
										+ region, e);
					}
				}
			}
		}
	}

	/**
	 * Clears the monitor notifier before stopping regions. Because resumeMonitor requires a
	 * monitor notifier, a later stopRanging will not restart monitoring.
	 */
	public static void stopMonitor() {
		logger.debug("stopMonitor");
		synchronized (INSTANCE) {
			if (isInitialized()) {
				INSTANCE.mBeaconManager.setMonitorNotifier(null);
				INSTANCE.pauseMonitor();
			}
		}
	}

	/**
	 * Monitoring is paused before ranging is attached, all under the INSTANCE lock, so the two are
	 * not switched concurrently.
	 */
	public static void startRanging(RangeNotifier rangeNotifier) {
		logger.debug("startRanging");
		synchronized (INSTANCE) {
			INSTANCE.pauseMonitor();
			synchronized (INSTANCE.rangingNotifiers) {
				INSTANCE.rangingNotifiers.add(rangeNotifier);
			}
			if (ensureInitialized()) {
				INSTANCE.attachRangingNotifier();
			}
		}
	}

	/**
	 * After the ranged regions are stopped, resumeMonitor restarts monitoring only if a monitor
	 * notifier is still attached.
	 */
	public static void stopRanging() {
		logger.debug("stopRanging");
		synchronized (INSTANCE) {
			if (isInitialized()) {
				INSTANCE.mBeaconManager.setRangeNotifier(null);
				Collection<Region> rangedRegions = INSTANCE.mBeaconManager
						.getRangedRegions();
				for (Region region : rangedRegions) {
					try {
						INSTANCE.mBeaconManager
								.stopRangingBeaconsInRegion(region);
					} catch (RemoteException e) {
						logger.error(
								"Error during stop ranging for region "
										+ region, e);
					}
				}
				INSTANCE.resumeMonitor();
			}
		}
	}

	/**
	 * True only when the service is bound and the library's ranging notifier is this instance's
	 * mNotifier. Notifier does not override equals, so this is an identity check.
	 */
	public static boolean isRanging() {
		boolean ranging = false;
		if (isInitialized()) {
			synchronized (INSTANCE) {
				if (INSTANCE.mBeaconManager.isBound(INSTANCE.mConsumer)) {
					ranging = INSTANCE.mNotifier.equals(INSTANCE.mBeaconManager.getRangingNotifier());
				}
			}
		}
		return ranging;
	}

	/**
	 * Called from onBeaconServiceConnect while INSTANCE is already held. This keeps the lock
	 * order, because this method takes monitorNotifiers and then INSTANCE through
	 * attachMonitorNotifier.
	 */
	private void attachMonitorsIfNeeded() {
		synchronized (monitorNotifiers) {
			if (!monitorNotifiers.isEmpty()) {
				attachMonitorNotifier();
			}
		}
	}

	/**
	 * Synchronized on INSTANCE. Does nothing while unbound, and monitoring is only started when
	 * ranging is not active.
	 */
	private synchronized void attachMonitorNotifier() {
		if (mBeaconManager != null) {
			synchronized (mBeaconManager) {
				if (mBeaconManager.isBound(mConsumer)) {
					mBeaconManager.setMonitorNotifier(mNotifier);
					if (!isRanging()) {
						resumeMonitor();
					}
				}
			}
		}

	}

	/**
	 * Before restarting, each region id in monitoredRegions is reported as exited, so subscribers
	 * see left() before fresh enter callbacks arrive. The loop runs over an array snapshot, and
	 * each synthetic Region carries only the id.
	 */
	private void resumeMonitor() {
		logger.debug("resumeMonitor");
		if (mBeaconManager != null) {
			synchronized (INSTANCE) {
				synchronized (mBeaconManager) {
					if (mBeaconManager.getMonitoringNotifier() != null) {

						synchronized (INSTANCE.monitoredRegions) {
							String[] tmpMonitoredRegions = INSTANCE.monitoredRegions.toArray(new String[INSTANCE.monitoredRegions.size()]);
							for (String region : tmpMonitoredRegions) {
								mNotifier.didExitRegion(new Region(region, null, null, null));
							}
						}
						List<Region> regions = getRegions(false);
						for (Region region : regions) {
							try {
								mBeaconManager.startMonitoringBeaconsInRegion(region);
							} catch (RemoteException e) {
								logger.error("Cannot start monitoring for region " + region, e);
							}
						}
					}
				}
			}
		}
	}

	private void attachRangingIfNeeded() {
		synchronized (rangingNotifiers) {
			if (!rangingNotifiers.isEmpty()) {
				attachRangingNotifier();
			}
		}
	}

	/**
	 * Starting only when no region is ranged yet means repeated startRanging calls do not start
	 * ranging a region twice.
	 */
	private void attachRangingNotifier() {
		if (mBeaconManager != null) {
			synchronized (mBeaconManager) {
				if (mBeaconManager.isBound(mConsumer) && mBeaconManager.getRangedRegions().isEmpty()) {
					mBeaconManager.setRangeNotifier(mNotifier);
					List<Region> regions = getRegions(false);
					for (Region region : regions) {
						try {
							mBeaconManager.startRangingBeaconsInRegion(region);
						} catch (RemoteException e) {
							logger.error("Cannot start ranging for region " + region, e);
						}
					}
				}
			}
		}
	}

	/**
	 * Calling this also runs initialize, which creates the manager and consumer as a side effect
	 * but does not bind.
	 */
	public static boolean isSupported() {
		// BeaconUtils only works for API 18. Before API 18 it is always not supported.
		return Build.VERSION.SDK_INT < 18 ? false : INSTANCE.initialize();
	}

	/**
	 * Returns true only when the service is already bound. On the first call the bind is requested
	 * and false is returned, so callers skip attaching and leave it to onBeaconServiceConnect.
	 */
	private static boolean ensureInitialized() {
		synchronized (INSTANCE) {
			boolean ensureBound = false;
			if (INSTANCE.mBeaconManager == null || INSTANCE.mConsumer == null) {
				if (INSTANCE.initialize()) {
					ensureBound = ensureBound();
				}
			} else {
				ensureBound = ensureBound();
			}
			return ensureBound;
		}
	}

	private static boolean ensureBound() {
		synchronized (INSTANCE) {
			boolean bound;
			if (INSTANCE.mBeaconManager.isBound(INSTANCE.mConsumer)) {
				bound = true;
			} else {
				INSTANCE.mBeaconManager.bind(INSTANCE.mConsumer);
				bound = false;
			}
			return bound;
		}
	}

	/**
	 * Returns true at once when both the manager and the consumer exist, without checking
	 * availability again. If availability fails, the manager stays set but mConsumer stays null. A
	 * later call then repeats the check.
	 */
	private boolean initialize() {
		boolean result = true;
		final ApplicationManager context = ApplicationManager.getInstance();
		if (mBeaconManager != null) {
			if (mConsumer != null) {
				return result;
			}
		} else {
			mBeaconManager = BeaconManager.getInstanceForApplication(context);
			if (!beaconManagerConfigured) {
				configureBeaconManager();
				beaconManagerConfigured = true;
			}
		}

		try {
			if (!mBeaconManager.checkAvailability()) {
				logger.debug("Use of beacons not supported. abort");
				return false; // stop initialization
			}
		} catch (BleNotAvailableException e) {
			logger.warn("Attempt to use BLE failed. Abort initialization.", e);
			return false;
		}

		// Delegates service binding to the application context, so the binding is not tied to any
		// activity.
		mConsumer = new BeaconConsumer() {

			@Override
			public void unbindService(ServiceConnection conn) {
				context.unbindService(conn);
			}


			@Override
			public void onBeaconServiceConnect() {
				logger.debug("onBeaconServiceConnect");
				synchronized (BeaconUtils.INSTANCE) {
					Collection<Region> monitoredRegions = INSTANCE.mBeaconManager.getMonitoredRegions();
					for (Region region : monitoredRegions) {
						try {
							INSTANCE.mBeaconManager.stopMonitoringBeaconsInRegion(region);
						} catch (RemoteException e) {
							logger.error("Error during stop monitoring for region "+ region, e);
						}
					}
					Collection<Region> rangedRegions = INSTANCE.mBeaconManager.getRangedRegions();
					for (Region region : rangedRegions) {
						try {
							INSTANCE.mBeaconManager.stopRangingBeaconsInRegion(region);
						} catch (RemoteException e) {
							logger.error("Error during stop ranging for region "+ region, e);
						}
					}

					BeaconUtils.this.attachMonitorsIfNeeded();
					BeaconUtils.this.attachRangingIfNeeded();
				}
			}

			@Override
			public Context getApplicationContext() {
				return context;
			}

			@Override
			public boolean bindService(Intent service,
					ServiceConnection conn, int flags) {
				return context.bindService(service, conn, flags);
			}
		};
		mNotifier = new Notifier();
		return result;
	}

	@TargetApi(18)
	private void configureBeaconManager() {
		logger.debug("Configuring BeaconManager");
		mBeaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(DEFAULT_SCAN_PERIOD));
		mBeaconManager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(DEFAULT_BETWEEN_SCAN_PERIOD));
		List<BeaconParser> beaconParsers = mBeaconManager.getBeaconParsers();
		// Appends one parser for each BeaconLayout to the library's own parser list.
		for (BeaconLayout l : BeaconLayout.values()) {
			beaconParsers.add(new BeaconParser()
			.setBeaconLayout(l.layout));
		}
	}

	/**
	 * Pause in seconds, for example 10 becomes 10000 ms. Does nothing before initialize has
	 * created the manager.
	 */
	public static void setBetweenScanPeriod (int pause) {
		if (INSTANCE != null && INSTANCE.mBeaconManager != null) {
			INSTANCE.mBeaconManager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis((long)pause));
		}
	}
	
	/**
	 * AltBeacon BeaconParser layouts. m gives the matched byte range and value, and each i is an
	 * identifier field: a 16-byte one followed by two 2-byte ones, matching the uuid, major and
	 * minor of a Region. p is the power byte and d a data field.
	 */
	private enum BeaconLayout {

		// IBeacon
		BEACONINSIDE("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"),
		PIBEACON("m:2-3=bf16,i:4-19,i:20-21,i:22-23,p:24-24")
		;
		private String layout;
		BeaconLayout(String layout) {
			this.layout = layout;
		}
	}
	
	/**
	 * True after a successful initialize, even while the service is not yet bound.
	 */
	public static boolean isInitialized() {
		return INSTANCE != null && INSTANCE.mBeaconManager != null && INSTANCE.mConsumer != null;
	}
	
	/**
	 * decide if beacon monitoring should be active or not
	 */
	public static boolean shouldMonitor() {
		SettingsManager settingsManager = SettingsManager.getInstance();
		return settingsManager.getBool("enable.nearby.documents") && settingsManager.getBeaconRegions().length > 0;
	}
	
	@TargetApi(18)
	private List<Region> getRegions(boolean forceLoad) {
		if (forceLoad || null == regionsOfInterest) {
			SettingsManager settingsManager = SettingsManager.getInstance();
			regionsOfInterest = new ArrayList<Region>(10);
			String[] beaconRegions = settingsManager.getBeaconRegions();
			for (String regionID : beaconRegions) {
				String objectRegion = SETTINGS_PARAM__OBJECT_REGION + regionID;
				String uuidString = settingsManager.getString(objectRegion + SETTINGS_PARAM__REGION_UUID);
				if (uuidString != null && !uuidString.isEmpty()) {
					String majorString = settingsManager.getString(objectRegion + SETTINGS_PARAM__REGION_MAJOR);
					String minorString = settingsManager.getString(objectRegion + SETTINGS_PARAM__REGION_MINOR);
					try {
						Identifier uuid = Identifier.parse(uuidString);
						Identifier major = majorString != null ? Identifier.parse(majorString) : null;
						Identifier minor = minorString != null ? Identifier.parse(minorString) : null;
						Region region = new Region(objectRegion, uuid, major, minor);
						regionsOfInterest.add(region);
					} catch (NumberFormatException e) {
						logger.info("Found invalid objectRegion configuraiton", e);
					}
				}
			}

		}
		return regionsOfInterest;
	}

	/**
	 * stopMonitor runs first so the resumeMonitor inside stopRanging does not restart monitoring.
	 * The cleared subscriber sets mean a later start begins from scratch. The region cache and
	 * beaconManagerConfigured are kept.
	 */
	public static void shutdown() {
		synchronized (INSTANCE) {
			if (isInitialized()) {
				stopMonitor();
				stopRanging();
				if (INSTANCE.mBeaconManager != null) {
					INSTANCE.mBeaconManager.unbind(INSTANCE.mConsumer);
					INSTANCE.mBeaconManager = null;
				}
				INSTANCE.mConsumer = null;
				INSTANCE.mNotifier = null;
				INSTANCE.rangingNotifiers.clear();
				INSTANCE.monitorNotifiers.clear();
				INSTANCE.monitoredRegions.clear();
			}
		}
	}
	
	/**
	 * Forwards each library callback to every subscriber while holding that subscriber set's lock,
	 * passing only the region's unique id for monitor events. Subscribers therefore run on the
	 * library's callback thread.
	 */
	private class Notifier implements org.altbeacon.beacon.RangeNotifier, org.altbeacon.beacon.MonitorNotifier {

		@Override
		public void didDetermineStateForRegion(int state, Region region) {
			//noop
		}

		@Override
		public void didEnterRegion(Region region) {
			logger.debug("didEnterRegion "+region);

			synchronized (monitorNotifiers) {
				for (MonitorNotifier n : monitorNotifiers) {
					n.entered(region.getUniqueId());
				}
			}
		}

		@Override
		public void didExitRegion(Region region) {
			logger.debug("didExitRegion "+region);
			synchronized (monitorNotifiers) {
				for (MonitorNotifier n : monitorNotifiers) {
					n.left(region.getUniqueId());
				}
			}
		}

		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
				Region region) {
			logger.debug("didRangeBeaconsInRegion "+region+", has "+beacons.size()+" beacons");
			synchronized (rangingNotifiers) {
				for (RangeNotifier n: rangingNotifiers) {
					n.didRangeBeaconsInRegion(beacons, region);
				}
			}
		}
	};

	/**
	 * getVisibleRegions returns the live shared set, while getMonitoredRegions wraps the same set
	 * read-only.
	 */
	public static abstract class MonitorNotifier {
		public abstract void entered(String regionID);
		public abstract void left(String regionID);
		public int getRegionsCount() {
			return INSTANCE.monitoredRegions.size();
		}
		public Set<String> getVisibleRegions() {
			return INSTANCE.monitoredRegions;
		}


	}

	public static abstract class RangeNotifier {
		public abstract void didRangeBeaconsInRegion(
				Collection<Beacon> beacons,
				Region region);
	}
	
	/**
	 * Appends new distance and proximity properties on every call without replacing earlier ones,
	 * creating the container if absent. It returns the same object. Unlike setPrefetch, it does
	 * not call update().
	 */
	public static McmObject enrichMcmObject(McmObject mcmObject, Beacon beacon) {
		double distance = beacon.getDistance();
		McmObjectPropertyImpl distanceProperty = new McmObjectPropertyImpl ();
		distanceProperty.setId(BeaconUtils.PROPERTY_ID__BEACON_DISTANCE);
		distanceProperty.setValue(distance);
		Proximity proximity = fromDistance(distance);
		McmObjectPropertyImpl proximityProperty = new McmObjectPropertyImpl();
		proximityProperty.setId(BeaconUtils.PROPERTY_ID__BEACON_PROXIMITY);
		proximityProperty.setValue(proximity);
		McmObjectProperties mcmProperties = mcmObject.getProperties();
		if (null == mcmProperties) {
			mcmProperties = new McmObjectPropertiesImpl ();
			mcmObject.setProperties(mcmProperties);
		}
		List<McmObjectProperty> properties = mcmProperties.getProperties();
		properties.add(distanceProperty);
		properties.add(proximityProperty);
		return mcmObject;
	}
	
	/**
	 * Examples: 7.0 gives Far, exactly 5 gives Near, 2.0 gives Near, 0.3 gives Immediate, and 0 or
	 * a negative value gives Unknown.
	 */
	public final static Proximity fromDistance(double distance) {
		return distance > PROXIMITY_THREASHOLD_FAR ? Proximity.Far
		: distance > PROXIMITY_THREASHOLD_NEAR ? Proximity.Near
				: distance > PROXIMITY_THREASHOLD_IMMEDIATE ? Proximity.Immediate
 : Proximity.Unknown;
	}
}
