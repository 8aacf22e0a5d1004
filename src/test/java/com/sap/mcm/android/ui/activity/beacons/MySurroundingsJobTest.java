/*
 * Writes a nearby-documents configuration naming Handbook.txt into alice's settings file, turns on
 * Robolectric's BLE and logs in. It then plays the beacon library by calling the app's own
 * notifiers: entering the first monitored region must raise the nearby toast, and ranging a
 * matching beacon in My Surroundings must list Handbook.txt. Before each call the test waits for
 * the app to register regions, since the notifiers are handed only regions the app itself monitors
 * or ranges.
 */
package com.sap.mcm.android.ui.activity.beacons;

import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapMenuEntry;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.ui.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job "My Surroundings": near a beacon of a configured region the app offers the region's
 * documents. The host gives Robolectric BLE and plays the beacon library's part (its scan
 * service doesn't run here): it hands the app's own monitor and range notifiers the app's own
 * regions, with a beacon of the region's uuid, major and minor.
 */
@RunWith(FreshProcessRunner.class)
public class MySurroundingsJobTest {

	/**
	 * Settings lines in key=value form: one region, index 0, with its uuid, major and minor, whose
	 * object 0 is in the corporate repository; its identifier line is appended at run time.
	 */
	private static final String[] NEARBY = { "passcode.required=false", "enable.nearby.documents=true",
			"objectRegion.0.region.uuid=2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "objectRegion.0.region.major=1",
			"objectRegion.0.region.minor=2", "objectRegion.0.object.0.repository=corporate" };

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void nearARegionsBeaconMySurroundingsListsItsDocuments() throws Exception {
		// The region's object is named by its server id, which the stand-in gives only once it runs.
		String handbook = server.session("alice", "alice123", "corporate").getObjectByPath("/Corporate/Handbook.txt").getId();
		Session session = server.session("alice", "alice123", "mydocuments");
		// The lines are joined with newlines and the identifier line is added; the bytes' length
		// is also the content length the stream is created with.
		byte[] settings = (String.join("\n", NEARBY) + "\nobjectRegion.0.object.0.identifier=" + handbook).getBytes(StandardCharsets.UTF_8);
		((Document) session.getObjectByPath("/.settings/android.properties")).setContentStream(session.getObjectFactory()
				.createContentStream("android.properties", settings.length, "text/plain", new ByteArrayInputStream(settings)), true);
		Application app = RuntimeEnvironment.getApplication();
		// Both the BLE feature and an enabled adapter are set before login, ahead of the app
		// starting to monitor.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

		MainActivity main = loginAs(server.url(), "alice", "alice123");
		BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
		waitFor(() -> !beacons.getMonitoredRegions().isEmpty());
		// didEnterRegion is called with a region the app registered, as the library's scan would.
		beacons.getMonitoringNotifier().didEnterRegion(beacons.getMonitoredRegions().iterator().next());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.mysurroundings_documents_nearby_long), ShadowToast.getTextOfLatestToast());

		// The side menu opens from the image in the action bar's custom view.
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		idle();
		assertTrue(HostActivities.visibleTexts(main.findViewById(R.id.menu_frame)).contains("My Surroundings"));
		tapMenuEntry(main, "My Surroundings");
		waitFor(() -> !beacons.getRangedRegions().isEmpty());
		Region region = beacons.getRangedRegions().iterator().next();
		// Ids are copied from the ranged region, so the beacon belongs to the region the app asked
		// about.
		Beacon beacon = new Beacon.Builder().setId1(region.getId1().toString()).setId2(region.getId2().toString())
				.setId3(region.getId3().toString()).setRssi(-60).setTxPower(-59).build();
		beacons.getRangingNotifier().didRangeBeaconsInRegion(Arrays.asList(beacon), region);
		waitForText(main.findViewById(R.id.content_frame), "Handbook.txt");
	}
}
