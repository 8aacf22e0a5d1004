/*
 * Covers the properties screen, reached from a long-pressed row through openProperties, which runs
 * the started activity with HostActivities.runFrom. The edit test types into a property's editor,
 * found by editorOf, and checks the saved value through a CMIS session on the server. The pause
 * test changes the document on the server after a pause and resume, then refreshes the object the
 * screen was started with. The share test creates a share folder with its ACL directly on the
 * server before login, then reads the share's members in the app.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs of the properties screen: edit and save a document's properties, and the members of a
 * share, from the launcher as alice against a stand-in of the test's own.
 */
@RunWith(FreshProcessRunner.class)
public class PropertiesJobTest {

	/**
	 * The server is started with port 0 here, and every URL comes from server.url().
	 */
	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void descriptionAddedToAnEmptyPropertyIsSavedOnTheServer() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		Activity properties = openProperties(main, "Welcome.txt");
		View screen = properties.getWindow().getDecorView();
		// The value editors are used only after edit mode is switched on; idle lets the rows
		// update before one is looked up.
		shadowOf(properties).clickMenuItem(R.id.menu_properties_edit);
		idle();
		// Description is a property that has no value yet.
		editorOf(screen, "Description").setText("A greeting");
		shadowOf(properties).clickMenuItem(R.id.menu_properties_save);
		// Saving runs in the background, so the server's value is polled until it matches.
		waitFor(() -> "A greeting".equals(server.session("alice", "alice123", "mydocuments").getObjectByPath("/alice/Welcome.txt")
				.getPropertyValue("cmis:description")));
		// After saving, the screen itself shows the new text.
		assertTrue(HostActivities.visibleTexts(screen).contains("A greeting"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void afterAPauseThePropertiesStillFollowTheDocument() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		Activity properties = openProperties(main, "Welcome.txt");
		// A window comes over the screen for a while.
		HostActivities.pauseAndResume(properties);
		server.session("alice", "alice123", "mydocuments").getObjectByPath("/alice/Welcome.txt")
				.updateProperties(Collections.singletonMap("cmis:description", "Read me first"));
		// The screen's objects come from its start intent: a bundle under selectedObjects that
		// holds a serializable list under the same key.
		List<McmObject> shown = (List<McmObject>) properties.getIntent().getBundleExtra("selectedObjects").getSerializable("selectedObjects");
		((McmDocument) shown.get(0)).refresh();
		// The description changed on the server appears here only after refresh of that same
		// object, with the screen not rebuilt.
		waitForText(properties.getWindow().getDecorView(), "Read me first");
	}

	/** The editor of the property row that shows the name. */
	private static EditText editorOf(View screen, String name) {
		// Collects every view whose text matches the name, since the name can appear more than
		// once on screen.
		ArrayList<View> headers = new ArrayList<View>();
		screen.findViewsWithText(headers, name, View.FIND_VIEWS_WITH_TEXT);
		for (View header : headers) {
			// The editor is looked up in the header's parent, the row, so it is that row's value
			// editor.
			View editor = ((View) header.getParent()).findViewById(R.id.text_value_editor);
			// Only a shown editor counts; editors that are hidden are skipped.
			if (editor != null && editor.isShown()) {
				return (EditText) editor;
			}
		}
		// If no row has a shown editor for the name, the test fails.
		throw new AssertionError("no editor for " + name);
	}

	@Test
	public void membersOfAShareShowTheirNamesAndAddresses() throws Exception {
		Session owner = server.session("alice", "alice123", "public");
		Map<String, Object> share = new HashMap<String, Object>();
		// The share folder's properties: base type mcm:share plus two secondary types.
		share.put("cmis:objectTypeId", "mcm:share");
		share.put("cmis:name", "Team");
		share.put("cmis:secondaryObjectTypeIds", Arrays.asList("mcm:sharedObject", "mcm:publicLink"));
		Folder team = owner.getRootFolder().createFolder(share);
		// alice gets all and bob gets read, while the anyone entry is removed, so the share ends
		// up with exactly two members.
		owner.applyAcl(team, Arrays.asList(ace(owner, "alice", "cmis:all"), ace(owner, "bob", "cmis:read")),
				Arrays.asList(ace(owner, "anyone", "cmis:all")), AclPropagation.OBJECTONLY);

		MainActivity main = loginAs(server.url(), "alice", "alice123");
		// Shares are listed under Shared.
		tapMenuEntry(main, "Shared");
		Activity properties = openProperties(main, "Team");
		View screen = properties.getWindow().getDecorView();
		// The member count shows before the members list is opened.
		waitForText(screen, "2 members");
		// Cleared so the wait below sees only the members dialog.
		ShadowDialog.reset();
		properties.findViewById(R.id.text_share_members).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Waits for the last member's name, then checks both names together with their e-mail
		// addresses.
		List<String> members = waitForText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bob Brown");
		assertTrue(members.containsAll(Arrays.asList("Alice Adams", "alice@example.com", "Bob Brown", "bob@example.com")));
	}

	/**
	 * Waits for the row, long-presses it to enter action mode, taps Properties and runs the
	 * started properties activity.
	 */
	private static Activity openProperties(MainActivity main, String name) throws Exception {
		View list = main.findViewById(R.id.content_frame);
		waitForText(list, name);
		longPressRow(list, name);
		tapActionModeItem(main, R.id.menu_properties);
		return HostActivities.runFrom(waitForStarted());
	}

	/**
	 * Builds an ACE that grants the single permission to the principal, using the session's object
	 * factory.
	 */
	private static Ace ace(Session session, String principal, String permission) {
		return session.getObjectFactory().createAce(principal, Collections.singletonList(permission));
	}
}
