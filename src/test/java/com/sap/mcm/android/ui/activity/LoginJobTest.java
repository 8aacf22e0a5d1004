/*
 * Exercises the login screen against the DocServer rule's server. Most tests start from
 * enterServer, which leaves the login activity with the server URL entered; they then type
 * credentials and press Login. A login counts as successful when toMain or loginAs reaches the
 * main screen and Welcome.txt appears in its content frame. Failure cases check the dialog text
 * and that no further activity was started. The OAuth test plays the browser's part itself over
 * HTTP, and the seed-data test installs a package and writes a properties file before the first
 * launch.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.enterServer;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.launch;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.toMain;
import static com.sap.mcm.android.host.JobSteps.type;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Login": from the launcher (first run) through the login screen, against the document
 * server stand-in that test.sh starts (-Dmcm.server.url); with a password, with OAuth, with the
 * device-management seed data, and cancelled while connecting.
 */
@RunWith(FreshProcessRunner.class)
public class LoginJobTest {

	/**
	 * Each test gets its own server, and its url() is what the app is pointed at.
	 */
	@Rule
	public DocServer server = new DocServer();

	@Test
	public void loginFromLauncherShowsTheRepositoriesAndMyDocuments() throws Exception {
		// The stand-in's settings require a passcode, so the login step sets the first one after the sync.
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		// waitForText returns the texts it saw in the content frame, so one list shows both
		// Welcome.txt and the Projects folder.
		assertTrue(waitForText(main.findViewById(R.id.content_frame), "Welcome.txt").contains("Projects"));
		// The menu opens through the button in the action bar's custom view; idle lets the menu's
		// contents lay out before they are read.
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
		// The login runs asynchronously, so the test waits for the error dialog to exist before
		// reading it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The expected message is the app's own string resource, not a literal, so the check
		// follows the resources.
		assertEquals(login.getString(R.string.error_login_authenticate_bad_user_or_password_or_server),
				tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		// A null here means no intent was started: the failed login moved neither to main nor to
		// passcode setup.
		assertNull(HostActivities.nextStarted());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.layout_username_password).isShown());
		assertTrue(login.findViewById(R.id.button_login).isShown());
	}

	@Test
	public void emptyUserOrPasswordShowsTheValidationMessage() throws Exception {
		Activity login = enterServer(server.url());
		// With both fields empty, only the username message appears; the password message shows
		// only once a username is typed.
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.error_login_username_required), tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		type(login, R.id.edit_username, "alice");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.error_login_password_required), tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		// Validation fails before any connection is made, so nothing was started.
		assertNull(HostActivities.nextStarted());
	}

	@Test
	public void oauthSignInShowsMyDocuments() throws Exception {
		LoginActivity login = enterServer(server.url());
		// With the OAuth box checked, Login starts the OAuth activity instead of checking a
		// password.
		login.findViewById(R.id.check_login_with_oauth).performClick();
		login.findViewById(R.id.button_login).performClick();
		Intent request = waitForStarted();
		// The started intent does not run by itself; building the activity from it with setup
		// creates, starts and resumes it.
		Activity oauth = Robolectric.buildActivity(OAuthLoginActivity.class, request).setup().get();

		// The host's browser: the user signs in on the authorize page the app loaded; the server's
		// redirect with the code reaches the app's WebViewClient.
		WebView web = (WebView) oauth.findViewById(R.id.webView);
		// The web view records the authorize URL but fetches nothing under Robolectric, so the
		// test posts the sign-in form to that URL itself.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header, which holds the code,
		// stay readable.
		signIn.setInstanceFollowRedirects(false);
		signIn.setDoOutput(true);
		try (OutputStream out = signIn.getOutputStream()) {
			out.write("username=alice&password=alice123".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, signIn.getResponseCode());
		// Handing the redirect target to the app's WebViewClient as a page start is how the app
		// receives the code.
		shadowOf(web).getWebViewClient().onPageStarted(web, signIn.getHeaderField("Location"), null);

		waitFor(oauth::isFinishing);
		ShadowActivity result = shadowOf(oauth);
		// The OAuth activity's result code and intent are passed back to login by hand, as the
		// result of the request intent.
		shadowOf(login).receiveResult(request, result.getResultCode(), result.getResultIntent());
		waitForText(toMain().findViewById(R.id.content_frame), "Welcome.txt");
	}

	@Test
	public void seedDataFillsTheServerThenTheUserName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The package and the seed file are both in place before the first launch below.
		PackageInfo agent = new PackageInfo();
		agent.packageName = "com.Android.Afaria";
		shadowOf(app.getPackageManager()).installPackage(agent);
		File seed = new File(app.getFilesDir(), "afaria/seeddata.properties");
		seed.getParentFile().mkdirs();
		// The file is written as key=value lines in ISO-8859-1, the encoding java.util.Properties
		// reads from a byte stream.
		Files.write(seed.toPath(), ("server.URL=" + server.url() + "\nserver.user=alice\n").getBytes(StandardCharsets.ISO_8859_1));

		final Activity login = launch();
		// The server field is filled asynchronously, so the test waits for it instead of checking
		// at once.
		waitFor(() -> ((TextView) login.findViewById(R.id.edit_server)).getText().toString().equals(server.url()));
		login.findViewById(R.id.button_login).performClick();
		// The first Login press only takes the server; the username and password fields appear
		// afterwards, with the seeded user already filled in.
		waitFor(() -> login.findViewById(R.id.layout_username_password).isShown());
		assertEquals("alice", ((TextView) login.findViewById(R.id.edit_username)).getText().toString());
	}

	@Test
	public void cancelWhileConnectingReturnsToLogInAndARetryLogsIn() throws Exception {
		final LoginActivity login = enterServer(server.url());
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "alice123");
		login.findViewById(R.id.button_login).performClick();
		// The connecting label is shown right after the click, so Cancel below is pressed while
		// the connection is still running.
		assertTrue(HostActivities.visibleTexts(login.getWindow().getDecorView()).contains(login.getString(R.string.label_connecting)));
		login.findViewById(R.id.button_cancel).performClick();
		waitFor(() -> login.findViewById(R.id.button_login).isShown());
		// After the cancel, nothing was started and the Login button is back.
		assertNull(HostActivities.nextStarted());

		// The credentials typed before the cancel are still in place, so a second press logs in
		// without retyping them.
		login.findViewById(R.id.button_login).performClick();
		waitForText(toMain().findViewById(R.id.content_frame), "Welcome.txt");
	}
}
