/*
 * Loads the SSO account's certificate and private key into CertificateManager on a background
 * thread. If that fails, it marks credentials invalid, stops repository threads, logs out and
 * publishes an InvalidCredentials event. Afterwards it logs the certificate issuer and notifies an
 * optional callback.
 */
package com.sap.mcm.android.app;

import android.os.AsyncTask;

import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.activity.ICallback;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

public class ExtractCertFromKeyChainTask extends AsyncTask<Void, Void, Void> {

		private static final Logger logger = LogManager.getLogger(ExtractCertFromKeyChainTask.class);
		/**
		 * Stays null when the no-argument constructor is used, so onPostExecute then skips the
		 * callback.
		 */
		ICallback callBack = null;
		
		public ExtractCertFromKeyChainTask() {
			
		}
		
		public ExtractCertFromKeyChainTask(ICallback callback) {
			callBack = callback;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			logger.info("Extracting key chain in background");
			try{
				X509Certificate cert = SSOAccountManager.get().getCertificate();
				PrivateKey pk = SSOAccountManager.get().getPrivateKey();
				CertificateManager.getInstance().setCertificate(cert, pk);
				logger.info("Certificate has been extracted and set");
			}
			catch(Exception e){
				// The recovery steps below run on the background thread, including publishing the
				// event.
				logger.error("Could not set Private key and Certificate from KeyChain", e);
				ApplicationManager.getInstance().setIsCredentialsValid(false);
				RepositoryManager.getInstance().stopRepositoryThreads();
	    		SSOAccountManager.get().logout();
	    		ApplicationStateChangedEvent event = new ApplicationStateChangedEvent(ApplicationState.InvalidCredentials);
	    		event.publish();
			}			
			return null;	
		}  	
		
		@Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checks CertificateManager rather than this task's outcome, so a certificate set
            // earlier is reported even if extraction just failed.
            if(CertificateManager.getInstance().getCertificate() != null){
            	logger.info("Certificate issuer " + CertificateManager.getInstance().getCertificate().getIssuerDN());
            }
            else{
            	logger.error("Certificate is null");
            }
            if(callBack != null){
            	// Always passes true, whether or not extraction succeeded.
            	callBack.postExecute(true);
            }
		} 
	}
