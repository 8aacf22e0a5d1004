/*
 * Stands in for the document server's certificate authority: at the stand-in's start it makes,
 * with the JDK's keytool, two PKCS12 stores (password {@link #PASSWORD}) in a given folder:
 * <ul>
 * <li>{@code keys.p12}: keys and certificates under the aliases {@code ca} (a CA, "Stand-in CA"),
 * {@code server} (the server's, for 127.0.0.1 and localhost), {@code alice} (a client's that names
 * the user alice, CN=alice) and {@code mallory} (a client's of the same CA that names no user of
 * the user store, CN=mallory, so the server refuses it); the CA signs all but its own;</li>
 * <li>{@code trust.p12}: the CA's certificate, the one trust anchor of server and clients.</li>
 * </ul>
 */
package standin.docserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class Certificates {

	public static final String PASSWORD = "changeit";

	private final Path dir;

	public Certificates(Path dir) {
		this.dir = dir;
	}

	/**
	 * An HTTPS connector on 127.0.0.1 with the server's key; it asks for a client certificate of
	 * the CA (but serves clients without one too) and hands it to the servlets.
	 */
	public ServerConnector createConnector(Server server, int port) {
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(dir.resolve("keys.p12").toString());
		ssl.setCertAlias("server");
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword(PASSWORD);
		ssl.setTrustStorePath(dir.resolve("trust.p12").toString());
		ssl.setTrustStoreType("PKCS12");
		ssl.setTrustStorePassword(PASSWORD);
		ssl.setWantClientAuth(true);
		HttpConfiguration https = new HttpConfiguration();
		https.addCustomizer(new SecureRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		return connector;
	}

	/**
	 * Makes the CA, the server's and the clients' keys and certificates.
	 */
	public void create() throws IOException, InterruptedException {
		Files.createDirectories(dir);
		for (String name : new String[] { "keys.p12", "trust.p12", "ca.crt" }) {
			Files.deleteIfExists(dir.resolve(name));
		}
		keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Stand-in CA", "-ext", "bc:c");
		keytool("-genkeypair", "-alias", "server", "-dname", "CN=127.0.0.1", "-signer", "ca", "-ext", "san=ip:127.0.0.1,dns:localhost");
		keytool("-genkeypair", "-alias", "alice", "-dname", "CN=alice", "-signer", "ca");
		keytool("-genkeypair", "-alias", "mallory", "-dname", "CN=mallory", "-signer", "ca");
		keytool("-exportcert", "-alias", "ca", "-file", "ca.crt");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.crt", "-keystore", "trust.p12");
		Files.delete(dir.resolve("ca.crt"));
	}

	private void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		if (!command.contains("-keystore")) {
			command.addAll(Arrays.asList("-keystore", "keys.p12"));
		}
		command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
		if (args[0].equals("-genkeypair")) {
			command.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-validity", "30"));
		}
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "keytool.log")).start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + new String(Files.readAllBytes(dir.resolve("keytool.log"))));
		}
		Files.delete(dir.resolve("keytool.log"));
	}
}
