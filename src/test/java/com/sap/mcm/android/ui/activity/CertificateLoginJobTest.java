package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.enterServer;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.toMain;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static com.sap.mcm.android.host.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.host.ShadowKeyChain;

import java.io.File;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Log in with a client certificate": the stand-in serves HTTPS and takes client
 * certificates (--certificate, keys made at its start); the device's key chain holds its client
 * keys and the device trusts its CA as an installed CA.
 */
@RunWith(FreshProcessRunner.class)
@Config(shadows = ShadowKeyChain.class)
// The JDK's TLS reads the trust store anew for each TLS context; Conscrypt keeps the first one it
// read for the whole test JVM, before this test's CA exists.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CertificateLoginJobTest {

	private final File keys = new File(System.getProperty("java.io.tmpdir"), "mcm-certificates-" + UUID.randomUUID());

	@Rule
	public DocServer server = new DocServer("--certificate", keys.getPath());

	@After
	public void forgetTheKeys() {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		for (File file : keys.listFiles()) {
			file.delete();
		}
		keys.delete();
	}

	@Test
	public void refusedCertificateShowsTheLoginErrorAndAcceptedOneLogsIn() throws Exception {
		// the device trusts the stand-in's CA as an installed CA
		System.setProperty("javax.net.ssl.trustStore", new File(keys, "trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		ShadowKeyChain.install(new File(keys, "keys.p12").getPath(), "changeit", "mallory");

		LoginActivity login = enterServer(server.url());
		final TextView certificate = (TextView) login.findViewById(R.id.edit_certificate);
		login.findViewById(R.id.check_login_with_certificate).performClick();
		waitFor(() -> certificate.getText().toString().equals("mallory"));
		login.findViewById(R.id.button_login).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(login.getString(R.string.error_login_authenticate_bad_certificate_or_server),
				tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		assertNull(HostActivities.nextStarted());

		ShadowKeyChain.pick("alice");
		certificate.performClick();
		waitFor(() -> certificate.getText().toString().equals("alice"));
		login.findViewById(R.id.button_login).performClick();
		waitForText(toMain().findViewById(R.id.content_frame), "Welcome.txt");
	}
}
