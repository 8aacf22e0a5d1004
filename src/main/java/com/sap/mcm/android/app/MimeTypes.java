/*
 * Classifies MIME types into image, video, audio, archive and SLC groups by case-insensitive
 * lookup in fixed arrays, and maps MIME types to drawable icon ids. The icon mapping comes from
 * the MimeTypeMapping.properties asset, loaded once into a static Properties by
 * loadMimeTypeMapping. getObjectIcon returns the default icon until that load has run. Icon names
 * from the file are resolved to ids by reflection over R.drawable fields.
 */
package com.sap.mcm.android.app;

import android.content.res.AssetManager;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.slf4j.Logger;

public abstract class MimeTypes {
	private static final Logger logger = LogManager.getLogger(MimeTypes.class);
	
	public final static String JPEG         = "image/jpeg";
	public final static String PROGRESSIVE_JPEG = "image/pjpeg";
	public final static String PNG          = "image/png";
	public final static String X_PNG         = "image/x-png";
	public final static String BMP          = "image/bmp";
	public final static String GIF          = "image/gif";
	public final static String WEBP         = "image/webp";

	public final static String VIDEO_MP4       = "video/mp4";
	public final static String VIDEO_3GPP      = "video/3gpp";
	public final static String VIDEO_MPEG_TS    = "video/mp2t";
	public final static String VIDEO_MKV   = "video/x-matroska";
	public final static String VIDEO_WEBM   = "video/webm";
	public final static String  AUDIO_MP3      = "audio/mp3";
	public final static String  AUDIO_MPEG      = "audio/mpeg";
	public final static String  AUDIO_MPEG3      = "audio/mpeg3";
	public final static String  AUDIO_MP4      = "audio/mp4";
	public final static String  AUDIO_AAC      = "audio/aac";
	public final static String  AUDIO_WAV      = "audio/wav";
	public final static String  AUDIO_3GPP      = "audio/3gpp";
	public final static String  AUDIO_FLAC      = "audio/x-flac";
	public final static String  AUDIO_MIDI      = "audio/midi";
	public final static String  AUDIO_IMELODY      = "audio/imelody";
	public final static String  AUDIO_OGG      = "audio/ogg";
	public final static String  AUDIO_MKV   = "audio/x-matroska";
	
	public final static String  ARCHIVE_ZIP = "application/zip";
	public static final String ARCHIVE_COMPRESSED_ZIP = "application/x-zip-compressed";
	
	
	public static final String WORKFORCE_PERFORMANCE_BUILDER_SLC="application/x-wpb-slc";
	public static final String WORKFORCE_PERFORMANCE_BUILDER_SLC_LC="application/x-wpb-learning-content";

	/**
	 * The lists isMimeTypeInList scans in order; adding a constant to one of these arrays makes
	 * that type count as supported.
	 */
	public final static String[] SUPPORTED_IMAGE_TYPES =  new String[]{JPEG, PROGRESSIVE_JPEG, PNG, X_PNG, BMP, GIF, WEBP};
	public final static String[] SUPPORTED_VIDEO_TYPES =  new String[]{VIDEO_MP4, VIDEO_3GPP, VIDEO_MPEG_TS, VIDEO_MKV, VIDEO_WEBM};
	public final static String[] SUPPORTED_AUDIO_TYPES =  new String[]{AUDIO_MP3, AUDIO_MPEG,AUDIO_MPEG3,AUDIO_MP4,AUDIO_AAC,AUDIO_WAV,AUDIO_3GPP ,AUDIO_FLAC,AUDIO_MIDI,AUDIO_IMELODY,AUDIO_OGG,AUDIO_MKV};
	public final static String[] SUPPORTED_ARCHIVE_TYPES =  new String[]{ARCHIVE_ZIP, ARCHIVE_COMPRESSED_ZIP};
	public final static String[] SUPPORTED_SLC_TYPES =  new String[]{WORKFORCE_PERFORMANCE_BUILDER_SLC,WORKFORCE_PERFORMANCE_BUILDER_SLC_LC};
	/**
	 * Stays null until loadMimeTypeMapping runs; after that it is non-null even if reading failed.
	 */
	private static Properties propMimeTypeMapping = null;

	public static boolean isSupportedImageType(String mimeType) {
		return isMimeTypeInList(mimeType, SUPPORTED_IMAGE_TYPES);
	}
	
	public static boolean isSupportedVideoType(String mimeType) {
		return isMimeTypeInList(mimeType, SUPPORTED_VIDEO_TYPES);
	}
	
	public static boolean isSupportedAudioType(String mimeType) {
		return isMimeTypeInList(mimeType, SUPPORTED_AUDIO_TYPES);
	}
	
	/**
	 * A null mimeType yields false for every list, and matching ignores case, so "IMAGE/PNG"
	 * matches PNG.
	 */
	private static boolean isMimeTypeInList(String mimeType,String[] list) {
		for (int i = 0; i < list.length; i++) {
			if ((mimeType != null) && (mimeType.equalsIgnoreCase(list[i])))
				return true;
		}
		
		return false;
	}
	
	/**
	 * A zip only counts when the name ends in "slc" or "SLC" ("Slc" does not match); docName is
	 * only dereferenced once the MIME type matched, e.g. application/zip with "course.slc" gives
	 * true and with "photos.zip" false.
	 */
	public static boolean isSupportedArchiveType(String mimeType,String docName) {
		if(isMimeTypeInList(mimeType, SUPPORTED_ARCHIVE_TYPES) && (docName.endsWith("slc") || docName.endsWith("SLC")))
			{
			return true;
			}
		else
			return false;
		
	}
	
	public static boolean isSupportedSLCType(String mimeType) {
		return isMimeTypeInList(mimeType,SUPPORTED_SLC_TYPES );
		
	}
	/**
	 * The checks short-circuit, so docName is only used by the archive check.
	 */
	public static boolean isSupportedType(String mimeType, String docName) {
		return isSupportedImageType(mimeType)||isSupportedVideoType(mimeType)
				||isSupportedAudioType(mimeType) 
				|| isSupportedArchiveType(mimeType,docName) || isSupportedSLCType(mimeType);
	}
	
	/**
	 * Falls back to file_default when the mapping is not loaded, mimeType is null, no entry
	 * exists, or the name resolves to no drawable.
	 */
	public static int getObjectIcon(String mimeType){
		int ID=R.drawable.file_default;
		
		if(propMimeTypeMapping!=null && mimeType !=null){
			// Properties keys are exact, so unlike the supported-type checks this lookup is
			// case-sensitive.
			String iconName=propMimeTypeMapping.getProperty(mimeType);
			if(iconName==null)
				return ID;
			ID=getResourceIdFromResourceName(iconName);
			// getResourceIdFromResourceName returns -1 on failure, which this treats as not found.
			if(ID<=0){
				ID=R.drawable.file_default;
			}
		}
		return ID;
	}
	
	public static void loadMimeTypeMapping(){
		// The null check limits loading to the first call.
		if (propMimeTypeMapping==null) {
			  AssetManager assetManager = ApplicationManager.getInstance().getResources().getAssets();
			  // Assigned before the asset is opened, so a failed read leaves an empty or partial
			  // mapping that later calls do not retry.
			  propMimeTypeMapping=new Properties();
			  InputStream inputStream = null;
			try {
				inputStream = assetManager.open("MimeTypeMapping.properties");
				propMimeTypeMapping.load(inputStream);
			} catch (IOException e) {
				logger.error("Could not open or read the mapping file MimeTypeMapping.properties"+e.getMessage());
			} finally {
				// Runs on success and on failure, so the asset stream is closed either way.
				FileUtility.closeStream(inputStream);
			}
			
		}
		
	}
	
	/*
	 * Looks up the drawable resource id by its field name, -1 if not found.
	 */
	private static int getResourceIdFromResourceName(String resourceName) {
        int resourceID = -1;
        try {
        	Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(resourceName);
            // R.drawable fields are static, hence the null target; a missing or non-int field
            // lands in the catch and leaves -1.
            resourceID = field.getInt(null);
        } catch (Exception e) {
            logger.error("Could not retrieve resourceId for " + resourceName + " based on mime type.");
        }
        return resourceID;
	}

}
