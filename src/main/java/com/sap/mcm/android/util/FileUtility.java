package com.sap.mcm.android.util;

import com.sap.mcm.android.log.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.EofSensorInputStream;
import org.slf4j.Logger;

/**
 * Static helpers only. Most failures are logged and reported through return values (false, 0, -1
 * or an empty list) instead of being thrown.
 */
public abstract class FileUtility
{
	private static final Logger logger = LogManager.getLogger(FileUtility.class);
    
	//Size Factors
	private static final long KB_FACTOR = 1024l;
    /**
     * Binary multiples: 1 MB is 1,048,576 bytes and 1 GB is 1,073,741,824 bytes.
     */
    private static final long MB_FACTOR = KB_FACTOR * 1024;
    private static final long GB_FACTOR = MB_FACTOR * 1024;
	    
    /**
     * Find files in a directory tree which have not been modified since minLastModified.
     * @param path The directory to search
     * @param minLastModified Files which have been modified before this date will be returned
     * @return Full path names of files (according to file.getPath()).  If the path does not exist or is not absolute, an empty list is returned.
     */
    public static List<String> findOldFiles(String path, final long minLastModified)
    {
    	// The comparison is strict: a file modified exactly at minLastModified is not returned.
    	FileFilter fileFilter = new FileFilter()
    	{
			@Override
			public boolean accept(File file)
			{
				//Return files which have not been modified since minLastModified, and enter every
				//directory, whose own date changes with each new entry
				return file.isDirectory() || file.lastModified() < minLastModified;
			}
    	};
    	
    	List<String> files = findFiles(path, fileFilter);
    	return files;
    }
    
    /**
     * Find files in a directory tree using a FileFilter
     * @param path The directory to search
     * @param fileFilter The filter
     * @return Full path names of files (according to file.getPath()).  If the path does not exist or is not absolute, an empty list is returned.
     */
    public static List<String> findFiles(String path, FileFilter fileFilter)
    {
    	File file = new File(path);
    	
    	//The dir must exist and be absolute
    	if (!file.exists() || !file.isAbsolute())
    	{
    		return new ArrayList<String>(0);
    	}
    	
    	List<String> list = new ArrayList<String>();
    	// The root path itself is never tested against the filter; only its contents are.
    	findFiles(file, fileFilter, list);
    	
    	return list;
    }
    
    /**
     * Recursive function
     * 
     * @param file
     * @param fileFilter
     * @param list
     */
    private static void findFiles(File file, FileFilter fileFilter, List<String> list)
    {
    	// The filter also decides which subdirectories are entered; findOldFiles enters them all.
    	// Directories themselves are never added to the list.
    	File[] files = file.listFiles(fileFilter);
    	
    	// Not a directory or not readable
    	if (files == null)
    	{
    		return;
    	}
    	
    	for (File childFile : files)
    	{
    		if (childFile.isDirectory())
    		{
    			findFiles(childFile, fileFilter, list);
    		}
    		else
    		{
    			list.add(childFile.getPath());
    		}
    	}
    }
    
    public static String getParentDirectory(String path)
    {
        // path must contain File.separatorChar, otherwise substring throws. Example: "/a/b/c.txt"
        // gives "/a/b", and "/c.txt" gives "".
        return path.substring(0, path.lastIndexOf(File.separatorChar));
    }
    
    /**
     * Move file.
     * @param srcFilePath
     * @param destFilePath
     * @return True/False
     */
    public static boolean moveFile(String srcFilePath, String destFilePath)
	{
        boolean result = false;
        
        File srcFile = new File(srcFilePath);
        if (!srcFile.exists())
        {
            logger.warn("Source file {} does not exist", srcFilePath);
            return result;
        }
        
		File destFile = new File(destFilePath);
		// An existing destination is deleted first; the delete result is not checked, and only the
		// renameTo result is reported.
		if (destFile.exists())
		{
			logger.debug("Destination file {} exists, deleting before move", destFilePath);
			destFile.delete();
		}
		
		// destFilePath must have a parent component; a bare file name gives null here.
		File destDirectory = destFile.getParentFile();
		if (FileUtility.makeDirectory(destDirectory.getAbsolutePath()))
		{
		    // renameTo does not copy, so it can return false for a move across file systems,
		    // leaving the source in place.
		    result = srcFile.renameTo(destFile);
		
            if (result)
            {
                logger.info("Moved file {} to {}", srcFile, destFile);                
            }
            else
            {
                logger.error("Could not move file {} to {}", srcFile, destFile);
            }
		}
		
		return result;
	}
    
    /**
     * Delete a file
     * 
     * @param filePath the file path
     */
    public static boolean deleteFile(String filePath)
    {
        boolean result = false;
        File file = new File(filePath);
        // A missing file returns false, the same as a failed delete.
        if (file.exists())
        {
            result = file.delete();      
            if (result)
            {
                logger.info("Deleted file {}", filePath);
            }
            else
            {
                logger.warn("Failed to delete file {}", filePath);
            }
        }
        
        return result;
    }
    
    /**
     * Delete an entire directory, including sub-directories, in a loop
     * 
     * @param directoryPath
     * @return true if the directory was deleted
     */
    public static boolean deleteDirectory(String directoryPath)
    {
        File directoryFile = new File(directoryPath);
        boolean result = false;
        if (directoryFile.exists())
        {
            // directoryPath must name a directory; for a plain file, listFiles returns null.
            File[] files = directoryFile.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                if (file.isDirectory())
                {
                    // The result of deleting a subdirectory is not checked. If that subdirectory
                    // is left non-empty, deleting this directory fails below and false is
                    // returned.
                    deleteDirectory(file.getAbsolutePath());
                }
                else
                {
                    result = file.delete();
                    if (result)
                    {
                        logger.info("Deleted file {}", file.getAbsolutePath());
                    }
                    else
                    {
                        logger.warn("Failed to delete file {}", file.getAbsolutePath());
                        // Stops at the first file that cannot be deleted, leaving the remaining
                        // files and this directory in place.
                        return result;
                    }
                }
            }
            
            result = directoryFile.delete();
            if (result)
            {
                logger.info("Deleted directory {}", directoryPath);
            }
            else
            {
                logger.warn("Failed to delete directory {}", directoryPath);
                return result;
            }
        }
        
        // A nonexistent path returns false.
        return result;
    }
    
	/**
	 * Make directory.
	 * @param directoryPath
	 */
    public static boolean makeDirectory(String directoryPath)
	{
		File directory = new File(directoryPath);
		// An existing path returns true even if it is a regular file rather than a directory.
		boolean result = true;
		
		if (!directory.exists())
		{
			// mkdirs also creates any missing parent directories. Another content thread may have
			// created the directory since the check, which counts as success.
			result = directory.mkdirs() || directory.isDirectory();
            if (result)
            {
                logger.info("Created directory {}", directory.getAbsolutePath());
            }
            else
            {
                logger.error("Failed to create directory {}", directory.getAbsolutePath());
            }
		}
		
		return result;
	}
	
    /**
     * Modify the file last modified time
     * @param filePath
     * @param lastModified
     * @return true if success
     */
    public static boolean setLastModifiedDate(String filePath, Date lastModified)
    {
        boolean result = false;
        
        File file = new File(filePath);
        if (file.exists())
        {
        	// lastModified must not be null.
        	if (file.setLastModified(lastModified.getTime()))
        	{
                logger.debug("Updated file {} last modified date to {}", filePath, lastModified);        		
                result = true;
        	}
        	else
        	{
                logger.error("Failed to update file {} last modified date", filePath);
        	}
        }
        else
        {
            logger.error("Failed to update file {} last modified date. File not found!", filePath);
        }
        
        return result;
    }
    
    /**
     * Read a line from a buffered reader.  The newline character is not included.
     * @param reader
     * @return The line that was read
     * @throws IOException
     */
    public static String readLine(BufferedReader reader) throws IOException
    {
        // Only '\n' ends a line, so a preceding '\r' stays in the result. At end of stream the
        // chars read so far are returned, so an empty string there cannot be told apart from an
        // empty line.
        StringBuffer line = new StringBuffer();
        
        while (true)
        {
            int ch = reader.read();
            
            if (ch == -1)
            {
                break;
            }
            else if ((char) ch == '\n')
            {
                break;
            }
            else
            {
                line.append((char) ch);
            }
        }
        
        return line.toString();
    }
    
    /**
     * Close an InputStream iff it is not null.  Any IOException that is
     * caught further up the stack does not matter at this point, so
     * this method catches any IOException that might be thrown when
     * calling InputStream.close().
     * 
     * This method has been updated to handle Exceptions because HTTPClient
     * IS very careful to not leak resources, and does rightfully throw
     * exceptions when an InputStream is closed after the underlying
     * connection has been closed.
     * 
     * @param is the InputStream to close, or null
     */
    public static void closeStream(InputStream is)
    {
        if (is != null)
        {
            try
            {
                if (is instanceof EofSensorInputStream)
                {
                    // This InputStream is being tracked by an HTTPClient
                    // connection, so we must get rid of the connection.
                    // This closes the stream and returns the connection to
                    // connection manager.
                    EofSensorInputStream stream = (EofSensorInputStream) is;
                    
                    stream.abortConnection();
                }
                else if (is instanceof FilterInputStream)
                {
                    // The FilterInputStream might be tracking an
                    // EofSensorInputStream, so we need to get that
                    // through reflection in order to call abortConnection().
                    Field field = FilterInputStream.class.getDeclaredField("in");
                    
                    field.setAccessible(true);
                    
                    InputStream stream = (InputStream) field.get(is);
                    
                    if (stream instanceof EofSensorInputStream)
                    {
                        ((EofSensorInputStream) stream).abortConnection();
                    }
                    else
                    {
                    	// Not an HTTPClient InputStream
                        is.close();
                    }
                }
                else
                {
                	// Not an HTTPClient InputStream
                    is.close();
                }
            }
            catch (Exception ex)
            {
                // Reflection and abort failures are only logged; the finally block still calls
                // close().
                logger.warn("Failed to close InputStream", ex);
            }
            finally
            {
            	// Always close the stream
            	try { is.close(); } catch (IOException ex) { logger.warn("Failed to close InputStream", ex); }
            }
        }
    }
    
    /**
     * Close an OutputStream iff it is not null.  Any IOException that is
     * caught further up the stack does not matter at this point, so
     * this method catches any IOException that might be thrown when
     * calling OutputStream.close().
     * @param os the OutputStream to close, or null
     */
    public static void closeStream(OutputStream os)
    {
        if (os != null)
        {
            try
            {
                os.close();
            }
            catch (Exception ex)
            {
                logger.warn("Failed to close OutputStream", ex);
            }
        }
    }
        
    /**
     * Return the size of a file or directory tree
     * @param path Any file or directory
     * @return Size in bytes
     */
    public static long getDirectorySize(String path)
    {
        long size = 0L;
        
        if (path != null)
        {
            File file  = new File(path);
            
            if (file.isFile())
            {
                size = file.length();
            }
            else if (file.exists())
            {
                size = getDirectorySize(file);
            }
        }
        
        return size;
    }

    /**
     * Return the size of a directory tree
     * @param file The directory
     * @return Size in bytes, or zero if failed
     */
    public static long getDirectorySize(File file)
    {
        long size = 0L;
        
        try
        {
            File[] files = file.listFiles();
            
            for (File tempFile : files)
            {
                if (tempFile.isFile())
                {
                    size += tempFile.length();
                }
                else
                {
                    // A failure inside a subdirectory only zeroes that subtree, since the
                    // recursive call catches its own exception; sibling entries are still counted.
                    size += getDirectorySize(tempFile);
                }
            }
        }
        catch (Exception ex)
        {
            logger.warn("Failed to get directory size for {}", file.getPath(), ex);
            // On failure, the partial sum collected so far is discarded.
            size = 0L;
        }
            
        return size;
    }
    
    /**
     * Determine the available disk space at a path.
     * @param path Any file, directory, or specifically a regular mount point like /data/data
     * @return Available space in bytes, or zero if failed or the path is invalid
     */
    public static long getAvailableSize(String path)
    {
        long size = 0L;
        
        if (path == null)
        {
            return size;
        }
        
        File file = new File(path);
        
        if (!file.exists())
        {
        	logger.debug("Creating directory {} to get available disk space", path);
        	// As a side effect, a missing path is created as a directory tree. That may fail, and
        	// getUsableSpace then returns 0 for a path that still does not exist.
        	makeDirectory(path);
        }
        
        return file.getUsableSpace();
    }
    
    /**
     * The size could be in these formats: 5B, 5KB, 5MB, 5GB, or a plain number of bytes.
     * @param fileSizeStringToConvert A string representing a size.
     * @return Size in bytes, or -1 if the value cannot be parsed
     */
    public static long convertSizeStringToLong(String fileSizeStringToConvert)
    {
        long result;
        // fileSizeStringToConvert must not be null, because toLowerCase runs outside the try.
        String fileSizeString = fileSizeStringToConvert.toLowerCase(Locale.ENGLISH);
        
        try
        {
            // Remove spaces if there are any.
            if(fileSizeStringToConvert.indexOf(" ") != -1)
            {
                fileSizeString = fileSizeString.replaceAll(" ", "");
            }
            
            if(fileSizeString == null)
            {
                result = -1l;
            }
            // Megabyte.
            else if (fileSizeString.indexOf("mb") != -1)
            {
                // Units are checked in the order mb, kb, gb, and plain b last, because every unit
                // contains "b". Example: "5 MB" becomes "5mb" and gives 5 * 1,048,576 = 5,242,880.
                String[] tokens = fileSizeString.split("m");
                result = Long.parseLong(tokens[0]) * MB_FACTOR;
            }
            // Kilobytes.
            else if (fileSizeString.indexOf("kb") != -1)
            {
                String[] tokens = fileSizeString.split("k");
                // Example: "2kb" gives 2 * 1024 = 2048. A decimal value such as "1.5kb" fails to
                // parse and gives -1.
                result = Long.parseLong(tokens[0]) * KB_FACTOR;
            }
            // Gigabytes.
            else if(fileSizeString.indexOf("gb") != -1)
            {
                String[] tokens = fileSizeString.split("g");
                result = Long.parseLong(tokens[0]) * GB_FACTOR;
            }
            // Bytes.
            else if(fileSizeString.indexOf("b") != -1)
            {
                String[] tokens = fileSizeString.split("b");
                result = Long.parseLong(tokens[0]);
            }
            // There is no char.
            else
            {
                // A unitless "512" is taken as 512 bytes.
                result = Long.parseLong(fileSizeStringToConvert);
            }
        }
        catch(NumberFormatException exception)
        {
            // Just in case the user enters a non number instead of a size.
            logger.error("File size is the following value: {}",fileSizeStringToConvert);
            result = -1l;
        }
        
        return result;
    }
    
	/**
	 * Copy all files from the source directory to
	 * the destination directory.
	 * 
	 * @param srcDir
	 * @param destDir
	 */
	public static void copyDirectory(String srcDir, String destDir)
	{
	    try
	    {
	        File file = new File(srcDir);
	        
	        // A missing source does nothing and logs nothing.
	        if(file.exists())
	        {
    	        if (!makeDirectory(destDir))
    	        {
    	            logger.warn("Cannot copy directory, destination path {} could not be created", destDir);
    	            return;
    	        }
    
    	        File srcDirectory = new File(srcDir);
    	        File[]  files = srcDirectory.listFiles();
    	        
    	        // A file that fails to copy is logged by copyFile but does not stop the loop, and
    	        // the caller gets no result.
    	        for (File tempFile : files)
    	        {
    	            String srcFilePath = tempFile.getPath();
    	
    	            if (tempFile.isDirectory())
    	            {
    	                String newDestDir = destDir + File.separator + tempFile.getName();
    	                copyDirectory(srcFilePath, newDestDir);
    	            }
    	            else
    	            {
    	                String destFilePath = destDir + File.separator + tempFile.getName();
    	                // Existing files at the destination are overwritten.
    	                copyFile(srcFilePath, destFilePath);
    	            }
    	        }
	        }
	    }
        catch(Exception exp)
        {
            logger.error(String.format("Failed to move directory %s to %s", srcDir, destDir), exp);
        }
	}
	
	/**
	 * Copy a file using a file channel
	 * 
	 * @param srcFilePath
	 * @param destFilePath
	 */
	public static boolean copyFile(String srcFilePath, String destFilePath)
    {
        FileChannel sourceFileChannel = null;
        FileChannel destinationFileChannel = null;

        try
        {
            sourceFileChannel = new FileInputStream(srcFilePath).getChannel();
            // FileOutputStream creates or truncates the destination file; its parent directory
            // must already exist.
            destinationFileChannel = new FileOutputStream(destFilePath).getChannel();
            destinationFileChannel.transferFrom(sourceFileChannel, 0, sourceFileChannel.size());

            logger.info("Copied file {} to {}", srcFilePath, destFilePath);
        }
        catch (Exception ex)
        {
            logger.error(String.format("Failed to copy file %s to %s", srcFilePath, destFilePath), ex);
            return false;
        }
        finally
        {
            // Both channels are closed on every path; close failures are only logged.
            closeFileChannel(sourceFileChannel);
            closeFileChannel(destinationFileChannel);
        }

        return true;
    }

	private static void closeFileChannel(FileChannel fileChannel)
    {
        try
        {
            if (fileChannel != null)
            {
                fileChannel.close();
            }
        }
        catch (Exception ex)
        {
            logger.warn("Failed to close channel", ex);
        }
    }
	
	/**
	 * Return the filename without extension.
	 * Ex, if filename is "Ad.vcard", (vcard being extension) returned value will be "Ad". 
	 * If file has no extension, filename is returned as is.
	 * 
	 * @param fileName
	 * @return the filename without extension
	 */
	public static String getFileNametWithoutExtension(String fileName)
	{
		String path = "";
		// Only the last dot counts, so "a.b.c" gives "a.b". A leading dot, as in ".profile", gives
		// an empty string, and a name with no dot is returned unchanged.
		int beginIndex = fileName.lastIndexOf('.');
		if(beginIndex > 0)
		{
			path = fileName.substring(0, beginIndex);
		}
		else
		{
			path = beginIndex != -1 ? path : fileName;
		}
		return path;
	}

	/**
	 * Returns the file extension (without leading ".")
	 * @param fileName
	 * @return the extension, or an empty string
	 */
    public static String getFileExtension(String fileName)
    {
        String extension = "";
        
        int lastIndexOf = fileName.lastIndexOf('.');
        
        // A dot at index 0 is not treated as an extension, so ".profile" gives "". "a.b.c" gives
        // "c", and "name." gives "".
        if (lastIndexOf > 0)
        {
            extension = fileName.substring(lastIndexOf + 1);
        }
        
        return extension;
    }
}
