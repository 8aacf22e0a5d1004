package com.Android.Afaria.ntlm;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Builds the client's NTLM messages, Base64 encoded as they travel in the HTTP authorization
 * header: the Type 1 (negotiate) message, and the Type 3 (authenticate) message that answers the
 * server's Type 2 challenge. jcifs does the message work.
 */
public class NTLM {

	private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE
			| NtlmFlags.NTLMSSP_NEGOTIATE_OEM
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
			| NtlmFlags.NTLMSSP_NEGOTIATE_56
			| NtlmFlags.NTLMSSP_NEGOTIATE_128
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
			| NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
			| NtlmFlags.NTLMSSP_REQUEST_TARGET;

	/**
	 * @param challenge the Base64 Type 2 message from the server, or null for the first message
	 * @return the Type 1 message when no challenge is given, otherwise the Type 3 message
	 * @throws IOException when the challenge is not a Type 2 message
	 */
	public String getResponseFor(String challenge, String username, String password, String workstation,
			String domain) throws IOException {
		if (challenge == null) {
			Type1Message type1 = new Type1Message(TYPE_1_FLAGS, domain, workstation);
			return Base64.encode(type1.toByteArray());
		}

		Type2Message type2 = new Type2Message(Base64.decode(challenge));
		// The answer takes the server's flags, less the target type flags that only a server sets.
		int flags = type2.getFlags()
				& ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
		Type3Message type3 = new Type3Message(type2, password, domain, username, workstation, flags);
		return Base64.encode(type3.toByteArray());
	}
}
