/*
 * Drives the sharing actions from the main screen and checks the results on the server through
 * repository sessions. Each test uses its own DocServer rule because each one changes server
 * content. One test creates a password-protected share with an expiry through dialogs and reads
 * back its ACL and properties. One copies two Corporate documents into a share made by seedShare,
 * and one copies a share's link to the clipboard, then sends it to a mail activity registered by
 * installMailApp.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.installMailApp;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.pressDialogButton;
import static com.sap.mcm.android.host.JobSteps.selectInCorporate;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.tapText;
import static com.sap.mcm.android.host.JobSteps.typeInDialog;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForDialog;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs "Sharing": create a public share in Shared, share documents into a share, copy and share
 * a share's link. The tests change the server, so each has a stand-in of its own.
 */
@RunWith(FreshProcessRunner.class)
public class SharingJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void createShareWithPasswordAndExpiry() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		tapMenuEntry(main, "Shared");
		tapOptionsItem(main, R.id.menu_create_share);
		typeInDialog(R.id.edit_folder_name, "Offsite");
		typeInDialog(R.id.edit_expiry_days, "10");
		((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switch_password_required)).setChecked(true);
		// With the password switch on, the first OK leads to the password fields instead of
		// creating the share.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		typeInDialog(R.id.edit_password, "ab");
		typeInDialog(R.id.edit_password_reenter, "ab");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// "ab" has 2 characters, below the minimum of 4, so the share is not created and a toast
		// explains why.
		assertEquals("The password must have at least 4 characters.", ShadowToast.getTextOfLatestToast());
		typeInDialog(R.id.edit_password, "secret");
		typeInDialog(R.id.edit_password_reenter, "secret");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForDialog("The share Offsite was created.");

		Session session = server.session("alice", "alice123", "public");
		Folder share = (Folder) session.getObjectByPath("/Offsite");
		// The creator's ACL entry must grant alice cmis:all on the new share.
		assertTrue(session.getAcl(share, false).getAces().stream()
				.anyMatch(ace -> ace.getPrincipalId().equals("alice") && ace.getPermissions().contains("cmis:all")));
		assertEquals("mcm:share", share.getType().getId());
		assertEquals("[mcm:sharedObject, mcm:publicLink]", share.getPropertyValue("cmis:secondaryObjectTypeIds").toString());
		assertEquals("secret", share.getPropertyValue("mcm:sharePassword"));
		assertEquals("alice", share.getPropertyValue("mcm:shareOwner"));
		// Whole days left until validToDate, dividing milliseconds by 86400000. A 10-day expiry
		// truncates to 9 once any time has passed, so both 9 and 10 are accepted.
		long days = (((Calendar) share.getPropertyValue("mcm:validToDate")).getTimeInMillis() - System.currentTimeMillis()) / 86400000L;
		assertTrue(String.valueOf(days), days >= 9 && days <= 10);
	}

	@Test
	public void shareTwoCorporateDocumentsIntoAShare() throws Exception {
		Folder team = seedShare();
		Session corporate = server.session("alice", "alice123", "corporate");
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		// selectInCorporate long-presses Handbook.txt, and tapping Company Logo.png adds it, so
		// two documents are selected.
		tapRow(selectInCorporate(main, "Handbook.txt"), "Company Logo.png");
		tapActionModeItem(main, R.id.menu_share);
		tapRow(waitForDialog("Team"), "Team");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The copies arrive on the server only after the share action, so the test waits until the
		// share holds both.
		waitFor(() -> team.getChildren().getTotalNumItems() == 2);

		for (CmisObject copy : team.getChildren()) {
			// Each copy keeps its source's name, which lets the original be found by path under
			// /Corporate.
			Document source = (Document) corporate.getObjectByPath("/Corporate/" + copy.getName());
			assertEquals("[mcm:copiedObject]", copy.getPropertyValue("cmis:secondaryObjectTypeIds").toString());
			// The copy points back to the original through mcm:sourceId and has the same content
			// length.
			assertEquals(source.getId(), copy.getPropertyValue("mcm:sourceId"));
			assertEquals(source.getContentStreamLength(), ((Document) copy).getContentStreamLength());
		}
	}

	@Test
	public void copyAndShareTheLinkOfAShare() throws Exception {
		Folder team = seedShare();
		// The expected link is the server URL with /mcm/json replaced by /mcm/public/share/,
		// followed by the share's object id.
		String link = server.url().replace("/mcm/json", "/mcm/public/share/") + team.getId();
		ComponentName mail = installMailApp(Intent.ACTION_SEND, "text/plain");

		MainActivity main = loginAs(server.url(), "alice", "alice123");
		tapMenuEntry(main, "Shared");
		View list = main.findViewById(R.id.content_frame);
		waitForText(list, "Team");
		longPressRow(list, "Team");
		tapActionModeItem(main, R.id.menu_copy_link_for_shared_folder);
		tapText(waitForDialog("Copy Link"), "Copy Link");
		assertEquals("The link was copied to the clipboard.", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The action mode is still open after the copy, so the same item opens the link dialog
		// again.
		tapActionModeItem(main, R.id.menu_copy_link_for_shared_folder);
		tapText(waitForDialog("Share Link"), "Share Link");
		tapRow(waitForDialog("Mail"), "Mail");
		// Picking Mail starts an explicit SEND of plain text to the registered activity, with the
		// link as its text.
		Intent send = HostActivities.nextStarted();
		assertEquals(mail, send.getComponent());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A share of alice's in Shared, with a public link. */
	private Folder seedShare() {
		// Creates a folder named "Team" at the root of the public repository, typed mcm:share with
		// the same two secondary types the created share is checked for.
		Session shared = server.session("alice", "alice123", "public");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("cmis:objectTypeId", "mcm:share");
		properties.put("cmis:name", "Team");
		properties.put("cmis:secondaryObjectTypeIds", Arrays.asList("mcm:sharedObject", "mcm:publicLink"));
		return shared.getRootFolder().createFolder(properties);
	}
}
