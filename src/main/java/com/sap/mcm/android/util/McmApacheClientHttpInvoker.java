package com.sap.mcm.android.util;

import com.Android.Afaria.ntlm.NTLMSchemeFactory;

import org.apache.chemistry.opencmis.client.bindings.spi.BindingSession;
import org.apache.chemistry.opencmis.client.bindings.spi.http.ApacheClientHttpInvoker;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.impl.UrlBuilder;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP invoker of the app's CMIS sessions: OpenCMIS's Apache HttpClient invoker, which sends
 * the authentication provider's headers (Basic, cookies, CSRF token, User-Agent or Bearer), hands
 * each response's headers back to the provider, uses the provider's SSL socket factory and
 * hostname verifier, asks for ranges and compression as the session says, keeps one client per
 * session and maps failures to CmisConnectionException. On top of that it answers NTLM challenges
 * with the session's user and password through the NTLM engine of com.Android.Afaria.ntlm.
 */
public class McmApacheClientHttpInvoker extends ApacheClientHttpInvoker {

	@Override
	protected DefaultHttpClient createHttpClient(UrlBuilder url, BindingSession session) {
		DefaultHttpClient client = super.createHttpClient(url, session);

		client.getAuthSchemes().register(AuthPolicy.NTLM, new NTLMSchemeFactory());

		Object user = session.get(SessionParameter.USER);
		if (user != null) {
			Object password = session.get(SessionParameter.PASSWORD);
			// A "DOMAIN\\user" name names the NTLM domain.
			String userName = user.toString();
			String domain = null;
			int separator = userName.indexOf('\\');
			if (separator >= 0) {
				domain = userName.substring(0, separator);
				userName = userName.substring(separator + 1);
			}
			// Offered only to NTLM challenges, so a Basic 401 is handed back to OpenCMIS unchanged.
			AuthScope ntlmScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.NTLM);
			client.getCredentialsProvider().setCredentials(ntlmScope,
					new NTCredentials(userName, password == null ? null : password.toString(), null, domain));
		}

		// HttpClient adds no NTLM message to a request that already carries an Authorization
		// header, so the provider's Basic header is dropped while HttpClient answers a challenge
		// (only NTLM challenges find credentials here).
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) {
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				if (authState != null && (authState.getState() == AuthProtocolState.CHALLENGED
						|| authState.getState() == AuthProtocolState.HANDSHAKE)) {
					request.removeHeaders(AUTH.WWW_AUTH_RESP);
				}
			}
		}, 0);

		return client;
	}
}
