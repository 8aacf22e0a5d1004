/*
 * Builds HTTP headers for OpenCMIS requests on top of the OAuth provider and picks the CSRF token
 * out of responses. Each outgoing request gets the cookies held for its URL, the current CSRF
 * token and a fixed User-Agent, and each response's CSRF header replaces the stored token. A
 * read-write lock guards the token between these two paths. One shared instance is created lazily,
 * and cookies come from a static manager shared by every instance.
 */
package com.sap.mcm.android.security.authentication;

import android.os.Build;

import com.sap.mcm.android.app.ApplicationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.chemistry.opencmis.client.bindings.spi.OAuthAuthenticationProvider;
import org.apache.chemistry.opencmis.client.bindings.spi.cookies.CmisCookieManager;

/**
 * The Class MCMOAuthAuthenticationProvider.
 * 
 */
public class MCMOAuthAuthenticationProvider extends OAuthAuthenticationProvider 
{

    private static final long   serialVersionUID       = 1L;

    /** The instance. */
    private static MCMOAuthAuthenticationProvider   instance           = null;

    private static final String HEADER_CSRF            = "X-CSRF-Token";

    private static String       USER_AGENT_KEY         = "User-Agent";

    private static CmisCookieManager cookieManager = new CmisCookieManager();

    /**
     * Built once when the class loads, in the form "MobileDocs/<app version> (Android <release>;
     * <model> - <manufacturer>)", and the same list is reused for every request.
     */
    private static List<String> userAgent              = Collections.singletonList(String.format("MobileDocs/%s (Android %s; %s - %s)", 
                                                            ApplicationManager.getInstance().getApplicationVersion(), 
                                                            Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER));
    
    /**
     * Sent as the CSRF header until a response supplies a real token.
     */
    private String                  token              = "fetch";

    private ReentrantReadWriteLock  tokenLock          = new ReentrantReadWriteLock();

    private MCMOAuthAuthenticationProvider()
    {
    }

    /**
     * Gets the single instance of MCMOAuthAuthenticationProvider.
     * 
     * @return single instance of MCMOAuthAuthenticationProvider
     */
    public static MCMOAuthAuthenticationProvider getInstance()
    {
        // Created on the first call; later calls return the same object until getNewInstance
        // clears the field.
        if (instance == null)
        {
            instance = new MCMOAuthAuthenticationProvider();
        }
        return instance;
    }

    /**
     * Gets the new instance of MCMOAuthAuthenticationProvider.
     * 
     * @return single instance of MCMOAuthAuthenticationProvider
     */
    public static MCMOAuthAuthenticationProvider getNewInstance()
    {
        // Clearing the field makes getInstance build a fresh provider whose token starts again at
        // "fetch"; callers holding the old reference keep using it.
        MCMOAuthAuthenticationProvider.instance = null;
        return MCMOAuthAuthenticationProvider.getInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.chemistry.opencmis.client.bindings.spi.AbstractAuthenticationProvider
     * #getHTTPHeaders(java.lang.String)
     */
    @Override
    public Map<String, List<String>> getHTTPHeaders(String url)
    {
        // A null result from the base provider is replaced by an empty map so the puts below have
        // a target.
        Map<String, List<String>> httpHeaders = super.getHTTPHeaders(url);
        if (httpHeaders == null)
        {
            httpHeaders = new HashMap<String, List<String>>();
        }
        /**
         * Add the cookies from the previous session.
         */
        Map<String, List<String>> cookies = cookieManager.get(url, httpHeaders);
        // putAll replaces any base header that has the same name as a cookie header.
        if (!cookies.isEmpty())
        {
            httpHeaders.putAll(cookies);
        }
        // These two headers are written after the cookies, so they override any same-named
        // entries.
        this.tokenLock.readLock().lock();
        try
        {
            httpHeaders.put(HEADER_CSRF, Collections.singletonList(this.token));
            httpHeaders.put(USER_AGENT_KEY, userAgent);
        }
        finally
        {
            this.tokenLock.readLock().unlock();
        }
        return httpHeaders;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.chemistry.opencmis.client.bindings.spi.AbstractAuthenticationProvider
     * #putResponseHeaders(java.lang.String, int, java.util.Map)
     */
    @Override
    public void putResponseHeaders(String url, int statusCode, Map<String, List<String>> headers)
    {
        super.putResponseHeaders(url, statusCode, headers);
        if (headers != null)
        {
            for(String headerName : headers.keySet())
            {
                // The header name is matched ignoring case, and an empty value list is skipped so
                // the previous token stays; if several names match, the last one wins.
                if(null != headerName && headerName.equalsIgnoreCase(HEADER_CSRF) && !headers.get(headerName).isEmpty())
                {
                    this.tokenLock.writeLock().lock();
                    try
                    {
                        this.token = headers.get(headerName).get(0);
                    }
                    finally
                    {
                        this.tokenLock.writeLock().unlock();
                    }
                }
            }
        }
    }

    public static void reinitializeCookies()
    {
        // Replacing the static manager drops the cookies held for every instance.
        cookieManager = new CmisCookieManager();
    }

}
