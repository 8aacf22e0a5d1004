package com.sap.mcm.android.security;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.LockStateChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.StringUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * The EncryptionManager class provides a centralized mechanism for managing the generation, storage, lookup and usage
 * of a global symmetric encryption key for application encryption needs. The global key is generated randomly. This
 * key is used to encrypt local data requested to be encrypted by the application. When the user passcode is changed,
 * only the global encryption key needs to be re-encrypted, not the locally encrypted data.
 */
public class EncryptionManager {

    /**
     * Changing KEY_ALGORITHM, ITERATION_COUNT, KEY_LENGTH, SALT_LENGTH or HASH_LENGTH changes
     * either the key derived from a passcode or the stored layout, so keys saved earlier could no
     * longer be loaded.
     */
    private static final Logger logger = LogManager.getLogger(EncryptionManager.class);

    private static final String PASSCODE_IS_SET = "passcode.is.set";

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Used only to wrap the global key. The 64-byte hash-plus-key plaintext is a multiple of the
     * 16-byte block, so no padding is needed and the ciphertext stays exactly 64 bytes, which
     * loadEncryptionKey relies on when splitting.
     */
    private static final String CIPHER_ALGORITHM_NO_PADDING = "AES/CBC/NoPadding";

    private static EncryptionManager instance = null;

    /**
     * Stands for "no passcode": a key saved with it stores PASSCODE_IS_SET as false.
     */
    private final String DEFAULT_PASSCODE = " ";

    private static int KEY_LENGTH = 32;
    private static int SALT_LENGTH = 32;
    private static int IV_LENGTH = 16;
    /**
     * SHA-256 output size, 256 / 8 = 32 bytes, placed in front of the key before it is wrapped.
     */
    private static int HASH_LENGTH = 256 / 8;
    private static int ITERATION_COUNT = 1000;

    // Instance variables.
    private final SecureRandom random;

    private SecretKeySpec encryptionKey;

    private EncryptionManager() {
        // Apply PRNG fixes.
        PRNGFixes.apply();

        // Create secure random instance for global use.
        this.random = new SecureRandom();
    }

    /**
     * Singleton access for default global instance.
     * 
     * @return global instance of encryption manager
     */
    public static EncryptionManager getInstance() {
        if (instance == null) {
            instance = new EncryptionManager();
        }
        return instance;
    }

    // Initialize encryption key.

    /**
     * Indicates if the encryption key has been initialized.
     * 
     * @return true if encryption key has been initialized
     */
    public boolean isEncryptionKeyInitialized() {
        // Only tells whether a wrapped key is stored, not whether it is unlocked in memory.
        return SettingsManager.getInstance().settingExists("EncryptionKey");
    }

    /**
     * Generate and store a randomly generated global encryption key encrypted with a default passcode. Generates a 256
     * bit (32 byte) random encryption key for use in encrypting data.
     */
    public void initializeEncryptionKeyWithDefaultPasscode() {
        initializeEncryptionKey(DEFAULT_PASSCODE);
    }

    /**
     * Unlock the encryption key using a default passcode, assuming the key has been encrypted with the same default
     * passcode.
     * 
     * @return true if the encryption key was unlocked successfully
     */
    public boolean unlockWithDefaultPasscode() {
        return unlock(DEFAULT_PASSCODE);
    }

    /**
     * Re-save encryption key with a new default passcode to indicate that there is no passcode required to unlock the
     * app.
     * 
     * @throws ApplicationLockedException
     *                 if saving the encryption key fails because the application was locked
     */
    public void saveEncryptionKeyWithDefaultPasscode() throws ApplicationLockedException {
        saveEncryptionKey(DEFAULT_PASSCODE);
    }

    /**
     * Generate and store a randomly generated global encryption key encrypted with a passcode. Generates a 256 bit (32
     * byte) encryption key for use in encrypting data.
     * 
     * @param passcode
     *                 passcode used to encrypt the global encryption key
     */
    public void initializeEncryptionKey(String passcode) {
        logger.debug("Initializing global encryption key");

        byte[] skey = null;

        try {
            // Generate a random secret key for use to encrypt application data.
            skey = new byte[KEY_LENGTH];
            this.random.nextBytes(skey);
            // The spec keeps its own copy of skey, so zeroing skey in the finally block leaves
            // this key usable.
            this.encryptionKey = new SecretKeySpec(skey, "AES");

            // Save the global encryption key encrypted with a key created from the passcode.
            saveEncryptionKey(passcode);

            logger.info("Global encryption key successfully initialized");

            // Published only when the key was both generated and saved.
            EventManager.getDefault().publish(new LockStateChangedEvent());
        } catch (ApplicationLockedException ex) {
            logger.error("Failed to initialize encryption key", ex);
        } finally {
            SecurityUtility.clearArray(skey);
        }
    }

    // Lock and unlock.

    /**
     * Indicates whether the in-memory global encryption key is unavailable.
     * 
     * @return true if the encryption key is not loaded
     */
    public boolean isLocked() {
        return this.encryptionKey == null;
    }

    /**
     * Unlock the in-memory global encryption key.
     * 
     * @param passcode
     *                 passcode used to encrypt the global encryption key
     * @return true if the encryption key was unlocked successfully
     */
    public boolean unlock(String passcode) {

        boolean unlocked = false;

        // An empty passcode counts as a failed attempt without any key derivation.
        if (StringUtility.isEmpty(passcode)) {
            SettingsManager.getInstance().incrementFailedPasscodeAttempts();
        } else {
            // Try to load in-memory encryption key.
            if (loadEncryptionKey(passcode)) {
                // The counter is reset only after the stored key decrypted and its hash matched.
                SettingsManager.getInstance().resetFailedPasscodeAttempts();

                // Load key store to in-memory cache.
                CertificateManager certManager = CertificateManager.getInstance();
                if (certManager.certificateExists()) {
                    certManager.loadKeyStore();
                }

                EventManager.getDefault().publish(new LockStateChangedEvent());

                logger.info("Encryption key was unlocked");

                unlocked = true;
            } else {
                SettingsManager.getInstance().incrementFailedPasscodeAttempts();
            }
        }

        return unlocked;
    }

    /**
     * Lock the in-memory global encryption key.
     */
    public void lock() {

        // Same lock as createCipher and loadEncryptionKey, so the key cannot be cleared between
        // their null check and its use.
        synchronized (this) {
            if (this.encryptionKey != null) {
                // Zero the key bytes before dropping the reference so the old spec object no
                // longer holds them.
                SecurityUtility.clearKey(this.encryptionKey);
                this.encryptionKey = null;
            }
        }

        CertificateManager.getInstance().clearCachedKeyStore();

        EventManager.getDefault().publish(new LockStateChangedEvent());

        logger.info("Encryption key was locked");
    }

    /**
     * Returns the block size for the encryption algorithm.
     * 
     * @return block size
     */
    public int getBlockSize() {
        // Equal to the AES block size, 16 bytes.
        return IV_LENGTH;
    }

    // Methods to create and use cipher.

    /**
     * Generate initialization vector for encryption key.
     * 
     * @return 128 bit (16 byte) initialization vector
     */
    public byte[] generateInitializationVector() {
        byte[] iv = new byte[IV_LENGTH];
        this.random.nextBytes(iv);
        return iv;
    }

    /**
     * Creates a cipher to use the global encryption key for encryption or decryption of data.
     * 
     * @param mode
     *                               whether to use the cipher for encryption or decryption
     * @param initializationVector
     *                               initialization vector needed for the cipher
     * @return cipher for use in encryption/decryption
     * @throws ApplicationLockedException
     *                                    if a cipher cannot be created because the global encryption key is not
     *                                    initialized
     */
    public Cipher createCipher(int mode, byte[] initializationVector) throws ApplicationLockedException {

        synchronized (this) {
            if (this.encryptionKey == null) {
                throw new ApplicationLockedException();
            }
            // Application data uses PKCS5 padding, so any plaintext length works: 20 bytes encrypt
            // to 32.
            return createCipher(mode, this.encryptionKey, initializationVector, true);
        }
    }

    /**
     * Encrypt a byte array using the global encryption key.
     * 
     * @param plainText
     *                  byte array of data to encrypt
     * @return encrypted byte array
     * @throws ApplicationLockedException
     *                                    if a cipher cannot be created because the global encryption key is not
     *                                    initialized
     */
    public byte[] encryptBytes(byte[] plainText) throws ApplicationLockedException {
        // Generate a new random initialization vector.
        byte[] iv = generateInitializationVector();

        // Encrypt the data using the in-memory encryption key and initialization vector.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv);
        // Output is the IV (16 bytes) followed by the ciphertext, so a 20-byte input gives 16 + 32
        // = 48 bytes. decryptBytes depends on this order.
        byte[] encrypted = encrypt(cipher, plainText);

        // Join the generated initialization vector with the encrypted bytes.
        return joinArray(iv, encrypted);
    }

    /**
     * Decrypt a byte array using the global encryption key.
     * 
     * @param byteArr
     *                encrypted byte array
     * @return decrypted byte array
     * @throws ApplicationLockedException
     *                                    if a cipher cannot be created because the global encryption key is not
     *                                    initialized
     */
    public byte[] decryptBytes(byte[] byteArr) throws ApplicationLockedException {
        // Split the encrypted bytes into initialization vector and encrypted data.
        byte[] iv = Arrays.copyOfRange(byteArr, 0, IV_LENGTH);
        // Input must be at least IV_LENGTH bytes. A shorter array gives from > to here, and
        // copyOfRange throws IllegalArgumentException.
        byte[] encryptedBytes = Arrays.copyOfRange(byteArr, IV_LENGTH, byteArr.length);

        // Decrypt the bytes using the in-memory encryption key and initialization vector.
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv);
        byte[] decryptedBytes = decrypt(cipher, encryptedBytes);

        byte[] decrypted;
        // decrypt returns null on a padding or block-size failure, usually a wrong key or corrupt
        // data. That null is passed on to the caller.
        if (decryptedBytes != null) {
            decrypted = decryptedBytes;
        } else {
            logger.error("Failed to decrypt string");
            decrypted = null;
        }
        return decrypted;
    }

    /**
     * Encrypt a string using the global encryption key. The string is first converted to a byte array, encoded in UTF-8
     * format.
     * 
     * @param unencrypted
     *                    unencrypted string
     * @return encrypted byte array
     * @throws ApplicationLockedException
     *                                    if a cipher cannot be created because the global encryption key is not
     *                                    initialized
     */
    public byte[] encryptString(String unencrypted) throws ApplicationLockedException {

        try {
            return encryptBytes(unencrypted.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * Decrypt a byte array to a string using the global encryption key. The string is decrypted and then converted from
     * UTF-8 format to a String.
     * 
     * @param byteArr
     *                encrypted byte array of a string
     * @return decrypted string
     * @throws ApplicationLockedException
     *                                    if a cipher cannot be created because the global encryption key is not
     *                                    initialized
     */
    public String decryptString(byte[] byteArr) throws ApplicationLockedException {

        try {
            byte[] decrypted = decryptBytes(byteArr);
            if (decrypted == null) {
                return null;
            }
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * Functional method to change stored value of global encryption key encrypted with new passcode. This method needs
     * to be called if the passcode for the application is changed.
     * 
     * @param passcode
     *                 new passcode used to encrypt the global encryption key
     * @throws ApplicationLockedException
     *                                    if saving the encryption key fails because the application was locked
     */
    public void saveEncryptionKey(String passcode) throws ApplicationLockedException {

        byte[] skey = null;
        byte[] skeyWithHash = null;
        SecretKeySpec keySpec = null;

        try {
            // The in-memory key is null while the application is locked.
            synchronized (this) {
                // Saving needs the plaintext key, which is absent while locked.
                if (this.encryptionKey == null) {
                    throw new ApplicationLockedException();
                }

                // getEncoded returns a separate copy, which is zeroed in the finally block.
                skey = this.encryptionKey.getEncoded();
            }

            byte[] hash = calculateHash(skey);
            // The hash goes first because loadEncryptionKey reads the first HASH_LENGTH bytes as
            // hash and the rest as key: 32 + 32 = 64 bytes.
            skeyWithHash = joinArray(hash, skey);

            // Generate a new random passcode salt.
            byte[] salt = new byte[SALT_LENGTH];
            // A fresh salt and IV on every save, so re-saving with the same passcode still
            // produces different stored bytes.
            this.random.nextBytes(salt);

            // Generate a new random initialization vector.
            byte[] iv = generateInitializationVector();

            // Generate a secret key from passcode and passcode salt.
            long start = System.nanoTime();
            keySpec = EncryptionManager.generateKey(passcode, salt);

            logger.debug("Generating key to encrypt global encryption key took {} ms",
                    (System.nanoTime() - start) / 1000000);

            // Encrypt the global encryption key and store it in the settings manager.
            Cipher encryptor = createCipher(Cipher.ENCRYPT_MODE, keySpec, iv, false);
            // With NoPadding the 64-byte plaintext gives 64 bytes of ciphertext. The stored value
            // is salt (32) + IV (16) + wrapped key (64) = 112 bytes.
            byte[] encrypted = encrypt(encryptor, skeyWithHash);

            logger.debug("Saving encrypted global encryption key to persistent store");

            // Save joined, encrypted key along with salt and initialization vector to settings for later decryption.
            SettingsManager.getInstance().setBinary("EncryptionKey", joinArray(salt, iv, encrypted));
            // Compared case-insensitively with the single-space default. A passcode equal to it is
            // recorded as no passcode set.
            SettingsManager.getInstance().setBool(
                    PASSCODE_IS_SET, !passcode.equalsIgnoreCase(DEFAULT_PASSCODE));
        } finally {
            // Also runs when locked. skey is then still null, which clearArray and clearKey
            // ignore.
            SecurityUtility.clearArray(skey);
            SecurityUtility.clearArray(skeyWithHash);
            SecurityUtility.clearKey(keySpec);
        }
    }

    /**
     * Functional method to load the stored value of a global encryption key encrypted with a passcode into memory.
     * 
     * @param passcode
     *                 passcode used to encrypt the global encryption key
     * @return true if the stored encryption key was decrypted successfully
     */
    private boolean loadEncryptionKey(String passcode) {
        SecretKeySpec keySpec = null;
        byte[] decrypted = null;
        byte[] skey = null;

        try {
            byte[] combined = SettingsManager.getInstance().getBinary("EncryptionKey");
            if (combined == null) {
                logger.error("Encryption key setting not set.");
                return false;
            }

            // Lengths must match what saveEncryptionKey writes: 32, 16 and 64. A stored value
            // shorter than 112 bytes makes splitArray throw, and extra trailing bytes are ignored.
            byte[][] split = splitArray(combined, SALT_LENGTH, IV_LENGTH, KEY_LENGTH + HASH_LENGTH);
            byte[] salt = split[0];
            byte[] iv = split[1];
            byte[] key = split[2];

            // Generate a secret key from passcode and passcode salt.
            long start = System.nanoTime();
            keySpec = EncryptionManager.generateKey(passcode, salt);

            logger.debug("Generating key to decrypt global encryption key took {} ms",
                    (System.nanoTime() - start) / 1000000);

            // Decrypt the stored global encryption key.
            Cipher decryptor = createCipher(Cipher.DECRYPT_MODE, keySpec, iv, false);
            decrypted = decrypt(decryptor, key);

            // With NoPadding a wrong passcode usually decrypts without any exception, so this
            // check alone does not catch it. The hash comparison below does.
            if (decrypted == null) {
                logger.warn("Attempted to unlock with incorrect pass code (exception during decryption).");
                return false;
            }

            byte[] hash = Arrays.copyOfRange(decrypted, 0, HASH_LENGTH);
            skey = Arrays.copyOfRange(decrypted, hash.length, decrypted.length);

            byte[] computedHash = calculateHash(skey);
            // A wrong derived key yields unrelated bytes whose first 32 do not equal SHA-256 of
            // the remaining 32.
            if (!Arrays.equals(hash, computedHash)) {
                logger.warn("Attempted to unlock with incorrect pass code (failed HMAC check)");
                return false;
            }

            synchronized (this) {
                // Clear existing in-memory encryption key.
                if (this.encryptionKey != null) {
                    SecurityUtility.clearKey(this.encryptionKey);
                }

                // The spec copies skey, so zeroing skey in the finally block does not affect the
                // in-memory key.
                this.encryptionKey = new SecretKeySpec(skey, "AES");
            }
        } finally {
            // Runs on every return path, including the early false returns.
            SecurityUtility.clearKey(keySpec);
            SecurityUtility.clearArray(decrypted);
            SecurityUtility.clearArray(skey);
        }

        return true;
    }

    /**
     * Derives a 256-bit AES key from the passcode with PBKDF2 (HMAC-SHA1, 1000 iterations).
     * Returns null if the algorithm is missing or the spec is rejected.
     */
    private static SecretKeySpec generateKey(String passcode, byte[] salt) {
        SecretKeySpec skey = null;
        PBEKeySpec keySpec = null;
        byte[] skeyBytes = null;

        byte[] passcodeBytes = null;
        char[] passcodeChars = null;

        try {
            passcodeBytes = passcode.getBytes("UTF-8");
            passcodeChars = new char[passcodeBytes.length];
            for (int i = 0; i < passcodeBytes.length; i++) {
                // Each UTF-8 byte is widened to one char with sign extension, not decoded. ASCII
                // stays the same, but byte 0xC3 becomes char 0xFFC3. Stored keys depend on this
                // exact mapping, so switching to toCharArray() would make them unreadable.
                passcodeChars[i] = (char) passcodeBytes[i];
            }

            keySpec = new PBEKeySpec(passcodeChars, salt, ITERATION_COUNT, KEY_LENGTH * 8);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            skeyBytes = factory.generateSecret(keySpec).getEncoded();

            skey = new SecretKeySpec(skeyBytes, "AES");
        } catch (NoSuchAlgorithmException ex) {
            logger.error("The algorithm " + KEY_ALGORITHM + " is not supported", ex);
        } catch (InvalidKeySpecException ex) {
            logger.error("Key specification is invalid", ex);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported", e);
        } finally {
            if (keySpec != null) {
                // Wipes the password copy held inside the PBEKeySpec.
                keySpec.clearPassword();
            }

            // The returned SecretKeySpec holds its own copy, so these raw bytes can be zeroed.
            SecurityUtility.clearArray(skeyBytes);
            SecurityUtility.clearArray(passcodeChars);
            SecurityUtility.clearArray(passcodeBytes);
        }

        return skey;
    }

    // Private encryption methods.

    /**
     * Encrypt a byte array with the given cipher.
     * 
     * @param cipher
     *               the cipher to use for encryption
     * @param byteArr
     *               the unencrypted byte array to be encrypted
     * @return the encrypted byte array
     */
    private static byte[] encrypt(Cipher cipher, byte[] byteArr) {
        byte[] encoded = null;

        try {
            // Block-size or padding errors are logged and give null instead of an exception.
            encoded = cipher.doFinal(byteArr);
        } catch (IllegalBlockSizeException ex) {
            logger.error("Bad block size while encrypting", ex);
        } catch (BadPaddingException ex) {
            logger.error("Bad padding while encrypting", ex);
        }

        return encoded;
    }

    /**
     * Decrypt a byte array with the given cipher.
     * 
     * @param cipher
     *               the cipher to use for decryption
     * @param byteArr
     *               the encrypted byte array to be decrypted
     * @return the decrypted byte array
     */
    private static byte[] decrypt(Cipher cipher, byte[] byteArr) {
        byte[] decrypted = null;

        try {
            decrypted = cipher.doFinal(byteArr);
        } catch (BadPaddingException ex) {
            logger.warn("Possibly bad decryption key", ex);
        } catch (IllegalBlockSizeException ex) {
            logger.error("Possibly decrypting bad data", ex);
        }

        return decrypted;
    }

    /**
     * Returns null when the algorithm, padding, key or IV is rejected. AES/CBC needs a 16-byte IV.
     */
    private static Cipher createCipher(int mode, SecretKey skey, byte[] iv, boolean padding) {
        Cipher cipher;

        try {
            if (padding) {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            } else {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM_NO_PADDING);
            }
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Cipher algorithm not supported", ex);
            return null;
        } catch (NoSuchPaddingException ex) {
            logger.error("Padding not supported", ex);
            return null;
        }

        IvParameterSpec ivParams = new IvParameterSpec(iv);
        try {
            cipher.init(mode, skey, ivParams);
        } catch (InvalidKeyException e) {
            logger.error("Failed to create cipher due to invalid key", e);
            cipher = null;
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("Failed to create cipher due to invalid parameter", e);
            cipher = null;
        }

        return cipher;
    }

    /**
     * Returns null if SHA-256 is unavailable.
     */
    private static final byte[] calculateHash(byte[] data) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Message digest algorithm SHA-256 not available", ex);
            return null;
        }

        md.reset();

        return md.digest(data);
    }

    // Private utility methods for joining and splitting byte arrays.

    private static byte[] joinArray(byte[]... arrays) {
        // Concatenates in argument order. A null element throws NullPointerException.
        int totalLength = 0;
        int i;
        for (i = 0; i < arrays.length; i++) {
            byte[] a = arrays[i];
            totalLength += a.length;
        }

        byte[] combined = new byte[totalLength];
        int position = 0;
        for (i = 0; i < arrays.length; i++) {
            byte[] a = arrays[i];
            System.arraycopy(a, 0, combined, position, a.length);
            position += a.length;
        }

        return combined;
    }

    /**
     * Copies consecutive slices of the given lengths from the start. If the lengths add up to more
     * than array.length, arraycopy throws IndexOutOfBoundsException, and bytes after the last
     * slice are dropped.
     */
    private static byte[][] splitArray(byte[] array, int... lengths) {
        byte[][] arrays = new byte[lengths.length][];

        int offset = 0;
        for (int i = 0; i < lengths.length; i++) {
            int length = lengths[i];
            arrays[i] = new byte[length];
            System.arraycopy(array, offset, arrays[i], 0, length);
            offset += length;
        }

        return arrays;
    }

}
