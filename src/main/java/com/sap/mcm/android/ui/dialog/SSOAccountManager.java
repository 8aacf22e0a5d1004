/*
 * Keeps one shared manager that remembers which Android KeyChain certificate alias the user chose
 * for sign-in, and stores it in private SharedPreferences. init must run before get returns
 * anything; it builds the instance and loads the stored alias, which the alias held by
 * DynamicReset overrides. login opens the system alias chooser, and onAliasSelected reads that
 * alias's certificate and private key, stores the alias and reports to the Callback. logout clears
 * the alias and the whole preferences file.
 */
package com.sap.mcm.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.ui.activity.DynamicReset;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

/*
 * This class is not thread-safe.
 */
@SuppressLint("NewApi")
public class SSOAccountManager {

	private static final Logger logger = LogManager
			.getLogger(SSOAccountManager.class);

	public interface Callback {
		void onLoginSuccess(String alias, X509Certificate cert, PrivateKey pk);

		void onLoginFailed(Exception e);
	}

	private static SSOAccountManager instance;

	/**
	 * Each call replaces any earlier instance. Only the application context is kept, so the
	 * manager does not hold on to the passed Activity.
	 */
	public static void init(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		} else {
			instance = new SSOAccountManager();
			instance.mApplicationContext = context.getApplicationContext();
			instance.loadAlias();
		}

	}

	public static SSOAccountManager get() {
		return instance;
	}

	public static final String SHARED_PREFERENCES_NAME = "ANROID_SSO_PREF";

	static final String ALIAS = "SSO_ALIAS";

	private Context mApplicationContext;

	static final String USER = "SSO_USER";

	private X509Certificate certificate;

	private String mAlias;

	private Callback mCallback;

	private SSOAccountManager() {
	}

	public String getAlias() {
		return mAlias;
	}

	/**
	 * A null argument is ignored, so this never clears the alias; logout does that.
	 */
	public void setAlias(String mAlias) {
		if (mAlias != null) {
			this.mAlias = mAlias;
			persistAlias();
		}
	}

	public X509Certificate getCertificate() throws KeyChainException,
			InterruptedException {

		if (this.mAlias == null) {
			// not logged in
			return null;
		}
		// Only the first chain entry, the end-entity certificate, is returned and cached. KeyChain
		// lookups block and must not run on the main thread.
		this.certificate = KeyChain.getCertificateChain(mApplicationContext.getApplicationContext(), this.mAlias)[0];
		return this.certificate;
	}

	public PrivateKey getPrivateKey() throws KeyChainException,
			InterruptedException {
		return KeyChain.getPrivateKey(mApplicationContext, mAlias);
	}

	/**
	 * A later login overwrites the stored callback before an earlier chooser answers. The chooser
	 * opens even when already logged in, with hostDeclarationPayload as its host hint and port -1.
	 */
	public void login(Activity activity, String hostDeclarationPayload,
			Callback callback) {
		this.mCallback = callback;

		if (isLoggedIn()) {
			logger.info("User is already logged in. [alias=" + mAlias + "]");
		}

		KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {

			@Override
			public void alias(String alias) {
				onAliasSelected(alias);
			}
		}, null, null, hostDeclarationPayload, -1, null);

	}

	public void logout() {
		removeAlias();
		this.certificate = null;
	}

	/**
	 * Both aliases must be non-empty and equal. For example, a stored "a" and a DynamicReset alias
	 * of "a" give true, but a null DynamicReset alias gives false.
	 */
	public boolean isLoggedIn() {

		String alias = DynamicReset.getInstance().getmAlias();
		boolean isLoggedIn = true;
		if (mAlias == null || mAlias.isEmpty() || alias == null
				|| alias.isEmpty() || !mAlias.equals(alias)) {
			isLoggedIn = false;
		}
		return isLoggedIn;
	}

	/**
	 * A null alias means no choice was made and is reported as a failure. The alias is stored only
	 * after both lookups succeed, so a failed lookup keeps the previous login.
	 */
	private void onAliasSelected(String alias) {

		try {
			if (alias == null) {
				throw new KeyChainException("no certificate alias was selected");
			}
			X509Certificate cert = KeyChain.getCertificateChain(
					mApplicationContext.getApplicationContext(), alias)[0];
			PrivateKey pk = KeyChain.getPrivateKey(mApplicationContext, alias);

			this.mAlias = alias;
			persistAlias();
			this.certificate = cert;

			mCallback.onLoginSuccess(alias, cert, pk);
		} catch (KeyChainException e) {
			mCallback.onLoginFailed(e);
		} catch (InterruptedException e) {
			mCallback.onLoginFailed(e);
		}
	}

	@Override
	public String toString() {
		return "SSOAccountManager [alias=" + this.mAlias + "]";
	}

	// Private Methods

	private void persistAlias() {

		SharedPreferences prefs = mApplicationContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();

		edt.putString(ALIAS, mAlias);
		// commit writes synchronously before returning.
		edt.commit();
		logger.info("the certificate alias has been peristed");
	}

	private void loadAlias() {

		SharedPreferences prefs = mApplicationContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mAlias = prefs.getString(ALIAS, null);

		// the alias kept by DynamicReset takes precedence
		String dynamicAlias = DynamicReset.getInstance().getmAlias();
		// A non-null DynamicReset alias always replaces the stored one. A null one leaves it as
		// loaded.
		if (dynamicAlias != null) {
			if (!dynamicAlias.equals(mAlias)) {
				mAlias = dynamicAlias;
			}
		}
	}

	private void removeAlias() {

		mAlias = null;
		SharedPreferences prefs = mApplicationContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();

		// clear removes every key in this preferences file, not only the alias.
		edt.clear();
		edt.commit();

	}
}
