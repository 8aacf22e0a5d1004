package com.sap.mcm.android.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Decrypts the file in 8 KiB chunks. The cipher gets update for each chunk and doFinal for the
 * chunk that brings the count of bytes read up to the file length.
 */
public class EncryptedFileInputStream extends InputStream {

    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private InputStream inputStream;
    private Cipher cipher;
    private byte[] encryptedBytes;
    private byte[] decryptedBytes;
    private int decryptedLength;
    private int decryptedPosition;
    private long totalBytesRead;

    // Length of input file
    private long fileLength;


    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    /**
     * totalBytesRead is compared with fileLength to decide when to call doFinal, so changing it
     * moves or prevents that final step.
     */
    public void setTotalBytesRead(long totalBytesRead) {
        this.totalBytesRead = totalBytesRead;
    }

    /**
     * Initializes a new instance of the EncryptedFileInputStream class.
     * 
     * @param file The file to decrypt.
     * @param cipher The cipher to use for decryption. Must have been
     *        initialized with the correct parameters before this constructor is
     *        called.
     * @throws FileNotFoundException
     */
    public EncryptedFileInputStream(File file, Cipher cipher) throws FileNotFoundException {
        // The encrypted file stream reads blocks of data from a buffered
        // stream.

        this.inputStream = new BufferedInputStream(new FileInputStream(file));
        this.cipher = cipher;
        this.fileLength = file.length();
        this.encryptedBytes = new byte[IO_BUFFER_SIZE];

        // Room for one extra 16 byte block of decrypted output
        final int totalBufferSize = IO_BUFFER_SIZE + 16;
        this.decryptedBytes = new byte[totalBufferSize];
    }

    /**
     * Reads the next byte of data from the input stream.
     */
    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        int bytesRead = this.read(buffer);
        // Masking maps the byte to 0..255, so a 0xFF byte is never confused with -1 at end of
        // stream.
        return bytesRead == -1 ? -1 : buffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException("buffer");
        }

        if (offset < 0 || offset >= buffer.length) {
            throw new IllegalArgumentException("offset");
        }

        // A zero length throws here instead of returning 0.
        if (length <= 0 || length > buffer.length - offset) {
            throw new IllegalArgumentException("length");
        }

        int totalBytesRead = 0;
        int bufferPosition = offset;
        while (true) {
            // Used for determining if more bytes need to be read

            int remainingDecryptedLength = this.decryptedLength - this.decryptedPosition;
            // Decrypted bytes left over from an earlier call are handed out before any more of the
            // file is read.
            if (remainingDecryptedLength <= 0) {
                if (this.inputStream == null) {
                    break;
                }

                // Read a chunk of data

                int bytesRead = this.inputStream.read(this.encryptedBytes);
                if (bytesRead == -1) {
                    break;
                }

                // Decrypt the chunk of data. Keep track of the total number of
                // bytes read (before decryption). If we're at the end of the
                // file, finish the cipher.

                this.totalBytesRead += bytesRead;

                try {
                    // For example, with a 20000-byte file read as 8192, 8192 and 3616 bytes,
                    // doFinal runs on the third chunk.
                    if (this.totalBytesRead == this.fileLength) {
                        this.decryptedLength = this.cipher.doFinal(encryptedBytes, 0, bytesRead, decryptedBytes);
                    } else {
                        this.decryptedLength = this.cipher.update(encryptedBytes, 0, bytesRead, decryptedBytes);
                    }

                    this.decryptedPosition = 0;
                    // update may return 0 while it buffers a partial block; the loop then copies
                    // nothing and reads again.
                    remainingDecryptedLength = decryptedLength;
                } catch (GeneralSecurityException ex) {
                    throw new IOException("Decryption failed!", ex);
                }
            }

            int bytesToCopy = Math.min(length - totalBytesRead, remainingDecryptedLength);
            System.arraycopy(this.decryptedBytes, this.decryptedPosition, buffer, bufferPosition, bytesToCopy);

            bufferPosition += bytesToCopy;
            this.decryptedPosition += bytesToCopy;
            totalBytesRead += bytesToCopy;

            if (totalBytesRead == length) {
                break;
            }
        }

        // -1 only when nothing was copied; a short final read returns its byte count.
        return totalBytesRead == 0 ? -1 : totalBytesRead;
    }

    /**
     * Closes this input stream and releases any system resources associated with
     * the stream.
     */
    @Override
    public void close() throws IOException {
        if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
        }

        this.cipher = null;
        this.encryptedBytes = null;
        this.decryptedBytes = null;
    }
}
