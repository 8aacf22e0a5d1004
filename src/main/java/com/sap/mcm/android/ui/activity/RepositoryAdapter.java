package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.SearchResultsData;
import com.sap.mcm.android.ui.activity.sorting.SortController;
import com.sap.mcm.android.ui.activity.sorting.SortState;
import com.sap.mcm.android.ui.activity.sorting.SortingCriteriaEnum;
import com.sap.mcm.android.util.UiUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;

/**
 * Adapter to render a list of repository items (via a ListView) e.g. folders and documents. It
 * supports different view types i.e. folder, document, and section headers. It implements
 * OnClickListener that handles other button click events within item like "Cancel" for downloads.
 */
public class RepositoryAdapter extends ArrayAdapter<RepositoryListItem>
        implements OnStateChangeListener, View.OnClickListener {

    /**
     * This interface is used to give callbacks to register the selection changes.
     */
    public interface RepositoryAdapterListener {

        /**
         * The callback method to be called when the user checks or unchecks an item in the list
         * 
         * @param listItem The list item whose selection changed.
         */
        void onListItemSelectionChange(RepositoryListItem listItem);

        /**
         * Method to get the search hits along with facets
         * 
         * @return {@link SearchResultsData}
         */
        SearchResultsData getSearchResult();
    }

    private final LayoutInflater layoutInflater;
    private final RepositoryAdapterListener listener;
    private ListView listView;
    private final McmRepositoryType repositoryType;
    private static final Logger logger = LogManager.getLogger(RepositoryAdapter.class);
    /**
     * Android requires view types in the range 0 to getViewTypeCount() - 1, so these four values
     * must stay in 0..3 and VIEW_TYPE_COUNT must be raised if a type is added.
     */
    private static final int VIEW_TYPE_FOLDER = 1;
    private static final int VIEW_TYPE_SECTION_HEADER = 0;
    private static final int VIEW_TYPE_DOCUMENT_LANDSCAPE = 2;
    private static final int VIEW_TYPE_DOCUMENT_PORTRAIT = 3;
    private static final int VIEW_TYPE_COUNT = 4;

    /**
     * Creates a new RepositoryAdapter instance
     * 
     * @param context The context
     * @param listener The listener to interact with the UI
     * @param repositoryType The repository type for which this adapter is being created
     */
    public RepositoryAdapter(Context context, RepositoryAdapterListener listener,
            McmRepositoryType repositoryType) {
        // Resource id 0 because every row is inflated by this adapter's own getView, so
        // ArrayAdapter's default row creation is never used.
        super(context, 0);
        this.listener = listener;
        this.repositoryType = repositoryType;
        layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Get the repository type this adapter was created for
     * 
     * @return repository type
     */
    public McmRepositoryType getRepositoryType() {
        return repositoryType;
    }

    @Override
    public void add(RepositoryListItem object) {
        // No filtering here either; addMcmObject checks delete-pending and duplicate ids before
        // calling this.
        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends RepositoryListItem> collection) {
        // Items are filtered into a new list and then passed to one super.addAll call. The
        // caller's collection is left unchanged.
        final List<RepositoryListItem> copy = new ArrayList<RepositoryListItem>();

        for (final RepositoryListItem repositoryListItem : collection) {

            if (repositoryListItem == null) {
                continue;
            }
            McmObject object = repositoryListItem.getObject();

            // Null entries are dropped. Items without an object, such as section headers, are
            // kept. Items whose object is pending deletion are dropped.
            if (object == null || !object.isDeletePending()) {
                copy.add(repositoryListItem);
            }
        }

        super.addAll(copy);
    }

    @Override
    public void addAll(RepositoryListItem... items) {
        super.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Parent needs to be set once
        if (listView == null)
            listView = (ListView) parent;

        // The list view is captured from the first render; refreshRow and onDocumentDownloadStatus
        // rely on it and do nothing useful until then.
        View view = null;
        RepositoryListItem repositoryListItem = getItem(position);
        if (repositoryListItem instanceof SectionHeaderListItem) {
            SectionHeaderListItem sectionHeaderListItem = (SectionHeaderListItem) repositoryListItem;
            view = getSectionHeaderView(convertView, sectionHeaderListItem);
        } else {
            // Every non-header item is assumed to carry a non-null object.
            McmObject object = repositoryListItem.getObject();
            McmObjectType objectType = object.getObjectType();

            logger.debug("List item at position {} is being rendered: {}", position,
                    object.getName());
            switch (objectType) {
                case Document:
                    view = getDocumentView(convertView, (DocumentListItem) repositoryListItem);
                    break;
                case Folder:
                    McmFolder folder = (McmFolder) object;
                    boolean isPublicFolder = false;
                    // A folder with no repository is treated as not public.
                    if (folder.getRepository() != null) {
                        isPublicFolder =
                                folder.getRepository().getRepositoryType()
                                        .equals(McmRepositoryType.PublicDocuments);
                    }
                    // In case of folder view we don't reuse the public or personal shares view.
                    if (isPublicFolder) {
                        // Public folders get a null convertView so the shared-folder layout is
                        // inflated. getFolderView ignores convertView in both branches, so a fresh
                        // view is built either way.
                        view =
                                getFolderView(null, (FolderListItem) repositoryListItem,
                                        isPublicFolder, folder.isPublicShare());
                    } else {
                        view =
                                getFolderView(convertView, (FolderListItem) repositoryListItem,
                                        isPublicFolder, folder.isPublicShare());
                    }
                    break;
                default:
                    // nothing will be returned in this case.
                    break;
            }
        }

        return view;

    }

    private View getSectionHeaderView(View convertView,
            SectionHeaderListItem sectionHeaderListItem) {
        View view = null;
        if (sectionHeaderListItem instanceof HeaderListItem) {
            // A new header view is inflated on every call; convertView is not reused.
            view = layoutInflater.inflate(R.layout.item_search_section_header, null);
            // The orientation the row was built in is stored on the view itself.
            view.setTag(R.id.TAG_LAYOUT_ORIENTATION, UiUtility.INSTANCE.getOrientation());
            SectionHeaderViewContainer viewContainer =
                    (SectionHeaderViewContainer) view
                            .getTag(R.id.TAG_SECTION_HEADER_VIEW_CONTAINER);

            if (viewContainer == null) {
                viewContainer = new SectionHeaderViewContainer(view);
                view.setTag(R.id.TAG_SECTION_HEADER_VIEW_CONTAINER, viewContainer);
            }

            viewContainer.setSectionHeaderItems(sectionHeaderListItem);
        }
        return view;

    }

    @Override
    public int getItemViewType(int position) {
        RepositoryListItem listItem = getItem(position);

        // Could be a section header list item, folder item or document.
        if (listItem instanceof SectionHeaderListItem) {
            return VIEW_TYPE_SECTION_HEADER;
        } else {
            // At this point we know that the list item represents a McmObject
            McmObject object = listItem.getObject();
            // Documents get separate view types per orientation, so a row built in one orientation
            // is not handed back as convertView in the other.
            McmObjectType objectType = object.getObjectType();

            switch (objectType) {
                case Document:
                    if (UiUtility.INSTANCE.isLandscape()) {
                        return VIEW_TYPE_DOCUMENT_LANDSCAPE;
                    } else {
                        return VIEW_TYPE_DOCUMENT_PORTRAIT;
                    }
                case Folder:
                    return VIEW_TYPE_FOLDER;
                default:
                    logger.error("getItemViewType returning default value");
                    break;
            }
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Returns all selected MCM objects from ListView
     * 
     * @return array list of selected MCM objects
     */
    public ArrayList<McmObject> getSelectedObjects() {
        ArrayList<McmObject> selectedMcmObjects = new ArrayList<McmObject>();
        int count = getCount();

        for (int i = 0; i < count; i++) {
            RepositoryListItem repositoryListItem = getItem(i);
            if (repositoryListItem.isSelected()) {
                selectedMcmObjects.add(repositoryListItem.getObject());
            }
        }

        return selectedMcmObjects;
    }

    public ArrayList<RepositoryListItem> getSelectedListItems() {
        ArrayList<RepositoryListItem> selectedRepositoryListItems =
                new ArrayList<RepositoryListItem>();
        int count = getCount();

        for (int i = 0; i < count; i++) {
            RepositoryListItem repositoryListItem = getItem(i);
            if (repositoryListItem.isSelected()) {
                selectedRepositoryListItems.add(repositoryListItem);
            }
        }

        return selectedRepositoryListItems;
    }

    /**
     * Unmark all selected list items
     * 
     * @return an empty list
     */
    public ArrayList<McmObject> removeAllSelections() {
        // Selection flags are cleared on the items only; this method does not notify the adapter,
        // so rows show the change on their next render. The returned list is always new and empty.
        ArrayList<McmObject> selectedObjects = new ArrayList<McmObject>();

        ArrayList<RepositoryListItem> selectedListItems = getSelectedListItems();
        for (RepositoryListItem listItem : selectedListItems) {
            listItem.setSelected(false);
        }

        return selectedObjects;
    }

    public ArrayList<RepositoryListItem> getAllRepositoryListItems() {
        ArrayList<RepositoryListItem> repositoryListItems = new ArrayList<RepositoryListItem>();

        int count = getCount();
        for (int i = 0; i < count; i++) {
            RepositoryListItem repositoryListItem = getItem(i);
            repositoryListItems.add(repositoryListItem);
        }

        return repositoryListItems;
    }

    /**
     * Returns true if minimum of one item is getting selected in repository list .
     * 
     * @return true or false
     */

    public boolean areItemsSelected() {
        boolean result = false;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            RepositoryListItem repositoryListItem = getItem(i);
            if (repositoryListItem.isSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns RepositoryListItem by McmObject id.
     * 
     * @return RepositoryListItem or null if no item found
     */
    public RepositoryListItem getItemByMcmObjectId(String objectId) {
        // Matches on object id only, so section headers (no object) are never returned.
        int position = indexOfObjectWithId(objectId);
        return position == -1 ? null : getItem(position);
    }

    /**
     * Returns RepositoryListItem by property version id.
     * 
     * @return RepositoryListItem or null if no item found
     */
    public RepositoryListItem getItemByMcmObjectVersionId(String objectVersionId) {
        int position = indexOfObjectWithVersionId(objectVersionId);
        return position == -1 ? null : getItem(position);
    }

    /**
     * Returns index of the non-PWC document with the given version series id or -1
     * 
     * @param objectVersionId version series id
     * @return position in the list or -1
     */
    private int indexOfObjectWithVersionId(String objectVersionId) {
        int position = -1;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            RepositoryListItem repositoryListItem = getItem(i);
            McmObject object = repositoryListItem.getObject();
            if (object != null && object instanceof McmDocument) {
                if (((McmDocument) object).isPWC()) {
                    continue;
                }
                if (((McmDocument) object).getVersionSeriesId() != null
                        && ((McmDocument) object).getVersionSeriesId().equals(objectVersionId)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Adds all as list items to this adapter. Objects pending deletion or already in the list are
     * not added.
     * 
     * @param mcmObjects iterable
     */
    public void addAllMcmObjectsAsListItems(Iterable<McmObject> mcmObjects) {
        // Duplicate checking is against a snapshot of the items already in the adapter. Repeated
        // ids within mcmObjects itself are not filtered against each other.
        ArrayList<RepositoryListItem> listItemsToAdd = new ArrayList<RepositoryListItem>();
        ArrayList<RepositoryListItem> listItems = getAllRepositoryListItems();
        for (McmObject mcmObject : mcmObjects) {
            if (!mcmObject.isDeletePending()) {
                boolean isAlreadyThere = false;
                for (RepositoryListItem listItem : listItems) {
                    // We do not want to compare RepositoryListItems of
                    // SectionHeaderListItem type
                    if (!(listItem instanceof SectionHeaderListItem)) {
                        if (listItem.getObject().getId().equals(mcmObject.getId())) {
                            isAlreadyThere = true;
                            break;
                        }
                    }
                }

                if (!isAlreadyThere) {
                    listItemsToAdd.add(RepositoryListItem.newRepositoryListItem(mcmObject));
                }
            }
        }
        // Goes through the filtering addAll, which drops delete-pending objects again.
        addAll(listItemsToAdd);
    }

    /**
     * Adds all as search list items to this adapter. Objects pending deletion or already in the
     * list are not added.
     * 
     * @param mcmObjects iterable
     */
    public void addAllMcmObjectsAsSearchListItems(Iterable<McmObject> mcmObjects) {
        ArrayList<RepositoryListItem> listItemsToAdd = new ArrayList<RepositoryListItem>();
        ArrayList<RepositoryListItem> listItems = getAllRepositoryListItems();
        for (McmObject mcmObject : mcmObjects) {
            if (!mcmObject.isDeletePending()) {
                boolean isAlreadyThere = false;
                for (RepositoryListItem listItem : listItems) {
                    // We do not want to compare RepositoryListItems of
                    // SectionHeaderListItem type
                    if (!(listItem instanceof SectionHeaderListItem)) {
                        if (listItem.getObject().getId().equals(mcmObject.getId())) {
                            isAlreadyThere = true;
                            break;
                        }
                    }
                }

                if (!isAlreadyThere) {
                    // Search items use the search factory so their rows show the parent folder
                    // name and use the extended height.
                    listItemsToAdd.add(SearchFolderListItem.newSearchRepositoryListItem(mcmObject));
                }
            }
        }
        addAll(listItemsToAdd);
    }

    /**
     * Adds a new list item to this adapter.
     */
    public void addMcmObject(McmObject mcmObject) {
        // A delete-pending object is neither added nor used to update an existing row.
        if (!mcmObject.isDeletePending()) {
            RepositoryListItem listItem = RepositoryListItem.newRepositoryListItem(mcmObject);
            // An object whose id is already listed replaces the existing row's object instead of
            // adding a second row.
            if (indexOfObjectWithId(mcmObject.getId()) == -1) {
                add(listItem);
            } else {
                updateMcmObject(mcmObject);
            }
        }
    }

    /**
     * Removes corresponding list item.
     * 
     * @param mcmObject
     * @return true if the list item was found and removed
     */
    public boolean removeMcmObject(McmObject mcmObject) {
        boolean result = false;
        RepositoryListItem listItem = getItemByMcmObjectId(mcmObject.getId());
        if (listItem != null) {
            remove(listItem);
            result = true;
        }
        return result;
    }

    /**
     * The list is NOT redrawn. The item has to be refreshed by calling refreshRow.
     * 
     * @param mcmObject
     * @return true if list item was found and updated
     */
    public boolean updateMcmObject(McmObject mcmObject) {
        RepositoryListItem listItem = getItemByMcmObjectId(mcmObject.getId());
        // If no row has this id, a document can still match a row of the same version series. That
        // row's object is then replaced, for example by a new version that has a different id.
        if (listItem == null && mcmObject instanceof McmDocument) {
            if (((McmDocument) mcmObject).getVersionSeriesId() != null) {
                // Fall back to the list item of the same version series.
                listItem =
                        getItemByMcmObjectVersionId(((McmDocument) mcmObject).getVersionSeriesId());
            }
        }

        if (listItem != null) {
            listItem.setObject(mcmObject);
            return true;
        }

        logger.info("Document {} might moved", mcmObject.getName());
        // Reached only when neither lookup matched. addMcmObject then finds no row with this id
        // and adds it, unless it is delete-pending, so the two methods do not call each other in a
        // loop.
        addMcmObject(mcmObject);
        return false;
    }

    /**
     * Refreshes the listView row that belongs to the given object id.
     * 
     * @param mcmObjectId
     */
    public void refreshRow(String mcmObjectId) {
        int position = indexOfObjectWithId(mcmObjectId);
        // An unknown id, or a list not drawn yet, is ignored.
        if (position != -1 && listView != null) {
            UiUtility.INSTANCE.refreshListViewRow(listView, position);
        }
    }

    /**
     * Updates the download bar of the affected document row, or shows a toast if a virus was found
     * in a document that is not in the list.
     * 
     * @param documentDownloadStatusEvent the download status event
     */
    public void onDocumentDownloadStatus(DocumentDownloadStatusEvent documentDownloadStatusEvent) {
        // No list view has been rendered yet
        if (listView == null) {
            return;
        }
        int position = indexOfObjectWithId(documentDownloadStatusEvent.getDocumentId());
        if (position == -1) {
            // For documents not in the list, only a virus-found failure is reported, as a toast.
            // Other statuses are dropped.
            if (documentDownloadStatusEvent.getStatus().equals(TransferStatus.FailedVirusFound)) {
                final String documentName = documentDownloadStatusEvent.getDocument().getName();
                Toast.makeText(
                        getContext(),
                        getContext().getResources().getString(R.string.error_virus_found,
                                documentName, documentName), Toast.LENGTH_LONG).show();
            }
        } else {
            // Any row whose object id matches a download event is assumed to be a
            // DocumentListItem.
            DocumentListItem documentListItem = (DocumentListItem) getItem(position);
            // Updating the UI for that document
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // Child views are indexed from the first visible row: position 12 with first visible
            // position 10 gives child 2. Rows scrolled off screen give null.
            View findViewById = listView.getChildAt(position - firstVisiblePosition);
            // Only visible rows have a child view.
            if (findViewById != null) {
                DocumentViewContainer viewContainer =
                        (DocumentViewContainer) findViewById
                                .getTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER);
                if (viewContainer != null) {
                    viewContainer.updateDownloadBarUi(documentListItem,
                            documentDownloadStatusEvent.getStatus(),
                            documentDownloadStatusEvent.getCompletedBytes(),
                            documentDownloadStatusEvent.getDirection());
                }
            }
        }
    }

    @Override
    public boolean onStateChanged(ImageView imageView) {
        RepositoryListItem repositoryListItem =
                (RepositoryListItem) imageView.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);

        boolean oldState = repositoryListItem.isSelected();
        // Toggles the current selection.
        boolean newState = oldState ? false : true;

        logger.info("[USER INTERACTION] {} list item {}.", newState ? "Selected" : "Unselected",
                repositoryListItem.getObject().getName());
        repositoryListItem.setSelected(newState);
        // The listener is called after the flag is set, so it sees the new state.
        listener.onListItemSelectionChange(repositoryListItem);
        return newState;
    }

    @Override
    public void onClick(View v) {
        // The cancel control carries both the list item and the row's view container as keyed
        // tags.
        DocumentListItem documentListItem =
                (DocumentListItem) v.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
        if (documentListItem != null) {
            logger.info("[USER INTERACTION] {} download cancelled.", documentListItem.getObject()
                    .getName());
            McmDocument document = (McmDocument) documentListItem.getObject();
            // Cancellation is requested on the document model. The bar below is then shown as
            // cancelled with 0 completed bytes without waiting for a download event.
            document.requestDownloadCancel();
        }
        DocumentViewContainer viewContainer =
                (DocumentViewContainer) v.getTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER);
        if (viewContainer != null) {
            viewContainer.updateDownloadBarUi(documentListItem, TransferStatus.Cancelled, 0L,
                    TransferDirection.download);
        }
    }

    /**
     * Get a view representing the given folder item.
     * 
     * @param convertView Not reused; a new view is always inflated.
     * @param folderListItem The folder list item for which you want to get a view.
     * @return A view responding to the given folder list item.
     */
    private View getFolderView(View convertView, FolderListItem folderListItem,
            boolean isPublicFolder, boolean isSharedFolder) {
        View view;

        if (isPublicFolder) {
            view = layoutInflater.inflate(R.layout.item_shared_folder, null);
        } else {
            view = layoutInflater.inflate(R.layout.item_folder, null);
        }
        view.setTag(R.id.TAG_LAYOUT_ORIENTATION, UiUtility.INSTANCE.getOrientation());
        // Default row size is set first; showParentFolderNameIfSearchEnabled may then override the
        // height for search items, so this order matters.
        view.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

        FolderViewContainer viewContainer =
                (FolderViewContainer) view.getTag(R.id.TAG_FOLDER_VIEW_CONTAINER);

        if (viewContainer == null) {
            viewContainer = new FolderViewContainer(this, view);
            view.setTag(R.id.TAG_FOLDER_VIEW_CONTAINER, viewContainer);
        }

        showParentFolderNameIfSearchEnabled(folderListItem, view);
        viewContainer.setFolderItems(folderListItem);

        return view;
    }

    /**
     * Shows the parent folder name in the list item view if it is a search result.
     * 
     * @param repositoryListItem folder or document list item
     * @param view
     */
    private void showParentFolderNameIfSearchEnabled(RepositoryListItem repositoryListItem,
            View view) {
        // Search results show the parent folder name and take the extended row height to fit it.
        // Other rows use GONE, so no space is kept for the hidden name.
        if (repositoryListItem instanceof SearchFolderListItem
                || repositoryListItem instanceof SearchDocumentListItem) {
            view.findViewById(R.id.text_parent_name).setVisibility(View.VISIBLE);
            view.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, getContext().getResources()
                            .getDimensionPixelSize(R.dimen.item_extended_height)));
        } else {
            view.findViewById(R.id.text_parent_name).setVisibility(View.GONE);
        }
    }

    /**
     * Get a view representing the given document item.
     * 
     * @param convertView Not reused; a new view is always inflated.
     * @param documentListItem The document item for which you want to get a view.
     * @return A view responding to the given document item.
     */
    View getDocumentView(View convertView, DocumentListItem documentListItem) {
        View view = layoutInflater.inflate(R.layout.item_document, null);
        // As in getFolderView, the fixed item height is set before
        // showParentFolderNameIfSearchEnabled so that search rows can replace it.
        view.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, getContext().getResources()
                        .getDimensionPixelSize(R.dimen.item_height)));
        view.setTag(R.id.TAG_LAYOUT_ORIENTATION, UiUtility.INSTANCE.getOrientation());

        showParentFolderNameIfSearchEnabled(documentListItem, view);

        DocumentViewContainer viewContainer =
                (DocumentViewContainer) view.getTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER);

        if (viewContainer == null) {
            viewContainer = new DocumentViewContainer(this, view);
            view.setTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER, viewContainer);
        }

        viewContainer.setDocumentItems(documentListItem);

        return view;
    }

    /**
     * Sort the repository items in ascending order alphabetically
     */
    public void sort() {
        // Default order is by name, ascending.
        sort(new RepositoryListItem.RepositoryListItemComparatorName(true));
    }

    /**
     * Sort the repository items by sort type and sort order passed.
     */
    public void sort(SortingCriteriaEnum sortType, boolean sortOrderAccending) {
        // Each criterion is checked independently; a sort type matching none of them leaves the
        // order unchanged.
        if (sortType.equals(SortingCriteriaEnum.NAME))
            sort(new RepositoryListItem.RepositoryListItemComparatorName(sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.MODIFICATION_DATE))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnModifiedDate(
                    sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.CREATION_DATE))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnDate(sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.SIZE))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnSize(sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.TYPE))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnMimeType(
                    sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.PUBLIC_LINK))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnPublicLink(
                    sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.EXPIRATION_DATE))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnExpirationDate(
                    sortOrderAccending));
        if (sortType.equals(SortingCriteriaEnum.OWNER))
            sort(new RepositoryListItem.RepositoryListItemComparatorBasedOnSharedOwnerName(
                    sortOrderAccending));
    }

    /**
     * Returns index of McmObject id or -1
     * 
     * @param objectId object id
     * @return position in the list or -1
     */
    private int indexOfObjectWithId(String objectId) {
        int position = -1;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            RepositoryListItem repositoryListItem = getItem(i);
            McmObject object = repositoryListItem.getObject();
            // Items with no object are skipped; the first matching position wins.
            if (object != null && object.getId().equals(objectId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Apply sorting to list at the top of folder stack.
     * 
     * @param folderStack
     * @param rootView
     * @param context
     */
    public void applySortingToTopFolderStackItem(Stack<FolderStackItem> folderStack, View rootView,
            Activity context) {
        // An empty stack leaves sorting and order untouched.
        if (!folderStack.isEmpty()) {
            final FolderStackItem folderStackItem = folderStack.peek();
            McmFolder originalFolder = folderStackItem.getFolder();
            SortState originalSortState = folderStackItem.getSortState();
            // The folder on top of the stack must have a repository here, unlike in getView where
            // a missing repository is tolerated.
            McmRepositoryType repositoryType =
                    originalFolder.getRepository().getRepositoryType();
            SortController sortController =
                    SortController.getInstance(repositoryType, originalFolder,
                            folderStackItem.getSortState());
            // Sorting controls are enabled for the top folder's saved sort state before the list
            // is reordered with that same state.
            sortController.enableSorting(rootView, this, context);
            sort(originalSortState.getSortType(), originalSortState.getSortOrderIsAscending());
        }
    }
}
