/*
 * Stands in for the document server's public REST settings, under {@code /mcm/public}:
 * <ul>
 * <li>{@code rest/v1/settings/auth?client=Android}: the CMIS endpoint (browser binding URL) with
 * its authentication types, Basic first, then OAuth with this server's authorize and token
 * URLs, and client certificates when the stand-in serves them ({@code --certificate});</li>
 * <li>{@code rest/v1/settings/client}: the legal links (copyright, legal disclosure, privacy), which
 * point at the small pages under {@code legal/}.</li>
 * </ul>
 */
package standin.docserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

public class SettingsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String CMIS_PATH = "/mcm/json";
	static final String OAUTH_CLIENT_ID = "mobiledocs";
	static final String OAUTH_REDIRECT_URI = "mobiledocs://oauth";

	private final boolean certificate;

	public SettingsServlet(boolean certificate) {
		this.certificate = certificate;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		String path = String.valueOf(request.getPathInfo());
		if (path.equals("/rest/v1/settings/auth")) {
			JSONObject basic = new JSONObject();
			basic.put("type", "basic");
			basic.put("preference", "1");
			JSONObject oauth = new JSONObject();
			oauth.put("type", "oauth");
			oauth.put("preference", "2");
			oauth.put("clientId", OAUTH_CLIENT_ID);
			oauth.put("redirectURL", OAUTH_REDIRECT_URI);
			oauth.put("displayName", "Documents sign-in");
			oauth.put("authURL", base + "/mcm/oauth/authorize");
			oauth.put("tokenURL", base + "/mcm/oauth/token");
			JSONArray authentication = new JSONArray();
			authentication.add(basic);
			authentication.add(oauth);
			if (certificate) {
				JSONObject clientCertificate = new JSONObject();
				clientCertificate.put("type", "certificate");
				clientCertificate.put("preference", "3");
				authentication.add(clientCertificate);
			}

			JSONObject endpoint = new JSONObject();
			endpoint.put("binding", "browser");
			endpoint.put("cmisVersion", "1.1");
			endpoint.put("cookies", "optional");
			endpoint.put("url", base + CMIS_PATH);
			endpoint.put("authentication", authentication);
			JSONArray endpoints = new JSONArray();
			endpoints.add(endpoint);
			send(response, "application/json", endpoints.toJSONString());
		} else if (path.equals("/rest/v1/settings/client")) {
			JSONObject links = new JSONObject();
			links.put("general.url.copyright", base + "/mcm/public/legal/copyright");
			links.put("general.url.legal", base + "/mcm/public/legal/disclosure");
			links.put("general.url.privacy", base + "/mcm/public/legal/privacy");
			send(response, "application/json", links.toJSONString());
		} else if (path.matches("/legal/(copyright|disclosure|privacy)")) {
			String title = path.substring("/legal/".length());
			send(response, "text/html", "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
					+ "</h1><p>Test server page.</p></body></html>");
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private static void send(HttpServletResponse response, String contentType, String body) throws IOException {
		response.setContentType(contentType + "; charset=UTF-8");
		response.getWriter().write(body);
	}
}
