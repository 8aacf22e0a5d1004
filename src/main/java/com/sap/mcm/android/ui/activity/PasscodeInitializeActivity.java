/*
 * Shows the passcode dialog on creation and, once the dialog reports PASSCODE_OK, forwards the
 * user to the main screen when the repository is authenticated, or to the login screen otherwise.
 * Either target receives the action, data, type and extras of the intent that started this
 * activity. The activity then finishes and closes the performance step opened in onCreate. A back
 * press goes to the home screen instead of leaving the dialog.
 */
package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.PasscodeChangeDialog;

import org.slf4j.Logger;

/**
 * Unlock Activity - shows the passcode dialog and redirects after a successful unlock.
 *
 */
public class PasscodeInitializeActivity extends ActivityBase {

    private static final Logger logger = LogManager.getLogger(PasscodeInitializeActivity.class);
    /**
    Creates an intent that starts this activity.
    */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PasscodeInitializeActivity.class);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This step is closed under the same name only in redirectOnSuccessfulUnlock, so it ends
        // only after a passcode is accepted.
        PerformanceManager.getInstance().startInteractionStep("Passcode Inititialization");

        PasscodeChangeDialog.show(this, false, new PasscodeChangeDialog.PasscodeChangeListener() {
            @Override
            public void onPasscodeResult(PasscodeChangeDialog dialog, PasscodeChangeDialog.PasscodeResult result) {
                // Any other result is ignored, leaving this activity open with no redirect.
                if (result == PasscodeChangeDialog.PasscodeResult.PASSCODE_OK) {
                  redirectOnSuccessfulUnlock();
                }
            }
        });
        BrandingManager.getInstance().brandActivity(this);

        // getActionBar can return null when the window has no action bar, so hide is called only
        // on a real one.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.passcode_unlock, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first, non-repeated back press is taken: it starts the home screen and returns
        // true, which skips the default back handling that would finish this activity. Held-key
        // repeats and other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            logger.debug("KEYCODE_BACK Called");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void redirectOnSuccessfulUnlock() {
        if (RepositoryManager.getInstance().isAuthenticated()) {
            Intent intent = new Intent(this, MainActivity.class);

            Intent recievedIntent = getIntent();

            if(recievedIntent != null && recievedIntent.getExtras() != null) {
                // getInt returns 0 when the key is absent, so the flag is copied only when the
                // caller set it to exactly 1.
                int requirePasscode = recievedIntent.getExtras().getInt(ApplicationManager.getRequiredPasscode());
                if(requirePasscode == 1) {
                    intent.putExtra(ApplicationManager.getRequiredPasscode(), requirePasscode);
                }
            }

            // putExtras in transferIndentdata runs after the extra above, so a source extra with
            // the same name overwrites it.
            transferIndentdata(intent, this.getIntent());
            startActivity(intent);

            hideSoftKeyboard();
        } else {
            // Not authenticated: the user has to log in again
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction(this.getIntent().getAction());
            transferIndentdata(intent, this.getIntent());

            startActivity(intent);
        }

        // Runs on both branches, so the step is closed and this activity finishes every time a
        // passcode is accepted.
        PerformanceManager.getInstance().stopInteractionStep("Passcode Inititialization");
        finish();
    }

    /**
     * Copies intent information to new intent.
     *
     * @param target
     *            the target intent. This will be modified with required intent data.
     * @param source
     *            the source intent.
     */
    private void transferIndentdata(Intent target, Intent source) {
        target.setAction(source.getAction());
        // Set together because Intent.setData clears the type and setType clears the data, so
        // setting one after the other would lose the first.
        target.setDataAndType(source.getData(), source.getType());
        target.putExtras(source);
    }

    private void hideSoftKeyboard() {
        // The decor view's window token hides the keyboard for the whole window, whichever view
        // has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
