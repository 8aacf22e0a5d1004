package com.sap.mcm.android.storageprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

/**
 * Tells the user and the system document picker about the document provider's state. The
 * provider runs on binder threads, so messages are shown from the main thread.
 */
public class StorageProviderNotificationsFactory {

	public static void showMessage(int messageId, Context context) {
		showMessage(context.getString(messageId), context);
	}

	public static void showMessage(final String message, final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Makes the picker query the provider's roots again, e.g. after a login changed what they
	 * show.
	 */
	public static void notifyRoot(ContentResolver resolver) {
		resolver.notifyChange(DocumentsContract.buildRootsUri(StorageProviderManager.AUTHORITY), null);
	}
}
