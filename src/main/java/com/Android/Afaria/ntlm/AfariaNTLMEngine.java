/*
 * Adapts an NTLM helper class to HttpClient's NTLMEngine interface. Both message methods share one
 * NTLM instance and call its getResponseFor, telling the two steps apart only by which arguments
 * they pass.
 */
package com.Android.Afaria.ntlm;

import android.util.Log;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public class AfariaNTLMEngine implements NTLMEngine {

	private static final String TAG = "Authentication";
	private NTLM ntlm = null;
	
	public AfariaNTLMEngine() {
		ntlm = new NTLM();
	}

	@Override
	public String generateType1Msg(String domain, String workstation)	throws NTLMEngineException {
		String returnval = null;
		
		try {
			returnval = ntlm.getResponseFor(null, null, null, workstation, domain);		
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		
		return returnval;
	}

	@Override
	public String generateType3Msg(String username, String password,
			String domain, String workstation, String challenge)
			throws NTLMEngineException {
		
		String returnval = null;
		
		try {
			// Unlike the type 1 path, a failure here is logged and rethrown as NTLMEngineException
			// with the cause attached.
			returnval = ntlm.getResponseFor(challenge, username, password, workstation, domain);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			throw new NTLMEngineException(e.toString(), e);
		}
		
		return returnval;
	}

}
