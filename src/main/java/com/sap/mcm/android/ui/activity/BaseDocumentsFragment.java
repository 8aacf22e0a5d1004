/*
 * Shows the synchronized documents of several repositories as an expandable list, with one section
 * header per repository. It adds search, sorting, a multi-select action mode and pull-to-refresh,
 * while subclasses decide which repositories and documents belong and supply the labels. onCreate
 * inflates the layout once and starts UpdateListViewWithDocuments. That task's background step,
 * getUpdatedDocuments, builds a flat header-then-documents list; its onPostExecute groups that
 * list, creates the adapter and creates the SortController. Until then expandableListAdapter and
 * sortOperation are null. While resumed, events either patch the adapter in place or trigger a
 * reload, and selection changes from the adapter start or finish the action mode and recompute
 * which menu items show.
 */
package com.sap.mcm.android.ui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.MimeTypes;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.app.settings.DocumentPolicyManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.DocumentChangedEvent;
import com.sap.mcm.android.event.DocumentContentChangedEvent;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.event.OpenAndNavigateToEvent;
import com.sap.mcm.android.event.RepositoryChangedEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sorter.McmRepositoryComparatorBasedOnName;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.ui.activity.actions.OpenPropertiesActionHandler;
import com.sap.mcm.android.ui.activity.sorting.SortController;
import com.sap.mcm.android.ui.activity.sorting.SortState;
import com.sap.mcm.android.ui.dialog.ActionPanelItem;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.DeleteItemsDialog;
import com.sap.mcm.android.ui.dialog.RepositoryNavigatorDialog;
import com.sap.mcm.android.util.UiUtility;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Abstract base. Subclasses supply the relevance rules for repositories and documents, string
 * resources and the repository type that feeds menu rules and section headers. The fragment itself
 * is the listener for child clicks, long clicks, group expansion, events, adapter selection,
 * dialog dismissal, search and swipe refresh.
 */
public abstract class BaseDocumentsFragment extends Fragment implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener, EventSubscriber,
        BaseDocumentsExpandableListAdapterListener,
        DialogInterface.OnDismissListener, SearchView.OnCloseListener,
        SearchView.OnQueryTextListener,
        AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String KEY_SELECTED_OBJECTS = "selectedObjects";

    /**
     * Host activity, cast in onCreate; the fragment assumes its host is a MainActivity.
     */
    private MainActivity mainActivity;

    /**
     * The only list actually shown; the plain ListView from the layout stays hidden.
     */
    private ExpandableListView expandableListView;

    private ListView listView;

    /**
     * Pull-to-refresh container around the expandable list; it is disabled while searching or
     * while the action mode is active.
     */
    private SwipeRefreshLayout swipeLayout;
    /**
     * True from a submitted query until onClose. While true, DocumentChanged events only update
     * rows already shown instead of inserting or removing them.
     */
    private boolean inSearchMode = false;
    /**
     * Set when a shown document changed during a search; onClose then reloads the whole list and
     * clears the flag.
     */
    private boolean isRefreshRequiredOnSearchExit = false;
    private static final Logger logger = LogManager
            .getLogger(BaseDocumentsFragment.class);

    /**
     * Menu whose items refreshOptionsMenu toggles. It is swapped for the action-mode menu while
     * that mode is active and restored when it ends. It also serves as the lock object for
     * refresh-status updates, so those do nothing before a menu exists.
     */
    protected Menu optionsMenu;

    /**
     * Null until the first load task finishes, and replaced by each later load. Some handlers
     * check for null; others assume the list has loaded.
     */
    protected BaseDocumentsExpandableListAdapter expandableListAdapter;

    /**
     * Unfiltered flat list from the last load, headers and documents together; search filters
     * against it and onClose restores from it.
     */
    public List<RepositoryListItem> repositoryItems;
    // Search Items
    private SearchView searchView;

    private View rootView;

    public static final int MIN_SEARCH_LENGTH = 3;

    /**
     * Non-null only while the selection action mode is active. onListItemSelectionChange starts at
     * most one, and onDestroyActionMode clears it.
     */
    protected ActionMode mActionMode;

    /**
     * Repositories that currently have a section header, in header order.
     * addItemsForRepositoryJumperDialog rebuilds it; the jump-to dialog lists it, and
     * navigateToRepositoryTitle indexes into it by position.
     */
    private ArrayList<McmRepository> repositoryList = new ArrayList<McmRepository>();

    /**
     * Group expanded after each reload. It starts at the first group and follows the user's last
     * expansion through onGroupExpand.
     */
    private int lastExpandedGroupPosition = 0;

    /**
     * Event types handled by onEvent. The same array is used to subscribe in onResume and
     * unsubscribe in onPause, so events arrive only while the fragment is resumed.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = {
            EventType.DocumentChanged, EventType.DocumentContentChanged,
            EventType.MetadataTaskStatus, EventType.DocumentDownloadStatus,
            EventType.NetworkStateChanged, EventType.SdCardStateChanged,
            EventType.ApplicationStateChanged, EventType.RepositoryChanged,
            EventType.RequestDocumentUpload, EventType.NavigateTo,
            EventType.OpenAndNavigateTo, EventType.CorporateRootNavigation };

    /**
     * Section headers in group order, rebuilt by getRepoListItemsMap and handed to each new
     * adapter together with the header-to-rows map.
     */
    private List<SectionHeaderListItem> listDataHeader;
    /**
     * Search item from the options menu; onBackPressed uses it, so onCreateOptionsMenu has to have
     * run first.
     */
    private MenuItem searchMenu;

    /**
     * Search-results bar and sort bar share the space above the list; toggleSortingAndSearch shows
     * one and hides the other.
     */
    private View searchFrame;

    private View sortFrame;

    /**
     * Recreated by every load's onPostExecute and bound to the new adapter; onDocumentChanged
     * returns early while it is still null.
     */
    private SortController sortOperation;

    /**
     * Runs actions on selected objects. It is created with the saved state in onCreate and stores
     * its own state in onSaveInstanceState.
     */
    private ActionHandlerInvoker baseActionHandler;

    /**
     * Contextual action bar shown while items are selected. It inflates the same menu resource and
     * routes clicks to onOptionsItemSelected, so both menus follow the same visibility rules and
     * actions.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Fragment's own menu, held while the action-mode menu stands in for it.
        private Menu fragmentMenu;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Saves the fragment's menu for onDestroyActionMode to restore; from here on,
            // refreshOptionsMenu works on the action-mode menu.
            fragmentMenu = optionsMenu;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.activity_repository, menu);
            optionsMenu = menu;
            refreshOptionsMenu(expandableListAdapter.areItemsSelected());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // A swipe would reload the list and build a new adapter, which would drop the current
            // selection.
            refreshOptionsMenu(expandableListAdapter.areItemsSelected());
            /*
             * Disable swipe when action mode is active
             */
            swipeLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Action-mode clicks go through the same switch as the regular options menu.
            return onOptionsItemSelected(item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            optionsMenu = fragmentMenu;
            // Leaving the action mode, for example by the back key or the done button, deselects
            // every selected item and redraws the list.
            List<RepositoryListItem> list = expandableListAdapter
                    .getSelectedListItems();
            for (RepositoryListItem item : list) {
                item.setSelected(false);
                expandableListView.invalidateViews();
            }
            // With nothing selected now, this hides the selection actions and shows search,
            // settings and lock again in the restored menu.
            refreshOptionsMenu(expandableListAdapter.areItemsSelected());
            /*
             * Enable swipe when action mode is exited
             */
            swipeLayout.setEnabled(true);
        }
    };

    /**
     * Builds the whole view hierarchy here rather than in onCreateView, so each onCreateView
     * returns the same root. It also starts the first load and runs the application-level version,
     * encryption and credential checks against the host activity.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, with the saved state, so the action handler restores whatever it stored
        // in onSaveInstanceState.
        baseActionHandler = new ActionHandlerInvoker(getActivity(),
                savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        // Inflated without a parent; onCreateView only returns this view.
        rootView = mainActivity.getLayoutInflater().inflate(
                R.layout.fragment_repository, null);

        swipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container_expandable_list_view);
        if (swipeLayout != null) {
            // Setup refresh listener which triggers new data loading
            swipeLayout.setOnRefreshListener(this);
            // Apply branding to the refresh layout
            BrandingManager.getInstance().brandSwipeRefreshLayout(swipeLayout);
        }

        // Search filter
        searchFrame = rootView.findViewById(R.id.search_results_frame);
        if (searchFrame != null) {
            searchFrame.setVisibility(View.GONE);
        }

        View searchingLayout = rootView.findViewById(R.id.searching);
        if (searchingLayout != null) {
            searchingLayout.setVisibility(View.GONE);
        }
        // The indicator stays visible until the load task's onPostExecute hides it.
        View activityIndicator = rootView
                .findViewById(R.id.ctrlActivityIndicator);
        if (activityIndicator != null) {
            activityIndicator.setVisibility(View.VISIBLE);
        }
        // Sort filter
        sortFrame = rootView.findViewById(R.id.sort_by_frame);
        if (sortFrame != null) {
            sortFrame.setVisibility(View.VISIBLE);
        }

        // enable branding for search frame
        BrandingManager.getInstance().brandView(searchFrame);
        TextView resultSize = (TextView) rootView
                .findViewById(R.id.search_resultsize_text);
        if (resultSize != null) {
            resultSize.setText("");
        }
        // The layout holds a plain and an expandable list. Only the expandable one is used, so the
        // plain list and its swipe container are hidden.
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // only the expandable list view is shown
        listView.setVisibility(View.GONE);
        rootView.findViewById(R.id.swipe_container_list_view).setVisibility(
                View.GONE);
        expandableListView = (ExpandableListView) rootView
                .findViewById(R.id.expandablePushedSyncedListView);
        expandableListView.setVisibility(View.VISIBLE);
        UiUtility.INSTANCE.addPopUpInAnimation(expandableListView);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnItemLongClickListener(this);
        expandableListView.setOnGroupExpandListener(this);
        // This fragment is both the adapter listener and the owner passed to the adapter, which
        // the task builds on the UI thread once loading ends.
        UpdateListViewWithDocuments task = new UpdateListViewWithDocuments(
                this, this);
        task.execute();

        ApplicationManager.getInstance().detectAndHandleIsBelowMinVersion(
                getActivity());
        ApplicationManager.getInstance().detectAndHandleIsBelowEncryptionRequired(
                getActivity());
        ApplicationManager.getInstance().detectAndHandleIsBelowRecVersion(
                getActivity());
        ApplicationManager.getInstance().detectAndHandleFailedCredentialsState(
                getActivity());
        // setHasOptionsMenu makes onCreateOptionsMenu run. toggleSortingAndSearch(true) acts only
        // when the search frame is visible, and it was just hidden, so the frames stay as set
        // above.
        setHasOptionsMenu(true);
        toggleSortingAndSearch(true);
    }

    /**
     * Returns the view prepared in onCreate; the inflater and container are not used.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        baseActionHandler.saveInstanceState(outState);
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // No events arrive while paused, so the spinner is stopped here. onResume re-reads the
        // actual refresh state instead of relying on missed status events.
        EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        updateRefreshingStatus(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-subscribing before reading the refresh state means a status change after this point
        // still reaches onEvent.
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        updateRefreshingIcon();
        // Redraws rows for changes that happened while paused, such as network or storage state.
        if (expandableListAdapter != null) {
            expandableListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After a dialog closes, menu visibility is recomputed from the current selection.
        refreshOptionsMenu();
    }

    /**
     * Handle callbacks from dialogs and activities
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the application is stopping are ignored entirely.
        if (!ApplicationManager.getInstance().isStopping()) {
            // REQUEST_SETTINGS is the code used by showSettingsActivity. Only that request with this
            // result code reloads the list.
            if (requestCode == ActivityCodes.REQUEST_SETTINGS && resultCode == ActivityCodes.RESULT_REFRESH_REQUIRED) {
                // show activity indicator when settings was changed
                View activityIndicator = rootView
                        .findViewById(R.id.ctrlActivityIndicator);
                if (activityIndicator != null) {
                    activityIndicator.setVisibility(View.VISIBLE);
                }
                // reload the list
                UpdateListViewWithDocuments task = new UpdateListViewWithDocuments(
                        this, null);
                task.execute();
                // The side-menu fragment also reacts to the changed settings.
                RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) mainActivity
                        .getMenuFragment();
                menuFragment.handleBeaconTracking();
            } else {
                // Every other request belongs to the action handler, which started it. The list is
                // redrawn first so row state reflects what the action changed.
                expandableListAdapter.notifyDataSetChanged();
                baseActionHandler.onActivityResult(requestCode, resultCode,
                        data);
            }

            // Get the menu item 'lock' and set visible if passcode is set
            if (optionsMenu != null) {
                // Settings may have set or removed the passcode, and the lock item depends on it.
                MenuItem lockItem = optionsMenu.findItem(R.id.menu_lock);
                if (lockItem != null) {
                    lockItem.setVisible(SettingsManager.getInstance()
                            .isPasscodeSet());
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating so repeated calls don't duplicate items.
        if (menu != null) {
            menu.clear();
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_repository, menu);
        optionsMenu = menu;
        if (optionsMenu != null) {
            searchMenu = optionsMenu.findItem(R.id.menu_search);
            if (searchMenu != null) {
                // The search item's action view is a SearchView; this fragment handles both its
                // submit and its close.
                searchView = (SearchView) searchMenu.getActionView();
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                // Register a listener that has a callback whenever Search View
                // is collapsed or expanded.
                searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Search menu has been collapsed, close the search
                        // mode itself.
                        onClose();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Search menu has been expanded, set the query hint
                        // on the SearchView
                        final SearchView actionView = (SearchView) item
                                .getActionView();
                        // The hint comes from the subclass's resource and is set on each
                        // expansion.
                        String searchHint = ApplicationManager.getInstance()
                                .getResources()
                                .getString(getSearchHintResource());
                        actionView.setQueryHint(searchHint);
                        return true;
                    }
                });
            }
        }
        // Sets the action-bar title and recomputes item visibility for the fresh menu.
        refreshActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled, including ids the switch ignores.
        int itemId = item.getItemId();
        onOptionsItemSelected(itemId);
        return true;
    }

    /**
     * Public, so other code can trigger the same actions by item id. Each branch works on the
     * adapter's current selection, which is read first, so the list must have loaded.
     */
    public void onOptionsItemSelected(int itemId) {
        // Handle item selection
        ArrayList<McmObject> selectedObjects = expandableListAdapter
                .getSelectedObjects();

        switch (itemId) {
        case R.id.menu_open_in:
            logger.info("[USER INTERACTION] User clicked options menu item 'Open'.");
            baseActionHandler.onActionClicked(ActionType.ACTION_OPEN_IN,
                    selectedObjects, true);
            break;
        // Lock variants are shown instead of the normal item when the document policy disables
        // that action (see refreshOptionsMenu). Open-lock and rename go straight to a handler from
        // the factory.
        case R.id.menu_open_in_lock:
            logger.info("[USER INTERACTION] User clicked options menu item 'Open Lock'.");
            ActionHandlerFactory.getActionHandler(
                    ActionType.ACTION_OPEN_IN_LOCK, getActivity()).handle(
                    selectedObjects, false, baseActionHandler);
            break;
        case R.id.menu_publish:
            logger.info("[USER INTERACTION] User clicked options menu item 'Publish'.");
            baseActionHandler.onActionClicked(ActionType.ACTION_MAKE_PUBLIC,
                    selectedObjects, true);
            break;
        case R.id.menu_share:
            logger.info("[USER INTERACTION] User clicked options menu item 'Share'.");
            baseActionHandler.onActionClicked(ActionType.ACTION_SHARE,
                    selectedObjects, false);
            break;
        case R.id.menu_share_lock:
            logger.info("[USER INTERACTION] User clicked options menu item 'Share Lock'.");
            baseActionHandler.onActionClicked(ActionType.ACTION_SHARE_LOCK,
                    selectedObjects, false);
            break;
        case R.id.menu_email:
            logger.info("[USER INTERACTION] User clicked options menu item 'Email'.");
            baseActionHandler.onActionClicked(ActionType.ACTION_EMAIL,
                    selectedObjects, true);
            break;
        case R.id.menu_email_lock:
            logger.info("[USER INTERACTION] User clicked options menu item 'Email Lock'.");
            baseActionHandler.onActionClicked(ActionType.ACTION_EMAIL_LOCK,
                    selectedObjects, true);
            break;
        case R.id.menu_mark_as_read:
            baseActionHandler.onActionClicked(ActionType.ACTION_MARK_READ, selectedObjects, false);
            break;
        case R.id.menu_mark_as_unread:
            baseActionHandler.onActionClicked(ActionType.ACTION_MARK_UNREAD, selectedObjects, false);
            break;
        // Deletion is confirmed in a dialog rather than performed here.
        case R.id.menu_delete:
            logger.info("[USER INTERACTION] User clicked options menu item 'Delete'.");
            List<McmObject> objects = selectedObjects;
            DeleteItemsDialog.show(getActivity(), R.string.dialog_delete_title,
                    true, objects);
            expandableListAdapter.notifyDataSetChanged();
            break;
        case R.id.menu_rename:
            logger.info("[USER INTERACTION] User clicked options menu item 'Rename'.");
            ActionHandlerFactory.getActionHandler(ActionType.ACTION_RENAME,
                    getActivity()).handle(selectedObjects, false,
                    baseActionHandler);
            break;
        case R.id.menu_navigate:
            logger.info("[USER INTERACTION] User clicked options menu item 'Navigate'.");
            MainActivity activity = (MainActivity) getActivity();
            ActionHandlerFactory.getActionHandler(ActionType.ACTION_NAVIGATE,
                    activity).handle(selectedObjects, false, baseActionHandler);
            break;
        // Properties opens only when the host is a MainActivity; refreshOptionsMenu shows this
        // item only for exactly one selected object.
        case R.id.menu_properties:
            logger.info("[USER INTERACTION] User clicked options menu item 'Properties'.");
            if (getActivity() instanceof MainActivity) {
                new OpenPropertiesActionHandler(getActivity()).handle(
                        selectedObjects, false, null);
            }
            break;

        case R.id.menu_refresh:
            logger.info("[USER INTERACTION] User clicked options menu item 'Refresh'.");
            refreshList();
            break;
        // The jump-to dialog lists repositoryList; with no section headers there is nothing to
        // offer, so the click does nothing.
        case R.id.menu_jump_to:
            logger.info("[USER INTERACTION] User clicked options menu item 'Jump to'.");
            if (repositoryList != null && !repositoryList.isEmpty()) {
                RepositoryNavigatorDialog.show(getActivity(), repositoryList,
                        this);
            }
            break;
        case R.id.menu_lock:
            logger.info("[USER INTERACTION] User clicked options menu item 'Lock'.");
            ApplicationManager.getInstance().lockApplication();
            break;
        case R.id.menu_settings:
            logger.info("[USER INTERACTION] User clicked options menu item 'Settings'.");
            showSettingsActivity();
            break;
        default:
            break;
        }
    }

    /**
     * Starts the server refresh when possible and, in any case, reloads the list from what is
     * stored locally.
     */
    private void refreshList() {
        updateRepositories();

        UpdateListViewWithDocuments task = new UpdateListViewWithDocuments(
                this, this);
        task.execute();
    }

    /**
     * Runs the two refresh calls on a new plain thread so the UI thread isn't blocked, then sets
     * the spinner from the task state. Offline or with invalid credentials it only shows a toast.
     * When both hold, the credentials message wins, because credentials are checked first.
     */
    public void updateRepositories() {
        // if there is a network connection, refresh the repositories on the
        // background
        if (ApplicationManager.getInstance().isNetworkConnected()
                && ApplicationManager.getInstance().isCredentialsValid()) {
            new Thread("Refresh Documents Thread") {
                @Override
                public void run() {
                    // update the repositories
                    RepositoryManager.getInstance().refreshRepositories();
                    // Synchronized objects are refreshed after the repositories, in order, on the
                    // same thread.
                    RepositoryManager.getInstance()
                            .refreshSynchronizedObjects();
                }
            }.start();
            updateRefreshingIcon();
        } else {
            if (!ApplicationManager.getInstance().isCredentialsValid()) {
                Toast.makeText(getActivity(),
                        R.string.error_cannot_refresh_when_credentials_invalid,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(),
                        R.string.error_cannot_refresh_when_offline,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onListItemSelectionChange(RepositoryListItem listItem) {
        boolean selectionExists = listItem.isSelected()
                || expandableListAdapter.areItemsSelected();
        if (selectionExists && expandableListView != null) {
            expandableListView.requestFocus();
            hideSoftKeyboard();
            if (mActionMode == null) {
                mActionMode = getActivity().startActionMode(
                        mActionModeCallback);
            }
        }
        if (!selectionExists && expandableListView != null) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        // Recomputed because finishing the action mode above runs onDestroyActionMode, which
        // deselects every item.
        selectionExists = listItem.isSelected()
                || expandableListAdapter.areItemsSelected();
        refreshOptionsMenu(selectionExists);
    }

    @Override
    public void onEvent(Event event) {

        EventType eventType = event.getEventType();

        // if a document has been changed, we will have to check if it was
        // inserted / updated or deleted and the handle it according to the
        // operation type.
        if (eventType == EventType.DocumentChanged) {
            // During search the adapter holds only matches, so a change is applied only to a row
            // already shown. Inserts and removals wait for the reload that onClose performs.
            if (inSearchMode) {
                McmDocument document = ((DocumentChangedEvent) event)
                        .getDocument();

                // The row and its repository header are redrawn only when the adapter reports that
                // the update took effect.
                if (expandableListAdapter.updateDocumentListItem(document)) {
                    expandableListAdapter.refreshRow(document.getId());
                    int selectedRepositoryHeaderPosition = expandableListAdapter
                            .getRepositoryHeaderPosition(document
                                    .getRepositoryId());
                    if (selectedRepositoryHeaderPosition >= 0) {
                        // A group index becomes the flat row index that refreshListViewRow needs.
                        // Example: group 2, with group 0 expanded over 5 children and group 1
                        // collapsed, maps to row 1 + 5 + 1 = 7.
                        UiUtility.INSTANCE.refreshListViewRow(
                                expandableListView,
                                expandableListView.getFlatListPosition(ExpandableListView
                                        .getPackedPositionForGroup(selectedRepositoryHeaderPosition)));
                    }
                    // refresh the list when the search is closed
                    isRefreshRequiredOnSearchExit = true;
                }
            } else {
                onDocumentChanged((DocumentChangedEvent) event);

            }
        }

        // if a document content has been changed, refresh its row if it is
        // synchronized
        else if (eventType == EventType.DocumentContentChanged) {
            DocumentContentChangedEvent contentChangedEvent = (DocumentContentChangedEvent) event;
            McmDocument document = contentChangedEvent.getDocument();
            // Only synchronized documents are listed here, so other content changes have no row to
            // refresh; nor has a list that is still loading.
            if (document.isSynchronized() && expandableListAdapter != null) {
                expandableListAdapter.refreshRow(document.getId());
            }

        } else if (eventType == EventType.NavigateTo) {
            // Switches to a repository fragment for the object's repository and hands the event
            // over to it.
            NavigateToEvent navigateToEvent = (NavigateToEvent) event;
            McmRepository repo = navigateToEvent.getMcmObject().getRepository();
            createAndNavigateToFragment(navigateToEvent, repo);

        } else if (eventType == EventType.OpenAndNavigateTo) {
            OpenAndNavigateToEvent openAndNavigateToEvent = (OpenAndNavigateToEvent) event;
            McmRepository repo = openAndNavigateToEvent.getMcmObject()
                    .getRepository();
            createAndNavigateToFragment(openAndNavigateToEvent, repo);

        } else if (eventType == EventType.CorporateRootNavigation) {
            // Replaces this fragment with the corporate documents view and selects its side-menu
            // entry; getRepositoryPosition maps that type to position 1.
            mainActivity.setCurrentFragment(new CorporateDocumentsFragment());
            RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) mainActivity
                    .getMenuFragment();
            menuFragment
                    .onRepositoryChanged(getRepositoryPosition(RepositoryMenuFragment.RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS));

        } else if (eventType == EventType.RequestDocumentUpload) {
            // An upload request is handled the same way, by the repository fragment of the target
            // folder's repository.
            RequestDocumentUploadEvent documentUploadEvent = (RequestDocumentUploadEvent) event;
            McmFolder folder = documentUploadEvent.getFolder();
            McmRepository repo = folder.getRepository();
            createAndNavigateToFragment(documentUploadEvent, repo);

        } else if (eventType == EventType.ApplicationStateChanged) {
            ApplicationStateChangedEvent stateEvent = (ApplicationStateChangedEvent) event;
            // Only the invalid-credentials state is handled here; other state changes are ignored.
            if (stateEvent.getApplicationState() == ApplicationState.InvalidCredentials) {
                ApplicationManager.getInstance()
                        .detectAndHandleFailedCredentialsState(getActivity());
            }
        } else if (eventType == EventType.DocumentDownloadStatus) {
            DocumentDownloadStatusEvent downloadStatusEvent = (DocumentDownloadStatusEvent) event;
            // Both the row update and the action handler see every download event; the row update
            // then keeps only synchronized documents.
            onDocumentDownloadStatus(downloadStatusEvent);
            baseActionHandler.onDocumentDownloadStatus(downloadStatusEvent);
        } else if (eventType == EventType.MetadataTaskStatus) {
            MetadataTaskStatusEvent refreshEvent = (MetadataTaskStatusEvent) event;
            // Only refreshes of synchronized items drive the spinner. Queued and in-progress both
            // count as refreshing; any other status stops it.
            if (refreshEvent.getTaskType() == MetadataTaskType.SyncedItemsRefresh) {
                if (refreshEvent.getTaskStatus() == MetadataTaskStatus.InProgress
                        || refreshEvent.getTaskStatus() == MetadataTaskStatus.Queued) {
                    updateRefreshingStatus(true);
                } else {
                    updateRefreshingStatus(false);
                }
                // A failure shows exactly one toast. The checks run in order: unauthorized, server
                // unavailable, connect failure or no network at this moment, then a generic
                // message. An unauthorized error while offline therefore still shows the
                // authentication message.
                if (refreshEvent.getTaskStatus() == MetadataTaskStatus.Failed) {
                    if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_UNAUTHORIZED) {
                        Toast.makeText(getActivity(),
                                R.string.folder_refresh_failed_server_authentication_error,
                                Toast.LENGTH_SHORT).show();
                    } else if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_SERVER_UNAVAILABLE) {
                        Toast.makeText(getActivity(),
                                R.string.folder_refresh_failed_lost_server_connection,
                                Toast.LENGTH_SHORT).show();
                    } else if (refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_CONNECT_FAILURE
                            || !ApplicationManager.getInstance()
                                    .isNetworkConnected()) {
                        Toast.makeText(getActivity(),
                                R.string.folder_refresh_failed_lost_network_connection,
                                Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getActivity(),
                                R.string.folder_refresh_failed_server_generic_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (eventType == EventType.NetworkStateChanged) {
            // Rows are redrawn for the new network state. The spinner is re-evaluated too, and
            // updateRefreshingIcon treats offline as not refreshing.
            if (expandableListAdapter != null) {
                expandableListAdapter.notifyDataSetChanged();
            }
            updateRefreshingIcon();
        } else if (eventType == EventType.SdCardStateChanged) {
            // Only redrawn when the user enabled removable storage; otherwise the event is
            // ignored.
            if (expandableListAdapter != null && SettingsManager.getInstance().getBool(
                    "device.removableStorage.userEnabled")) {
                expandableListAdapter.notifyDataSetChanged();
            }
        } else if (eventType == EventType.RepositoryChanged && expandableListAdapter != null) {
            RepositoryChangedEvent repoChanged = (RepositoryChangedEvent) event;
            McmRepository repository = repoChanged.getRepository();

            int selectedRepositoryHeaderPosition = expandableListAdapter
                    .getRepositoryHeaderPosition(repository.getId());
            if (selectedRepositoryHeaderPosition >= 0) {
                UiUtility.INSTANCE.refreshListViewRow(expandableListView,
                        expandableListView.getFlatListPosition(ExpandableListView
                                .getPackedPositionForGroup(selectedRepositoryHeaderPosition)));
                // If repository is no more relevant for the documents then
                // reload the complete list
                if (!isRepositoryRelevantForDocuments(repository)) {
                    UpdateListViewWithDocuments task = new UpdateListViewWithDocuments(
                            this, null);
                    task.execute();
                }
            } else {
                if (isRepositoryRelevantForDocuments(repository)) {
                    UpdateListViewWithDocuments task = new UpdateListViewWithDocuments(
                            this, null);
                    task.execute();
                }
            }
        }

    }

    /**
     * Decides which repositories contribute documents; used both when building the list and when a
     * repository change may add or remove its section.
     */
    protected abstract boolean isRepositoryRelevantForDocuments(
            McmRepository repository);

    /**
     * Applies one document change to the unfiltered list without a reload. Relevance is re-checked
     * and the repository header's count moves by one. After any addition or in-place update the
     * adapter is re-sorted with the current sort state, so the row lands in order.
     */
    private void onDocumentChanged(DocumentChangedEvent event) {
        // The list is still loading; the load reads the stored documents itself.
        if (expandableListAdapter == null || sortOperation == null) {
            return;
        }
        McmDocument document = event.getDocument();

        // Settings related documents are not shown
        if (document.isSettingsRelated()) {
            return;
        }

        ChangeType changeType = event.getChangeType();

        // The display name is used only if a new header has to be created for this repository.
        String repositoryId = document.getRepositoryId();
        String repositoryDisplayName = document.getRepository()
                .getDisplayNameLong();
        // update list according to operation

        SortState sortState = sortOperation.getSortState();

        switch (changeType) {
        // The header count goes up before the row is added, so a repository without a header gets
        // one for its first document.
        case Insert:
            if (isDocumentReleventForUpdate(document)) {
                updateSectionHeaderText(repositoryId, repositoryDisplayName, 1);
                expandableListAdapter.addDocumentListItem(document);
                expandableListAdapter.notifyDataSetChanged();
                // - sort the adapter
                expandableListAdapter.sortPushedAndSyncedListItems(
                        sortState.getSortType(),
                        sortState.getSortOrderIsAscending());
            }
            break;
        case Delete:
            if (isDocumentReleventForUpdate(document) == false) {
                expandableListAdapter.removeDocumentListItem(document);
                expandableListAdapter.notifyDataSetChanged();
                updateSectionHeaderText(repositoryId, repositoryDisplayName, -1);
                // - check if we need to hide option menu items
                refreshOptionsMenu();
            }
            break;
        // An unknown document that now qualifies is added as on insert. A known one is updated in
        // place while it still qualifies and isn't pending deletion; otherwise it is removed and
        // its header count lowered.
        case Update:
            RepositoryListItem listItem = expandableListAdapter
                    .getItemByMcmObjectId(document);
            if (listItem == null) {
                if (isDocumentReleventForUpdate(document)) {
                    updateSectionHeaderText(repositoryId,
                            repositoryDisplayName, 1);
                    expandableListAdapter.addDocumentListItem(document);
                    expandableListAdapter.notifyDataSetChanged();
                    // - sort the adapter
                    expandableListAdapter.sortPushedAndSyncedListItems(
                            sortState.getSortType(),
                            sortState.getSortOrderIsAscending());
                }
            } else {
                if (isDocumentReleventForUpdate(document)
                        && !document.isDeletePending()) {
                    // Row content, the row itself and the repository header row are redrawn, then
                    // the list is re-sorted because the change may alter the sort key.
                    expandableListAdapter.updateDocumentListItem(document);
                    expandableListAdapter.notifyDataSetChanged();
                    expandableListAdapter.refreshRow(document.getId());
                    int selectedRepositoryHeaderPosition = expandableListAdapter
                            .getRepositoryHeaderPosition(document
                                    .getRepositoryId());
                    if (selectedRepositoryHeaderPosition >= 0) {
                        UiUtility.INSTANCE.refreshListViewRow(
                                expandableListView,
                                expandableListView.getFlatListPosition(ExpandableListView
                                        .getPackedPositionForGroup(selectedRepositoryHeaderPosition)));
                    }
                    expandableListAdapter
                            .sortPushedAndSyncedListItems(
                                    sortOperation.getSortState().getSortType(),
                                    sortOperation.getSortState()
                                            .getSortOrderIsAscending());
                } else {
                    expandableListAdapter.removeDocumentListItem(document);
                    expandableListAdapter.notifyDataSetChanged();
                    updateSectionHeaderText(repositoryId,
                            repositoryDisplayName, -1);
                    // - check if we need to hide option menu items
                    refreshOptionsMenu();
                }

            }
            break;
        }
    }

    /**
     * Subclass rule for whether a changed document belongs in this list; it is consulted for
     * insert, update and delete events.
     */
    protected abstract boolean isDocumentReleventForUpdate(
            McmDocument mcmDocument);

    /**
     * Keeps each header's item count in step with its rows. It looks for the header whose id
     * equals repositoryId and adds increment, which is +1 or -1. Reaching 0 removes the header.
     * With no matching header, +1 creates one with count 1, while -1 changes nothing.
     */
    private void updateSectionHeaderText(String repositoryId,
            String repositoryDisplayName, int increment) {
        boolean seactionHeaderExists = false;
        int groupCount = expandableListAdapter.getGroupCount();
        RepositoryListItem item = null;

        for (int i = 0; i < groupCount; i++) {
            item = expandableListAdapter.getGroup(i);
            if (item.getListItemType() == RepositoryListItem.eListItemType.SectionHeader) {
                SectionHeaderListItem sectionHeader = (SectionHeaderListItem) item;
                if (sectionHeader.getId().equals(repositoryId)) {
                    seactionHeaderExists = true;
                    int repoListItemsCount = sectionHeader.getItemCount()
                            + increment;
                    // Example: a header showing 1 item with increment -1 gives 0, so the header is
                    // removed. groupCount was read before the removal, so a value of 1 means the
                    // list is now empty and gets the empty text.
                    if (repoListItemsCount == 0) {
                        expandableListAdapter
                                .removeSectionHeaderListItem(sectionHeader);
                        expandableListAdapter.notifyDataSetChanged();
                        if (groupCount == 1) {
                            setListStatus(ApplicationManager.getInstance()
                                    .getString(getEmptyListViewText()));
                        }
                    } else {
                        sectionHeader.setItemCount(repoListItemsCount);
                        // Otherwise only that header row is redrawn to show the new count, e.g. 3
                        // with -1 shows 2.
                        UiUtility.INSTANCE.refreshListViewRow(expandableListView,
                                expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)));
                    }
                    break;
                }
            }
        }

        if (!seactionHeaderExists) {
            if (increment == 1) {
                SectionHeaderListItem sectionHeader = new SectionHeaderListItem(
                        repositoryId, repositoryDisplayName, 1,
                        getRepositoryType());
                expandableListAdapter.addSectionHeaderListItem(sectionHeader);
                expandableListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards progress to the adapter only for synchronized documents. Any exception, including
     * one from a null adapter before the first load, is logged here instead of propagating out of
     * onEvent.
     */
    private void onDocumentDownloadStatus(DocumentDownloadStatusEvent event) {
        try {
            // if the document is null, we have nothing to update so we exit.
            if (event.getDocument() == null) {
                return;
            }

            // Only downloads of synchronized documents are handled here.
            if (!event.getDocument().isSynchronized()) {
                return;
            }
            expandableListAdapter.onDocumentDownloadStatus(event);
        } catch (Exception exception) {
            logger.error("An exception occurred when trying to update the UI for a document download event.",
                    exception);
        }
    }

    /**
     * Sets the custom action-bar title from the subclass's string resource and recomputes the
     * menu; without a custom view it does nothing.
     */
    private void refreshActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            if (view == null) {
                return;
            }
            if (view != null) {
                TextView actionBarTitleTextView = (TextView) view
                        .findViewById(R.id.text_repository_action_bar_name);
                actionBarTitleTextView
                        .setText(getRepositoryTypeStringLong());
                if (optionsMenu != null) {
                    // lock while we refresh the option menu items so we
                    // don't get any weird effect on the UI while we
                    // update it.
                    synchronized (optionsMenu) {
                        refreshOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the adapter exists, because visibility depends on the adapter's
     * selection.
     */
    private void refreshOptionsMenu() {
        if (expandableListAdapter != null) {
            refreshOptionsMenu(expandableListAdapter.areItemsSelected());
        }
    }

    /**
     * Recomputes every item from the current selection and needs a loaded adapter. ActionPanelItem
     * gives the actions allowed for the selected objects in this repository type. DocumentPolicy
     * decides whether open, share and email show their normal or lock variant. Selection-free
     * items (search, settings, lock) show only when nothing is selected. It ends by updating or
     * finishing the action mode.
     */
    protected void refreshOptionsMenu(boolean areItemsSelected) {

        if (optionsMenu != null) {
            MenuItem searchMenuItem = optionsMenu.findItem(R.id.menu_search);
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(!areItemsSelected);
            }

            List<ActionPanelItem> actions;
            ArrayList<McmObject> selectedObjects = expandableListAdapter
                    .getSelectedObjects();

            // Allowed actions depend on both the selected objects and the subclass's repository
            // type.
            actions = ActionPanelItem.getAllowedActions(selectedObjects,
                    getRepositoryType());
            int selectedObjectsSize = selectedObjects.size();
            MenuItem propertiesMenuItem = optionsMenu
                    .findItem(R.id.menu_properties);
            if (propertiesMenuItem != null) {
                // Properties is shown for exactly one selected object.
                propertiesMenuItem.setVisible(selectedObjectsSize == 1);
            }
            if (!areItemsSelected) {
                updateRefreshingIcon();
            }
            // The policy is looked up for the selected objects; its flags switch items to their
            // lock variant instead of hiding the action.
            DocumentPolicy policy = DocumentPolicyManager.getInstance()
                    .getPolicy(selectedObjects, null);
            MenuItem openInMenuItem = optionsMenu.findItem(R.id.menu_open_in);
            MenuItem openInLockMenuItem = optionsMenu
                    .findItem(R.id.menu_open_in_lock);
            if (openInMenuItem != null && openInLockMenuItem != null) {
                // Open is offered for at most one object. Example: one selected shows open, or
                // open-lock if the policy disables open-in; two selected shows neither.
                if (areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_OPEN_IN)) {
                    if (policy.isOpenInDisabled()) {
                        openInLockMenuItem
                                .setVisible(areItemsSelected
                                        && selectedObjectsSize < 2);
                        openInMenuItem.setVisible(false);
                    } else {
                        openInLockMenuItem.setVisible(false);
                        openInMenuItem.setVisible(areItemsSelected
                                && selectedObjectsSize < 2);
                    }
                } else {
                    openInMenuItem.setVisible(false);
                    openInLockMenuItem.setVisible(false);
                }
            }
            // Publish visibility is managed only when the server is reported as older than 1.2,
            // and share visibility only when it is not.
            MenuItem publishMenuItem = optionsMenu.findItem(R.id.menu_publish);
            if (publishMenuItem != null
                    && ApplicationManager.getInstance()
                            .isConnectedToServerOlderThan1_2()) {
                if (areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_MAKE_PUBLIC)) {
                    publishMenuItem.setVisible(areItemsSelected
                            && !policy.isPublishDisabled());

                } else {
                    publishMenuItem.setVisible(false);
                }
            }
            MenuItem shareMenuItem = optionsMenu.findItem(R.id.menu_share);
            MenuItem shareLockMenuItem = optionsMenu
                    .findItem(R.id.menu_share_lock);
            if (shareMenuItem != null
                    && shareLockMenuItem != null
                    && !ApplicationManager.getInstance()
                            .isConnectedToServerOlderThan1_2()) {
                if (areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_SHARE)) {
                    // With sharing disabled by policy the lock item appears instead and dispatches
                    // ACTION_SHARE_LOCK.
                    if (policy.isShareDisabled()) {
                        shareLockMenuItem.setVisible(true);
                        shareMenuItem.setVisible(false);
                    } else {
                        shareLockMenuItem.setVisible(false);
                        shareMenuItem.setVisible(areItemsSelected);
                    }
                } else {
                    shareMenuItem.setVisible(false);
                    shareLockMenuItem.setVisible(false);
                }
            }
            MenuItem emailMenuItem = optionsMenu.findItem(R.id.menu_email);
            MenuItem emailLockMenuItem = optionsMenu
                    .findItem(R.id.menu_email_lock);
            if (emailMenuItem != null && emailLockMenuItem != null) {
                if (areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_EMAIL)) {
                    if (policy.isSendDisabled()) {
                        emailLockMenuItem.setVisible(true);
                        emailMenuItem.setVisible(false);
                    } else {
                        emailLockMenuItem.setVisible(false);
                        emailMenuItem.setVisible(areItemsSelected);
                    }

                } else {
                    emailMenuItem.setVisible(false);
                    emailLockMenuItem.setVisible(false);
                }
            }
            // These two items are looked up without a null check, so the menu resource has to
            // contain them.
            optionsMenu.findItem(R.id.menu_mark_as_read).setVisible(checkIfActionIsAllowed(actions, ActionType.ACTION_MARK_READ));
            optionsMenu.findItem(R.id.menu_mark_as_unread).setVisible(checkIfActionIsAllowed(actions, ActionType.ACTION_MARK_UNREAD));
            MenuItem menuItemSearch = optionsMenu.findItem(R.id.menu_search);
            if (menuItemSearch != null) {
                menuItemSearch.setVisible(!areItemsSelected);
            }
            MenuItem deleteMenuItem = optionsMenu.findItem(R.id.menu_delete);
            if (deleteMenuItem != null) {
                if (actions.size() == 1
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_DELETE)) {
                    deleteMenuItem.setVisible(areItemsSelected);
                } else {
                    deleteMenuItem.setVisible(false);
                }
                deleteMenuItem.setVisible(areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_DELETE));
            }

            // -RENAME
            MenuItem renameMenuItem = optionsMenu.findItem(R.id.menu_rename);
            if (renameMenuItem != null) {
                if (areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_RENAME)) {
                    // Rename applies to a single object only.
                    renameMenuItem.setVisible(selectedObjectsSize == 1);
                } else {
                    renameMenuItem.setVisible(false);
                }
            }
            // Check enable/disable Jump to repository menu item
            MenuItem jumpToRepositoryMenuItem = optionsMenu
                    .findItem(R.id.menu_jump_to);
            if (jumpToRepositoryMenuItem != null) {
                // Shown when at least one repository header exists and nothing is selected.
                if (!repositoryList.isEmpty() && areItemsSelected == false) {
                    jumpToRepositoryMenuItem.setVisible(true);
                }
            }
            // navigate
            MenuItem navigateMenuItem = optionsMenu.findItem(R.id.menu_navigate);
            if (navigateMenuItem != null) {
                if (actions.size() == 1
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_NAVIGATE)) {
                    navigateMenuItem.setVisible(areItemsSelected);
                } else {
                    navigateMenuItem.setVisible(false);
                }
                navigateMenuItem.setVisible(areItemsSelected
                        && checkIfActionIsAllowed(actions,
                                ActionType.ACTION_NAVIGATE));
            }
            if (!areItemsSelected) {
                updateRefreshingIcon();
            }
            if (optionsMenu != null) {
                // Get the menu item 'lock' and set visible if passcode is set
                MenuItem lockItem = optionsMenu.findItem(R.id.menu_lock);
                if (lockItem != null) {
                    // Lock is shown only when a passcode is set and nothing is selected.
                    lockItem.setVisible(SettingsManager.getInstance()
                            .isPasscodeSet() && !areItemsSelected);
                }
            }

            if (optionsMenu != null) {
                // Get the menu item 'settings'
                MenuItem settingsItem = optionsMenu
                        .findItem(R.id.menu_settings);
                if (settingsItem != null) {
                    settingsItem.setVisible(!areItemsSelected);
                }
            }
            // Keeps the action-mode title at the selection count, or ends the mode when the
            // selection became empty.
            updateTitleOfOverlayActionBar(mActionMode);
        }
    }

    /**
     * Derives the spinner from the repository manager's synchronized-items refresh task. Offline
     * or with invalid credentials it is shown as idle without asking the manager.
     */
    private void updateRefreshingIcon() {
        boolean isRefreshInProgress = false;
        if (ApplicationManager.getInstance().isNetworkConnected()
                && ApplicationManager.getInstance().isCredentialsValid()) {
            isRefreshInProgress = RepositoryManager.getInstance()
                    .isTaskTypeInProgress(MetadataTaskType.SyncedItemsRefresh);
        }
        updateRefreshingStatus(isRefreshInProgress);
    }

    /**
     * Does nothing before an options menu exists, because the menu doubles as the lock object;
     * afterwards it sets the swipe layout's spinner.
     */
    private void updateRefreshingStatus(boolean isRefreshInProgress) {
        if (optionsMenu != null) {
            synchronized (optionsMenu) {
                if (isRefreshInProgress) {
                    swipeLayout.setRefreshing(true);
                } else {
                    if (swipeLayout != null) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            }
        }
    }

    private void showSettingsActivity() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // REQUEST_SETTINGS is matched in onActivityResult.
        startActivityForResult(intent, ActivityCodes.REQUEST_SETTINGS);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs only on submit; returning false leaves typing to the SearchView's default
        // handling.
        return false;
    }

    /**
     * Searches the full list. The query is trimmed and lower-cased with the default locale, so "
     * Report " becomes "report". The no-results text is preset as empty-view text, and the
     * searching indicator shows until updateUiAfterSearch hides it. Sorting is hidden and swipe
     * refresh disabled while searching.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        String s = query.trim().toLowerCase(Locale.getDefault());
        logger.info("Search text from UI:" + s);

        expandableListView.requestFocus();

        // The first search sets inSearchMode; either way the adapter's visible items are emptied
        // before filtering.
        if (!inSearchMode) {
            expandableListAdapter.getAllRepositoryListItems().clear();
            inSearchMode = true;
        } else {
            expandableListAdapter.getAllRepositoryListItems().clear();
        }
        setListStatus(this.getString(R.string.search_noresults));
        View searchingLayout = rootView.findViewById(R.id.searching);
        if (searchingLayout != null) {
            searchingLayout.setVisibility(View.VISIBLE);
        }
        View activityIndicator = rootView
                .findViewById(R.id.ctrlActivityIndicator);
        if (activityIndicator != null) {
            activityIndicator.setVisibility(View.VISIBLE);
        }
        // clear previous search count
        TextView resultSize = (TextView) rootView
                .findViewById(R.id.search_resultsize_text);
        if (resultSize != null) {
            resultSize.setText("");
        }
        // Filters against repositoryItems from the last load, not against what the adapter
        // currently shows, so each query starts from the full list.
        expandableListAdapter.filterRepositoryListItems(s, repositoryItems);

        toggleSortingAndSearch(false);
        hideSoftKeyboard();
        swipeLayout.setEnabled(false);
        refreshOptionsMenu();

        // Returning false keeps the SearchView's default submit behaviour.
        return false;
    }

    @Override
    public boolean onClose() {
        inSearchMode = false;
        hideSoftKeyboard();
        if (swipeLayout != null) {
            swipeLayout.setEnabled(true);
        }
        if (expandableListAdapter != null) {
            // An empty query stands for no filter; updateUiAfterSearch re-sorts when it receives
            // an empty query.
            expandableListAdapter.filterRepositoryListItems("", repositoryItems);
        }

        if (isVisible()) {
            toggleSortingAndSearch(true);
            refreshOptionsMenu();
            if (isRefreshRequiredOnSearchExit) {
                refreshList();
                isRefreshRequiredOnSearchExit = false;
            }
            addItemsForRepositoryJumperDialog();
        }

        return false;
    }

    /**
     * true swaps back to the sort bar only if the search frame is visible, and clears the
     * empty-list text. false shows the search frame, titled with the repository type's long name,
     * and hides the sort bar.
     */
    private void toggleSortingAndSearch(boolean sortEnabled) {
        if (sortEnabled) {
            if (searchFrame != null && searchFrame.getVisibility() == View.VISIBLE) {
                if (searchFrame != null) {
                    searchFrame.setVisibility(View.GONE);
                }
                if (sortFrame != null) {
                    sortFrame.setVisibility(View.VISIBLE);
                }
                setListStatus("");
            }
        } else {
            if (searchFrame != null) {
                searchFrame.setVisibility(View.VISIBLE);
            }
            if (sortFrame != null) {
                sortFrame.setVisibility(View.GONE);
            }
            TextView searchFolderName = (TextView) rootView
                    .findViewById(R.id.search_folder_name);
            if (searchFolderName != null) {
                searchFolderName.setText(getRepositoryTypeStringLong());
            }
        }

    }

    protected void setListStatus(String string) {
        // The layout's android.R.id.empty text view becomes the list's empty view, so the text
        // appears only when the list has no rows; an empty string clears it.
        TextView emptyTextView = (TextView) rootView
                .findViewById(android.R.id.empty);
        if (emptyTextView != null) {
            emptyTextView.setText(string);
            expandableListView.setEmptyView(emptyTextView);
            // Branding customisation for this new textview
            BrandingManager.getInstance().brandView(emptyTextView);
        }
    }

    /**
     * Returns true when the press collapsed an expanded search, which also runs onClose through
     * the expand listener; otherwise returns false so the host can handle it.
     */
    public boolean onBackPressed() {
        boolean collapsed = false;
        if (searchMenu.isActionViewExpanded()) {
            searchMenu.collapseActionView();
            collapsed = true;
        }
        return collapsed;
    }

    @Override
    public void onDestroy() {
        // Resets the search widget, collapses its item and ends any action mode so none of them
        // outlives the fragment.
        super.onDestroy();
        if (searchView != null) {
            // Iconify the SearchView
            searchView.setIconified(true);

            searchView.setIconified(true);
        }
        if (searchMenu != null && searchMenu.isActionViewExpanded()) {
            searchMenu.collapseActionView();
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void hideSoftKeyboard() {
        // Acts only when the activity window has focus and some view holds focus, using that
        // view's window token.
        if (getActivity().hasWindowFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
    }

    /**
     * Finishes a search pass. An empty query re-sorts with the current sort state. The searching
     * and activity indicators are hidden and the count is written, where more than 999 results
     * uses the items_size_large text: 1200 shows that text, 42 shows "42". The jump-to
     * repositories are then rebuilt from the headers now shown.
     */
    public void updateUiAfterSearch(String string, int searchResultsCount) {
        if (string != null) {
            if (string.isEmpty() && sortOperation != null) {
                // updating the search list to a sorted list if search is
                // closed
                SortState sortState = sortOperation.getSortState();
                expandableListAdapter
                        .sortPushedAndSyncedListItems(
                                sortState.getSortType(),
                                sortState.getSortOrderIsAscending());
            }
        }

        View searchingLayout = rootView.findViewById(R.id.searching);
        if (searchingLayout != null) {
            searchingLayout.setVisibility(View.GONE);
        }
        View activityIndicator = rootView.findViewById(R.id.ctrlActivityIndicator);
        if (activityIndicator != null) {
            activityIndicator.setVisibility(View.GONE);
        }
        TextView resultSizeText = (TextView) rootView
                .findViewById(R.id.search_resultsize_text);
        if (resultSizeText != null) {
            String sizeOfResults;
            if (searchResultsCount > 999) {
                String size_too_large = ApplicationManager.getInstance()
                        .getString(R.string.items_size_large);
                sizeOfResults = ApplicationManager.getInstance().getString(
                        R.string.search_resultsize, size_too_large);
            } else {
                sizeOfResults = ApplicationManager.getInstance().getString(
                        R.string.search_resultsize,
                        Integer.toString(searchResultsCount));
            }
            resultSizeText.setText(sizeOfResults);
        }
        addItemsForRepositoryJumperDialog();
    }

    /**
     * Replaces the current fragment with a repository fragment for repo and selects its side-menu
     * entry. The host must be a MainActivity and this fragment must still have a view.
     */
    public void createAndNavigateToFragment(final Event event,
            McmRepository repo) {
        MainActivity mainActivity = (MainActivity) getActivity();
        final RepositoryFragment repoFragment = RepositoryFragment
                .createInstance(repo);
        mainActivity.setCurrentFragment(repoFragment);
        // deliver the event to the new fragment from the view's message queue
        getView().post(new Runnable() {
            public void run() {
                repoFragment.onEvent(event);
            }
        });
        RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) mainActivity
                .getMenuFragment();
        // The side-menu position comes from the new fragment's mapping of the repository type.
        int repoPos = repoFragment.getPosition(repoFragment
                .repoTypeToMenuTypeMapper(repo.getRepositoryType()));
        menuFragment.onRepositoryChanged(repoPos);
    }

    /**
     * A long press toggles selection of the pressed row and consumes the event, so no click
     * follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        UIInteractionLogger.INSTANCE.info(logger, "Long click triggered");
        selectItem(view);
        return true;
    }

    /**
     * A section header among the children is left to the list by returning false. Otherwise a
     * click toggles selection while any selection exists and opens the document when none exists.
     * The cast assumes every other child is a DocumentListItem.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view,
            int groupPosition, int childPosition, long id) {
        RepositoryListItem item = expandableListAdapter.getChild(groupPosition,
                childPosition);
        if (item instanceof SectionHeaderListItem) {
            return false;
        } else {
            // If items are already selected, the click toggles the selection
            UIInteractionLogger.INSTANCE.info(logger,
                    "[USER INTERACTION] User clicked folder :"
                            + item.getObject().getName());
            if (expandableListAdapter.areItemsSelected()) {
                selectItem(view);
            } else {
                McmDocument document = (McmDocument) ((DocumentListItem) item)
                        .getObject();
                openDocument(document);
            }
            return true;
        }
    }

    private void openDocument(McmDocument document) {
        // Wraps the single document in a one-element list, the form the action handler takes.
        ArrayList<McmObject> list = new ArrayList<McmObject>(1);
        list.add(document);
        String documentName = document.getName();
        // Supported types are opened directly, all others with "Open in..."
        if (MimeTypes.isSupportedType(document.getMimeType(),
                documentName)) {
            baseActionHandler.onActionClicked(ActionType.ACTION_OPEN,
                    list, true);

        } else {
            baseActionHandler.onActionClicked(ActionType.ACTION_OPEN_IN,
                    list, true);
        }
    }

    /**
     * Selection is toggled through the click handler on the row's type icon, so long press and
     * click-while-selecting behave like tapping the icon; a row without that icon is ignored.
     */
    private void selectItem(View view) {
        // toggles the selection by clicking the document type icon
        ImageView imageView = (ImageView) view
                .findViewById(R.id.image_document_type);
        if (imageView != null) {
            imageView.performClick();
        }
    }

    /**
     * Updates the title in case of overlay action bar based on the number of
     * selected items. Also finishes action mode in case nothing is selected
     *
     * @param mode
     */
    private void updateTitleOfOverlayActionBar(ActionMode mode) {
        if (mode != null) {
            int size = expandableListAdapter.getSelectedObjects().size();
            if (size == 0) {
                mode.finish();
            } else {
                String itemsSelected;
                // Tablets get a sentence whose wording depends on the count: 1 uses
                // item_selected_msg, 3 uses items_selected_msg. Phones show only the number.
                if (((MainActivity) getActivity()).isTablet()) {
                    if (size > 1) {
                        itemsSelected = ApplicationManager
                                .getInstance()
                                .getString(R.string.items_selected_msg,
                                        String.valueOf(size));
                    } else {
                        itemsSelected = ApplicationManager
                                .getInstance()
                                .getString(R.string.item_selected_msg,
                                        String.valueOf(size));
                    }
                } else {
                    itemsSelected = String.valueOf(size);
                }
                mode.setTitle(itemsSelected);
            }
        }
    }

    /**
     * Linear search for the action among the allowed items; an empty list allows nothing.
     */
    protected boolean checkIfActionIsAllowed(
            List<ActionPanelItem> actionPanelItems, ActionType action) {
        for (ActionPanelItem actionPanelItem : actionPanelItems) {
            if (actionPanelItem.getAction() == action) {
                return true;
            }
        }
        return false;
    }

    public int getRepositoryPosition(
            RepositoryMenuFragment.RepositoryMenuType repoMenuType) {
        // Maps side-menu types to positions: corporate 1, public 2, anything else 0.
        int repoPosition = 0;
        if (RepositoryMenuFragment.RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS
                .equals(repoMenuType)) {
            repoPosition = 1;
        } else if (RepositoryMenuFragment.RepositoryMenuType.REPOSITORY_MENU_PUBLIC_DOCUMENTS
                .equals(repoMenuType)) {
            repoPosition = 2;
        }
        return repoPosition;
    }

    /**
     * Returns the Map of Repository Section List Items and corresponding list of
     * Repository List Items for a List of Repository List Items. Repository List
     * Items are grouped according to the RepositoryId.
     *
     * @param repositoryItems
     * @return
     */
    private Map<SectionHeaderListItem, List<RepositoryListItem>> getRepoListItemsMap(
            List<RepositoryListItem> repositoryItems) {
        // Also rebuilds listDataHeader as a side effect. Headers go into it in the grouped map's
        // iteration order, and each is keyed in the returned map to its rows. The grouping class
        // decides that order.
        listDataHeader = new ArrayList<SectionHeaderListItem>();
        List<RepositoryListItem> repositoryItemslistValue = new ArrayList<RepositoryListItem>();
        Map<SectionHeaderListItem, List<RepositoryListItem>> listDataChild = new HashMap<SectionHeaderListItem, List<RepositoryListItem>>();

        RepositoryListItemsFilterByRepositoryNames repositoryListItemsFilterByRepositoryNames = new RepositoryListItemsFilterByRepositoryNames();

        // listDataHeader
        // and listDataChild. These two are required to setDataAdapter for
        // Expandable List View.
        Map<SectionHeaderListItem, List<RepositoryListItem>> groupedRepositoryListItemsMap = repositoryListItemsFilterByRepositoryNames
                .groupRepositoryListItemsByRepositoryNames(repositoryItems);
        // put the map into listHeader and listChild
        int i = 0;
        for (Map.Entry<SectionHeaderListItem, List<RepositoryListItem>> entry : groupedRepositoryListItemsMap
                .entrySet()) {
            SectionHeaderListItem sectionHeaderListItemKey = entry.getKey();
            repositoryItemslistValue = entry.getValue();
            listDataHeader.add(i, sectionHeaderListItemKey);
            listDataChild.put(listDataHeader.get(i), repositoryItemslistValue);
            i++;
        }
        return listDataChild;
    }

    /**
     * Runs on the load task's background thread. For each relevant repository in name order, it
     * adds a header carrying the count of non-settings documents, followed by those documents
     * sorted with the modified-date comparator. Example: 4 synchronized documents, 1
     * settings-related, add one header with count 3 and 3 rows. A repository left with none gets
     * no header.
     */
    protected List<RepositoryListItem> getUpdatedDocuments() {
        PerformanceManager.getInstance().startInterval(
                "Pushed Content",
                IntervalsType.Parsing);
        ArrayList<RepositoryListItem> result = new ArrayList<RepositoryListItem>();
        McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
        // work on a local copy of the repository list, sorted by name
        List<McmRepository> list = new ArrayList<McmRepository>();
        for (McmRepository mcmRepository : repositories) {
            list.add(mcmRepository);
        }
        McmRepositoryComparatorBasedOnName.sortByRepositoryName(list);
        for (McmRepository repository : list) {
            if (isRepositoryRelevantForDocuments(repository)) {
                List<McmDocument> objects = repository
                        .getSynchronizedDocuments(false);

                if (objects.size() != 0) {
                    ArrayList<RepositoryListItem> repositoryItems = new ArrayList<RepositoryListItem>(
                            objects.size());
                    // convert to repo list items, skipping settings related
                    // documents
                    for (McmObject object : objects) {
                        if (!object.isSettingsRelated()) {
                            repositoryItems.add(RepositoryListItem
                                    .newRepositoryListItem(object));
                        }
                    }
                    if (repositoryItems.size() > 0) {
                        Collections.sort(
                                repositoryItems,
                                new RepositoryListItem.RepositoryListItemComparatorBasedOnModifiedDate(
                                        true));

                        // Reserves room for this header and its documents; objects.size() still
                        // counts skipped settings documents, so this may reserve a little more
                        // than needed.
                        result.ensureCapacity(result.size() + objects.size() + 1);

                        // Add an header row in the list.
                        SectionHeaderListItem headerListItem = new SectionHeaderListItem(
                                repository.getId(),
                                repository.getDisplayNameLong(),
                                repositoryItems.size(), getRepositoryType());

                        result.add(headerListItem);
                        result.addAll(repositoryItems);
                    }
                }
            }
        }
        PerformanceManager.getInstance().stopInterval(
                "Pushed Content");
        return result;
    }

    /**
     * Rebuilds repositoryList from the section headers the adapter holds now, in their order,
     * skipping ids the factory no longer knows; it needs a loaded adapter. The menu is then
     * recomputed so jump-to can appear.
     */
    public void addItemsForRepositoryJumperDialog() {
        repositoryList.clear();
        ArrayList<RepositoryListItem> allRepositoryListItems = expandableListAdapter
                .getAllRepositoryListItems();
        for (RepositoryListItem repositoryListItem : allRepositoryListItems) {
            if (repositoryListItem instanceof SectionHeaderListItem) {
                String repoId = ((SectionHeaderListItem) repositoryListItem)
                        .getId();
                McmRepository mcmRepo = McmRepositoryFactory.getRepositories()
                        .getById(repoId);
                if (mcmRepo != null) {
                    repositoryList.add(mcmRepo);
                }
            }
        }
        // for checking enable/disable Jump to menu item
        refreshOptionsMenu();
    }

    /**
     * position indexes repositoryList as offered by the jump-to dialog; an out-of-range position
     * or a repository without a header is ignored. Expanding the group fires onGroupExpand, which
     * collapses the others, before the list scrolls to it.
     */
    public void navigateToRepositoryTitle(int position) {
        if (repositoryList.size() > position) {
            McmRepository mcmRepo = repositoryList.get(position);
            int selectedRepositoryHeaderPosition = expandableListAdapter
                    .getRepositoryHeaderPosition(mcmRepo.getId());
            if (selectedRepositoryHeaderPosition >= 0) {
                expandableListView.expandGroup(selectedRepositoryHeaderPosition);
                expandableListView
                        .setSelectedGroup(selectedRepositoryHeaderPosition);
            }
        }
    }

    /**
     * String resource shown when the list has no documents.
     */
    protected abstract int getEmptyListViewText();

    /**
     * String resource for the repository type's long name, used in the action-bar title and the
     * search frame.
     */
    protected abstract int getRepositoryTypeStringLong();

    /**
     * String resource for the search box hint.
     */
    protected abstract int getSearchHintResource();

    /**
     * Repository type passed to the action rules, section headers, the adapter and the sort
     * controller.
     */
    protected abstract McmRepositoryType getRepositoryType();

    /**
     * Loads the list off the UI thread. onPreExecute shows the indicator, doInBackground calls
     * getUpdatedDocuments, and onPostExecute, back on the UI thread, replaces the adapter and sort
     * controller. Each run builds a new adapter from new items, so earlier selection and filtering
     * are not kept.
     */
    class UpdateListViewWithDocuments extends
            AsyncTask<Void, Void, List<RepositoryListItem>> {

        private BaseDocumentsExpandableListAdapterListener listener;
        /**
         * Null for reloads started by settings results or repository changes; handed to the
         * adapter unchanged.
         */
        private BaseDocumentsFragment baseDocumentsFragment;

        public UpdateListViewWithDocuments(
                BaseDocumentsExpandableListAdapterListener listener,
                BaseDocumentsFragment fragment) {
            logger.debug("Task created to refresh PDF");
            this.listener = listener;
            baseDocumentsFragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View activityIndicator = rootView
                    .findViewById(R.id.ctrlActivityIndicator);
            if (activityIndicator != null) {
                activityIndicator.setVisibility(View.VISIBLE);
            }
            PerformanceManager.getInstance().startInterval(
                    "Pushed Content",
                    IntervalsType.EndToEnd);
        }

        @Override
        protected List<RepositoryListItem> doInBackground(Void... params) {
            List<RepositoryListItem> documents = getUpdatedDocuments();
            return documents;
        }

        @Override
        protected void onPostExecute(List<RepositoryListItem> result) {
            if (getActivity() == null) {
                // The fragment is not attached to an activity.
                return;
            }
            super.onPostExecute(result);

            // getRepoListItemsMap also refreshes listDataHeader, which the adapter takes as its
            // group order, so it must run before the adapter is built.
            Map<SectionHeaderListItem, List<RepositoryListItem>> listDataChild = getRepoListItemsMap(result);
            // The new flat list becomes the source for later searches.
            repositoryItems = result;
            if (listDataHeader != null) {
                // Setting the Repository base adapter to the
                // ExpandableListView
                expandableListAdapter = new BaseDocumentsExpandableListAdapter(
                        listener, baseDocumentsFragment, getRepositoryType(),
                        expandableListView, getActivity(), listDataHeader,
                        listDataChild, baseActionHandler);
                expandableListView.setAdapter(expandableListAdapter);
            }

            // enabling sort for displaying the data in sorted order from
            // the time fragment is created
            sortOperation = new SortController(getRepositoryType());
            sortOperation.enableSortingForPushedAndSynced(rootView,
                    expandableListAdapter, getActivity());
            // hide activity indicator after updating items
            View activityIndicator = rootView
                    .findViewById(R.id.ctrlActivityIndicator);
            if (activityIndicator != null) {
                activityIndicator.setVisibility(View.GONE);
            }
            // An empty result shows the subclass's empty-list text.
            if (result.size() == 0) {
                setListStatus(ApplicationManager.getInstance().getString(
                        getEmptyListViewText()));
            }
            addItemsForRepositoryJumperDialog();
            // Re-expands the group the user last opened; after the first load this is group 0.
            expandableListView.expandGroup(lastExpandedGroupPosition);
            PerformanceManager.getInstance().stopInterval(
                    "Pushed Content");
        }
    }

    @Override
    public void onRefresh() {
        UIInteractionLogger.INSTANCE.info(logger, "Pull to refresh triggered");
        refreshList();
    }

    /**
     * Clears every selection in the adapter, then updates the title and menu to match.
     */
    protected void removeAllSelectionAndResetActionbar() {
        expandableListAdapter.removeAllSelections();
        refreshActionBar();
    }

    /**
     * Keeps at most one group open. It records the expanded group for the next reload and
     * collapses every other group; with 3 groups and group 1 expanded, groups 0 and 2 are
     * collapsed.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        lastExpandedGroupPosition = groupPosition;
        int groupCount = expandableListAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (i != groupPosition) {
                expandableListView.collapseGroup(i);
            }
        }
    }

}
