/*
 * Looks up display names for MIME types in a resource bundle, which is copied into a Properties
 * table once, for the default locale, when the singleton INSTANCE is built. A lookup returns null
 * when the bundle failed to load, the key is null or the type is not listed.
 */
package com.sap.mcm.android.util;

import com.sap.mcm.android.log.LogManager;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * Utility class for accessing mime type names such as "Microsoft Word Document" etc
 * from property files
 */
public class MimeTypeUtility 
{
    private static final String mimeTypesStringsPropertiesFileName = "assets/mimeTypes/mimeTypesDisplayNames";
    /**
     * Must stay declared above INSTANCE: static fields initialize in order, and building INSTANCE
     * may log a load failure.
     */
    private static final Logger logger = LogManager.getLogger(MimeTypeUtility.class);
    /** The Singleton instance */
    public static final MimeTypeUtility INSTANCE = new MimeTypeUtility();
    private Properties defaultProperties  = null;
    /**
     * Must come after the defaultProperties initializer; otherwise that "= null" would run
     * afterwards and reset the field that getDefaultProperties just filled.
     */
    private Properties props = getDefaultProperties();
    
    private Properties convertResourceBundleToProperties(ResourceBundle resource)
    {
        Properties properties = new Properties();

        Enumeration<String> keys = resource.getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            properties.put(key, resource.getString(key));
        }            
        return properties;
    }
    
    private Properties getDefaultProperties()
    {
        try
        {
            // The locale is fixed when the singleton is created, so later locale changes are not
            // reflected.
            ResourceBundle resource = ResourceBundle.getBundle(mimeTypesStringsPropertiesFileName, Locale.getDefault());
            defaultProperties = convertResourceBundleToProperties(resource);
        }
        catch (Exception exception)
        {
            logger.error("Failed to open default property file", exception);
        }
        
        return defaultProperties;
    }
    
    //Look up a property in the default properties
    private String getDefaultProperty(String property)
    {
        if(props == null || property == null)
        {
            return null;
        }
        
        return props.getProperty(property);
    }

    public String getMimeTypesString(String mimeType)
    {
        return getDefaultProperty(mimeType);
    }    
    
}
