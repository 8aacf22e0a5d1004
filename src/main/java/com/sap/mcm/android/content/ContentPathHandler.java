package com.sap.mcm.android.content;

import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * Maps the app's content URIs to the files behind them and back. A URI reads
 * content://{@value #AUTHORITY}/{kind}/{path below the kind's directory}, where the kind is
 * "document" (decrypted document copies), "attachment" (copies handed to an e-mail app) or "log"
 * (support log files). {@link ContentPathProvider} serves these URIs to other apps.
 */
public abstract class ContentPathHandler {

	public static final String AUTHORITY = "com.sap.mcm.android.content";

	static final String KIND_DOCUMENT = "document";
	static final String KIND_ATTACHMENT = "attachment";
	static final String KIND_LOG = "log";

	/**
	 * @return the existing file the URI names, or null when there is none
	 */
	public abstract File getFile(Uri uri);

	/**
	 * @return the handler for the kind of file the URI names, or null for a URI of another kind
	 */
	public static ContentPathHandler getHandler(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (!AUTHORITY.equals(uri.getAuthority()) || segments.isEmpty()) {
			return null;
		}
		String kind = segments.get(0);
		if (KIND_DOCUMENT.equals(kind)) {
			return new DocumentPathHandler();
		} else if (KIND_ATTACHMENT.equals(kind)) {
			return new AttachmentPathHandler();
		} else if (KIND_LOG.equals(kind)) {
			return new LogPathHandler();
		}
		return null;
	}

	/**
	 * @return the URI of a file below the kind's directory
	 */
	static Uri getUri(String kind, String directory, String path) {
		Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(kind);
		String relativePath = path.substring(directory.length());
		for (String segment : relativePath.split(File.separator)) {
			if (segment.length() > 0) {
				builder.appendPath(segment);
			}
		}
		return builder.build();
	}

	/**
	 * @return the existing file the URI names below the directory, or null when there is none
	 */
	static File getFile(String directory, Uri uri) {
		List<String> segments = uri.getPathSegments();
		File file = new File(directory);
		for (String segment : segments.subList(1, segments.size())) {
			file = new File(file, segment);
		}
		return file.isFile() ? file : null;
	}
}
