package com.sap.mcm.android.util;

import com.sap.mcm.android.log.LogManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/**
 * Provides functionality for reading files from a zip file and for managing a token.
 * 
 */
public class SLCFileUtility {
  private static final Logger logger = LogManager.getLogger(SLCFileUtility.class);

  public static final String USER_AGENT_SMD_WEB_VIEW = "webview-smd-android";
  public static final String TOKEN_HTTP_RESPONSE_HEADER = "token";
  /**
   * A single token shared by all callers in the process until clearToken resets it.
   */
  private static String token;

  /**
   * Returns InputStream of the contents in the zip file
   * 
   * @param fileName the name of the entry, starting with a leading character that is skipped
   * @param targetFilePath the file storage path of the zip file
   * @return InputStream, or null if the entry was not found or reading failed
   */
  public InputStream getContents(String fileName, String targetFilePath) {
    InputStream in = null;
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(targetFilePath);
      // The first character of fileName is dropped before lookup, e.g. "/index.html" looks up
      // "index.html". An empty fileName throws inside the try, so the method returns null.
      ZipEntry ze = zipFile.getEntry(fileName.substring(1));
      if (ze != null) {
        in = closingStream(zipFile, zipFile.getInputStream(ze));
      }
    } catch (Exception e) {
      logger.error("Decompress Failed---> While unzipping", e);
    } finally {
      if (in == null && zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException e) {
          logger.error("Closing zip file failed", e);
        }
      }
    }
    return in;
  }

  /**
   * Creates a token if none exists yet
   * 
   * @return the newly generated token or the current token.
   */
  public static String generateToken() {
    // Repeated calls return the same token until clearToken is called.
    if (token == null) {
      token = UUID.randomUUID().toString();
      logger.info("New token generated", token);
    }

    return token;
  }

  /**
   * Removes the token
   */
  public static void clearToken() {
    if (token != null) {

      token = null;
      logger.info("the token is invalidated");
    }
  }

  /**
   * Gives the token
   * 
   * @return the current token, or null if none was generated.
   */
  public static String getToken() {
    return token;
  }

  /** The stream closes the archive it was read from when it is closed. */
  public static InputStream closingStream(final ZipFile zipFile, InputStream in) {
    return new FilterInputStream(in) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          zipFile.close();
        }
      }
    };
  }
}
