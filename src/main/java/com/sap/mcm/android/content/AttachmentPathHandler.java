package com.sap.mcm.android.content;

import android.content.Intent;
import android.net.Uri;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.persistence.ContentPersistence;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The decrypted copies handed to an e-mail app. They are kept apart from the other decrypted copies
 * (attachments/{repositoryId}/{id}/{name}), since the e-mail app may read them long after the
 * document was closed; the content persistence trims them after their own time.
 */
public class AttachmentPathHandler extends ContentPathHandler {

	private static final Logger logger = LogManager.getLogger(AttachmentPathHandler.class);
	private static final String DIRECTORY_NAME = "attachments";

	/**
	 * Moves the documents' decrypted copies to the attachments and puts their URIs into the
	 * intent as its streams, readable by the app the intent starts.
	 */
	public static void prepareIntentForEmailing(Intent intent, List<McmDocument> documents) {
		ContentPersistence persistence = PersistenceFactory.getContentPersistence();
		String unencryptedDirectory = persistence.getDataDirectory(ContentPersistence.DIRECTORY_UNENCRYPTED);
		String attachmentsDirectory = getAttachmentsDirectory();
		ArrayList<Uri> uris = new ArrayList<Uri>();

		for (McmDocument document : documents) {
			String unencryptedPath = persistence.getUnencryptedPath(document);
			String attachmentPath = attachmentsDirectory + unencryptedPath.substring(unencryptedDirectory.length());
			if (FileUtility.moveFile(unencryptedPath, attachmentPath)) {
				// Trimming counts an attachment's age from the moment it was handed over.
				new File(attachmentPath).setLastModified(System.currentTimeMillis());
				uris.add(getUri(KIND_ATTACHMENT, attachmentsDirectory, attachmentPath));
			} else {
				logger.error("No decrypted copy of {} to attach", document.getName());
			}
			// Drops the document's now empty folder among the decrypted copies.
			document.deleteUnencrypted();
		}

		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	public static String getAttachmentsDirectory() {
		return ApplicationManager.getInstance().getContext().getCacheDir().getAbsolutePath() + File.separator + DIRECTORY_NAME;
	}

	/**
	 * Deletes the attachment together with its own folder.
	 */
	public static void deleteAttachment(String path) {
		try {
			String base = new File(getAttachmentsDirectory()).getCanonicalPath();
			File file = new File(path).getCanonicalFile();
			if (!file.getPath().startsWith(base + File.separator)) {
				logger.warn("Not an attachment: {}", path);
			} else if (file.getParent().equals(base)) {
				FileUtility.deleteFile(path);
			} else {
				FileUtility.deleteDirectory(file.getParent());
			}
		} catch (IOException e) {
			logger.warn("Cannot resolve {}", path, e);
		}
	}

	@Override
	public File getFile(Uri uri) {
		return getFile(getAttachmentsDirectory(), uri);
	}
}
