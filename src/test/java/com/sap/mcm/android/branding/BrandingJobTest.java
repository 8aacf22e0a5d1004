/*
 * Checks that branding content from the .settings folder of My Documents reaches the screens after
 * login. Branding.png must become the background of the side menu, the lock screen and the tablet
 * main screen. icons/sound.png must become the icon of a matching Corporate document, shown
 * together with its custom type name. Each test logs in, looks up the expected document through
 * its own OpenCMIS session, triggers whatever loads it and waits with waitFor. shows() counts a
 * match by the file path the bitmap was decoded from and by the image size in the PNG header.
 */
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DeviceBitmapFactory;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.PasscodeUnlockActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.chemistry.opencmis.client.api.Document;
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
@Config(shadows = DeviceBitmapFactory.class)
public class BrandingJobTest {

	@Rule
	public DocServer server = new DocServer();

	@Test
	public void brandingImageShowsInSideMenuAndLockScreen() throws Exception {
		final MainActivity main = loginAs(server.url(), "alice", "alice123");
		final Document image = settingsDocument("/.settings/Branding.png");
		// The settings arrive with the first sync; the next one, here the user's Refresh, brings the image.
		tapOptionsItem(main, R.id.menu_refresh);
		// Polls until the background is decoded from the image's downloaded file, since the
		// download runs after the Refresh.
		waitFor(() -> shows(main.findViewById(R.id.image_background).getBackground(), image));
		tapOptionsItem(main, R.id.menu_lock);
		Activity lock = HostActivities.runFrom(waitForStarted());
		assertTrue(String.valueOf(lock), lock instanceof PasscodeUnlockActivity);
		// The lock screen's background sits on the parent of the app-name text.
		View lockScreen = (View) lock.findViewById(R.id.text_appname).getParent();
		assertTrue(shows(lockScreen.getBackground(), image));
	}

	/**
	 * Under the sw600dp qualifier the app uses its tablet layout, where the image is the
	 * background of mainLayout.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void brandingImageShowsOnTabletMainScreen() throws Exception {
		final MainActivity main = loginAs(server.url(), "alice", "alice123");
		final Document image = settingsDocument("/.settings/Branding.png");
		tapOptionsItem(main, R.id.menu_refresh);
		waitFor(() -> shows(main.findViewById(R.id.mainLayout).getBackground(), image));
	}

	@Test
	public void customIconAndNameShowForMatchingDocument() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		final Document icon = settingsDocument("/.settings/icons/sound.png");
		tapMenuEntry(main, "Corporate");
		final View content = main.findViewById(R.id.content_frame);
		tapRow(content, "Corporate Documents");
		waitForText(content, "Media");
		tapRow(content, "Media");
		waitForText(content, "Chime.wav");
		// The custom icon arrives asynchronously, so the check polls on the row's type icon.
		waitFor(() -> shows(((ImageView) row(content, "Chime.wav").findViewById(R.id.image_document_type)).getDrawable(), icon));
		longPressRow(content, "Chime.wav");
		tapActionModeItem(main, R.id.menu_properties);
		Activity properties = HostActivities.runFrom(waitForStarted());
		// Sound Clip is the type name the properties screen must show; all of its visible texts
		// are joined and searched at once.
		assertTrue(String.join("|", HostActivities.visibleTexts(properties.getWindow().getDecorView())).contains("Sound Clip"));
	}

	private Document settingsDocument(String path) {
		return (Document) server.session("alice", "alice123", "mydocuments").getObjectByPath(path);
	}

	/**
	 * Whether the drawable was decoded from the document's downloaded content: a file named by its
	 * id, at the size that the server's PNG header gives.
	 */
	private static boolean shows(Drawable drawable, Document document) throws IOException {
		// Anything other than a BitmapDrawable counts as no match.
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		String path = bitmap == null ? null : shadowOf(bitmap).getCreatedFromPath();
		// Downloaded files are expected to be named by the document id, so the decoded path must
		// end with it.
		if (path == null || !path.endsWith("/" + document.getId())) {
			return false;
		}
		try (InputStream server = document.getContentStream().getStream()) {
			ByteBuffer png = ByteBuffer.wrap(server.readAllBytes());
			// A PNG starts with an 8-byte signature followed by the IHDR chunk's length and type,
			// so width and height are the big-endian ints at offsets 16 and 20, which is
			// ByteBuffer's default order.
			return bitmap.getWidth() == png.getInt(16) && bitmap.getHeight() == png.getInt(20);
		}
	}
}
