package com.sap.mcm.android.security;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * Static helpers that overwrite key, certificate and buffer contents in place, several by
 * reflection on private fields of platform classes.
 */
public abstract class SecurityUtility {
    private static final Logger logger = LogManager.getLogger(SecurityUtility.class);

    /**
     * Encode a key store to a byte array.
     * 
     * @return encoded key store
     */
    public static byte[] encodeKeyStore(KeyStore keyStore, String passcode) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream keyStoreOut = null;
        try {
            keyStoreOut = new ByteArrayOutputStream();
            // toByteArray returns a copy, so the internal buffer can be zeroed afterwards without
            // touching the result.
            keyStore.store(keyStoreOut, passcode.toCharArray());
            return keyStoreOut.toByteArray();
        } finally {
            if (keyStoreOut != null) {
                clearByteArrayOutputStream(keyStoreOut);
            }
        }
    }

    /**
     * Reads and loads the PKCS12 {@code KeyStore} from the specified {@code File}.
     * 
     * @param passcode
     *                       the passcode required to open the keystore.
     * @return the loaded {@code KeyStore}.
     * @exception KeyStoreException
     *                                          thrown if the KeyStore type is not recognized by any provider.
     * @exception NoSuchAlgorithmException
     *                                          thrown if the algorithm needed to check integrity of the keystore file
     *                                          is not supported.
     * @exception CertificateException
     *                                          thrown when any of the certificates in the key ring are not able to be
     *                                          loaded.
     * @exception IOException
     *                                          thrown for number of reasons such as file does not exist, etc.
     */
    public static KeyStore loadKeyStore(File file, String passcode) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore ks = null;
        FileInputStream fis = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(file);
            ks.load(fis, passcode.toCharArray());
        } finally {
            // The stream is closed even when the type lookup or load throws.
            FileUtility.closeStream(fis);
        }
        return ks;
    }

    /**
     * Get the common name (CN) from a principal.
     * 
     * @return common name
     */
    public static String getCommonName(Principal principal) {
        if (principal != null) {
            String cn = "";
            // Splits on ',' and then '=' without trimming or unescaping. "CN=device,O=Org" gives
            // "device", but " CN=device" or a value containing '=' does not match. The first CN
            // wins, and a null principal or no CN gives an empty string.
            String[] tokens = principal.getName().split(",");
            for (String token : tokens) {
                String[] pair = token.split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("CN")) {
                    cn = pair[1];
                    return cn;
                }
            }
            return cn;
        }

        return "";
    }

    /**
     * Clear a byte array.
     */
    public static void clearArray(byte[] array) {
        if (array != null) {
            java.util.Arrays.fill(array, (byte) 0);
        }
    }

    /**
     * Clear a char array.
     */
    public static void clearArray(char[] array) {
        if (array != null) {
            // Char arrays are overwritten with '?', not zero.
            java.util.Arrays.fill(array, '?');
        }
    }

    /**
     * Clears internal byte array of supplied {@code ByteArrayOutputStream}.
     */
    public static void clearByteArrayOutputStream(ByteArrayOutputStream stream) {
        if (stream != null) {
            try {
                // Reads the private buffer by reflection. If the field is absent or inaccessible,
                // only a warning is logged and the data remains.
                Field byteArrayBuffer = ByteArrayOutputStream.class.getDeclaredField("buf");
                byteArrayBuffer.setAccessible(true);
                byte[] buf = (byte[]) byteArrayBuffer.get(stream);
                clearArray(buf);
            } catch (Exception e) {
                logger.warn("Failed to clear out ByteArrayOutputStream", e);
            }
        }
    }

    /**
     * Clear KeyStore private keys and certificates.
     */
    public static void clearKeyStore(KeyStore keyStore) {
        if (keyStore != null) {
            try {
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                    String alias = aliases.nextElement();

                    Certificate cert = keyStore.getCertificate(alias);
                    clearCertificate(cert);

                    // Uses a null password. An entry that needs one throws, and any exception ends
                    // the loop, so later aliases are left uncleared.
                    Key key = keyStore.getKey(alias, null);
                    clearKey(key);

                    keyStore.deleteEntry(alias);
                }
            } catch (Exception ex) {
                logger.warn("Failed to clear out KeyStore", ex);
            }
        }
    }

    /**
     * Clear a key.
     */
    public static void clearKey(Key key) {
        if (key != null) {
            try {
                // Only SecretKeySpec is cleared. Its bytes are zeroed in place, so the spec must
                // not be used again.
                if (key instanceof SecretKeySpec) {
                    SecretKeySpec skey = (SecretKeySpec) key;
                    try {
                        Field encoded = SecretKeySpec.class.getDeclaredField("key");
                        encoded.setAccessible(true);
                        byte[] skeyBytes = (byte[]) encoded.get(skey);
                        clearArray(skeyBytes);
                    } catch (Exception e) {
                        logger.warn("Failed to clear out encryption key", e);
                    }
                } else {
                    Class keyClass = key.getClass();
                    logger.warn("Don't know how to clear out key for class {}", keyClass);
                }
            } catch (Exception ex) {
                logger.warn("Failed to clear out key", ex);
            }
        }
    }

    /**
     * Clear a certificate.
     */
    public static void clearCertificate(Certificate cert) {
        if (cert != null) {
            Class apacheCertClass = null;
            Class bcCertClass = null;

            try {
                // Apache Harmony Certificate implementation.
                apacheCertClass = Class.forName("org.apache.harmony.security.provider.cert.X509CertImpl");
            } catch (ClassNotFoundException e) {
                logger.warn("Could not find Apache X509CertImpl class");
            }

            try {
                // Bouncy Castle Certificate implementation.
                bcCertClass = Class.forName("com.android.org.bouncycastle.jce.provider.X509CertificateObject");
            } catch (ClassNotFoundException e) {
                logger.warn("Could not find Bouncy Castle X509CertificateObject class");
            }

            Field encodedFld = null;

            try {
                Class certClass = cert.getClass();

                // Exact class match only. Subclasses and other implementations fall through to the
                // warning.
                if (cert.getClass() == apacheCertClass) {
                    // Apache
                    encodedFld = apacheCertClass.getDeclaredField("encoding");
                } else if (cert.getClass() == bcCertClass) {
                    // Bouncy Castle
                    encodedFld = bcCertClass.getDeclaredField("encoded");
                }

                if (encodedFld != null) {
                    encodedFld.setAccessible(true);
                    byte[] certBytes = (byte[]) encodedFld.get(cert);
                    clearArray(certBytes);
                } else {
                    logger.warn("Don't know how to clear out certificate for class {}", certClass);
                }
            } catch (Exception ex) {
                logger.warn("Failed to clear out certificate", ex);
            }
        }
    }

}
