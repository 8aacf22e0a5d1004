package com.sap.mcm.android.branding;

/**
 * Branding Constants Class
 * used for storing the theme setting prefix and image resolutions 
 */
public class BrandingConstants {
	
	/**
	 * Settings whose names start with this prefix trigger a branding reload.
	 */
	public static final String SETTINGS_PARAM_THEME_DOT = "theme.";
	/**
	 * Fallback resolution tag, used when no image matches the device's own resolution.
	 */
	public final static String HDPI_DEVICE_RESOLUTION = ".hdpi.";
}
