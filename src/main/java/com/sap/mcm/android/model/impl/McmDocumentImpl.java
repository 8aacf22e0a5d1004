/*
 * A document model object that keeps its metadata in fields and passes content and metadata work
 * to the persistence objects that PersistenceFactory supplies. Content calls such as streams,
 * paths, moves and copies hand this document to the content persistence. create, update, delete,
 * reload and property reloads go to the metadata persistence. Download and refresh requests are
 * published as events, and download status is read from RepositoryManager. create() fills in a
 * missing initialization vector and UUID before the document is stored, and update() stores
 * metadata before moving content.
 */
package com.sap.mcm.android.model.impl;

import android.net.Uri;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.app.settings.DocumentPolicyManager;
import com.sap.mcm.android.content.DocumentPathHandler;
import com.sap.mcm.android.event.DocumentDownloadStatus;
import com.sap.mcm.android.event.RequestDocumentDownloadCancelEvent;
import com.sap.mcm.android.event.RequestDocumentDownloadEvent;
import com.sap.mcm.android.event.RequestDocumentRefreshEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.persistence.FileCopyListener;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.RepositoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Implementation of {@link McmDocument}
 * 
 */
public class McmDocumentImpl extends McmObjectImpl implements McmDocument {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(McmDocumentImpl.class);

	private String mimeType;
	private long contentLength;
	/**
	 * Initialization vector for this document; create() asks EncryptionManager for a new one only
	 * when this is still null.
	 */
	private byte[] iv;
	private String checkedOutBy;
	private String versionNumber;
	private String checkedInComment;
	private String docClassification;
	private String mimeTypeDisplayName;
	private String sourceRepositoryId;
	private String sourceDocumentId;
	private String fileHashValue;
	private String versionSeriesId;
	private boolean isRead;
	private boolean isVersionable;
	private boolean isPWC;

	/**
     * Returns the source document Id of the document
	 * @return the source document Id
     */
	@Override
	public String getSourceDocumentId() {
		return sourceDocumentId;
	}

	/**
     * Sets the source document Id
     * @param id the source document Id
     */
	public void setSourceDocumentId(String id) {
		sourceDocumentId = id;
	}

	/**
	 * Returns the source repository Id
	 * @return the source repository Id
	 */
	@Override
	public String getSourceRepositoryId() {
		return sourceRepositoryId;
	}

	/**
	 * Sets the source repository Id
	 * @param id the source repository Id
	 */
	public void setSourceRepositoryId(String id) {
		sourceRepositoryId = id;
	}

	@Override
	public McmObjectType getObjectType() {
		return McmObjectType.Document;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String getIntentMimeType() {
		// Maps three MIME aliases to their standard forms and returns any other value unchanged:
		// "image/pjpeg" becomes "image/jpeg", "image/x-png" becomes "image/png", and
		// "application/x-zip-compressed" becomes "application/zip". A null MIME type yields null,
		// and "text/plain" is returned as is.
		return (this.mimeType == null) ? null :
				(this.mimeType.equals("image/pjpeg") ? "image/jpeg" :
						(this.mimeType.equals("image/x-png") ? "image/png" :
								(this.mimeType.equals("application/x-zip-compressed") ? "application/zip" : this.mimeType)));
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public long getContentLength() {
		return contentLength;
	}

	@Override
	public void setContentLength(long length) {
		this.contentLength = length;
	}

	@Override
	public byte[] getIV() {
		return iv;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	@Override
	public String getCheckedOutBy() {
		return checkedOutBy;
	}

	@Override
	public void setCheckedOutBy(String checkedOutBy) {
		this.checkedOutBy = checkedOutBy;
	}

	@Override
	public String getVersionNumber() {
		return versionNumber;
	}

	@Override
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	@Override
	public String getCheckedInComment() {
		return checkedInComment;
	}

	@Override
	public void setCheckedInComment(String checkedInComment) {
		this.checkedInComment = checkedInComment;
	}

	@Override
	public boolean contentExists() {
		// This and the content methods below only pass this document to the content persistence,
		// which decides where the content lives and whether it exists.
		return PersistenceFactory.getContentPersistence().contentExists(this);
	}

	@Override
	public String getContentPath() {
		return PersistenceFactory.getContentPersistence().getContentPath(this);
	}

	@Override
	public Date getContentLastModifiedDate() {
		return PersistenceFactory.getContentPersistence().getContentLastModifiedDate(this);
	}
	
	@Override
	public void deleteContent() {
		PersistenceFactory.getContentPersistence().deleteContent(this);
	}

	@Override
	public InputStream getInputStream() throws ApplicationLockedException {
		return PersistenceFactory.getContentPersistence().getInputStream(this);
	}

	@Override
	public OutputStream getOutputStream() throws ApplicationLockedException, IOException {
		return PersistenceFactory.getContentPersistence().getOutputStream(this);
	}

	@Override
	public OutputStream getDownloadOutputStream(boolean append) throws ApplicationLockedException, IOException {
		return PersistenceFactory.getContentPersistence().getDownloadOutputStream(this, append);
	}

	@Override
	public String getDownloadedPath() {
		return PersistenceFactory.getContentPersistence().getDownloadedPath(this);
	}

	@Override
	public void moveContent() {
		PersistenceFactory.getContentPersistence().moveContent(this);
	}
	
	@Override
	public void moveContentAfterDownload() {
		PersistenceFactory.getContentPersistence().moveContentAfterDownload(this);
	}

	@Override
	public void copyUnencrypted(FileCopyListener listener) {
		PersistenceFactory.getContentPersistence().copyUnencrypted(this, listener);
	}

	@Override
	public void deleteUnencrypted() {
		PersistenceFactory.getContentPersistence().deleteUnencrypted(this);
	}

	@Override
	public Uri getUnencryptedContentUri() {
		// Unlike the other content methods, the URI comes from DocumentPathHandler and not from
		// the content persistence.
		return DocumentPathHandler.getDocumentUri(this);
	}

	@Override
	public String getUnencryptedPath() {
		return PersistenceFactory.getContentPersistence().getUnencryptedPath(this);
	}

	@Override
	public void requestDownload() {
		// While an upload is still pending, no download event is published and the call returns
		// without doing anything.
		if (!this.isUploadPending()) {
			RequestDocumentDownloadEvent event = new RequestDocumentDownloadEvent(this);
			event.publish();
		}
	}

	@Override
	public void requestDownloadCancel() {
		RequestDocumentDownloadCancelEvent event = new RequestDocumentDownloadCancelEvent(this);
		event.publish();
	}

	@Override
	public DocumentDownloadStatus getDownloadStatus() {
		// Status is looked up by repository id and document id, so any instance with the same pair
		// of ids sees the same status.
		return RepositoryManager.getInstance().getDownloadStatus(this.getRepositoryId(), this.getId());
	}

	@Override
	public boolean reload() {
		return PersistenceFactory.getMetadataPersistence().reloadDocument(this);
	}

	@Override
	public void create() {		
		// Existing values are kept, so calling create() on a document that already has an IV or
		// UUID does not replace them. Both must be set before addDocument so the stored record
		// includes them.
		if( iv == null ) {
			iv = EncryptionManager.getInstance().generateInitializationVector();
		}		
		if( getUuid() == null ) {
			setUuid( UUID.randomUUID().toString() );
		}
		
		PersistenceFactory.getMetadataPersistence().addDocument(this);
	}

	@Override
	public void update() {
		PersistenceFactory.getMetadataPersistence().updateDocument(this);
		// Runs only after the metadata update, so content is moved for the metadata just stored.
		moveContent();
	}

	@Override
	public void delete() {
		PersistenceFactory.getMetadataPersistence().deleteDocument(this);
		// Metadata is removed first, then the stored content for this document.
		PersistenceFactory.getContentPersistence().deleteContent(this);
	}

	@Override
	public void refresh() {
		RequestDocumentRefreshEvent event = new RequestDocumentRefreshEvent(this);
		event.publish();
	}

	@Override
	public String getNameMinusExtension() {
		String name  = this.getName();
		int lastdot = name.lastIndexOf(".");
		// The check is lastdot > 0, not >= 0, so a name that starts with its only dot, such as
		// ".profile", keeps its full name. "report.final.pdf" becomes "report.final".
		if(lastdot > 0) {
			name = name.substring(0, lastdot);
		}
		return name;
	}

	@Override
	public String getClassification() {
		return this.docClassification;
	}

	public void setClassification(String classification) {
		this.docClassification = classification;
	}

	@Override
	protected void setNextName() {
		// Builds the next free name by adding or raising a trailing number after a space, keeping
		// the extension. "Report.pdf" becomes "Report 2.pdf", and "Report 2.pdf" becomes "Report
		// 3.pdf".
		String objectName = this.getName();
		String extension = "", name;
		int exti = objectName.lastIndexOf(".");
		if(exti > 0) {
			name = objectName.substring(0, exti);
			extension = objectName.substring(exti, objectName.length());                     
		}
		else {
			name = objectName;
		}
		// Only text after the last space is tried as a counter. In "My Report.pdf" that text is
		// "Report", so parsing fails, counter stays 2, the name is kept whole, and the result is
		// "My Report 2.pdf".
		int counteri = name.lastIndexOf(" ");
		Integer counter = 2;
		if(counteri > 0) {
			try {
				// valueOf throws before counter is assigned, so a failed parse leaves both counter
				// and name unchanged.
				counter = Integer.valueOf(name.substring(counteri+1, name.length()));
				counter = counter+1;
				name = name.substring(0, counteri);
			}
			catch(NumberFormatException e) {
				logger.debug("exception while typecasting to integer", e);
			}
		}
		this.setName(name + " " +counter.toString() + extension);
	}

	@Override
	public DocumentPolicy getPolicy() {
		// The policy manager takes a list of objects, so this document is wrapped in a one-element
		// list; the second argument is passed as null.
		List<McmObject> documents = new ArrayList<McmObject>();
		documents.add(this);
		return DocumentPolicyManager.getInstance().getPolicy(documents, null);
	}

	@Override
	public String getMimeTypesDisplayName() {
		return this.mimeTypeDisplayName;
	}

	@Override
	public void setMimeTypesDisplayName(String mimeTypeString) {
		this.mimeTypeDisplayName = mimeTypeString;
	}

	@Override
	public void setProperties(McmObjectProperties properties) {
		// properties is a field inherited from McmObjectImpl.
		this.properties = properties;
	}

	@Override
	public McmObjectProperties getProperties(boolean reloadProperties) {
		// When reloadProperties is true, the metadata persistence is asked for this document's
		// properties by repository id and id, with this object passed in, before the field is
		// returned. When it is false, the cached field is returned as it stands.
		if(reloadProperties){
			PersistenceFactory.getMetadataPersistence().getDocumentWithProperties(this.getRepositoryId(), this.getId(), this);
		}
		return this.properties;
	}

	@Override
	public boolean isRead() {
		return isRead;
	}

	@Override
	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	@Override
	public void setFileHashValue(String fileHashValue) {
		this.fileHashValue = fileHashValue;
	}

	@Override
	public String getFileHashValue() {
		return fileHashValue;
	}

	@Override
	public void setVersionSeriesId(String versionSeriesId) {
		this.versionSeriesId = versionSeriesId;
	}

	@Override
	public String getVersionSeriesId() {
		return this.versionSeriesId;
	}

	@Override
	public boolean isVersionable() {
		return isVersionable;
	}

	@Override
	public void setIsVersionable(boolean isVersionable) {
		this.isVersionable = isVersionable;
	}

	@Override
	public boolean isPWC() {
		return isPWC;
	}

	@Override
	public void setPWC(boolean isPWC) {
		this.isPWC = isPWC;
	}
}
