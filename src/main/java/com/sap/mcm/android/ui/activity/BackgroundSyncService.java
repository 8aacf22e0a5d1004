/*
 * Runs as an unbound background service that periodically refreshes repositories and synchronized
 * objects and requeues pending tasks through the RepositoryManager singleton, as long as the
 * session is authenticated and credentials are valid. Each start command replaces the timer, so
 * only one schedule runs at a time, and onDestroy cancels it.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.sync.RepositoryManager;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

/**
 * This is the Android service responsible for syncing the pushed documents at background.
 */
public class BackgroundSyncService extends Service {
	private static final Logger logger = LogManager.getLogger(BackgroundSyncService.class);
	/**
	 * The interval is five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private final int UPDATE_INTERVAL = 5 * 60 * 1000;
	private Timer timer = new Timer();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		logger.info("Starting the service");
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Read once per start command; the timer task reuses this captured value on every run
		// instead of asking again.
		final boolean isValid = ApplicationManager.getInstance()
				.isCredentialsValid();
		logger.info("Credentials Validity::" + isValid);
		if (!RepositoryManager.getInstance().isAuthenticated() || !isValid) {
			stopSelf();
			logger.info("stopped serviced because of invalid credentials");
		}
		// A cancelled Timer cannot take new tasks, so the old one is cancelled and a fresh one
		// created.
		timer.cancel();
		timer = new Timer();
		// The first run is immediate (delay 0), then one follows every UPDATE_INTERVAL; the sync
		// work is skipped while there is no network.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				logger.info("Pushed and Synced service running");
				if (RepositoryManager.getInstance().isAuthenticated()
						&& isValid) {
					if (ApplicationManager.getInstance().isNetworkConnected()) {
						RepositoryManager.getInstance().refreshRepositories();
						RepositoryManager.getInstance()
								.refreshSynchronizedObjects();
						RepositoryManager.getInstance().requeuePendingTasks(
								null, false);
					}
				} else {
					logger.info("stopped serviced because of invalid credentials");
					stopSelf();
				}
			}

		}, 0, UPDATE_INTERVAL);

		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

}
