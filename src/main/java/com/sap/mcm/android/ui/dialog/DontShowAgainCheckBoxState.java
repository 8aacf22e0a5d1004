package com.sap.mcm.android.ui.dialog;

/**
 * Object that holds the state of a dont show again check box.
 */
public class DontShowAgainCheckBoxState {

	// bool that stores state of dont show again.
	private boolean dontShowAgain= false;

	public DontShowAgainCheckBoxState() {
	}
	/**
	 * False until setDontShowAgain is called.
	 */
	public boolean isDontShowAgain() {
		return dontShowAgain;
	}
	public void setDontShowAgain(boolean dontShowAgain) {
		this.dontShowAgain = dontShowAgain;
	}
}
