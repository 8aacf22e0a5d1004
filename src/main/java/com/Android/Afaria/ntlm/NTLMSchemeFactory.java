/*
 * Gives HttpClient an NTLMScheme backed by a new AfariaNTLMEngine each time a scheme instance is
 * requested.
 */
package com.Android.Afaria.ntlm;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory
{
	@Override
	public AuthScheme newInstance( final HttpParams params )
	{
		return new NTLMScheme(new AfariaNTLMEngine());
	}

}
