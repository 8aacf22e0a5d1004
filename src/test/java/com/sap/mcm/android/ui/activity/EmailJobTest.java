/*
 * Installs a mail app for SEND_MULTIPLE, selects two Corporate documents, and sends them offline
 * and then online by switching the shadowed network state. The online send is checked through the
 * intent the chooser starts: its action, the EXTRA_STREAM links in order, and the bytes each link
 * yields through the app's content resolver.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.installMailApp;
import static com.sap.mcm.android.host.JobSteps.waitForDialog;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.selectInCorporate;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job "E-mail": offline, documents not on the device give the alert; online, the two selected
 * documents go to the mail app the user picks as readable content:// links (SEND_MULTIPLE).
 */
@RunWith(FreshProcessRunner.class)
public class EmailJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void offlineGivesTheAlertThenTwoDocumentsGoToTheMailApp() throws Exception {
		// Registers an app for SEND_MULTIPLE with message/rfc822, so the chooser offers a "Mail"
		// row.
		installMailApp(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		View list = selectInCorporate(main, "Handbook.txt");
		tapRow(list, "Company Logo.png");

		// offline, documents that are not on the device cannot be sent
		ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
		// Kept so the same network can be restored after the offline step.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network and Wi-Fi disconnected, the app sees the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(main).clickMenuItem(R.id.menu_email);
		// tapDialogButton returns the alert's texts, which must include the offline error.
		assertTrue(tapDialogButton(DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.error_cannot_perform_action_when_offline)));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		shadowOf(main).clickMenuItem(R.id.menu_email);
		// The chooser dialog is found by its "Mail" row and that row is tapped.
		tapRow(waitForDialog("Mail"), "Mail");
		// The chooser's tap started the intent the mail app would receive.
		Intent sent = HostActivities.nextStarted();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		List<Uri> links = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Company Logo.png comes first although Handbook.txt was selected first.
		assertEquals("[Company Logo.png, Handbook.txt]", Arrays.asList(links.get(0).getLastPathSegment(), links.get(1).getLastPathSegment()).toString());
		Document handbook = (Document) server.session("alice", "alice123", "corporate").getObjectByPath("/Corporate/Handbook.txt");
		// The handbook's link must yield exactly the bytes the server stores.
		assertArrayEquals(handbook.getContentStream().getStream().readAllBytes(), read(main, links.get(1)));
		// The logo's link is checked only by its length, 79 bytes.
		assertEquals(79, read(main, links.get(0)).length);
	}

	/**
	 * Opens the link through the app's content resolver and reads all of it; try-with-resources
	 * closes the stream.
	 */
	private static byte[] read(MainActivity main, Uri link) throws Exception {
		try (InputStream in = main.getContentResolver().openInputStream(link)) {
			return in.readAllBytes();
		}
	}
}
