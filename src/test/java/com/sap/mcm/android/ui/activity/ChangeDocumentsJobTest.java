/*
 * Each test changes My Documents through the screen, then polls the server with exists until the
 * change shows there. exists opens a new session as alice on mydocuments per call, so each poll
 * sees the server's current state. The last test recreates each dialog as the system would before
 * answering it, checking that restored dialogs still act.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.answerDialog;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.restoreDialog;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.dialog.Alert;

import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs that change My Documents: create folder, rename, delete, each from the launcher as alice
 * against a stand-in of the test's own, reading the screen and then the server.
 */
@RunWith(FreshProcessRunner.class)
public class ChangeDocumentsJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void createFolderAsksForANameThenCreatesItOnTheServer() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View list = main.findViewById(R.id.content_frame);
		shadowOf(main).clickMenuItem(R.id.menu_create);
		// An empty name gives only the required-name toast and creates nothing; the next answer
		// supplies a real name.
		answerDialog(R.id.create_folder_name, "");
		assertEquals(main.getString(R.string.error_newFolderName_required), ShadowToast.getTextOfLatestToast());
		answerDialog(R.id.create_folder_name, "Reports");
		// The folder is created in the background, so the test polls instead of checking once.
		waitFor(() -> exists("/alice/Reports"));
		// the app opens the new folder
		waitForText(main.getActionBar().getCustomView(), "Reports");
		waitForText(list, main.getString(R.string.document_list_empty));
	}

	@Test
	public void renameChangesTheNameOnTheServer() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View list = main.findViewById(R.id.content_frame);
		longPressRow(list, "Welcome.txt");
		tapActionModeItem(main, R.id.menu_rename);
		answerDialog(R.id.rename_text, "Hello.txt");
		waitForText(list, "Hello.txt");
		waitFor(() -> exists("/alice/Hello.txt") && !exists("/alice/Welcome.txt"));
		// A change of letter case alone is a rename too. The user first ends the selection with
		// the action mode's Done.
		ReflectionHelpers.<ActionMode>getField(main.getActionBar(), "mActionMode").finish();
		longPressRow(list, "Hello.txt");
		tapActionModeItem(main, R.id.menu_rename);
		answerDialog(R.id.rename_text, "HELLO.txt");
		waitForText(list, "HELLO.txt");
		// Compares the name the server stores, as "Hello.txt" and "HELLO.txt" differ only in case.
		waitFor(() -> "HELLO.txt".equals(server.session("alice", "alice123", "mydocuments").getObjectByPath("/alice/HELLO.txt").getName()));
	}

	@Test
	public void deletingTheLastDocumentLeavesAnEmptyFolderOnScreenAndServer() throws Exception {
		// Logs in with explicit credentials and waits for the root list before opening Projects.
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		View list = main.findViewById(R.id.content_frame);
		waitForText(list, "Projects");
		tapRow(list, "Projects");
		waitForText(list, "Project plan.txt");
		longPressRow(list, "Project plan.txt");
		tapActionModeItem(main, R.id.menu_delete);
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !exists("/alice/Projects/Project plan.txt"));
		waitForText(list, main.getString(R.string.document_list_empty));
		// After the empty-list text appears, no row of the deleted document may remain.
		assertFalse(HostActivities.visibleTexts(list).contains("Project plan.txt"));
	}

	@Test
	public void renameDeleteAndCreateDialogsThatTheSystemRestoresStillWork() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View list = main.findViewById(R.id.content_frame);
		waitForText(list, "Welcome.txt");
		longPressRow(list, "Welcome.txt");
		tapActionModeItem(main, R.id.menu_rename);
		// Recreates the shown Alert before it is answered, so the answer goes to the restored
		// dialog.
		restoreDialog(main, Alert.class.getName());
		answerDialog(R.id.rename_text, "Hello.txt");
		waitFor(() -> exists("/alice/Hello.txt"));
		ReflectionHelpers.<ActionMode>getField(main.getActionBar(), "mActionMode").finish();
		waitForText(list, "Hello.txt");
		longPressRow(list, "Hello.txt");
		tapActionModeItem(main, R.id.menu_delete);
		restoreDialog(main, Alert.class.getName());
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !exists("/alice/Hello.txt"));
		shadowOf(main).clickMenuItem(R.id.menu_create);
		restoreDialog(main, Alert.class.getName());
		answerDialog(R.id.create_folder_name, "Reports");
		waitFor(() -> exists("/alice/Reports"));
	}

	/**
	 * Asks the server directly, independent of what the app shows.
	 */
	private boolean exists(String path) {
		Session alice = server.session("alice", "alice123", "mydocuments");
		return alice.existsPath(path);
	}
}
