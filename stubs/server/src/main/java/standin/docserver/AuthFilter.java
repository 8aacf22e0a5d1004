/*
 * Stands in for the document server's authentication of CMIS calls: HTTP Basic against the users
 * file, an OAuth Bearer token issued by {@link OAuthServlet}, or (over HTTPS) a client certificate
 * of the stand-in's CA whose CN names a user of the users file. Anything else gets 401. The user
 * is handed to OpenCMIS as the request attribute that {@link AttributeCallContextHandler} reads.
 */
package standin.docserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.server.shared.AttributeCallContextHandler;

public class AuthFilter implements Filter {

	private final Users users;
	private final OAuthServlet oauth;

	public AuthFilter(Users users, OAuthServlet oauth) {
		this.users = users;
		this.oauth = oauth;
	}

	/**
	 * @return user name and password of a Basic Authorization header, or null
	 */
	static String[] getBasicCredentials(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
				.split(":", 2);
		return credentials.length == 2 ? credentials : null;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String header = request.getHeader("Authorization");
		String user = null;
		if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
			user = oauth.getUser(header.substring(7).trim());
			if (user == null) {
				response.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		} else {
			// the TLS layer authenticates first: a client certificate's user before a Basic header
			String[] credentials = getBasicCredentials(request);
			user = getCertificateUser(request);
			if (user == null && credentials != null && users.check(credentials[0], credentials[1])) {
				user = credentials[0];
			}
		}
		if (user == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Documents\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		request.setAttribute(AttributeCallContextHandler.USERNAME_ATTRIBUTE, user);
		chain.doFilter(request, response);
	}

	/**
	 * @return the user that the CN of the request's client certificate names, or null
	 */
	private String getCertificateUser(HttpServletRequest request) {
		X509Certificate[] chain = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		if (chain == null || chain.length == 0) {
			return null;
		}
		String subject = chain[0].getSubjectX500Principal().getName();
		String name = subject.startsWith("CN=") ? subject.substring(3).split(",", 2)[0] : null;
		return users.getNames().contains(name) ? name : null;
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}
}
