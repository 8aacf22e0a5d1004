package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.actionModeMenu;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job "Pushed documents", against the stand-in started with --pushed (the Corporate repository is
 * pushed content): the unread count of the side menu's Pushed entry and of the list header,
 * opening a document, marking documents read and unread, marking all read on the section header.
 */
@RunWith(FreshProcessRunner.class)
public class PushedDocumentsJobTest {

	@Rule
	public DocServer server = new DocServer("--pushed");

	@Test
	public void unreadCountOpenMarkReadAndUnreadAndMarkAllRead() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		View menu = main.findViewById(R.id.menu_frame);
		View list = main.findViewById(R.id.content_frame);
		int unread = openPushed(main, menu);
		// the seeded Corporate documents, all unread (the classified one only when its policy was
		// known at the sync); the header counts the same
		assertTrue(String.valueOf(unread), unread >= 4 && unread <= 5);
		waitForText(list, header(unread));

		tapRow(list, "Company Logo.png");
		waitForText(list, header(unread - 1));
		longPressRow(list, "Handbook.txt");
		assertFalse(actionModeMenu(main).findItem(R.id.menu_mark_as_unread).isVisible());
		tapActionModeItem(main, R.id.menu_mark_as_read);
		waitForText(list, header(unread - 2));
		tapRow(list, "Handbook.txt");
		longPressRow(list, "Handbook.txt");
		assertFalse(actionModeMenu(main).findItem(R.id.menu_mark_as_read).isVisible());
		tapActionModeItem(main, R.id.menu_mark_as_unread);
		waitForText(list, header(unread - 1));
		assertEquals(unread - 1, openPushed(main, menu));

		list.findViewById(R.id.image_mark_all_as_read).performClick();
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForText(list, "Corporate Documents");
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		waitForText(menu, "Pushed");
	}

	/** Opens the side menu, taps the Pushed entry; returns the unread count it showed. */
	private static int openPushed(MainActivity main, View menu) throws Exception {
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		waitFor(() -> HostActivities.visibleTexts(menu).stream().anyMatch(text -> text.startsWith("Pushed (")));
		String entry = HostActivities.visibleTexts(menu).stream().filter(text -> text.startsWith("Pushed (")).findFirst().get();
		tapRow(menu, entry);
		return Integer.parseInt(entry.replaceAll("\\D", ""));
	}

	private static String header(int unread) {
		return "Corporate Documents (" + unread + (unread == 1 ? " unread document)" : " unread documents)");
	}
}
