/*
 * Builds the repository side menu from the current repository list and keeps its selected entry in
 * a RepositoryMenuAdapter. Each selection is passed to MainActivity together with the previously
 * selected menu type. Repository, document, setting, refresh and branding events arrive through
 * EventManager. Each one rebuilds or redraws the list and may move the selection back to the first
 * entry. When nearby documents are enabled, a "my surroundings" entry is added and a
 * BeaconUtils.MonitorNotifier keeps a set of visible regions; a delayed check removes the entry
 * again. onCreateView must run before any event or beacon callback, because it creates the
 * listView and adapter fields that they use.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.ImageBrandingManager;
import com.sap.mcm.android.event.DocumentChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.RepositoryChangedEvent;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.util.BeaconUtils;
import com.sap.mcm.android.util.UiUtility;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Serves both as click listener for the menu list and as event subscriber, so clicks and events go
 * through the same selection code.
 */
public class RepositoryMenuFragment extends Fragment implements AdapterView.OnItemClickListener, EventSubscriber {

    private static final Logger logger = LogManager.getLogger(RepositoryMenuFragment.class);

    /**
     * The position of an entry in the menu comes from the order in which
     * addRepositoryMenuListItems and addMySurroundingsToSlidingMenu add it, not from the order of
     * these constants.
     */
    public static enum RepositoryMenuType {
        REPOSITORY_MENU_MY_DOCUMENTS, REPOSITORY_MENU_SYNCED_DOCUMENTS, REPOSITORY_MENU_PUSHED_DOCUMENTS, REPOSITORY_MENU_PUBLIC_DOCUMENTS, REPOSITORY_MENU_SHARED_DOCUMENTS, REPOSITORY_MENU_CORPORATE_DOCUMENTS, REPOSITORY_MENU_MY_SURROUNDINGS
    }

    /**
     * Bundle key used by onSaveInstanceState and read back in onCreateView to restore the selected
     * row.
     */
    private static final String KEY_SELECTED_POSITION = "selectedPosition";
    /**
     * Delay in milliseconds (5000 ms = 5 s) before the surroundings entry is checked again for
     * removal.
     */
    private static final int MYSURROUNDINGS_DELAYED_REMOVE_MILLIS = 5000;

    /**
     * Subscribed in onCreateView and onResume and dropped in onPause. MetadataTaskStatus is left
     * out because it is subscribed only after a repository refresh completes.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = { EventType.RepositoryChanged, EventType.DocumentChanged,
            EventType.RepositoryRefreshCompleted, EventType.SettingChanged, EventType.UIUpdateBrandingImage };

    private RepositoryMenuAdapter adapter;

    private ListView listView;
    private View backgroundView;

    /**
     * Created once by handleBeaconTracking. While it is null, startBeaconMonitoring does nothing
     * and the delayed surroundings removal never fires.
     */
    private BeaconUtils.MonitorNotifier monitorNotifier;
    /**
     * Set on the first region entry that has objects, so the "documents nearby" toast is shown at
     * most once.
     */
    private boolean alreadyFoundBeacon = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repository_menu, null);

        listView = (ListView) view.findViewById(R.id.list_repository_menu);
        listView.setOnItemClickListener(this);
        // The view is cast to ImageView but kept as a plain View. The null check allows layouts
        // that have no background image.
        backgroundView = (ImageView) view.findViewById(R.id.image_background);
        if (backgroundView != null) {
            setBackgroundImage(backgroundView);

            backgroundView.setClickable(true);
            backgroundView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // On phone layouts the menu covers the content, so a background tap goes
                    // through the activity's back handling.
                    Activity activity = (Activity) v.getContext();
                    // on phones a tap on the background closes the menu
                    if (activity instanceof MainActivity && !((MainActivity) activity).isTablet()) {
                        activity.onBackPressed();
                    }
                }
            });
        }

        // -1 means "nothing selected". A value saved by onSaveInstanceState replaces it after
        // recreation.
        int selectedPosition = -1;
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION, selectedPosition);
        }

        // The adapter is given the restored selection before any items are added, so the
        // highlighted row appears as soon as the list fills.
        adapter = new RepositoryMenuAdapter(getActivity(), selectedPosition);
        listView.setAdapter(adapter);
        addRepositoryMenuListItems();
        // With no restored selection, this simulates a click on row 0 so MainActivity shows the
        // first entry. The null parent and view are fine because onItemClick only uses the
        // position.
        if (selectedPosition == -1 && adapter.getCount() > 0) {
            onItemClick(null, null, 0, 0);
        }

        // Subscribed only after adapter and listView exist, because every event handler
        // dereferences them.
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        // May append the surroundings entry and create the beacon notifier.
        handleBeaconTracking();
        return view;
    }

    /**
     * Prefers the branded drawable named "background" and falls back to the resource id from
     * UiUtility when branding returns null or there is no activity.
     */
    private void setBackgroundImage(View backgroundView) {
        Drawable brandedBackground = null;
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            brandedBackground = ImageBrandingManager.getInstance().getBackgroundImage("background");
        }
        if (brandedBackground != null) {
            logger.info("Branding image is applied for application background");
            backgroundView.setBackground(brandedBackground);
        } else {
            logger.info("Standard image is applied for application background");
            int picture = UiUtility.INSTANCE.getBackgroundImage();
            backgroundView.setBackgroundResource(picture);
        }
    }

    /**
     * Rebuilds the list and keeps the selection by menu type rather than by index, since positions
     * shift when entries appear or vanish. Example: [MY, CORPORATE, SYNCED] with SYNCED selected
     * at 2. If corporate repositories disappear, the list becomes [MY, SYNCED], SYNCED is found at
     * 1, and the selection moves to 1. Only selected positions above 0 are remembered; a selection
     * of 0 is not remapped.
     */
    public void updateRepositoryMenuList() {
        RepositoryMenuType lastSelectedType = null;
        if (adapter.getSelectedPosition() > 0 && adapter.getSelectedPosition() < adapter.getCount()) {
            lastSelectedType = adapter.getItem(adapter.getSelectedPosition());
        }

        adapter.clear();
        addRepositoryMenuListItems();

        if (lastSelectedType != null) {
            int newPosition = adapter.getPosition(lastSelectedType);
            if (newPosition >= 0) {
                adapter.setSelectedPosition(newPosition);
            } else if (adapter.getCount() > 0) {
                onItemClick(null, null, 0, 0);
            }
        }

        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        listView.postInvalidate();
    }

    /**
     * Appends entries in a fixed order: My Documents (only with a root folder id), Corporate,
     * Public, Pushed, then Synced. Example: a MyDocuments repository with a root folder plus one
     * pushed corporate repository gives [MY, CORPORATE, PUSHED, SYNCED]. It does not clear the
     * adapter first, so callers that rebuild must call clear themselves.
     */
    public void addRepositoryMenuListItems() {
        McmRepositoryList mcmRepositoryList = McmRepositoryFactory.getRepositories();

        // bSharedDocuments is true when any repository of type CorporateDocuments exists.
        boolean bSharedDocuments = mcmRepositoryList.containsType(McmRepositoryType.CorporateDocuments);
        boolean bPublicDocuments = mcmRepositoryList.containsType(McmRepositoryType.PublicDocuments);

        // A MyDocuments repository without a root folder id gets no menu entry. The Update event
        // handling relies on this.
        boolean bMyDocuments = (mcmRepositoryList.containsType(McmRepositoryType.MyDocuments) && (mcmRepositoryList
                .getByType(McmRepositoryType.MyDocuments).getRootFolderId() != null));

        // first add the "My Documents" entry
        if (bMyDocuments) {
            adapter.add(RepositoryMenuType.REPOSITORY_MENU_MY_DOCUMENTS);
        }

        // second add the corporate documents entry
        if (bSharedDocuments) {
            adapter.add(RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS);
        }

        if (bPublicDocuments) {
            adapter.add(RepositoryMenuType.REPOSITORY_MENU_PUBLIC_DOCUMENTS);
        }

        // then add the "Pushed Documents" entry, if available
        boolean bRepositoryPushEnabled = false;

        // The pushed entry is considered only among corporate repositories; one pushed repository
        // is enough to add it.
        if (bSharedDocuments) {
            McmRepositoryList sharedRepositories = mcmRepositoryList
                            .getAllByType(McmRepositoryType.CorporateDocuments);
            for (McmRepository repository : sharedRepositories) {
                if (repository.isPushed()) {
                    bRepositoryPushEnabled = true;
                }
            }
            if (bRepositoryPushEnabled) {
                adapter.add(RepositoryMenuType.REPOSITORY_MENU_PUSHED_DOCUMENTS);
            }
        }

        // Synced Documents appears when at least one of the three repository kinds is listed.
        if (bMyDocuments || bSharedDocuments || bPublicDocuments) {
            adapter.add(RepositoryMenuType.REPOSITORY_MENU_SYNCED_DOCUMENTS);
        }

        // without any menu entry the activity rebuilds its options menu
        if (adapter.getCount() == 0) {
            // The host must be MainActivity; the cast fails for any other activity.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.populateOptionsMenuForMainActivity();
        }

        // clear() in updateRepositoryMenuList also drops the surroundings entry, so beacon
        // handling runs again on each rebuild to restore it.
        handleBeaconTracking();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same key.
        outState.putInt(KEY_SELECTED_POSITION, adapter.getSelectedPosition());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The previous position is captured before setSelectedPosition so that both the old row
        // and the new row can be redrawn.
        int lastSelectedPosition = adapter.getSelectedPosition();
        boolean selectedPositionChanged = position != lastSelectedPosition;

        if (selectedPositionChanged) {
            adapter.setSelectedPosition(position);
            // handle the special case when the user selects a new repo from "my surroundings"
            // make the "my surroundings" repo disappear after some time
            if ((monitorNotifier != null)
                            && (lastSelectedPosition == adapter
                                            .getPosition(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS))
                            && (monitorNotifier.getRegionsCount() == 0)) {
                delayedRemoveMySurroundings();
            }
            // -1 means no row was highlighted before, so only the new row needs redrawing.
            if (lastSelectedPosition != -1) {
                UiUtility.INSTANCE.refreshListViewRow(listView, lastSelectedPosition);
            }
            UiUtility.INSTANCE.refreshListViewRow(listView, position);
        }

        RepositoryMenuType lastSelectedMenuType = null;
        if (lastSelectedPosition != -1) {
            lastSelectedMenuType = adapter.getItem(lastSelectedPosition);
        }
        // getItem needs position to be below the count; internal callers check getCount() > 0
        // before passing 0.
        RepositoryMenuType selectedMenuType = adapter.getItem(position);


        logger.info("[USER INTERACTION] User clicked repository '{}'.", selectedMenuType.name());
        MainActivity mainActivity = (MainActivity) getActivity();
        // MainActivity gets the previous type only on a real change. A repeated tap on the same
        // row passes null as the previous type.
        if (selectedPositionChanged) {
            mainActivity.onRepositoryMenuItemSelect(selectedMenuType, lastSelectedMenuType);
        } else {
            mainActivity.onRepositoryMenuItemSelect(selectedMenuType, null);
        }

    }

    /**
     * Moves the highlight the same way onItemClick does, but does not call MainActivity. Used when
     * the shown repository changes from elsewhere.
     */
    public void onRepositoryChanged(int position) {
        int lastSelectedPosition = adapter.getSelectedPosition();
        boolean selectedPositionChanged = position != lastSelectedPosition;
        if (selectedPositionChanged) {
            adapter.setSelectedPosition(position);

            if (lastSelectedPosition != -1) {
                UiUtility.INSTANCE.refreshListViewRow(listView, lastSelectedPosition);
            }
            UiUtility.INSTANCE.refreshListViewRow(listView, position);

        }
    }

    /**
     * Simple check if layout is a tablet or smartphone
     * 
     * @return true if its a tablet layout
     */
    public boolean isTablet() {
        // Only the two-pane layout keeps a fragment in left_pane_fragment; on phones it is null
        // while the menu is closed.
        Fragment leftPaneFragment = getFragmentManager().findFragmentById(R.id.left_pane_fragment);
        if (leftPaneFragment != null) {
            // tablet mode that two fragments are displayed
            return true;

        }
        // phone mode the left fragment is null when menu is closed
        return false;
    }

    @Override
    public void onEvent(Event event) {
        // Dispatches on the event type. Each branch casts the event to the matching subclass.
        MainActivity mainActivity = (MainActivity) getActivity();
        EventType eventType = event.getEventType();
        switch (eventType) {
            // on save of certain settings
            case SettingChanged:
                handleBeaconExtension((SettingChangedEvent) event);
                break;

            case DocumentChanged:
                DocumentChangedEvent documentChangedEvent = (DocumentChangedEvent) event;
                McmDocument doc = documentChangedEvent.getDocument();
                // Only changes to documents in pushed repositories affect this menu, by redrawing
                // the Pushed Documents row.
                if (doc.getRepository().isPushed()) {
                    int pushedDocuments = adapter
                                    .getPosition(RepositoryMenuType.REPOSITORY_MENU_PUSHED_DOCUMENTS);
                    UiUtility.INSTANCE.refreshListViewRow(listView, pushedDocuments);
                }
                break;

            case RepositoryChanged:
                RepositoryChangedEvent repoChangedEvent = (RepositoryChangedEvent) event;
                // Decided before the rebuild, since the rebuild may remove the entry that the
                // right pane is showing.
                boolean switchTabAfterUpdate = false;
                Fragment fragment = mainActivity.getCurrentFragment();
                McmRepository responseRepository = repoChangedEvent.getRepository();

                switch (repoChangedEvent.getChangeType()) {
                    case Insert:
                        updateRepositoryMenuList();
                        // select the first entry if nothing is selected
                        if (adapter.getSelectedPosition() < 0 && adapter.getCount() > 0) {
                            onItemClick(null, null, 0, 0);
                        }
                        break;
                    // A MyDocuments or Unknown repository whose root folder id is null loses its
                    // menu entry. If the right pane shows a folder from that repository, or a
                    // folder with no repository, the selection moves to the first entry.
                    case Update:
                        // if the root folder of the repository is not set we have to check whether it is shown
                        // on the right side
                        if (((responseRepository.getRepositoryType() == McmRepositoryType.MyDocuments) || (responseRepository
                                        .getRepositoryType() == McmRepositoryType.Unknown))
                                        && (responseRepository.getRootFolderId() == null)
                                        && (fragment instanceof RepositoryFragment)) {
                            RepositoryFragment repositoryFragment = (RepositoryFragment) fragment;
                            McmRepository activeFolderRepository = repositoryFragment.getCurrentFolder().getRepository();
                            if ((activeFolderRepository == null)
                                            || activeFolderRepository.getId().equals(responseRepository.getId())) {
                                switchTabAfterUpdate = true;
                            }
                        }
                        updateRepositoryMenuList();
                        // the shown repository lost its root folder, so switch to the first entry
                        if (switchTabAfterUpdate) {
                            if (adapter.getCount() > 0) {
                                onItemClick(null, null, 0, 0);
                            }
                        }
                        // select the first entry if nothing is selected
                        if (adapter.getSelectedPosition() < 0 && adapter.getCount() > 0) {
                            onItemClick(null, null, 0, 0);
                        }
                        break;
                    // Delete has no root-folder condition: any deletion of the repository shown on
                    // the right triggers the switch to the first entry.
                    case Delete:
                        // switch to the first entry if the deleted repository is shown on the right side
                        if (fragment instanceof RepositoryFragment) {
                            RepositoryFragment repositoryFragment = (RepositoryFragment) fragment;
                            McmRepository activeFolderRepository = repositoryFragment.getCurrentFolder().getRepository();
                            if ((activeFolderRepository == null)
                                            || activeFolderRepository.getId().equals(responseRepository.getId())) {
                                switchTabAfterUpdate = true;
                            }
                        }
                        updateRepositoryMenuList();
                        if (switchTabAfterUpdate && adapter.getCount() > 0) {
                            onItemClick(null, null, 0, 0);
                        }
                }
                updateRepositoryMenuList();
                break;
            // After a refresh the beacon setup continues: the fragment waits for metadata task
            // events and asks BeaconUtils to load the header information.
            case RepositoryRefreshCompleted:
                updateRepositoryMenuList();
                // wait for metadata task completion and load the beacon header information
                EventManager.getDefault().subscribe(EventType.MetadataTaskStatus, this);
                BeaconUtils.requestLoadHeaderInformation();
                break;

            // Monitoring starts only after a completed SyncedItemsRefresh, once the repository
            // named by the settings exists and holds the configured object.
            case MetadataTaskStatus:
                MetadataTaskStatusEvent metadataTaskStatusEvent = (MetadataTaskStatusEvent) event;
                if ((metadataTaskStatusEvent.getTaskType() == MetadataTaskType.SyncedItemsRefresh)
                                && (metadataTaskStatusEvent.getTaskStatus() == MetadataTaskStatus.Completed)) {
                    String regionId = "objectRegion.0";
                    // With regionId "objectRegion.0" this produces the key
                    // "objectRegion.0.object.0.repository".
                    String repositoryParam = String.format("%s.object.0.repository", regionId);
                    String objectIdentifier = String.format("%s.object.0.identifier", regionId);

                    SettingsManager settings = SettingsManager.getInstance();
                    McmRepositoryList listOfRepositories = McmRepositoryFactory.getRepositories();
                    String repositoryId = settings.getString(repositoryParam);
                    if (listOfRepositories.containsId(repositoryId)) {
                        McmRepository repositoryObject = listOfRepositories.getById(repositoryId);
                        String mcmObjectKey = settings.getString(objectIdentifier);
                        McmObject mcmObject = repositoryObject.getMcmObject(mcmObjectKey);
                        if (mcmObject != null) {
                            // The subscription ends only on success. Otherwise later completions
                            // are checked again.
                            EventManager.getDefault().unsubscribe(EventType.MetadataTaskStatus, this);
                            startBeaconMonitoring();
                        }
                    }
                }
                break;

            // Only phone layouts reload the background, taking the view from the activity rather
            // than from the cached field.
            case UIUpdateBrandingImage:
                if (!isTablet()) {
                    backgroundView = mainActivity.findViewById(R.id.image_background);
                    setBackgroundImage(backgroundView);
                }

                break;
            default:
                break;
        }

    }

    /**
     * Drops both subscriptions and stops beacon work while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        EventManager.getDefault().unsubscribe(EventType.MetadataTaskStatus, this);
        BeaconUtils.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resubscribes only SUBSCRIBED_EVENTS. Monitoring restarts only if the notifier already
        // exists.
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        startBeaconMonitoring();
    }

    @Override
    public void onDestroyView() {
        BeaconUtils.shutdown();
        super.onDestroyView();
    }

    /**
     * Reacts only to the nearby-documents switch and to keys beginning with "objectRegion."; a
     * null event or a null name is ignored.
     */
    private void handleBeaconExtension(SettingChangedEvent event) {
        logger.trace("handleBeaconExtension -> with event? " + (event != null));
        if (event != null) {
            String key = event.getName();
            if ((key != null)
                            && ((key.equals("enable.nearby.documents")) || (key
                                            .startsWith("objectRegion.")))) {
                handleBeaconTracking();
            }
        }
    }

    /**
     * Works in two steps. The first step follows the setting: when it is off, beacons shut down
     * and a selected surroundings entry is removed; when it is on, the entry is added once. The
     * second step creates the notifier only once, when BeaconUtils reports that it should monitor
     * and is supported, and triggers a repository refresh. That refresh leads through
     * RepositoryRefreshCompleted and MetadataTaskStatus to startBeaconMonitoring.
     */
    public void handleBeaconTracking() {

        boolean searchBeaconRegion = isTrackingNearByDocuments();
        if (!searchBeaconRegion) {
            BeaconUtils.shutdown();
            if (adapter.getSelectedPosition() == adapter
                            .getPosition(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS)) {
                removeMySurroundingMenuEntry();
            }
        } else {
            addMySurroundingsToSlidingMenu(getActivity());
        }
        searchBeaconRegion = BeaconUtils.shouldMonitor() && BeaconUtils.isSupported();
        if (searchBeaconRegion) {
            if (monitorNotifier == null) {
                logger.debug("starting Beacon Search");
                RepositoryManager.getInstance().refreshRepositories();
                // The activity is captured once; callbacks use it to post to the UI thread and to
                // show the toast.
                final Activity activity = getActivity();
                monitorNotifier = new BeaconUtils.MonitorNotifier() {
                    @Override
                    public void entered(final String regionId) {
                        // Regions that map to no McmObject are ignored, so they never add the
                        // entry or the toast.
                        List<McmObject> mcmObject = BeaconUtils.getMcmObjectsForRegion(regionId);
                        if ((mcmObject == null) || mcmObject.isEmpty()) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Check-and-add runs under the set's lock, so notifyDataSetChanged
                                // fires only when the region is newly added.
                                Set<String> visibleRegions = getVisibleRegions();
                                synchronized (visibleRegions) {
                                    if (visibleRegions.add(regionId)) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (visibleRegions.size() > 0) {
                                        if (!alreadyFoundBeacon
                                                        && adapter.getSelectedPosition() != adapter
                                                                        .getPosition(
                                                                                        RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS)) {
                                            Toast.makeText(
                                                            activity,
                                                            activity.getText(R.string.mysurroundings_documents_nearby_long),
                                                            Toast.LENGTH_LONG).show();
                                        }
                                        alreadyFoundBeacon = true;
                                    }
                                }
                                // Restores the entry if a rebuild or a delayed removal dropped it.
                                addMySurroundingsToSlidingMenu(activity);
                            }
                        });
                    }

                    @Override
                    public void left(final String regionId) {
                        if (listView != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Removal is posted to the UI thread like entry, and the list
                                    // refreshes only if the region was present.
                                    Set<String> visibleRegions = getVisibleRegions();
                                    synchronized (visibleRegions) {
                                        if (visibleRegions.remove(regionId)) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }

                            });
                            // Only remove the list entry when it is not the current selected one
                            delayedRemoveMySurroundings();
                        }
                    }
                };
            } else {
                // When the notifier already exists, only a redraw is needed, and only after a
                // beacon has been found.
                if (alreadyFoundBeacon) {
                    listView.postInvalidate();
                }
            }
        }
    }

    private boolean isTrackingNearByDocuments() {
        SettingsManager settings = SettingsManager.getInstance();
        // The same key that handleBeaconExtension watches for.
        boolean searchBeaconRegion = settings.getBool("enable.nearby.documents");
        return searchBeaconRegion;
    }

    private void startBeaconMonitoring() {
        logger.debug("Started BeaconMonitoring because setting SettingsKey.ENABLE_NEARBY_DOCUMENTS_BOOLEAN  is true");
        // Starts only when the notifier exists, BeaconUtils says to monitor, and no ranging is
        // under way, so repeated calls from onResume and metadata events do not start a second
        // monitor.
        if ((monitorNotifier != null) && BeaconUtils.shouldMonitor() && !BeaconUtils.isRanging()) {
            logger.debug("starting Monitors");
            BeaconUtils.startMonitor(monitorNotifier);
        }
    }

    /**
     * Appends the entry at the end of the list. If no region is visible yet, a removal check is
     * scheduled so the entry can vanish again after 5 s.
     */
    private void addMySurroundingsToSlidingMenu(Activity activity) {
        // Only add once
        if (adapter.getPosition(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS) == -1) {
            adapter.add(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS);
            adapter.notifyDataSetChanged();
            if ((monitorNotifier != null) && (monitorNotifier.getVisibleRegions().isEmpty())) {
                delayedRemoveMySurroundings();
            }
        }

    }

    /**
     * Remove the menu entry after 5 seconds.
     */
    private void delayedRemoveMySurroundings() {
        // Without a listView nothing is scheduled.
        if (listView != null) {
            listView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The conditions are checked again when the delay ends. If a region became
                    // visible or the user selected the entry in the meantime, it stays.
                    if ((monitorNotifier != null) && (monitorNotifier.getVisibleRegions().isEmpty())
                                    && (adapter != null)
                                    && (adapter.getSelectedPosition() != adapter
                                                    .getPosition(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS))) {
                        removeMySurroundingMenuEntry();
                    }
                }

            }, MYSURROUNDINGS_DELAYED_REMOVE_MILLIS);
        }
    }

    /**
     * Remove the beacon entry and jump first position for left menu
     */
    private void removeMySurroundingMenuEntry() {
        // Does nothing while the nearby-documents setting is on, so a delayed removal leaves the
        // entry in place unless the setting is off.
        boolean searchBeaconRegion = isTrackingNearByDocuments();
        if (!searchBeaconRegion) {
            // The selection moves to row 0 before removal, so MainActivity leaves the surroundings
            // view before the entry disappears.
            if (adapter.getCount() > 0) {
                // jump always on first position
                onItemClick(null, null, 0, 0);
            }
            adapter.remove(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts the McmObjects across all given regions and passes the total to the int overload.
     */
    final static void updateRespositoryMenuItemCount(Activity activity, Set<String> regions) {
        int count = BeaconUtils.getMcmObjectsForRegionIds(regions).size();
        updateRespositoryMenuItemCount(activity, count);
    }

    /**
     * Sets the pause between beacon scans from the object count: below 5 it is 2, from 5 to 10 it
     * is 5, and above 10 it is 10. Example: count 7 gives 5. The menu list is then looked up
     * through the activity, because this method is static and has no fragment fields.
     */
    final public static void updateRespositoryMenuItemCount(Activity activity, int count) {
        if (activity != null) {
            // adjust scan based on count
            int period = 10;
            if (count < 5) {
                period = 2;
            } else if (count <= 10) {
                period = 5;
            }
            BeaconUtils.setBetweenScanPeriod(period);
            ListView listView = (ListView) activity.findViewById(R.id.list_repository_menu);
            if ((listView != null) && (listView.getAdapter() != null)) {
                RepositoryMenuAdapter adapter = (RepositoryMenuAdapter) listView.getAdapter();
                int position = adapter.getPosition(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS);
                // getChildAt returns null for an index out of range, including -1 when the entry
                // is missing, so such cases skip the update.
                View view = listView.getChildAt(position);
                // no item with position
                if (view != null) {
                    // remove item
                    if ((count <= 0) && (position != adapter.getSelectedPosition())) {
                        adapter.remove(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS);
                        listView.postInvalidate();
                    } else {
                        RepositoryMenuAdapter.SurroundingsDataHolder h = (RepositoryMenuAdapter.SurroundingsDataHolder) view.getTag();
                        if (h != null) {
                            h.update(count);
                        }
                    }
                }
            }
        }
    }

}
