package com.sap.mcm.android.branding;

/**
 * The attributes of an object that the general mapping rules look at: its MIME type (null for
 * folders), its object types and its repository id. Objects with equal attributes map to the same
 * rule, so MappingCache keeps the rule index per GeneralCache.
 */
public class GeneralCache {
	final String mimeType;
	final String objectType;
	final String repository;

	public GeneralCache(String mimeType, String objectType, String repository) {
		this.mimeType = mimeType;
		this.objectType = objectType;
		this.repository = repository;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof GeneralCache)) {
			return false;
		}
		GeneralCache that = (GeneralCache) other;
		return equal(mimeType, that.mimeType) && equal(objectType, that.objectType) && equal(repository, that.repository);
	}

	@Override
	public int hashCode() {
		int result = (mimeType == null) ? 0 : mimeType.hashCode();
		result = 31 * result + ((objectType == null) ? 0 : objectType.hashCode());
		result = 31 * result + ((repository == null) ? 0 : repository.hashCode());
		return result;
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
