package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.PasscodeUnlockDialog;

import org.slf4j.Logger;

/**
 * The entry point of the app and its lock screen. It unlocks the encryption key with the passcode
 * dialog; on the first run, before any key exists, it sets the key up first. Started from the
 * launcher or by another app it then hands on to {@link MainActivity} when authenticated, else to
 * {@link LoginActivity}, with the intent's action, data and extras. Started as the lock screen of
 * the running app it only closes, so the locked screen below comes back.
 */
public class PasscodeUnlockActivity extends ActivityBase {

	private static final Logger logger = LogManager.getLogger(PasscodeUnlockActivity.class);

	/**
	 * Whether to hand on after the unlock; intents from outside the app carry none and hand on.
	 */
	private static final String EXTRA_REDIRECT_ON_UNLOCK = "com.sap.mcm.android.redirectOnUnlock";

	/**
	 * Creates an intent that starts this activity. It may be started from the application context.
	 *
	 * @param context the context that starts it
	 * @param redirectOnUnlock true to hand on to the main or login screen after the unlock, false to
	 *            only close and show again the screen that was locked
	 */
	public static Intent createIntent(Context context, boolean redirectOnUnlock) {
		Intent intent = new Intent(context, PasscodeUnlockActivity.class);
		intent.putExtra(EXTRA_REDIRECT_ON_UNLOCK, redirectOnUnlock);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EncryptionManager encryptionManager = EncryptionManager.getInstance();
		if (!encryptionManager.isEncryptionKeyInitialized()) {
			if (SettingsManager.getInstance().isPasscodeRequired()) {
				// The first passcode has to be set before anything else; the setup screen creates
				// the key from it and hands on itself.
				logger.info("No encryption key yet and a passcode is required: setting the first passcode");
				Intent intent = PasscodeInitializeActivity.createIntent(this);
				transferIntentData(intent, getIntent());
				startActivity(intent);
				finish();
				return;
			}
			// No passcode required: the key is protected by the default passcode, which leaves it
			// unlocked.
			logger.info("No encryption key yet: initializing it with the default passcode");
			encryptionManager.initializeEncryptionKeyWithDefaultPasscode();
		}

		if (!encryptionManager.isLocked()) {
			onUnlocked();
			return;
		}

		PasscodeUnlockDialog.show(this, false, new PasscodeUnlockDialog.PasscodeUnlockListener() {
			@Override
			public void onPasscodeResult(PasscodeUnlockDialog dialog, PasscodeUnlockDialog.PasscodeResult result) {
				if (result == PasscodeUnlockDialog.PasscodeResult.PASSCODE_OK) {
					onUnlocked();
				}
			}
		});
		BrandingManager.getInstance().brandActivity(this);

		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.passcode_unlock, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back does not leave the lock screen: the first press opens the home screen, as on the
		// passcode setup screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Closes the lock screen, or hands on when it was started to launch the app or when nothing
	 * lies below it.
	 */
	private void onUnlocked() {
		boolean redirect = getIntent().getBooleanExtra(EXTRA_REDIRECT_ON_UNLOCK, true);
		if (redirect || isTaskRoot()) {
			redirectOnSuccessfulUnlock();
		}
		finish();
	}

	private void redirectOnSuccessfulUnlock() {
		Intent intent;
		if (RepositoryManager.getInstance().isAuthenticated()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			// Not authenticated: the user has to log in first
			intent = new Intent(this, LoginActivity.class);
		}
		transferIntentData(intent, getIntent());
		intent.removeExtra(EXTRA_REDIRECT_ON_UNLOCK);
		logger.debug("Unlocked, handing on to {}", intent.getComponent().getShortClassName());
		startActivity(intent);
	}

	/**
	 * Copies action, data, type and extras of the source intent to the target intent.
	 */
	private void transferIntentData(Intent target, Intent source) {
		target.setAction(source.getAction());
		target.setDataAndType(source.getData(), source.getType());
		target.putExtras(source);
	}
}
