/*
 * Each test logs in as alice against the DocServer rule, drives MainActivity through JobSteps, and
 * reads the screen through waitForText, which returns the visible texts once the wanted one
 * appears. Back navigation, the tablet menu button, leaving a selection for Corporate, and search
 * online and offline are each checked from a fresh login.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.actionModeMenu;
import static com.sap.mcm.android.host.JobSteps.goOffline;
import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.optionsMenu;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SearchView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Job "Browse": folders and Back, the Corporate repository list and search, as alice from the
 * launcher against the document server stand-in that test.sh starts.
 */
@RunWith(FreshProcessRunner.class)
public class BrowseJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void foldersOpenAndBackReturnsThenAsksToExit() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		tapRow(content, "Projects");
		// The list has switched to the folder's contents, so the root's Welcome.txt is gone.
		assertFalse(waitForText(content, "Project plan.txt").contains("Welcome.txt"));
		main.onBackPressed();
		waitForText(content, "Welcome.txt");
		// A Back at the root no longer navigates; it opens the exit dialog.
		main.onBackPressed();
		// tapDialogButton returns the dialog's texts, whose first two are the title and message;
		// the negative button declines, so the activity keeps running.
		assertEquals(Arrays.asList("Exit", "Do you want to exit the app?"),
				tapDialogButton(DialogInterface.BUTTON_NEGATIVE).subList(0, 2));
		assertFalse(main.isFinishing());
	}

	/**
	 * The sw600dp qualifier gives the tablet configuration, which the test confirms with isTablet
	 * before tapping.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void onATabletTheMenuButtonLeavesTheMenuInItsPane() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		assertTrue(main.isTablet());
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		// On a tablet the tap does not open the menu as an overlay.
		assertFalse(main.isMenuShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void corporateShowsItsOneRepositoryAlsoWhenLeftWithADocumentSelected() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		tapRow(content, "Projects");
		longPressRow(content, "Project plan.txt");
		// The long press opened the action mode for the selected document; switching to Corporate
		// must end it.
		assertNotNull(actionModeMenu(main));
		tapMenuEntry(main, "Corporate");
		assertNull(actionModeMenu(main));
		// The equality checks that the repository list holds exactly one entry.
		assertEquals(Arrays.asList("Corporate Documents"), waitForText(content, "Corporate Documents"));
		tapRow(content, "Corporate Documents");
		assertTrue(waitForText(content, "Company Logo.png").containsAll(Arrays.asList("Confidential", "Media", "Training", "Handbook.txt")));
	}

	@Test
	public void searchAsksTheServerAndOfflineShowsTheOfflineResults() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		tapOptionsItem(main, R.id.menu_search);
		// The search view lives in the options menu item that was just expanded.
		SearchView search = (SearchView) optionsMenu(main).findItem(R.id.menu_search).getActionView();
		// Projects was never opened, so only the server knows the plan inside it.
		search.setQuery("plan", true);
		List<String> shown = waitForText(content, "Project plan.txt");
		// The result must come from the server and carry no notice that online search is
		// unavailable.
		assertFalse(shown.toString(), shown.contains("Welcome.txt") || shown.contains(main.getString(R.string.search_online_unavailable)));
		goOffline();
		search.setQuery("welcome", true);
		// Offline, the notice shows together with the results found on the device.
		assertTrue(waitForText(content, main.getString(R.string.search_online_unavailable)).contains("Welcome.txt"));
	}
}
