package com.sap.mcm.android.content;

import android.net.Uri;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.persistence.ContentPersistence;
import com.sap.mcm.android.persistence.PersistenceFactory;

import java.io.File;

/**
 * The decrypted copies of documents, where the content persistence puts them
 * (unencrypted/{repositoryId}/{id}/{name}).
 */
public class DocumentPathHandler extends ContentPathHandler {

	/**
	 * @return the content URI of the document's decrypted copy, whether or not the copy exists yet
	 */
	public static Uri getDocumentUri(McmDocument document) {
		ContentPersistence persistence = PersistenceFactory.getContentPersistence();
		return getUri(KIND_DOCUMENT, getDirectory(), persistence.getUnencryptedPath(document));
	}

	@Override
	public File getFile(Uri uri) {
		return getFile(getDirectory(), uri);
	}

	private static String getDirectory() {
		return PersistenceFactory.getContentPersistence().getDataDirectory(ContentPersistence.DIRECTORY_UNENCRYPTED);
	}
}
