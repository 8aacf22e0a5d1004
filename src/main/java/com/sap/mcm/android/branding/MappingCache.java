package com.sap.mcm.android.branding;

import com.sap.mcm.android.log.LogManager;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * MappingCache is to cache the mapping in this class, so it doesn't need to be calculated twice.
 * 
 */

public class MappingCache {

	/**
	 * Singleton created lazily in getInstance and cleared by resetMappingCache.
	 */
	private static MappingCache INSTANCE;
	private static final Logger logger = LogManager.getLogger(MappingCache.class);
	private HashMap<String, Integer> objectIdCache;
	private HashMap<GeneralCache, Integer> generalCache;
	
	private MappingCache() {
		logger.debug("MappingCache initiated.");
		initializeObjectIdCache();
		initializeGeneralCache();
	}

	public static MappingCache getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MappingCache();
		}
		return INSTANCE;
	}

	/**
	 * If a mapping for this document exists, an index will be returned. If not,
	 * -1 will be returned.
	 * 
	 * @param document the document id
	 * @return index, -1 if not found.
	 */
	public int findInObjectIdCache(String document) {
		// Returns -1 when the id is absent or the cache has been reset to null.
		if (objectIdCache != null && objectIdCache.containsKey(document)) {
			return objectIdCache.get(document);
		}
		return -1;
	}

	/**
	 * Initializes the object cache
	 */
	public void initializeObjectIdCache() {
		objectIdCache = new HashMap<String, Integer>();
	}

	public void initializeGeneralCache() {
		generalCache = new HashMap<GeneralCache, Integer>();
	}

	public boolean isObjectIdCacheNull() {
		return (objectIdCache == null);
	}

	public boolean isGeneralCacheNull() {
		return (generalCache == null);
	}

	/**
	 * If a mapping for this object exists, an index will be returned. If not, a
	 * -1 will be returned.
	 * 
	 * @param object the GeneralCache to look up
	 * @return index, -1 if not found.
	 */
	public int findInGeneralCache(GeneralCache object) {
		if (generalCache != null) {
			// Matches keys by equals() across all entries, so lookup time grows with the size of
			// the cache.
			Iterator<GeneralCache> iterator = generalCache.keySet().iterator();
			while (iterator.hasNext()) {
				GeneralCache generalCacheItem = iterator.next();
				if (generalCacheItem.equals(object)) {
					return generalCache.get(generalCacheItem);
				}
			}
		}
		return -1;
	}

	/**
	 * Once an index is found, it should be stored in the cache. Call this
	 * method with the new GeneralCache to cache.
	 * 
	 * @param newObject
	 * @param found
	 */
	public void putInGeneralCache(GeneralCache newObject, int found) {
		// Requires the map to exist; after resetMappingCache, call initializeGeneralCache first.
		generalCache.put(newObject, found);
	}

	/**
	 * Once an index is found, it should be stored into the object id cache.
	 * 
	 * @param documentId
	 * @param found
	 */
	public void putInObjectIdCache(String documentId, int found) {
		// Requires the map to exist; after resetMappingCache, call initializeObjectIdCache first.
		objectIdCache.put(documentId, found);
	}
	/**
	 * Resets the mapping cache.
	 */
	public void resetMappingCache() {
		// The next getInstance builds fresh caches. References to the old instance still see null
		// maps.
		objectIdCache = null;
		generalCache = null;
		INSTANCE = null;
	}

}
