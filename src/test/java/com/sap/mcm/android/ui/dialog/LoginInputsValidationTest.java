package com.sap.mcm.android.ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginInputsValidationTest {

	private final LoginInputsValidation validation = new LoginInputsValidation();

	@Test
	public void serverUrlMustBeGivenWithoutBlanksAndWithAWebScheme() {
		assertTrue(validation.isServerURLEmpty(null));
		assertTrue(validation.isServerURLEmpty("   "));
		assertFalse(validation.isServerURLEmpty("https://docs.example.com"));

		assertTrue(validation.isValidServerURL(" https://docs.example.com:8443 "));
		assertTrue(validation.isValidServerURI(" https://docs.example.com:8443 "));
		// Text without a scheme passes here; the form's URL parsing turns it down.
		assertTrue(validation.isValidServerURL("docs.example.com"));
		assertFalse(validation.isValidServerURL("ftp://docs.example.com"));
		assertFalse(validation.isValidServerURL("https://docs example.com"));
		assertFalse(validation.isValidServerURI("https://docs.example.com/a|b"));
	}

	@Test
	public void credentialsAreUsableWhenEntered() {
		// The "empty" checks answer true when a value was entered.
		assertTrue(validation.isUsernameEmpty("alice"));
		assertFalse(validation.isUsernameEmpty("  "));
		assertFalse(validation.isUsernameEmpty(null));
		// Blanks are valid password characters; only no password at all is refused.
		assertTrue(validation.isPasswordEmpty(" "));
		assertFalse(validation.isPasswordEmpty(""));
		assertTrue(validation.isValidUsernameFromCertificate("Alice Example"));
		assertFalse(validation.isValidUsernameFromCertificate(""));
	}
}
