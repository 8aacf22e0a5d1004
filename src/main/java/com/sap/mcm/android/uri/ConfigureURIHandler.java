package com.sap.mcm.android.uri;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import com.sap.mcm.android.R;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.Alert;

/**
 * ConfigureURIHandler performs additional actions for URI matching ACTION_CONFIGURE - checks whether current app
 * instance has already been configured, and if not, displays a confirmation dialog to a user. When user clicks OK,
 * the listener is notified with the server URL.
 * 
 * 
 */
public class ConfigureURIHandler extends AbstractURIHandler {

	private Object result;

	public ConfigureURIHandler(Activity activity, IURIHandlerListener uriHandlerListener) {
		super(activity, uriHandlerListener);
	}

	@Override
	public boolean executeAction(Uri uri) {

		// Configured means authenticated with at least one repository. In that case the URI only
		// triggers a notice.
		boolean alreadyConfigured = RepositoryManager.getInstance().isAuthenticated()
				&& McmRepositoryFactory.getRepositories().size() > 0;

		if (alreadyConfigured) {
			if (this.activity != null) {
				Alert.show(activity, R.string.text_client_already_configured);
			}
		} else {
			String serverEncoded = uri.getQueryParameter(URIConstants.SERVER);
			// The server parameter arrives URL-encoded. The decoded value is both shown to the
			// user and passed to the listener.
			final String server = Uri.decode(serverEncoded);
			String message = this.activity.getString(R.string.text_confirm_fresh_configurations, server);
			Alert.show(this.activity, R.string.title_configure_client, message,
					Alert.AlertButtons.ALERT_OK_CANCEL, false, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only OK notifies the listener; Cancel just closes the alert.
							switch (which) {
								
								case DialogInterface.BUTTON_POSITIVE:
									if (uriHandlerListener != null) {
										uriHandlerListener.onURIHandlerSuccess(server);
									}									
									break;
							}
						}
					});
		}

		// Always true. The outcome is reported through the alert and the listener, not through
		// this value.
		return true;
	}
}
