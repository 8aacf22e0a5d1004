/*
 * States of a file transfer, from queued through progress to completion or one of several specific
 * failure causes.
 */
package com.sap.mcm.android.event;

public enum TransferStatus {
  Queued, Paused, Starting, InProgress, Completed, Incomplete, Cancelled, Failed, FailedIOException, FailedIOExceptionNoDiskSpace, FailedLostNetworkConnection, FailedLostServerConnection, FailedServerAuthenticationError, FailedQuotaExceeded, FailedVirusFound;

  public boolean isFailedDownload() {
    // Counts Incomplete and Cancelled as failed, but not FailedQuotaExceeded or FailedVirusFound;
    // Queued through Completed return false.
    return this == TransferStatus.Incomplete || this == TransferStatus.Cancelled
        || this == TransferStatus.Failed
        || this == TransferStatus.FailedIOException
        || this == TransferStatus.FailedIOExceptionNoDiskSpace
        || this == TransferStatus.FailedLostNetworkConnection
        || this == TransferStatus.FailedLostServerConnection
        || this == TransferStatus.FailedServerAuthenticationError;
  }
}
