/*
 * Exercises the settings screen opened from the main screen after login, against a DocServer rule
 * started with its default arguments. Each test uses the JobSteps helpers to tap rows, flip
 * switches and answer dialogs. It then checks what the screen shows, which intents were started,
 * what was stored, or where files moved. The h2000dp qualifier sets a 2000dp screen height for the
 * whole class.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.openSettings;
import static com.sap.mcm.android.host.JobSteps.switchOfRow;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.dialog.WaitDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Job "Settings": the settings screen from the main screen's menu, against the stand-in test.sh
 * started (its settings allow a cellular file size limit of at most 10 MB).
 */
@RunWith(FreshProcessRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsJobTest {

	/**
	 * No arguments are passed, and the class comment ties this start to the server's 10 MB
	 * cellular limit.
	 */
	@Rule
	public DocServer server = new DocServer();

	@Test
	public void cellularFileSizeLimitRowShowsTheNewLimitAndRefusesOneAboveTheServers() throws Exception {
		Activity settings = openSettings(loginAs(server.url(), "alice", "alice123"));
		tapRow(settings.findViewById(android.R.id.list), "Network Usage");
		View list = settings.getWindow().getDecorView();
		// The limit applies only while sync over cellular is off.
		tapRow(list, "Sync over cellular network");
		// Before any change, the row shows the server's 10 MB limit.
		waitForText(list, "10 MB");
		// 5 is within the 10 MB limit, so after OK the row shows "5 MB".
		assertEquals("5 MB", enterFileSizeLimit(list, "5"));
		// 25 is above 10, so the row keeps the earlier "5 MB" and a toast states the maximum.
		assertEquals("5 MB", enterFileSizeLimit(list, "25"));
		assertEquals("The limit can be at most 10 MB.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchesKeepTheirStateAndTakeEffect() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		Activity settings = openSettings(main);
		// States follow the order of SWITCHES: extensions shown, confirm on exit, nearby documents
		// off, network usage on.
		assertEquals(Arrays.asList(true, true, false, true), switchStates(settings));
		// One click on each switch flips it, which gives the inverted list expected at the end.
		for (String row : SWITCHES) {
			switchOfRow(settings.findViewById(android.R.id.list), row).performClick();
		}
		settings.finish();
		// The result code 100 is handed to main through its shadow, so main acts on the changed
		// settings the same way as when returning from settings.
		shadowOf(main).receiveResult(settings.getIntent(), 100, null);
		waitForText(main.findViewById(R.id.content_frame), "Welcome");
		// With file extensions off, the welcome document shows as "Welcome" and not as
		// "Welcome.txt".
		assertFalse(HostActivities.visibleTexts(main.findViewById(R.id.content_frame)).contains("Welcome.txt"));
		// The reset clears earlier dialogs, so a null latest dialog after the back press proves no
		// exit confirmation appeared.
		ShadowDialog.reset();
		main.onBackPressed();
		idle();
		assertEquals(null, ShadowDialog.getLatestDialog());
		// A newly opened settings screen shows the flipped states, so the changes were stored and
		// not just shown.
		assertEquals(Arrays.asList(false, false, true, false), switchStates(openSettings(main)));
	}

	/**
	 * Row labels of the switches, in the order switchStates reports them.
	 */
	private static final String[] SWITCHES = { "Show file extensions", "Confirm on exit", "Nearby documents", "Network Usage" };

	/**
	 * Returns each row's checked state, looked up by label in the settings list, in the order of
	 * SWITCHES.
	 */
	private static List<Boolean> switchStates(Activity settings) {
		List<Boolean> states = new ArrayList<Boolean>();
		for (String row : SWITCHES) {
			states.add(switchOfRow(settings.findViewById(android.R.id.list), row).isChecked());
		}
		return states;
	}

	@Test
	public void cacheSizeLimitIsChosenFromTheList() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		// Using the fragment's own view limits visibleTexts to the cache row's title and its
		// value.
		View row = openSettings(main).getFragmentManager().findFragmentById(R.id.fragment_cache_size_limit).getView();
		assertEquals(Arrays.asList("Cache size limit", "No limit"), HostActivities.visibleTexts(row));
		tapRow(row, "Cache size limit");
		// The choices appear as rows in the dialog's list view, so the limit is picked by its
		// label.
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "250 MB");
		assertEquals(Arrays.asList("Cache size limit", "250 MB"), HostActivities.visibleTexts(row));
		// A second settings screen shows the same value, so the choice was saved.
		row = openSettings(main).getFragmentManager().findFragmentById(R.id.fragment_cache_size_limit).getView();
		assertEquals(Arrays.asList("Cache size limit", "250 MB"), HostActivities.visibleTexts(row));
	}

	@Test
	public void requestSupportSendsTheSupportLogsByMail() throws Exception {
		// The host's part: a mail app that takes messages with attachments.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		// An exported activity with a SEND_MULTIPLE filter for message/rfc822 gives the support
		// chooser a target to list.
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(mail).exported = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
		filter.addDataType("message/rfc822");
		packages.addIntentFilterForActivity(mail, filter);
		Activity settings = openSettings(loginAs(server.url(), "alice", "alice123"));
		View list = settings.findViewById(android.R.id.list);
		// The support log is switched on before the request, so the attached log holds the request
		// entry checked at the end.
		switchOfRow(list, "Support log").performClick();
		tapRow(list, "Request support");
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Send Support Logs", HostActivities.visibleTexts(chooser.getWindow().getDecorView()).get(0));
		tapRow(chooser.getWindow().getDecorView(), "org.example.mail.Compose");
		// The chooser's pick starts an explicit intent aimed at the registered activity.
		Intent sent = HostActivities.nextStarted();
		assertEquals(mail, sent.getComponent());
		assertEquals("support@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Mobile Documents Android Support", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Username: alice"));
		// The log went to the support recipient behind a content:// link that the mail app can read.
		Uri log = (Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// Opening the stream through the content resolver checks that the attached URI can be
		// read. Its text must include the logged request.
		try (InputStream in = settings.getContentResolver().openInputStream(log)) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("User clicked 'Request Support'"));
		}
	}

	@Test
	public void legalLinksOpenTheServersPagesAndAcknowledgementsShowTheBundledPage() throws Exception {
		Activity settings = openSettings(loginAs(server.url(), "alice", "alice123"));
		View list = settings.findViewById(android.R.id.list);
		for (String link : new String[] { "Copyright", "Legal disclosure", "Privacy" }) {
			tapRow(list, link);
		}
		// The legal links start no explicit activity, only implicit VIEW intents, which
		// implicitStarted collects.
		assertEquals(null, HostActivities.nextStarted());
		// The page base comes from the server URL, for example ".../mcm/json" becomes
		// ".../mcm/public/legal/", and "privacy" is then appended.
		String pages = server.url().replace("/mcm/json", "/mcm/public/legal/");
		List<String> opened = new ArrayList<String>();
		for (Intent intent : HostActivities.implicitStarted) {
			opened.add(intent.getAction() + " " + intent.getDataString());
		}
		Collections.sort(opened);
		assertEquals(Arrays.asList(Intent.ACTION_VIEW + " " + pages + "copyright", Intent.ACTION_VIEW + " " + pages + "disclosure",
				Intent.ACTION_VIEW + " " + pages + "privacy"), opened);
		tapRow(list, "Acknowledgements");
		// The page that was shown is taken to be the last fragment the manager holds.
		Fragment shown = settings.getFragmentManager().getFragments().get(settings.getFragmentManager().getFragments().size() - 1);
		assertEquals("file:///android_asset/Acknowledgements.html", shadowOf((WebView) shown.getView()).getLastLoadedUrl());
		// Only the title remains visible, so the page took the place of the settings list.
		assertEquals(Arrays.asList("Acknowledgements"), HostActivities.visibleTexts(settings.getWindow().getDecorView()));
	}

	@Test
	public void accountRowShowsTheUserAndTheQuota() throws Exception {
		Activity settings = openSettings(loginAs(server.url(), "alice", "alice123"));
		// waitForText returns the visible texts once the quota line appears, and the first three
		// must be the account rows.
		assertEquals(Arrays.asList("Account", "Account (Alice Adams)", "105 MB free of 105 MB (0.00% used)"),
				waitForText(settings.findViewById(android.R.id.list), "105 MB free of 105 MB (0.00% used)").subList(0, 3));
	}

	@Test
	public void wipeAllDataRemovesTheAppsDataAndCloses() throws Exception {
		Activity settings = openSettings(loginAs(server.url(), "alice", "alice123"));
		// The app database exists before the wipe, which gives the later check something to lose.
		assertTrue(Arrays.asList(settings.databaseList()).contains("MobileDocuments"));
		tapRow(settings.findViewById(android.R.id.list), "Wipe All Data");
		assertEquals("All documents and settings of the app will be removed from this device. Continue?",
				tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(1));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("All data has been removed. The app will now close.", "OK"), HostActivities.visibleTexts(done.getWindow().getDecorView()));
		// The database is already gone while the done dialog is up, so the wipe runs on the
		// confirmation and not on closing.
		assertFalse(Arrays.asList(settings.databaseList()).contains("MobileDocuments"));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK on the done dialog finishes the settings activity.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void sdCardStorageTakesTheDocumentsAndGivesThemBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity settings = openSettings(loginAs(server.url(), "alice", "alice123"));
		View list = settings.findViewById(android.R.id.list);
		File internal = new File(app.getFilesDir(), "synced/mydocuments");
		switchOfRow(list, "Keep all My Documents offline").performClick();
		// Keeping My Documents offline fills the internal synced folder. The wait ends once it
		// holds at least one file.
		waitFor(() -> internal.exists() && internal.list().length > 0);
		// Without a mounted removable card, the SD card switch cannot be used.
		assertFalse(switchOfRow(list, "Store documents on SD card").isEnabled());
		// The host's part: a removable SD card is inserted and mounted.
		File card = app.getExternalFilesDirs(null)[0];
		// The card is marked removable and mounted before the broadcast, so the app sees a usable
		// card when it handles the intent.
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		// idle lets the media broadcast be handled before the switch is read again.
		idle();
		Switch sdCard = switchOfRow(list, "Store documents on SD card");
		assertTrue(sdCard.isEnabled());
		File onCard = new File(card, "files/synced/mydocuments");
		sdCard.performClick();
		// Turning the switch on asks before moving, and element 1 of the returned texts is that
		// question.
		assertEquals("The stored documents will be moved to the new location. Continue?", tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(1));
		// The wait dialog fragment is gone once the move ends, so the file checks only run after
		// the move.
		waitFor(() -> settings.getFragmentManager().findFragmentByTag(WaitDialog.class.getName()) == null);
		// The move leaves files on the card and removes the internal folder.
		assertTrue(onCard.list().length > 0 && !internal.exists());
		// Turning the switch off moves the documents back, and the same checks are mirrored.
		sdCard.performClick();
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> settings.getFragmentManager().findFragmentByTag(WaitDialog.class.getName()) == null);
		assertTrue(internal.list().length > 0 && !onCard.exists());
	}

	/** Taps the file size limit row, types the limit and taps OK; returns what the row then shows. */
	private static String enterFileSizeLimit(View list, String megabytes) throws Exception {
		// Assumes the list already shows the File Size Limit row, which appears only with sync
		// over cellular off.
		tapRow(list, "File Size Limit");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_file_size_limit)).setText(megabytes);
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Reads the limit text from the row after the dialog closes, whether the value was
		// accepted or refused.
		return ((TextView) list.findViewById(R.id.file_size)).getText().toString();
	}
}
