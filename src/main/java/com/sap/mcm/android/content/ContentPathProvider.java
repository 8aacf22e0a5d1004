package com.sap.mcm.android.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Lets the app that an intent starts read the files behind the app's content URIs (a decrypted
 * document opened in another app, e-mail attachments, support logs) for as long as it holds the
 * read permission the intent grants. Registered in the manifest under
 * {@value ContentPathHandler#AUTHORITY}, not exported, granting URI permissions.
 */
public class ContentPathProvider extends ContentProvider {

	private static final Logger logger = LogManager.getLogger(ContentPathProvider.class);
	private static final String[] DEFAULT_PROJECTION = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("Read only: " + uri);
		}
		File file = getFile(uri);
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		logger.debug("Opening {}", file);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Answers the name and size of the file, the columns a receiving app asks for an openable URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		if (file == null) {
			return null;
		}
		String[] columns = projection != null ? projection : DEFAULT_PROJECTION;
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : columns) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				row.add(file.getName());
			} else if (OpenableColumns.SIZE.equals(column)) {
				row.add(file.length());
			} else {
				row.add(null);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String extension = FileUtility.getFileExtension(uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read only: " + uri);
	}

	private static File getFile(Uri uri) {
		ContentPathHandler handler = ContentPathHandler.getHandler(uri);
		return handler == null ? null : handler.getFile(uri);
	}
}
