/*
 * Runs CMIS repository lookups through SessionFactoryImpl, with McmApacheClientHttpInvoker as the
 * HTTP invoker and the app's authentication provider, against a JDK HttpServer on a loopback port
 * the system picks. Each test installs its own handler on the server started in setUp.
 * getRepositories builds the session parameters from the current url and credentials, and errorOf
 * maps the exception such a lookup throws. The tests cover the headers sent, the cookie and CSRF
 * token carried into the next request, the error types for a 401 and for a refused connection, and
 * an NTLM handshake.
 */
package com.sap.mcm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.mcm.android.sync.impl.CmisErrorHandler;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.McmAuthenticationProvider;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The CMIS sessions' invoker against a loopback browser binding endpoint, with the app's
 * authentication provider, as RepositoryManager sets sessions up.
 */
@RunWith(RobolectricTestRunner.class)
public class McmApacheClientHttpInvokerTest {

	private HttpServer server;
	private String url;
	private final List<Headers> requests = new ArrayList<Headers>();

	@Before
	public void setUp() throws IOException {
		// The provider is a shared instance, so it and its cookies are reset to keep one test's
		// token and cookies out of the next.
		McmAuthenticationProvider.clearInstance();
		McmAuthenticationProvider.reInitializeCookies();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mcm/browser";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void sendsTheProviderHeadersAndHandsCookiesAndTokenBack() {
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestHeaders());
				exchange.getResponseHeaders().add("X-CSRF-Token", "token-1");
				exchange.getResponseHeaders().add("Set-Cookie", "SESSION=abc; Path=/");
				answer(exchange, 200, repositoryInfos());
			}
		});

		List<Repository> repositories = getRepositories("alice", "secret");
		// The second lookup is there to show what the first answer set on the next request.
		getRepositories("alice", "secret");

		assertEquals("A1", repositories.get(0).getId());
		Headers first = requests.get(0);
		// Basic credentials are the Base64 of user:password in UTF-8.
		assertEquals("Basic " + Base64.encode("alice:secret".getBytes(StandardCharsets.UTF_8)), first.getFirst("Authorization"));
		// The first request asks for a token with the value fetch; the second sends back the one
		// the server returned.
		assertEquals("fetch", first.getFirst("X-CSRF-Token"));
		assertTrue(first.getFirst("User-Agent").startsWith("MobileDocs/"));
		Headers second = requests.get(1);
		assertEquals("token-1", second.getFirst("X-CSRF-Token"));
		assertTrue(second.getFirst("Cookie").contains("SESSION=abc"));
	}

	@Test
	public void failuresTakeTheShapesTheErrorHandlerMaps() throws IOException {
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cmis\"");
				answer(exchange, 401, "{\"exception\":\"unauthorized\",\"message\":\"Unauthorized\"}");
			}
		});
		assertEquals(CmisErrorType.ERROR_UNAUTHORIZED, errorOf("alice", "wrong"));

		// A port just freed, with nothing listening on it, makes the connection be refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		url = "http://127.0.0.1:" + socket.getLocalPort() + "/mcm/browser";
		socket.close();
		assertEquals(CmisErrorType.ERROR_CONNECT_FAILURE, errorOf("alice", "secret"));
	}

	@Test
	public void answersAnNtlmChallengeWithTheSessionUser() {
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization == null || !authorization.startsWith("NTLM ")) {
					exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
					answer(exchange, 401, "");
					return;
				}
				byte[] message = Base64.decode(authorization.substring(5));
				// Byte 8 follows the eight-byte NTLMSSP signature and holds the message type; 1 is
				// the Type 1 negotiate message, and anything else is read as the Type 3 answer.
				if (message[8] == 1) {
					// The challenge names the domain CORP, which the Type 3 check below expects
					// back.
					Type2Message type2 = new Type2Message(new Type1Message(message), "challnge".getBytes(StandardCharsets.US_ASCII), "CORP");
					exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray()));
					answer(exchange, 401, "");
				} else {
					Type3Message type3 = new Type3Message(message);
					// Only alice in CORP with a non-empty NT response gets the repository list;
					// anything else is refused with 403.
					boolean known = "alice".equals(type3.getUser()) && "CORP".equals(type3.getDomain())
							&& type3.getNTResponse().length > 0;
					answer(exchange, known ? 200 : 403, known ? repositoryInfos() : "{}");
				}
			}
		});

		// The user is given as CORP\alice, and the handler's check shows it reaching the server as
		// domain CORP and user alice.
		assertEquals("A1", getRepositories("CORP\\alice", "secret").get(0).getId());
	}

	private List<Repository> getRepositories(String user, String password) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.BROWSER.value());
		parameters.put("org.apache.chemistry.opencmis.binding.browser.url", url);
		parameters.put("org.apache.chemistry.opencmis.binding.compression", "true");
		// This parameter makes OpenCMIS load the app's invoker by class name.
		parameters.put("org.apache.chemistry.opencmis.binding.httpinvoker.classname", McmApacheClientHttpInvoker.class.getName());
		parameters.put("org.apache.chemistry.opencmis.user", user);
		parameters.put("org.apache.chemistry.opencmis.password", password);
		return SessionFactoryImpl.newInstance().getRepositories(parameters, null, McmAuthenticationProvider.getInstance(), null, null);
	}

	private CmisErrorType errorOf(String user, String password) {
		try {
			getRepositories(user, password);
		} catch (CmisBaseException e) {
			return CmisErrorHandler.mapException(e);
		}
		// fail throws, so the return after it is never reached; it only satisfies the method's
		// return type.
		fail("no error");
		return null;
	}

	private String repositoryInfos() {
		// A minimal browser-binding repository-info answer for one repository, A1, with its URLs
		// under the current url.
		return "{\"A1\":{\"repositoryId\":\"A1\",\"repositoryName\":\"My Documents\",\"repositoryDescription\":\"\","
				+ "\"vendorName\":\"test\",\"productName\":\"test\",\"productVersion\":\"1.2\",\"rootFolderId\":\"100\","
				+ "\"capabilities\":{},\"cmisVersionSupported\":\"1.1\",\"repositoryUrl\":\"" + url + "/A1\","
				+ "\"rootFolderUrl\":\"" + url + "/A1/root\"}}";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// HttpServer reads a length of -1 as no body, while 0 would mean chunked, so empty answers
		// pass -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
