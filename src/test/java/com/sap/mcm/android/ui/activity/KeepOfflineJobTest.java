/*
 * The first test keeps Welcome.txt offline, changes it on the server, then offline renames
 * Projects and creates a folder, and back online runs the sync service by hand and waits for all
 * three changes. The second keeps Projects offline and checks that a document added there on the
 * server appears after a refresh.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.answerDialog;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job "Keep offline": a document kept offline is stored encrypted on the device; the background
 * sync, started when the main screen pauses, brings a server change in, and a rename and a new
 * folder made offline reach the server once the network is back.
 */
@RunWith(FreshProcessRunner.class)
public class KeepOfflineJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void keptOfflineDocumentIsSyncedAndOfflineChangesReachTheServer() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View list = main.findViewById(R.id.content_frame);
		longPressRow(list, "Welcome.txt");
		tapActionModeItem(main, R.id.menu_enable_offline);
		tapMenuEntry(main, "Synced Documents");
		// The size shown in Synced Documents appears once the kept document is on the device.
		waitForText(list, "159 B");

		String changed = "Changed on the server, a longer text than before.";
		((Document) alice().getObjectByPath("/alice/Welcome.txt")).setContentStream(new ContentStreamImpl("Welcome.txt", null,
				"text/plain", new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8))), true);

		ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		// From here the app sees no network, so the following rename and create stay on the
		// device.
		setNetwork(main, network, null);
		tapMenuEntry(main, "My Documents");
		longPressRow(list, "Projects");
		tapActionModeItem(main, R.id.menu_rename);
		answerDialog(R.id.rename_text, "Plans");
		shadowOf(main).clickMenuItem(R.id.menu_create);
		answerDialog(R.id.create_folder_name, "Offline");
		// The folder made offline must not have reached the server yet.
		assertFalse(alice().existsPath("/alice/Offline"));

		// Back online, the main screen pauses and the host runs the sync service it started.
		setNetwork(main, network, online);
		// Calls the activity's pause through reflection, which starts the sync service.
		ReflectionHelpers.callInstanceMethod(main, "performPause");
		// The host records the started service's intent instead of running it.
		Intent sync = shadowOf(main.getApplication()).getNextStartedService();
		// Runs the service with that intent: flags 0 and start id 1.
		Robolectric.buildService(BackgroundSyncService.class, sync).create().startCommand(0, 1);
		// Both offline changes must reach the server, the rename as /alice/Plans.
		waitFor(() -> alice().existsPath("/alice/Plans") && alice().existsPath("/alice/Offline"));
		// Each retry reopens Synced Documents so the list reloads, until the changed document's
		// new size shows.
		waitFor(() -> {
			tapMenuEntry(main, "Synced Documents");
			// 49 B is the length of the changed text: 49 ASCII characters, one byte each in UTF-8.
			return HostActivities.visibleTexts(list).contains("49 B");
		});
		// The synced content is on the device but must not appear as plain text in any file.
		assertFalse(deviceHolds(main, changed));
	}

	@Test
	public void newServerDocumentInAFolderKeptOfflineJoinsSyncedDocuments() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View list = main.findViewById(R.id.content_frame);
		longPressRow(list, "Projects");
		tapActionModeItem(main, R.id.menu_enable_offline);
		tapMenuEntry(main, "Synced Documents");
		waitForText(list, "Project plan.txt");
		DocServer.addDocument(alice(), "/alice/Projects", "Budget.txt", "text/plain", "budget");
		tapOptionsItem(main, R.id.menu_refresh);
		waitForText(list, "Budget.txt");
	}

	/**
	 * Sets the active network, broadcasts the connectivity change so the app learns of it, and
	 * runs pending main-looper work before returning.
	 */
	private static void setNetwork(MainActivity main, ShadowConnectivityManager network, NetworkInfo active) {
		network.setActiveNetworkInfo(active);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** Whether any file of the app on the device holds the text in plain. */
	private static boolean deviceHolds(MainActivity main, String text) throws Exception {
		// Walks every file below the app's data directory; try-with-resources closes the walk.
		try (Stream<Path> files = Files.walk(Paths.get(main.getApplicationInfo().dataDir))) {
			return files.filter(Files::isRegularFile).anyMatch(file -> {
				try {
					// ISO-8859-1 maps each byte to one character, so any file decodes without
					// failing and plain ASCII text is found as written.
					return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(text);
				} catch (Exception e) {
					// A file that cannot be read counts as not holding the text.
					return false;
				}
			});
		}
	}

	/**
	 * A new session as alice on mydocuments per call, so each read sees the server's current
	 * state.
	 */
	private Session alice() {
		return server.session("alice", "alice123", "mydocuments");
	}
}
