package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.RepositoryChangedEvent;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.sorting.SortingCriteriaEnum;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.DontShowAgainCheckBoxState;
import com.sap.mcm.android.util.UiUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The expandable list adapter for the documents list view, grouped by repository.
 *
 */
public class BaseDocumentsExpandableListAdapter extends BaseExpandableListAdapter implements
		OnStateChangeListener, View.OnClickListener {

	private static final Logger logger = LogManager.getLogger(BaseDocumentsExpandableListAdapter.class);
	private final BaseDocumentsExpandableListAdapterListener listener;
	private BaseDocumentsFragment baseDocumentsFragment;
	private McmRepositoryType repositoryType;
	private ExpandableListView expandableListview;
	private Context context;
	private LayoutInflater inflater;

	private List<SectionHeaderListItem> sectionHeaderListItems;
	private Map<SectionHeaderListItem, List<RepositoryListItem>> repositoryItemsMap;

	/**
	 * Constructor
	 *
	 * @param listener
	 *            The listener.
	 * @param baseDocumentsFragment
	 *            The base documents fragment.
	 * @param repositoryType
	 *            The repository type.
	 * @param expListView
	 *            The expandable list view.
	 * @param context
	 *            The context.
	 * @param listDataHeader
	 *            The list data header.
	 * @param listChildData
	 *            The list child data.
	 * @param baseActionHandler
	 *            The action handler invoker (not used).
	 */
	public BaseDocumentsExpandableListAdapter(final BaseDocumentsExpandableListAdapterListener listener,
			final BaseDocumentsFragment baseDocumentsFragment, final McmRepositoryType repositoryType,
			final ExpandableListView expListView, final Context context,
			final List<SectionHeaderListItem> listDataHeader, final Map<SectionHeaderListItem,
			List<RepositoryListItem>> listChildData, final ActionHandlerInvoker baseActionHandler) {

		this.listener = listener;
		this.baseDocumentsFragment = baseDocumentsFragment;
		this.repositoryType = repositoryType;
		this.expandableListview = expListView;
		this.context = context;
		this.sectionHeaderListItems = listDataHeader;
		this.repositoryItemsMap = listChildData;
		// If the service is not a LayoutInflater, inflater stays null, and every later inflate
		// fails.
		Object systemService = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (systemService instanceof LayoutInflater) {
			this.inflater = (LayoutInflater) systemService;
		}
	}

	@Override
	public RepositoryListItem getChild(final int groupPosition, final int childPosititon) {
		RepositoryListItem repositoryObject = null;
		if (sectionHeaderListItems != null && !sectionHeaderListItems.isEmpty()
				&& repositoryItemsMap != null && !repositoryItemsMap.isEmpty()) {
			// Positions must be in range, and the header must have a map entry. Only the null and
			// empty checks yield null.
			SectionHeaderListItem headerPosition = sectionHeaderListItems.get(groupPosition);
			repositoryObject = repositoryItemsMap.get(headerPosition).get(
					childPosititon);
		}
		return repositoryObject;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Ids are plain positions, which move whenever filtering or sorting rebuilds the lists.
		return childPosition;
	}

	/**
	 * Creates the view of a document child row in the expandable list.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
			final View convertView, final ViewGroup parent) {

		RepositoryListItem repoListItem = getChild(groupPosition, childPosition);
		DocumentListItem documentListItem = null;
		if (repoListItem instanceof DocumentListItem) {
			documentListItem = (DocumentListItem) repoListItem;
		}

		View documentView = null;

		if (null != documentListItem) {
			// A new row view is inflated on every call; convertView is not reused.
			documentView = getDocumentView(documentListItem);
			BrandingManager.getInstance().brandView(documentView);
		}

		// Null is returned for children that are not DocumentListItem.
		return documentView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {

		// A header without a map entry, or with an empty list, counts as 0 children.
		if (sectionHeaderListItems != null && !sectionHeaderListItems.isEmpty()
				&& repositoryItemsMap != null && !repositoryItemsMap.isEmpty()) {
			SectionHeaderListItem headerItem = sectionHeaderListItems.get(groupPosition);
			List<RepositoryListItem> repositoryListItems = repositoryItemsMap.get(headerItem);
			if (repositoryListItems != null && !repositoryListItems.isEmpty()) {
				return repositoryListItems.size();
			}
		}
		return 0;
	}

	@Override
	public RepositoryListItem getGroup(final int groupPosition) {
		// Null is returned when there are no headers; otherwise groupPosition must be in range.
		return sectionHeaderListItems != null && !sectionHeaderListItems.isEmpty()? sectionHeaderListItems.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return sectionHeaderListItems != null && !sectionHeaderListItems.isEmpty() ? sectionHeaderListItems.size() : 0;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView,
			final ViewGroup parent) {

		SectionHeaderListItem sectionHeaderListItem = (SectionHeaderListItem) getGroup(groupPosition);
		return getSectionHeaderView(convertView == null
				? inflater.inflate(R.layout.list_group, parent, false)
				: convertView, sectionHeaderListItem);
	}

	@Override
	public boolean hasStableIds() {
		// Because ids are positions that move when the lists are rebuilt, they are reported as not
		// stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * When an item in a listitem is selected/unselected the OnStateChangeListener listener of the adapter is called.
	 *
	 * @param imageView
	 *            - The check box for selection of list item.
	 */
	@Override
	public boolean onStateChanged(final ImageView imageView) {
		// The image view must carry its list item under TAG_REPOSITORY_LIST_ITEM.
		RepositoryListItem listItem = (RepositoryListItem) imageView.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
		boolean oldState = listItem.isSelected();
		boolean newState = !oldState ? true : false;
		logger.info("[USER INTERACTION] {} list item {}.", newState ? "Selected" : "Unselected", listItem.getObject().getName());
		// The item is updated before the listener is called, so the listener sees the new state.
		listItem.setSelected(!oldState);

		// Inform the listener about the selection change.
		listener.onListItemSelectionChange(listItem);

		// Return the new selection state.
		return newState;
	}

	/**
	 * Groups the list items by repository and rebuilds the section header list.
	 *
	 * @param repositoryListItems
	 *            The list items to group.
	 * @return HashMap filled in with document list items.
	 */
	private Map<SectionHeaderListItem, List<RepositoryListItem>> getRepoListItemsMap(List<RepositoryListItem> repositoryListItems) {

		// The field is replaced, not cleared, so any caller holding the old header list keeps its
		// old contents.
		sectionHeaderListItems = new ArrayList<>();
		List<RepositoryListItem> headerListItemsList = new ArrayList<>();
		Map<SectionHeaderListItem, List<RepositoryListItem>> repositoryItemsMap = new HashMap<>();

		RepositoryListItemsFilterByRepositoryNames repositoryListItemsFilterByRepositoryNames = new RepositoryListItemsFilterByRepositoryNames();
		Map<SectionHeaderListItem, List<RepositoryListItem>> groupedRepositoryListItemsMap;
		groupedRepositoryListItemsMap = repositoryListItemsFilterByRepositoryNames.groupRepositoryListItemsByRepositoryNames(repositoryListItems);

		int i = 0;

		// Iterate through the map.
		for (Map.Entry<SectionHeaderListItem, List<RepositoryListItem>> entry : groupedRepositoryListItemsMap
				.entrySet()) {

			SectionHeaderListItem sectionHeaderListItemKey = entry.getKey(); // key of HashMap
			List<RepositoryListItem> repositoryItemslistValue = entry.getValue(); // value of HashMap

			// Add the header to the list.
			sectionHeaderListItems.add(i, sectionHeaderListItemKey);

			// Map the header to its list items.
			repositoryItemsMap.put(sectionHeaderListItems.get(i), repositoryItemslistValue);
			i++;
		}
		return repositoryItemsMap;
	}


	/**
	 * Filter document list items and nested document list items by name.
	 * If the length of query is zero, then all list items (document & nested document) are kept.
	 * The fragment is informed about the number of search results.
	 *
	 * @param query
	 *            To filter the list items.
	 * @param repositoryItems
	 *            The list items to filter.
	 */
	public void filterRepositoryListItems(final String query, List<RepositoryListItem> repositoryItems) {

		String lowerCaseQuery = query.toLowerCase(Locale.getDefault());
		int searchResultsCount = 0;

		// This call also replaces sectionHeaderListItems with headers rebuilt from
		// repositoryItems. It must run before the header list is cleared or read below.
		Map<SectionHeaderListItem, List<RepositoryListItem>> originalRepoItemsMap = getRepoListItemsMap(repositoryItems);

		// When grouping yields nothing, the header list is already empty, so the list shows no
		// groups. The map is left as it was, and the fragment is still told about 0 results.
		if (originalRepoItemsMap != null && !originalRepoItemsMap.isEmpty()) {

			// An empty query adds the grouped entries to the current map without clearing it. No
			// groups are expanded, no change is notified, and the reported count stays 0.
			if (lowerCaseQuery.isEmpty()) {
				repositoryItemsMap.putAll(originalRepoItemsMap);
			}
			else {

				//Clear previous values from list.
				sectionHeaderListItems.clear();
				repositoryItemsMap.clear();

				// Iterate through the map.
				for (Map.Entry<SectionHeaderListItem, List<RepositoryListItem>> entry : originalRepoItemsMap.entrySet()) {

					List<RepositoryListItem> repositoryItemslistValue = entry.getValue(); // value of HashMap
					List<RepositoryListItem> repositoryItemsNewlistValue = new ArrayList<>();

					for (RepositoryListItem repositoryListItem : repositoryItemslistValue) {
						String name = repositoryListItem.getObject().getName();
						// Both sides are lowercased with the default locale, so the match is a
						// case-insensitive substring test. For example, "rep" matches
						// "Report.pdf".
						if (name.toLowerCase(Locale.getDefault()).contains(lowerCaseQuery)) {
							repositoryItemsNewlistValue.add(repositoryListItem);
							searchResultsCount++;
						}
					}

					// A header with no matching items is dropped, so group positions count only
					// the groups that have matches.
					if (repositoryItemsNewlistValue.size() > 0) {
						SectionHeaderListItem sectionHeaderListItemKey = entry.getKey(); // key of HashMap

						// Add the header to the list.
						sectionHeaderListItems.add(sectionHeaderListItemKey);

						// Map the header to its matching list items.
						repositoryItemsMap.put(sectionHeaderListItemKey, repositoryItemsNewlistValue);
					}
				}
				logger.info("Search results size=>" + searchResultsCount);
				// Groups are expanded from the new header list before the view is told the data
				// changed.
				expandAllGroups();
				notifyDataSetChanged();
			}
		}

		// Inform the users about the total number of filtered items and the filter query.
		if (null != baseDocumentsFragment && baseDocumentsFragment.isVisible()) {
			// The fragment receives the lowercased query, not the text as typed.
			baseDocumentsFragment.updateUiAfterSearch(lowerCaseQuery.toString(), searchResultsCount);
		}
	}

	/**
	 * Expands all the parent items(groups) in expandable list view
	 */
	private void expandAllGroups() {
		for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
				expandableListview.expandGroup(groupPosition);
		}
	}

	/**
	 * Creates a view and binds data for a document list item.
	 *
	 * @param documentListItem
	 *            - The document list item holding the data
	 * @return The view.
	 */
	private View getDocumentView(final DocumentListItem documentListItem) {

		// Inflate the 'item_document' layout.
		View documentView = inflater.inflate(R.layout.item_document, null);
		// The normal row height is set first. showParentFolderNameIfSearchEnabled may then replace
		// it with the extended height for search items, so this order must be kept.
		documentView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, context.getResources()
						.getDimensionPixelSize(R.dimen.item_height)));

		// Remember the orientation the layout was created for.
		documentView.setTag(R.id.TAG_LAYOUT_ORIENTATION, UiUtility.INSTANCE.getOrientation());

		// These helpers also run when the view holder is reused, so visibility is reset on every
		// bind.
		showParentFolderNameIfSearchEnabled(documentListItem, documentView);
		showUnreadIconIfRequired(documentListItem, documentView);

		DocumentViewContainer viewContainer = (DocumentViewContainer)documentView.getTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER);
		if (viewContainer == null) {
			// If no view holder exists, create a new one.
			viewContainer = new DocumentViewContainer(this, documentView);
			documentView.setTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER, viewContainer);
		}
		// Update the list item props to the entire view holder.
		viewContainer.setDocumentItemsForPushedAndSyncedRepositories(documentListItem);

		return documentView;
	}

	/**
	 * Show/hide parent name based on search enabled
	 *
	 * @param itemObject
	 * @param view
	 */
	private void showParentFolderNameIfSearchEnabled(final RepositoryListItem itemObject, View view) {
		if (itemObject instanceof SearchFolderListItem
				|| itemObject instanceof SearchDocumentListItem) {
			view.findViewById(R.id.text_parent_name).setVisibility(View.VISIBLE);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					context.getResources()
							.getDimensionPixelSize(R.dimen.item_extended_height)));
		}
		else {
			view.findViewById(R.id.text_parent_name).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the unread document icon if the repository is pushed
	 * and if the document is unread.
	 *
	 * @param documentListItem
	 * @param documentView
	 */
	private void showUnreadIconIfRequired(final DocumentListItem documentListItem, final View documentView) {

		// Outside pushed repositories the unread icon is not touched and keeps its layout default.
		if (repositoryType == McmRepositoryType.PushedDocuments) {
			McmDocument document = (McmDocument) documentListItem.getObject();
			View unreadDocumentIcon = documentView.findViewById(R.id.image_document_unread);

			if (document.isRead() == false) {
				// The icon may be absent from the layout, so it is null-checked before use.
				if (unreadDocumentIcon != null) {
					unreadDocumentIcon.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (unreadDocumentIcon != null) {
					unreadDocumentIcon.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Returns the index of the group(RepositoryListItem) with the given id
	 *
	 * @param repoId
	 *            - the id to search for
	 * @return The index of the section header list item, or -1 if the item does not exist.
	 */
	public int getRepositoryHeaderPosition(final String repoId) {
		final int groupCount = getGroupCount();

		for (int index = 0; index < groupCount; index++) {
			RepositoryListItem item = getGroup(index);
			// getGroup returns headers typed as RepositoryListItem, hence the type check. Header
			// ids must be non-null for equals.
			if (item instanceof SectionHeaderListItem) {
				SectionHeaderListItem sectionItem = (SectionHeaderListItem)item;
				String id = sectionItem.getId();
				if (id.equals(repoId)) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Marks all documents of the repository of the clicked section header as read.
	 *
	 * @param repository
	 *            This is the repository.
	 * @param v
	 *            This is the view.
	 */
	private void markAllDocumentsAsRead(final McmRepository repository, View v) {

		// The repository that is marked comes from the id on the view's tag. Listed items are
		// matched against the repository argument's id, so both must refer to the same repository.
		SectionHeaderListItem sectionHeaderListItem = (SectionHeaderListItem) v.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
		if (sectionHeaderListItem != null) {
			String repoId = sectionHeaderListItem.getId();
			if (repoId != null && !repoId.isEmpty()) {
				McmRepository mcmRepository = McmRepositoryFactory.getRepository(repoId);
				if (mcmRepository != null) {
					mcmRepository.markAllDocumentsAsRead();

					//Publish a repository changed event for the repository.
					RepositoryChangedEvent event = new RepositoryChangedEvent(mcmRepository, ChangeType.Update );
					// The event is published after the repository is marked and before the listed
					// items are updated.
					EventManager.getDefault().publish(event);

					// Mark the listed documents of the repository as read.
					int groupCount = getGroupCount();
					// Listed items are also set to read, so rows redraw as read without a reload.
					// The header's unread count is recounted from these items in
					// getSectionHeaderView.
					for (int i = 0; i < groupCount; i++) {
						int childrenCount = getChildrenCount(i);
						for (int j = 0; j < childrenCount; j++) {
							RepositoryListItem listItem = getChild(i, j);

							McmObject object = listItem.getObject();
							if (object != null && object.getRepositoryId().equals(repository.getId())) {
								if (object instanceof McmDocument) {
									((McmDocument) object).setIsRead(true);
								}
							}
						}
					}
					//Refresh the expandable list view so the change shows at once.
					expandableListview.invalidateViews();
				}
			}
		}
	}

	/**
	 * Get the view for a section header (either item_section_header.xml or item_search_section_header.xml)
	 *
	 * @param convertView
	 *            The view to reuse (a new view is inflated instead).
	 * @param sectionHeaderListItem
	 *            A SectionHeaderListItem.
	 * @return The view.
	 */
	private View getSectionHeaderView(final View convertView, final SectionHeaderListItem sectionHeaderListItem) {
		// This is null for an unknown id. The mark-all button is then hidden and the unread count
		// is left unchanged.
		final McmRepository repository = McmRepositoryFactory.getRepositories().getById(sectionHeaderListItem.getId());
		View sectionHeaderView;
		ImageView markAllReadImageView;

		//is a HeaderListItem so inflate the search section header
		if (sectionHeaderListItem instanceof HeaderListItem) {
			// Search headers get no mark-all-as-read click listener.
			sectionHeaderView = inflater.inflate(R.layout.item_search_section_header, null);
		}
		else {
			//else inflate the repository section header
			sectionHeaderView = inflater.inflate(R.layout.item_section_header, null);

			markAllReadImageView = (ImageView) sectionHeaderView.findViewById(R.id.image_mark_all_as_read);

			markAllReadImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {

					// Once this setting is true, clicks mark all documents at once, without a
					// dialog.
					boolean dontShowMarkAsReadDialog = SettingsManager.getInstance().getBool("markallasread.dontshow.dialog");
					//Check if alert is checked to dont show again or not for marking all documents of a repo as read.
					if (dontShowMarkAsReadDialog) {
						markAllDocumentsAsRead(repository, view);
					}
					else {
						//Show confirmation dialog.
						SectionHeaderListItem sectionHeaderListItem = (SectionHeaderListItem) view.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
						if (sectionHeaderListItem != null) {
							String repoName = sectionHeaderListItem.getName();
							if (repoName != null) {
								String confirmationText = ApplicationManager.getInstance().getResources().getString(R.string.text_confirm_mark_all_as_read, repoName);
								final DontShowAgainCheckBoxState dontShowAgainCheckBoxState = new DontShowAgainCheckBoxState();
								// The adapter's context must be an Activity here, or the cast
								// fails.
								Alert.show((Activity) getContext(), R.string.text_mark_all_as_read, confirmationText, Alert.AlertButtons.ALERT_YES_NO, dontShowAgainCheckBoxState, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											markAllDocumentsAsRead(repository, view);
										}

										//If user checked check box, store the dont show again flag in settings.
										if (dontShowAgainCheckBoxState.isDontShowAgain()) {
											SettingsManager.getInstance().setBool("markallasread.dontshow.dialog", true);
										}
									}
								});
							}
						}
					}
				}
			});
		}

		//Set the layout orientation based on device screen orientation.
		sectionHeaderView.setTag(R.id.TAG_LAYOUT_ORIENTATION, UiUtility.INSTANCE
				.getOrientation());

		SectionHeaderViewContainer viewContainer = (SectionHeaderViewContainer) sectionHeaderView
				.getTag(R.id.TAG_SECTION_HEADER_VIEW_CONTAINER);

		if (viewContainer == null) {
			// If no view holder exists, create a new one.
			viewContainer = new SectionHeaderViewContainer(sectionHeaderView);
			sectionHeaderView.setTag(
					R.id.TAG_SECTION_HEADER_VIEW_CONTAINER,
					viewContainer);
		}

		//Show Mark all as read.
		markAllReadImageView = (ImageView) sectionHeaderView.findViewById(R.id.image_mark_all_as_read);
		if (markAllReadImageView != null) {
			// The button shows only for a known pushed repository that has unread documents,
			// outside search headers.
			if (repository != null && repository.isPushed() && repository.getUnreadDocumentsCount() > 0 && !(sectionHeaderListItem instanceof SearchSectionHeaderListItem)) {
				markAllReadImageView.setVisibility(View.VISIBLE);
			}
			else {
				markAllReadImageView.setVisibility(View.GONE);
			}
			// add sectionHeaderListItem to markAllReadImageView, to get the repo id in onclick event
			markAllReadImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, sectionHeaderListItem);
		}

		//Calculate the unread documents count in pushed repository
		if (sectionHeaderListItem.getRepoType() == McmRepositoryType.PushedDocuments && !(sectionHeaderListItem instanceof SearchSectionHeaderListItem)) {
			int unreadObjectsCount = 0;

			if (repository != null) {
				// Every bind walks all groups and children, so the cost grows with the total item
				// count.
				int groupCount = getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					int childrenCount = getChildrenCount(i);
					for (int j = 0; j < childrenCount; j++) {
						RepositoryListItem listItem = getChild(i, j);
						McmObject object = listItem.getObject();
						if (object != null && object.getRepositoryId().equals(repository.getId())) {
							if (object instanceof McmDocument) {
								McmDocument doc = (McmDocument) object;
								if (doc.isRead() == false) {
									unreadObjectsCount++;
								}
							}
						}
					}
				}
				sectionHeaderListItem.setItemCount(unreadObjectsCount);
			}
		}

		// Update the list item props to the entire view holder.
		viewContainer.setSectionHeaderItems(sectionHeaderListItem);

		return sectionHeaderView;
	}

	/**
	 * Returns the child index of the first object with the given id.
	 *
	 * @param id
	 *            - the id to search for
	 * @return The index of the document list item, or -1 if the item does not exist.
	 */
	public int indexOfDocumentListItemWithId(final String id) {
		final int groupCount = getGroupCount();

		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				RepositoryListItem listItem = getChild(i, j);

				McmObject object = listItem.getObject();
				if (object != null && object.getId().equals(id)) {
					// The value is the position inside its group; the group index is not returned.
					// The same j can occur in several groups.
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the flat list position of the first object with the given id.
	 *
	 * @param id
	 *            - the id to search for
	 * @return The flat list position, or -1 if the item is not listed or its group is collapsed.
	 */
	private int flatPositionOfDocumentListItemWithId(final String id) {
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				McmObject object = getChild(i, j).getObject();
				if (object != null && object.getId().equals(id)) {
					return expandableListview.isGroupExpanded(i) ? expandableListview.getFlatListPosition(
							ExpandableListView.getPackedPositionForChild(i, j)) : -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Add a section header list item to the end of the list, if the list is not empty.
	 *
	 * @param sectionHeader
	 *            The section header to add.
	 */
	public void addSectionHeaderListItem(final SectionHeaderListItem sectionHeader) {
		// When the header list is null or empty, nothing is added, so this cannot add the first
		// header.
		if (sectionHeaderListItems != null && !sectionHeaderListItems.isEmpty()) {
			sectionHeaderListItems.add(sectionHeader);
		}
	}

	/**
	 * Remove a section header list item from the list.
	 *
	 * @param sectionHeader
	 *            The section header to remove.
	 */
	public void removeSectionHeaderListItem(
			final SectionHeaderListItem sectionHeader) {

		int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			SectionHeaderListItem sectionHeaderListItem = (SectionHeaderListItem) getGroup(i);
			// Every header with a matching id is removed, not only the first. Only the header list
			// changes; repositoryItemsMap keeps the entry for the removed header.
			if (sectionHeaderListItem != null && sectionHeaderListItem.getId().equals(sectionHeader.getId())) {
				sectionHeaderListItems.remove(i);
				// Stay on the same index and shrink the bound after removing.
				i--;
				groupCount--;
			}
		}
	}

	/**
	 * Add a document list item to the list, or update it if it is already listed.
	 *
	 *
	 * @param mcmObject
	 *            The object to add.
	 */
	public void addDocumentListItem(final McmObject mcmObject) {

		// Objects pending deletion are ignored entirely.
		if (!mcmObject.isDeletePending()) {
			final RepositoryListItem item = RepositoryListItem.newRepositoryListItem(mcmObject);
			int documentListItemIndex = 0;
			int sectionHeaderListItemIndex = 0;
			// Each non-empty group overwrites documentListItemIndex, so the last non-empty group
			// decides. With no non-empty groups, the index stays 0 and the object goes to
			// updateDocumentListItem.
			final int groupCount = getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				int childrenCount = getChildrenCount(i);
				// Only the first child of each group is compared.
				if (childrenCount > 0) {
					RepositoryListItem listItem = getChild(i, 0);

					McmObject object = listItem.getObject();
					final String id = mcmObject.getId();
					if (object != null && object.getId().equals(id)) {
						documentListItemIndex = 0;
						sectionHeaderListItemIndex = i;
					}
					else {
						documentListItemIndex = -1;
					}
				}
			}
			if (documentListItemIndex == -1) {
				repositoryItemsMap.get(sectionHeaderListItems.get(sectionHeaderListItemIndex)).add(item);
			}
			else {
				// The return value is not used. When no listed item matches, nothing changes.
				updateDocumentListItem(mcmObject);
			}
		}
	}

	/**
	 * Update document list item in the list with mcmobject.
	 *
	 * @param mcmObject
	 *            The object to update.
	 */
	public boolean updateDocumentListItem(final McmObject mcmObject) {
		RepositoryListItem item = getItemByMcmObjectId(mcmObject);
		boolean returnValue = false;
		if (item != null) {
			returnValue = true;
			item.setObject(mcmObject);
		}
		return returnValue;
	}

	/**
	 * Remove a document list item from the list.
	 *
	 * @param mcmObject
	 *            The object to remove.
	 */
	public void removeDocumentListItem(final McmObject mcmObject) {

		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				RepositoryListItem listItem = getChild(i, j);
				McmObject object = listItem.getObject();
				if (object != null && object.getId().equals(mcmObject.getId())) {
					// After one removal the inner loop stops, because later indices in that group
					// have shifted. Other groups are still searched.
					repositoryItemsMap.get(sectionHeaderListItems.get(i)).remove(j);
					break;
				}
			}
		}
	}

	/**
	 * Get a RepositoryListItem based on the id of a McmObject.
	 *
	 * @param mcmObject
	 *            The object used to search the list.
	 * @return A RepositoryListItem based on the McmObject id.
	 */
	public RepositoryListItem getItemByMcmObjectId(final McmObject mcmObject) {
		RepositoryListItem retListItem = null;
		RepositoryListItem listItem;
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				listItem = getChild(i, j);
				McmObject object = listItem.getObject();
				if (null != object && object.getId().equals(mcmObject.getId())) {
					retListItem = repositoryItemsMap.get(sectionHeaderListItems.get(i)).get(j);
					// The break leaves only the inner loop, so a match in a later group replaces
					// one found in an earlier group.
					break;
				}
			}
		}
		// Only if no item matches by id, the search falls back to the version series id, and only
		// for documents that have one.
		if (retListItem == null && mcmObject instanceof McmDocument
				&& ((McmDocument)mcmObject).getVersionSeriesId() != null) {
			retListItem = getItemByMcmObjectVersionId(((McmDocument)mcmObject).getVersionSeriesId());
		}
		return retListItem;
	}

	/**
	 * Get a RepositoryListItem based on the version id of a document.
	 *
	 * @param id
	 *            The version series id used to search the list.
	 * @return A RepositoryListItem based on the version series id.
	 */
	public RepositoryListItem getItemByMcmObjectVersionId(final String id) {

		RepositoryListItem listItem;
		RepositoryListItem retListItem = null;
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				listItem = getChild(i, j);
				McmObject object = listItem.getObject();
				// Documents whose isPWC() is true are skipped, and the first match over all groups
				// is returned.
				if (object != null && object instanceof McmDocument && !((McmDocument)object).isPWC()
						&& id.equals(((McmDocument)object).getVersionSeriesId())) {
					retListItem = repositoryItemsMap.get(sectionHeaderListItems.get(i)).get(j);
					return retListItem;
				}
			}
		}
		return retListItem;
	}

	/**
	 * Get a list of McmObject's represented by the list items in the list and which are selected.
	 *
	 * @return A list of McmObject's represented by the list items in the list and which are selected.
	 */
	public ArrayList<McmObject> getSelectedObjects() {

		RepositoryListItem listItem;
		ArrayList<McmObject> list = new ArrayList<McmObject>();
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				listItem = getChild(i, j);
				if (listItem.isSelected()) {
					list.add(listItem.getObject());
				}
			}
		}
		return list;
	}

	/**
	 * Get a list of RepositoryListItem's and which are selected.
	 *
	 * @return A list of RepositoryListItem's of selected.
	 */
	public ArrayList<RepositoryListItem> getSelectedListItems() {

		RepositoryListItem listItem;
		ArrayList<RepositoryListItem> list = new ArrayList<RepositoryListItem>();
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				listItem = getChild(i, j);
				if (listItem.isSelected()) {
					list.add(listItem);
				}
			}
		}
		return list;
	}

	/**
	 * Unselect the selected items.
	 *
	 * @return An empty list.
	 */
	public ArrayList<McmObject> removeAllSelections() {
		ArrayList<McmObject> list = new ArrayList<McmObject>();
		ArrayList<RepositoryListItem> selectedItems = getSelectedListItems();
		for (RepositoryListItem repositoryListItem : selectedItems) {
			repositoryListItem.setSelected(false);
		}
		return list;
	}

	/**
	 * Get all the repository list items present in the list.
	 * @return all the repository list items present in the list.
	 */
	public ArrayList<RepositoryListItem> getAllRepositoryListItems() {

		RepositoryListItem listItem;
		ArrayList<RepositoryListItem> list = new ArrayList<RepositoryListItem>();
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			// Each header is followed by its children, in group order.
			listItem = getGroup(i);
			list.add(listItem);
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				listItem = getChild(i, j);
				list.add(listItem);
			}
		}
		return list;
	}

	/**
	 * Get a flag indicating if items in the list have been selected.
	 *
	 * @return A flag indicating if items in the list have been selected.
	 */
	public boolean areItemsSelected() {

		RepositoryListItem listItem;
		final int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			int childrenCount = getChildrenCount(i);
			for (int j = 0; j < childrenCount; j++) {
				listItem = getChild(i, j);

				if (listItem.isSelected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tell ListView to refresh a particular row in the list.
	 *
	 * @param objectId
	 *            The id of the object whose row is refreshed.
	 */
	public void refreshRow(final String objectId) {
		final int position = flatPositionOfDocumentListItemWithId(objectId);
		if (position != -1) {
			UiUtility.INSTANCE.refreshListViewRow(expandableListview, position);
		}
	}

	/**
     * Sorts the lists items with the given sort type.
     *
	 * @param sortType
	 *            The sorting type.
	 * @param sortOrder
	 *            Flag for sort order.
	 */
	public void sortPushedAndSyncedListItems(final SortingCriteriaEnum sortType, final boolean sortOrder) {

		List<RepositoryListItem> repositoryListItems = getAllRepositoryListItems();

		final RepositoryListItemsFilterByRepositoryNames repositoryListItemsFilterByRepositoryNames
		= new RepositoryListItemsFilterByRepositoryNames();
		final Map<SectionHeaderListItem, List<RepositoryListItem>> groupedRepositoryListItemsMap =
		repositoryListItemsFilterByRepositoryNames.groupRepositoryListItemsByRepositoryNames(repositoryListItems);

		List<RepositoryListItem> sortedRepositoryListItems;
		List<SectionHeaderListItem> sectionHeaderListItemsList = new ArrayList<>();
		// The lists are cleared only after the grouped map was built from them, so the items
		// survive the rebuild.
		sectionHeaderListItems.clear();
		repositoryItemsMap.clear();

		// Traverse through the map.
		for (Map.Entry<SectionHeaderListItem, List<RepositoryListItem>> mapEntry : groupedRepositoryListItemsMap.entrySet()) {

			final SectionHeaderListItem sectionHeaderListItemMapKey = mapEntry.getKey(); // key of HashMap
			final List<RepositoryListItem> repositoryItemslistMapValue = mapEntry.getValue(); // value of HashMap

			// Sort (pushed and synced) Repository List Items
			sortedRepositoryListItems = sortRepositoryListItemsForEachRepository(sortType, sortOrder, repositoryItemslistMapValue);

			int i = 0;

			// Add the repositories which are headers to the list.
			sectionHeaderListItems.add(i, sectionHeaderListItemMapKey);

			// Map the header to its sorted list items.
			repositoryItemsMap.put(sectionHeaderListItems.get(i),
					sortedRepositoryListItems);

			i++;

		}
		notifyDataSetChanged();
	}

	/**
	 * A list of RepositoryListItems is sorted using the sort type.
	 *
	 * @param sortType
	 *            The sorting type.
	 * @param sortOrder
	 *            Flag for sort order.
	 * @param repositoryItems
	 *            This is the list of RepositoryListItems.
	 * @return The sorted repositoryListitems.
	 */
	private List<RepositoryListItem> sortRepositoryListItemsForEachRepository(final SortingCriteriaEnum sortType, final boolean sortOrder, final List<RepositoryListItem> repositoryItems) {

		// A null or empty list is returned unchanged. Otherwise the passed list is sorted in place
		// and returned. A sort type not listed leaves the order as it is.
		if (repositoryItems != null && repositoryItems.size() > 0) {
			switch (sortType) {
			case NAME:
				Collections.sort(repositoryItems, new RepositoryListItem.RepositoryListItemComparatorName(sortOrder));
				break;
			case MODIFICATION_DATE:
				Collections.sort(repositoryItems, new RepositoryListItem.RepositoryListItemComparatorBasedOnModifiedDate(sortOrder));
				break;
			case CREATION_DATE:
				Collections.sort(repositoryItems, new RepositoryListItem.RepositoryListItemComparatorBasedOnDate(sortOrder));
				break;
			case SIZE:
				Collections.sort(repositoryItems, new RepositoryListItem.RepositoryListItemComparatorBasedOnSize(sortOrder));
				break;
			case TYPE:
				Collections.sort(repositoryItems, new RepositoryListItem.RepositoryListItemComparatorBasedOnMimeType(sortOrder));
				break;
			default:
				break;
			}
		}
		return repositoryItems;
	}

	/**
	 * Responds to the DocumentDownloadStatusEvent.
	 *
	 * @param event
	 *            The event to respond to.
	 */
	public void onDocumentDownloadStatus(final DocumentDownloadStatusEvent event) {
		if (expandableListview != null) {
			final String documentId = event.getDocumentId();
			final McmDocument document = event.getDocument();
			final int index = indexOfDocumentListItemWithId(documentId);
			// An index of -1 means the document is not listed here. Only a virus-found failure
			// still gets a toast. Every other status for an unlisted document is dropped.
			if (index == -1) {
				if (event.getStatus().equals(TransferStatus.FailedVirusFound)){
					final String name = event.getDocument().getName();
					// The document name fills both format arguments of the message string.
					Toast.makeText(
							context,
							context.getResources()
							.getString(R.string.error_virus_found,name,name), Toast.LENGTH_LONG).show();
				}
			}
			else {

				RepositoryListItem itemByMcmObjectId = getItemByMcmObjectId(document);
				final DocumentListItem listItem =  (itemByMcmObjectId instanceof DocumentListItem)? (DocumentListItem) itemByMcmObjectId : null;
				// The list view only holds child views for rows on screen, so the row index is
				// shifted by the first visible position. For example, index 12 with first visible
				// position 10 gives child 2. A null view means the row is scrolled off, and
				// nothing is redrawn.
				final int position = flatPositionOfDocumentListItemWithId(documentId);
				final View view = position == -1 ? null
						: expandableListview.getChildAt(position - expandableListview.getFirstVisiblePosition());
				if (view != null) {
					DocumentViewContainer viewContainer = (DocumentViewContainer)
							view.getTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER);
					if (viewContainer != null) {
						viewContainer.updateDownloadBarUi(listItem, event.getStatus(), event.getCompletedBytes(), event.getDirection());
					}
				}
			}
		}
	}

	/**
	 * Get the activity context for this list adapter.
	 *
	 * @return The activity context for this list adapter.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Handle click events on download icon.
	 */
	@Override
	public void onClick(final View v) {
		// The tag must hold a DocumentListItem whose object is an McmDocument, or the casts fail.
		DocumentListItem documentListItem = (DocumentListItem) v.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
		if (documentListItem != null) {
			logger.info("[USER INTERACTION] {} download cancelled.", documentListItem.getObject().getName());
			McmDocument document = (McmDocument) documentListItem.getObject();
			document.requestDownloadCancel();
		}

		DocumentViewContainer documentViewContainer = (DocumentViewContainer)v.getTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER);
		if (documentViewContainer != null) {
			// The download bar is reset to Cancelled with 0 bytes even when the view has no list
			// item tag.
			documentViewContainer.updateDownloadBarUi(documentListItem, TransferStatus.Cancelled, 0L, TransferDirection.download);
		}
	}
}
