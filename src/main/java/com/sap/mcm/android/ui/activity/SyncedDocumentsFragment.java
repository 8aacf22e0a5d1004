/*
 * Specialises the shared documents fragment for synced documents. A repository counts only if it
 * is not pushed, and the fragment supplies the matching string resources for the long type name,
 * the search hint and the empty-list text.
 */
package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.R;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;

/**
 * Shows synced documents.
 */
public class SyncedDocumentsFragment extends BaseDocumentsFragment {

	@Override
	protected boolean isRepositoryRelevantForDocuments(McmRepository repository) {
		return !repository.isPushed();
	}

	@Override
	protected McmRepositoryType getRepositoryType() {
		return McmRepositoryType.SyncedDocuments;
	}

	@Override
	protected int getRepositoryTypeStringLong() {
		return R.string.repository_type_synced_documents_long;
	}

	@Override
	protected int getSearchHintResource() {
		return R.string.search_syncdoc_text_hint;
	}

	@Override
	protected boolean isDocumentReleventForUpdate(McmDocument document) {
		// A document is updated in this list only if it is synchronized, belongs to a non-pushed
		// repository, is not pending deletion and has a non-empty parent id. A document with a
		// null or "" parent id is skipped.
		return document.isSynchronized()
				&& isRepositoryRelevantForDocuments(document.getRepository())
				&& !document.isDeletePending()
				&& document.getParentId() != null
				&& !document.getParentId().isEmpty();
	}

	@Override
	protected int getEmptyListViewText() {
		return R.string.synched_document_list_empty;
	}
}
