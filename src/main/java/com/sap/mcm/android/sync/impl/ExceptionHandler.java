/*
 * Turns a CmisErrorType reported by a sync operation into app-wide reactions; handle is the only
 * entry point and keeps no state. An unknown or session-expired error with a stored certificate
 * starts a KeyChain check. An unauthorized error marks credentials invalid, publishes an
 * InvalidCredentials state event and stops the repository threads. An OAuth token-read error does
 * the same invalidation, without stopping threads, only when the stored token has expired. The
 * branches test distinct enum constants, so each call takes at most one of them.
 */
package com.sap.mcm.android.sync.impl;

import android.security.KeyChainException;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.security.oauth.OAuthManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;

import org.slf4j.Logger;

public class ExceptionHandler {

	private static final Logger logger = LogManager.getLogger(ExceptionHandler.class);

	public static void handle(CmisErrorType errorType) {

		if ((errorType == CmisErrorType.ERROR_UNKNOWN || errorType == CmisErrorType.ERROR_SESSION_EXPIRED) && CertificateManager.getInstance().certificateExists()) {
			handleExceptionIfCertificateUsed();
		}

		// Invalidate the credentials and stop the repository threads if the user is unauthorized
		if (errorType == CmisErrorType.ERROR_UNAUTHORIZED) {
			ApplicationManager.getInstance().setIsCredentialsValid(false);
			ApplicationStateChangedEvent event = new ApplicationStateChangedEvent(ApplicationState.InvalidCredentials);
			event.publish();
			RepositoryManager.getInstance().stopRepositoryThreads();
		}

		if (errorType == CmisErrorType.ERROR_OAUTH_TOKEN_READ) {
			try {
				// An ApplicationLockedException while reading the token is only logged, so
				// credentials stay valid in that case.
				boolean isExpired = OAuthManager.getInstance().getTokenFromSettings().isExpired();
				if (isExpired) {
					ApplicationManager.getInstance().setIsCredentialsValid(false);
					ApplicationStateChangedEvent event = new ApplicationStateChangedEvent(ApplicationState.InvalidCredentials);
					event.publish();
				}
			} catch (ApplicationLockedException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Handles if certificate is created using KeyChain because only then the dialog is shown when a request is sent with
	 * out allowing access. Otherwise this can not be used
	 * 
	 */
	private static void handleExceptionIfCertificateUsed() {
		try {
			// The certificate is fetched only as a probe; its value is discarded, and only a
			// KeyChainException changes state.
			SSOAccountManager.get().getCertificate();
		} catch (KeyChainException e) {
			logger.error("Error to fetch the Key Chain", e);
			// Credentials are marked invalid and threads stopped before logout and the state
			// event, so listeners see a halted sync.
			ApplicationManager.getInstance().setIsCredentialsValid(false);
			RepositoryManager.getInstance().stopRepositoryThreads();
			SSOAccountManager.get().logout();
			ApplicationStateChangedEvent event = new ApplicationStateChangedEvent(ApplicationState.InvalidCredentials);
			event.publish();
		} catch (InterruptedException e) {
			logger.error("Error to fetch the Key Chain", e);
			// The interrupt flag is restored so the calling thread can still observe the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

}
