package com.sap.mcm.android.security;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.slf4j.Logger;

/**
 * Writes cipher output straight into the file. In append mode, encryption resumes by using an
 * earlier ciphertext block as the IV.
 */
public class EncryptedFileOutputStream extends OutputStream {
    private static final Logger logger = LogManager.getLogger(EncryptedFileOutputStream.class);

    private RandomAccessFile randomAccessFile;
    private Cipher cipher;

    /**
     * Initializes a new instance of the EncryptedFileOutputStream class.
     * 
     * @param fileToWrite
     *            The file to encrypt into.
     * @param encryptionIV
     *            A byte array containing the initialization vector
     * @param append
     *            Whether to continue writing at the end of an existing file
     */
    public EncryptedFileOutputStream(File fileToWrite, byte[] encryptionIV, boolean append) throws IOException, ApplicationLockedException
    {
        boolean constructed = false;
        try
        {

        if (fileToWrite.exists())
        {
            // "rw" keeps the existing contents; truncation happens only where setLength(0) is
            // called.
            this.randomAccessFile = new RandomAccessFile(fileToWrite, "rw");
            long fileLength = fileToWrite.length();
            int encryptionBlockSize = EncryptionManager.getInstance().getBlockSize();


            if (!append)
            {
                // No append, truncate the file
                this.randomAccessFile.setLength(0);
            }
            else
            {

                if (fileLength == 0)
                {
                    logger.warn("File is 0 bytes so writing from start of file {}", fileToWrite.getPath());

                    // nothing to do, just start writing to end of file as usual
                }
                else if (fileLength <= encryptionBlockSize)
                {
                    logger.warn("File is smaller than encryption block size, writing from start of file {}", fileToWrite.getPath());
                    // just in case the length was less than the random access file length, set the length to equal 0
                    this.randomAccessFile.setLength(0);
                }
                else
                {
                    long numberOfEncryptedBlocksInFile = fileLength / encryptionBlockSize;
                    // if we have leftover bytes (i.e. more than just a multiple of the encryption block size)
                    // then increment our count so we get to the last block
                    if (fileLength % encryptionBlockSize > 0)
                    {
                        numberOfEncryptedBlocksInFile++;
                    }

                    // Set file length to the end of the next to last block.
                    long lengthWithoutLastBlock = (numberOfEncryptedBlocksInFile - 1) * encryptionBlockSize;
                    this.randomAccessFile.setLength(lengthWithoutLastBlock);

                    // Now set the file pointer to the position that will allow
                    // the cipher to pick up where it left off
                    long positionOfLastEncryptedBlock = lengthWithoutLastBlock - encryptionBlockSize;
                    // In the same example this seeks to 64 and reads bytes 64..79 as the IV. The
                    // read leaves the pointer at 80, which is where new ciphertext must go.
                    this.randomAccessFile.seek(positionOfLastEncryptedBlock);

                    // Read in the next to last block to use as the IV for
                    // continuing the encryption
                    byte[] lastEncryptedBlock = new byte[encryptionBlockSize];
                    int bytesRead = this.randomAccessFile.read(lastEncryptedBlock);
                    if (bytesRead == encryptionBlockSize)
                    {
                        encryptionIV = lastEncryptedBlock;
                    }
                    else
                    {
                        logger.error("Failed to read last encrypted block, writing from start of file {}", fileToWrite.getPath());
                        // just in case the length was less than the random access file length, set the length to equal 0
                        this.randomAccessFile.setLength(0);
                    }
                }
            }

        }
        else
        {
            this.randomAccessFile = new RandomAccessFile(fileToWrite, "rw");
        }


        // Created after the append logic, because that logic may have replaced encryptionIV.
        this.cipher = EncryptionManager.getInstance().createCipher(Cipher.ENCRYPT_MODE, encryptionIV);
        constructed = true;
        }
        finally
        {
            if (!constructed && this.randomAccessFile != null)
            {
                try
                {
                    this.randomAccessFile.close();
                }
                catch (IOException closeException)
                {
                    logger.warn("Failed to close file {}", fileToWrite.getPath());
                }
                this.randomAccessFile = null;
            }
        }

    }

    @Override
    public void write(int oneByte) throws IOException {
        this.write(new byte[] {(byte)oneByte});
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // The OR is negative if either offset or count is negative.
        if ((offset | count) < 0 || offset > buffer.length || buffer.length - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }

        byte[] encryptedBytes = this.cipher.update(buffer, offset, count);
        // update returns null when the input is too short to produce a new block.
        if (encryptedBytes != null) {
            this.randomAccessFile.write(encryptedBytes);
        }
    }

    /**
     * Closes this output stream, encrypts any remaining bytes to the file and
     * releases any system resources associated with the stream.
     */
    @Override
    public void close() throws IOException {
        byte[] encryptedBytes = null;
        try {
            if (this.cipher != null) {
                // Encrypt any remaining bytes

                encryptedBytes = cipher.doFinal();
                // Nulled so that a second close does not finish the cipher again.
                this.cipher = null;
            }

            if (this.randomAccessFile != null) {
                // Write any remaining encrypted bytes to the file

                if (encryptedBytes != null) {
                    this.randomAccessFile.write(encryptedBytes);
                }

                // Close the file

                this.randomAccessFile.close();
                this.randomAccessFile = null;
            }
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }
}
