package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceActivity.Header;
import android.widget.ListView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Support logs": the app writes its log file, and Request support in the settings sends it
 * to the server settings' support recipient with the mail app the user picks.
 */
@RunWith(FreshProcessRunner.class)
public class SupportLogJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void requestSupportSendsTheLogToTheSupportRecipient() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's mail app, which takes what is sent to it.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.exported = true;
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), mail);

		MainActivity main = loginAs(server.url(), "alice", "alice123");
		// The app's menu does not pass through the host's record of options menus, so the tap goes to the item.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = (SettingsActivity) HostActivities.runFrom(waitForStarted());
		// Scrolls down to the Support entries.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (((Header) list.getItemAtPosition(i)).id == R.id.header_support_support) {
				list.setSelection(i);
			}
		}
		idle();
		// Support log on: the app records its activity in its log file from now on.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Long.valueOf(R.id.header_support_log_to_share).equals(list.getChildAt(i).getTag(R.id.TAG_PREFERENCE_ID))) {
				list.getChildAt(i).findViewById(R.id.switch_preference_enabled).performClick();
			}
		}
		tapRow(settings.getWindow().getDecorView(), settings.getString(R.string.label_request_support));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mail");
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		List<Uri> logs = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, logs.size());
		assertEquals("content", logs.get(0).getScheme());
		try (InputStream in = app.getContentResolver().openInputStream(logs.get(0))) {
			String log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("User clicked 'Request Support'"));
		}
	}
}
