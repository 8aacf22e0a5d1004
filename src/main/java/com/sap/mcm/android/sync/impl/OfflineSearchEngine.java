package com.sap.mcm.android.sync.impl;

import android.os.AsyncTask;

import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.SearchResultsGeneratedEvent;
import com.sap.mcm.android.event.SearchStatus;
import com.sap.mcm.android.event.SearchType;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.persistence.PersistenceFactory;

import org.slf4j.Logger;

/**
 * Search Engine that will use the offline objects from metadata database to
 * generate the result set based on search term.
 * 
 */
public class OfflineSearchEngine extends AsyncTask<Void, Void, Void> {

	private String query;
	private McmFolder folder;

	/**
	 * Create an instance of OfflineSearchEngine with search folder and query.
	 * 
	 * @param folder
	 *            Search folder
	 * @param query
	 *            Search query
	 */
	public OfflineSearchEngine(McmFolder folder, String query) {
		this.folder = folder;
		this.query = query;
	}

	private static final Logger logger = LogManager
			.getLogger(OfflineSearchEngine.class);

	/**
	 * Runs on the AsyncTask background thread. It reads only the metadata database, makes no
	 * server call and publishes the result as a completed Offline search event.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		McmObjectList offlineResults = PersistenceFactory
				.getMetadataPersistence().getSearchResults(folder, query);
		SearchResultsGeneratedEvent event = new SearchResultsGeneratedEvent(
				SearchType.Offline, McmObjectType.Object, query, folder,
				offlineResults, SearchStatus.Completed);
		// The folder must not be null, because its name is read for this log line.
		logger.debug("Offline Search Results generated for folder {} with query {}",
				event.getFolder().getName(), event.getQuery());
		EventManager.getDefault().publish(event);
		return null;
	}

}
