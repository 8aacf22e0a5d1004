/*
 * Marks three documents from two repositories for offline use as alice, then checks the Synced
 * Documents screen. The checks cover its per-repository group headers with counts, a search that
 * narrows the rows, which groups are open once the search closes, and the jump dialog that opens a
 * repository's group. markForOffline is the shared step: a long press on the row starts the action
 * mode and its offline item is tapped.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.optionsMenu;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.SearchView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Synced Documents": the documents marked for offline use, grouped by repository, filtered
 * by a search and jumped to by repository. As alice against the server stand-in.
 */
@RunWith(FreshProcessRunner.class)
public class SyncedDocumentsJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void syncedDocumentsFilterAndJumpToARepository() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		// Welcome.txt is in My Documents, the repository open after login; the other two come from
		// Corporate Documents.
		markForOffline(main, "Welcome.txt");
		tapMenuEntry(main, "Corporate");
		tapRow(content, "Corporate Documents");
		waitForText(content, "Handbook.txt");
		markForOffline(main, "Handbook.txt");
		markForOffline(main, "Company Logo.png");
		tapMenuEntry(main, "Synced Documents");
		// Header counts use the singular for one document.
		assertTrue(waitForText(content, "Handbook.txt").containsAll(Arrays.asList("Corporate Documents (2 documents)",
				"Company Logo.png", "My Documents (1 document)")));
		tapOptionsItem(main, R.id.menu_search);
		((SearchView) optionsMenu(main).findItem(R.id.menu_search).getActionView()).setQuery("hand", true);
		waitFor(() -> !HostActivities.visibleTexts(content).contains("Company Logo.png"));
		List<String> shown = HostActivities.visibleTexts(content);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1 results", "Handbook.txt")) && !shown.contains("Welcome.txt"));
		optionsMenu(main).findItem(R.id.menu_search).collapseActionView();
		// Back from the filter, My Documents is open and Corporate Documents closed.
		assertFalse(waitForText(content, "Welcome.txt").contains("Handbook.txt"));
		tapOptionsItem(main, R.id.menu_jump_to);
		AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Go To", "My Documents", "Corporate Documents", "Cancel"),
				HostActivities.visibleTexts(jump.getWindow().getDecorView()));
		// The title and Cancel are not list items, so index 1 is Corporate Documents.
		shadowOf(jump).clickOnItem(1);
		assertTrue(waitForText(content, "Handbook.txt").contains("Company Logo.png"));
	}

	private static void markForOffline(MainActivity main, String document) {
		// The long press opens the action mode whose menu holds the offline item.
		longPressRow(main.findViewById(R.id.content_frame), document);
		tapActionModeItem(main, R.id.menu_enable_offline);
	}
}
