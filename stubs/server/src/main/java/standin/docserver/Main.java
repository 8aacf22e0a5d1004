/*
 * Stands in for the document server: starts it on 127.0.0.1 and prints
 * {@code READY port=<port> url=<CMIS browser binding URL>} once it answers.
 * <p>
 * Options: {@code --port N} (0 or none: a free port), {@code --seed DIR} (default: the seed folder
 * beside the build), {@code --users FILE} (default: users.properties beside it), {@code --settings
 * FILE} (android.properties to serve instead of the seed's), {@code --pushed} (the Corporate
 * repository is pushed content), {@code --product-version V} (the product version the repository
 * infos report, default 1.2; 1.1 stands in for a server older than 1.2, as Make Public needs),
 * {@code --token-lifetime SECONDS} (OAuth access tokens, default 3600), {@code --port-file FILE}
 * (also write the port there), {@code --certificate DIR} (HTTPS with client certificates: makes the
 * keys of {@link Certificates} into DIR at the start, lists {@code certificate} in the auth settings
 * and takes a client certificate's CN as the user).
 */
package standin.docserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.browser.CmisBrowserBindingServlet;
import org.apache.chemistry.opencmis.server.shared.AbstractCmisHttpServlet;
import org.apache.chemistry.opencmis.server.shared.AttributeCallContextHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Main {

	public static void main(String[] args) throws Exception {
		Path home = getHome();
		int port = 0;
		Path seed = home.resolve("seed");
		Path usersFile = home.resolve("users.properties");
		Path settings = null;
		Path portFile = null;
		boolean pushed = false;
		String productVersion = "1.2";
		long tokenLifetime = 3600;
		Certificates certificates = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port":
				port = Integer.parseInt(args[++i]);
				break;
			case "--seed":
				seed = Paths.get(args[++i]);
				break;
			case "--users":
				usersFile = Paths.get(args[++i]);
				break;
			case "--settings":
				settings = Paths.get(args[++i]).toAbsolutePath().normalize();
				break;
			case "--pushed":
				pushed = true;
				break;
			case "--product-version":
				productVersion = args[++i];
				break;
			case "--token-lifetime":
				tokenLifetime = Long.parseLong(args[++i]);
				break;
			case "--port-file":
				portFile = Paths.get(args[++i]);
				break;
			case "--certificate":
				certificates = new Certificates(Paths.get(args[++i]).toAbsolutePath());
				break;
			default:
				System.err.println("Unknown option " + args[i]);
				System.exit(2);
			}
		}

		Users users = new Users(usersFile);
		Repositories repositories = new Repositories();
		repositories.corporatePushed = pushed;
		repositories.productVersion = productVersion;
		repositories.spaceQuota = 100L * 1024 * 1024;
		McmServiceFactory factory = new McmServiceFactory(repositories, users);
		new Seeder(factory, repositories, seed.toAbsolutePath().normalize(), settings).load(users.getNames());

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		if (certificates != null) {
			certificates.create();
			server.setConnectors(new Connector[] { certificates.createConnector(server, port) });
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, factory);

		ServletHolder cmis = new ServletHolder(new CmisBrowserBindingServlet());
		cmis.setInitParameter(AbstractCmisHttpServlet.PARAM_CALL_CONTEXT_HANDLER, AttributeCallContextHandler.class.getName());
		cmis.setInitParameter(AbstractCmisHttpServlet.PARAM_CMIS_VERSION, "1.1");
		context.addServlet(cmis, SettingsServlet.CMIS_PATH + "/*");

		OAuthServlet oauth = new OAuthServlet(users, tokenLifetime);
		context.addServlet(new ServletHolder(oauth), "/mcm/oauth/*");
		context.addServlet(new ServletHolder(new SettingsServlet(certificates != null)), "/mcm/public/*");
		context.addFilter(new FilterHolder(new AuthFilter(users, oauth)), SettingsServlet.CMIS_PATH + "/*",
				EnumSet.of(DispatcherType.REQUEST));

		// gzip both ways, for clients that compress their requests (clientcompression) or accept
		// compressed responses (compression)
		GzipHandler gzip = new GzipHandler();
		gzip.setInflateBufferSize(8192);
		gzip.setHandler(context);
		server.setHandler(gzip);
		server.setStopAtShutdown(true);
		server.start();

		int actualPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		if (portFile != null) {
			Files.write(portFile, String.valueOf(actualPort).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("READY port=" + actualPort + " url=" + (certificates != null ? "https" : "http") + "://127.0.0.1:" + actualPort
				+ SettingsServlet.CMIS_PATH);
		System.out.flush();
		server.join();
	}

	/**
	 * @return stubs/server: the folder above target/ where the classes or the jar lie
	 */
	private static Path getHome() throws Exception {
		Path location = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return location.getParent().getParent();
	}
}
