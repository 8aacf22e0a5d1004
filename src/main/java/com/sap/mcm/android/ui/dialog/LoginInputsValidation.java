package com.sap.mcm.android.ui.dialog;

import com.sap.mcm.android.util.StringUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The checks of the login form's inputs: server URL, user name, password and the user name taken
 * from a client certificate.
 */
public class LoginInputsValidation {

	private static final String SCHEME_SEPARATOR = "://";

	/**
	 * @return true when no server URL was entered (null, empty or only blanks)
	 */
	public boolean isServerURLEmpty(String serverURL) {
		return StringUtility.isEmpty(serverURL) || serverURL.trim().isEmpty();
	}

	/**
	 * A server URL is valid when it has no blank inside and, if it names a scheme, the scheme is
	 * http or https. Text without a scheme passes here; the form's own URL check turns it down.
	 */
	public boolean isValidServerURL(String serverURL) {
		if (isServerURLEmpty(serverURL)) {
			return false;
		}
		String url = serverURL.trim();
		for (int i = 0; i < url.length(); i++) {
			if (Character.isWhitespace(url.charAt(i))) {
				return false;
			}
		}
		int schemeEnd = url.indexOf(SCHEME_SEPARATOR);
		if (schemeEnd != -1) {
			String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
			return scheme.equals("http") || scheme.equals("https");
		}
		return true;
	}

	/**
	 * @return true when the trimmed server URL is a well-formed URI (no illegal characters)
	 */
	public boolean isValidServerURI(String serverURL) {
		if (isServerURLEmpty(serverURL)) {
			return false;
		}
		try {
			new URI(serverURL.trim());
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Despite its name this answers whether the user name is usable: true when one was entered,
	 * false when it is null, empty or only blanks. The form shows "user name required" on false.
	 */
	public boolean isUsernameEmpty(String username) {
		return !StringUtility.isEmpty(username) && !username.trim().isEmpty();
	}

	/**
	 * Despite its name this answers whether the password is usable: true when one was entered,
	 * false when it is null or empty. Blanks are valid password characters. The form shows
	 * "password required" on false.
	 */
	public boolean isPasswordEmpty(String password) {
		return !StringUtility.isEmpty(password);
	}

	/**
	 * @return true when a user name was read from the chosen certificate
	 */
	public boolean isValidUsernameFromCertificate(String usernameFromCertificate) {
		return !StringUtility.isEmpty(usernameFromCertificate) && !usernameFromCertificate.trim().isEmpty();
	}
}
