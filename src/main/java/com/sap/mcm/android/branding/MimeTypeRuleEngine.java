package com.sap.mcm.android.branding;

import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;

import java.util.List;

/**
 * Finds the icons.json mapping rule for an object, as an index into
 * MimeTypeMappingManager.getMappingSettings(), or -1 when no rule applies. A rule naming the
 * object's id wins; otherwise the general rules are matched on MIME type, object type and
 * repository. Results are kept in MappingCache, which is reset whenever the rules are reloaded.
 */
public class MimeTypeRuleEngine {

	private static final String TYPE_FOLDER = "cmis:folder";
	private static final String TYPE_DOCUMENT = "cmis:document";

	private static MimeTypeRuleEngine INSTANCE;

	private MimeTypeRuleEngine() {
	}

	public static synchronized MimeTypeRuleEngine getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MimeTypeRuleEngine();
		}
		return INSTANCE;
	}

	public int mapToRule(McmObject object) {
		MimeTypeMappingManager manager = MimeTypeMappingManager.getInstance();
		List<MimeTypeMapping> rules = manager.getMappingSettings();
		if (object == null || object.getId() == null || rules == null || rules.isEmpty()) {
			return -1;
		}
		MappingCache cache = MappingCache.getInstance();

		int index = cache.findInObjectIdCache(object.getId());
		if (index != -1) {
			return index;
		}
		index = manager.findInMappingSettingsBasedOnId(object.getId());
		if (index != -1) {
			cache.putInObjectIdCache(object.getId(), index);
			return index;
		}

		// The general search must start after the id rules, which the sorter put first; an id rule
		// has no other criteria to fail on and would match everything.
		int generalRuleStart = findGeneralRuleStart(rules);
		if (generalRuleStart == -1) {
			return -1;
		}
		manager.setGeneralRuleStart(generalRuleStart);

		GeneralCache generalCache = toGeneralCache(object);
		index = cache.findInGeneralCache(generalCache);
		if (index != -1) {
			return index;
		}
		index = manager.findInMappingSetting(generalCache);
		if (index != -1) {
			cache.putInGeneralCache(generalCache, index);
		}
		return index;
	}

	/**
	 * The name the matching rule gives the document's type in the device language, or null.
	 */
	public String getCustomName(McmDocument document) {
		int index = mapToRule(document);
		if (index == -1) {
			return null;
		}
		return MimeTypeMappingManager.getInstance().getMappingSettings().get(index).getName();
	}

	private int findGeneralRuleStart(List<MimeTypeMapping> rules) {
		for (int i = 0; i < rules.size(); i++) {
			if ((rules.get(i).getWeight() & 1) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A folder's object type is its base type followed by its secondary type ids (e.g.
	 * mcm:sharedObject, mcm:publicLink), which the object type rules are matched against.
	 */
	private GeneralCache toGeneralCache(McmObject object) {
		String mimeType = null;
		String objectType;
		if (object instanceof McmDocument) {
			mimeType = ((McmDocument) object).getMimeType();
			objectType = TYPE_DOCUMENT;
		} else {
			objectType = TYPE_FOLDER;
			String secondaryTypes = (object instanceof McmFolder) ? ((McmFolder) object).getSecondaryObjectTypeIds() : null;
			if (secondaryTypes != null) {
				objectType = objectType + "," + secondaryTypes;
			}
		}
		String repository = (object.getRepositoryId() == null) ? "" : object.getRepositoryId();
		return new GeneralCache(mimeType, objectType, repository);
	}
}
