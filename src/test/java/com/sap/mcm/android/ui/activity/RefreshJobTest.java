/*
 * Drives a logged-in main screen through pull-to-refresh in My Documents, against the test's own
 * DocServer rule. A document is added to alice's folder through a server session only after login,
 * so nothing but the refresh can bring it into the list. The test then goes offline and checks
 * that a second pull only raises the offline error toast.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.DocServer.addDocument;
import static com.sap.mcm.android.host.JobSteps.goOffline;
import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.pullToRefresh;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Job "Refresh": pull-to-refresh in My Documents, online and offline, against a stand-in of the
 * test's own, to which it adds a document.
 */
@RunWith(FreshProcessRunner.class)
public class RefreshJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void pullToRefreshShowsADocumentNewOnTheServerAndOfflineSaysItCannot() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		addDocument(server.session("alice", "alice123", "mydocuments"), "/alice", "Minutes.txt", "text/plain", "Minutes of the kick-off");
		// The row must be absent before the pull, or the wait below would pass without any refresh
		// having happened.
		assertFalse(HostActivities.visibleTexts(content).contains("Minutes.txt"));
		pullToRefresh(content);
		waitForText(content, "Minutes.txt");
		goOffline();
		pullToRefresh(content);
		// Offline, the pull is refused, and the refusal shows up only as the latest toast.
		assertEquals(main.getString(R.string.error_cannot_refresh_when_offline), ShadowToast.getTextOfLatestToast());
	}
}
