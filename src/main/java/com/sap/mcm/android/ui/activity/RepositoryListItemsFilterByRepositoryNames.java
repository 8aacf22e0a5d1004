package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups a flat list of repository rows, in which each section header is followed by the rows of
 * its repository, into one entry per header.
 */
public class RepositoryListItemsFilterByRepositoryNames {

	/**
	 * Groups the rows under their section headers. The map keeps the order of the headers in the
	 * list; its lists hold only the rows that carry an object. A row goes to the header whose id is
	 * its object's repository id, or else to the header above it; rows before any header whose
	 * repository has no header are dropped.
	 *
	 * @param repositoryListItems headers and rows, each header followed by its rows
	 * @return the rows of each header
	 */
	public Map<SectionHeaderListItem, List<RepositoryListItem>> groupRepositoryListItemsByRepositoryNames(
			List<RepositoryListItem> repositoryListItems) {
		Map<SectionHeaderListItem, List<RepositoryListItem>> groups = new LinkedHashMap<SectionHeaderListItem, List<RepositoryListItem>>();
		Map<String, SectionHeaderListItem> headersById = new LinkedHashMap<String, SectionHeaderListItem>();

		if (repositoryListItems == null) {
			return groups;
		}

		for (RepositoryListItem item : repositoryListItems) {
			if (item instanceof SectionHeaderListItem) {
				SectionHeaderListItem header = (SectionHeaderListItem) item;
				if (!headersById.containsKey(header.getId())) {
					headersById.put(header.getId(), header);
					groups.put(header, new ArrayList<RepositoryListItem>());
				}
			}
		}

		SectionHeaderListItem currentHeader = null;
		for (RepositoryListItem item : repositoryListItems) {
			if (item == null) {
				continue;
			}
			if (item instanceof SectionHeaderListItem) {
				currentHeader = headersById.get(((SectionHeaderListItem) item).getId());
				continue;
			}
			McmObject object = item.getObject();
			if (object == null) {
				continue;
			}
			SectionHeaderListItem header = headersById.get(object.getRepositoryId());
			if (header == null) {
				header = currentHeader;
			}
			if (header != null) {
				groups.get(header).add(item);
			}
		}
		return groups;
	}
}
