/*
 * Supplies the HTTP headers for each CMIS binding request and reads back the response headers.
 * getHTTPHeaders adds cookies from a static cookie manager, the current CSRF token and a fixed
 * User-Agent. putResponseHeaders stores response cookies in that manager and captures the first
 * X-CSRF-Token value while the token is still the "fetch" placeholder; a 403 response resets it to
 * "fetch". The cookie manager and User-Agent are static and shared, while the token lives in the
 * instance returned by getInstance.
 */
package com.sap.mcm.android.sync.impl;

import android.os.Build;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.security.CertificateManager;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.client.bindings.spi.cookies.CmisCookieManager;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;

/**
 * Authentication provider for MCM.
 */
public class McmAuthenticationProvider extends StandardAuthenticationProvider {
	private static final long serialVersionUID = 1L;

	private static final String CSRF_TOKEN_KEY = "X-CSRF-Token";
	private static String USER_AGENT_KEY = "User-Agent";
	private static McmAuthenticationProvider instance;
	
	private static CmisCookieManager cookieManager = new CmisCookieManager();
	
	/**
	 * Built once at class load from the application version, OS release, device model and
	 * manufacturer, so ApplicationManager must already be usable when this class is first touched.
	 */
	private static List<String> USER_AGENT_LIST = Collections.singletonList(String.format("MobileDocs/%s (Android %s; %s - %s)",
			ApplicationManager.getInstance().getApplicationVersion(), Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER));

	/**
	 * The value "fetch" means no token has been captured yet; putResponseHeaders only replaces the
	 * token while it equals "fetch", ignoring case.
	 */
	private String token = "fetch";
	private ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
	private boolean alreadyRefreshingSession;
	
	@Override
	public Map<String, List<String>> getHTTPHeaders(String url) {
		// While a 403 reset is running, requests fail with CmisConnectionException instead of
		// being sent.
		if (alreadyRefreshingSession) {
			throw new CmisConnectionException("Invalid Session or Unauthorized!");
		}
		
		Map<String, List<String>> headers = super.getHTTPHeaders(url);
		if (headers == null) {
			headers = new HashMap<String, List<String>>();
		}
		
		// Cookies are looked up per URL and merged over the headers from the superclass.
		Map<String, List<String>> cookies = cookieManager.get(url, headers);
		if (!cookies.isEmpty()) {
			headers.putAll(cookies);
		}
		
		tokenLock.readLock().lock();
		try {
			// put overwrites any CSRF or User-Agent header the superclass may have set.
			headers.put(CSRF_TOKEN_KEY, Collections.singletonList(token));
			headers.put(USER_AGENT_KEY, USER_AGENT_LIST);
		} finally {
			tokenLock.readLock().unlock();
		}
		
		return headers;
	}

	@Override
	public boolean getHandleCookies() {
		// Returning false leaves cookie handling to cookieManager, which getHTTPHeaders and
		// putResponseHeaders use instead.
		return false;
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		return CertificateManager.getInstance().getSocketFactory();
	}

	@Override
	public void putResponseHeaders(String url, int statusCode, Map<String, List<String>> headers) {
		super.putResponseHeaders(url, statusCode, headers);
		cookieManager.put(url, headers);
		
		// A 403 drops the token back to "fetch", so the next request asks for a new one; the flag
		// blocks new header requests until the reset ends.
		if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
			if (token != null && !alreadyRefreshingSession) {
				alreadyRefreshingSession = true;
				try {
					resetToken();
				} finally {
					alreadyRefreshingSession = false;
				}
			}
		} else if (token.equalsIgnoreCase("fetch") && headers != null) {
			for (String name : headers.keySet()) {
				// Header names are compared ignoring case, and only the first value is used. For
				// example, "x-csrf-token: abc" while the token is "fetch" sets the token to "abc",
				// and later responses leave it unchanged until a 403.
				if (name != null && name.equalsIgnoreCase(CSRF_TOKEN_KEY) && !headers.get(name).isEmpty()) {
					tokenLock.writeLock().lock();
					try {
						token = headers.get(name).get(0);
					} finally {
						tokenLock.writeLock().unlock();
					}

					break;
				}
			}
		}
		
	}
	
	/**
	 * Re-initializes the cookie manager.
	 */
	public static void reInitializeCookies() {
		// Drops every stored cookie; later requests from any provider use the new, empty manager.
		cookieManager = new CmisCookieManager();
	}
	
	/**
	 * Returns the singleton instance of the authentication provider.
	 */
	public static McmAuthenticationProvider getInstance() {
		// Created on first call and reused until clearInstance.
		if (instance == null) {
			instance = new McmAuthenticationProvider();
		}
		return instance;
	}

	/**
	 * Clears the singleton instance of the authentication provider.
	 */
	public static void clearInstance() {
		// The next getInstance builds a provider whose token is "fetch" again; cookies are static
		// and are kept.
		instance = null;
	}

	private void resetToken() {
		token = "fetch";
	}
}
