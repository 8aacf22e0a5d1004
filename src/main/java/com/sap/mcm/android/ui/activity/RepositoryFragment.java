/*
 * Shows one repository's folders and documents in a list and keeps a stack of FolderStackItem
 * entries for the folders the user entered and the searches run inside them, each with its scroll
 * position, sort state or search results. navigateToFolder pushes onto that stack and
 * navigateUpOneFolder pops it; both then call onCurrentFolderChange, which asks the folder for
 * fresh children and rebuilds the adapter, title and menus. Events from the EventManager are
 * subscribed only between onResume and onPause, and they drive list updates, moves into other
 * repositories, download progress and the delivery of search results. Selecting items starts a
 * contextual ActionMode whose menu takes the place of optionsMenu until the mode ends.
 * refreshOptionsMenu works out every action's visibility from the selection, the document policy
 * and the server version.
 */
package com.sap.mcm.android.ui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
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
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.DocumentChangedEvent;
import com.sap.mcm.android.event.DocumentContentChangedEvent;
import com.sap.mcm.android.event.DocumentDownloadStatusEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.FolderChangedEvent;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.event.OpenAndNavigateToEvent;
import com.sap.mcm.android.event.RefreshEvent;
import com.sap.mcm.android.event.RequestDocumentContentUpdateEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.event.RequestFolderRefreshEvent;
import com.sap.mcm.android.event.RequestPublicFolderItemCreateEvent;
import com.sap.mcm.android.event.SearchCancelledEvent;
import com.sap.mcm.android.event.SearchItemsEvent;
import com.sap.mcm.android.event.SearchResultsGeneratedEvent;
import com.sap.mcm.android.event.SearchStatus;
import com.sap.mcm.android.event.SearchType;
import com.sap.mcm.android.event.ShareDocumentsEvent;
import com.sap.mcm.android.event.UpdateBrandingImageEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.SearchResultsData;
import com.sap.mcm.android.model.impl.McmObjectListImpl;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.sync.impl.UpdateParentHierarchyTask;
import com.sap.mcm.android.ui.activity.RepositoryAdapter.RepositoryAdapterListener;
import com.sap.mcm.android.ui.activity.RepositoryMenuFragment.RepositoryMenuType;
import com.sap.mcm.android.ui.activity.actions.MarkForOfflineActionHandler;
import com.sap.mcm.android.ui.activity.actions.OpenPropertiesActionHandler;
import com.sap.mcm.android.ui.activity.actions.UnMarkForOfflineActionHandler;
import com.sap.mcm.android.ui.activity.beacons.MySurroundingsFolder;
import com.sap.mcm.android.ui.dialog.ActionPanelItem;
import com.sap.mcm.android.ui.dialog.ActionType;
import com.sap.mcm.android.ui.dialog.CreateFolderDialog;
import com.sap.mcm.android.ui.dialog.CreatePublicShareDetailsDialog;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;

/**
 * The fragment is its own list click and long-click listener, the search view's query and close
 * listener, the pull-to-refresh listener, the adapter's selection listener and an event
 * subscriber, so all user and event input arrives in methods of this class.
 */
public class RepositoryFragment extends Fragment implements EventSubscriber,
		OnItemClickListener, RepositoryAdapterListener, OnQueryTextListener,
		OnCloseListener, OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Bundle key under which createInstance stores the repository and onCreate reads it back.
	 */
	protected static final String ARGUMENT_REPOSITORY = "repository";
	/**
	 * Saved-state key for the folder stack. onCreate accepts either a Stack or an ArrayList under
	 * this key and turns a list into a new Stack.
	 */
	private static final String KEY_FOLDER_STACK = "folderStack";
	/**
	 * Saved-state key for the adapter's rows. onSaveInstanceState stores every row from
	 * getAllRepositoryListItems under it, not only the selected ones, and onCreate puts them back
	 * into the adapter.
	 */
	public static final String KEY_SELECTED_OBJECTS = "selectedObjects";
    /**
     * Tab tags compared against tabId in the tab listener. Because setupTabs adds the Files tab
     * first, it has index 0 and the Folders tab has index 1, and the index switches elsewhere rely
     * on that order.
     */
    public static final String DOCUMENT_TAB = "Files";
    public static final String FOLDER_TAB = "Folder";
	/**
	 * updateSearchResultSize shows a count above 999 as "999+". A count of exactly 999 is still
	 * shown as the plain number.
	 */
	private static final int SEARCH_RESULT_SIZE_OVERFLOW_VALUE = 999;
	private static final String SEARCH_RESULT_SIZE_OVERFLOW_STRING = "999+";

	private static final Logger logger = LogManager.getLogger(RepositoryFragment.class);

	/**
	 * This same array is passed to subscribe in onResume and to unsubscribe in onPause, so
	 * registration and removal always cover the same event types. onEvent has a branch for each of
	 * them.
	 */
	private static final EventType[] SUBSCRIBED_EVENTS = { EventType.FolderChanged,
		EventType.DocumentChanged, EventType.DocumentContentChanged, EventType.MetadataTaskStatus,
		EventType.DocumentDownloadStatus, EventType.Refresh, EventType.NetworkStateChanged, EventType.SdCardStateChanged,
		EventType.DeleteItem, EventType.ApplicationStateChanged, EventType.RequestDocumentUpload, EventType.SearchResultsGenerated,
			EventType.NavigateTo, EventType.OpenAndNavigateTo , EventType.RequestDocumentContentUpdate, EventType.CorporateRootNavigation,
		EventType.CreateFolderItem, EventType.RequestPublicFolderItemCreate, EventType.DocumentsShared};

	/**
	 * checkIfRepoChanged replaces this adapter when the view moves to another repository.
	 * getRepositoryAdapter returns null when the fragment has no repository.
	 */
	protected RepositoryAdapter repositoryAdapter;

	/**
	 * Navigation history. The top entry is either the current folder or a search run in it, and it
	 * supplies the sort state and the saved scroll position. navigateToFolder stores the stack per
	 * repository type, checking the repository type of the entry at index 0.
	 */
	private Stack<FolderStackItem> folderStack;
	/**
	 * Completion flags for the file search and the folder search of the current query.
	 * onQueryTextSubmit resets both. Completed result events set them in displaySearchResults. The
	 * tab listener reads them to decide whether to start the search again, and updateUiAfterSearch
	 * reads them to show or hide the spinner.
	 */
	private boolean searchForDocumentsCompleted = false;
	private boolean searchForFoldersCompleted = false;
	/**
	 * Results gathered so far for the active search. onQueryTextSubmit replaces it with a new
	 * instance, and navigateUpOneFolder takes it from the stack entry when the user goes back to
	 * an earlier search.
	 */
	private SearchResultsData searchResults = new SearchResultsData();
	protected McmRepository currentRepository;
	/**
	 * Non-null while the contextual selection bar is showing. onDestroyActionMode sets it back to
	 * null, so each caller starts a new mode only when none is active.
	 */
	protected ActionMode mActionMode;
    private SwipeRefreshLayout swipeLayout;

    /**
     * The menu that refreshOptionsMenu edits. While an action mode is active it points at the
     * mode's menu, and it goes back to the fragment menu when the mode ends. Menu refreshes also
     * use it as their lock object.
     */
    protected Menu optionsMenu;
    private MenuItem searchMenu;
    private SearchView searchView;

	protected View rootView;
	protected View searchFrame;
	protected View sortFrame;

	private ListView listView;
	private TabHost mTabHost;

    /**
     * Runs the actions chosen from the menus. It keeps queued actions and saves its own state into
     * the same bundle as the fragment.
     */
    private ActionHandlerInvoker baseActionHandler;
	/**
	 * Document policy for the current selection, recomputed on every refreshOptionsMenu. It
	 * decides whether the plain item or its lock variant is shown for open-in, offline, share and
	 * email.
	 */
	private DocumentPolicy policy;

	protected MainActivity mainActivity;

	/**
	 * Puts the repository into the fragment arguments as a Serializable so onCreate can read it,
	 * including when the system recreates the fragment from its arguments.
	 */
	public static RepositoryFragment createInstance(McmRepository repository) {
		RepositoryFragment fragment = new RepositoryFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable(ARGUMENT_REPOSITORY, repository);
		fragment.setArguments(arguments);
		return fragment;
	}

    /**
     * Builds the whole view hierarchy here rather than in onCreateView, which only returns
     * rootView, so the list, tabs and folder stack exist before the menu or any event touches
     * them. With saved state, the stack and rows are restored as saved; without it, the stack last
     * stored for this repository type is reused and the fragment opens its top folder or the
     * repository root.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Created before any navigation below, because navigateToFolder leads to
        // onCurrentFolderChange, which clears this handler's queued action.
        baseActionHandler = new ActionHandlerInvoker(getActivity(), savedInstanceState);

		Bundle arguments = getArguments();
		currentRepository = (McmRepository)arguments.getSerializable(ARGUMENT_REPOSITORY);

        mainActivity = ((MainActivity) getActivity());
		//noinspection ConstantConditions
		rootView = mainActivity.getLayoutInflater().inflate(R.layout.fragment_repository, null);
        // The swipe container is optional in the layout. When it is present, a pull gesture calls
        // onRefresh and the layout gets the branding colours.
        this.swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_list_view);
        if(this.swipeLayout != null) {
            this.swipeLayout.setOnRefreshListener(this);
            BrandingManager.getInstance().brandSwipeRefreshLayout(this.swipeLayout);
        }

        // Must exist before the list view is wired below, because setAdapter receives it.
        // currentRepository was read from the arguments just above.
        this.repositoryAdapter = getRepositoryAdapter();

		listView = (ListView)rootView.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		listView.setAdapter(repositoryAdapter);
		listView.setOnItemLongClickListener(this);
		UiUtility.INSTANCE.addPopUpInAnimation(listView);
		// Sets the list's empty-view text to the loading message until the children arrive.
		// refreshListView later switches it to the empty message when a folder has no children.
		setListStatus(getString(R.string.document_list_loading));

		// The fragment starts in browse mode, with the search header hidden and the sort bar
		// shown. toggleSortingAndSearch swaps the two later.
		searchFrame = rootView.findViewById(R.id.search_results_frame);
		if (searchFrame != null) {
			searchFrame.setVisibility(View.GONE);
		}
		sortFrame = rootView.findViewById(R.id.sort_by_frame);
		if (sortFrame != null) {
			sortFrame.setVisibility(View.VISIBLE);
		}
		BrandingManager.getInstance().brandView(searchFrame);
		mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// Adds the Files and Folders tabs. They are only shown while a search is active.
		setupTabs();

        // Hides the search spinner and the activity indicator at start. prepareUIForSearch shows
        // them again when a search is submitted.
        View searching = rootView.findViewById(R.id.searching);
        if (searching != null) {
            searching.setVisibility(View.GONE);
        }
        View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
        if (activity_indicator != null) {
            activity_indicator.setVisibility(View.GONE);
        }
        BrandingManager.getInstance().brandView(searching);

        // Restoring after recreation. The stack comes back from the bundle, and the rows come back
        // from the saved list items, not from the folder's children.
        if (savedInstanceState != null) {
			//noinspection unchecked
			Serializable folderStack = savedInstanceState.getSerializable(KEY_FOLDER_STACK);
			if(folderStack instanceof Stack) {
				this.folderStack = (Stack<FolderStackItem>) folderStack;
			}else if(folderStack instanceof ArrayList) {
				ArrayList<FolderStackItem> list = (ArrayList<FolderStackItem>)folderStack;
				this.folderStack = new Stack<>();
				this.folderStack.addAll(list);
			}else{
				this.logger.warn("Unknown savedInstanceState folder stack type: {}", folderStack.getClass());
				this.folderStack = new Stack<>();

				// For an unrecognised saved type, starts a new stack at the repository root. If
				// there is no root folder it returns at once, before setHasOptionsMenu is called.
				McmFolder mcmFolder = currentRepository.getRootFolder();
				if (mcmFolder != null) {
					navigateToFolder(mcmFolder);
				}
				else {
					return;
				}
			}
			//noinspection unchecked
            ArrayList<RepositoryListItem> selectedItems = (ArrayList<RepositoryListItem>) savedInstanceState.getSerializable(KEY_SELECTED_OBJECTS);
            // Puts the saved rows back directly and sorts them by the top entry's sort state. No
            // folder refresh is requested on this path.
            reloadListView(selectedItems);
		}
		else {

			// Reuses the stack that ApplicationManager recorded for this repository type, so
			// reopening a repository returns to the last folder the user visited there.
			setFolderStack(currentRepository);

			final McmFolder targetFolder;

			// navigateToFolder pushes only when the target differs from the top entry or the top
			// entry is a search. For example, with stack [root, A] and target A, nothing is pushed
			// and A is simply refreshed. With an empty stack, the root is pushed.
			if (this.folderStack.size() > 0) {
				targetFolder = this.folderStack.peek().getFolder();
			}
			else {
				targetFolder = currentRepository.getRootFolder();
			}

			navigateToFolder(targetFolder);
		}

		// Asks for onCreateOptionsMenu to be called, which builds optionsMenu and wires the search
		// view.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view inflated in onCreate, so every call hands back the same hierarchy.
		return rootView;
	}


	/**
	 * Saves the stack and every row so onCreate can rebuild the screen without fetching again. The
	 * action handler then adds its own state to the same bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_FOLDER_STACK, folderStack);
		outState.putSerializable(KEY_SELECTED_OBJECTS, repositoryAdapter.getAllRepositoryListItems());
        this.baseActionHandler.saveInstanceState(outState);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Removes exactly the set that onResume added.
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        // Clears the pull-to-refresh spinner and ends the performance step for the current folder.
        // Both happen only if optionsMenu already exists.
        updateRefreshingStatus(false);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Subscribes first, then works out the spinner state from the current folder's refresh
		// flag, and repaints the rows so they show the current state of their objects.
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        this.updateRefreshingStatus();
		repositoryAdapter.notifyDataSetChanged();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns before touching any view or menu while the application is stopping.
		if(ApplicationManager.getInstance().isStopping()){
			return;
		}

		// REQUEST_SETTINGS is the settings screen, RESULT_REFRESH_REQUIRED means beacon tracking was updated
		if(requestCode == ActivityCodes.REQUEST_SETTINGS) {
			if(resultCode == ActivityCodes.RESULT_REFRESH_REQUIRED){
				// Rebuilds the list from the current folder and lets the menu fragment update its
				// beacon tracking.
				refreshListView();
				RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) mainActivity.getMenuFragment();
				menuFragment.handleBeaconTracking();
			}
		} else {
            // Any other request code is forwarded to the action handler after the rows are
            // repainted, so results of actions it launched reach it.
            this.repositoryAdapter.notifyDataSetChanged();
            this.baseActionHandler.onActivityResult(requestCode, resultCode, data);
        }

        // Set lock menu visibility if appropriate
        if (optionsMenu != null) {
			// The lock item is re-evaluated after every result, so it follows the current passcode
			// setting.
			MenuItem menuLock = optionsMenu.findItem(R.id.menu_lock);
			if (menuLock != null)
				menuLock.setVisible(SettingsManager.getInstance().isPasscodeSet());
		}
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears whatever the menu already holds before inflating, so repeated calls do not add
		// duplicate items.
		if (menu != null) {
			menu.clear();
		}

		inflater.inflate(R.menu.activity_repository, menu);
		// Saved as the fragment menu. The action mode callback swaps it out temporarily and puts
		// it back later.
		optionsMenu = menu;

		MenuItem menuLock;
		// Set lock menu visibility if appropriate
		if (optionsMenu != null && !SettingsManager.getInstance().isPasscodeSet()) {
			menuLock = optionsMenu.findItem(R.id.menu_lock);
			if (menuLock != null) {
				menuLock.setVisible(false);
			}
		}

		// find Search view from actionbar item
		if (optionsMenu != null) {
			searchMenu = optionsMenu.findItem(R.id.menu_search);
			if (searchMenu != null) {
				// Kept in a field because navigateUpOneFolder, displaySearchResults and the tab
				// listener read and set its query.
				searchView = (SearchView) searchMenu.getActionView();
				//Apply SearchListener to the search view.
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
				// Collapsing the search action leaves search mode through onClose. Expanding it
				// sets the hint for the folder shown at that moment.
				searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem menuItem) {

						//Back out of search folder
						RepositoryFragment.this.onClose();
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem menuItem) {
						SearchView searchView = ((SearchView) menuItem.getActionView());
						// getTitle gives the repository's long name at the root and the folder
						// name elsewhere, so the hint names the place being searched.
						String hint = ApplicationManager.getInstance().getResources().getString(R.string.search_text_hint, RepositoryFragment.this.getTitle());
						searchView.setQueryHint(hint);
						return true;
					}
				});

				BrandingManager.getInstance().brandView(searchView);
			}
		}
        // Sets the action bar title and, when the custom view exists, runs refreshOptionsMenu so
        // item visibility matches the current selection.
        this.refreshActionBar();
	}

    /**
     * Serves both the fragment menu and the contextual menu, because the action mode callback
     * forwards its clicks here. Most actions work on the adapter's selected objects. It returns
     * true for every id, including ids it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_enable_offline:
            logger.info("[USER INTERACTION] User clicked options menu item 'Enable Offline Use'.");
            MarkForOfflineActionHandler markForOfflineActionHandler = new MarkForOfflineActionHandler(getActivity());
            markForOfflineActionHandler.handle (repositoryAdapter.getSelectedObjects(), false, null);
            break;
		case R.id.menu_enable_offline_lock:
			logger.info("[USER INTERACTION] User clicked options menu item 'Enable Offline Lock'.");
			// Lock variants and destructive actions get a handler from ActionHandlerFactory and
			// pass baseActionHandler along with the selection.
			ActionHandlerFactory.getActionHandler(ActionType.ACTION_ENABLE_OFFLINE_LOCK, getActivity()).handle(repositoryAdapter.getSelectedObjects(), false, this.baseActionHandler);
			break;
        case R.id.menu_disable_offline:
            logger.info("[USER INTERACTION] User clicked options menu item 'Disable Offline Use'.");
            UnMarkForOfflineActionHandler unmarkForOfflineActionHandler = new UnMarkForOfflineActionHandler(getActivity());
            unmarkForOfflineActionHandler.handle(repositoryAdapter.getSelectedObjects(), false, null);
            break;
        case R.id.menu_open_in:
            logger.info("[USER INTERACTION] User clicked options menu item 'Open'.");
            this.baseActionHandler.onActionClicked (ActionType.ACTION_OPEN_IN,
                    this.repositoryAdapter.getSelectedObjects(), true);
            break;
		case R.id.menu_open_in_lock:
			logger.info("[USER INTERACTION] User clicked options menu item 'Open Lock'.");
			ActionHandlerFactory.getActionHandler(ActionType.ACTION_OPEN_IN_LOCK, getActivity()).handle(repositoryAdapter.getSelectedObjects(), false, this.baseActionHandler);
			break;
        case R.id.menu_publish:
            logger.info("[USER INTERACTION] User clicked options menu item 'Publish'.");
			this.baseActionHandler.onActionClicked(ActionType.ACTION_MAKE_PUBLIC, repositoryAdapter.getSelectedObjects(), true);
            break;
        case R.id.menu_share:
            logger.info("[USER INTERACTION] User clicked options menu item 'Share'.");
            this.baseActionHandler.onActionClicked(ActionType.ACTION_SHARE, repositoryAdapter.getSelectedObjects(), false);
            break;
        case R.id.menu_share_lock:
            logger.info("[USER INTERACTION] User clicked options menu item 'Share Lock'.");
            this.baseActionHandler.onActionClicked(ActionType.ACTION_SHARE_LOCK, repositoryAdapter.getSelectedObjects(), false);
            break;
		case R.id.menu_email:
			logger.info("[USER INTERACTION] User clicked options menu item 'Email'.");
			this.baseActionHandler.onActionClicked(ActionType.ACTION_EMAIL, repositoryAdapter.getSelectedObjects(), true);
			break;
		case R.id.menu_email_lock:
			logger.info("[USER INTERACTION] User clicked options menu item 'Email Lock'.");
			this.baseActionHandler.onActionClicked(ActionType.ACTION_EMAIL_LOCK, repositoryAdapter.getSelectedObjects(), true);
			break;
        case R.id.menu_create:
            logger.info("[USER INTERACTION] User clicked options menu item 'Create'.");
            // Opens the create-folder dialog for the folder currently on top of the stack.
            CreateFolderDialog.show(this.getActivity(), R.string.title_create_folder, true, this.getCurrentFolder ());
            break;
		case R.id.menu_create_share:
			// Acts only when the current repository is of type PublicDocuments. In any other
			// repository the click does nothing.
			if(this.currentRepository.getRepositoryType() == McmRepositoryType.PublicDocuments){
				logger.info("[USER INTERACTION] User clicked options menu item 'Create Share'.");
				CreatePublicShareDetailsDialog.show(this.getActivity(), null, false);
			}
			break;
        case R.id.menu_delete:
            logger.info("[USER INTERACTION] User clicked options menu item 'Delete'.");
            ActionHandlerFactory.getActionHandler(ActionType.ACTION_DELETE, getActivity()).handle(repositoryAdapter.getSelectedObjects(), false, this.baseActionHandler);
            break;
		case R.id.menu_rename:
			logger.info("[USER INTERACTION] User clicked options menu item 'Rename'.");
			ActionHandlerFactory.getActionHandler(ActionType.ACTION_RENAME, getActivity()).handle(repositoryAdapter.getSelectedObjects(), false, this.baseActionHandler);
			break;
		case R.id.menu_navigate:
			logger.info("[USER INTERACTION] User clicked options menu item 'Navigate'.");
			MainActivity activity = (MainActivity) getActivity();
			ActionHandlerFactory.getActionHandler(ActionType.ACTION_NAVIGATE, activity).handle(repositoryAdapter.getSelectedObjects(), false, this.baseActionHandler);
			break;
        case R.id.menu_properties:
            UIInteractionLogger.INSTANCE.info(logger, "User clicked options menu item 'Properties'.");
            // Opens properties only when the host activity is a MainActivity.
            if (getActivity() instanceof MainActivity) {
				OpenPropertiesActionHandler openPropertiesActionHandler = new OpenPropertiesActionHandler(getActivity());
				openPropertiesActionHandler.handle(repositoryAdapter.getSelectedObjects(), false, null);
			}
            break;
		case R.id.menu_refresh:
			logger.info("[USER INTERACTION] User clicked options menu item 'Refresh'.");
			// there is an assumption here that the current folder is not null
			UiUtility.INSTANCE.onRefresh(getCurrentFolder(), this.currentRepository, getActivity());
			// Besides refreshing the current folder, it publishes an UpdateBrandingImageEvent with
			// no payload so the branding image is requested again.
			UpdateBrandingImageEvent updateBrandingImageEvent = new UpdateBrandingImageEvent(null);
			updateBrandingImageEvent.publish();
			break;
		case R.id.menu_lock:
			logger.info("[USER INTERACTION] User clicked options menu item 'Lock'.");
			ApplicationManager.getInstance().lockApplication();
            break;
		case R.id.menu_settings:
			logger.info("[USER INTERACTION] User clicked options menu item 'Settings'.");
			// The settings screen is started with REQUEST_SETTINGS, so its result is handled by
			// the first branch of onActivityResult.
			showSettingsActivity ();
			break;
			case R.id.menu_copy_link_for_shared_folder:
				logger.info("[USER INTERACTION] User clicked options menu item 'Link'.");
				this.baseActionHandler.showLinkActionPanelDialog(this.repositoryAdapter.getSelectedObjects());
				break;
        }
        return true;
    }

    /**
     * While an action mode is active this returns the mode's menu, not the fragment menu.
     */
    public Menu getOptionsMenu() {
        return this.optionsMenu;
    }

	/**
	 * Selects by simulating a tap on the row's type icon, so selection is left to that icon's
	 * click handler. Returning true consumes the long press, so no normal click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		UIInteractionLogger.INSTANCE.info(logger, "Long click triggered");
		selectItem(view);
		return true;
	}

	/**
	 * Document rows carry image_document_type and folder rows carry image_folder. If a row has
	 * neither icon, nothing is selected.
	 */
	private void selectItem(View view) {
		ImageView imageView = (ImageView)view.findViewById(R.id.image_document_type);
		if (imageView == null) {
			imageView = (ImageView)view.findViewById(R.id.image_folder);
		}

		if (imageView != null) {
			imageView.performClick();
		}
	}

	/**
	 * Section headers ignore taps. While any item is selected, a tap toggles selection instead of
	 * opening. Otherwise folders are entered and documents are opened, and items of type Object
	 * are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RepositoryListItem item = this.repositoryAdapter.getItem(position);

		if (item instanceof SectionHeaderListItem) {
			return;
		}

		//PERFORMANCE TRACE
		PerformanceManager.getInstance().startInteractionStep("List item Clicked: " + item.getObject().getName());

		UIInteractionLogger.INSTANCE.info(logger, "[USER INTERACTION] User clicked folder :" + item.getObject().getName());

		if (repositoryAdapter.areItemsSelected()) {
			selectItem (view);
		}
		else {
			
			McmObject mcmObject = item.getObject();
			// An item with a null or empty parent id, while online, gets its parent hierarchy
			// fetched in the background. The row is marked as fetching and redrawn, and the click
			// is still handled below without waiting for the task.
			if(ApplicationManager.getInstance().isNetworkConnected()
					&& (mcmObject.getParentId() == null || item.getObject().getParentId().isEmpty())) {
				logger.debug("Fetching parent info for orphan from server", mcmObject.getName(), mcmObject.getId());
				List<String> objectIds = new ArrayList<>();
				objectIds.add(mcmObject.getId());
				RepositoryConnection conn = RepositoryManager.getInstance().getConnection(mcmObject.getRepositoryId());
				UpdateParentHierarchyTask task = new UpdateParentHierarchyTask(objectIds, conn);
				task.execute();

				item.setFetchingParentHierarchy(true);
				repositoryAdapter.refreshRow(mcmObject.getId());
			}
			
			switch (item.getObject().getObjectType()) {
			case Folder:
				UiUtility.INSTANCE.addPopUpInAnimation(listView);
				navigateToFolder((McmFolder) item.getObject());
				break;
			case Document:
				
				// Assumes that document rows are DocumentListItem instances.
				McmDocument doc = (McmDocument) ((DocumentListItem) item).getObject();
				openDocument(doc);
				
				break;
			case Object:
				break;
			}
		}
	}

	/**
	 * MimeTypes.isSupportedType decides, from the mime type and the file name, whether the
	 * document goes to the OPEN action or the OPEN_IN action. Either way the list holds just this
	 * one document.
	 */
	private void openDocument(McmDocument doc) {
		ArrayList<McmObject> list = new ArrayList<McmObject>(1);
		list.add(doc);
		
		String docTitle = doc.getName();
		
		if (MimeTypes.isSupportedType(doc.getMimeType(),docTitle)) {
		    this.baseActionHandler.onActionClicked(ActionType.ACTION_OPEN, list, true);
		}
		else {
		    this.baseActionHandler.onActionClicked(ActionType.ACTION_OPEN_IN, list, true);
		}
	}

	/**
	 * @return true if the event has been handled and should not be passed to parent activities
	 */
	public boolean onBackPressed() {
		boolean handled = true;

		logger.info("[USER INTERACTION] Back button pressed.");
		
		if (isAtRootFolder()) {
			// Checked only when there are at least two entries, so get(size - 2) has an element to
			// return.
			if(folderStack.size() > 1){
				FolderStackItem item = folderStack.get(folderStack.size() - 2);
				if(item.isSearchResult()){
					goBackOneState();
					return handled;
				}
			}
			if (currentRepository.getRepositoryType() == McmRepositoryType.CorporateDocuments) {
				MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onRepositoryMenuItemSelect(RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS, null);
                UiUtility.INSTANCE.addPopUpInAnimation(listView);
			}
			else {
				handled = false;
			}
		}
		else {
			goBackOneState();
		}
		return handled;
	}

	/**
	 * Hides both search indicators, pops one state, then brings the action mode in line with the
	 * selection. It starts the mode if rows are still selected and finishes it if none are.
	 */
	public void goBackOneState () {
        UiUtility.INSTANCE.addPopUpInAnimation(listView);
		View searching = rootView.findViewById(R.id.searching);
		if (searching != null) {
			searching.setVisibility(View.GONE);
		}
		View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
		if (activity_indicator != null) {
			activity_indicator.setVisibility(View.GONE);
		}
		navigateUpOneFolder();
		boolean isItemsSelected = repositoryAdapter.areItemsSelected ();
		if (isItemsSelected) {
			if (listView != null) {
				listView.requestFocus();
				hideSoftKeyboard();
				if (mActionMode == null)
					mActionMode = getActivity().startActionMode(mActionModeCallback);
			}
		}

		if (!isItemsSelected && listView != null) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	/**
	 * areItemsSelected also counts the item that just changed, so selecting the first item starts
	 * the action mode at once. Selecting an orphan triggers the parent-hierarchy fetch. Selecting
	 * a folder in a public repository while online publishes a RequestFolderRefreshEvent for that
	 * folder.
	 */
	@Override
	public void onListItemSelectionChange(RepositoryListItem listItem) {

		boolean areItemsSelected = listItem.isSelected() || repositoryAdapter.areItemsSelected();
		McmObject object = listItem.getObject();
		if (listItem.isSelected()
				&& ApplicationManager.getInstance().isNetworkConnected()
				&& (object.getParentId() == null || object.getParentId().isEmpty())) {
			logger.debug("Fetching parent info for orphan from server", object.getName(), object.getId());
			List<String> objectIds = new ArrayList<>();
			objectIds.add(object.getId());
			RepositoryConnection conn = RepositoryManager.getInstance().getConnection(object.getRepositoryId());
			UpdateParentHierarchyTask task = new UpdateParentHierarchyTask(objectIds, conn);
			task.execute();
			listItem.setFetchingParentHierarchy(true);
			repositoryAdapter.refreshRow(object.getId());

		}

		if (listItem.isSelected() && object instanceof McmFolder) {
	        	
	    	if(ApplicationManager.getInstance().isNetworkConnected()){

	    		McmFolder folder = (McmFolder) object;
	    		McmRepository repo= folder.getRepository();
	        	
	        	if(repo.getRepositoryType().equals(McmRepositoryType.PublicDocuments)){
	        		RequestFolderRefreshEvent event = new RequestFolderRefreshEvent(folder);
	        		event.publish();
	        	
	        	}	
	    		
	    	}
	    		
	    }

		if (areItemsSelected) {
			if (listView != null) {
				listView.requestFocus();
				hideSoftKeyboard();
				// Starting the mode calls onCreateActionMode, which points optionsMenu at the
				// contextual menu. The refresh below therefore edits the contextual items.
				if (mActionMode == null)
					mActionMode = getActivity().startActionMode(mActionModeCallback);
			}
		}

		if (!areItemsSelected && listView != null) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}

        // Locks on the menu object, the same lock used by refreshActionBar and
        // updateRefreshingStatus.
        if (this.optionsMenu != null) {
            synchronized (this.optionsMenu) {
                this.refreshOptionsMenu(areItemsSelected);
            }
        }
    }

	/**
	 * Returns null when the stack is missing or empty. Every caller that compares folder ids has
	 * to allow for that.
	 */
	public McmFolder getCurrentFolder() {
        return folderStack != null && !folderStack.isEmpty() ? folderStack.peek().getFolder() : null;
	}

	/**
	 * True with zero or one entry without looking at any folder. Otherwise it asks whether the top
	 * folder is a root folder, so a search run at the root also counts as being at the root.
	 */
	public boolean isAtRootFolder() {
        return folderStack.size() <= 1 || getCurrentFolder().isRootFolder();
	}

	/**
	 * Pops entries until the top is a search, a folder that still exists in the repository, or
	 * nothing. A search on top brings back its query, tabs and results, and the method returns
	 * without onCurrentFolderChange. A folder gets a refreshed list and its saved scroll position
	 * back. For example, with [root, A, B] where A was deleted, the loop pops B, then pops A, and
	 * stops at root.
	 */
	public void navigateUpOneFolder() {
		McmFolder newFolder;
		do {
			folderStack.pop();

			if(isSearchResult()){

				repositoryAdapter.clear();

				toggleSortingAndSearch(false);

				FolderStackItem searchItemFromStack = folderStack.peek();
				searchResults = searchItemFromStack.getSearchResults();

				searchMenu.expandActionView();

				// Un-iconifying and setting the query with submit false shows the earlier query
				// without starting a new search. clearFocus keeps the keyboard from opening.
				searchView.setIconified(false);
				searchView.setQuery(searchItemFromStack.getSearchQuery(), false);

				searchView.clearFocus ();

				// Rebuilds the tab that is showing from the stored results. An offline search
				// first gets a header row saying that online search is unavailable.
				if (mTabHost != null) {
					int currentTab = mTabHost.getCurrentTab();
					switch (currentTab) {
						case 0:  //Documents
							repositoryAdapter.clear();
							if(searchResults.getSearchType() == SearchType.Offline){
								HeaderListItem headerListItem = new HeaderListItem(getCurrentFolder().getRepositoryId(), getString(R.string.search_online_unavailable), 0, getCurrentFolder().getRepository().getRepositoryType());
								repositoryAdapter.add(headerListItem);
							}
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(searchResults.getFilesResults());
							break;
						case 1: 	//Folders
							repositoryAdapter.clear();
							if(searchResults.getSearchType() == SearchType.Offline){
								HeaderListItem headerListItem = new HeaderListItem(getCurrentFolder().getRepositoryId(), getString(R.string.search_online_unavailable), 0, getCurrentFolder().getRepository().getRepositoryType());
								repositoryAdapter.add(headerListItem);
							}
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(searchResults.getFolderResults());
							break;
						default:
							break;
					}
				}

				refreshActionBar();

				listView.requestFocus();
				hideSoftKeyboard();
				return;
			}else{
				if(searchView != null){
					searchView.setIconified(true);
					searchView.setIconified(true);
				}

				// Collapsing calls onClose through the expand listener. The top entry is no longer
				// a search at this point, so onClose does not pop a second time.
				if (searchMenu != null && searchMenu.isActionViewExpanded()) {
					searchMenu.collapseActionView();
				}

				toggleSortingAndSearch(true);
			}

			newFolder = getCurrentFolder();
			if (newFolder == null) {
				break;
			}
		} while(!(currentRepository.getFolder(newFolder.getId()) != null));

		if (newFolder != null) {
			// Refreshes the list for the new top entry and then scrolls to the position and offset
			// saved when the user left that folder.
			onCurrentFolderChange(newFolder);
			FolderStackItem item = folderStack.peek();
			if (!folderStack.isEmpty()) {
				listView.setSelectionFromTop(item.getPosition(), item.getOffset());
			}
		}
	}

	/**
	 * A null folder is only logged. Otherwise it first records the scroll position of the entry
	 * being left, so that going back can restore it. It then pushes the target if needed,
	 * refreshes the view, stores the stack for the repository type, and scrolls to the top.
	 */
	public void navigateToFolder(McmFolder mcmFolder) {
		if (mcmFolder == null) {
			logger.warn("object might be orphaned");
		}
		else {
			FolderStackItem stackItem;
			final FolderStackItem oldStackItem;
			if (!folderStack.isEmpty()) {
				oldStackItem = folderStack.peek();
				oldStackItem.setPosition(listView.getFirstVisiblePosition());

				// The offset is the top pixel of the first visible row. An empty list keeps the
				// previously stored offset.
				if (listView.getChildAt(0) != null) {
					oldStackItem.setOffset(listView.getChildAt(0).getTop());
				}
			}
			if (folderStack.isEmpty()) {
				stackItem = new FolderStackItem(mcmFolder);
				this.pushToFolderStack(mcmFolder, stackItem);

				onCurrentFolderChange(mcmFolder);
			}
			else {
				FolderStackItem currentItem = folderStack.peek();
				if (!currentItem.getFolder().getId().equals(mcmFolder.getId())
						|| currentItem.isSearchResult()) {
					// The new entry copies the current entry's sort state, so the sort choice
					// carries on into subfolders.
					stackItem = new FolderStackItem(mcmFolder, currentItem.getSortState());
					this.pushToFolderStack(mcmFolder, stackItem);
				}

				onCurrentFolderChange(mcmFolder);
			}

			// store the last folder that i have navigated into the repository - for that task folderstack here is the one that i
			// want to save
			if (this.folderStack != null && this.folderStack.size() > 0) {
				// Stores the stack only when its bottom entry belongs to the same repository type
				// as the current repository.
				McmRepositoryType repoTypeOfFolderToSet = this.folderStack.get(0).getFolder().getRepository().getRepositoryType();
				if (repoTypeOfFolderToSet.equals(this.currentRepository.getRepositoryType())) {
					ApplicationManager.getInstance().setLastFolderStackNavigated (this.currentRepository.getRepositoryType(), this.folderStack);
				}
			}

			// Runs after onCurrentFolderChange, whose refreshListView restored the old scroll
			// position, so the new folder always opens at its first row.
			listView.setSelection(0);

			// Collapsing goes through onMenuItemActionCollapse to onClose.
			if (searchMenu != null && searchMenu.isActionViewExpanded()) {
				searchMenu.collapseActionView();
			}

		}
	}
	
	/**
	 * Pushes only folders of the current repository. For a folder from another repository the
	 * stack does not change, and the list keeps showing the previous top entry until
	 * checkIfRepoChanged has switched repositories.
	 */
	private void pushToFolderStack(McmFolder mcmFolder,
			FolderStackItem stackItem) {
		String currentRepoId = currentRepository.getId();
		String targetRepoId = mcmFolder.getRepositoryId();
		if (currentRepoId.equals(targetRepoId)) {
			folderStack.push(stackItem);
		}
	}

	/**
	 * Runs on each change of shown folder. It drops any queued action and asks the folder to
	 * reload its children without forcing, but only when online with valid credentials. Then it
	 * rebuilds the list and the title and runs the application's version, encryption and
	 * credential checks against the activity.
	 */
	protected void onCurrentFolderChange(McmFolder newFolder) {
		baseActionHandler.clearQueuedAction();
		if (ApplicationManager.getInstance().isNetworkConnected()
				&& ApplicationManager.getInstance().isCredentialsValid()
				&& newFolder != null) {
			newFolder.refreshChildren(false, false);
		}
		this.refreshListView();
		this.refreshActionBar();
        ApplicationManager.getInstance().detectAndHandleIsBelowMinVersion(getActivity());
        ApplicationManager.getInstance().detectAndHandleIsBelowEncryptionRequired(getActivity());
		ApplicationManager.getInstance().detectAndHandleIsBelowRecVersion(getActivity());
		ApplicationManager.getInstance().detectAndHandleFailedCredentialsState(getActivity());
    }

	/**
	 * In search mode only the rows are redrawn, because the adapter already holds the results. In
	 * browse mode the list is rebuilt from the top folder's children, sorted by the top entry's
	 * sort state, and scrolled back to where it was. Any exception is logged and leaves the list
	 * as it was at that point, and the action bar is not refreshed.
	 */
	private void refreshListView() {
		try {
			int offset = 0;

			if (isSearchResult()) {
				listView.invalidateViews();
			} else {
				// Captured before clear, because clearing the adapter resets what the list reports
				// as visible.
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				View view = listView.getChildAt(0);
				if (view != null) {
					offset = view.getTop();
				}
				McmFolder folder = this.getCurrentFolder();
				if (folder == null) {
					return;
				}

				logger.debug("Viewing folder " + folder);

				McmObjectList children = folder.getChildren();
				repositoryAdapter.clear();
				repositoryAdapter.addAllMcmObjectsAsListItems(children);
				repositoryAdapter.applySortingToTopFolderStackItem(folderStack, rootView, getActivity());
				listView.setSelectionFromTop(firstVisiblePosition, offset);
				// An empty folder switches the empty view to the empty message. A folder with
				// children leaves the text unchanged, but the list does not show it.
				if(children.size() == 0){
					setListStatus(getString(R.string.document_list_empty));
				}
			}

			this.refreshActionBar();

		}
		catch(Exception ex) { 
			logger.error("Exception viewing folder", ex);
		}
	}

	/**
	 * Used when restoring saved state. The saved rows replace the adapter contents and are sorted
	 * by the top stack entry. Exceptions are logged.
	 */
	private void reloadListView(List<RepositoryListItem> selectedItems) {
		try {
			McmFolder folder = this.getCurrentFolder();

			logger.debug("Reloading listview for folder " + folder);

			repositoryAdapter.clear();
			repositoryAdapter.addAll(selectedItems);
			repositoryAdapter.applySortingToTopFolderStackItem(folderStack, rootView, getActivity());
		}
		catch (Exception ex) {
			logger.error("Exception viewing folder", ex);
		}
	}

	/**
	 * Does nothing when the fragment is detached, the activity has no action bar, or the action
	 * bar has no custom view. In the last case the menus are not refreshed either.
	 */
	public void refreshActionBar() {
		if( getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				View view = actionBar.getCustomView();

				if (view != null) {
					TextView actionBarTitleTextView = (TextView) view.findViewById(R.id.text_repository_action_bar_name);
					actionBarTitleTextView.setText(getTitle());

					if (optionsMenu != null) {
						synchronized (optionsMenu) {
							refreshOptionsMenu();
						}
					}
				}
			}
		}
	}


	/**
	 * With no current folder, or at the repository's root folder, it returns the repository's long
	 * display name; elsewhere it returns the folder name.
	 */
	private String getTitle() {
		String title;

		if (getCurrentFolder() == null) {
			title = currentRepository.getDisplayNameLong();
		}
		else {
			if (getCurrentFolder().getId().equals(currentRepository.getRootFolderId())) {
				title = currentRepository.getDisplayNameLong();
			}
			else {
				title = getCurrentFolder().getName();
			}
		}

		return title;
	}

	/**
	 * Treats a refresh as running only when online with valid credentials and a current folder
	 * that reports a refresh in progress. Offline it always clears the spinner.
	 */
	private void updateRefreshingStatus() {
		boolean isRefreshInProgress = false;
		if (ApplicationManager.getInstance().isNetworkConnected()
				&& ApplicationManager.getInstance().isCredentialsValid()
				&& getCurrentFolder() != null) {
			isRefreshInProgress = getCurrentFolder().isRefreshInProgress();
		}
		this.updateRefreshingStatus(isRefreshInProgress);
	}

    /**
     * Does nothing until optionsMenu exists. When the refresh ends it also stops the performance
     * step that onItemClick started under the current folder's name.
     */
    public void updateRefreshingStatus(boolean isRefreshInProgress) {
        if (this.optionsMenu != null) {
            synchronized (this.optionsMenu) {
                if (isRefreshInProgress){
                    this.swipeLayout.setRefreshing(true);
                }
                else{
                    if (getCurrentFolder() != null) {
                        PerformanceManager.getInstance().stopInteractionStep("List item Clicked: " + getCurrentFolder().getName());
                    }
                    if(this.swipeLayout != null) {
                        this.swipeLayout.setRefreshing(false);
                    }
                }
            }
        }
    }

	/**
	 * Dispatches on event type. The current folder id is read once before dispatch, so every
	 * comparison below uses the folder that was current when the event arrived.
	 */
	@Override
	public void onEvent(Event event) {
		EventType eventType = event.getEventType();
		
		// The current folder id is null while the stack has no top entry.
		McmFolder currentFolder = getCurrentFolder();
		String selectedFolderId = currentFolder != null ? currentFolder.getId() : null;

		// The changed folder is first treated as a row of its parent. If it is the folder being
		// browsed and was updated, the top entry is rebuilt around the new folder object and the
		// list is reloaded from it.
		if (eventType == EventType.FolderChanged) {
			FolderChangedEvent folderChangedEvent = (FolderChangedEvent) event;
			McmFolder folder = folderChangedEvent.getFolder();
			ChangeType changeType = folderChangedEvent.getChangeType();

			if (folder != null) {
				onMcmObjectChanged(folder, changeType);
				if(folder.getId().equals(selectedFolderId) && changeType == ChangeType.Update
                        && !isSearchResult()) {
                    // Replacing the entry makes the stack hold the updated folder object instead
                    // of the old one, so the children read by refreshListView come from the
                    // updated folder.
                    FolderStackItem oldFolderItem = folderStack.pop();

                    // A search entry is put back as a search entry with its query and results, and
                    // any other folder keeps its sort state.
                    if(oldFolderItem.isSearchResult()){
                    	FolderStackItem stackItem = new FolderStackItem(folder, oldFolderItem.getSearchQuery(), oldFolderItem.getSearchResults());
                        this.pushToFolderStack(folder, stackItem);
                    } else {
                        FolderStackItem stackItem = new FolderStackItem(folder, oldFolderItem.getSortState());
                        this.pushToFolderStack(folder, stackItem);
                    }
					this.refreshListView();
				}

                // A newly inserted folder that is still waiting to upload is scrolled into view
                // and left unselected.
                if(folder.isUploadPending() && changeType == ChangeType.Insert){
                    selectItemInView(folder, false);
                }
			}
		} else if (eventType == EventType.DocumentChanged) {
			DocumentChangedEvent documentChangedEvent = (DocumentChangedEvent)event;
			McmDocument document = documentChangedEvent.getDocument();
			ChangeType changeType = documentChangedEvent.getChangeType();
			this.onMcmObjectChanged(document, changeType);
		}  else if (eventType == EventType.DocumentContentChanged) {
			DocumentContentChangedEvent documentChangedEvent = (DocumentContentChangedEvent)event;
			McmDocument document = documentChangedEvent.getDocument();
			// Only rows of the folder being browsed are redrawn. Documents shown only as search
			// results are not redrawn here.
			if (document.getParentId() != null && document.getParentId().equals(selectedFolderId))
				repositoryAdapter.refreshRow(document.getId());
		}  else if (eventType == EventType.ApplicationStateChanged) {
			ApplicationStateChangedEvent stateEvent = (ApplicationStateChangedEvent)event;
			if (stateEvent.getApplicationState() == ApplicationState.InvalidCredentials) {
				ApplicationManager.getInstance().detectAndHandleFailedCredentialsState (getActivity());
			}
		} else if (eventType == EventType.DocumentDownloadStatus) {
			this.onDocumentDownloadStatus((DocumentDownloadStatusEvent) event);
		} else if (eventType == EventType.DeleteItem) {
			this.refreshListView();
			this.refreshActionBar();
		} else if (eventType == EventType.MetadataTaskStatus) {
			MetadataTaskStatusEvent metadataTaskStatusEvent = (MetadataTaskStatusEvent)event;

            MetadataTaskStatusEvent refreshEvent = (MetadataTaskStatusEvent) event;
			// For a refresh of the current folder, the empty-view text shows loading while the
			// task is queued or running, and the empty message once it completes or fails. The
			// search list's empty text is left alone.
			if(refreshEvent.getTaskType() == MetadataTaskType.ObjectRefresh && refreshEvent.getObjectId().equals(selectedFolderId)){
				if(refreshEvent.getTaskStatus() == MetadataTaskStatus.InProgress || refreshEvent.getTaskStatus() == MetadataTaskStatus.Queued){
					if(! isSearchResult()){
						logger.info("Refresh in progress for the list");
						setListStatus(getString(R.string.document_list_loading));
					}
				}else if(refreshEvent.getTaskStatus() == MetadataTaskStatus.Completed || refreshEvent.getTaskStatus() == MetadataTaskStatus.Failed){
					if(! isSearchResult()){
						logger.info("Refresh completed");
						setListStatus(getString(R.string.document_list_empty));
					}
				}
			}

			// Task types without a UI operation get null from the factory and are skipped. The
			// action bar is refreshed in every case.
			IMetaDataUIOperation operation = MetaDataUIOperationsFactory.getUIOperation(metadataTaskStatusEvent.getTaskType());
			if (operation != null) {
				operation.handleOperationStatus(this, metadataTaskStatusEvent, this.getCurrentFolder());
			}
			this.refreshActionBar();
		} else if (event.getEventType() == EventType.NetworkStateChanged) {
			// repaint listview for the new network state
			this.repositoryAdapter.notifyDataSetChanged();
            this.updateRefreshingStatus();
		} else if (eventType == EventType.NavigateTo){
			final NavigateToEvent navigateToEvent = (NavigateToEvent) event;
			McmObject tobeNavigatedMcmObject = navigateToEvent.getMcmObject();
			logger.info("navigation for object {} has started", tobeNavigatedMcmObject.getName());
			final McmRepository repository = tobeNavigatedMcmObject.getRepository();
			final boolean isSelectedItemToBeReselected = navigateToEvent.isSelect();

			if (tobeNavigatedMcmObject.getObjectType() == McmObjectType.Folder) {
				if (isSelectedItemToBeReselected) {
					McmFolder folderToNavigate;


					if (tobeNavigatedMcmObject.getId().equals(repository.getRootFolderId())) {
						folderToNavigate = repository.getRootFolder();
					} else {
						folderToNavigate = repository.getFolder(tobeNavigatedMcmObject.getParentId());
					}
					logger.info("the object to be navigated to is {}", folderToNavigate != null ? folderToNavigate.getName() : null);
					this.checkIfRepoChanged(repository);
					this.navigateToFolder(folderToNavigate);
					// For example, selecting folder B whose parent is A shows A, sets B's row
					// selected, scrolls to it and starts the action mode.
					this.selectItemInView(tobeNavigatedMcmObject,true);
				} else {
					this.checkIfRepoChanged(repository);
					tobeNavigatedMcmObject = (McmFolder) tobeNavigatedMcmObject;
					this.navigateToFolder((McmFolder) tobeNavigatedMcmObject);
				}
			} else if (tobeNavigatedMcmObject.getObjectType() == McmObjectType.Document) {
				final McmFolder targetFolder = repository.getFolder(tobeNavigatedMcmObject.getParentId());
				if (isSelectedItemToBeReselected) {
					this.checkIfRepoChanged(repository);
					this.navigateToFolder(targetFolder);
				} else {
					this.checkIfRepoChanged(repository);
					this.navigateToFolder(targetFolder);
				}
				this.selectItemInView(tobeNavigatedMcmObject,true);
			}
			logger.info("the object navigation has been done");
		} else if (eventType == EventType.OpenAndNavigateTo) {
			final OpenAndNavigateToEvent navigateToEvent = (OpenAndNavigateToEvent) event;
			McmObject tobeNavigatedMcmObject = navigateToEvent.getMcmObject();
			final McmRepository repository = tobeNavigatedMcmObject.getRepository();
			final boolean isSelectedItemToBeReselected = navigateToEvent.isSelect();
			if (tobeNavigatedMcmObject.getObjectType() == McmObjectType.Document) {
				if (isSelectedItemToBeReselected) {
					final McmFolder folderToNavigate;
					if (tobeNavigatedMcmObject.getId().equals(repository.getRootFolderId())) {
						folderToNavigate = repository.getRootFolder();
					} else {
						folderToNavigate = repository.getFolder(tobeNavigatedMcmObject.getParentId());
					}
					final McmDocument doc = (McmDocument) tobeNavigatedMcmObject;
					this.checkIfRepoChanged(repository);
					this.navigateToFolder(folderToNavigate);
					this.selectItemInView(tobeNavigatedMcmObject,true);
					this.openDocument(doc);
				} else {
					this.checkIfRepoChanged(repository);
					this.navigateToFolder(repository.getFolder(tobeNavigatedMcmObject.getParentId()));
					this.openDocument((McmDocument) tobeNavigatedMcmObject);
				}
			}
		} else if (eventType == EventType.CorporateRootNavigation){
			// Replaces this fragment with a CorporateDocumentsFragment and tells the menu fragment
			// to mark position 1, the corporate documents entry.
			mainActivity.setCurrentFragment(new CorporateDocumentsFragment());
			RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) mainActivity.getMenuFragment();
			menuFragment.onRepositoryChanged(this.getPosition(RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS));
		} else if (eventType == EventType.SdCardStateChanged) {
			//Only required if user has offline storage to be changed to SD card
			if (SettingsManager.getInstance().getBool("device.removableStorage.userEnabled"))
				repositoryAdapter.notifyDataSetChanged();
		} else if (eventType == EventType.RequestDocumentUpload) {
			// Moves into the target folder's repository and folder. If the document is waiting to
			// upload, it is scrolled into view without being selected.
			RequestDocumentUploadEvent documentUploadEvent = (RequestDocumentUploadEvent) event;
			final McmFolder targetFolder = documentUploadEvent.getFolder();
			final McmDocument document = documentUploadEvent.getDocument();
			final McmRepository repo = targetFolder.getRepository();

			this.checkIfRepoChanged(repo);
			this.navigateToFolder(targetFolder);

            if(document.isUploadPending()){
                selectItemInView(document, false);
            }
		} else if (eventType == EventType.RequestDocumentContentUpdate) {
			RequestDocumentContentUpdateEvent documentUpdateEvent = (RequestDocumentContentUpdateEvent) event;
			// The repository is looked up by id, and the document and folder are found inside it
			// before navigating.
			final McmRepository repository = McmRepositoryFactory.getRepositories().getById(documentUpdateEvent.getRepositoryId());
			final McmDocument document = repository.getDocument(documentUpdateEvent.getDocumentId());

			this.checkIfRepoChanged(repository);
			this.navigateToFolder(repository.getFolder(documentUpdateEvent.getFolderId()));

            if(document.isUploadPending()){
                selectItemInView(document, false);
            }
		} else if (eventType == EventType.Refresh){
			// The event says separately whether the list, the action bar or both are rebuilt.
			RefreshEvent refreshEvent = (RefreshEvent)event;
			if(refreshEvent.isRefreshListView()){
				this.refreshListView();
			}
			if(refreshEvent.isRefreshActionsBar()){
				this.refreshActionBar();
			}
		} else if(eventType == EventType.SearchResultsGenerated){
			final SearchResultsGeneratedEvent resultsEvent = (SearchResultsGeneratedEvent) event;
			this.displaySearchResults(resultsEvent);
		} else if (eventType == EventType.CreateFolderItem) {
			// Folder creation, public item creation and document sharing all move the view to the
			// affected folder, switching repository first if needed.
			CreateFolderItemEvent createFolderItemEvent = (CreateFolderItemEvent) event;
			McmFolder targetFolder = createFolderItemEvent.getFolder();
			McmRepository repo = targetFolder.getRepository();
			this.checkIfRepoChanged(repo);
			this.navigateToFolder(targetFolder);
		} else if(eventType == EventType.RequestPublicFolderItemCreate) {
			final RequestPublicFolderItemCreateEvent requestPublicFolderItemCreateEvent = (RequestPublicFolderItemCreateEvent) event;
			McmFolder targetFolder = requestPublicFolderItemCreateEvent.getFolder();
			McmRepository repo = targetFolder.getRepository();
			this.checkIfRepoChanged(repo);
			this.navigateToFolder(targetFolder);
		} else if(eventType == EventType.DocumentsShared) {
			final ShareDocumentsEvent shareDocumentsEvent = (ShareDocumentsEvent) event;
			final McmFolder targetFolder = shareDocumentsEvent.getSharedFolder();
			McmRepository repo = targetFolder.getRepository();
			this.checkIfRepoChanged(repo);
			this.navigateToFolder(targetFolder);
		}
	}

	/**
	 * Only acts when the target repository differs from the current one. It selects the matching
	 * menu entry, takes the new repository, attaches a new empty adapter, and loads the stack
	 * saved for that repository type. currentRepository must change before the caller's
	 * navigateToFolder, because pushToFolderStack compares folders against it.
	 */
	private void checkIfRepoChanged(McmRepository repo) { //check if we need to change the repository type in the view.
		if (!repo.getId().equals(currentRepository.getId())) {
			MainActivity activity = (MainActivity) getActivity();
			RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) activity.getMenuFragment();

			//Switch the frontend to navigate to this new repository, then navigate in it
			int repoPos = this.getPosition(this.repoTypeToMenuTypeMapper(repo.getRepositoryType()));
			menuFragment.onRepositoryChanged(repoPos);
			this.currentRepository = repo;

			this.repositoryAdapter = new RepositoryAdapter(this.getActivity(), this, this.currentRepository.getRepositoryType());
			this.listView.setAdapter(this.repositoryAdapter);
			this.listView.invalidateViews();

			this.setFolderStack (repo);
		}
		
	}

	/**
	 * With no stack recorded for the type, it starts empty, so the next navigateToFolder pushes
	 * the target as the first entry.
	 */
	private void setFolderStack(McmRepository newRepo) {
		Stack<FolderStackItem> previousFolderStack = ApplicationManager.getInstance().getLastFolderStackNavigated(newRepo.getRepositoryType());
		if (previousFolderStack != null) {
			this.folderStack = previousFolderStack;
		}
		else {
			this.folderStack = new Stack<>();
		}
	}

	/**
	 * Menu positions: corporate documents is 1, public documents is 2, and every other type,
	 * including null, is 0.
	 */
	public int getPosition(RepositoryMenuType repoMenuType) {
		int pos = 0;
		if(repoMenuType.equals(RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS))
			pos = 1;
		else if(repoMenuType.equals(RepositoryMenuType.REPOSITORY_MENU_PUBLIC_DOCUMENTS))
			pos = 2;
		return pos;
	}

    /**
     * Selects provided mcmObject in view.
     * @param tobeNavigatedMcmObject mcm object that needs to be selected in view
     */
    public void selectItemInView(McmObject tobeNavigatedMcmObject,boolean select) {
		RepositoryListItem repositoryListItem = this.repositoryAdapter.getItemByMcmObjectId(tobeNavigatedMcmObject.getId());
        if(repositoryListItem != null) {
            repositoryListItem.setSelected(select);
            int pos = this.repositoryAdapter.getPosition(repositoryListItem);
            this.listView.setSelection(pos);

            this.hideSoftKeyboard();

			if (select) {
				if (this.mActionMode == null)
					this.mActionMode = getActivity().startActionMode(this.mActionModeCallback);
			}
		}
    }

	/**
	 * Results are dropped when the search view is closed, the event has no results, or it belongs
	 * to another folder. A failed search shows a toast and leaves search mode. Results for a query
	 * that no longer matches the text in the box are ignored. Accepted results are merged into
	 * searchResults, recorded on the stack, and added to the tab being shown.
	 */
	private void displaySearchResults(SearchResultsGeneratedEvent resultsEvent) {
		//Need to ensure we don't update from a removed search!
		if (searchView == null || searchView.isIconified() || resultsEvent.getSearchResults() == null || 
				!getCurrentFolder().getId().equals(resultsEvent.getFolder().getId()))  {
			return;

		} else if (resultsEvent.getStatus() ==  SearchStatus.Failed){

			Toast.makeText(getActivity(), R.string.search_server_failed, Toast.LENGTH_SHORT).show();
			this.onClose();

		} else if (searchView.getQuery() == null || searchView.getQuery().toString() == null || 
				!searchView.getQuery().toString().trim().equalsIgnoreCase(resultsEvent.getQuery())) {
			// If user has since altered query string then ignore these results!
			return;

		} else {
			String searchString = resultsEvent.getQuery();
			searchResults.addAll(resultsEvent.getSearchResults(), resultsEvent.getSearchType());

			if (this.isSearchResult()) {
				//Need to update folder stack to reflect new seaarch results in case user navigates backwards and returns
				FolderStackItem folderStackTopEntry = folderStack.peek();
				folderStackTopEntry.setSearchQuery(searchString);
				folderStackTopEntry.setSearchResults(searchResults);
			}
			else {
				// The first accepted results push a search entry if the user is not already on
				// one.
				FolderStackItem stackItem = new FolderStackItem(this.getCurrentFolder(), searchString, searchResults);
				this.pushToFolderStack(this.getCurrentFolder(), stackItem);
			}



			listView.requestFocus();
			hideSoftKeyboard();
			// A result type of Object marks both the file search and the folder search complete.
			if(resultsEvent.getStatus() == SearchStatus.Completed){
				final McmObjectType resultType = resultsEvent.getResultType();
				switch (resultType) {
					case Folder:
						searchForFoldersCompleted = true;
						break;
					case Document:
						searchForDocumentsCompleted = true;
						break;
					case Object:
						searchForDocumentsCompleted = true;
						searchForFoldersCompleted = true;
						break;
				}
			}
			refreshOptionsMenu();
			logger.debug("[UI Search Completed] Search results processed.");
			// Ends the "Search" interval that onQueryTextSubmit started.
			PerformanceManager.getInstance().stopInterval("Search");
			// For an offline search, the header row is added ahead of this event's rows.
			if(searchResults.getSearchType() == SearchType.Offline){
				HeaderListItem headerListItem = new HeaderListItem(getCurrentFolder().getRepositoryId(), getString(R.string.search_online_unavailable), 0, getCurrentFolder().getRepository().getRepositoryType());
				repositoryAdapter.add(headerListItem);
			}


			// Document or folder events add only the rows that arrived in this event, and only on
			// the matching tab. Object events add the gathered files or folders, depending on the
			// tab. Each addition also updates the spinner, the count and the menu.
			if (mTabHost != null) {
				int currentTab = mTabHost.getCurrentTab();
				switch (currentTab) {
					case 0:  //Documents
						if(resultsEvent.getResultType() == McmObjectType.Document){
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(resultsEvent.getSearchResults());
							updateUiAfterSearch();
						}
						if(resultsEvent.getResultType() == McmObjectType.Object){
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(searchResults.getFilesResults());
							updateUiAfterSearch();
						}
						break;
					case 1: 	//Folders
						if(resultsEvent.getResultType() == McmObjectType.Folder){
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(resultsEvent.getSearchResults());
							updateUiAfterSearch();
						}
						if(resultsEvent.getResultType() == McmObjectType.Object){
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(searchResults.getFolderResults());
							updateUiAfterSearch();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * true switches to browse mode: the search header gives way to the sort bar, the empty text is
	 * cleared (only when the header was visible), both spinners are hidden and the tabs are
	 * hidden. false switches to search mode: the search header and tabs are shown, with the folder
	 * title and the result count.
	 */
	protected void toggleSortingAndSearch(boolean sort) {
		if (sort) {
			if (searchFrame != null && searchFrame.getVisibility() == View.VISIBLE) {
				if (searchFrame != null) {
					searchFrame.setVisibility(View.GONE);
				}
				if (sortFrame != null) {
					sortFrame.setVisibility(View.VISIBLE);
				}

				setListStatus("");
			}
            View searching = rootView.findViewById(R.id.searching);
            if (searching != null) {
                searching.setVisibility(View.GONE);
            }
            View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
            if (activity_indicator != null) {
                activity_indicator.setVisibility(View.GONE);
            }

			if (mTabHost != null) {
				mTabHost.getTabWidget().setVisibility(View.GONE);
			}
		} else {
			if (searchFrame != null) {
				searchFrame.setVisibility(View.VISIBLE);
			}
			if (sortFrame != null) {
				sortFrame.setVisibility(View.GONE);
			}

			if (mTabHost != null) {
				mTabHost.getTabWidget().setVisibility(View.VISIBLE);
			}
            //Update Search frame
            TextView searchFolderName = (TextView) rootView.findViewById(R.id.search_folder_name);
            if (searchFolderName != null) {
                searchFolderName.setText(getTitle());
            }
            updateSearchResultSize();
        }
	}

	/**
	 * Replaces the top entry with newFolder and keeps its sort state, then reloads the list. The
	 * stack must not be empty, because Stack.pop throws EmptyStackException on an empty stack.
	 */
	public void updateFolderStackAndRefreshList(McmFolder newFolder) {

		FolderStackItem oldFolderItem = folderStack.pop();
		FolderStackItem stackItem = new FolderStackItem(newFolder, oldFolderItem.getSortState());
		this.pushToFolderStack(newFolder, stackItem);
		this.refreshListView();
	}

	/**
	 * In search mode every download event is passed on. Otherwise only events for documents in the
	 * current folder are passed on, to both the adapter and the action handler. Exceptions are
	 * logged, including the one raised when there is no current folder.
	 */
	private void onDocumentDownloadStatus(DocumentDownloadStatusEvent event) {

		try {
			String folderId = this.getCurrentFolder().getId();

			if (this.isSearchResult() || event.getParentId().equals(folderId)) {
				this.repositoryAdapter.onDocumentDownloadStatus(event);
                this.baseActionHandler.onDocumentDownloadStatus (event);
			}
		}
		catch(Exception ex) {
			this.logger.error("An exception occurred when trying to update the UI for a document download event.", ex);
		}
	}

	/**
	 * Inserts are added only to the folder being browsed. Updates and deletes apply there and in
	 * search mode, and search mode also updates the stored results. An update for an object
	 * outside the current folder removes its row when the object's parent id is empty. The list is
	 * sorted again when the object is the current folder or one of its children.
	 */
	private void onMcmObjectChanged(McmObject mcmObject, ChangeType changeType) {
		McmFolder currentFolder = getCurrentFolder();
		String folderId = currentFolder != null ? currentFolder.getId() : null;

		boolean isCurrentFolder = folderId != null && folderId.equals(mcmObject.getParentId());

		boolean updated;

		switch (changeType) {
			case Insert:
				if (isCurrentFolder) {
					this.repositoryAdapter.addMcmObject(mcmObject);
				}
				break;
			case Update:
				if (isCurrentFolder || this.isSearchResult()) {
					updated = this.repositoryAdapter.updateMcmObject(mcmObject);
					if(updated) {
						repositoryAdapter.refreshRow(mcmObject.getId());
						this.refreshActionBar();
						if (this.isSearchResult())
							updateSearchResults(mcmObject, changeType);
					}
				}
				else{
					if(StringUtility.isEmpty(mcmObject.getParentId())){
						repositoryAdapter.removeMcmObject(mcmObject);
					}
				}
				break;
			case Delete:
				if (isCurrentFolder || this.isSearchResult()) {
					updated = repositoryAdapter.removeMcmObject(mcmObject);
					if (updated) {
						this.refreshActionBar();

						if (this.isSearchResult())
							updateSearchResults(mcmObject, changeType);
					}
				}
				break;
			default:
				break;
		}

		if (mcmObject.getId().equals(folderId) || isCurrentFolder) {
			this.repositoryAdapter.applySortingToTopFolderStackItem(folderStack, rootView, getActivity());
		}
	}

	/**
	 * Only called in search mode, so the top entry is a search. A delete removes the id. An update
	 * moves the object to the front by removing it and adding it first. The results are then
	 * stored on the top entry so going back restores them.
	 */
	private void updateSearchResults(McmObject mcmObject, ChangeType changeType) {
		switch (changeType) {
			case Delete:
				searchResults.remove(mcmObject.getId());
				folderStack.peek().setSearchResults(searchResults);
				break;
			case Update:
                searchResults.remove(mcmObject.getId());
				searchResults.addFirst(mcmObject);
				folderStack.peek().setSearchResults(searchResults);
				break;
			default:
				break;
		}

	}

	protected void refreshOptionsMenu() {
		this.refreshOptionsMenu(this.repositoryAdapter.areItemsSelected());
	}

	/**
	 * Recomputes the visibility of every menu item from the selection, the allowed actions, the
	 * document policy and the server version. At the end it restores the refresh spinner, lines up
	 * the sort and search frames with the top entry, and updates or finishes the action mode.
	 */
	private void refreshOptionsMenu(boolean isItemsSelected) {
		if(optionsMenu != null) {
			MenuItem refreshMenuItem = optionsMenu.findItem(R.id.menu_refresh);
			if (refreshMenuItem != null) {
				// The spinner is cleared here first. When nothing is selected, the later
				// updateRefreshingStatus() turns it back on if the folder is still refreshing.
				updateRefreshingStatus(false);
				refreshMenuItem.setVisible(!isItemsSelected && !isSearchResult());
			}

			ArrayList<McmObject> items = this.repositoryAdapter.getSelectedObjects();
			// Actions allowed for the selected objects in this context. Each action check below
			// looks for its type in this list.
			List<ActionPanelItem> actionPanelItemList = ActionPanelItem.getAllowedActions(items, this.isSearchResult());

            MenuItem menuItemSettings = optionsMenu.findItem(R.id.menu_settings);
            MenuItem menuItemLock = optionsMenu.findItem(R.id.menu_lock);
			int selectedObjectsSize = items.size();
			// Settings and lock are hidden while anything is selected. With no selection, lock is
			// made visible only when a passcode is set; otherwise it is not touched.
			if (selectedObjectsSize > 0) {
				menuItemSettings.setVisible(false);
                menuItemLock.setVisible(false);
			} else {
				menuItemSettings.setVisible(true);
				if (optionsMenu != null && SettingsManager.getInstance().isPasscodeSet()) {
					menuItemLock.setVisible(true);
				}
			}

			this.policy = DocumentPolicyManager.getInstance().getPolicy(items, null);
			MenuItem openInMenuitem = optionsMenu.findItem(R.id.menu_open_in);
			MenuItem openInLockMenuItem = optionsMenu.findItem(R.id.menu_open_in_lock);
			if (openInMenuitem != null && openInLockMenuItem != null) {
				// Open-in needs exactly one selected item. For example, one document with open-in
				// allowed and disabled by policy shows only the lock variant, while two selected
				// documents hide both.
				if (isItemsSelected && checkIfActionIsAllowed (actionPanelItemList, ActionType.ACTION_OPEN_IN)) {
					if (policy.isOpenInDisabled()) {
						openInLockMenuItem.setVisible(isItemsSelected && selectedObjectsSize < 2);
						openInMenuitem.setVisible(false);
					}
					else {
						openInLockMenuItem.setVisible(false);
						openInMenuitem.setVisible(isItemsSelected && selectedObjectsSize < 2);
					}
				}
				else {
					openInMenuitem.setVisible(false);
					openInLockMenuItem.setVisible(false);
				}
			}
			
            MenuItem enableOfflineMenuItem = this.optionsMenu.findItem (R.id.menu_enable_offline);
			if(enableOfflineMenuItem != null) {
				MarkForOfflineActionHandler markForOfflineActionHandler = new MarkForOfflineActionHandler(getActivity());
				boolean isVisible = markForOfflineActionHandler.isActionAllowed(items);
				MenuItem enableOfflineLockMenuItem = this.optionsMenu.findItem(R.id.menu_enable_offline_lock);
				if (enableOfflineMenuItem != null && enableOfflineLockMenuItem != null) {
					if (isItemsSelected && isVisible) {
						// The lock variant replaces the normal item when the policy disables sync.
						if (this.policy != null && this.policy.isSyncDisabled()) {
							enableOfflineLockMenuItem.setVisible(isItemsSelected);
							enableOfflineMenuItem.setVisible(false);
						}
						else {
							enableOfflineLockMenuItem.setVisible(false);
							enableOfflineMenuItem.setVisible(isItemsSelected);
						}
					}
					else {
						enableOfflineMenuItem.setVisible(false);
						enableOfflineLockMenuItem.setVisible(false);
					}
				}
			}
			
			MenuItem disableOfflineMenuItem = this.optionsMenu.findItem (R.id.menu_disable_offline);
			if (disableOfflineMenuItem != null) {
				UnMarkForOfflineActionHandler unmarkForOfflineActionHandler = new UnMarkForOfflineActionHandler(getActivity());
				boolean isVisible = unmarkForOfflineActionHandler.isActionAllowed(items);
				disableOfflineMenuItem.setVisible(isVisible);
			}
			
			MenuItem publishMenuItem = optionsMenu.findItem(R.id.menu_publish);
			if (publishMenuItem != null) {
				// Publish is considered only on servers older than 1.2. On newer servers its
				// visibility is not changed here, and sharing is offered instead.
				if (ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
					if (isItemsSelected && checkIfActionIsAllowed (actionPanelItemList, ActionType.ACTION_MAKE_PUBLIC)) {
						publishMenuItem.setVisible(isItemsSelected && !policy.isPublishDisabled());
					}
					else {
						publishMenuItem.setVisible(false);
					}
				}
			}
	
			MenuItem shareMenuItem = optionsMenu.findItem(R.id.menu_share);
			MenuItem shareLockMenuItem = optionsMenu.findItem(R.id.menu_share_lock);
			if (shareMenuItem != null && shareLockMenuItem != null) {
				if (!ApplicationManager.getInstance().isConnectedToServerOlderThan1_2()) {
					if (isItemsSelected && checkIfActionIsAllowed(actionPanelItemList, ActionType.ACTION_SHARE)) {
						if (policy.isShareDisabled()) {
							shareLockMenuItem.setVisible(true);
							shareMenuItem.setVisible(false);
						}
						else {
							shareLockMenuItem.setVisible(false);
							shareMenuItem.setVisible(isItemsSelected);
						}
					}
					else {
						shareMenuItem.setVisible(false);
						shareLockMenuItem.setVisible(false);
					}
				}
			}

			MenuItem emailMenuItem = optionsMenu.findItem(R.id.menu_email);
			MenuItem emailLockMenuItem = optionsMenu.findItem(R.id.menu_email_lock);
			if (emailMenuItem != null && emailLockMenuItem != null) {
				if (isItemsSelected && checkIfActionIsAllowed(actionPanelItemList, ActionType.ACTION_EMAIL)) {
					if (policy.isSendDisabled()) {
						emailLockMenuItem.setVisible(true);
						emailMenuItem.setVisible(false);
					}
					else {
						emailLockMenuItem.setVisible(false);
						emailMenuItem.setVisible(isItemsSelected);
					}
				}
				else {
					emailMenuItem.setVisible(false);
					emailLockMenuItem.setVisible(false);
				}
			}

			MenuItem menuItemProperties = this.optionsMenu.findItem(R.id.menu_properties);
			if (menuItemProperties != null) {
				menuItemProperties.setVisible(selectedObjectsSize == 1);
			}

			MenuItem menuItemGoTo = this.optionsMenu.findItem(R.id.menu_jump_to);
			if (menuItemGoTo != null) {
				menuItemGoTo.setVisible(false);
			}

			MenuItem menuItemSearch = this.optionsMenu.findItem(R.id.menu_search);
			if (menuItemSearch != null) {
				menuItemSearch.setVisible(!isItemsSelected);
			}

			String currentFolderId = null;
			String repositoryRootFolderId = null;
			boolean isCurrentFolderOwnedByClient = false;
			if (getCurrentFolder() != null) {
				currentFolderId = getCurrentFolder().getId();
				if (getCurrentFolder().getRepository() != null) {
					repositoryRootFolderId = getCurrentFolder().getRepository().getRootFolderId();
				}
				isCurrentFolderOwnedByClient = getCurrentFolder().isCreateChildFolderAllowed();
			}

			MenuItem menuItemCreate = this.optionsMenu.findItem(R.id.menu_create);
			boolean isCreateMenuItemVisible = !isItemsSelected && isCurrentFolderOwnedByClient;
			// Creating a folder needs no selection, a folder that allows child folders and a
			// writable repository type. It is also hidden in search mode and at the root of a
			// public repository.
			if (menuItemCreate != null && this.getWriteSupportedRepository().contains(this.currentRepository.getRepositoryType())) {
				if (isSearchResult())
					isCreateMenuItemVisible = false;
				else if (repositoryRootFolderId != null &&
						(currentRepository.getRepositoryType() == McmRepositoryType.PublicDocuments && currentFolderId != null && currentFolderId.equals(repositoryRootFolderId)))
					isCreateMenuItemVisible = false;
				menuItemCreate.setVisible(isCreateMenuItemVisible);
			}

			MenuItem menuItemCreateShare = this.optionsMenu.findItem(R.id.menu_create_share);
			boolean isCreateShareMenuItemVisible = !isItemsSelected && isCurrentFolderOwnedByClient;
			// Create-share is only possible in a public repository, at its root folder and outside
			// search. The My and Corporate repository types always hide it.
			if (menuItemCreateShare != null && this.getWriteSupportedRepository().contains(this.currentRepository.getRepositoryType())){
				if (isSearchResult()) {
					isCreateShareMenuItemVisible = false;
				} else if(currentRepository.getRepositoryType() == McmRepositoryType.MyDocuments || currentRepository.getRepositoryType() == McmRepositoryType.CorporateDocuments) {
					isCreateShareMenuItemVisible = false;
				}
				else if (currentRepository.getRepositoryType() == McmRepositoryType.PublicDocuments
						&& (repositoryRootFolderId == null || currentFolderId == null || !currentFolderId.equals(repositoryRootFolderId)))
					isCreateShareMenuItemVisible = false;
				menuItemCreateShare.setVisible(isCreateShareMenuItemVisible);
			}

            // The last setVisible call decides the result: visible when something is selected and
            // delete is allowed for it, in writable repository types.
            MenuItem menuItemDelete = this.optionsMenu.findItem(R.id.menu_delete);
            if (menuItemDelete != null && this.getWriteSupportedRepository().contains(this.currentRepository.getRepositoryType())) {
            	if (actionPanelItemList.size () == 1 && checkIfActionIsAllowed (actionPanelItemList, ActionType.ACTION_DELETE))
            		menuItemDelete.setVisible (isItemsSelected);
				else
					menuItemDelete.setVisible (false);
            	menuItemDelete.setVisible(isItemsSelected &&  checkIfActionIsAllowed (actionPanelItemList, ActionType.ACTION_DELETE));
			}

			MenuItem menuItemRename = this.optionsMenu.findItem(R.id.menu_rename);
			if (menuItemRename != null && this.getWriteSupportedRepository().contains(this.currentRepository.getRepositoryType())) {
				// Rename needs exactly one selected item.
				if (isItemsSelected && checkIfActionIsAllowed (actionPanelItemList, ActionType.ACTION_RENAME))
					menuItemRename.setVisible(selectedObjectsSize == 1);
				else
					menuItemRename.setVisible(false);
			}

			MenuItem menuItemNavigate = this.optionsMenu.findItem(R.id.menu_navigate);
			if(menuItemNavigate != null) {
				if(!this.folderStack.isEmpty()){
					// Navigate is offered for one selected search result that allows it, or for
					// one selected item inside a MySurroundingsFolder.
					boolean isAvailableToNavigate = selectedObjectsSize == 1 && checkIfActionIsAllowed(actionPanelItemList, ActionType.ACTION_NAVIGATE) && isSearchResult();
					boolean isMySurroundings = (this.folderStack.peek().getFolder() instanceof MySurroundingsFolder) && selectedObjectsSize == 1;
					menuItemNavigate.setVisible(isAvailableToNavigate || isMySurroundings);
				}
			}
			MenuItem copySharedFolderLinkMenuItem = this.optionsMenu.findItem(R.id.menu_copy_link_for_shared_folder);
			if(copySharedFolderLinkMenuItem != null){
				if(isItemsSelected && checkIfActionIsAllowed(actionPanelItemList,ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK)){
					copySharedFolderLinkMenuItem.setVisible(true);
				} else {
					copySharedFolderLinkMenuItem.setVisible(false);
				}
			}

            if(!isItemsSelected) {
                this.updateRefreshingStatus();
            }
            // Runs on every refresh, so the sort bar and search header always follow whether the
            // top entry is a search.
            this.toggleSortingAndSearch(!this.isSearchResult());
			this.updateTitleOfOverlayActionBar(mActionMode);
        }
	}

	/**
	 * MyDocuments and CorporateDocuments are always writable. PublicDocuments is added only when
	 * the server is version 1.2 or newer. The list is built again on each call.
	 */
	private ArrayList<McmRepositoryType> getWriteSupportedRepository() {
		ArrayList<McmRepositoryType> writeSupportedRepo = new ArrayList<>();
		writeSupportedRepo.add(McmRepositoryType.MyDocuments);
		writeSupportedRepo.add(McmRepositoryType.CorporateDocuments);
		boolean isOlderServerVersion = ApplicationManager.getInstance().isConnectedToServerOlderThan1_2();
		if (!isOlderServerVersion) {
			writeSupportedRepo.add(McmRepositoryType.PublicDocuments);
		}
		return writeSupportedRepo;
	}

	/**
	 * Linear scan. Returns true as soon as an item with this action type is found.
	 */
	private boolean checkIfActionIsAllowed (List<ActionPanelItem> actionPanelList, ActionType action) {
		for (ActionPanelItem item: actionPanelList) {
			if (item.getAction() == action) {
				return true;
			}
		}
		return false;
	}

    private void showSettingsActivity() {
		Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
		// REQUEST_SETTINGS is the code onActivityResult treats as the settings screen.
		this.startActivityForResult(intent, ActivityCodes.REQUEST_SETTINGS);
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves the text change to SearchView's default behaviour. Searches start
		// only on submit.
		return false;
	}

	/**
	 * Trims the query, resets the completion flags and results, and starts the "Search" interval.
	 * It searches for folders on the Folders tab and for documents otherwise. A search entry is
	 * pushed only if the top entry is not already one; a repeated search reuses that entry, which
	 * displaySearchResults later updates. Returning true marks the submit as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		String searchString = query.trim();

		searchForDocumentsCompleted = false;
		searchForFoldersCompleted = false;
		searchResults = new SearchResultsData();

		PerformanceManager.getInstance().startInterval("Search", IntervalsType.EndToEnd);

		setListStatus("");

		repositoryAdapter.clear();

		McmObjectType searchType = McmObjectType.Document;

		if (mTabHost != null) {
			int currentTab = mTabHost.getCurrentTab();
			switch (currentTab) {
				case 1: 	//Folders
					searchType = McmObjectType.Folder;
					break;
				default:
					break;
			}
		}

		SearchItemsEvent searchEvent = new SearchItemsEvent(getCurrentFolder().getRepositoryId(), this.getCurrentFolder(), searchType, searchString);
		logger.debug("[UI Search Triggered] Search event fired for folder {} with query {}", searchEvent.getFolder().getName(), searchEvent.getQuery());
		EventManager.getDefault().publish(searchEvent);
        if (!isSearchResult()) {
            // The new entry holds the same searchResults instance that displaySearchResults fills
            // in.
            FolderStackItem stackItem = new FolderStackItem(this.getCurrentFolder(), searchString, searchResults);
            this.pushToFolderStack(this.getCurrentFolder(), stackItem);
        }
		prepareUIForSearch();

		return true;
	}

    /**
     * Pull-to-refresh is disabled during search. onClose and onDestroyActionMode enable it again.
     */
    private void prepareUIForSearch() {
        hideSoftKeyboard ();
        toggleSortingAndSearch(false);
        this.swipeLayout.setEnabled(false);

        TextView searchFolderName = (TextView) rootView.findViewById(R.id.search_resultsize_text);
        if (searchFolderName != null) {
            searchFolderName.setText("");
        }

        View searching = rootView.findViewById(R.id.searching);
        if (searching != null) {
            searching.setVisibility(View.VISIBLE);
        }
        View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
        if (activity_indicator != null) {
            activity_indicator.setVisibility(View.VISIBLE);
        }

        this.repositoryAdapter.clear();
        setListStatus("");
    }

    /**
     * The text only shows while the list is empty, because the TextView is set as the list's empty
     * view on each call.
     */
    protected void setListStatus(String str) {
        TextView textView = (TextView) rootView.findViewById(android.R.id.empty);
		if (textView != null) {
			textView.setText(str);
			listView.setEmptyView(textView);
			BrandingManager.getInstance().brandView(textView);
		}
	}

	public boolean isSearchResult() {
        // False on an empty stack; otherwise it reflects the top entry.
        return !folderStack.isEmpty() ? this.folderStack.peek().isSearchResult() : false;
	}

	/**
	 * When the top entry is a search, it publishes a cancel for the folder's search and pops back.
	 * Returning false lets SearchView clear and close itself as usual.
	 */
	@Override
	public boolean onClose() {
        this.swipeLayout.setEnabled(true);
		//Kill current search results
		McmFolder folder = this.getCurrentFolder();
		if (folder != null && isSearchResult() ) {
			SearchCancelledEvent event = new SearchCancelledEvent(folder.getId());
			EventManager.getDefault().publish(event);

			navigateUpOneFolder();
		}
		return false;
	}

	private void hideSoftKeyboard() {
		// Only hides the keyboard while the activity window has focus and a view holds focus,
		// because the focused view's window token is needed.
		if (this.getActivity().hasWindowFocus()) {
			InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && this.getActivity().getCurrentFocus () != null) {
				imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Closes the search field and any active action mode when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (searchView != null) {
			searchView.setIconified(true);
			searchView.setIconified (true);
		}

		if (searchMenu != null && searchMenu.isActionViewExpanded()) {
			searchMenu.collapseActionView();
		}

		
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Returns null for any repository type other than the three listed.
	 */
	public RepositoryMenuType repoTypeToMenuTypeMapper(McmRepositoryType repositoryType) {

		RepositoryMenuType repoMenuType = null;
		if (repositoryType.equals(McmRepositoryType.MyDocuments))
			repoMenuType = RepositoryMenuType.REPOSITORY_MENU_MY_DOCUMENTS;
		else if (repositoryType.equals(McmRepositoryType.CorporateDocuments))
			repoMenuType = RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS;
		else if (repositoryType.equals(McmRepositoryType.PublicDocuments))
			repoMenuType = RepositoryMenuType.REPOSITORY_MENU_PUBLIC_DOCUMENTS;

		return repoMenuType;
	}

    /**
     * Does nothing without a mode, and finishes the mode when nothing is selected. Tablets get a
     * formatted message, singular for one item and plural otherwise (3 items gives
     * items_selected_msg with "3"). Phones get the bare count.
     */
    private void updateTitleOfOverlayActionBar(ActionMode mode) {
        if(mode == null) {
            return;
        }
        int count = this.repositoryAdapter.getSelectedObjects().size();
        if(count == 0) {
            mode.finish();
        }
        else {
            String title;
            if (((MainActivity) getActivity()).isTablet()) {
                if (count > 1) {
                    title = ApplicationManager.getInstance().getString(R.string.items_selected_msg, String.valueOf(count));
                } else {
                    title = ApplicationManager.getInstance().getString(R.string.item_selected_msg, String.valueOf(count));
                }
            } else {
                title = String.valueOf(count);
            }
            mode.setTitle(title);
        }
    }

	/**
	 * While the mode is active, optionsMenu points at the mode's menu, and fragmentMenu keeps the
	 * fragment menu so it can be put back.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		private Menu fragmentMenu;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The fragment menu is saved before optionsMenu is pointed at the contextual menu.
			// Menu refreshes and item clicks then act on the contextual items.
			fragmentMenu = RepositoryFragment.this.optionsMenu;

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.activity_repository, menu);
			RepositoryFragment.this.optionsMenu = menu;

            RepositoryFragment.this.refreshOptionsMenu(repositoryAdapter.areItemsSelected());
            return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            RepositoryFragment.this.refreshOptionsMenu(repositoryAdapter.areItemsSelected());
            updateTitleOfOverlayActionBar(mode);
            // Pull-to-refresh stays off while items are selected.
            RepositoryFragment.this.swipeLayout.setEnabled(false);
            return true;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Contextual items share their ids with the fragment menu, so one handler serves both.
			return onOptionsItemSelected(item);
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the mode, puts the fragment menu back and deselects every selected row. If
			// the fragment menu was never built, the activity is asked to rebuild its options
			// menu.
			mActionMode = null;
			RepositoryFragment.this.optionsMenu = fragmentMenu;
			List<RepositoryListItem> selectedItems = repositoryAdapter.getSelectedListItems();
			for (RepositoryListItem selectedItem : selectedItems) {
				selectedItem.setSelected(false);
				listView.invalidateViews();
			}
            RepositoryFragment.this.refreshOptionsMenu(repositoryAdapter.areItemsSelected());
			if (optionsMenu == null) {
				getActivity().invalidateOptionsMenu();
			}
            RepositoryFragment.this.swipeLayout.setEnabled(true);
		}
	};


    public View getRootView() {
        return this.rootView;
    }

	/**
	 * Both tabs point at the same content view, so one list shows either result type. The tab
	 * listener is registered after the initial tab selection, so setting the tab at setup does not
	 * trigger a search.
	 */
	private void setupTabs() {
		if (mTabHost != null) {
			mTabHost.setup();  
			mTabHost.addTab(newTab(DOCUMENT_TAB, R.string.files_tab, R.id.rf_contents));
			mTabHost.addTab(newTab(FOLDER_TAB, R.string.folders_tab, R.id.rf_contents));
			mTabHost.setCurrentTab(1);
			mTabHost.setCurrentTab(0);

			mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
				@Override public void onTabChanged(String tabId) {

					// Tab changes do nothing while browsing.
					if (!isSearchResult()) {
						return; //do not do any of the following changes
					}

					if (DOCUMENT_TAB.equals(tabId)) {
						// If the document search has not finished, the running search is cancelled
						// and started again for documents with the current query, and any file
						// results already gathered are shown at once. If it has finished, the list
						// is rebuilt from the stored file results.
						if (!searchForDocumentsCompleted && searchView != null && (searchView.getQuery() != null) && (searchView.getQuery().toString() != null)) {
							//re-search for documents when search is still running
							SearchCancelledEvent event = new SearchCancelledEvent(getCurrentFolder().getId());
							EventManager.getDefault().publish(event);

							String searchString = searchView.getQuery().toString();

							SearchItemsEvent searchEvent = new SearchItemsEvent(getCurrentFolder().getRepositoryId(), getCurrentFolder(), McmObjectType.Document, searchString);
							EventManager.getDefault().publish(searchEvent);

							prepareUIForSearch();
                            McmObjectListImpl results = searchResults.getFilesResults();

                            if (!results.isEmpty()) {
                                repositoryAdapter.addAllMcmObjectsAsSearchListItems(results);

                                View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
                                if (activity_indicator != null) {
                                    activity_indicator.setVisibility(View.GONE);
                                }
                                updateSearchResultSize ();
                            }
						}
						else {
							repositoryAdapter.clear();
							if(searchResults.getSearchType() == SearchType.Offline){
								HeaderListItem headerListItem = new HeaderListItem(getCurrentFolder().getRepositoryId(), getString(R.string.search_online_unavailable), 0, getCurrentFolder().getRepository().getRepositoryType());
								repositoryAdapter.add(headerListItem);
							}
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(searchResults.getFilesResults());
							updateUiAfterSearch();
						}
					}
					else if (FOLDER_TAB.equals(tabId)) {
					    // Same as the Files tab, but for folders and the folder results.
					    if (!searchForFoldersCompleted && searchView != null && (searchView.getQuery() != null) && (searchView.getQuery().toString() != null)) {
							//re-search for folders when search is still running
							SearchCancelledEvent event = new SearchCancelledEvent(getCurrentFolder().getId());
							EventManager.getDefault().publish(event);

							String searchString = searchView.getQuery().toString();

							SearchItemsEvent searchEvent = new SearchItemsEvent(getCurrentFolder().getRepositoryId(), getCurrentFolder(), McmObjectType.Folder, searchString);
							EventManager.getDefault().publish(searchEvent);

							prepareUIForSearch ();
                            McmObjectListImpl results = searchResults.getFolderResults();

                            if (!results.isEmpty()) {
								repositoryAdapter.addAllMcmObjectsAsSearchListItems(results);

								View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
								if (activity_indicator != null) {
									activity_indicator.setVisibility(View.GONE);
								}
								updateSearchResultSize ();
							}
						}
						else {
							repositoryAdapter.clear();
							if(searchResults.getSearchType() == SearchType.Offline){
								HeaderListItem headerListItem = new HeaderListItem(getCurrentFolder().getRepositoryId(), getString(R.string.search_online_unavailable), 0, getCurrentFolder().getRepository().getRepositoryType());
								repositoryAdapter.add(headerListItem);
							}
							repositoryAdapter.addAllMcmObjectsAsSearchListItems(searchResults.getFolderResults());
							updateUiAfterSearch();
						}
					}
				}
			});
			BrandingManager.getInstance().brandView(mTabHost);
		}
	}


	private TabSpec newTab(String tag, int labelId, int tabContentId) {
		TabSpec tabSpec = mTabHost.newTabSpec(tag);
		
		String label = getString(labelId);
		tabSpec.setIndicator(label);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	/**
	 * Shows the spinner only while the search for the visible tab is unfinished. It always hides
	 * the activity indicator, then updates the count and the menu.
	 */
	public void updateUiAfterSearch() {
		//hide the searching spinner when a results has finished and its corresponding list is currently being viewed.
		if (mTabHost != null) {
			int currentTab = mTabHost.getCurrentTab();
			View searching = rootView.findViewById(R.id.searching);
			switch (currentTab) {
				case 0:  //Documents
					if (searching != null) {
						if (searchForDocumentsCompleted) {
							searching.setVisibility(View.GONE);
						}
						else {
							searching.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 1: 	//Folders
					if (searching != null) {
						if (searchForFoldersCompleted) {
							searching.setVisibility(View.GONE);
						}
						else {
							searching.setVisibility(View.VISIBLE);
						}
					}
					break;
				default:
					break;
			}
		}

        View activity_indicator = rootView.findViewById(R.id.ctrlActivityIndicator);
        if (activity_indicator != null) {
            activity_indicator.setVisibility(View.GONE);
        }

        updateSearchResultSize ();
		this.refreshOptionsMenu();
	}

    /**
     * Counts the adapter's rows, minus a leading section header. For example, a header followed by
     * 1200 results shows "999+", and a header followed by 5 results shows 5.
     */
    public void updateSearchResultSize() {
        TextView searchFolderName = (TextView) rootView.findViewById(R.id.search_resultsize_text);
        ArrayList<RepositoryListItem> allRepositoryListItems = repositoryAdapter.getAllRepositoryListItems();
        int sizeOfResultInt = allRepositoryListItems.size();
        if( !allRepositoryListItems.isEmpty() && (allRepositoryListItems.get(0) instanceof SectionHeaderListItem)){
            sizeOfResultInt--;
        }
        if (searchFolderName != null) {
            String sizeOfResults;
            if(sizeOfResultInt > SEARCH_RESULT_SIZE_OVERFLOW_VALUE){
                sizeOfResults = getString(R.string.search_resultsize, SEARCH_RESULT_SIZE_OVERFLOW_STRING);
            } else {
                sizeOfResults = getString(R.string.search_resultsize, Integer.toString(sizeOfResultInt));
            }
            searchFolderName.setText(sizeOfResults);
        }
    }
	
	public SearchResultsData getSearchResult(){
		return this.searchResults;
	}

    @Override
    public void onRefresh() {
        UIInteractionLogger.INSTANCE.info(logger, "Pull to refresh triggered");
        UiUtility.INSTANCE.onRefresh(this.getCurrentFolder(), this.currentRepository, this.getActivity());
    }

    /**
     * Returns null when there is no repository. It uses mainActivity, which onCreate assigns
     * before calling this method.
     */
    protected RepositoryAdapter getRepositoryAdapter(){
		return currentRepository != null ? new RepositoryAdapter(mainActivity, this, currentRepository.getRepositoryType()) : null;
	}

	protected McmRepositoryType getRepositoryType() {
		return null;
	}

}
