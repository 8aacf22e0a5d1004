/*
 * Runs whole user jobs against a DocServer. Each test first rewrites keys of the settings file
 * android.properties in the .settings folder through an OpenCMIS session, then drives the app with
 * the shared JobSteps helpers. changeSettings must run before login for settings that are read at
 * startup, or before a Refresh for settings picked up on the next sync. settingSwitch and
 * latestDialogTexts read the outcome back from the settings list and from the newest dialog.
 * FreshProcessRunner runs the tests, and the DocServer rule supplies the server URL and the
 * sessions.
 */
package com.sap.mcm.android.app.settings;

import static com.sap.mcm.android.host.JobSteps.actionModeMenu;
import static com.sap.mcm.android.host.JobSteps.enterServer;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.row;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.selectInCorporate;
import static com.sap.mcm.android.host.JobSteps.setPasscode;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.type;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity.Header;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.PasscodeInitializeActivity;
import com.sap.mcm.android.ui.activity.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs ruled by the server's settings file (android.properties in the settings folder of My
 * Documents): each test changes it on a stand-in of its own through the OpenCMIS client before
 * the app starts (or before the app's next sync), then acts as a user would.
 */
@RunWith(FreshProcessRunner.class)
public class ServerSettingsJobTest {

	/**
	 * As a field rule, JUnit applies it around each test method; url() and session() come from it.
	 */
	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void recommendedVersionWarnsAndMinimumVersionBlocks() throws Exception {
		// A recommended version of 99.0 must sit above the app's version for the warning to
		// appear; the warning's first text is checked as its positive button is tapped.
		changeSettings("client.version.recommended", "99.0");
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		assertEquals(main.getString(R.string.warn_below_recommended_version), tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		// The minimum is raised only after login, so it reaches the app with the sync that Refresh
		// starts; confirming the blocking error must finish the main screen.
		changeSettings("client.version.minimum", "99.0");
		tapOptionsItem(main, R.id.menu_refresh);
		waitFor(() -> latestDialogTexts().contains(main.getString(R.string.error_below_minimum_version)));
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void requiredEncryptionAcceptsADeviceThatEncryptsPerUser() throws Exception {
		// The test expects per-user storage encryption to satisfy the required-encryption setting:
		// no error dialog appears and the main screen stays open.
		changeSettings("device.encryption.required", "true");
		// The host's part: the device encrypts each user's storage, as Android 7 and later do.
		DevicePolicyManager devicePolicy = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(devicePolicy).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		tapOptionsItem(main, R.id.menu_refresh);
		// Lets the sync started by Refresh run to the end; without this, the negative assertions
		// below could pass before the app ever checked encryption.
		idle();
		assertFalse(latestDialogTexts().contains(main.getString(R.string.error_device_encryption_required)));
		assertFalse(main.isFinishing());
	}

	@Test
	public void passcodePolicyRulesTheFirstPasscode() throws Exception {
		// Four rules at once: at least six characters, a digit, an uppercase letter and a special
		// character.
		changeSettings("passcode.length.minimum", "6", "passcode.digit.mustContain", "true", "passcode.uppercase.mustContain", "true",
				"passcode.special.mustContain", "true");
		// Logs in step by step instead of with loginAs, because the passcode set-up screen must be
		// caught before the main screen.
		Activity login = enterServer(server.url());
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "alice123");
		login.findViewById(R.id.button_login).performClick();
		Activity passcode = HostActivities.runFrom(waitForStarted());
		assertTrue(String.valueOf(passcode), passcode instanceof PasscodeInitializeActivity);
		// Each attempt passes the rules before the one it is meant to fail, so the expected
		// message names that rule: 2468 has only four characters, Abcdef has six but no digit,
		// abcde1 has a digit but no uppercase letter, and Abcde1 has both but no special
		// character.
		String[][] refused = { { "2468", passcode.getString(R.string.error_passcode_does_not_meet_min_length, 6) },
				{ "Abcdef", passcode.getString(R.string.error_passcode_does_not_contain_digit) },
				{ "abcde1", passcode.getString(R.string.error_passcode_does_not_contain_uppercase) },
				{ "Abcde1", passcode.getString(R.string.error_passcode_does_not_contain_special_character) } };
		for (String[] attempt : refused) {
			setPasscode(passcode, attempt[0]);
			assertTrue(attempt[0], tapDialogButton(DialogInterface.BUTTON_POSITIVE).contains(attempt[1]));
		}
		// Seven characters with a digit, an uppercase letter and a special character satisfy every
		// rule, so the main screen must start next.
		setPasscode(passcode, "Abcde1$");
		assertTrue(HostActivities.runFrom(waitForStarted()) instanceof MainActivity);
	}

	@Test
	public void largeDownloadOnCellularAsksAndNetworkUsageIsOff() throws Exception {
		// Sync on cellular is turned off and the size threshold is 1, so the video created next
		// counts as a large download.
		changeSettings("disableSyncOnCellular", "true", "fileSizeThreshold", "1");
		Session alice = server.session("alice", "alice123", "mydocuments");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, "Site Video.mp4");
		// 2 * 1024 * 1024 bytes, 2 MiB of zeros; only the size matters.
		byte[] video = new byte[2 * 1024 * 1024];
		((Folder) alice.getObjectByPath("/alice")).createDocument(properties,
				new ContentStreamImpl("Site Video.mp4", BigInteger.valueOf(video.length), "video/mp4", new ByteArrayInputStream(video)), null);
		// The host's part: the device is on a mobile network, not on Wi-Fi.
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is mobile and Wi-Fi is reported disconnected, so the app must treat
		// the download as cellular.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		View content = main.findViewById(R.id.content_frame);
		waitForText(content, "Site Video.mp4");
		tapRow(content, "Site Video.mp4");
		// Opening the video must ask first; the dialog's texts include the network-usage text, and
		// the negative button declines.
		assertTrue(tapDialogButton(DialogInterface.BUTTON_NEGATIVE).contains(main.getString(R.string.text_network_usage)));
		Switch networkUsage = settingSwitch(main, main.getString(R.string.preferences_network_usage));
		// Because the server turned off sync on cellular, the network-usage switch is off and
		// cannot be turned on.
		assertFalse(networkUsage.isChecked());
		assertFalse(networkUsage.isEnabled());
	}

	@Test
	public void supportLogDisabledTurnsTheSupportLogSwitchOff() throws Exception {
		// The server's key must force the support-log switch off and lock it.
		changeSettings("support.log.disabled", "true");
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		Switch supportLog = settingSwitch(main, main.getString(R.string.label_support_log));
		assertFalse(supportLog.isChecked());
		assertFalse(supportLog.isEnabled());
	}

	@Test
	public void classificationPolicyLocksOpenInShareAndEmail() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		// Handbook.txt is expected to carry no restriction, so its action mode shows the plain
		// open-in, share and e-mail items.
		View content = selectInCorporate(main, "Handbook.txt");
		Menu menu = actionModeMenu(main);
		for (int action : new int[] { R.id.menu_open_in, R.id.menu_share, R.id.menu_email }) {
			assertTrue(menu.findItem(action).isVisible());
		}
		// The user ends the selection with the action mode's Done.
		ReflectionHelpers.<ActionMode>getField(main.getActionBar(), "mActionMode").finish();
		// Documents in the Confidential folder are expected to get the lock variants instead.
		tapRow(content, "Confidential");
		waitForText(content, "Quarterly Figures.txt");
		longPressRow(content, "Quarterly Figures.txt");
		// Each pair is a lock item and the string of the action it stands for; tapping the item
		// must show a toast with the lock text built from that action's name.
		int[][] locked = { { R.id.menu_open_in_lock, R.string.action_item_open }, { R.id.menu_share_lock, R.string.action_item_make_public_new },
				{ R.id.menu_email_lock, R.string.action_item_email } };
		for (int[] action : locked) {
			tapActionModeItem(main, action[0]);
			assertEquals(main.getString(R.string.action_item_lock, main.getString(action[1])), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Sets keys of the server's settings file, as an administrator would. */
	private void changeSettings(String... keysAndValues) throws Exception {
		// Reads the current file first, so keys not passed here keep their values.
		Document file = (Document) server.session("alice", "alice123", "mydocuments").getObjectByPath("/.settings/android.properties");
		Properties settings = new Properties();
		settings.load(file.getContentStream().getStream());
		// keysAndValues alternates key and value; an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Properties.store writes the whole file again, with its own escaping and a timestamp
		// comment line.
		settings.store(out, null);
		// The true flag overwrites the existing content of the same document.
		file.setContentStream(new ContentStreamImpl("android.properties", BigInteger.valueOf(out.size()), "text/plain",
				new ByteArrayInputStream(out.toByteArray())), true);
	}

	/** Opens Settings from the main screen; the switch of the setting with the title. */
	private static Switch settingSwitch(MainActivity main, String title) throws Exception {
		// Opens Settings through the options menu and expects SettingsActivity to start.
		tapOptionsItem(main, R.id.menu_settings);
		Activity settings = HostActivities.runFrom(waitForStarted());
		assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
		ListView list = ((SettingsActivity) settings).getListView();
		// The list's items are preference headers; the loop scrolls to each header whose title
		// matches, so its row is laid out by the time row() looks for it after idle().
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(String.valueOf(((Header) list.getItemAtPosition(i)).getTitle(settings.getResources())))) {
				list.setSelection(i);
			}
		}
		idle();
		return (Switch) row(list, title).findViewById(R.id.switch_preference_enabled);
	}

	/**
	 * Returns an empty list when no dialog has been shown yet, so callers can use contains()
	 * without a null check.
	 */
	private static List<String> latestDialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? Collections.<String>emptyList() : HostActivities.visibleTexts(dialog.getWindow().getDecorView());
	}
}
