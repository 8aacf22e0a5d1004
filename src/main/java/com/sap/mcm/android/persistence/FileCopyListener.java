/*
 * Callback contract for file copies: progress calls return a boolean, and completion delivers one
 * of three FileCopyResult outcomes.
 */
package com.sap.mcm.android.persistence;

import com.sap.mcm.android.model.McmDocument;

public interface FileCopyListener {

  public enum FileCopyResult {
    FILE_COPY_SUCCESS,
    FILE_COPY_CANCEL,
    FILE_COPY_ERROR
  }

  boolean onFileCopyProgress( McmDocument document, long totalBytesWritten );
  void onFileCopyCompleted( McmDocument document, FileCopyResult result );

}
