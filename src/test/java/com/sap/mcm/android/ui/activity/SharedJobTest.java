package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.DocServer.addShare;
import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.util.Arrays;

import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job "Shared": the shares of the Public repository, from the side menu, against a stand-in of
 * the test's own, to which it adds the shares.
 */
@RunWith(FreshProcessRunner.class)
public class SharedJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void sharedListsTheSharesAddedOnTheServer() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		// Shares the app has not seen yet: the Shared list starts empty and its rows arrive by events.
		Session session = server.session("alice", "alice123", "public");
		addShare(session, "Board Pack", 7, true);
		addShare(session, "Press Kit", 7, true);
		tapMenuEntry(main, "Shared");
		// The refresh of Shared ends before the main thread takes its events, as on a busy device.
		Thread.sleep(3000);
		assertTrue(waitForText(content, "Press Kit").contains("Board Pack"));
	}
}
