package com.sap.mcm.android.branding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.UIUpdateMimeTypeMappingEvent;
import com.sap.mcm.android.event.UpdateMimeTypeMappingEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.ContentTask;
import com.sap.mcm.android.sync.impl.ContentTaskType;
import com.sap.mcm.android.sync.impl.QueuePriority;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * MimeTypeMappingManager is used to create rules. It parses the icons.json file
 * and creates mapping rules.
 * 
 */
public class MimeTypeMappingManager implements EventSubscriber {

	private static final Logger logger = LogManager.getLogger(MimeTypeMappingManager.class);
	private static MimeTypeMappingManager INSTANCE = null;

	private static String nullString = "null";
	private int generalRuleStart = 0;
	private String currentDeviceResolution;
	private McmFolder iconsFolder;
	private String iconsFolderId;
	private boolean mimeTypeMappingsAvailable;
	/**
	 * stores all the rules to map.
	 */
	private List<MimeTypeMapping> mappingSettings;
	private McmRepository myDocumentRepository;
	private RepositoryManager repositoryManager;
	private RepositoryConnection repositoryConnection;
	private McmObjectList iconsFolderChildren;

	private MimeTypeMappingManager() {
		logger.debug("MimeTypeMappingManager started.");
		EventManager.getDefault().subscribe(this, EventType.UpdateMimeTypeMapping,
				EventType.UIUpdateMimeTypeMapping);
		myDocumentRepository = ImageBrandingManager.getInstance().getMyDocumentsRepository();
		currentDeviceResolution = ImageBrandingManager.getInstance().getCurrentDeviceResolution();
		logger.info("Current device resolution density==>" + currentDeviceResolution);
		logger.info("Current device language==>" + getCurrentLanguage());
		repositoryManager = RepositoryManager.getInstance();
		if (myDocumentRepository != null && repositoryManager != null) {
			repositoryConnection = repositoryManager.getConnection(myDocumentRepository.getId());
		}
		mappingSettings = new ArrayList<MimeTypeMapping>();
	}

	public void processJsonFile() {
		myDocumentRepository = ImageBrandingManager.getInstance().getMyDocumentsRepository();
		if (myDocumentRepository != null && myDocumentRepository.getSettingsFolder() != null) {
			McmObjectList localChildren = myDocumentRepository.getSettingsFolder()
					.getChildren();
			if (localChildren != null) {
				for (McmObject localChild : localChildren) {
					if (StringUtility.isEqual("icons", localChild.getName())) {
						// The child named "icons" is cast to McmFolder. The flag is set after
						// processing whether or not any rule was loaded.
						for (McmObject iconFolderChild : ((McmFolder) localChild).getChildren()) {
							if (StringUtility.isEqual("icons.json", iconFolderChild.getName())) {
								processJsonFile((McmDocument) iconFolderChild);
								mimeTypeMappingsAvailable = true;
								logger.debug("Mime Type Mapping completed.");
							}

						}

					}
				}

			}
		}
	}

	/**
	 * Instance method
	 * 
	 * @return
	 */
	public static MimeTypeMappingManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MimeTypeMappingManager();
		}

		return INSTANCE;
	}

	/**
	 * Process a new icons.json file
	 * 
	 * @param jsonDocument
	 */
	private void processJsonFile(McmDocument jsonDocument) {
		// checking if json document has content
		if (jsonDocument.contentExists()) {
			logger.debug("Start parsing icons.json file");
			// The parent of icons.json is taken as the icons folder. Its children are what
			// downloadMappingIcon and cleanUpUnusedSyncedIcons search.
			myDocumentRepository = ImageBrandingManager.getInstance().getMyDocumentsRepository();
			initializeIconsFolderIdAndFolder(jsonDocument.getParentId());
			JSONArray jsonArray = getParentJsonArrayFromJsonFile(jsonDocument);

			if (jsonArray != null && jsonArray.length() > 0) {
				// The reset must run before initializeCache, because resetCache sets
				// mappingSettings to null. Reloading only happens for a non-empty array, so an
				// unreadable or empty file keeps the previous rules.
				resetCache(); // clean up all data
				initializeCache();
				loadMappingRules(jsonArray);
				MimeTypeSettingSorter mimeTypeSettingSorter = new MimeTypeSettingSorter();

				// sort the rules.
				mimeTypeSettingSorter.sort(mappingSettings);
				// This runs after all rules have file ids, so only icons no rule points to are
				// deleted. It needs iconsFolderChildren to have been loaded by the folder lookup.
				cleanUpUnusedSyncedIcons();
			}
		}
	}

	/**
	 * delete all the downloaded icons that are not used.
	 */
	private void cleanUpUnusedSyncedIcons() {
		logger.debug("Deleting not used icons");
		if (iconsFolderChildren == null) {
			return;
		}

		for (McmObject localChildOfIconsFolder : iconsFolderChildren) {

			if (localChildOfIconsFolder instanceof McmDocument
					&& !("icons.json").equals(localChildOfIconsFolder.getName())) {
				// A document without local content is left alone, since there is nothing to
				// delete.
				if (indexOfMappingIcon((McmDocument) localChildOfIconsFolder) == -1
						&& ((McmDocument) localChildOfIconsFolder).contentExists()) // if the icon not being used in
																					// mapping rules then delete it
				{
					logger.debug("Deleting file : {}", localChildOfIconsFolder.getName());
					localChildOfIconsFolder.delete();
				}
			}
		}
		logger.debug("Deletion successful");
	}

	/**
	 * Parse the parameters in each rule
	 * 
	 * @param jsonArray
	 * @return
	 */
	private boolean loadMappingRules(JSONArray jsonArray) {
		boolean parsed = false;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String fileName = addRuleToMappingSettingsList(jsonObject);
				if (fileName != null) {
					downloadMappingIcon(fileName); // download mapping icon
				}
			}
			logger.debug("All mapping rules parsed successfully");
			parsed = true;
		} catch (JSONException e) {
			logger.error("JSONException exception", e);
		}
		return parsed;
	}

	/**
	 * Get the array that contains all the mapping rules.
	 * 
	 * @param jsonDocument
	 * @return
	 */
	private JSONArray getParentJsonArrayFromJsonFile(McmDocument jsonDocument) {
		InputStream jsonInputStream = null;
		BufferedReader jsonBufferedReader = null;
		JSONArray jsonArray = null;
		try {
			jsonInputStream = new FileInputStream(jsonDocument.getContentPath());
			jsonBufferedReader = new BufferedReader(new InputStreamReader(jsonInputStream, "UTF-8"));
			StringBuffer jsonStringBuffer = new StringBuffer();
			String contentLine;

			while ((contentLine = jsonBufferedReader.readLine()) != null) {
				jsonStringBuffer.append(contentLine);
			}
			JSONObject mainJsonObject = new JSONObject(jsonStringBuffer.toString());
			jsonArray = mainJsonObject.getJSONArray("icons");
		} catch (FileNotFoundException e) {
			logger.error("File not found exception", e);
			return jsonArray;
		} catch (IOException e) {
			logger.error("IOException exception", e);
			return jsonArray;
		} catch (JSONException e) {
			logger.error("JSONException exception", e);
			return jsonArray;
		} finally {
			FileUtility.closeStream(jsonInputStream);
			try {
				if (jsonBufferedReader != null) {
					jsonBufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return jsonArray;

	}

	/**
	 * Parse each mapping rule
	 * 
	 * @param jsonObject
	 * @return
	 */
	private String addRuleToMappingSettingsList(JSONObject jsonObject) {
		String fileName = null;
		try {
			MimeTypeMapping newObject = new MimeTypeMapping();
			Object object = jsonObject.get("objectId");

			// A JSON null prints as "null", so that entry adds nothing to the rule. Each of these
			// four keys must be present, or get throws and the whole rule is dropped. A value that
			// is neither null nor an array fails the cast.
			if (!nullString.equals(object.toString())) {
				JSONArray jsonObjectTypeArray = (JSONArray) object;
				for (int j = 0; j < jsonObjectTypeArray.length(); j++) {
					newObject.addToObjectId(jsonObjectTypeArray.getString(j));
				}
			}
			object = jsonObject.get("objectType");

			if (!nullString.equals(object.toString())) {
				JSONArray jsonObjectTypeArray = (JSONArray) object;

				for (int j = 0; j < jsonObjectTypeArray.length(); j++) {
					newObject.addToObjectType(jsonObjectTypeArray.getString(j));
				}
			}

			object = jsonObject.get("mimeType");

			if (!nullString.equals(object.toString())) {

				JSONArray jsonObjectTypeArray = (JSONArray) object;
				for (int j = 0; j < jsonObjectTypeArray.length(); j++) {
					newObject.addToMimeType(jsonObjectTypeArray.getString(j));
				}
			}
			object = jsonObject.get("repository");

			if (!nullString.equals(object.toString())) {
				JSONArray jsonObjectTypeArray = (JSONArray) object;
				for (int j = 0; j < jsonObjectTypeArray.length(); j++) {
					newObject.addToRepository(jsonObjectTypeArray.getString(j));
				}
			}
			if (jsonObject.has("names")) {
				JSONObject nameObject = jsonObject.getJSONObject("names");
				String name = null;
				String currentLanguage = getCurrentLanguage();
				// If the device language has no entry, "en" is used. If neither exists, the name
				// stays null.
				if (nameObject.has(currentLanguage)) // getting name for current language
				{
					name = nameObject.getString(currentLanguage);
				}
				if (name == null && nameObject.has("en")) // getting value for "en" language
				{
					name = nameObject.getString("en");
				}
				newObject.setName(name); // setting the name


			}
			// "fileName" is required. Its "android" entry is preferred over "standard".
			object = jsonObject.getJSONObject("fileName"); // the file names from icons.json

			if (((JSONObject) object).has("android")) {

				fileName = ((JSONObject) object).getString("android");
			} else {
				fileName = ((JSONObject) object).getString("standard");
			}
			newObject.setFileName(fileName); // adding the file name to mapping.
			newObject.calculateWeight(); // calculating the weight of the rule
			mappingSettings.add(newObject); // adding the entry to the rules.
			logger.info("A rule added with icon name : objectId - {}, mimeType - {}", newObject.getObjectId()
					.toString(), newObject.getMimeType().toString());
			logger.info("objectType - {}, repository - {}", newObject.getObjectType()
					.toString(), newObject.getRepository().toString());
			logger.info("icon name - {}", newObject.getFileName());
			fileName = newObject.getFileName();

		} catch (JSONException e) {
			// Any JSONException returns null before the rule is added, so no icon download is
			// queued for it.
			fileName = null;
			logger.info("Json exception while adding new rule");
		}

		return fileName;
	}

	/**
	 * Downloads the mapping icon. Queues a download task for the icon if its content is not available yet,
	 * otherwise converts it to a drawable.
	 * 
	 * @param fileName
	 */
	private void downloadMappingIcon(String fileName) {

		if (myDocumentRepository != null) {

			if (currentDeviceResolution == null) {
				currentDeviceResolution = ImageBrandingManager.getInstance().getCurrentDeviceResolution();
			}
			// The folder and its child list are fetched when an icons.json file is processed and
			// are reused for every rule of that file.
			if (iconsFolder == null) {
				iconsFolder = myDocumentRepository.getFolder(iconsFolderId);
			}
			if (iconsFolderChildren == null && iconsFolder != null) {
				iconsFolderChildren = iconsFolder.getChildren();
			}
			if (iconsFolderChildren != null) {

				for (McmObject localChildOfIconsFolder : iconsFolderChildren) {

					String localChildOfIconsFolderName = localChildOfIconsFolder.getName();

					if (localChildOfIconsFolder instanceof McmDocument) {
						// The resolution-specific file, such as "home-xhdpi.png", is preferred. If
						// the plain name is found first, the list is searched again for that
						// variant.
						if (localChildOfIconsFolderName.equals(addResolutionToFilename(fileName,
								currentDeviceResolution))
								|| localChildOfIconsFolderName.equals(fileName)) {
							if (localChildOfIconsFolderName.equals(fileName)) {
								for (McmObject children : iconsFolderChildren) {
									if (children.getName().equals(
											addResolutionToFilename(fileName, currentDeviceResolution))) {
										localChildOfIconsFolder = children;
									}
								}
							}
							int loc = -1;
							// The id goes to the first rule with this file name whose id is still
							// null. Rules already holding an id are never overwritten.
							for (int i = 0; i < mappingSettings.size(); i++) {

								if (fileName.equals(mappingSettings.get(i).getFileName())) {// setting the file id
																							// of icon document
																							// to mapping rule
									if (mappingSettings.get(i).getFileId() == null) {
										mappingSettings.get(i).setFileId(localChildOfIconsFolder.getId());
										loc = i;
										break;
									}

								}
							}
							// Without content, a download is queued and the drawable is set later.
							// That happens when UIUpdateMimeTypeMapping reaches setDrawableToRule,
							// which matches on the file id stored above.
							if (!((McmDocument) localChildOfIconsFolder).contentExists()) {
								downloadFile(localChildOfIconsFolder);
								break;
							}

							// converting document to drawable
							convertDocumentToDrawableImage((McmDocument) localChildOfIconsFolder, loc);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * download the icon document.
	 * 
	 * @param mcmObject
	 */
	private void downloadFile(McmObject mcmObject) {
		logger.debug("Downloading icon for mapping - {}", mcmObject.getName());
		McmDocument mcmDocument = (McmDocument) mcmObject;
		// The download is queued on repositoryConnection. It is obtained here if the constructor
		// could not set it.
		if (repositoryConnection == null && myDocumentRepository != null) {
			repositoryConnection = RepositoryManager.getInstance().getConnection(myDocumentRepository.getId());
		}
		ContentTask task = new ContentTask(mcmDocument, QueuePriority.Low, ContentTaskType.DocumentDownload, null);
		if (repositoryConnection != null) {
			repositoryConnection.queue(task);
		}
	}

	/**
	 * Adding the device resolution to file name.
	 * 
	 * @param iconName
	 * @param deviceResolution
	 * @return
	 */
	private String addResolutionToFilename(String iconName, String deviceResolution) {
		// For "home.png" with "xhdpi" this gives "home-xhdpi.png". Only the first two
		// dot-separated parts are kept. A name without a dot throws
		// ArrayIndexOutOfBoundsException.
		String[] split = iconName.split("\\.");
		String resolutionIconName = split[0] + "-" + deviceResolution + "." + split[1];

		return resolutionIconName;
	}

	/**
	 * Event handler for the events being posted on EventBus. Different events are:
	 * UpdateMimeTypeMapping - when a json file is downloaded. UIUpdateMimeTypeMapping - when an icon is
	 * downloaded.
	 */
	@Override
	public void onEvent(Event event) {

		EventType eventType = event.getEventType();
		if (eventType == EventType.UpdateMimeTypeMapping) {
			logger.debug("icons.json file downloaded.");
			// The flag is set before parsing, so it stays true even if the document has no content
			// or yields no rules.
			if (!mimeTypeMappingsAvailable)
			{
				mimeTypeMappingsAvailable = true;
			}

			UpdateMimeTypeMappingEvent updateMimeTypeMappingEvent = ((UpdateMimeTypeMappingEvent) event);
			McmDocument jsonDocument = updateMimeTypeMappingEvent.getDocument();
			// Processing the json file
			processJsonFile(jsonDocument);

		} else if (eventType == EventType.UIUpdateMimeTypeMapping) {

			UIUpdateMimeTypeMappingEvent uiUpdateMimeTypeMappingEvent = ((UIUpdateMimeTypeMappingEvent) event);
			McmDocument downloadedDocument = uiUpdateMimeTypeMappingEvent.getDocument();
			if (downloadedDocument != null) {
				setDrawableToRule(downloadedDocument); // convert image when an icon is downloaded.
			}

		}
	}

	/**
	 * Convert the document icon to drawable and the store the drawable.
	 * 
	 * @param icon
	 */
	private void setDrawableToRule(McmDocument icon) {
		if (mappingSettings != null && mappingSettings.size() > 0) {
			for (int i = 0; i < mappingSettings.size(); i++) {

				// Every rule pointing at this file id gets the drawable, not just the first.
				if (mappingSettings.get(i).getFileId() != null) {
					if (mappingSettings.get(i).getFileId().equals(icon.getId())) {
						convertDocumentToDrawableImage(icon, i);
					}
				}
			}
		}
	}

	/**
	 * returns current language of the phone that is running the application.
	 * 
	 * @return
	 */
	public String getCurrentLanguage() {
		String currentLanguage = Locale.getDefault().getLanguage();

		return currentLanguage;
	}

	/**
	 * Converts document to drawable
	 * 
	 * @param mcmDocument
	 * @param i
	 */
	private void convertDocumentToDrawableImage(McmDocument mcmDocument, int i) {
		Resources resources = ApplicationManager.getInstance().getResources();
		String contentPath = mcmDocument.getContentPath();

		Bitmap bitmap = BitmapFactory.decodeFile(contentPath);
		Drawable drawable = new BitmapDrawable(resources, bitmap);

		// decodeFile returns null when the file cannot be decoded, and the BitmapDrawable itself
		// is never null. So the bitmap alone decides whether the rule gets a drawable.
		if (bitmap != null && drawable != null) {
			mappingSettings.get(i).setDrawable(drawable);
			logger.info("Icon decoding success for document {}", mcmDocument.getName());
		} else {
			logger.info("Icon decoding failed for document {}", mcmDocument.getName());
		}
	}

	public boolean isMappingFile(McmDocument document) {
		return ("icons.json").equals(document.getName());
	}

	/**
	 * check if the document is an icon used in mapping rules.
	 * 
	 * @param document
	 * @return
	 */
	public int indexOfMappingIcon(McmDocument document) {

		if (mappingSettings != null && mappingSettings.size() > 0) {
			for (int i = 0; i < mappingSettings.size(); i++) {

				if (mappingSettings.get(i).getFileId() != null) {
					if (mappingSettings.get(i).getFileId().equals(document.getId())) {

						return i;
					}
				}
			}
		}

		return -1;
	}

	public boolean isMimeTypeMappingsAvailable() {
		return mimeTypeMappingsAvailable;
	}

	public void setMimeTypeMappingsAvailable(boolean mimeTypeMappingsAvailable) {
		this.mimeTypeMappingsAvailable = mimeTypeMappingsAvailable;
	}

	public List<MimeTypeMapping> getMappingSettings() {
		// This returns the live list, so callers see later changes. It is null between resetCache
		// and initializeCache.
		return (mappingSettings != null) ? mappingSettings : null;
	}

	/**
	 * It is only based on Objectid value that is id of the document or folder. Only the leading rules
	 * that contain object ids are checked.
	 * 
	 * @param id
	 * @return
	 */
	public int findInMappingSettingsBasedOnId(String id) {
		int i = 0;
		while (i < mappingSettings.size()) {

			// The scan ends at the first rule whose lowest weight bit is clear. It relies on the
			// sort having put every rule with that bit set at the front of the list. A rule after
			// that point is never checked, even if it lists this id.
			if ((mappingSettings.get(i).getWeight() & 1) == 1) {
				List<String> objectIds = mappingSettings.get(i).getObjectId();
				for (String objId : objectIds) {
					if (id.equals(objId)) {
						return i;
					}
				}
			} else { // checking only for the objectIds.

				break;
			}
			i++;
		}
		return -1;
	}

	/**
	 * It is also based on parametric weight check match.
	 * 
	 * @param iconCache
	 * @param i
	 * @return
	 */
	public int findInMappingSetting(GeneralCache iconCache, int i) {
		// An empty or null criterion list matches anything. Mime types must be equal. Object types
		// are matched as substrings of iconCache.objectType. Repositories must be equal. A rule
		// with mime types never matches when iconCache.mimeType is null.
		boolean isMimeTypeMatched = false;
		List<String> mimeTypes = mappingSettings.get(i).getMimeType();
		if (mimeTypes != null && mimeTypes.size() > 0) { // searching for mimeTypes in parametric weight.

			if (iconCache.mimeType != null) {
				for (String mimeString : mimeTypes) {

					if (iconCache.mimeType.equals(mimeString)) {
						isMimeTypeMatched = true;
					}

				}
				if (!isMimeTypeMatched) { // if mime type not matched.
					return -1;
				}
			} else {
				return -1;
			}
		}
		// searching in objectType
		boolean isObjectSubTypeMatched = false;
		if (mimeTypes == null || mimeTypes.size() == 0 || isMimeTypeMatched) {
			List<String> objectTypes = mappingSettings.get(i).getObjectType();
			if (objectTypes != null && objectTypes.size() > 0) {

				for (String objectType : objectTypes) {
					if (iconCache.objectType.contains(objectType)) {
						isObjectSubTypeMatched = true;
					}

				}
				if (!isObjectSubTypeMatched) { // if object type not matched.

					return -1;
				}
			}
			// find if rule is based on repository.
			boolean isRepositorySubNodeMatched = false;
			if (objectTypes == null || objectTypes.size() == 0 || isObjectSubTypeMatched) {
				List<String> repositories = mappingSettings.get(i).getRepository();
				if (repositories != null && repositories.size() > 0) {

					for (String repositoryId : repositories) {
						if (iconCache.repository.equals(repositoryId)) {
							isRepositorySubNodeMatched = true;
						}

					}
					if (!isRepositorySubNodeMatched) { // if repository not matched.

						return -1;
					}
				}
				if (repositories == null || repositories.size() == 0 || isRepositorySubNodeMatched) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * find for generalRuleCache in mimeTypeMapping. Sequential search.
	 * 
	 * @param newObject
	 * @return
	 */
	public int findInMappingSetting(GeneralCache newObject) {

		// Rules before generalRuleStart are skipped. The start stays at 0 until
		// setGeneralRuleStart is given a value other than -1, and a reload does not reset it.
		for (int i = generalRuleStart; i < mappingSettings.size(); i++) {
			int indexOfRuleInList = findInMappingSetting(newObject, i);

			if (indexOfRuleInList == -1) {
				continue;
			} else {

				// After the first match, its neighbours with the same weight are also tested. Each
				// time a neighbour matches, the tie is settled by checkPriorityInObjectType on
				// that neighbour and the current winner. A later tie can therefore replace an
				// earlier winner. If the tie-break gives -1, the current winner is kept.
				int nextIndex = i + 1;
				while (nextIndex < mappingSettings.size()
						&& (mappingSettings.get(nextIndex).getWeight() == mappingSettings.get(nextIndex - 1)
								.getWeight())) {

					if (findInMappingSetting(newObject, nextIndex) != -1) {

						int preferredIndex = checkPriorityInObjectType(indexOfRuleInList, nextIndex, newObject);
						if (preferredIndex != -1) {
							indexOfRuleInList = preferredIndex;
						}

					}
					nextIndex++;
				}

				return indexOfRuleInList;
			}
		}

		return -1;
	}

	/**
	 * -1, the "not found" result of the search methods, is ignored, so the previous start is kept.
	 */
	public void setGeneralRuleStart(int i) {
		if (i == -1) {
			return;
		}
		generalRuleStart = i;
	}

	/**
	 * check objectType in GeneralCache. Priority order: public link first, then share.
	 * 
	 * @param rule1Index
	 * @param rule2Index
	 * @param generalCache
	 * @return
	 */
	public int checkPriorityInObjectType(int rule1Index, int rule2Index, GeneralCache generalCache) {

		List<String> rule1 = mappingSettings.get(rule1Index).getObjectType();

		List<String> rule2 = mappingSettings.get(rule2Index).getObjectType();

		String objectType = generalCache.objectType;

		// "mcm:publicLink" is tested before "mcm:sharedObject", so a public link wins over a
		// share. Within each test the lower index wins. A shared object is matched against rules
		// that list "mcm:share", not "mcm:sharedObject".
		if ((objectType).contains("mcm:publicLink")) {
			if (rule1.contains("mcm:publicLink")) {
				return rule1Index;
			} else if (rule2.contains("mcm:publicLink")) {
				return rule2Index;
			}
		}
		if ((objectType).contains("mcm:sharedObject")) {
			if (rule1.contains("mcm:share")) {
				return rule1Index;
			} else if (rule2.contains("mcm:share")) {
				return rule2Index;
			}
		}

		return -1;

	}

	private void initializeIconsFolderIdAndFolder(String folderId) {
		if (folderId != null) {
			// updating the icons folder id based on the latest myDocument repository
			iconsFolderId = folderId;
			// refresh icons folder reference if my documents reference exists
			iconsFolder = (myDocumentRepository != null) ? myDocumentRepository.getFolder(iconsFolderId) : null;
			// refresh icons folder children reference if icons folder
			// reference exists
			iconsFolderChildren = (iconsFolder != null) ? iconsFolder.getChildren() : null;
		}
	}

	public void initializeCache() {
		logger.debug("MimeTypeMapping cache initialized");
		MappingCache.getInstance();
		mappingSettings = new ArrayList<MimeTypeMapping>();
	}
	public void resetCache(){
		MappingCache mappingCache = MappingCache.getInstance();
		mappingCache.resetMappingCache();
		mappingSettings = null;
		logger.debug("MimeTypeMapping Cache reset");
	}
	public void resetStateOfManager() {
		// A new instance runs the constructor again, rereading the repository, resolution and
		// connection and subscribing to the events.
		INSTANCE = null;
		getInstance();
	}	
}
