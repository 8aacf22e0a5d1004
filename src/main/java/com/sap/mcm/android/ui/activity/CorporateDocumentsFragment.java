/*
 * Lists the repositories of type CorporateDocuments, with pull-to-refresh and an options menu for
 * refresh, lock and settings. The inner adapter loads those repositories from McmRepositoryFactory
 * and keeps them sorted. The fragment keeps the adapter current through RepositoryChanged events
 * from the EventManager, to which it subscribes only between onResume and onPause. Choosing a
 * repository, or receiving a navigation or upload-request event, replaces this fragment in
 * MainActivity with a RepositoryFragment. The swipe layout's spinner mirrors RepositoryManager's
 * refresh state when network and credentials allow it.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.event.OpenAndNavigateToEvent;
import com.sap.mcm.android.event.RepositoryChangedEvent;
import com.sap.mcm.android.event.RepositoryRefreshCompletedEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryComparator;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.util.UiUtility;

import java.util.Stack;

import org.slf4j.Logger;

public class CorporateDocumentsFragment extends Fragment implements AdapterView.OnItemClickListener, EventSubscriber, SwipeRefreshLayout.OnRefreshListener {
	private static final Logger logger = LogManager.getLogger(CorporateDocumentsFragment.class);

    /**
     * The same array is passed to subscribe in onResume and to unsubscribe in onPause, so both
     * calls cover the same event types.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = new EventType[] {
            EventType.RepositoryChanged,
            EventType.RepositoryRefreshCompleted,
            EventType.NetworkStateChanged,
            EventType.ApplicationStateChanged,
            EventType.RequestDocumentUpload,
            EventType.NavigateTo,
            EventType.OpenAndNavigateTo
    };

    private ListView listView;
    /**
     * Created only when no saved folder stack exists; otherwise onCreateView immediately replaces
     * this fragment with a RepositoryFragment.
     */
    private CorporateRepositoriesAdapter adapter;
    /**
     * Kept from onCreateOptionsMenu. updateRefreshingIcon does nothing until it is set, and
     * onActivityResult uses it to recompute the lock item.
     */
    private Menu optionsMenu;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up in the host activity's views, because this fragment has no view of its own yet
        // during onCreate.
        TextView actionBarTitleTextView = (TextView) getActivity().findViewById(R.id.text_repository_action_bar_name);
        actionBarTitleTextView.setText(R.string.repository_type_corporate_documents_long);
        actionBarTitleTextView.setPadding(0, 0, 0, 0);

        // These version, encryption and credential checks run each time the fragment is created,
        // and each one receives the host activity.
        ApplicationManager.getInstance().detectAndHandleIsBelowMinVersion(getActivity());
        ApplicationManager.getInstance().detectAndHandleIsBelowEncryptionRequired(getActivity());
        ApplicationManager.getInstance().detectAndHandleIsBelowRecVersion(getActivity());
        ApplicationManager.getInstance().detectAndHandleFailedCredentialsState(getActivity());

        // Required so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        View view = inflater.inflate(R.layout.fragment_corp_documents, null);
        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container_list_view);
        // If the layout has no swipe container, pull-to-refresh and all spinner updates are
        // skipped.
        if (swipeLayout != null) {
        	swipeLayout.setOnRefreshListener(this);
        	BrandingManager.getInstance().brandSwipeRefreshLayout(swipeLayout);
        }
        listView = (ListView) view.findViewById(R.id.list_corp_repositories);
        listView.setOnItemClickListener(this);
               
        // A non-null stack means the user last navigated inside a corporate repository. The top
        // item's folder identifies that repository, and the fragment reopens it directly instead
        // of showing the list.
        Stack<FolderStackItem> folderStack = ApplicationManager.getInstance().getLastFolderStackNavigated(McmRepositoryType.CorporateDocuments);
        if (folderStack != null){
        	MainActivity mainActivity = (MainActivity)getActivity() ;
        	FolderStackItem folderStackItem = folderStack.peek();
        	McmRepository rep = folderStackItem.getFolder().getRepository();
        	mainActivity.setCurrentFragment(RepositoryFragment.createInstance(rep));
        } else {
            adapter = new CorporateRepositoriesAdapter(this.getActivity());
            listView.setAdapter(adapter);
        }

        UiUtility.INSTANCE.addPopUpInAnimation(listView);
        
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, events such as repository changes are not received, so they are not
        // applied to the list.
        EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);

        // Just to ensure that there is no refresh icon in the action bar if we unexpectedly pause.
        updateRefreshingIcon(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);

        // If network is now connected, let's refresh the repos automatically
        if (ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()) {
            // An automatic refresh starts on each resume when online with valid credentials; its
            // completion arrives later as a RepositoryRefreshCompleted event.
            RepositoryManager.getInstance().refreshRepositories();
        }

        // Re-reads the actual refresh state, because completion events may have been missed while
        // unsubscribed.
        updateRefreshingIcon();        
    }

    /**
     * Also called on return from SettingsActivity, where the passcode may have been set or
     * cleared. The request and result codes are not checked; the lock item's visibility is simply
     * recomputed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Update the visibility of the "Lock" item, unless the app is stopping.
        if (!ApplicationManager.getInstance().isStopping() && optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.menu_lock);
            if (item != null) {
                item.setVisible(SettingsManager.getInstance().isPasscodeSet());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (menu != null) {
            // Clears existing items so that inflating the menu again does not duplicate entries.
            menu.clear();
        }

        inflater.inflate(R.menu.activity_repository, menu);
        optionsMenu = menu;

        // If passcode is not set, don't show the lock action item
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.menu_lock);
            if (item != null) {
                item.setVisible(SettingsManager.getInstance().isPasscodeSet());
            }
        }

        // Runs after optionsMenu is stored, because updateRefreshingIcon(boolean) does nothing
        // while the menu is null.
        updateRefreshingIcon();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
            	refreshList();
                break;
            case R.id.menu_lock:
                logger.info("Lock menu item is selected");
                ApplicationManager.getInstance().lockApplication();
                break;
            case R.id.menu_settings:
                logger.info("Settings menu item is selected");
                showSettingsActivity();
                break;
        }

        // Returns true for every item, including ids not handled in the switch.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the sorted adapter, so it matches the repository shown in the
        // clicked row.
        McmRepository repository = adapter.getItem(position);
        logger.info("[USER INTERACTION] User clicked corporate repository '{}'.", repository.getName());

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setCurrentFragment(RepositoryFragment.createInstance(repository));
    }
    
    @Override
    public void onEvent(Event event) {
        EventType eventType = event.getEventType();
        if (eventType == EventType.ApplicationStateChanged) {
            ApplicationStateChangedEvent stateEvent = (ApplicationStateChangedEvent)event;
            // Only the InvalidCredentials state is acted on; other state changes are ignored here.
            if (stateEvent.getApplicationState() == ApplicationState.InvalidCredentials) {
                ApplicationManager.getInstance().detectAndHandleFailedCredentialsState(getActivity());
            }
        } else if (eventType == EventType.NavigateTo) {
            NavigateToEvent navigateToEvent = (NavigateToEvent) event;
            McmRepository repo = navigateToEvent.getMcmObject().getRepository();
            // The new RepositoryFragment for the object's repository receives this event and
            // handles the navigation itself.
            createAndNavigateToFragment(navigateToEvent, repo);
            
        } else if (eventType == EventType.OpenAndNavigateTo) {
            OpenAndNavigateToEvent openAndNavigateToEvent = (OpenAndNavigateToEvent) event;
            McmRepository repo = openAndNavigateToEvent.getMcmObject().getRepository();
            createAndNavigateToFragment(openAndNavigateToEvent, repo);
        } else if (eventType == EventType.RequestDocumentUpload) {
            RequestDocumentUploadEvent documentUploadEvent = (RequestDocumentUploadEvent)event;
            McmFolder folder = documentUploadEvent.getFolder();
            McmRepository repo = folder.getRepository();
            createAndNavigateToFragment(documentUploadEvent, repo);
        } else if (eventType == EventType.RepositoryRefreshCompleted) {
            RepositoryRefreshCompletedEvent refreshEvent = (RepositoryRefreshCompletedEvent)event;
            // On failure, a toast names the cause, and the first matching check wins. A missing
            // network connection also gives the lost-network message even when the error type is
            // something else.
            if(refreshEvent.getTaskStatus() == MetadataTaskStatus.Failed)
            {
            	if(refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_UNAUTHORIZED)
            	{
            		Toast.makeText(this.getActivity(), R.string.folder_refresh_failed_server_authentication_error, Toast.LENGTH_SHORT).show();
            	}
            	else if(refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_SERVER_UNAVAILABLE)
            	{
            		Toast.makeText(this.getActivity(), R.string.folder_refresh_failed_lost_server_connection, Toast.LENGTH_SHORT).show();
            	}
            	else if(refreshEvent.getCmisErrorType() == CmisErrorType.ERROR_CONNECT_FAILURE || !ApplicationManager.getInstance().isNetworkConnected())
            	{
            		Toast.makeText(this.getActivity(), R.string.folder_refresh_failed_lost_network_connection, Toast.LENGTH_SHORT).show();
            		
            	}
            	else
            	{
            		Toast.makeText(this.getActivity(), R.string.folder_refresh_failed_server_generic_error, Toast.LENGTH_SHORT).show();
            	}
            }            
            // The spinner is stopped after each completion event, whether the refresh failed or
            // succeeded.
            updateRefreshingIcon(false);
        } else if (eventType == EventType.RepositoryChanged) {
            RepositoryChangedEvent changedEvent = (RepositoryChangedEvent) event;

            // We react only for changes to repositories of the same type as this list shows.
            McmRepository repository = changedEvent.getRepository();
            // Events for other repository types are ignored.
            if (repository.getRepositoryType() == McmRepositoryType.CorporateDocuments) {
                switch (changedEvent.getChangeType()) {
                    case Insert:
                        // The adapter's add re-sorts the list, so the new repository appears in
                        // order.
                        adapter.add(repository);
                        break;
                    case Update:
                        // Update is done as remove then add, which re-sorts the list. The position
                        // is looked up afterwards because the row may have moved.
                        adapter.update(repository);

                        // Refresh the row of the updated repository if it is in the list.
                        int position = adapter.getPosition(repository.getId());
                        // getPosition returns -1 when no entry has that id.
                        if (position >= 0) {
                            UiUtility.INSTANCE.refreshListViewRow(listView, position);
                        }
                        break;
                    case Delete:
                        adapter.remove(repository.getId());
                        break;
                }
            }
        } else if (eventType == EventType.NetworkStateChanged) {
            // A network change can turn reading of the refresh state on or off, so the spinner is
            // recomputed.
            updateRefreshingIcon();
        }
    }

    /**
     * Replaces this fragment with a RepositoryFragment for repo and hands the event to it. It then
     * moves the side menu's selection to the repository's type.
     */
    private void createAndNavigateToFragment(Event event, McmRepository repo) {
        MainActivity mainActivity = (MainActivity) getActivity();

        // Create new fragment for selected repository
        final RepositoryFragment repoFragment = RepositoryFragment.createInstance(repo);
        mainActivity.setCurrentFragment(repoFragment);
        
        // Posting through this fragment's root view defers onEvent to a later pass of the main
        // thread's message queue instead of calling it synchronously.
        getView().post(new Runnable() {
			@Override
			public void run() {
				 repoFragment.onEvent(event);	
			}
		});

        // re-select repository menu item
        RepositoryMenuFragment menuFragment = (RepositoryMenuFragment) mainActivity.getMenuFragment();
        // Maps the repository type to a menu type and then to its position, which is passed to the
        // menu fragment.
        int repoPos = repoFragment.getPosition(repoFragment.repoTypeToMenuTypeMapper(repo.getRepositoryType()));
        menuFragment.onRepositoryChanged(repoPos);
    }
	
	/*
     * Determines if refresh is in progress and sets the UI accordingly.
     */
    private void updateRefreshingIcon() {
        // Defaults to false, so the spinner stops when offline or when credentials are invalid,
        // even if a refresh is still recorded as running.
        boolean isRefreshInProgress = false;

        // Read refresh status only if network is connected and credentials are valid.
        if (ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()) {
            isRefreshInProgress = RepositoryManager.getInstance().isRepositoryRefreshInProgress();
        }
        updateRefreshingIcon(isRefreshInProgress);
    }

    /*
     * Updates the refreshing state of the swipe layout based on the input parameter.
     */
    private void updateRefreshingIcon(boolean isRefreshInProgress) {
        // Nothing changes until the options menu exists, even if the swipe layout is already
        // present.
        if (optionsMenu != null) {
            synchronized (optionsMenu) {
            	
            	if (swipeLayout != null) {
            		if (isRefreshInProgress) {
            			swipeLayout.setRefreshing(true);
            		} else {
            			swipeLayout.setRefreshing(false);
            		}
            	}
            }
        }
    }
    
    private void showSettingsActivity() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivityForResult(intent, ActivityCodes.REQUEST_SETTINGS);
    }
    
    /**
     * Array adapter over the corporate repositories, re-sorted with McmRepositoryComparator after
     * every add. Entries are found by repository id for update, removal and row lookup.
     */
    private class CorporateRepositoriesAdapter extends ArrayAdapter<McmRepository> {
        public CorporateRepositoriesAdapter(Context context) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0);

            McmRepositoryList repositories = McmRepositoryFactory.getRepositories().getAllByType(McmRepositoryType.CorporateDocuments);
            for (McmRepository repository : repositories) {
                // Each add goes through the override below and sorts again, so loading n
                // repositories performs n sorts.
                add(repository);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            McmRepository repository = getItem(position);

            View rowView;
            // Recycled row views are reused; a new row is inflated from item_corp_repository only
            // when none is given.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CorporateDocumentsFragment.this.getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.item_corp_repository, parent, false);
            } else {
                rowView = convertView;
            }

            TextView nameTextView = (TextView) rowView.findViewById(R.id.text_repository_name);
            nameTextView.setText(repository.getName());
            
            // Pushed repositories get their own folder icon. The image is set in both branches
            // because a recycled row may still show the other icon.
            if (repository.isPushed()) {
            	((ImageView) rowView.findViewById(R.id.image_corp_repository)).setImageResource(R.drawable.file_folder_pushed);
            } else {
            	((ImageView) rowView.findViewById(R.id.image_corp_repository)).setImageResource(R.drawable.file_folder_corp);
            }

            BrandingManager.getInstance().brandView(rowView);

            return rowView;
        }

        @Override
        public void add(McmRepository repository) {
            super.add(repository);

            sort(new McmRepositoryComparator());
        }

        public void update(McmRepository repository) {
            remove(repository.getId());
            add(repository);
        }

        /**
         * Removes the first entry with a matching id and stops at once, so the count taken before
         * removal is never used past the change. An unknown id leaves the list unchanged.
         */
        public void remove(String repositoryId) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                McmRepository repository = getItem(i);
                if (repository.getId().equals(repositoryId)) {
                    remove(repository);
                    break;
                }
            }
        }

        /**
         * Linear search by id that returns the index of the first match, or -1 if none matches.
         */
        public int getPosition(String repositoryId) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                McmRepository repository = getItem(i);
                if (repository.getId().equals(repositoryId)) {
                    return i;
                }
            }

            return -1;
        }
    };    
    
    /*
     * Swipe refresh layout event handler for pull to refresh functionality.
     * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
     */
	@Override
	public void onRefresh() {
		refreshList();
	}
	
	/**
	 * Shared by the refresh menu item and pull-to-refresh. A refresh starts only when online with
	 * valid credentials; otherwise a toast explains why, and invalid credentials are reported
	 * before a missing network.
	 */
	private void refreshList() {
		UIInteractionLogger.INSTANCE.info(logger, "Pull to refresh triggered");
		ApplicationManager appMgr = ApplicationManager.getInstance();
		
		if (appMgr.isNetworkConnected() && appMgr.isCredentialsValid()) {
			RepositoryManager.getInstance().refreshRepositories();
			logger.info("Refreshing and updating the refresh state as network is connected and credentials are valid");
			updateRefreshingIcon();
		} else if (!appMgr.isCredentialsValid()) {
			logger.info("Refresh is not started as credentials are invalid");
			Toast.makeText(getActivity(), R.string.error_cannot_refresh_when_credentials_invalid, Toast.LENGTH_SHORT).show();
		} else {
			logger.info("Refresh is not started as there is no network");
			Toast.makeText(getActivity(), R.string.error_cannot_refresh_when_offline, Toast.LENGTH_SHORT).show();
		}
	}
		
}
