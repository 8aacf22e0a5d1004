/*
 * Account settings screen that shows server URL, username and password summaries and opens a login
 * dialog when any of those rows is tapped. onCreate loads the account preference XML, drops the
 * username and password rows under OAuth and the password row under certificate auth, then fills
 * in summaries through setUsernamePassword. onCreateView appends a padded footer message whose
 * text depends on whether OAuth is in use. A successful login publishes a branding-image event,
 * stops the "Login Process" performance step and restarts MainActivity with the DYNAMIC_RESET
 * action. A cancelled login with a stored alias passes that alias to SSOAccountManager and starts
 * ExtractCertFromKeyChainTask.
 */
package com.sap.mcm.android.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.BrandingPreference;
import com.sap.mcm.android.app.ExtractCertFromKeyChainTask;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.UpdateBrandingImageEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.SecurityUtility;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.LoginChangeDialog;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;
import com.sap.mcm.android.util.StringUtility;

import org.slf4j.Logger;

@TargetApi(11)
public class AccountPreferenceFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener, LoginChangeDialog.LoginChangeListener {
	private static final Logger logger = LogManager
			.getLogger(AccountPreferenceFragment.class);

	/**
	 * These keys must match the preference XML, otherwise findPreference returns null and the row
	 * is skipped.
	 */
	private static final String PREF_KEY_ACCOUNT_SERVER_URL = "pref_key_account_server_url";
	private static final String PREF_KEY_ACCOUNT_USERNAME = "pref_key_account_username";
	private static final String PREF_KEY_ACCOUNT_PASSWORD = "pref_key_account_password";
	/**
	 * Intent action given to MainActivity when it is restarted after a successful login.
	 */
	public static final String DYNAMIC_RESET = "dynamic_reset";

	/**
	 * Copies of the values shown as summaries, filled by setUsernamePassword.
	 */
	String serverUrl;
	String username;
	String password;

	boolean usernameChanged = false;

	TextView messageTextView;
	Button loginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast assumes the layout returned by the superclass has a LinearLayout root.
		LinearLayout linearLayout = (LinearLayout) super.onCreateView(
				inflater, container, savedInstanceState);

		messageTextView = new TextView(getActivity().getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		messageTextView.setLayoutParams(lp);
		messageTextView.setVisibility(View.VISIBLE);
		linearLayout.addView(messageTextView);
		// setPadding takes pixels, so the margin is 30 px on each side whatever the screen
		// density.
		messageTextView.setPadding(30, 30, 30, 30);

		BrandingManager.getInstance().brandView(linearLayout);
		if (RepositoryManager.getInstance().isUsingOAuth())
			messageTextView
					.setText(R.string.preferences_account_footer_message_oauth_relogin);
		else
			messageTextView
					.setText(R.string.preferences_account_footer_message);
		return linearLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_account);

		// Reads the title view from the custom action bar view; the title is replaced only on
		// phones and only when the view is present.
		TextView txtTitle = (TextView) getActivity().getActionBar()
				.getCustomView()
				.findViewById(R.id.text_repository_action_bar_name);
		if (!SettingsActivity.isTablet() && txtTitle != null) {
			txtTitle.setText(R.string.preferences_account_title);
		}
		// Rows are removed before setUsernamePassword runs, so its lookups return null for them
		// and their summaries are skipped.
		if (RepositoryManager.getInstance().isUsingOAuth()) {
			BrandingPreference username = (BrandingPreference) this
					.findPreference(PREF_KEY_ACCOUNT_USERNAME);
			BrandingPreference password = (BrandingPreference) this
					.findPreference(PREF_KEY_ACCOUNT_PASSWORD);
			getPreferenceScreen().removePreference(username);
			getPreferenceScreen().removePreference(password);
		} else if (RepositoryManager.getInstance().isUsingCertificate()) {
			BrandingPreference password = (BrandingPreference) this
					.findPreference(PREF_KEY_ACCOUNT_PASSWORD);
			getPreferenceScreen().removePreference(password);
		}

		setUsernamePassword();
	}

	/**
	 * Get the username from certificate if using certificate auth. Get the
	 * username from RepositoryManager if this is username/password auth
	 */
	public void setUsernamePassword() {
		// Under OAuth only the server URL row is filled in.
		if (!RepositoryManager.getInstance().isUsingOAuth()) {
			try {
				if (RepositoryManager.getInstance().isUsingCertificate()) {
					// With certificate auth the username is the certificate subject's common name
					// and no password is read.
					username = SecurityUtility.getCommonName(RepositoryManager
							.getInstance().getCertificate().getSubjectDN());
				} else {
					username = RepositoryManager.getInstance().getUserName();
					password = SettingsManager.getInstance().getEncryptedString(
							"Password");
				}
			} catch (ApplicationLockedException e) {
				// If the application is locked, the fields keep their earlier values, which may be
				// null.
				logger.error("Unable to retrieve username or password.", e);
			}

			BrandingPreference prefUsername = (BrandingPreference) this
					.findPreference(PREF_KEY_ACCOUNT_USERNAME);
			if (prefUsername != null) {
				prefUsername.setSummary(username);
				prefUsername.setOnPreferenceClickListener(this);
			}
			BrandingPreference prefPassword = (BrandingPreference) this
					.findPreference(PREF_KEY_ACCOUNT_PASSWORD);

			if (prefPassword != null) {
				// An empty password shows a single space; otherwise one asterisk per character,
				// e.g. an 8-character password shows ********, revealing the length but not the
				// text.
				if (StringUtility.isEmpty(password)) {
					prefPassword.setSummary(" ");
				} else {
					prefPassword.setSummary(StringUtility.repeat('*',
							password.length()));
				}
				prefPassword.setOnPreferenceClickListener(this);
			}
		}
		serverUrl = SettingsManager.getInstance().getString(
				"ServerURL");
		BrandingPreference prefServerUrl = (BrandingPreference) this
				.findPreference(PREF_KEY_ACCOUNT_SERVER_URL);
		if (prefServerUrl != null) {
			prefServerUrl.setSummary(serverUrl);
			prefServerUrl.setOnPreferenceClickListener(this);
		}
	}

	/**
	 * Invoke the LoginChangeDialog.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		logger.info("[USER INTERACTION] Account {} clicked", preference.getKey());
		// Every account row opens the same login dialog whichever key was tapped; returning true
		// marks the click as handled.
		LoginChangeDialog.show(
				getActivity(),
				true,
				RepositoryManager.AuthenticationRequestType.AUTHENTICATE_AND_SYNC,
				R.string.button_connect,
				this,
				null,
				false);
		return true;
	}

	@Override
	public void onLoginResult(LoginChangeDialog dialog, LoginChangeDialog.LoginChangeResult result) {
		if (result == LoginChangeDialog.LoginChangeResult.LOGIN_OK) {
			UpdateBrandingImageEvent updateBrandingImageEvent = new UpdateBrandingImageEvent(
					null);
			updateBrandingImageEvent.publish();
			PerformanceManager.getInstance().stopInteractionStep(
					"Login Process");
			if (result == LoginChangeDialog.LoginChangeResult.LOGIN_OK) {
				try {
					// MainActivity is restarted with the reset action; any failure to start it is
					// logged, not rethrown.
					Intent i = new Intent(getActivity(), MainActivity.class);
					i.setAction(DYNAMIC_RESET);
					startActivity(i);
				} catch (Exception e) {
					logger.error("Exception in starting MainActivity", e);
				}
			}
		} else if (result == LoginChangeDialog.LoginChangeResult.LOGIN_CANCELLED) {
			// Only when DynamicReset holds an alias is that alias passed to SSOAccountManager and
			// the certificate extracted again.
			if (DynamicReset.getInstance().getmAlias() != null) {
				String mAlias = DynamicReset.getInstance().getmAlias();
				SSOAccountManager.get().setAlias(mAlias);
				new ExtractCertFromKeyChainTask().execute();
			}
		}
	}

}
