/*
 * On click, builds a contextual action provider and popup anchored on the clicked view and shows
 * the support-log actions.
 */
package com.sap.mcm.android.ui.activity.actions;

import android.view.View;

public class SupportLogsActionListener implements View.OnClickListener {

	@Override
	public void onClick(final View v) {
		SupportLogsContextualActionProvider actionProvider = new SupportLogsContextualActionProvider(
				v);
		SupportLogsContextualActionPopup actionPopup = new SupportLogsContextualActionPopup(
				actionProvider, v.getContext(), v);
		actionPopup.showActions();
	}

}
