/*
 * String keys for the fields of a mime type mapping, together with the icon folder and icons JSON
 * file names, a language code, two resolution labels and a parameter count of four.
 */
package com.sap.mcm.android.branding;

/**
 * Constants for mime type mapping
 *
 */
public class MimeTypeMappingConstants {
	public static final String OBJECT_ID = "objectId";
	public static final String OBJECT_TYPE = "objectType";
	public static final String MIME_TYPE = "mimeType";
	public static final String REPOSITORY = "repository";
	public static final String NAMES = "names";
	public static final String FILE_NAME = "fileName";
	public static final String ICONS_FOLDER_NAME = "icons";
	public static final String ICONS_JSON_FILE_NAME = "icons.json";
	public static final String LANGUAGE_ENGLISH = "en";
	public static final String RESOLUTION_ANDROID = "android";
	public static final String RESOLUTION_STANDARD = "standard";
	public static final int TOTAL_NUMBER_OF_PARAMETERS = 4;
}
