package com.sap.mcm.android.host;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.junit.rules.ExternalResource;

/**
 * The host's part: the document server stand-in a job test talks to. Without options it is the
 * one test.sh started (-Dmcm.server.url); with options (for example "--pushed", "--settings FILE")
 * the rule starts a stand-in of its own with stubs/server/run.sh before the test and stops it after.
 * The tests read and change the server's content as its users through the OpenCMIS client.
 */
public class DocServer extends ExternalResource {

	private static final Pattern READY = Pattern.compile("READY port=\\d+ url=(\\S+)");

	private final String[] options;
	private Process process;
	private String url;

	public DocServer(String... options) {
		this.options = options;
	}

	@Override
	protected void before() throws Throwable {
		if (options.length == 0) {
			url = System.getProperty("mcm.server.url");
			assertNotNull("-Dmcm.server.url must name the document server stand-in (test.sh starts it)", url);
			return;
		}
		List<String> command = new ArrayList<String>();
		command.add("stubs/server/run.sh");
		for (String option : options) {
			command.add(option);
		}
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while (url == null && (line = out.readLine()) != null) {
			Matcher ready = READY.matcher(line);
			if (ready.find()) {
				url = ready.group(1);
			} else {
				System.out.println("[stand-in] " + line);
			}
		}
		assertNotNull("the document server stand-in did not start", url);
		Thread drain = new Thread(new Runnable() {
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
					// the stand-in was stopped
				}
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	@Override
	protected void after() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The server URL a user types into the login screen. */
	public String url() {
		return url;
	}

	/** An OpenCMIS session of the user on a repository ("mydocuments", "corporate", "public"). */
	public Session session(String user, String password, String repositoryId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
		parameters.put(SessionParameter.BROWSER_URL, url);
		parameters.put(SessionParameter.USER, user);
		parameters.put(SessionParameter.PASSWORD, password);
		parameters.put(SessionParameter.REPOSITORY_ID, repositoryId);
		return SessionFactoryImpl.newInstance().createSession(parameters);
	}

	/** Adds a document with the text to the folder at the path, as the session's user. */
	public static void addDocument(Session session, String folderPath, String name, String mimeType, String text) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, name);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ContentStream content = session.getObjectFactory().createContentStream(name, bytes.length, mimeType, new ByteArrayInputStream(bytes));
		((Folder) session.getObjectByPath(folderPath)).createDocument(properties, content, VersioningState.NONE);
	}

	/**
	 * Adds a share to the root of the session's Public repository, as the session's user: an
	 * mcm:share folder that expires in the days given, with or without its public link.
	 */
	public static void addShare(Session session, String name, int expiresInDays, boolean publicLink) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "mcm:share");
		properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS,
				publicLink ? Arrays.asList("mcm:sharedObject", "mcm:publicLink") : Arrays.asList("mcm:sharedObject"));
		properties.put(PropertyIds.NAME, name);
		GregorianCalendar validTo = new GregorianCalendar();
		validTo.add(Calendar.DAY_OF_MONTH, expiresInDays);
		properties.put("mcm:validToDate", validTo);
		session.getRootFolder().createFolder(properties);
	}
}
