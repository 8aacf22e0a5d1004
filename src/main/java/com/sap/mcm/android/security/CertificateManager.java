package com.sap.mcm.android.security;

import android.content.Context;

import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * One process-wide instance, created by initialize; getInstance returns null until then. It keeps
 * a single PKCS12 entry under ALIAS in memory and rebuilds the TLS socket factory whenever that
 * store changes.
 */
public class CertificateManager {
    private static final Logger logger = LogManager.getLogger(CertificateManager.class);

    private static String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    private static String ALIAS = "cert";

    private static CertificateManager instance;

    public static void initialize(Context context) {
        instance = new CertificateManager(context);
    }

    public static CertificateManager getInstance() {
        return instance;
    }

    private String keyStorePath;

    private KeyStore cachedKeyStore;

    private Certificate certificate;
    private Key privateKey;

    private SSLSocketFactory socketFactory;

    private CertificateManager(Context context) {
        this.keyStorePath = context.getFilesDir().getPath() + File.separator + "keystore";
    }

    public Key getPrivateKey() {
        return this.privateKey;
    }

    /* Methods for certificate handling */

    public synchronized X509Certificate getCertificate() {
        if (this.cachedKeyStore == null) {
            return null;
        }

        try {
            X509Certificate cert = (X509Certificate)this.cachedKeyStore.getCertificate(ALIAS);
            return cert;
        } catch (KeyStoreException ex) {
            logger.error("Failed to get certificate from key store", ex);
            return null;
        }
    }

    /**
     * Sets the certificate and private key in the cached key store.
     * 
     * @param certificate The certificate to set.
     * @param privateKey The private key to set.
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public synchronized void setCertificate(X509Certificate certificate, Key privateKey) throws GeneralSecurityException, IOException {
        if (this.cachedKeyStore == null) {
            // A PKCS12 store must be loaded before entries can be set; loading with a null stream
            // creates an empty one.
            this.cachedKeyStore = KeyStore.getInstance("PKCS12");
            this.cachedKeyStore.load(null, null);
        }

        // This compares references, not contents, so an equal but separate certificate object
        // still replaces the entry. On a newly created store getCertificate returns null, so the
        // first call always stores.
        if (this.getCertificate() != certificate) {
            // Replace certificate in cached key store
            this.certificate = certificate;
            this.privateKey = privateKey;
            // The entry has a null password, matching the null password onKeyStoreChanged gives
            // the KeyManagerFactory.
            this.cachedKeyStore.setKeyEntry(ALIAS, privateKey, null, new Certificate[] { certificate });

            if (logger.isDebugEnabled()) {
                String message = String.format("Using X.509 certificate: (Subject: %s; Issuer: %s; Valid: %s to %s)", certificate.getSubjectX500Principal(),
                        certificate.getIssuerX500Principal(), certificate.getNotBefore(), certificate.getNotAfter());
                logger.debug(message);
            }
        }

        // Runs even when the certificate was unchanged, so the socket factory is rebuilt on every
        // call.
        onKeyStoreChanged();
    }

    /**
     * Returns whether a certificate is available, i.e. whether an SSO account
     * is logged in and a server URL is configured.
     * 
     * @return {@code true} if a certificate is available.
     * Otherwise {@code false}.
     */
    public boolean certificateExists() {
        // Does not consult the key store; only SSO login state and the ServerURL setting decide
        // the result.
        return SSOAccountManager.get() != null && SSOAccountManager.get().isLoggedIn()
                && SettingsManager.getInstance().getString("ServerURL") != null;
    }

    /**
     * Deletes the certificate and its private key from the cached key store.
     */
    public void deleteCertificate() {
        // Thread safety comes from the synchronized clearCachedKeyStore.
        this.clearCachedKeyStore();
    }

    public SSLSocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    public void resetSocketFactory() {
        this.socketFactory = null;
    }

    public void setSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /* Methods for key store manipulation */

    /**
     * Loads the key store from the certificate and private key into memory.
     * 
     * @return {@code true} if the key store was loaded. Otherwise {@code false}.
     */
    public synchronized boolean loadKeyStore() {
        // The key store is built from privateKey, so there is nothing to load without it.
        if (this.privateKey == null) {
            logger.error("Attempted to load certificate while application is locked");
            return false;
        }

        byte[] encoded;
        try {
            encoded = this.privateKey.getEncoded();
        } catch (Exception ex) {
            logger.error("Attempted to load certificate while application is locked");
            return false;
        }

        boolean isSuccess = false;
        try {
            // The previously cached store is replaced only once the new one is complete.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, this.privateKey, null, new Certificate[] { this.certificate });
            this.cachedKeyStore = keyStore;

            onKeyStoreChanged();

            if (logger.isDebugEnabled()) {
                X509Certificate certificate = this.getCertificate();
                if (certificate != null) {
                    String message = String.format("Loaded X.509 certificate: (Subject: %s; Issuer: %s; Valid: %s to %s)", certificate.getSubjectX500Principal(),
                            certificate.getIssuerX500Principal(), certificate.getNotBefore(), certificate.getNotAfter());
                    logger.debug(message);
                }
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.error("Failed to load certificate", ex);
        } finally {
            // Runs on success and failure alike, so the encoded bytes are always handed to
            // clearArray.
            SecurityUtility.clearArray(encoded);
        }

        return isSuccess;
    }

    /**
     * Clears out the cached key store.
     */
    /* package */synchronized void clearCachedKeyStore() {
        // With no store, this returns early and leaves certificate and privateKey untouched.
        if (this.cachedKeyStore == null) {
            return;
        }

        this.certificate = null;
        this.privateKey = null;

        // Remove the entry from the key store
        try {
            this.cachedKeyStore.deleteEntry(ALIAS);
        } catch (KeyStoreException ex) {
            logger.warn("Failed to clear out key store", ex);
        } catch (Exception ex) {
            logger.warn("Failed to clear out key store", ex);
        }

        // The store must be null before onKeyStoreChanged runs, so that the socket factory is
        // dropped instead of rebuilt.
        this.cachedKeyStore = null;

        onKeyStoreChanged();

        logger.debug("Cleared cached key store");
    }

    /**
     * A null store clears the factory. If building it fails, the previous factory stays in place.
     * Null trust managers and null randomness tell SSLContext.init to use its defaults.
     */
    private void onKeyStoreChanged() {
        // Update SSL socket factory with new key store if needed

        if (this.cachedKeyStore == null) {
            this.socketFactory = null;
        } else {
            try {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(this.cachedKeyStore, null);
                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, null, null);
                this.socketFactory = sslContext.getSocketFactory();
            } catch (Exception ex) {
                logger.error("Failed to create SSL socket factory", ex);
            }
        }
    }
}
