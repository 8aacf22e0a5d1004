/*
 * Translates a CmisErrorType into a TransferStatus, with a dedicated case for each error type that
 * has its own status.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.event.TransferStatus;

public class CmisErrorTransferStatusMapper {

	/**
	 * Types without a case, including ERROR_NONE, ERROR_OBJECT_NOT_FOUND and
	 * ERROR_SESSION_EXPIRED, fall to the generic Failed. ERROR_CLIENT_UNAVAILABLE becomes
	 * Cancelled instead of a failure. A null type throws NullPointerException from the switch.
	 */
	public static TransferStatus map(CmisErrorType type) {

		TransferStatus status;

		switch (type) {

		case ERROR_UNAUTHORIZED:
			status = TransferStatus.FailedServerAuthenticationError;
			break;
		case ERROR_CONNECT_FAILURE:
			status = TransferStatus.FailedLostNetworkConnection;
			break;
		case ERROR_FILE_WRITE_FAILURE:
			status = TransferStatus.FailedIOException;
			break;
		case ERROR_FILE_WRITE_FAILURE_NO_DISK_SPACE:
			status = TransferStatus.FailedIOExceptionNoDiskSpace;
			break;
		case ERROR_SERVER_UNAVAILABLE:
			status = TransferStatus.FailedLostServerConnection;
			break;
		case ERROR_QUOTA_EXCEEDED:
			status = TransferStatus.FailedQuotaExceeded;
			break;
		case ERROR_VIRUS_FOUND:
			status = TransferStatus.FailedVirusFound;
			break;
		case ERROR_CLIENT_UNAVAILABLE:
			status = TransferStatus.Cancelled;
			break;
		default:
			status = TransferStatus.Failed;
			break;
		}
		return status;
	}
}
