/*
 * Picks and decodes branding background images for a screen from the MyDocuments repository, using
 * the branding settings map from SettingsManager. getBackgroundImage reloads the settings, asks
 * getDocument for a document whose setting key matches the current orientation, device resolution
 * and screen type, retries with the hdpi resolution if nothing matches, then turns the document
 * into a Drawable through convertDocumentToDrawableImage, which caches results by document id. As
 * an EventSubscriber it passes UpdateBrandingImage events on as UI events. It reloads the settings
 * when a setting whose name starts with "theme." changes. One lazily created instance holds the
 * settings, the image cache and the resolution.
 */
package com.sap.mcm.android.branding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.event.UIUpdateBrandingImageEvent;
import com.sap.mcm.android.event.UpdateBrandingImageEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.util.UiUtility;

import java.util.HashMap;

import org.slf4j.Logger;

/**
 * ImageBrandingManager is to responsible to maintain branding image meta-data and support
 * image branding. 
 *
 */
public class ImageBrandingManager implements EventSubscriber {
	private static final Logger logger = LogManager.getLogger(ImageBrandingManager.class);
	private static ImageBrandingManager instance;
	/**
	 * Maps each setting key, whose text carries orientation, resolution and screen type, to a
	 * document id; the whole map is replaced on every reload.
	 */
	private HashMap<String,String> brandingSettings;
	/**
	 * Decoded images keyed by document id; only successful decodes are stored, and nothing here
	 * removes entries.
	 */
	private HashMap<String,Drawable> imageMap;
	private SettingsManager settingsManager;
	private static final String PORTRAIT="portrait";
	private static final String LANDSCAPE="landscape";
	/**
	 * Read once in the constructor and then used only as a substring to match setting keys.
	 */
	private String currentDeviceResolution;
	public static final String PASSCODE_SCREEN = "lockscreen";
	public static final String APP_BACKGROUND_SCREEN = "background";
		
	/**
	 * Private constructor using singleton pattern.
	 */
	private ImageBrandingManager(){
		logger.debug("ImageBrandingManager started.");
		settingsManager = SettingsManager.getInstance();
		imageMap = new HashMap<String,Drawable>();
		EventManager eventManager=EventManager.getDefault();
		eventManager.subscribe(this,  EventType.UpdateBrandingImage,EventType.SettingChanged);
		
		currentDeviceResolution = getCurrentDeviceResolution();
		
	    // Loads with the flag set to true, the same flag used when a theme setting changes; plain
	    // lookups pass false.
	    brandingSettings = settingsManager.getBrandingSettings(true,currentDeviceResolution);
	    logger.info("Branding settings size initialization:{}", brandingSettings.size());
	}
	
	/**
	 * Get the ImageBrandingManager singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public static ImageBrandingManager getInstance(){
		if (instance == null) {
			instance = new ImageBrandingManager();
		}
		return instance;
	}
	
	/**
	 * Get the background image for the current orientation.
	 *  
	 * @param screenType - the screen the image is for (e.g. PASSCODE_SCREEN or APP_BACKGROUND_SCREEN).
	 * 
	 * @return Drawable, the returned image or null otherwise.
	 */
	public Drawable getBackgroundImage(String screenType){
		Drawable image = null;
		// Reloads the settings on every call so the lookup sees the current map; a null result is
		// returned when the repository is missing or the map is empty.
		brandingSettings = settingsManager.getBrandingSettings(false,currentDeviceResolution);
		
		McmRepository myDocumentsRepository = getMyDocumentsRepository();
		
		if(myDocumentsRepository!=null && brandingSettings.size() >0){
				McmDocument document = getDocument(screenType, myDocumentsRepository, currentDeviceResolution);
				if (document == null) {
					// Falls back to the hdpi variant, so a device with no image for its own
					// resolution can still get a branded background.
					document = getDocument(screenType, myDocumentsRepository, BrandingConstants.HDPI_DEVICE_RESOLUTION);
				}
				if (document != null) {
					 image = convertDocumentToDrawableImage(document);
					logger.info("{}:Branding image {} fetched",screenType,document.getName());
				}
		}
		
		return image;
	}

	private McmDocument getDocument(String screenType, McmRepository myDocumentsRepository, String deviceResolution) {
		McmDocument document = null;
		// HashMap order is unspecified, so if several keys match, which document is returned is
		// not fixed.
		for (String fileName : brandingSettings.keySet()) {
			  String value = brandingSettings.get(fileName);
			  document = myDocumentsRepository.getDocument(value);
			  // A key must contain all three substrings. For example, in landscape with
			  // deviceResolution ".hdpi." and screenType "lockscreen", a key holding "landscape",
			  // ".hdpi." and "lockscreen" matches, while a "portrait" key does not.
			  boolean isLandscapeResolution = UiUtility.INSTANCE.isLandscape()
					  &&fileName.contains(LANDSCAPE) 
						&& fileName.contains(deviceResolution)
				  		&& fileName.contains(screenType);
					
				boolean isPortraitResolution = !UiUtility.INSTANCE.isLandscape()
					&& fileName.contains(PORTRAIT) 
						&& fileName.contains(deviceResolution)
						&& fileName.contains(screenType);
			  if (isLandscapeResolution || isPortraitResolution) {
				return document;
			  }
		}
		return null;
	}
	
	 /**
     * Get the first MyDocuments repository from McmRepositoryList.
     * @return - return the first repository of type MyDocuments, return null if not found.
     */
	public  McmRepository getMyDocumentsRepository(){
		McmRepositoryList repositoryList = McmRepositoryFactory.getRepositories();
		McmRepository reposiory = repositoryList. getByType(McmRepositoryType.MyDocuments);		
		return reposiory;
	}
	
	
	
	
	
	public String getCurrentDeviceResolution() {
		// Read from a string resource, so the value depends on which resource variant Android
		// picks for the device.
		String currentResolution = ApplicationManager.getInstance().getContext().getString(R.string.current_device_resolution);
		logger.info("Current device resolution density==>"+currentResolution);
		return currentResolution;
	}

	public boolean isBrandingImage(McmDocument document) {
		brandingSettings = settingsManager.getBrandingSettings(false,currentDeviceResolution);
		// Membership is tested against the document ids stored as settings values, after a fresh
		// reload.
		return brandingSettings.values().contains(document.getId());
	}

	@Override
	public void onEvent(Event e) {
		EventType eventType = e.getEventType();
		// Republishes the same document as a UI event, so UI listeners get the branding update.
		if (eventType == EventType.UpdateBrandingImage) {
			UpdateBrandingImageEvent event = (UpdateBrandingImageEvent) e;
			McmDocument document = event.getDocument();
			UIUpdateBrandingImageEvent uiEvent  = new UIUpdateBrandingImageEvent(document);
			uiEvent.publish();
		} else if (eventType==EventType.SettingChanged){
			SettingChangedEvent settingChangedEvent=(SettingChangedEvent) e;
			if(settingChangedEvent.getName() !=null){
				// Only setting names starting with "theme." trigger a reload; events with a null
				// name are ignored.
				if(settingChangedEvent.getName().startsWith(BrandingConstants.SETTINGS_PARAM_THEME_DOT)){
				  brandingSettings = settingsManager.getBrandingSettings(true,currentDeviceResolution);
				  logger.info("Branding settings size from Event:{}",brandingSettings.size());
				}
			}
		}
	}

	/**
	 * Converts a document into an{@link Drawable} Image
	 * 
	 * @param document
	 *            the McmDocument containing the required image
	 * @return the converted drawable image,or null if failed
	 */
	private Drawable convertDocumentToDrawableImage(McmDocument document) {
		Drawable bmp = null;
		Resources resources =  ApplicationManager.getInstance().getResources();
		if (document != null) {
			// A cached drawable is returned at once, so each document's file is decoded once after
			// success.
			bmp = imageMap.get(document.getId());
			if (bmp == null) {
				String imageContentPath = document.getContentPath();
				Bitmap bitmap = BitmapFactory.decodeFile(imageContentPath);
				bmp = new BitmapDrawable(resources,bitmap);
				// The BitmapDrawable is always created, so the decoded bitmap decides success; on
				// failure nothing is cached and the next call tries to decode again.
				if (bitmap != null && bmp != null) {
					imageMap.put(document.getId(), bmp);
					logger.info("Branding Image decoding success for document {}({})",document.getName(),document.getId());
				} else {
					logger.info("Branding Image decoding failed for document {}({})",document.getName(),document.getId());
					bmp = null;
				}
			}
		}
		return bmp;
	}
}
