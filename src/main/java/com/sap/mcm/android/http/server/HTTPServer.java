package com.sap.mcm.android.http.server;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.SLCFileUtility;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

public class HTTPServer extends NanoHTTPD {
	private String zipFilePath;
	private String parentDirectory;
	private String token;
	private ArrayList<String> uriList = new ArrayList<String>();

	private static final Logger logger = LogManager.getLogger(HTTPServer.class);

	public static final int SERVER_PORT = 0; /*
											 * 0 for random
											 */

	/**
	 * HTTP Sever Constructor, assign the HTTP Server to a Port
	 */
	public HTTPServer() {
		super(SERVER_PORT);
	}

	/**
	 * Set the Zip File Path
	 * 
	 * @param zipFilePath
	 *            The Zip File location
	 */
	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}

	/**
	 * Set the parent folder where the zip is present
	 * 
	 * @param parentDirectory
	 *            the parentDirectory to set
	 */
	public void setParentDirectory(String parentDirectory) {
		this.parentDirectory = parentDirectory;
	}

	/**
	 * Set the Token asscociated with the requested resource in the Zip file
	 * 
	 * @param token
	 *            The security token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Clear the current token
	 * 
	 */
	public void clearToken() {
		this.token = null;
	}

	/**
	 * Clear the current list of all URIs served
	 * 
	 */
	public void clearURIList() {
		this.uriList.clear();
	}

	/**
	 * Get all URIs served
	 * 
	 * @return the list of all URIs served
	 */
	public ArrayList<String> getURIList() {
		return this.uriList;
	}

	/**
	 * Set the URIs that are allowed to be served
	 * 
	 * @param uriList
	 *            Set all resources to be allowed to be requested to be returned
	 */
	public void setURIList(ArrayList<String> uriList) {
		this.uriList.clear();
		this.uriList.addAll(uriList);
	}

	/**
	 * Handle a HTTP request and return a output string
	 * 
	 * @return Response
	 */
	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters,
			Map<String, String> files) {

		// Check whether the server is running
		if (!this.isAlive()) {
			newFixedLengthResponse(Response.Status.NOT_FOUND, null, "File not found [Unknown]");
		}

		// Detect content type by extension
		Uri uriObj = Uri.parse(uri);
		String type;
		String ext = MimeTypeMap.getFileExtensionFromUrl(uriObj.getPath());
		type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

		// Handle special cases where android does not detect certain file extensions
		if (ext.equals("") && uri.endsWith(".htm")) {
			type = "text/html";
		}
		if ((type == null) && (ext.equals("js"))) {
			type = "application/javascript";
		}

		// Serve the actual URI
		String uriToBeServed = uriObj.getPath();
		String useragent = header.get("user-agent");
		logger.info("the uri to be served is " + uriToBeServed);

		/*
		 * Require token passed in a header to server the resource, if not, return not found error
		 */
		if (uriToBeServed != null) {

			String range = null;
			logger.info("Request headers:");

			if ((!header.containsKey("token")) && (!uriList.contains(uriToBeServed))
					&& (useragent == null || !useragent.startsWith("stagefright"))) {
				// if token is not present and request is not stage first;
				// return error
				logger.error("token is not passed in the request header, hence resource can not be served");
				return newFixedLengthResponse(Response.Status.NOT_FOUND, type, "File not found [Stage First]");
			}

			for (String key : header.keySet()) {
				logger.info("  " + key + ":" + header.get(key));
				if ("range".equals(key)) {
					range = header.get(key);
				}
				if ("token".equals(key)) {
					String value = header.get(key);
					if (!value.equals(token)) {
						logger.error("correct token is not passed in the request header, hence resource can not be served");
						return newFixedLengthResponse(Response.Status.NOT_FOUND, type, "Invalid token provided");
					}
				}
			}

			try {
				synchronized (uriList) {
					if (!uriList.contains(uriToBeServed)) {
						uriList.add(uriToBeServed);
					}
				}
				if (range == null) {
					return getFullResponse(uri, type);
				} else {
					return getPartialResponse(uri, type, range);
				}
			} catch (Exception e) {
				logger.error("Exception serving file: " + uri, e);
			}
		} else {
			logger.info("Not serving request for: " + uri);
		}

		logger.error("This URI is not handled at all: " + uri);
		throw new RuntimeException("" + Response.Status.NOT_FOUND);
	}

	private Response getFullResponse(String uri, String type) throws FileNotFoundException, IOException {
		/*
		 * handle the case when the resource is present in the zip source as an asset
		 */
		SLCFileUtility zipFileUtil = new SLCFileUtility();
		InputStream zipContentStream = zipFileUtil.getContents(uri, this.zipFilePath);

		int contentLen = 0;
		if (zipContentStream != null) {
			contentLen = zipContentStream.available();
		}
		Response response = newFixedLengthResponse(Response.Status.OK, type, zipContentStream, contentLen);
		response.addHeader("Accept-Ranges", "bytes");
		response.addHeader("Content-Type", type);
		response.addHeader("Content-Length", contentLen + "");
		logger.info("content-type " + type);
		return response;

	}

	/**
	 * Get the Input Stream from the Zip File
	 * 
	 * @param filePath
	 *            The file path within the zip stream
	 * 
	 * @param zipFilePath
	 *            The zip file location
	 * 
	 * @param outputFolder
	 *            Not used
	 * 
	 * @return InputStream for the file specified
	 */
	public InputStream getContents(String filePath, String zipFilePath, String outputFolder) {
		InputStream contentStream = null;

		// Fetch contents
		ZipEntry entry;
		ZipFile zipfile = null;

		try {
			// Check if the file is in the Zip archive
			zipfile = new ZipFile(zipFilePath);
			entry = zipfile.getEntry(filePath.substring(1));

			// If the file is in the Zip Archive get the InputStream
			// from the file
			if (entry != null) {
				contentStream = SLCFileUtility.closingStream(zipfile, zipfile.getInputStream(entry));
			}

		} catch (Exception e) {
			logger.error("Decompress Failed---> While unzipping", e);
		} finally {
			try {
				if (zipfile != null && contentStream == null)
					zipfile.close();
			} catch (IOException e) {
				logger.error("Failed to close the zip file");
			}
		}

		return contentStream;
	}

	private Response getPartialResponse(String uri, String type, String rangeHeader) throws IOException {

		/*
		 * handle the case when the resource is present in the zip source as an asset
		 */
		InputStream zipContentStream = null;
		zipFileLabel: {
			ZipFile zipfile = null;
			try {
				// Check if the file is in the Zip archive
				zipfile = new ZipFile(this.zipFilePath);
				String filePathInZIP = uri.substring(1);
				ZipEntry entry = zipfile.getEntry(filePathInZIP);

				if (entry != null) {
					zipContentStream = SLCFileUtility.closingStream(zipfile, zipfile.getInputStream(entry));
				}
				break zipFileLabel;

			} catch (Exception e) {
				logger.error("Decompress Failed---> While unzipping", e);
			} finally {
				try {
					// Closing the zip file closes the entry stream too, so it stays open while the entry is served.
					if (zipfile != null && zipContentStream == null)
						zipfile.close();
				} catch (IOException e) {
					logger.error("Failed to close the zip file", e.getMessage());
				}
			}
		}

		if (zipContentStream == null) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, type, "File not found");
		}
		String rangeValue = rangeHeader.substring("bytes=".length());
		long file_length = zipContentStream.available();
		long start = 0, end = -1;
		int minus = rangeValue.indexOf('-');
		if (minus > 0) {
			try {
				start = Long.parseLong(rangeValue.substring(0, minus));
				end = Long.parseLong(rangeValue.substring(minus + 1));
			} catch (NumberFormatException ignored) {
				logger.error("Number format exception while parsing range value", ignored);
			}
		}
		// Without a valid end range, serve up to the end of the file
		if (end < 0 || end >= file_length)
			end = file_length - 1;

		long newLen = end - start + 1;
		if (newLen < 0)
			newLen = 0;

		final long dataLen = newLen; // Length of the requested range
		Response response;
		if (start <= file_length) {
			BufferedInputStream inputStream = new BufferedInputStream(zipContentStream) {

				@Override
				public int available() {
					return (int) dataLen;
				}
			};
			long skippedBytes = inputStream.skip(start);
			logger.info("skipped bytes" + skippedBytes);

			response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type, inputStream, dataLen);
			response.addHeader("Accept-Ranges", "bytes");
			response.addHeader("Content-Length", dataLen + "");
			response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + file_length);
			response.addHeader("Content-Type", type);
			logger.info("response headers:");
			logger.info(" Content-Length: " + dataLen + "");
			logger.info(" Content-Range: bytes " + start + "-" + end + "/"
					+ file_length);
			logger.info(" content-type: " + type);

		} else {
			response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, type, rangeHeader);
			response.addHeader("Content-Range", "bytes 0-0/" + file_length);
		}

		return response;
	}

}
