package com.sap.mcm.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: another app's files, offered as content:// links by a provider of that app,
 * and the SEND / SEND_MULTIPLE intent with which that app shares them, resolved by the package
 * manager through the manifest's filters as the system does.
 */
public class SharedFiles extends ContentProvider {

	private static final String AUTHORITY = "host.other.app.files";
	private static File directory;

	/** A text file of the other app, as a content:// link. */
	public static Uri file(String name, String text) throws Exception {
		if (directory == null) {
			directory = Files.createTempDirectory("other-app").toFile();
			ProviderInfo info = new ProviderInfo();
			info.authority = AUTHORITY;
			Robolectric.buildContentProvider(SharedFiles.class).create(info);
		}
		Files.write(new File(directory, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
	}

	/** The intent another app sends: SEND with one link, SEND_MULTIPLE with several. */
	public static Intent share(Uri... uris) {
		Intent intent = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
		if (uris.length == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
		} else {
			ArrayList<Uri> list = new ArrayList<Uri>();
			for (Uri uri : uris) {
				list.add(uri);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
		}
		ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		return intent.setClassName(target.packageName, target.name);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = new File(directory, uri.getLastPathSegment());
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(directory, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "text/plain";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
