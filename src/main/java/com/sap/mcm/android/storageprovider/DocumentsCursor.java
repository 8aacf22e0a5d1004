package com.sap.mcm.android.storageprovider;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

/**
 * The cursor the document provider answers with. Without a projection from the caller it holds the
 * columns the provider fills; it can tell the picker that more rows are still loading.
 */
public class DocumentsCursor extends MatrixCursor {

	private static final String[] DEFAULT_ROOT_PROJECTION = new String[] { Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
			Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_ICON };

	private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] { Document.COLUMN_DOCUMENT_ID,
			Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_ICON, Document.COLUMN_FLAGS,
			Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

	private final Bundle extras = new Bundle();

	public DocumentsCursor(String[] columnNames) {
		super(columnNames);
	}

	public static String[] resolveRootProjection(String[] projection) {
		return (projection != null) ? projection : DEFAULT_ROOT_PROJECTION;
	}

	public static String[] resolveDocumentProjection(String[] projection) {
		return (projection != null) ? projection : DEFAULT_DOCUMENT_PROJECTION;
	}

	/**
	 * While loading, the picker shows a progress indicator and waits for the notification uri.
	 */
	public void setIsLoading(boolean loading) {
		extras.putBoolean(DocumentsContract.EXTRA_LOADING, loading);
	}

	@Override
	public Bundle getExtras() {
		return extras;
	}
}
