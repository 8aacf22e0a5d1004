/*
 * Publishes Corporate documents on a server run with product version 1.1, then checks the result
 * on the server through CMIS sessions that the DocServer rule opens. The first pass creates a
 * password-protected public folder from the publish dialog. The second pass reopens Corporate,
 * publishes another document into that folder, and counts its children through the Folder object
 * fetched in the first pass. Dialogs are found by their text with waitForDialog, and ShadowDialog
 * is reset between the passes.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.pressDialogButton;
import static com.sap.mcm.android.host.JobSteps.selectInCorporate;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.typeInDialog;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForDialog;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.Switch;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Make public" on a server older than 1.2 (the stand-in started with --product-version 1.1):
 * a Corporate document published into a new public folder with a password, then another one into
 * that folder.
 */
@RunWith(FreshProcessRunner.class)
public class MakePublicJobTest {

	/**
	 * These arguments go to the server; product version 1.1 selects the older publish flow with
	 * the New Public Folder dialog.
	 */
	@Rule
	public DocServer server = new DocServer("--product-version", "1.1");

	@Test
	public void makePublicIntoANewFolderWithAPasswordThenIntoThatFolder() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		selectInCorporate(main, "Handbook.txt");
		tapActionModeItem(main, R.id.menu_publish);
		// Picking the New Public Folder row opens the folder-name dialog rather than publishing at
		// once.
		tapRow(waitForDialog("New Public Folder"), "New Public Folder");
		typeInDialog(R.id.edit_folder_name, "Press");
		((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switch_password_required)).setChecked(true);
		// With the password switch on, the first positive press leads to the password dialog; the
		// second press confirms both entries.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		typeInDialog(R.id.edit_password, "Pr3ssKit");
		typeInDialog(R.id.edit_password_reenter, "Pr3ssKit");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForDialog("The public link of the folder is ready.");

		// The checks go straight to the server as alice in the public repository, regardless of
		// what the app displays.
		Session shared = server.session("alice", "alice123", "public");
		Folder folder = (Folder) shared.getObjectByPath("/Press");
		assertEquals("mcm:sharedFolder", folder.getType().getId());
		assertEquals("Pr3ssKit", folder.getPropertyValue("mcm:sharingPassword"));
		// The copy can appear after the link dialog does, so the count is polled until it reaches
		// one.
		waitFor(() -> folder.getChildren().getTotalNumItems() == 1);
		Document copy = (Document) shared.getObjectByPath("/Press/Handbook.txt");
		assertEquals("mcm:sharedDocument", copy.getType().getId());
		Document source = (Document) server.session("alice", "alice123", "corporate").getObjectByPath("/Corporate/Handbook.txt");
		// The public copy points back to the Corporate original by its id and has the same content
		// length.
		assertEquals(source.getId(), copy.getPropertyValue("mcm:sourceId"));
		assertEquals(source.getContentStreamLength(), copy.getContentStreamLength());

		// the app shows the new public folder; Corporate opens at the folder it showed last
		ShadowDialog.getLatestDialog().cancel();
		// Clearing the shadow's dialog record makes waitForDialog below find only dialogs opened
		// from here on.
		ShadowDialog.reset();
		tapMenuEntry(main, "Corporate");
		longPressRow(main.findViewById(R.id.content_frame), "Company Logo.png");
		tapActionModeItem(main, R.id.menu_publish);
		// The folder made in the first pass is now offered as a row of its own.
		tapRow(waitForDialog("New Public Folder"), "Press");
		waitForDialog("The public link of the folder is ready.");
		// The count is polled until the folder holds both documents.
		waitFor(() -> folder.getChildren().getTotalNumItems() == 2);
		assertEquals("mcm:sharedDocument", shared.getObjectByPath("/Press/Company Logo.png").getType().getId());
	}
}
