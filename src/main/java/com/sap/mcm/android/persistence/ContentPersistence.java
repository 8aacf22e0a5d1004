/*
 * Declares the contract for storing and locating document content: path lookups for each document,
 * stream access that can throw ApplicationLockedException, trimming and deletion of stored files,
 * and copies between encrypted and unencrypted storage. PersistenceFactory hands out one shared
 * EncryptedContentPersistence as the implementation; the interface holds no state beyond four
 * string constants.
 */
package com.sap.mcm.android.persistence;

import android.os.CancellationSignal;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public interface ContentPersistence {

  /**
   * Interface fields are implicitly public, static and final, so these four names are constants
   * shared by every implementing class.
   */
  final String DIRECTORY_CACHED = "cached";
  final String DIRECTORY_SYNCED = "synced";
  final String DIRECTORY_DOWNLOADED = "downloaded";
  final String DIRECTORY_UNENCRYPTED = "unencrypted";

  String getDataDirectory( String subDirectory );
  String getDataDirectory( String subDirectory, boolean scrollable );
  String getContentPath( McmDocument document );
  String getDownloadedPath( McmDocument document );
  String getUnencryptedPath( McmDocument document );
  void moveContentAfterDownload( McmDocument document );
  void moveContent( McmDocument document );
  boolean moveOldversionedFiletoCorrectPath( McmDocument document );
  Date getContentLastModifiedDate( McmDocument document );
  boolean contentExists( McmDocument document );
  /**
   * Both stream getters can throw ApplicationLockedException, so callers must handle the locked
   * state; the output variants also declare IOException.
   */
  InputStream getInputStream( McmDocument document ) throws ApplicationLockedException;
  OutputStream getOutputStream( McmDocument document ) throws ApplicationLockedException, IOException;
  OutputStream getDownloadOutputStream( McmDocument document, boolean isIntermediate ) throws ApplicationLockedException, IOException;
  void trimAttachments();
  void trimCache();
  void trimPartialDownloads();
  void trimUnencrypted();

  void deleteContent( McmDocument document );
  void deleteRepositoryContents( McmRepository repository );
  void deleteAllContent( );
  void deleteUnencrypted( McmDocument document );

  /**
   * These two copies take a CancellationSignal and return their FileCopyResult, while
   * copyUnencrypted reports through a FileCopyListener instead.
   */
  FileCopyListener.FileCopyResult copyToUnencryptedStorage( McmDocument document, CancellationSignal cancellationSignal );
  FileCopyListener.FileCopyResult copyToEncryptedStorage( McmDocument document, File contentFile, CancellationSignal cancellationSignal );
  void copyUnencrypted( McmDocument document, FileCopyListener listener );
  
}
