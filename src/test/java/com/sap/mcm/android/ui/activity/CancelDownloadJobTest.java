package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.DocServer.addDocument;
import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.pullToRefresh;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job "Cancel a download": tapping a large document starts its download with a progress bar and
 * a cancel button; cancelling stops it, and no viewer opens. Against a stand-in of the test's own,
 * to which it adds the large document in My Documents.
 */
@RunWith(FreshProcessRunner.class)
public class CancelDownloadJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void cancellingTheDownloadOfALargeDocumentStopsItAndOpensNothing() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		// 60 MB, too large to be downloaded before the cancel.
		addDocument(server.session("alice", "alice123", "mydocuments"), "/alice", "Site Plan.png", "image/png", "x".repeat(60 << 20));
		pullToRefresh(content);
		waitForText(content, "Site Plan.png");
		tapRow(content, "Site Plan.png");
		ListView list = (ListView) content.findViewById(R.id.list_view);
		View[] cancel = new View[1];
		waitFor(() -> (cancel[0] = shownCancel(list)) != null);
		cancel[0].performClick();
		waitFor(() -> shownCancel(list) == null);
		// Downloaded to the end (here in about 3 s), it would open in the image viewer.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			assertNull(HostActivities.nextStarted());
		}
	}

	private static View shownCancel(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.image_cancel_download_button);
			if (button != null && button.isShown()) {
				return button;
			}
		}
		return null;
	}
}
