/*
 * Turns the Passcode switch in Settings on, off and on again for a server whose settings do not
 * require a passcode, then checks that the lock screen accepts only the last passcode. Each switch
 * click opens a dialog. setPasscode fills the Set Passcode dialog and returns the error message,
 * if there is one; it resets ShadowDialog first, so only a dialog opened by the Set tap counts.
 * The same Set Passcode dialog object is reused across the failed tries until a matching pair of
 * valid length closes it.
 */
package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.openSettings;
import static com.sap.mcm.android.host.JobSteps.settingsFile;
import static com.sap.mcm.android.host.JobSteps.switchOfRow;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.unlockWith;
import static com.sap.mcm.android.host.JobSteps.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Passcode in Settings": where the server's settings do not require a passcode, the Passcode
 * switch sets one, removes it and sets one again (a stand-in of its own with passcode.required=false).
 */
@RunWith(FreshProcessRunner.class)
@Config(qualifiers = "h2000dp")
public class PasscodeSettingJobTest {

	/**
	 * settingsFile makes a settings file with passcode.required set to false, and the server is
	 * started with it.
	 */
	@Rule
	public DocServer server = new DocServer("--settings", settingsFile("passcode.required", "false"));

	@Test
	public void passcodeSwitchSetsRemovesAndSetsAgain() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		Activity settings = openSettings(main);
		View list = settings.findViewById(android.R.id.list);
		Switch passcode = switchOfRow(list, "Passcode");
		// Since no passcode is required, login sets none, so the switch starts off.
		assertFalse(passcode.isChecked());
		passcode.performClick();
		idle();
		Dialog change = ShadowDialog.getLatestDialog();
		// A mismatch is reported first; the length rule is then tested with a matching pair of
		// only 2 characters.
		assertEquals("The passcodes do not match.", setPasscode(change, "2468", "1357"));
		assertEquals("The passcode must have at least 4 characters.", setPasscode(change, "12", "12"));
		assertEquals(null, setPasscode(change, "2468", "2468"));
		// A valid pair closes the dialog, and setPasscode returned null because no message dialog
		// opened.
		assertFalse(change.isShowing());
		// Off: the current passcode first.
		passcode.performClick();
		idle();
		// Turning the switch off opens an unlock dialog that asks for the current passcode, 2468.
		Dialog unlock = ShadowDialog.getLatestDialog();
		((EditText) unlock.findViewById(R.id.edit_passcode)).setText("2468");
		unlock.findViewById(R.id.button_unlock).performClick();
		idle();
		assertFalse(unlock.isShowing());
		// On again: this opens a new Set Passcode dialog, so the latest dialog is fetched afresh.
		passcode.performClick();
		idle();
		assertEquals(null, setPasscode(ShadowDialog.getLatestDialog(), "1357", "1357"));
		// The new passcode is the one the lock screen takes.
		shadowOf(main).clickMenuItem(R.id.menu_lock);
		Activity lock = HostActivities.runFrom(waitForStarted());
		// The old passcode 2468 is rejected, which shows that the removal and the new setting took
		// effect.
		unlockWith(lock, "2468");
		assertEquals("The passcode is incorrect.", tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0));
		unlockWith(lock, "1357");
		assertTrue(lock.isFinishing());
	}

	/** Types both passcodes into the Set Passcode dialog and taps Set; returns the message, if any. */
	private static String setPasscode(Dialog dialog, String passcode, String again) {
		// Clearing the record first means a null latest dialog after the tap can only mean that no
		// message was shown.
		ShadowDialog.reset();
		((EditText) dialog.findViewById(R.id.edit_passcode)).setText(passcode);
		((EditText) dialog.findViewById(R.id.edit_passcode_reenter)).setText(again);
		dialog.findViewById(R.id.button_set_passcode).performClick();
		idle();
		// Returns the first visible text of the message dialog and taps its positive button, so
		// the Set dialog can be used again.
		return ShadowDialog.getLatestDialog() == null ? null : tapDialogButton(DialogInterface.BUTTON_POSITIVE).get(0);
	}
}
