/*
 * Classifies exceptions from CMIS calls and local I/O into CmisErrorType values. It also answers
 * two policy questions about a type: whether the failed task should be queued again, and whether
 * the connection must be re-established. mapException looks at the exception class first, then at
 * its cause and its message text, matched against the string constants at the bottom.
 * shouldRequeueTask and requiresReconnect take a type like the one mapException returns. The
 * logger records only the OAuth mappings.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.log.LogManager;

import java.io.IOException;
import java.util.Locale;

import org.apache.chemistry.opencmis.client.bindings.spi.OAuthAuthenticationProvider;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.NonRepeatableRequestException;
import org.slf4j.Logger;

public abstract class CmisErrorHandler {

	/**
	 * A null input returns ERROR_NONE. Otherwise the result starts at ERROR_UNKNOWN, which is what
	 * comes back for any exception that no branch below matches.
	 */
	public static CmisErrorType mapException(Exception ex) {

		CmisErrorType type = CmisErrorType.ERROR_UNKNOWN;

		if (ex == null) {
			return CmisErrorType.ERROR_NONE;
		}

		if (ex instanceof CmisBaseException) {

			// The order of checks matters here: the OAuth cause is checked first, then the message
			// texts, then the cause types. Only a connection exception that matches none of them
			// becomes ERROR_CONNECT_FAILURE.
			if (ex instanceof CmisConnectionException) {
				// Need to check what are the different scenarios of
				// CmisConnectionException and how to handle them
				if (ex.getCause() instanceof OAuthAuthenticationProvider.CmisOAuthException) {
					OAuthAuthenticationProvider.CmisOAuthException oauthEx = (OAuthAuthenticationProvider.CmisOAuthException) ex
							.getCause();

					// The OAuth codes invalid_grant and invalid_token map to
					// ERROR_OAUTH_TOKEN_READ. Any other OAuth error code maps to
					// ERROR_SERVER_UNAVAILABLE.
					if ("invalid_grant".equals(oauthEx.getError())
							|| "invalid_token".equals(oauthEx.getError())) {

						logger.debug(" {} mappped to {} ", oauthEx.getError(),
								CmisErrorType.ERROR_OAUTH_TOKEN_READ);

						return CmisErrorType.ERROR_OAUTH_TOKEN_READ;
					} else {
						logger.debug(" {} mappped to {} ", oauthEx.getError(),
								CmisErrorType.ERROR_SERVER_UNAVAILABLE);
						return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
					}

				}

				// A message containing the CONNECT response-code text, or a read timeout, maps to
				// ERROR_SERVER_UNAVAILABLE. shouldRequeueTask answers true for that type, but
				// requiresReconnect does not.
				if (ex.getMessage().contains(UNEXPECTED_RESPONSE_CODE)) {
					return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
				}

				if (ex.getMessage().contains(READ_TIMED_OUT)) {
					return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
				}

				// A protocol failure caused by a request that cannot be repeated maps to
				// ERROR_CLIENT_UNAVAILABLE, which CmisErrorTransferStatusMapper turns into
				// Cancelled. Any other protocol failure maps to server unavailable.
				if (ex.getCause() instanceof ClientProtocolException) {
					if (ex.getCause().getCause() instanceof NonRepeatableRequestException) {
						return CmisErrorType.ERROR_CLIENT_UNAVAILABLE;
					} else {
						return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
					}
				}

				if (ex.getCause() instanceof NullPointerException && ex.getMessage().contains(SRC_CLOSED)) {
					// Treated as no error.
					return CmisErrorType.ERROR_NONE;
				}

				// ERROR_CONNECT_FAILURE makes both shouldRequeueTask and requiresReconnect answer
				// true.
				type = CmisErrorType.ERROR_CONNECT_FAILURE;
			} // Check for quota and virus

			else if (ex instanceof CmisConstraintException) {

				// Quota is matched case-sensitively and virus case-insensitively, so a message
				// "Virus detected" becomes "virus detected" and matches. A constraint error
				// matching neither stays ERROR_UNKNOWN.
				if (ex.getMessage().contains(QUOTA_EXCEEDED)) {
					type = CmisErrorType.ERROR_QUOTA_EXCEEDED;
				} else {
					if (ex.getMessage().toLowerCase(Locale.ENGLISH).contains(VIRUS_FOUND)) {
						type = CmisErrorType.ERROR_VIRUS_FOUND;
					}
				}

			} else if (ex instanceof CmisContentAlreadyExistsException || ex instanceof CmisInvalidArgumentException) {

				// TODO Check for exception which signifies that file with same
				// name exists
			} else if (ex instanceof CmisNameConstraintViolationException) {
				type = CmisErrorType.ERROR_OBJECT_WITH_SAME_NAME_EXISTS;
			} else if (ex instanceof CmisNotSupportedException) {
				// Need to check when can this case occur
			} else if (ex instanceof CmisObjectNotFoundException) {
				type = CmisErrorType.ERROR_OBJECT_NOT_FOUND;
			} else if (ex instanceof CmisPermissionDeniedException) {
				// Both token messages must match exactly and both mean ERROR_SESSION_EXPIRED,
				// which requeues the task and reconnects. Any other denial is
				// ERROR_PERMISSISION_DENIED, which does neither.
				if (ex.getMessage().equals(INVALID_TOKEN)) {
					type = CmisErrorType.ERROR_SESSION_EXPIRED;
				} else if (ex.getMessage().equals(INVALID_TOKEN_NEW)) {
					type = CmisErrorType.ERROR_SESSION_EXPIRED;
				} else {
					type = CmisErrorType.ERROR_PERMISSISION_DENIED;
				}
			} else if (ex instanceof CmisUnauthorizedException) {
				type = CmisErrorType.ERROR_UNAUTHORIZED;

			} else if (ex instanceof CmisUpdateConflictException) {
				// TODO Need to check what exception signifies that
				// folder with same name exists
			} else if (ex instanceof CmisRuntimeException) {
				// Need to check for specific error.

				if (ex.getMessage().equals("")) {
					// An empty message, a read timeout or the Service Unavailable text each map to
					// server unavailable. Any other runtime error stays ERROR_UNKNOWN.
					return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
				}

				if (ex.getMessage().contains(READ_TIMED_OUT)) {
					return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
				}

				if (ex.getMessage().contains(SERVICE_UNAVAILABLE)) {
					return CmisErrorType.ERROR_SERVER_UNAVAILABLE;
				}
			}
		}

		// These checks sit outside the CMIS branch because neither type below is a
		// CmisBaseException. A message containing ENOSPC, the POSIX no-space error name, selects
		// the disk-space variant, which is not requeued.
		if (ex instanceof IOException) {
			if (ex.getMessage() != null && ex.getMessage().contains(ENOSPC)) {
				type = CmisErrorType.ERROR_FILE_WRITE_FAILURE_NO_DISK_SPACE;
			} else {
				type = CmisErrorType.ERROR_FILE_WRITE_FAILURE;
			}
		} else if (ex instanceof ApplicationLockedException) {
			type = CmisErrorType.ERROR_APPLICATION_LOCKED;
		}

		return type;
	}

	/**
	 * Returns true only for session expiry, connection failure, file write failure, server
	 * unavailable and application lock. It returns false for every other type, including the
	 * no-disk-space write failure and ERROR_UNAUTHORIZED. A null argument makes the switch throw
	 * NullPointerException.
	 */
	public static boolean shouldRequeueTask(CmisErrorType errorType) {
		boolean requeueTask = false;

		switch (errorType) {

		case ERROR_SESSION_EXPIRED:
		case ERROR_CONNECT_FAILURE:
		case ERROR_FILE_WRITE_FAILURE:
		case ERROR_SERVER_UNAVAILABLE:
		case ERROR_APPLICATION_LOCKED:
			requeueTask = true;
			break;

		default:
			requeueTask = false;
			break;
		}

		return requeueTask;
	}

	/**
	 * Returns true only for connection failure, session expiry and unauthorized. So
	 * ERROR_UNAUTHORIZED triggers a reconnect without a requeue, while server unavailable and
	 * write failures are requeued without a reconnect.
	 */
	public static boolean requiresReconnect(CmisErrorType errorType) {

		boolean requiresReconnet = false;

		switch (errorType) {

		case ERROR_CONNECT_FAILURE:
		case ERROR_SESSION_EXPIRED:
		case ERROR_UNAUTHORIZED:
			requiresReconnet = true;
			break;

		default:
			requiresReconnet = false;
			break;
		}

		return requiresReconnet;
	}

	/**
	 * Message fragments matched by mapException. VIRUS_FOUND is lowercase because it is compared
	 * against a lowercased message, and the others are compared exactly as written.
	 */
	public static final String ENOSPC = "ENOSPC";
	public static final String QUOTA_EXCEEDED = "QUOTA_EXCEEDED";
	public static final String UNEXPECTED_RESPONSE_CODE = "Unexpected response code for CONNECT:";
	public static final String VIRUS_FOUND = "virus";
	public static final String SRC_CLOSED = "src == null";
	public static final String READ_TIMED_OUT = "Read timed out";
	public static final String SERVICE_UNAVAILABLE = "Service Unavailable";
	public static final String EMPTY = "";
	public static final String INVALID_TOKEN = "Invalid token provided";
	public static final String INVALID_TOKEN_NEW = "INVALID_TOKEN_PROVIDED";

	/** The logger for this class. */
	private static final Logger logger = LogManager.getLogger(CmisErrorHandler.class);
}
