package com.sap.mcm.android.host;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the device's key chain, which Robolectric lacks. The certificate chooser
 * answers, as the user's pick, with the alias the test named; the key chain hands out that
 * alias's key and certificate chain from a PKCS12 store (the stand-in's keys of --certificate).
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

	private static KeyStore keys;
	private static char[] password;
	private static String picked;

	/** The store of the device's installed keys, and the alias the user picks in the chooser. */
	public static void install(String file, String storePassword, String alias) throws Exception {
		keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, storePassword.toCharArray());
		}
		password = storePassword.toCharArray();
		picked = alias;
	}

	/** The user picks another alias the next time the chooser shows. */
	public static void pick(String alias) {
		picked = alias;
	}

	@Implementation
	protected static void choosePrivateKeyAlias(Activity activity, final KeyChainAliasCallback response, String[] keyTypes,
			Principal[] issuers, String host, int port, String alias) {
		// the device's chooser answers on a thread of its own
		new Thread(() -> response.alias(picked)).start();
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) throws KeyChainException {
		try {
			Certificate[] chain = keys.getCertificateChain(alias);
			return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
		} catch (Exception e) {
			throw new KeyChainException(e);
		}
	}

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) throws KeyChainException {
		try {
			return (PrivateKey) keys.getKey(alias, password);
		} catch (Exception e) {
			throw new KeyChainException(e);
		}
	}
}
