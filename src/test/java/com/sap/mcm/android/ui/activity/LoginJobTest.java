package com.sap.mcm.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Login": from the launcher (first run) through the login screen, against the document
 * server stand-in that test.sh starts (-Dmcm.server.url).
 */
@RunWith(FreshProcessRunner.class)
public class LoginJobTest {

	@Test
	public void loginFromLauncherShowsTheRepositoriesAndMyDocuments() throws Exception {
		Activity login = launchAndEnterServer();
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "alice123");
		login.findViewById(R.id.button_login).performClick();
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = HostActivities.nextStarted()) != null;
			}
		});
		// The stand-in's settings require a passcode, so the app asks for the first one after the sync.
		Activity passcode = HostActivities.runFrom(started[0]);
		assertTrue(passcode.getClass().getName(), passcode instanceof PasscodeInitializeActivity);
		type(passcode, R.id.edit_passcode, "2468");
		type(passcode, R.id.edit_passcode_reenter, "2468");
		passcode.findViewById(R.id.button_set_passcode).performClick();

		final Activity main = HostActivities.runFrom(HostActivities.nextStarted());
		assertTrue(main.getClass().getName(), main instanceof MainActivity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return HostActivities.visibleTexts(main.findViewById(R.id.content_frame)).contains("Welcome.txt");
			}
		});
		assertTrue(HostActivities.visibleTexts(main.findViewById(R.id.content_frame)).contains("Projects"));
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// On a 1.2 server the app names the Public repository "Shared".
		assertEquals(Arrays.asList("My Documents", "Corporate", "Shared", "Synced Documents"),
				HostActivities.visibleTexts(main.findViewById(R.id.menu_frame)));
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorAndStaysOnLogin() throws Exception {
		final Activity login = launchAndEnterServer();
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "wrong");
		login.findViewById(R.id.button_login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		assertEquals(login.getString(R.string.error_login_authenticate_bad_user_or_password_or_server), tapAlertOk());
		assertNull(HostActivities.nextStarted());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.layout_username_password).isShown());
		assertTrue(login.findViewById(R.id.button_login).isShown());
	}

	@Test
	public void emptyUserOrPasswordShowsTheValidationMessage() throws Exception {
		Activity login = launchAndEnterServer();
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.error_login_username_required), tapAlertOk());
		type(login, R.id.edit_username, "alice");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.error_login_password_required), tapAlertOk());
		assertNull(HostActivities.nextStarted());
	}

	/** Starts the app from the launcher, types the stand-in's URL and taps Next, as a user would. */
	private static Activity launchAndEnterServer() throws Exception {
		String url = System.getProperty("mcm.server.url");
		assertNotNull("-Dmcm.server.url must name the document server stand-in (test.sh starts it)", url);
		Application app = RuntimeEnvironment.getApplication();
		final Activity login = HostActivities.runFrom(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(login.getClass().getName(), login instanceof LoginActivity);
		type(login, R.id.edit_server, url);
		login.findViewById(R.id.button_login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.layout_username_password).isShown();
			}
		});
		return login;
	}

	private static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.requestFocus();
		edit.setText(text);
	}

	/** The message of the alert shown, after tapping its OK. */
	private static String tapAlertOk() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert != null && alert.isShowing());
		List<String> texts = HostActivities.visibleTexts(alert.getWindow().getDecorView());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		ShadowDialog.reset();
		return texts.get(0);
	}

	/** Runs the main looper, while the app's background threads work, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
