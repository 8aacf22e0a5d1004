/*
 * Drives the sort dialog and the order toggle on the logged-in main screen and, after each step,
 * compares one space-joined string of the sort button's label, the order button's label and the
 * row names in display order. The first test seeds entries that each choice orders differently and
 * walks every choice in My Documents and in Shared. The second has the system restore the open
 * dialog. sortBy opens the dialog and picks an index, and every check reads the screen through
 * shown.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.DocServer.addDocument;
import static com.sap.mcm.android.host.DocServer.addShare;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.restoreDialog;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.dialog.SortDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Sort": every choice of the sort dialog and the order toggle, in My Documents and in Shared,
 * against a stand-in of the test's own with documents and shares that each choice orders apart.
 */
@RunWith(FreshProcessRunner.class)
public class SortJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void everySortChoiceAndTheOrderToggleReorderMyDocumentsAndShared() throws Exception {
		// Beside the seed's Projects and Welcome.txt (159 bytes, text/plain), newer documents.
		Session documents = server.session("alice", "alice123", "mydocuments");
		// 11 bytes of header plus 40 lines of 10 bytes give 411 bytes, above Welcome.txt's 159 and
		// Agenda.txt's 10, so Size (Largest First) puts Budget.csv before both.
		addDocument(documents, "/alice", "Budget.csv", "text/csv", "year,total\n" + "2026,1000\n".repeat(40));
		// Added last, Agenda.txt is the newest by modification and by creation.
		addDocument(documents, "/alice", "Agenda.txt", "text/plain", "9:00 Start");
		// Shares that each choice of Shared orders apart: owner, public link, creation and expiry.
		addShare(server.session("alice", "alice123", "public"), "Board Pack", 10, false);
		// The only share by bob, so Owner (A to Z) puts it after alice's two; it is also the one
		// Public Link (Ascending) lists first.
		addShare(server.session("bob", "bob123", "public"), "Customer Visit", 20, true);
		addShare(server.session("alice", "alice123", "public"), "Press Kit", 3, false);
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		waitForText(content, "Agenda.txt");
		// Projects leads under Name in both directions, while Date and Type put it last and Size
		// puts it first.
		assertEquals("Sort by: Name (A to Z) Projects Agenda.txt Budget.csv Welcome.txt", shown(content));
		content.findViewById(R.id.sortOrderButton).performClick();
		assertEquals("Sort by: Name (Z to A) Projects Welcome.txt Budget.csv Agenda.txt", shown(content));
		assertEquals("Sort by: Date Modified (Newest First) Agenda.txt Budget.csv Welcome.txt Projects", sortBy(content, 1));
		assertEquals("Sort by: Date Created (Newest First) Agenda.txt Budget.csv Welcome.txt Projects", sortBy(content, 2));
		assertEquals("Sort by: Size (Largest First) Projects Budget.csv Welcome.txt Agenda.txt", sortBy(content, 3));
		assertEquals("Sort by: Type (Ascending) Budget.csv Agenda.txt Welcome.txt Projects", sortBy(content, 4));
		// Name comes back as A to Z although the toggle had set Z to A, so a new choice starts in
		// its own default direction.
		assertEquals("Sort by: Name (A to Z) Projects Agenda.txt Budget.csv Welcome.txt", sortBy(content, 0));

		// Shared has its own choices, so indices 1 to 4 select other sorts than in My Documents.
		tapMenuEntry(main, "Shared");
		waitForText(content, "Press Kit");
		assertEquals("Sort by: Name (A to Z) Board Pack Customer Visit Press Kit", shown(content));
		assertEquals("Sort by: Date Created (Newest First) Press Kit Customer Visit Board Pack", sortBy(content, 1));
		assertEquals("Sort by: Owner (A to Z) Board Pack Press Kit Customer Visit", sortBy(content, 2));
		assertEquals("Sort by: Public Link (Ascending) Customer Visit Board Pack Press Kit", sortBy(content, 3));
		assertEquals("Sort by: Expiry Date (Newest First) Press Kit Board Pack Customer Visit", sortBy(content, 4));
		content.findViewById(R.id.sortOrderButton).performClick();
		assertEquals("Sort by: Expiry Date (Oldest First) Customer Visit Board Pack Press Kit", shown(content));
	}

	@Test
	public void aSortDialogThatTheSystemRestoresWithoutItsListCloses() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		waitForText(content, "Welcome.txt");
		content.findViewById(R.id.sortButton).performClick();
		restoreDialog(main, SortDialog.class.getName());
		assertNull(main.getFragmentManager().findFragmentByTag(SortDialog.class.getName()));
		// This test's server has only the seed's two entries, still in the default Name order.
		assertEquals("Sort by: Name (A to Z) Projects Welcome.txt", shown(content));
	}

	/** Taps the sort button and the dialog's choice at the index; returns what the list then shows. */
	private static String sortBy(View content, int choice) {
		content.findViewById(R.id.sortButton).performClick();
		idle();
		// clickOnItem takes a zero-based index into the dialog's choices, so 0 is Name in both
		// lists.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
		return shown(content);
	}

	/** The sort button's and order button's texts, then the name of each row in the order shown. */
	private static String shown(View content) {
		idle();
		List<String> shown = new ArrayList<String>(Arrays.asList(((TextView) content.findViewById(R.id.sortButton)).getText().toString(),
				((TextView) content.findViewById(R.id.sortOrderButton)).getText().toString()));
		ViewGroup list = (ViewGroup) content.findViewById(R.id.list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows present as child views are read, each named by its first visible text.
			shown.add(HostActivities.visibleTexts(list.getChildAt(i)).get(0));
		}
		return String.join(" ", shown);
	}
}
