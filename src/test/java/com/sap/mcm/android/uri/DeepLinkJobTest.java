package com.sap.mcm.android.uri;

import static com.sap.mcm.android.host.JobSteps.actionModeMenu;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job "Deep links": another app opens a link of the app's scheme (configure, select, open), as
 * alice against the document server stand-in.
 */
@RunWith(FreshProcessRunner.class)
public class DeepLinkJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void configureLinkOnAFreshInstallAsksAndFillsTheServer() throws Exception {
		Activity login = openLink("configure?server.url=" + Uri.encode(server.url()));
		assertEquals(login.getString(R.string.text_confirm_fresh_configurations, server.url()),
				tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(1));
		assertEquals(server.url(), ((EditText) login.findViewById(R.id.edit_server)).getText().toString());
	}

	@Test
	public void linksOnAConfiguredAppSelectOpenOrSayWhyNot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		loginAs(server.url(), "alice", "alice123");
		openLink("configure?server.url=" + Uri.encode(server.url()));
		assertEquals(app.getString(R.string.text_client_already_configured), tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));

		// A path inside My Documents: the app asks the server for /ALICE/projects.
		Activity screen = openLink("select?rep=mydocuments&path=/Projects");
		waitFor(() -> actionModeMenu(screen) != null);
		assertTrue(HostActivities.visibleTexts(screen.findViewById(R.id.content_frame)).contains("Projects"));

		// A path from the home folder; this host has no app for text, which the app then says.
		Activity opened = openLink("open?rep=mydocuments&path=/alice/Projects/Project%20plan.txt");
		waitFor(() -> dialogShows(app.getString(R.string.error_no_external_viewer)));
		assertTrue(HostActivities.visibleTexts(opened.findViewById(R.id.content_frame)).contains("Project plan.txt"));

		openLink("select?path=/alice/Projects");
		waitFor(() -> app.getString(R.string.error_could_not_process_url).equals(ShadowToast.getTextOfLatestToast()));
		openLink("bogus?rep=mydocuments&path=/Projects");
		waitFor(() -> app.getString(R.string.error_could_not_execute_action).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the app with a VIEW intent of the link, as another app does; returns the screen it reaches. */
	private static Activity openLink(String link) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URIConstants.MOBILEDOCS + "://v1/" + link));
		view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return HostActivities.runFrom(view);
	}

	private static boolean dialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && HostActivities.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
	}
}
