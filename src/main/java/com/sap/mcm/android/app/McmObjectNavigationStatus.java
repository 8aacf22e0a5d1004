/*
 * Mutable holder pairing a repository type with an object id; both start null and are only read
 * and written through plain getters and setters.
 */
package com.sap.mcm.android.app;

import com.sap.mcm.android.model.McmRepositoryType;

public class McmObjectNavigationStatus {
	private McmRepositoryType mcmRepositoryType;
	private String mcmObjectId;
	public McmRepositoryType getMcmRepositoryType() {
		return mcmRepositoryType;
	}
	public void setMcmRepositoryType(McmRepositoryType mcmRepositoryType) {
		this.mcmRepositoryType = mcmRepositoryType;
	}
	public String getMcmObjectId() {
		return mcmObjectId;
	}
	public void setMcmObjectId(String mcmObjectId) {
		this.mcmObjectId = mcmObjectId;
	}

}
