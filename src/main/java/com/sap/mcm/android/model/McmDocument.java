/*
 * Extends the shared object contract with document-only state. This covers a read flag, MIME type
 * data, local content paths and streams, and download requests with a readable status. It also
 * covers versioning and checkout fields, a content hash, length and classification, and an
 * unencrypted copy with its own path and content Uri. Every stream accessor declares
 * ApplicationLockedException, so every caller must handle it. Writers additionally declare
 * IOException.
 */
package com.sap.mcm.android.model;

import android.net.Uri;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.event.DocumentDownloadStatus;
import com.sap.mcm.android.persistence.FileCopyListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public interface McmDocument extends McmObject {
	boolean isRead();

	void setIsRead(boolean isRead);

	String getSourceRepositoryId();
	
	String getSourceDocumentId();

	String getMimeType();

	String getNameMinusExtension();

	String getContentPath();

	boolean contentExists();

	String getIntentMimeType();

	String getUnencryptedPath();

	/**
	 * Reading declares only ApplicationLockedException. Both output accessors also declare
	 * IOException.
	 */
	InputStream getInputStream() throws ApplicationLockedException;

	OutputStream getOutputStream() throws ApplicationLockedException, IOException;

	void deleteContent();

	/**
	 * Request and cancel return nothing. Callers learn the outcome by reading getDownloadStatus
	 * afterwards.
	 */
	void requestDownload();

	void requestDownloadCancel();

	DocumentDownloadStatus getDownloadStatus();

	DocumentPolicy getPolicy();

	String getDownloadedPath();

	Date getContentLastModifiedDate();

	/**
	 * moveContent and moveContentAfterDownload both take no arguments and return nothing, so
	 * callers get no success result from either.
	 */
	void moveContent();

	void refresh();

	String getVersionSeriesId();

	String getVersionNumber();

	String getCheckedOutBy();

	String getCheckedInComment();

	boolean isVersionable();

	void setCheckedOutBy(String userId);

	void setCheckedInComment(String comment);

	void setVersionNumber(String versionNumber);

	void setVersionSeriesId(String versionSeriesId);

	void setIsVersionable(boolean isVersionable);

	void moveContentAfterDownload();

	void deleteUnencrypted();

	Uri getUnencryptedContentUri();

	String getFileHashValue();

	void setFileHashValue(String hashValue);

	/**
	 * Returns raw bytes rather than a string, unlike the hash accessor.
	 */
	byte[] getIV();

	String getMimeTypesDisplayName();

	void setMimeTypesDisplayName(String mimeTypesDisplayName);

	void setContentLength(long l);

	long getContentLength();

	boolean isPWC();

	void setPWC(boolean isPWC);

	void setMimeType(String mimeType);

	void copyUnencrypted(FileCopyListener listener);

	String getClassification();

	/**
	 * Takes an append flag chosen by the caller and declares the same two checked exceptions as
	 * getOutputStream.
	 */
	OutputStream getDownloadOutputStream(boolean append) throws ApplicationLockedException, IOException;

}
