package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmFolder;

/**
 * Asks for the children of a folder to be refreshed from the server. Without force, a folder
 * refreshed a short while ago is skipped; with all descendents, the whole subtree is refreshed.
 */
public class RequestChildrenRefreshEvent extends Event {
	private String repositoryId;
	private String folderId;
	private boolean forceRefresh;
	private boolean refreshAllDescendents;

	public RequestChildrenRefreshEvent(McmFolder folder, boolean forceRefresh, boolean refreshAllDescendents) {
		this.repositoryId = folder.getRepositoryId();
		this.folderId = folder.getId();
		this.forceRefresh = forceRefresh;
		this.refreshAllDescendents = refreshAllDescendents;
	}

	@Override
	public EventType getEventType() {
		return EventType.RequestChildrenRefresh;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getFolderId() {
		return folderId;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public boolean isRefreshAllDescendents() {
		return refreshAllDescendents;
	}
}
