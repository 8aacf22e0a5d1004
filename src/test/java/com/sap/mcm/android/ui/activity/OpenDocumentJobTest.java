/*
 * Checks how the main screen opens documents; each test starts from openCorporateDocuments, which
 * logs in as alice and navigates into Corporate Documents. Each row tap is judged by the class
 * name in the next started intent. Where a viewer's own behaviour matters, the intent is run with
 * HostActivities.runFrom and its web view page is fetched over HTTP. The Open In test first
 * registers a text viewer activity with the shadow package manager, so the app's chooser has a
 * target to offer, and then reads the document through the content URI handed to that target.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.loginAsAlice;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.activity.viewers.ViewImageActivity;
import com.sap.mcm.android.ui.activity.viewers.ViewSLCActivity;
import com.sap.mcm.android.ui.activity.viewers.ViewVideoActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job "Open": tapping a document opens it in the app's viewer for its type; Open In hands it to
 * other apps through the chooser. As alice in Corporate Documents against the server stand-in.
 */
@RunWith(FreshProcessRunner.class)
public class OpenDocumentJobTest {

	/**
	 * Each test gets its own server, which openCorporateDocuments logs in to.
	 */
	@Rule
	public DocServer server = new DocServer();

	@Test
	public void tappingADocumentOpensTheViewerForItsType() throws Exception {
		MainActivity main = openCorporateDocuments();
		View content = main.findViewById(R.id.content_frame);
		tapRow(content, "Company Logo.png");
		// Only the started intent is checked here; the image viewer itself is not run.
		assertEquals(ViewImageActivity.class.getName(), waitForStarted().getComponent().getClassName());
		// All row taps go to the same content frame, so this tap moves the list into Media, and
		// waitForText waits for it to load.
		tapRow(content, "Media");
		waitForText(content, "Chime.wav");
		tapRow(content, "Chime.wav");
		assertEquals(ViewVideoActivity.class.getName(), waitForStarted().getComponent().getClassName());
		// Back leaves Media for Corporate Documents, so the Training folder is visible again.
		main.onBackPressed();
		waitForText(content, "Training");
		tapRow(content, "Training");
		waitForText(content, "Product Tour.slc");
		tapRow(content, "Product Tour.slc");
		// This viewer is actually run, because its page content is checked below.
		Activity tour = HostActivities.runFrom(waitForStarted());
		assertEquals(ViewSLCActivity.class, tour.getClass());
		// The web view shows the tour from the app's local HTTP server.
		ShadowWebView web = shadowOf((WebView) tour.findViewById(R.id.webView));
		// The web view records the URL but loads nothing under Robolectric, so the page is fetched
		// directly.
		HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
		// The extra headers the app passed with the URL go with the request, as the web view would
		// send them.
		for (Map.Entry<String, String> header : web.getLastAdditionalHttpHeaders().entrySet()) {
			page.setRequestProperty(header.getKey(), header.getValue());
		}
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Product Tour</h1>"));
		}
	}

	@Test
	public void openInHandsTheDocumentToTheAppChosenAsAReadableLink() throws Exception {
		// The host's part: another app on the device that views text.
		ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.ReadActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// A registered activity together with an intent filter is what lets the package manager
		// resolve a VIEW intent to it.
		ActivityInfo readActivity = new ActivityInfo();
		readActivity.packageName = reader.getPackageName();
		readActivity.name = reader.getClassName();
		readActivity.nonLocalizedLabel = "Reader";
		// Exported, so an intent from another package can resolve to it.
		readActivity.exported = true;
		packages.addOrUpdateActivity(readActivity);
		IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
		views.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter accepts only content URIs of text types, so the document handed over must be
		// a content link.
		views.addDataScheme("content");
		views.addDataType("text/*");
		packages.addIntentFilterForActivity(reader, views);
		MainActivity main = openCorporateDocuments();
		longPressRow(main.findViewById(R.id.content_frame), "Handbook.txt");
		tapActionModeItem(main, R.id.menu_open_in);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> offered = HostActivities.visibleTexts(chooser.getWindow().getDecorView());
		// The chooser shows its title and exactly one target, the registered reader.
		assertEquals(Arrays.asList(main.getString(R.string.title_open_in), "Reader"), offered);
		// Item 0 is the only target row, the reader.
		shadowOf(chooser).clickOnItem(0);
		Intent view = waitForStarted();
		assertEquals(reader, view.getComponent());
		assertEquals("content", view.getData().getScheme());
		// Reading the URI through the app's content resolver shows the link is readable and
		// carries the document's text.
		try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Employee handbook"));
		}
	}

	/**
	 * Shared start for both tests; it returns once Company Logo.png has appeared in the Corporate
	 * Documents list.
	 */
	private MainActivity openCorporateDocuments() throws Exception {
		MainActivity main = loginAsAlice(server.url());
		View content = main.findViewById(R.id.content_frame);
		tapMenuEntry(main, "Corporate");
		tapRow(content, "Corporate Documents");
		waitForText(content, "Company Logo.png");
		return main;
	}
}
