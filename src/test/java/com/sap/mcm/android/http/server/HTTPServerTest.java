/*
 * Builds a one-entry zip in a temporary folder, starts the local server on it, and makes requests
 * over loopback. One test checks that a byte range of a zip entry comes back as a 206 partial
 * response with the right Content-Range. The other checks that a request without the matching
 * token header, or with the wrong one, gets a 404. Each test gets a fresh archive and server from
 * setUp, and tearDown stops the server again.
 */
package com.sap.mcm.android.http.server;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The local server that hands the entries of an SLC package to the viewer's web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPServerTest {

	/**
	 * 36 characters: "<html><body>" fills offsets 0 to 11, so the digits sit at offsets 12 to 21,
	 * and "</body></html>" fills the last 14.
	 */
	private static final String PAGE = "<html><body>0123456789</body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HTTPServer server;

	@Before
	public void setUp() throws IOException {
		File zip = folder.newFile("course.slc");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("pages/index.html"));
		out.write(PAGE.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
		// Closing the ZipOutputStream writes the archive's central directory; without it the zip
		// cannot be read.
		out.close();

		server = new HTTPServer();
		server.setZipFilePath(zip.getPath());
		server.setParentDirectory(folder.getRoot().getPath());
		// Requests must send this value in a "token" header, which open() adds when it is given a
		// token.
		server.setToken("token-1");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void answersARangeOfAZipEntry() throws IOException {
		HttpURLConnection connection = open("/pages/index.html", "token-1");
		// HTTP ranges include both ends, so 12-21 is 10 bytes, exactly the digits of PAGE.
		connection.setRequestProperty("Range", "bytes=12-21");

		assertEquals(206, connection.getResponseCode());
		// The figure after the slash is the whole entry's length, 36, not the length of the range.
		assertEquals("bytes 12-21/" + PAGE.length(), connection.getHeaderField("Content-Range"));
		assertEquals("0123456789", read(connection.getInputStream()));
	}

	@Test
	public void refusesRequestsWithoutTheToken() throws IOException {
		// A null token sends no header at all, and "token-2" sends the wrong value; both must get
		// the same 404.
		assertEquals(404, open("/pages/index.html", null).getResponseCode());
		assertEquals(404, open("/pages/index.html", "token-2").getResponseCode());
	}

	private HttpURLConnection open(String path, String token) throws IOException {
		// The port is read from the running server, so this only works after setUp has called
		// start().
		URL url = new URL("http://127.0.0.1:" + server.getListeningPort() + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (token != null) {
			connection.setRequestProperty("token", token);
		}
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Reads until read() returns -1 at the end of the stream; n can be less than the buffer
		// size.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
