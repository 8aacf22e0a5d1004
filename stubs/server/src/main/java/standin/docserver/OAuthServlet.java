/*
 * Stands in for the document server's OAuth 2.0 authorization server (authorization code grant):
 * <ul>
 * <li>{@code GET /mcm/oauth/authorize?response_type=code&client_id=..&redirect_uri=..}: a login
 * page; posting a valid user and password to it, or the GET itself with valid HTTP Basic
 * credentials, redirects to {@code redirect_uri?code=...};</li>
 * <li>{@code POST /mcm/oauth/token}: exchanges a code ({@code grant_type=authorization_code}) or a
 * refresh token ({@code grant_type=refresh_token}) for a Bearer access token and a refresh
 * token.</li>
 * </ul>
 * {@link AuthFilter} accepts the access tokens until they expire.
 */
package standin.docserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

public class OAuthServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Users users;
	private final long tokenLifetimeSeconds;
	/** user and redirect URI by authorization code; a code is used once */
	private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
	/** user and expiry time by access token */
	private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<String, Object[]>();
	/** user by refresh token */
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();

	public OAuthServlet(Users users, long tokenLifetimeSeconds) {
		this.users = users;
		this.tokenLifetimeSeconds = tokenLifetimeSeconds;
	}

	/**
	 * @return the user of an access token that has not expired, or null
	 */
	public String getUser(String accessToken) {
		Object[] entry = accessTokens.get(accessToken);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			return null;
		}
		return (String) entry[0];
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/authorize".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String user = getBasicUser(request);
		if (user != null) {
			redirectWithCode(request, response, user);
		} else {
			sendLoginPage(request, response, null);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if ("/authorize".equals(request.getPathInfo())) {
			String user = request.getParameter("username");
			if (users.check(user, request.getParameter("password"))) {
				redirectWithCode(request, response, user);
			} else {
				sendLoginPage(request, response, "Wrong user name or password.");
			}
		} else if ("/token".equals(request.getPathInfo())) {
			issueToken(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private String getBasicUser(HttpServletRequest request) {
		String[] credentials = AuthFilter.getBasicCredentials(request);
		return credentials != null && users.check(credentials[0], credentials[1]) ? credentials[0] : null;
	}

	private void redirectWithCode(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
		String redirectUri = request.getParameter("redirect_uri");
		if (redirectUri == null || !"code".equals(request.getParameter("response_type"))) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "response_type=code and redirect_uri are required");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] { user, redirectUri });
		StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?').append("code=")
				.append(code);
		String state = request.getParameter("state");
		if (state != null) {
			location.append("&state=").append(URLEncoder.encode(state, "UTF-8"));
		}
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Location", location.toString());
	}

	private void sendLoginPage(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body>");
		if (error != null) {
			page.append("<p>").append(error).append("</p>");
		}
		page.append("<form method=\"post\" action=\"").append(request.getContextPath()).append("/mcm/oauth/authorize\">");
		for (String name : new String[] { "response_type", "client_id", "redirect_uri", "scope", "state" }) {
			String value = request.getParameter(name);
			if (value != null) {
				page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(html(value))
						.append("\">");
			}
		}
		page.append("<label>User <input name=\"username\"></label> ");
		page.append("<label>Password <input type=\"password\" name=\"password\"></label> ");
		page.append("<button type=\"submit\">Sign in</button></form></body></html>");
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(page.toString());
	}

	private static String html(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private void issueToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String grantType = request.getParameter("grant_type");
		String user = null;
		if ("authorization_code".equals(grantType)) {
			String[] entry = codes.remove(String.valueOf(request.getParameter("code")));
			String redirectUri = request.getParameter("redirect_uri");
			if (entry != null && (redirectUri == null || redirectUri.equals(entry[1]))) {
				user = entry[0];
			}
		} else if ("refresh_token".equals(grantType)) {
			user = refreshTokens.remove(String.valueOf(request.getParameter("refresh_token")));
		} else {
			sendJson(response, HttpServletResponse.SC_BAD_REQUEST, error("unsupported_grant_type"));
			return;
		}
		if (user == null) {
			sendJson(response, HttpServletResponse.SC_BAD_REQUEST, error("invalid_grant"));
			return;
		}

		String accessToken = UUID.randomUUID().toString();
		String refreshToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, new Object[] { user, System.currentTimeMillis() + tokenLifetimeSeconds * 1000 });
		refreshTokens.put(refreshToken, user);
		JSONObject token = new JSONObject();
		token.put("access_token", accessToken);
		token.put("token_type", "Bearer");
		token.put("expires_in", tokenLifetimeSeconds);
		token.put("refresh_token", refreshToken);
		sendJson(response, HttpServletResponse.SC_OK, token);
	}

	private static JSONObject error(String code) {
		JSONObject error = new JSONObject();
		error.put("error", code);
		return error;
	}

	private static void sendJson(HttpServletResponse response, int status, JSONObject json) throws IOException {
		response.setStatus(status);
		response.setHeader("Cache-Control", "no-store");
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(json.toJSONString());
	}
}
