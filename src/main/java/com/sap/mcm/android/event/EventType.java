package com.sap.mcm.android.event;

/**
 * The kinds of events published through the EventManager. Subscribers register for one or more
 * types and receive only events whose getEventType() is among them.
 */
public enum EventType {
	ApplicationStateChanged,
	LockStateChanged,
	NetworkStateChanged,
	SdCardStateChanged,
	SettingChanged,
	UiGenericInteractionPerformed,

	RepositoryChanged,
	RepositoryRefreshCompleted,
	FolderChanged,
	DocumentChanged,
	DocumentContentChanged,
	DocumentDownloadStatus,
	MetadataTaskStatus,

	RequestChildrenRefresh,
	RequestDocumentRefresh,
	RequestDocumentDownload,
	RequestDocumentDownloadCancel,
	RequestDocumentUpload,
	RequestDocumentContentUpdate,
	RequestFolderRefresh,
	RequestPublicFolderItemCreate,
	CreateFolderItem,
	DeleteItem,
	RenameItem,
	UpdateProperties,
	DocumentsShared,
	Refresh,

	Search,
	SearchCancelled,
	SearchResultsGenerated,

	NavigateTo,
	OpenAndNavigateTo,
	CorporateRootNavigation,

	UpdateBrandingImage,
	UIUpdateBrandingImage,
	UpdateMimeTypeMapping,
	UIUpdateMimeTypeMapping
}
