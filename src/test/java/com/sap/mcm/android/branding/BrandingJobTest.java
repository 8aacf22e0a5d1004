package com.sap.mcm.android.branding;

import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.longPressRow;
import static com.sap.mcm.android.host.JobSteps.row;
import static com.sap.mcm.android.host.JobSteps.tapActionModeItem;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.tapOptionsItem;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.PasscodeUnlockActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Jobs "Branding images" and "Custom icons": what the settings folder of My Documents holds
 * (the stand-in's seed: Branding.png named by the theme.* settings, icons/icons.json with
 * sound.png for audio/wav in Corporate) shows in the app after login.
 */
@RunWith(FreshProcessRunner.class)
public class BrandingJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void brandingImageShowsInSideMenuAndLockScreen() throws Exception {
		final MainActivity main = loginAs(server.url(), "alice", "alice123");
		final String image = settingsDocumentId("/.settings/Branding.png");
		// The settings arrive with the first sync; the next one, here the user's Refresh, brings the image.
		tapOptionsItem(main, R.id.menu_refresh);
		waitFor(() -> image.equals(shownImage(main.findViewById(R.id.image_background).getBackground())));
		tapOptionsItem(main, R.id.menu_lock);
		Activity lock = HostActivities.runFrom(waitForStarted());
		assertTrue(String.valueOf(lock), lock instanceof PasscodeUnlockActivity);
		View lockScreen = (View) lock.findViewById(R.id.text_appname).getParent();
		assertTrue(image.equals(shownImage(lockScreen.getBackground())));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void brandingImageShowsOnTabletMainScreen() throws Exception {
		final MainActivity main = loginAs(server.url(), "alice", "alice123");
		final String image = settingsDocumentId("/.settings/Branding.png");
		tapOptionsItem(main, R.id.menu_refresh);
		waitFor(() -> image.equals(shownImage(main.findViewById(R.id.mainLayout).getBackground())));
	}

	@Test
	public void customIconAndNameShowForMatchingDocument() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		final String icon = settingsDocumentId("/.settings/icons/sound.png");
		tapMenuEntry(main, "Corporate");
		final View content = main.findViewById(R.id.content_frame);
		tapRow(content, "Corporate Documents");
		waitForText(content, "Media");
		tapRow(content, "Media");
		waitForText(content, "Chime.wav");
		waitFor(() -> icon.equals(shownImage(((ImageView) row(content, "Chime.wav").findViewById(R.id.image_document_type)).getDrawable())));
		longPressRow(content, "Chime.wav");
		tapActionModeItem(main, R.id.menu_properties);
		Activity properties = HostActivities.runFrom(waitForStarted());
		assertTrue(String.join("|", HostActivities.visibleTexts(properties.getWindow().getDecorView())).contains("Sound Clip"));
	}

	private String settingsDocumentId(String path) {
		return server.session("alice", "alice123", "mydocuments").getObjectByPath(path).getId();
	}

	/** The document id whose downloaded content the drawable was decoded from, or null. */
	private static String shownImage(Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable)) {
			return null;
		}
		String path = shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath();
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}
}
