package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.R;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;

/**
 * Shows the documents of the pushed repositories.
 */
public class PushedDocumentsFragment extends BaseDocumentsFragment {

	@Override
	protected boolean isRepositoryRelevantForDocuments(McmRepository repository) {
		// Only pushed repositories count, the complement of the synced list.
		return repository.isPushed();
	}

	@Override
	protected McmRepositoryType getRepositoryType() {
		return McmRepositoryType.PushedDocuments;
	}

	@Override
	protected int getRepositoryTypeStringLong() {
		return R.string.repository_type_pushed_documents_long;
	}

	@Override
	protected int getSearchHintResource() {
		return R.string.search_pusheddoc_text_hint;
	}

	@Override
	protected boolean isDocumentReleventForUpdate(McmDocument document) {
		// Same rules as the synced list, for documents of pushed repositories: synchronized, not
		// pending deletion and with a non-empty parent id.
		return document.isSynchronized()
				&& isRepositoryRelevantForDocuments(document.getRepository())
				&& !document.isDeletePending()
				&& document.getParentId() != null
				&& !document.getParentId().isEmpty();
	}

	@Override
	protected int getEmptyListViewText() {
		return R.string.pushed_document_list_empty;
	}
}
