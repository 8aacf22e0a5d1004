package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.PASSCODE;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.openSettings;
import static com.sap.mcm.android.host.JobSteps.setPasscode;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.toMain;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Change the account": Settings > Account, the Log In dialog there, another user or another
 * server; the app resets the old account's data, asks for the passcode that the new server's
 * settings require, and shows the new account's documents.
 */
@RunWith(FreshProcessRunner.class)
public class AccountChangeJobTest {

	/** A stand-in of its own: the tests add documents to the users' homes. */
	@Rule
	public DocServer server = new DocServer("--port", "0");

	private static final String ACCOUNT = "Account (Alice Adams)";

	@Test
	public void changeOfUserShowsTheNewUsersDocuments() throws Exception {
		addToHome("alice", "alice123", "Alice only.txt");
		addToHome("bob", "bob123", "Bob only.txt");
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		waitForText(main.findViewById(R.id.content_frame), "Alice only.txt");

		Dialog login = openLoginDialog(openSettings(main, ACCOUNT), "alice");
		connect(login, null, "bob", "bob123");
		List<String> texts = waitForText(toMain().findViewById(R.id.content_frame), "Bob only.txt");
		assertFalse(texts.toString(), texts.contains("Alice only.txt"));
	}

	@Test
	public void changeOfServerResetsTheOldServersDataAndShowsTheNewServer() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		final View list = main.findViewById(R.id.content_frame);
		waitForText(list, "Welcome.txt");
		addToHome("alice", "alice123", "Since the change.txt");
		String otherServer = server.url().replace("127.0.0.1", "localhost");

		connect(openLoginDialog(openSettings(main, ACCOUNT), server.url()), otherServer, "alice", "alice123");
		// the new server's settings require a passcode, and the reset dropped the old one
		final Activity[] screen = new Activity[1];
		waitFor(() -> (screen[0] = HostActivities.runInTask(HostActivities.nextStarted())) instanceof PasscodeInitializeActivity
				&& !screen[0].isFinishing());
		setPasscode(screen[0], PASSCODE);
		assertSame(main, HostActivities.runInTask(waitForStarted()));
		assertTrue(SettingsManager.getInstance().isPasscodeSet());
		// My Documents again; the same stand-in, whose root has the id the app listed a moment ago,
		// which it throttles unless the user refreshes
		tapOptionsItem(main, R.id.menu_refresh);
		waitForText(list, "Since the change.txt");
		assertTrue(HostActivities.visibleTexts(openSettings(main, ACCOUNT).getWindow().getDecorView()).contains(otherServer));
	}

	/** Taps the Account row that shows the text: the Log In dialog. */
	private static Dialog openLoginDialog(Activity account, String row) throws Exception {
		tapRow(account.getWindow().getDecorView(), row);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Connect (with another server when given), then user, password and Log In. */
	private static void connect(Dialog login, String server, String user, String password) throws Exception {
		final Button button = (Button) login.findViewById(R.id.button_login);
		if (server != null) {
			((EditText) login.findViewById(R.id.edit_server)).setText(server);
		}
		button.performClick();
		waitFor(() -> button.isShown() && button.getText().toString().equals(login.getContext().getString(R.string.button_login)));
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		button.performClick();
	}

	private void addToHome(String user, String password, String name) {
		Session session = server.session(user, password, "mydocuments");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, name);
		byte[] content = name.getBytes(StandardCharsets.UTF_8);
		Folder home = (Folder) session.getObjectByPath("/" + user);
		home.createDocument(properties, session.getObjectFactory().createContentStream(name, content.length, "text/plain",
				new ByteArrayInputStream(content)), VersioningState.NONE);
	}
}
