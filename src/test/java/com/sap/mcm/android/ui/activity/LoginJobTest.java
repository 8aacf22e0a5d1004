package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.enterServer;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.type;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Login": from the launcher (first run) through the login screen, against the document
 * server stand-in that test.sh starts (-Dmcm.server.url).
 */
@RunWith(FreshProcessRunner.class)
public class LoginJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void loginFromLauncherShowsTheRepositoriesAndMyDocuments() throws Exception {
		// The stand-in's settings require a passcode, so the login step sets the first one after the sync.
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		assertTrue(waitForText(main.findViewById(R.id.content_frame), "Welcome.txt").contains("Projects"));
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		idle();
		// On a 1.2 server the app names the Public repository "Shared".
		assertEquals(Arrays.asList("My Documents", "Corporate", "Shared", "Synced Documents"),
				HostActivities.visibleTexts(main.findViewById(R.id.menu_frame)));
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorAndStaysOnLogin() throws Exception {
		Activity login = enterServer(server.url());
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "wrong");
		login.findViewById(R.id.button_login).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(login.getString(R.string.error_login_authenticate_bad_user_or_password_or_server),
				tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		assertNull(HostActivities.nextStarted());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.layout_username_password).isShown());
		assertTrue(login.findViewById(R.id.button_login).isShown());
	}

	@Test
	public void emptyUserOrPasswordShowsTheValidationMessage() throws Exception {
		Activity login = enterServer(server.url());
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.error_login_username_required), tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		type(login, R.id.edit_username, "alice");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.error_login_password_required), tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		assertNull(HostActivities.nextStarted());
	}
}
