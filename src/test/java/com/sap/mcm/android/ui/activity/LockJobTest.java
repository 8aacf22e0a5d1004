/*
 * Drives the app through its lock flows, with each test logging in against the document server
 * that the DocServer rule provides. A test reaches the lock screen in one of three ways: the Lock
 * menu item, confirming exit and relaunching, or firing the idle alarm after a background stop. It
 * then unlocks with JobSteps.unlockWith. The failed-attempt counter is read from the lock screen's
 * visible texts after each error dialog. That is why each wrong entry is followed by tapping the
 * dialog's positive button before the next entry.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.PASSCODE;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.launch;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.unlockWith;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job "Lock": the lock screen after Lock (menu), on exit and after the idle timeout, and the wipe
 * after too many failed attempts, against the stand-in test.sh started (passcode required, timeout
 * 300 s, at most 10 failed attempts).
 */
@RunWith(FreshProcessRunner.class)
public class LockJobTest {

	/**
	 * Each test gets its own server, and server.url() is what every login step here is pointed at.
	 */
	@Rule
	public DocServer server = new DocServer();

	@Test
	public void lockNowTakesOnlyTheRightPasscodeBackToMyDocuments() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		shadowOf(main).clickMenuItem(R.id.menu_lock);
		// The Lock menu only starts an intent; runFrom builds and runs the passcode activity so
		// the test can type into it.
		Activity lock = HostActivities.runFrom(waitForStarted());
		// An empty entry still counts as a failed attempt: the counter reaches 1 of 10, although
		// its message differs from the wrong-passcode one.
		unlockWith(lock, "");
		assertEquals("Enter your passcode.", tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		assertTrue(HostActivities.visibleTexts(lock.getWindow().getDecorView()).contains("Failed attempts: 1 of 10"));
		unlockWith(lock, "1357");
		assertEquals("The passcode is incorrect.", tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		assertTrue(HostActivities.visibleTexts(lock.getWindow().getDecorView()).contains("Failed attempts: 2 of 10"));
		unlockWith(lock, PASSCODE);
		// Only the right passcode finishes the lock screen; the next started intent is the main
		// screen again, showing My Documents.
		assertTrue(lock.isFinishing());
		waitForText(HostActivities.runFrom(waitForStarted()).findViewById(R.id.content_frame), "Welcome.txt");
	}

	@Test
	public void exitWithConfirmOnExitLocksTheAppForTheNextStart() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		// Confirm on exit is on from the start.
		main.onBackPressed();
		// The dialog's texts come back in the order title, message, No, Yes; tapping Yes exits the
		// app, and that exit is what locks the next start.
		assertEquals(Arrays.asList("Exit", "Do you want to exit the app?", "No", "Yes"), tapDialogButton(DialogInterface.BUTTON_POSITIVE));
		// launch starts the app afresh from the launcher; because the app is locked, its first
		// activity is the passcode screen rather than login or main.
		Activity lock = launch();
		assertTrue(lock instanceof PasscodeUnlockActivity);
		unlockWith(lock, PASSCODE);
		waitForText(HostActivities.runFrom(waitForStarted()).findViewById(R.id.content_frame), "Welcome.txt");
	}

	@Test
	@Config(instrumentedPackages = "com.sap.mcm.android.app") // the app's clock is the host's clock
	public void idleTimeoutInTheBackgroundLocksTheApp() throws Exception {
		// Logs in with explicit credentials instead of loginAsAlice; the steps below need only a
		// logged-in main screen.
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// Pausing and stopping main by hand puts the app in the background, which is when the
		// alarm checked below must already be scheduled.
		host.callActivityOnPause(main);
		host.callActivityOnStop(main);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// The alarm is taken before the clock moves, so the trigger time checked below is the one
		// set at the stop.
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// passcode.timeout=300: the app's alarm is due 300 s after the user left.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(299));
		// At 299 s the alarm is not yet due; after 2 s more (301 s in all) it is, which bounds the
		// trigger to between 299 and 301 s after the stop.
		assertTrue(alarm.getTriggerAtMs() > ShadowSystem.currentTimeMillis());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		assertTrue(alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis());
		// Robolectric does not fire alarms as its clock advances; fireAlarm delivers the alarm's
		// intent, and idle lets the app handle it.
		alarms.fireAlarm(alarm);
		idle();
		// Bringing main back to the foreground is what makes the lock screen start.
		host.callActivityOnRestart(main);
		host.callActivityOnStart(main);
		host.callActivityOnResume(main);
		Activity lock = HostActivities.runFrom(waitForStarted());
		assertTrue(lock instanceof PasscodeUnlockActivity);
		unlockWith(lock, PASSCODE);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void tenFailedAttemptsWipeTheData() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		shadowOf(main).clickMenuItem(R.id.menu_lock);
		Activity lock = HostActivities.runFrom(waitForStarted());
		// The database exists before the attempts, so its absence at the end shows a wipe rather
		// than a database that was never made.
		assertTrue(Arrays.asList(lock.databaseList()).contains("MobileDocuments"));
		// Nine wrong entries, attempts 1 to 9, each with its error dialog dismissed; the tenth
		// entry, below, reaches the limit of 10.
		for (int attempt = 1; attempt < 10; attempt++) {
			unlockWith(lock, "1357");
			tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		unlockWith(lock, "1357");
		assertEquals("Too many failed attempts. All data of the app has been removed from this device.",
				tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		// After the wipe the lock screen finishes, and MobileDocuments is gone from the database
		// list.
		assertTrue(lock.isFinishing());
		assertFalse(Arrays.asList(lock.databaseList()).contains("MobileDocuments"));
	}
}
